/*
 * Turns a first-pass LDAP search into a batch of verification tasks and records the run in the
 * database. init must run first: it stores and checks the configuration, runs an optional
 * preparer, loads the verifier properties, rule set, searches and connections, sizes the pool from
 * the system task pool, picks a token provider and creates the run row. work is then called for
 * each search result and passes the entry's mail value to the token provider. finish fills the
 * shared "batchcache" from the previous run and from LDAP, then submits one BatchTask per
 * collected token. Each task reads its settings back through this object's getters.
 */
package oracle.rat.tfa.tnt.ldap.subworkers;

import EDU.oswego.cs.dl.util.concurrent.LinkedQueue;
import EDU.oswego.cs.dl.util.concurrent.PooledExecutor;

import framework.ObjectRegister;
import framework.TaskPool;

import java.io.FileInputStream;
import java.io.PrintStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Logger;

import javax.naming.directory.SearchResult;
import javax.sql.DataSource;

import oracle.rat.tfa.tnt.LabelledText;
import oracle.rat.tfa.tnt.ldap.DefaultEntryProvider;
import oracle.rat.tfa.tnt.ldap.EntryProvider;
import oracle.rat.tfa.tnt.ldap.LDAPConnection;
import oracle.rat.tfa.tnt.ldap.LDAPEntry;
import oracle.rat.tfa.tnt.ldap.LDAPSearchSubWorker;
import oracle.rat.tfa.tnt.ldap.LDAPTokenProvider;
import oracle.rat.tfa.tnt.ldap.RuleSet;
import oracle.rat.tfa.tnt.ldap.Search;
import oracle.rat.tfa.tnt.ldap.TokenProvider;
import oracle.rat.tfa.tnt.ldap.subworkers.bv.BatchPreparer;
import oracle.rat.tfa.tnt.ldap.subworkers.bv.BatchTask;
import oracle.rat.tfa.tnt.ldap.subworkers.bv.DefaultBatchTaskSubmitter;
import oracle.rat.tfa.tnt.ldap.subworkers.bv.DefaultRunsDao;
import oracle.rat.tfa.tnt.ldap.subworkers.bv.RunsDao;
import oracle.rat.tfa.tnt.pvm.SimpleCache;
import oracle.rat.tfa.tnt.util.DatabaseUtils;
import oracle.rat.tfa.tnt.util.FileUtils;

/**
*   An LDAP search subworker that collects tokens from the first pass search and submits
*   one verification task per token to a pooled executor, recording run details in the
*   table VERIFIER_RUNS.
*<br><br>
*The configuration properties used directly by this class are listed below:
*<br><ul>
*<li><b>verifier.properties.filename</b><br>The filename of the verifier properties file used to build the searches and connections.
*<li><b>runtype</b><br>Used to store run history information and to find the previous run.
*<li><b>description</b><br>Extra information around the run.
*<li><b>comments</b><br>Extra information around the run.
*<li><b>batch.verifier</b><br>Prefix of the properties making up the database location where this subworker stores run details.
*</ul>
*/

public class BatchVerifier implements LDAPSearchSubWorker
{
	public static final String VERIFIER_FILE_PROPNAME = "verifier.properties.filename";
	public static final String DIGESTER_FILE_PROPNAME = "digester.filename";
	public static final String RULESET_FILE_PROPNAME = "ruleset.filename";
	public static final String CONTEXT_FILE_PROPNAME = "context.filename";
	public static final String FRAMEWORK_FILE_PROPNAME = "framework.properties.filename";
	public static final String RUN_TYPE_PROPNAME = "runtype";
	public static final String DESCRIPTION_PROPNAME = "description";
	public static final String COMMENTS_PROPNAME = "comments";
	public static final String BATCH_VERIFIER_PREFIX = "batch.verifier";
	public static final String MEMORY_PROFILE_PROPNAME = "memory.profile";
	public static final String APPLICATION_FILE_PROPNAME = "application.properties.filename";


	/**
	 * Token strings shared with the token provider in init and walked in finish, where each entry
	 * is cast to String and lowercased.
	 */
	private ArrayList tokens = new ArrayList();
	private RuleSet ruleset;
	private Search[] searches;
	private LDAPConnection[] connections;
	private Properties configProperties;
	private Properties verifierProperties;
	/**
	 * Default collaborators; the package-private setters below can swap them, and
	 * loadTokenProvider can replace the token provider from configuration.
	 */
	private BatchTaskSubmitter submitter = new DefaultBatchTaskSubmitter();
	private EntryProvider entryProvider = new DefaultEntryProvider();
	private RunsDao runsDao = new DefaultRunsDao();
	private TokenProvider tokenProvider = new LDAPTokenProvider();
	/**
	 * Both stay -1 until recordRunDetails fills them from the runs DAO.
	 */
	private long runID = -1;
	private long previousRunID = -1;
	private DataSource dataSource;
	private int poolSize;
	private BatchPreparer preparer;


