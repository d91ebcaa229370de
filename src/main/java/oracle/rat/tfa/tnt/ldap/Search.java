package oracle.rat.tfa.tnt.ldap;

import java.util.ArrayList;
import java.util.Properties;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import oracle.rat.tfa.tnt.util.MiscUtils;
import oracle.rat.tfa.tnt.util.StringUtils;

/**
 * A search within the verification configuration file. Multiple search elements
 * exist within the <verifer>/<search> element.
 */
public class Search {

	public static final String ERROR_NO_SEARCHES = "Error! No searches defined in configuration file: ";
	/**
	 * A notFound value starting with this prefix names a class to run when no entry is found,
	 * instead of reporting a message level.
	 */
	public static final String PVM_PREFIX = "pvm=";

	private EntryProvider entryProv = new DefaultEntryProvider();
	private SearchProvider searchProv = new DefaultSearchProvider();

	private String prefix;
	private String suffix;
	private String rulename;
	private String desc;
	private String found;
	private String notFound;
	private String verify;
	private String failure;
	private String base;
	/**
	 * The field initialiser runs before the constructor body, so this one-level default is what
	 * the constructor passes on as the fallback scope.
	 */
	private int scope = SearchControls.ONELEVEL_SCOPE;
	
	/**
	 * Constructor takes all values as strings; the scope string is converted
	 * to its integer form, keeping the default if it cannot be converted.
	 */
	public Search(String prefix, String suffix, String rulename, String desc, String found
			, String notFound, String verify, String failure, String scope, String base) {
		
		this.prefix = prefix;
		this.suffix = suffix;
		this.rulename = rulename;
		this.desc = desc;
		this.found = found;
		this.notFound = notFound;
		this.verify = verify;
		this.failure = failure;
		this.base = base;
		this.scope = MiscUtils.getScopeInteger(scope, this.scope);
		// This must run after notFound is assigned, because it rewrites that field.
		initNotFound();
	}

	/**
	 * Normalises notFound so callers see one of "severe", "error", "warning", "info", "ignore" or
	 * a "pvm=" value. Null or unrecognised input becomes "ignore". For example, "Warning" becomes
	 * "warning" and "fatal" becomes "ignore".
	 */
	private void initNotFound() {
		
		if (this.notFound == null) {
			this.notFound = "ignore";
		} else {
			// Values already starting with lowercase "pvm=" keep their case, because the text
			// after the prefix is a class name.
			if (!this.notFound.startsWith(PVM_PREFIX)) {
				this.notFound = this.notFound.toLowerCase(); 
			}
			if (!"severe".equals(this.notFound) && !"error".equals(this.notFound) &&
					!"warning".equals(this.notFound) && !"info".equals(this.notFound)
					&& !this.notFound.startsWith(PVM_PREFIX)) {
				this.notFound = "ignore";
			}
		}
	}
	
	/**
	 * Return LDAPEntry found for token. If no base is configured the cooked token
	 * is used directly as a DN, otherwise a search below the base is performed.
	 * @param conn
	 * @param tok
	 * @param er
	 * @return LDAPEntry
	 * @throws NamingException
	 */
	LDAPEntry findEntry(LDAPConnection conn, String tok, EntryRule er) throws NamingException {
		
		// With no base configured, the cooked token must itself be a complete DN.
		if (!StringUtils.hasValue(this.base)) { // Use DN search
			return entryProv.findEntry(conn, er, getCookedToken(tok), this.desc);
		} else { // use base search
			return searchEntry(conn, tok, er);
		}
	}
	
