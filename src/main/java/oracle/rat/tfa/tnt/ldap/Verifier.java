package oracle.rat.tfa.tnt.ldap;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Logger;

import javax.naming.NamingException;
import javax.sql.DataSource;

import oracle.rat.tfa.tnt.LabelledText;
import oracle.rat.tfa.tnt.PlainText;
import oracle.rat.tfa.tnt.ldap.subworkers.bv.DefaultRunsDao;
import oracle.rat.tfa.tnt.ldap.subworkers.bv.RunsDao;
import oracle.rat.tfa.tnt.pvm.Verifiable;
import oracle.rat.tfa.tnt.util.MiscUtils;
import oracle.rat.tfa.tnt.util.StringUtils;

import org.apache.commons.httpclient.NameValuePair;

/**
 * The 'verifier' element within a configuration file has a single 'searches'
 * element and multiple 'search' elements. The verifier brings together a
 * discrete set of three components:
 * <ur>
 * <li>List of servers ({@link LDAPConnection Array of LDAPConnection})</li>
 * <li>Set of rules for all entries being searched ({@link RuleSet RuleSet object})</li>
 * <li>Set of searches performed ({@link Search Array of Search})</li>
 * </ur>
 */
public class Verifier {

	public static final String FATAL_NULL_CONNS = "Verifier openConnections() method called " +
			"with null connections, must call setConnections() first.";
	public static final String FATAL_ZERO_CONNS = "Verifier openConnections() method called with " +
			"zero connections, must pass connections array with more than zero elements to " +
			"setConnections() first.";
	public static final String FATAL_1ST_CONN = "Verifier openConnections() method unable to connect to " +
			"ldap url: ";
	public static final String WARNING_NO_CONN = "Unable to open connection to ldap server, it will be ignored, url: ";
	
	public static final String PERSIST_ERROR = "saveVerificationInfo failed with following exception";
	
	private Results results = new Results();
	private Search[] searches;
	private LDAPConnection[] connections;
	private RuleSet ruleset;
	private Properties properties;

	// tracking data (optional)
	private boolean persistResults = false;
	/**
	 * The tracking fields are only used when results are persisted.
	 */
	private long runID;
	private long prevRunID;
	private int taskID;
	private String token;
	private long startVerifyTime;
	private long finishVerifyTime;
	private RunsDao runsDao = new DefaultRunsDao();
	private DataSource dataSource;
	
	private Object pvmObject;
	/**
	 * Holds only pairs whose name and value both have values; see addTokenProperty.
	 */
	private ArrayList tokenProperties = new ArrayList();
	private Verifiable notFoundPvm;
	private String notFoundPvmClassName;
	private String notFoundPvmParams;

	/**
	 * Open up as many connections as possible. The first connection is the base server
	 * against which all changes are verified; failing to open it is fatal. Other
	 * connections are optional and are set to null if they cannot be opened.
	 * @return boolean
	 */
	public boolean openConnections() {
		
		if (connections == null) {
			results.incrementFatalCount();
			results.addFatalMessage(new LabelledText("FATAL", FATAL_NULL_CONNS));
			return false;
		}
		if (connections.length == 0) {
			results.incrementFatalCount();
			results.addFatalMessage(new LabelledText("FATAL", FATAL_ZERO_CONNS));
			return false;
		}
		// Order matters: index 0 is the base server that every search is verified against.
		for (int i = 0; i < connections.length; ++i) {
			try {
				connections[i].open();
			} catch (NamingException ne) {
				// Failing to open the base server is fatal and returns at once, so later
				// connections are left unopened.
				if (i == 0) {
					results.incrementFatalCount();
					results.addFatalMessage(new LabelledText("FATAL", FATAL_1ST_CONN
							+ connections[i].getURL() + ", error: " + ne.toString()));
					return false;
				}
				
				Logger logger = Logger.getLogger("oracle.rat.tfa.tnt.ldap.Verifier");
				String msg = WARNING_NO_CONN
					+ connections[i].getURL() + ", error: " + ne.toString();
				results.addWarningMessage(new LabelledText("WARNING", msg));
				
				// A failed non-base server is nulled so that verifyToken skips it. Callers of
				// getConnections must allow for null elements.
				connections[i] = null;
				logger.severe(msg);
			}
		}
		// Returns true even when every non-base connection failed.
		return true;
	}
	