	/**
	 * Once init sets the minimum and maximum to the same size, the thread count is capped there
	 * and further tasks wait in the unbounded linked queue.
	 */
	private PooledExecutor pool = new PooledExecutor(new LinkedQueue());

	public BatchVerifier()
	{
	}


	//----------------------------------------------------------------------
	//
	//	INTERFACE METHODS
	//
	//----------------------------------------------------------------------


	public void init (PrintStream out, PrintStream err, String args [], Properties configProperties, ArrayList messages, boolean verbose) throws Exception
	{
		//	Validate the configuration and run any configured batch preparer first
		validateProperties(configProperties);
		// The preparer receives the same Properties object that the rest of init reads afterwards,
		// and it runs before any file is loaded.
		runBatchPreparer(configProperties, messages);

		//	Load the verifier properties, rule set, searches and connections
		verifierProperties = new Properties();
		// try-with-resources closes the stream even when load throws.
		try (FileInputStream in = new FileInputStream(configProperties.getProperty(VERIFIER_FILE_PROPNAME)))
		{
			verifierProperties.load(in);
		}
		ruleset = RuleSet.load(configProperties.getProperty(DIGESTER_FILE_PROPNAME), configProperties.getProperty(RULESET_FILE_PROPNAME));
		searches = Search.getSearches(verifierProperties, configProperties.getProperty(VERIFIER_FILE_PROPNAME));
		connections = LDAPConnection.getConnections(verifierProperties, configProperties.getProperty(VERIFIER_FILE_PROPNAME));

		// ObjectRegister is static, so these file names apply process-wide; finish and
		// DefaultFailuresDao later fetch "batchcache" from it.
		ObjectRegister.setContextFilename(configProperties.getProperty(CONTEXT_FILE_PROPNAME));
		ObjectRegister.setPropertiesFilename(configProperties.getProperty(FRAMEWORK_FILE_PROPNAME));
		ObjectRegister.setApplicationPropertiesFilename(configProperties.getProperty(APPLICATION_FILE_PROPNAME));

		// Minimum and maximum both follow the system task pool, e.g. a size of 8 allows up to 8
		// verification tasks at once.
		poolSize = TaskPool.getSystemTaskPool().getPoolSize();
		pool.setMinimumPoolSize(poolSize);
		pool.setMaximumPoolSize(poolSize);

		// Must come before the provider's init and before recordRunDetails, which stores the
		// provider's base and filter.
		loadTokenProvider(configProperties);
		// The provider gets the same tokens list that finish later iterates.
		tokenProvider.init(configProperties, messages, tokens);

		// Runs last because the run row stores the rule set revision, provider base and filter,
		// and the pool size, all set above.
		recordRunDetails(configProperties);

		messages.add(new LabelledText ("task pool size", Integer.toString(poolSize)));
		messages.add(new LabelledText ("table VERIFIER_RUNS.RUN_ID", Long.toString(runID)));
	}


	private void runBatchPreparer(Properties configProperties, ArrayList messages)
	{
		// With no "batchpreparer" property nothing runs and getBatchPreparer returns null.
		String name = configProperties.getProperty("batchpreparer");
		if (name == null)
			return;

		try
		{
			// Any failure to find, instantiate or cast the class, or an exception thrown by
			// prepare itself, becomes an IllegalArgumentException that aborts init.
			preparer = (BatchPreparer)Class.forName(name).newInstance();
			preparer.prepare(configProperties, messages);
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException ("batchpreparer property configured incorrectly: " + e.toString());
		}
	}


	void setTokenProvider(TokenProvider provider)
	{
		tokenProvider = provider;
	}


	BatchPreparer getBatchPreparer()
	{
		return preparer;
	}


	private void loadTokenProvider(Properties configProperties)
	{
		// Without "tokenprovider" the default LDAPTokenProvider is kept; a bad class name or a
		// class that is not a TokenProvider fails init with IllegalArgumentException.
		String name = configProperties.getProperty("tokenprovider");
		if (name == null)
			return;

		try
		{
			tokenProvider = (TokenProvider)Class.forName(name).newInstance();
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException ("tokenprovider property configured incorrectly: " + e.toString());
		}
	}


	private void recordRunDetails(Properties configProperties) throws SQLException
	{
		setupRunsDaoDataSource();
		// The previous run is looked up by run type before the new ID is allocated; finish passes
		// it to the cache load.
		previousRunID = runsDao.getPreviousRunID(configProperties.getProperty(RUN_TYPE_PROPNAME));
		runID = runsDao.retrieveNextID();
		runsDao.createRun(runID,
						  configProperties.getProperty(DESCRIPTION_PROPNAME),
						  configProperties.getProperty(RUN_TYPE_PROPNAME),
						  configProperties.getProperty(COMMENTS_PROPNAME),
						  configProperties.getProperty(RULESET_FILE_PROPNAME),
						  ruleset.getRevision(),
						  tokenProvider.getBase(),
						  tokenProvider.getFilter(),
						  poolSize);
	}


