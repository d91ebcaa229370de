package oracle.rat.tfa.tnt.beehive;

import java.util.List;

import javax.sql.DataSource;

/**
 * Each provisioning event is addressed by a long id once stored. Every operation declares
 * Exception, so callers handle all failures alike.
 */
public interface iAcctProvEventsDao
{
	public void setDataSource( DataSource ds );

	public List getProvisioningEventById( long id )
	throws Exception;

	public List getRelatedGroupDNs( long nameChangeId )
	throws Exception;

	public void storeCreateProvisioningEvent( String beehiveName, String location, String type )
	throws Exception;

	public void storeDisableProvisioningEvent( String userName, String beehiveName, String location, String type )
	throws Exception;

	/**
	 * Carries both the old and new alias and name, plus the group DNs to record with the rename.
	 */
	public void storeRenameProvisioningEvent( String fromAlias, String toAlias , String fromBeehiveName, String toBeehiveName, String location, String type, List groupDNs )
	throws Exception;

	public void updatePostProcessingComment( long id, String postProcessingComment )
	throws Exception;

	public void completeEvent( long id, String verifiedComment )
	throws Exception;

	/**
	 * Differs from completeEvent only by the extra post-processing event type.
	 */
	public void completeRenameEvent( long id, String verifiedComment, int postProcEventType )
	throws Exception;

	public void markEventsDisabled( String beehiveName )
	throws Exception;

	public void updateRemoveAliasComment( long id, String comment )
	throws Exception;

	public void completeRemoveAliasEvent( long id, String verifiedComment )
	throws Exception;

	public void disableRemoveAliasEvent( long id, String verifiedComment )
	throws Exception;
}