	/**
	 * package-private method to return notFound PVM
	 * @return Verifiable
	 */
	Verifiable getNotFoundPVM() {
		return notFoundPvm;
	}

	/**
	 * Get list of name/value pairs of token properties.
	 * @return ArrayList
	 */
	public ArrayList getTokenProperties() {
		return tokenProperties;
	}
	
	/**
	 * Provide NameValuePair property. Only used if property name and value
	 * both have values.
	 * @param nvp
	 */
	public void addTokenProperty(NameValuePair nvp) {
		
		// Null pairs and pairs with an empty name or value are dropped silently.
		if (nvp == null || !StringUtils.hasValue(nvp.getName())
				|| !StringUtils.hasValue(nvp.getValue())) {
			return;
		}
		tokenProperties.add(nvp);
	}	
	
	/**
	 * Specify properties to be setup.
	 * @param props
	 */
	public void setProperties(Properties props) {
		this.properties = props;
	}
	
	/**
	 * Return properties for this verifier
	 * @return Properties
	 */
	public Properties getProperties() {
		return this.properties;
	}

	/**
	 * Specify rule set that applies to entire set of searches.
	 * @param ruleset
	 */
	public void setRuleSet(RuleSet ruleset) {
		this.ruleset = ruleset;
	}

	/**
	 * Return rule set for this verifier. There is a single rule set
	 * for all searches.
	 * @return RuleSet
	 */
	public RuleSet getRuleSet() {
		return ruleset;
	}

	/**
	 * Specify searches to be setup.
	 * @param searches
	 */
	public void setSearches(Search[] searches) {
		this.searches = searches;
	}

	/**
	 * Return all searches in this verifier.
	 * @return Search [] array of search objects
	 */
	public Search[] getSearches() {
		return searches;
	}

	/**
	 * Return all connections verifier is associated with.
	 * @return LDAPConnection [] array of connection objects
	 */
	public LDAPConnection[] getConnections() {
		return connections;
	}

	/**
	 * Specify the connections to be contacted as part of verification 
	 * in this verifier.
	 * @param conns LDAPConnection[] array of connections to contact
	 */
	public void setConnections(LDAPConnection[] conns) {
		this.connections = conns;
	}

	/**
	 * Return optional pvm parameters for a 'not found' result
	 * @return String parameters (may be null)
	 */
	String getNotFoundPvmParams() {
		return notFoundPvmParams;
	}

	/**
	 * Return PVM class name for 'not found' result
	 * @return String class name
	 */
	String getNotFoundPvmClassName() {
		return notFoundPvmClassName;
	}

	/**
	 * Return results
	 * @return Results
	 */
	public Results getResults() {
		return results;
	}

