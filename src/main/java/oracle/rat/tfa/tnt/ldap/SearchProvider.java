package oracle.rat.tfa.tnt.ldap;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.SearchControls;

/**
 * An SPI that may be called on to perform a search. A DefaultSearchProvider class
 * is included which is the default implementation. It simply makes the standard
 * calls to the Java LDAP API. A test framework could, in theory, implement an alternate
 * SearchProvider which returns hand-crafted results.
 */
public interface SearchProvider {

	/**
	 * Search calls this with sizeLimit 1 and timeLimitMillis 0, asking only for "dn".
	 */
	public NamingEnumeration search(LDAPConnection conn,
		    			String base,
		    			String filter,
		    			int scope,
		    			int sizeLimit,
		    			int timeLimitMillis,
		    			String [] attributesToReturn) throws NamingException;
	
	public NamingEnumeration search(LDAPConnection conn,
		    			String base,
		    			String filter,
		    			SearchControls searchControls) throws NamingException;
	
	/**
	 * Every enumeration returned by search should be passed here; Search does so in a finally
	 * block.
	 */
	public void close(NamingEnumeration ne);
}
