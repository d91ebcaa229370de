/*
 * Holds the settings for one LDAP endpoint and opens a JNDI DirContext for it on request. Settings
 * are read from properties under a prefix such as "ldap.1", with keys url, principal, credentials,
 * desc and pool. The expected sequence is to build the connection, call open, use getDirContext,
 * and then call close, while the open flag tracks whether a context is live. getConnections builds
 * one unopened connection for each consecutively numbered "ldap.N.url" entry, and
 * getOpenConnection builds and opens a connection for a single named prefix.
 */
package oracle.rat.tfa.tnt.ldap;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import tnt.base.BaseUtil;

public class LDAPConnection {

	public static final String ERROR_NO_CONNECTIONS = "Error! No ldap urls defined in configuration file: ";
	/**
	 * This is a MessageFormat pattern in which {0} is filled with the prefix that has no url.
	 */
	public static final String ERROR_NO_CONNECTION = "Error! No ldap urls with prefix of {0} defined in configuration file.";
	public static final String ERROR_1ST_CONNECTION = "Error! Unable to connect to 1st ldap url defined in configuration file: ";

	private String url;
	private String principal;
	private String credentials;
	private String desc;
	private boolean pooled;
	/**
	 * This flag becomes true only after the InitialDirContext has been created successfully, and
	 * close sets it back to false.
	 */
	private boolean open;
	
	/**
	 * This field is package-private so that same-package code can set it directly; it stays null
	 * until open succeeds and is reset to null by close.
	 */
	DirContext dirContext;

	/**
	 * This constructor is package-private and leaves every field except open at null or false.
	 */
	LDAPConnection() {
		this.open = false;
	}
	
	/**
	 * Only the description and fixed url and principal text are set; credentials stay null and
	 * pooling stays off.
	 */
	public LDAPConnection(String desc) {
		this.desc = desc;
		this.url = "mock url";
		this.principal = "mock principal";
		this.open = false;
	}

	public LDAPConnection(String url, String principal, String credentials, String desc, boolean pooled) {
		this.url = url;
		this.principal = principal;
		this.credentials = credentials;
		this.desc = desc;
		this.pooled = pooled;
		this.open = false;
	}

	public boolean isOpen() {
		return this.open;
	}
	
	/**
	 * When plainCredentials is false, the stored credentials are passed through BaseUtil.fromBase
	 * before binding. The pool flag turns on JNDI LDAP connection pooling. If InitialDirContext
	 * throws, open stays false.
	 */
	public void open(boolean plainCredentials) throws NamingException {
		Hashtable env = new Hashtable();
		env.put(javax.naming.Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory"); 
		env.put(javax.naming.Context.PROVIDER_URL, url);
		env.put(javax.naming.Context.SECURITY_PRINCIPAL, principal);
		if (plainCredentials) {
			env.put(javax.naming.Context.SECURITY_CREDENTIALS, credentials);
		} else {
			env.put(javax.naming.Context.SECURITY_CREDENTIALS, BaseUtil.fromBase(credentials));
		}
		if (pooled) {
			env.put("com.sun.jndi.ldap.connect.pool", "true");
		}
        dirContext = new InitialDirContext(env);
        open = true;
	}
	
	/**
	 * The stored credentials are treated as not plain.
	 */
	public void open() throws NamingException {
		open(false);
	}
	
	public String getURL() {
		return this.url;
	}

	public String getPrincipal() {
		return this.principal;
	}

	public String getCredentials() {
		return this.credentials;
	}

	/**
	 * This fails fast with IllegalStateException until a successful open, and again after close.
	 */
	public DirContext getDirContext() {
		if (dirContext == null) {
			throw new IllegalStateException("LDAPConnection.getDirContext(), DirContext object is null, need to successfully use open() method on LDAPConnection object first."); 
		}
		return this.dirContext;
	}

	public String getDescription() {
		return this.desc;
	}

	/**
	 * Numbering starts at 1 and stops at the first missing url, so keys ldap.1, ldap.2 and ldap.4
	 * yield two connections. None of the connections is opened here.
	 */
	public static LDAPConnection[] getConnections(Properties props, String configFile) {
		ArrayList list = new ArrayList();
		int count = 1;
		while (props.getProperty("ldap" + "." + count + ".url") != null) {
			list.add(extractConnection(props, count));
			count++;
		}
		if (list.size() == 0) {
			throw new IllegalStateException(ERROR_NO_CONNECTIONS + configFile);
		}
		return (LDAPConnection[]) list.toArray(new LDAPConnection[list.size()]);
	}

	private static LDAPConnection extractConnection(Properties props, int count) {
		return extractConnection(props, "ldap" + "." + count);
	}

	void setOpen(boolean b) {
		this.open = b;
	}

	/**
	 * Nothing happens unless the connection is open. If closing the context throws, the fields
	 * keep their values.
	 */
	void close() throws NamingException {
		if (open) {
			getDirContext().close();
			this.dirContext = null;
			this.open = false;
		}
	}

	/**
	 * Missing keys leave the matching fields null, and pooling is on only when pool equals "true"
	 * in any letter case.
	 */
	private static LDAPConnection extractConnection(Properties props, String prefix) {
		boolean pooled = false;

		String url = props.getProperty(prefix + ".url");
		String principal = props.getProperty(prefix + ".principal");
		String credentials = props.getProperty(prefix + ".credentials");
		String desc = props.getProperty(prefix + ".desc");
		String sPooled = props.getProperty(prefix + ".pool");
		if ("true".equalsIgnoreCase(sPooled)) {
			pooled = true;
		}

		return new LDAPConnection(url, principal, credentials, desc, pooled);
	}
	
	/**
	 * Null arrays, null entries and any NamingException from close are skipped, so every
	 * connection is tried.
	 */
	public static void closeAllConnections(LDAPConnection[] connections) {
		if (connections != null) {
			for (int i = 0; i < connections.length; i++) {
				if (connections[i] != null) {
					try {
						connections[i].close();
					} catch (javax.naming.NamingException e) {
						// ignore
					}
				}
			}
		}
	}
	
	/**
	 * Only the url is checked before opening, and the stored credentials are treated as not plain.
	 * A NamingException from open reaches the caller.
	 */
	public static LDAPConnection getOpenConnection(String prefix, Properties props) throws NamingException {
		LDAPConnection connection = extractConnection(props, prefix);
		if (connection.getURL() == null) {
			MessageFormat mf = new MessageFormat(ERROR_NO_CONNECTION);
			throw new IllegalStateException(mf.format(new Object[] {prefix}));
		}
		connection.open();
		return connection;
	}

}