	/**
	 * Verifies all searches specified for the single token, token. For
	 * each search, to find the corresponding entry, the connections are
	 * contacted.
	 *
	 */
	public void verifyToken(String tok) {
		
		Logger.getLogger("oracle.rat.tfa.tnt.ldap.Verifier");
		// Token and start time are set before any check, so a run aborted by a configuration error
		// is still persisted with them.
		this.token = tok;
		this.startVerifyTime = System.currentTimeMillis();
		
		try {
			// On a configuration error this returns early; the finally block still runs.
			if (!verifySearchRulesExist()) {
				return;
			}
			results.addInfoMessage(new LabelledText("Verified", tok));
			
			// Assumes openConnections succeeded, so connections[0] is non-null and ruleset has
			// been set.
			for (int i = 0; i < searches.length; ++i) {
				
				LDAPEntry le = null;
				int foundCount = 0;
				try {
					// A NamingException here means "not on the base server" and sends control to
					// the fallback search of the other servers.
					le = searches[i].findEntry(connections[0], tok, ruleset.getRule(searches[i].getRulename()));
					// entry found on first connection, move on to next
					results.addInfoMessage(new LabelledText("Searching for"
							, searches[i].getDescription() + ", found on "
							+ connections[0].getDescription()));

					// The found pattern receives {0} the token and {1} the DN. For example, "{0}
					// is {1}" gives "abc is uid=abc,...".
					MessageFormat mf = new MessageFormat(searches[i].getFound());
					results.addInfoMessage(
							new LabelledText("Search result",
									mf.format(new Object[] {tok, le.getDN()})));

					results.incrementMatchCount();
					++foundCount;
					// Only entries found on the base server have their rules verified.
					le.verify(connections, results, ruleset.getRule(searches[i].getRulename()), ruleset, tok 
							, properties, false, null, this);
	
				} catch (NamingException ne) {
					// entry not found on first connection, see if it is found on other connections
					results.addInfoMessage(new LabelledText("Searching for"
							, searches[i].getDescription() + ", not found on "
								+ connections[0].getDescription()));
					// Starts at 1 because the base server was already searched; servers nulled by
					// openConnections are skipped.
					for (int j = 1; j < connections.length; ++j) {
						if (connections[j] == null) {
							// server could not be contacted
							continue;
						}
						try {
							// Finding the entry on a non-base server while it is missing from the
							// base is reported once per such server. It also raises foundCount, so
							// the not-found handling is skipped.
							le = searches[i].findEntry(connections[j], tok, ruleset.getRule(searches[i].getRulename()));
							// severe error: might have to go against this server for directory info
							generateMissingBaseSevereMessage(searches[i].getDescription(),
									connections[0].getDescription(), connections[j].getDescription()
									, ruleset.getRule(searches[i].getRulename()).getMissingbaseprefix());
							++foundCount;
						} catch (NamingException ne1) {
							// entry not found on this server, this also is an expected error
							results.addInfoMessage(new LabelledText("Searching for"
								, searches[i].getDescription() + ", not found on "
								+ connections[j].getDescription()));
						}
					}
				}
				// Reached only when no server, base or otherwise, returned the entry.
				if (foundCount == 0) {
					// entry is not found: drop-through to
					// failure or to PVM
					if (searches[i].getNotFound().startsWith(Search.PVM_PREFIX)) {
						// The class is parsed and a fresh instance is loaded each time a search
						// ends not found.
						parsePvmClass(searches[i].getNotFound());
						if (loadPvmClass(results)) {
							// PVM class successfully loaded. Set parameters and run the rule
							// as though it is an entry-based rule (the PVM as written will need
							// to understand this)
							try {
								notFoundPvm.setPvmparams(this.notFoundPvmParams);
								notFoundPvm.setPvmdesc("DN not found PVM");
								notFoundPvm.setConfigurationProperties(properties);
								results.incrementTestCount(new PlainText("entry-rule: "
										+ ruleset.getRule(searches[i].getRulename()).getDescription()	
										+ ", Run not found pvm"));

								// le is always null here, because foundCount stays zero only when
								// no findEntry call returned.
								notFoundPvm.verify(connections, le, results
										, ruleset, ruleset.getRule(searches[i].getRulename())
										, null, token, this, null);
							} catch (Exception e) {
								// unexpected pvm exception: this needs fixing, rule can't run
								generateAbortFailure(results, "Unable to verify using pvm, error: "
										+ e, e);
							}
						}
					} else {
						// not found, generate message unless ignore
						generateMessageUnlessNotFoundIgnore(tok, searches[i]);
					}
				}
			}
			results.addInfoMessage(new LabelledText("Tests executed"
					, Integer.toString(results.getTestCount())));
			results.addInfoMessage(new LabelledText("Test failures"
					, Integer.toString(results.getFailCount())));
		} finally {
			// Runs on every exit, including the early configuration return. The finish time is
			// stamped before persisting so that the saved record includes it.
			LDAPConnection.closeAllConnections(connections);
			this.finishVerifyTime = System.currentTimeMillis();
			persistVerificationDetails();
		}
	}

	private void parsePvmClass(String notFound) {
		
		Logger.getLogger("oracle.rat.tfa.tnt.ldap.Verifier");
		// Splits at the first comma only. For example, "pvm=pkg.Check,a=1,b=2" gives class
		// "pkg.Check" and params "a=1,b=2". Without a comma the params are null.
		if (notFound.indexOf(",") > -1) {
			// there are parameters
			this.notFoundPvmClassName = notFound.substring(Search.PVM_PREFIX.length()
					, notFound.indexOf(","));
			this.notFoundPvmParams = notFound.substring(notFound.indexOf(",") + 1);
		} else {
			// no parameters
			this.notFoundPvmClassName = notFound.substring(Search.PVM_PREFIX.length());
			this.notFoundPvmParams = null;
		}
	}
	
	private boolean loadPvmClass(Results results) {
		
		try {
			// The class needs a public no-argument constructor and must implement Verifiable. A
			// failed cast is caught here like any other load error.
			this.notFoundPvm = (Verifiable) Class.forName(this.notFoundPvmClassName).newInstance();
			return true;
		} catch (Exception e) {
			// PVM not loaded! cannot proceed
			generateAbortFailure(results, "Unable to load pvm, error: "
					+ e, null);
			return false;
		}
	}
	