	private void setupRunsDaoDataSource() throws SQLException
	{
		// Reads the "batch.verifier" prefixed properties from the configProperties field, so
		// validateProperties must already have stored it; BatchTask gets this data source through
		// getDataSource.
		dataSource = DatabaseUtils.getDataSource(configProperties, BATCH_VERIFIER_PREFIX);
		runsDao.setDataSource(dataSource);
	}


	/**
	 * Needs init first for configProperties, previousRunID and runID; with no tokens it still
	 * loads both caches but submits nothing.
	 */
	public void finish () throws Exception
	{
		//	Now populate the cache
		((SimpleCache)ObjectRegister.getObject("batchcache")).loadDBCache(configProperties, previousRunID);
		((SimpleCache)ObjectRegister.getObject("batchcache")).loadLdapCache(configProperties);

		//	Submit the thing for verification
		setupRunsDaoDataSource();
		Logger logger = Logger.getLogger("oracle.rat.tfa.tnt.ldap.subworkers.BatchVerifier");
		for (int ii = 0; ii < tokens.size(); ii++)
		{
			//	Task ids start at 1.
			int taskID = ii + 1;
			String token = ((String)tokens.get(ii)).toLowerCase();

			BatchTask task = new BatchTask (this, token, taskID);
			// The entry count is raised after each submission, not after the task finishes; if
			// submitTask throws InterruptedException the loop stops and the count covers only
			// tokens already submitted.
			submitter.submitTask (pool, task);

			logger.fine("Task submitted: " + Long.toString(taskID) + ", verifying: " + token);
			//	Update count
			runsDao.incrementEntryCount(runID);
		}
	}


	private void validateProperties(Properties configProperties)
	{
		// Stored before checking because setupRunsDaoDataSource and the getters read this field;
		// application.properties.filename is not among the checked files.
		this.configProperties = configProperties;
		FileUtils.isFilePropertyValid(configProperties, DIGESTER_FILE_PROPNAME);
		FileUtils.isFilePropertyValid(configProperties, RULESET_FILE_PROPNAME);
		FileUtils.isFilePropertyValid(configProperties, VERIFIER_FILE_PROPNAME);
		FileUtils.isFilePropertyValid(configProperties, CONTEXT_FILE_PROPNAME);
		FileUtils.isFilePropertyValid(configProperties, FRAMEWORK_FILE_PROPNAME);
	}


	/**
	 * Builds an entry for each first-pass result and forwards only its first "mail" value to the
	 * token provider.
	 */
	public void work (LDAPConnection connection, SearchResult result, String base) throws Exception
	{
		//	This is the 'first pass' work method in which the tokens to verify are retrieved.
		LDAPEntry entry = entryProvider.createEntryFromResult(connection, result, base, "base record");

		//	Add the entry's mail attribute to the token provider
		tokenProvider.work(entry.getFirstAttributeValue("mail"));
	}


	//----------------------------------------------------------------------
	//
	//	SETTERS/GETTERS
	//
	//----------------------------------------------------------------------


	public void setConfigProperties (Properties props)
	{
		// Replaces the configuration read by BatchTask and setupRunsDaoDataSource; init overwrites
		// it again through validateProperties.
		configProperties = props;
	}

	public Properties getConfigProperties ()
	{
		return configProperties;
	}

	RuleSet getRuleSet ()
	{
		return ruleset;
	}

	public long getRunID()
	{
		return runID;
	}

	Search[] getSearches ()
	{
		return searches;
	}


	LDAPConnection[] getConnections ()
	{
		return connections;
	}

	public void setVerifierProperties (Properties props)
	{
		verifierProperties = props;
	}

	public Properties getVerifierProperties ()
	{
		return verifierProperties;
	}


	/**
	 * The package-private setters let code in this package replace the default submitter, entry
	 * provider, runs DAO, token provider or tokens list, and take effect only if called before
	 * that member is used.
	 */
	void setTaskSubmitter (BatchTaskSubmitter submitter)
	{
		this.submitter = submitter;
	}


	void setEntryProvider (EntryProvider provider)
	{
		entryProvider = provider;
	}


	void setRunsDao (RunsDao dao)
	{
		this.runsDao = dao;
	}


	public DataSource getDataSource ()
	{
		return dataSource;
	}


	public void setDataSource (DataSource datasource)
	{
		this.dataSource = datasource;
	}


	ArrayList getTokens()
	{
		return tokens;
	}

	void setTokens (ArrayList tokens)
	{
		this.tokens = tokens;
	}

	public long getPreviousRunID ()
	{
		return previousRunID;
	}

	/**
	 * Each BatchTask copies the run IDs from here into its Verifier; init overwrites both in
	 * recordRunDetails.
	 */
	public void setRunID(long runID)
	{
		this.runID = runID;
	}

	public void setPrevRunID(long prevRunID)
	{
		previousRunID = prevRunID;
	}

	PooledExecutor getPool ()
	{
		return pool;
	}


	TokenProvider getTokenProvider()
	{
		return tokenProvider;
	}

}