	/**
	 * Return LDAPEntry found using search. A connection is passed, this is also used to
	 * subsequently create the LDAPEntry. A token 'tok' and entry rule 'er' are used to
	 * locate the entry.
	 * @param conn
	 * @param tok
	 * @param er
	 * @return LDAPEntry
	 * @throws NamingException
	 */
	private LDAPEntry searchEntry(LDAPConnection conn, String tok, EntryRule er) throws NamingException {

		// The size limit of 1 means only the first match is fetched, and only "dn" is requested. A
		// time limit of 0 means no JNDI time limit.
		NamingEnumeration ne = searchProv.search(conn, this.base, getCookedToken(tok)
				, this.scope, 1, 0, new String [] {"dn"});
		try {
			if (!ne.hasMore()) {
				// An empty result is reported the same way as a failed DN lookup. Verifier treats
				// any NamingException as "not found on this server".
				throw new NamingException();
			}
			SearchResult sr = (SearchResult) ne.next();
			
			return entryProv.findEntry(conn, er,  MiscUtils.getDN(sr, this.base), this.desc);
		} finally {
			// Closes the enumeration on every path, including the not-found throw.
			searchProv.close(ne);
		}
	}

	/**
	 * Aids in creating the LDAP search filter.
	 * The default implementation here simply adds prefix (if present) followed
	 * by token followed by suffix (if present).
	 * A sub-class could be created which overrides this method to implement
	 * a more elaborate means of constructing the filter.
	 * @param tok
	 * @return String
	 */
	public String getCookedToken(String tok) {
		// A null prefix or suffix contributes nothing. For example, prefix "uid=", token "abc" and
		// no suffix give "uid=abc".
		return getPrefix() + tok + getSuffix();
	}
	
	//--------------------------
	// package-private accessors
	//--------------------------
	
	void setEntryProvider(EntryProvider prov) {
		// Package-private so that tests can substitute providers.
		this.entryProv = prov;
	}
	
	void setSearchProvider(SearchProvider prov) {
		this.searchProv = prov;
	}
	
	//----------------------
	// default accessor only
	//----------------------
	
	public String getPrefix() {
		if (this.prefix == null) {
			return "";
		}
		return this.prefix;
	}

	public String getSuffix() {
		if (this.suffix == null) {
			return "";
		}
		return this.suffix;
	}

	public String getRulename() {
		return rulename;
	}

	public String getDescription() {
		// if desc is not present use the default
		if (this.desc == null) {
			return "entry";
		}
		return desc;
	}

	public String getFound() {
		return found;
	}

	public String getNotFound() {
		return notFound;
	}

	public String getVerify() {
		// if verify is not present use the default
		if (this.verify == null) {
			// With no description configured, this gives "Search for entry".
			return "Search for " + getDescription();
		}
		return verify;
	}

	public String getFailure() {
		return failure;
	}

	public int getScope() {
		return scope;
	}

	public String getBase() {
		return base;
	}
	
	/**
	 * Return array of Search objects filled from configuration properties file.
	 * @param props
	 * @param configFile
	 * @return Search[]
	 */
	public static Search[] getSearches(Properties props, String configFile) {
		
		ArrayList al = new ArrayList();
		
		int i = 1;
		// Indexes start at 1 and must be contiguous, and each needs a desc property. The first gap
		// ends the scan, so indexes 1, 2 and 4 yield two searches.
		while (props.getProperty("verifier.search." + i + ".desc") != null) {
			al.add(extractSearch(props, i++));
		}
		
		if (al.size() == 0) {
			// Zero searches is a configuration error, so an empty array is never returned.
			throw new IllegalStateException(ERROR_NO_SEARCHES + configFile);
		}
		return (Search[]) al.toArray(new Search[al.size()]);
	}
		
	/**
	 * Extract search object from configuration file.
	 * @param props
	 * @param i
	 * @return Search object
	 */
	private static Search extractSearch(Properties props, int i) {

		String prefix = props.getProperty("verifier.search." + i + ".prefix");
		String suffix = props.getProperty("verifier.search." + i + ".suffix");
		String rulename = props.getProperty("verifier.search." + i + ".rulename");
		String desc = props.getProperty("verifier.search." + i + ".desc");
		String found = props.getProperty("verifier.search." + i + ".found");
		String notFound = props.getProperty("verifier.search." +i + ".notfound");
		String verify = props.getProperty("verifier.search." +i + ".verify");
		String failure = props.getProperty("verifier.search." +i + ".failure");
		String scope = props.getProperty("verifier.search." + i + ".scope");
		String base = props.getProperty("verifier.search." + i + ".base");

		return new Search(prefix, suffix, rulename, desc, found, notFound
				, verify, failure, scope, base);
	}
}