	/**
	 * Generate a failure which aborts the test; a failure is recorded and the failing
	 * test is not run.
	 * @param results
	 * @param description
	 * @param e
	 */
	private void generateAbortFailure(Results results, String description, Exception e) {
		
		Failure f = new Failure("Unable to load or run DN not found PVM", description
				, AttributeRule.ABORT_LEVEL);
		if (e != null) {
			ArrayList al = new ArrayList();
			StackTraceElement ste[] = e.getStackTrace();
			// Each stack frame becomes its own line of additional content.
			for (int i = 0; i < ste.length; ++i) {
				al.add(new PlainText(ste[i].toString()));
			}
			f.setAdditionalContent(al);
		}
		results.addFailure(f);
	}
	
	/**
	 * Generate a message saying an object was found in the non-base server but not in the
	 * base server. Its format is tailored according to the rule's prefix.
	 * @param descriptionSearch
	 * @param descriptionBase
	 * @param descriptionNonBase
	 * @param prefix
	 */
	private void generateMissingBaseSevereMessage(String descriptionSearch, String descriptionBase
			, String descriptionNonBase, String prefix) {
		
		ArrayList al = new ArrayList();
		al.add(new LabelledText("Verify", "Searching for " + descriptionSearch
				+ " in " + descriptionBase));
		al.add(new LabelledText("Failure", prefix + " " + descriptionSearch + " found in server "
				+ descriptionNonBase + " but not found in base server " + descriptionBase));
		Failure failure = new Failure(al);
		failure.setLevel(AttributeRule.SEVERE_LEVEL);
		results.addFailure(failure);
	}
	
	private void generateMessageUnlessNotFoundIgnore(String tok, Search search) {
		
		// The failure pattern receives {0} the token, {1} the cooked filter, {2} the base (null
		// for a DN search) and {3} the scope description.
		if (!"ignore".equals(search.getNotFound())) {
			ArrayList al = new ArrayList();
			MessageFormat mf = new MessageFormat(search.getFailure());
			String desc = mf.format(new Object [] { tok, search.getCookedToken(tok)
					, search.getBase(), MiscUtils.getScopeDescription(search.getScope()) });
			al.add(new LabelledText("Verify", search.getVerify()));
			al.add(new LabelledText("Failure", desc));
			Failure f = new Failure(al);
			// The failure level is derived from the normalised notFound value set in Search.
			f.setLevel(AttributeRule.deriveLevel(search.getNotFound()));
			results.addFailure(f);
		}
	}
	
	private void persistVerificationDetails() {
		
		// persist results so long as requested
		if (persistResults) {
			try {
				// The "memory.profile" property defaults to false when it is absent.
				boolean pmon = MiscUtils.getBooleanProperty(properties, "memory.profile", false);
				runsDao.setDataSource(dataSource);
				runsDao.saveVerificationInfo(runID, prevRunID, this, pmon);
			} catch (Exception e) {
				Logger logger = Logger.getLogger("oracle.rat.tfa.tnt.ldap.Verifier");
				logger.severe(PERSIST_ERROR);
				logger.severe(StringUtils.getStringStackTrace(e));
			}
		}
	}
	
	/**
	 * Reports only the first search whose rulename is missing from the ruleset.
	 */
	private boolean verifySearchRulesExist() {

		if (searches == null || searches.length == 0) {
			results.incrementFatalCount();
			results.addFatalMessage(new LabelledText("FATAL", "Verifier configuration error"
					+ ", searches array is null, no searches defined"));
			return false;
		}
		for (int i = 0; i < searches.length; ++i) {
			if (ruleset.getRule(searches[i].getRulename()) == null) {
				results.incrementFatalCount();
				results.addFatalMessage(new LabelledText("FATAL", "Verifier configuration error"
						+ ", entry-rule " + searches[i].getRulename() + " not in ruleset"));
				return false;
			}
		}
		return true;
	}

	/**
	 * Supply a result object if required. Otherwise a default (empty)
	 * results object is created internally within the verifier.
	 * @param results
	 */
	public void setResults(Results results) {
		this.results = results;
	}
	
	/**
	 * Create tracking data for verification: keep current batch run id. This
	 * is optional.
	 * @param runID
	 */
	public void setRunID(long runID) {
		this.runID = runID;
	}
	
