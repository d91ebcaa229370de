package oracle.rat.tfa.tnt.ldap;

import java.io.PrintStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Properties;

import javax.naming.NamingEnumeration;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import oracle.rat.tfa.tnt.Worker;
import oracle.rat.tfa.tnt.util.MiscUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * A Worker that searches the directory of the ldap.* properties and calls the subworker named by
 * the "subworker" property once for each result. ldap.base may list several bases separated by
 * "~"; ldap.filter and ldap.scope (obj, one or sub) apply to each.
 */
public class LDAPSearchWorker implements Worker {

	public static final String SUBWORKER_PROPNAME = "subworker";
	public static final String LDAP_PREFIX = "ldap";
	public static final String ERROR_SUBWORKER_INVALID = "Error, subworker {0} is invalid, exception: {1}";

	private Properties configProperties;
	private LDAPSearchSubWorker subWorker;
	private SearchProvider searchProvider = new DefaultSearchProvider();

	/**
	 * The subworker gets this worker's own init arguments.
	 */
	public void init(PrintStream out, PrintStream err, String[] args, Properties config,
			ArrayList messages, boolean verbose) throws Exception {
		configProperties = config;
		String name = config.getProperty(SUBWORKER_PROPNAME);
		try {
			subWorker = (LDAPSearchSubWorker) Class.forName(name).newInstance();
		} catch (Exception e) {
			MessageFormat format = new MessageFormat(ERROR_SUBWORKER_INVALID);
			throw new IllegalArgumentException(format.format(new Object[] {name, e.toString()}));
		}
		subWorker.init(out, err, args, config, messages, verbose);
	}

	/**
	 * All attributes of each result are returned; the connection is closed on every path.
	 */
	public void work() throws Exception {
		LDAPConnection connection = LDAPConnection.getOpenConnection(LDAP_PREFIX, configProperties);
		try {
			String filter = configProperties.getProperty("ldap.filter");
			int scope = MiscUtils.getScopeInteger(configProperties.getProperty("ldap.scope"), SearchControls.ONELEVEL_SCOPE);
			String[] bases = StringUtils.split(configProperties.getProperty("ldap.base"), "~");
			for (int i = 0; i < bases.length; i++) {
				NamingEnumeration results = searchProvider.search(connection, bases[i], filter, scope, 0, 0, null);
				try {
					while (results.hasMore()) {
						subWorker.work(connection, (SearchResult) results.next(), bases[i]);
					}
				} finally {
					searchProvider.close(results);
				}
			}
		} finally {
			connection.close();
		}
	}

	public void finish() throws Exception {
		subWorker.finish();
	}
}
