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

	public void storeCreateProvisioningEvent( String email, String acctType, String source )
	throws Exception;

	public void storeDisableProvisioningEvent( String email, String acctType, String baseDN, String source )
	throws Exception;

	/**
	 * Carries both the new and old email and base DN, plus the group DNs to record with the rename.
	 */
	public void storeRenameProvisioningEvent( String email, String oldEmail , String baseDN, String oldBaseDN, String eid, String source, List relatedGroupDns )
	throws Exception;

	public void updatePostProcessingComment( long id, String postProcessingComment )
	throws Exception;

	public void completeEvent( long id, String verifiedComment )
	throws Exception;

	/**
	 * Differs from completeEvent by the alias expiry interval in days, and also starts the remove-alias
	 * stage.
	 */
	public void completeRenameEvent( long id, String verifiedComment, int aliasExpiryInterval )
	throws Exception;

	public void markEventsDisabled( String email )
	throws Exception;

	public void updateRemoveAliasComment( long id, String comment )
	throws Exception;

	public void completeRemoveAliasEvent( long id, String verifiedComment )
	throws Exception;

	public void disableRemoveAliasEvent( long id, String verifiedComment )
	throws Exception;
}
