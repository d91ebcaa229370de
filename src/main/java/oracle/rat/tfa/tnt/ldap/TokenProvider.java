package oracle.rat.tfa.tnt.ldap;

import java.util.ArrayList;
import java.util.Properties;

/**
 * Interface for class that works on a token retrieved from a repository
 * (such as database). The iterator in the calling process returns rows
 * and additional processing is required to transform that row into a
 * format suitable for further processing.
 *
 */
public interface TokenProvider {
	
	/**
	 * Called by iterator to initialise token.
	 * 
	 * @param props
	 * @param messages
	 * @param tokens
	 * @throws Exception
	 */
	public void init(Properties props, ArrayList messages, ArrayList tokens) throws Exception;
	
	/**
	 * Called by iterator to return ldap search base
	 * 
	 * @return String
	 */
	public String getBase();

	/**
	 * Called by iterator to get ldap search filter
	 * @return String
	 */
	public String getFilter();
	
	/**
	 * Called by iterator to perform any token-specific work
	 * 
	 * @param token
	 */
	public void work(String token);	
}
