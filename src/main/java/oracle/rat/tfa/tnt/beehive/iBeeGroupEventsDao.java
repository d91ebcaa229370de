/*
 * Declares storage of group provisioning events. The events are looked up by group name, recorded
 * with a numeric event type and a source, and have their verified status updated. The status
 * update also takes an LDAP connection provider and properties along with the region and group
 * names.
 */
package oracle.rat.tfa.tnt.beehive;

import java.util.List;
import java.util.Properties;

import javax.sql.DataSource;

import oracle.rat.tfa.tnt.ldap.ConnectionProvider;

public interface iBeeGroupEventsDao
{
	/**
	 * These two constants are the eventType values passed to storeProvisioningEvent.
	 */
	public static final int MODIFY_EVENT = 0;
	public static final int DELETE_EVENT = 1;

	public void setDataSource( DataSource ds );

	public List getGroupEventByName( String groupName )
	throws Exception;

	/**
	 * Sets status on the named group in the named region, passing attrName for the attribute to
	 * use; incrementCount selects whether a count is also incremented.
	 */
	public void updateVerifiedStatus( ConnectionProvider ldapProvider,
									Properties props,
									String regionName,
									String groupName,
									String status,
									String attrName,
									boolean incrementCount )
	throws Exception;

	public void storeProvisioningEvent( String groupName,
									int eventType,
									String source )
	throws Exception;
}
