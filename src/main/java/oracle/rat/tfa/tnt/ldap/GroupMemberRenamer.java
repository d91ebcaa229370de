/*
 * Rewrites references to an account's old base DN so that LDAP groups point at its new base DN.
 * Static groups come from the account event DAO by event ID and have their uniquemember values
 * rewritten. Groups directly under a configured base whose owner or orclgroupmanager equals the
 * old DN are found by LDAP search and rewritten the same way. Every group that is updated
 * successfully is recorded, lowercased, as a modify event in the group events DAO. The
 * collaborators are default-constructed and can be replaced through setters, but the properties
 * must be set before processing starts.
 */
package oracle.rat.tfa.tnt.ldap;

import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import javax.naming.directory.SearchControls;

import oracle.rat.tfa.tnt.beehive.AccountProvisioningEvent;
import oracle.rat.tfa.tnt.beehive.AcctProvEventsDao;
import oracle.rat.tfa.tnt.beehive.BeeGroupEventsDao;
import oracle.rat.tfa.tnt.beehive.iAcctProvEventsDao;
import oracle.rat.tfa.tnt.beehive.iBeeGroupEventsDao;
import oracle.rat.tfa.tnt.util.DatabaseUtils;
import oracle.rat.tfa.tnt.util.MiscUtils;
import oracle.rat.tfa.tnt.util.StringUtils;

public class GroupMemberRenamer implements iGroupMemberRenamer {
	
	private iAcctProvEventsDao acctEventsDao;
	private iBeeGroupEventsDao groupEventsDao;
	private AttributeValueReplacer replacer;
	private EntryProvider entryProvider;
	private SearchProvider searchProvider;
	/**
	 * Supplies the "beegroup" data source settings and the "beehive.group.re-member.base" search
	 * base; it must be set before processRenameAccountEvent runs.
	 */
	private Properties props;
	private Logger logger;
	
	public GroupMemberRenamer() {
		this.acctEventsDao = new AcctProvEventsDao();
		this.groupEventsDao = new BeeGroupEventsDao();
		this.replacer = new DefaultAttributeValueReplacer();
		this.entryProvider = new DefaultEntryProvider();
		this.searchProvider = new DefaultSearchProvider();
		this.logger = Logger.getLogger("oracle.rat.tfa.tnt.ldap.GroupMemberRenamer");
	}
	
	public void setProperties(Properties props) {
		this.props = props;
	}
	public Properties getProperties() {
		return this.props;
	}
	public void setAcctProvEventsDao(iAcctProvEventsDao acctDao) {
		this.acctEventsDao = acctDao;
	}
	public iAcctProvEventsDao getAcctProvEventsDao() {
		return this.acctEventsDao;
	}
	public void setBeegroupEventsDao(iBeeGroupEventsDao groupDao) {
		this.groupEventsDao = groupDao;
	}
	public iBeeGroupEventsDao getBeegroupEventsDao() {
		return this.groupEventsDao;
	}
	public void setEntryProvider(EntryProvider entryProvider) {
		this.entryProvider = entryProvider;
	}
	public EntryProvider getEntryProvider() {
		return this.entryProvider;
	}
	public void setSearchProvider(SearchProvider searchProvider) {
		this.searchProvider = searchProvider;
	}
	public SearchProvider getSearchProvider() {
		return this.searchProvider;
	}
	public void setAttributeValueReplacer(AttributeValueReplacer replacer) {
		this.replacer = replacer;
	}
	public AttributeValueReplacer getAttributeValueReplacer() {
		return this.replacer;
	}


