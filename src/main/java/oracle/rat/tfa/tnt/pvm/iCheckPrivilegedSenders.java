/*
 * Declares a checker that holds properties and an LDAP connection, runs checkSenders for one entry
 * through a RemoteService, and exposes the outcome through getResults.
 */
package oracle.rat.tfa.tnt.pvm;

import framework.remote.RemoteService;

import java.util.Properties;

import oracle.rat.tfa.tnt.ldap.Entry;
import oracle.rat.tfa.tnt.ldap.LDAPConnection;

public interface iCheckPrivilegedSenders {
	public void setProperties(Properties prop);
	public Properties getProperties();
	public void setLDAPConnection(LDAPConnection refConn);
	public LDAPConnection getLDAPConnection();
	
	/**
	 * ostasktimeout is the timeout given to each remote beectl command.
	 */
	public boolean checkSenders(RemoteService refService, int ostasktimeout, Entry refEntry)
			throws Exception;
	
	public CheckPrivilegedSendersResult[] getResults();
}
