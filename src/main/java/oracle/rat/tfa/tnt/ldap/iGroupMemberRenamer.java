package oracle.rat.tfa.tnt.ldap;

import java.util.Properties;

import oracle.rat.tfa.tnt.beehive.AccountProvisioningEvent;
import oracle.rat.tfa.tnt.beehive.iAcctProvEventsDao;
import oracle.rat.tfa.tnt.beehive.iBeeGroupEventsDao;

/*
 * Interface to a class that renames group members on a server, according to
 * rules specified in the configuration.
 */
public interface iGroupMemberRenamer {
	
	/*
	 * Sets the configuration properties
	 */
	public void setProperties(Properties props);
	
	/*
	 * Gets the configuration properties
	 */
	public Properties getProperties();
	
	/*
	 * Sets the beegroup events dao
	 */
	public void setBeegroupEventsDao(iBeeGroupEventsDao dao);
	
	/*
	 * Returns the beegroup event dao
	 */
	public iBeeGroupEventsDao getBeegroupEventsDao();
	
	/*
	 * Sets the account provisioning events dao
	 */
	public void setAcctProvEventsDao(iAcctProvEventsDao dao);
	
	/*
	 * Returns the account provisioning events dao
	 */
	public iAcctProvEventsDao getAcctProvEventsDao();
	
	/*
	 * Sets the attribute value replacer
	 */
	public void setAttributeValueReplacer(AttributeValueReplacer replacer);
	
	/*
	 * Returns the attribute value replacer
	 */
	public AttributeValueReplacer getAttributeValueReplacer();
	
	/*
	 * Sets the entry provider
	 */
	public void setEntryProvider(EntryProvider entryProv);
	
	/*
	 * Return the entry provider
	 */
	public EntryProvider getEntryProvider();
	
	/*
	 * Sets the search provider
	 */
	public void setSearchProvider(SearchProvider searchProv);
	
	/*
	 * Gets the search provider
	 */
	public SearchProvider getSearchProvider();
	
	/*
	 * Processes a rename account provisioning event
	 */
	public void processRenameAccountEvent(LDAPConnection conn, AccountProvisioningEvent evt) throws Exception;
}