	public void processRenameAccountEvent(LDAPConnection connection, AccountProvisioningEvent account) throws Exception {
		
		// Both DAOs are given a data source on every call, so a change to the properties takes
		// effect on the next event.
		acctEventsDao.setDataSource(DatabaseUtils.getDataSource(props,"beegroup"));
		groupEventsDao.setDataSource(DatabaseUtils.getDataSource(props,"beegroup"));
		// The base is checked before any group is touched; a missing or empty value stops
		// processing with IllegalStateException.
		String ldapBaseDN = (String) props.get("beehive.group.re-member.base");
		if (!StringUtils.hasValue(ldapBaseDN)) {
			throw new IllegalStateException("Property \"beehive.group.re-member.base\" has not been configured");
		}

		// process static groups
		List relatedGroups = acctEventsDao.getRelatedGroupDNs(account.getEventId());
		// This group list comes from the database for the event, not from an LDAP search.
		updateDNWithNewBase(connection, relatedGroups, "uniquemember", account, "Unable to re-member uniquemember for: ");
		
		// process groups owned by the account
		List groupEntries = MiscUtils.getMatchingDNs(connection, ldapBaseDN, "(&(objectclass=orclgroup)(owner=" + escapeFilterValue(account.getOldBaseDN()) + "))",
				searchProvider, entryProvider, SearchControls.ONELEVEL_SCOPE, 0, 0);
		// The filter matches orclgroup entries one level below the base whose owner equals the old
		// DN. Escaping keeps special characters in the DN from changing the filter; for example,
		// an old DN of cn=a(b) is searched as owner=cn=a\28b\29.
		updateDNWithNewBase(connection, groupEntries, "owner", account, "Unable to re-member owner for: ");

		// process groups managed by the account
		groupEntries = MiscUtils.getMatchingDNs(connection, ldapBaseDN, "(&(objectclass=orclgroup)(orclgroupmanager=" + escapeFilterValue(account.getOldBaseDN()) + "))",
				searchProvider, entryProvider, SearchControls.ONELEVEL_SCOPE, 0, 0);
		// This is the same search and update as for owners, reusing groupEntries for the
		// orclgroupmanager attribute.
		updateDNWithNewBase(connection, groupEntries, "orclgroupmanager", account, "Unable to re-member orclgroupmanager for: ");

	}

	/**
	 * For each DN, the old base DN in attrName is replaced with the new one, and a modify event is
	 * then stored. The event is stored only when the replace did not throw, because both steps
	 * share one try block.
	 */
	private void updateDNWithNewBase(LDAPConnection connection, List dns, String attrName, AccountProvisioningEvent account, String message) throws Exception {
		Iterator iter = dns.iterator();
		// The DN is declared outside the try block so that the catch block can name the group that
		// failed.
		String dn = null;
		while (iter.hasNext()) {
			try {
				dn = (String) iter.next();
				// The two error-code strings are passed to the replacer; how it uses them is
				// decided inside the replacer.
				replacer.replaceAttributeValue(connection, dn, attrName, account.getOldBaseDN(), account.getBaseDN(), "LDAP: error code 16", "LDAP: error code 20");
				// Storing the DN in lowercase makes "CN=G1,..." and "cn=g1,..." record the same
				// text.
				groupEventsDao.storeProvisioningEvent(dn.toLowerCase(), iBeeGroupEventsDao.MODIFY_EVENT, "oracle.rat.tfa.tnt.ldap.GroupMemberRenamer");
			} catch (Exception e) {
				// A failure from either the replace or the event store lands here. When
				// swallowMatchingException returns, the failure is logged at info level and the
				// loop moves on to the next DN.
				MiscUtils.swallowMatchingException(e, "LDAP: error code 32");
				logger.info(message + account.getEmail() + " in group: " + dn + " because group no longer exists in ldap");
			}
		}
	}

	// escapes the special characters of an LDAP search filter value (RFC 4515)
	private static String escapeFilterValue(String value) {
		// A null value is returned unchanged instead of being escaped.
		if (value == null) {
			return value;
		}
		// Each special character becomes a backslash and two hex digits, for example "a*b" becomes
		// "a\2ab"; all other characters are copied as they are.
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '\\':
				sb.append("\\5c");
				break;
			case '*':
				sb.append("\\2a");
				break;
			case '(':
				sb.append("\\28");
				break;
			case ')':
				sb.append("\\29");
				break;
			case '\0':
				sb.append("\\00");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

}