	/**
	 * Create tracking data for verification: keep previous batch run id. This
	 * is optional.
	 * @param prevRunID
	 */
	public void setPrevRunID(long prevRunID) {
		this.prevRunID = prevRunID;
	}
	
	/**
	 * Create tracking data for verification: keep current verification task
	 * identifier. This is optional.
	 * @param taskID
	 */
	public void setTaskID(int taskID) {
		this.taskID = taskID;
	}
	
	/**
	 * Tell verifier whether to persist results. This is optional.
	 * @param persistResults Persist results if true, do not if false.
	 */
	public void persistResults(boolean persistResults) {
		this.persistResults = persistResults;
	}
	
	/**
	 * Return whether results are being persisted
	 * @return boolean true if results are to be persisted
	 */
	public boolean resultsPersisted() {
		return this.persistResults;
	}
	
	/**
	 * Return batch run id for this verification run.
	 * @return long batch run id
	 */
	public long getRunID() {
		return this.runID;
	}
	
	/**
	 * Return previous batch run id for this verification run.
	 * @return long previous batch run id
	 */
	public long getPrevRunID() {
		return this.prevRunID;
	}
	
	/**
	 * Return verification task id for this verification run.
	 * @return int verification task id
	 */
	public int getTaskID() {
		return this.taskID;
	}
	
	/**
	 * Return the token for which the verification has been or is being performed.
	 * @return String token. Null if no verification has been performed in this object
	 */
	public String getToken() {
		return this.token;
	}
	
	/**
	 * Explicitly set start verify time. By default .verifyToken() method
	 * sets this to current time in milliseconds.
	 * @param startVerifyTime
	 */
	public void setVerifyStartTimeMillis(long startVerifyTime) {
		this.startVerifyTime = startVerifyTime;
	}
	
	/**
	 * Explicitly set finish verify time. By default .verifyToken() method
	 * sets this to current time in milliseconds.
	 * @param finishVerifyTime
	 */
	public void setVerifyFinishTimeMillis(long finishVerifyTime) {
		this.finishVerifyTime = finishVerifyTime;
	}
	
	/**
	 * Return verification start time in milliseconds. Set as soon as
	 * verification of token commences. Only valid if the {@link #verifyToken(String) verifyToken}
	 * method has been called on this object.
	 * @return long verify start time value (expressed as currentTimeMillis representation)
	 */
	public long getVerifyStartTimeMillis() {
		return this.startVerifyTime;
	}
	
	/**
	 * Return verification end time in milliseconds. Set as soon as
	 * verification of token completes. Only valid if the {@link #verifyToken(String) verifyToken}
	 * method has been called on this object.
	 * @return long verify end time value (expressed as currentTimeMillis representation)
	 */
	public long getVerifyEndTimeMillis() {
		return this.finishVerifyTime;
	}
	
	/**
	 * Set token when calling .verifyToken(String) is not an option e.g. if the verifier
	 * is being driven by an external process. If this is the case, it is expected that the
	 * .verifyToken(String) method will not be used, as the purpose of that method is to
	 * both set the token and verify the object corresponding to the token.
	 * @param token
	 */
	public void setToken(String token) {
		this.token = token;
	}
	
	/**
	 * Set a DAO if required: typically used in test, or if it is desired to
	 * persist results to a non-standard destination.
	 * @param runsDao
	 */
	void setRunsDao(RunsDao runsDao) {
		this.runsDao = runsDao;
	}
	
	/**
	 * Optional: specify a datasource to be used for saving results (if required).
	 * @param ds Datasource thru which database is to be connected.
	 */
	public void setDataSource(DataSource ds) {
		this.dataSource = ds;
	}
	
	/**
	 * Return datasource used to perform verification if results are being saved.
	 * The datasource is only used if results are to be persisted, which means
	 * that the {@link #persistResults(boolean)} method has been called with the
	 * parameter 'true'.
	 * @return DataSource being used by this object to persist results.
	 */
	public DataSource getDataSource() {
		return this.dataSource;
	}
	
	/**
	 * Type not known, cast as required by PVM implementation.
	 * @param obj
	 */
	public void setPvmObject(Object obj) {
		this.pvmObject = obj;
	}
	
	/**
	 * Get protected PVM object
	 * @return Object object as stored by setPvmObject, or null if never set
	 */
	public Object getPvmObject() {
		return this.pvmObject;
	}
}
