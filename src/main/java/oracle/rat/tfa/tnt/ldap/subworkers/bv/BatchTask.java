/*
 * Verifies one token as a pool task: run builds a Verifier from the configuration, verifier
 * properties, data source and run IDs exposed by the owning BatchVerifier, then hands it to a
 * VerifierSubmitter to open connections and verify the token. Any exception is logged rather than
 * thrown.
 */
package oracle.rat.tfa.tnt.ldap.subworkers.bv;

import oracle.rat.tfa.tnt.util.StringUtils;

import java.util.logging.Logger;

import oracle.rat.tfa.tnt.ldap.LDAPConnection;
import oracle.rat.tfa.tnt.ldap.RuleSet;
import oracle.rat.tfa.tnt.ldap.Search;
import oracle.rat.tfa.tnt.ldap.Verifier;
import oracle.rat.tfa.tnt.ldap.subworkers.BatchVerifier;

public class BatchTask implements Runnable 
{
	private BatchVerifier batchVerif;
	private Verifier verif;
	private String token;
	private int taskID;
	private VerifierSubmitter submitter = new DefaultVerifierSubmitter();
	
	public BatchTask(BatchVerifier batchVerifier, String token, int taskID)
	{
		this.batchVerif = batchVerifier;
		this.token = token;
		this.taskID = taskID;
	}
	
	public void run()
	{
		try
		{
			// Each run loads the rule set, searches and connections afresh from the configured
			// files instead of using the instances BatchVerifier loaded in init.
			RuleSet ruleset = RuleSet.load(batchVerif.getConfigProperties().getProperty(BatchVerifier.DIGESTER_FILE_PROPNAME), batchVerif.getConfigProperties().getProperty(BatchVerifier.RULESET_FILE_PROPNAME));
			Search[] searches = Search.getSearches(batchVerif.getVerifierProperties(), batchVerif.getConfigProperties().getProperty(BatchVerifier.VERIFIER_FILE_PROPNAME));
			LDAPConnection[] connections = LDAPConnection.getConnections(batchVerif.getVerifierProperties(), batchVerif.getConfigProperties().getProperty(BatchVerifier.VERIFIER_FILE_PROPNAME));
			
			verif = new Verifier ();
			verif.setSearches (searches);
			verif.setRuleSet (ruleset);
			verif.setConnections (connections);
			verif.setProperties (batchVerif.getVerifierProperties());
			verif.setDataSource (batchVerif.getDataSource());
			// Results are persisted under this task's ID and the current and previous run IDs.
			verif.persistResults (true);
			verif.setTaskID(taskID);
			verif.setRunID(batchVerif.getRunID());
			verif.setPrevRunID(batchVerif.getPreviousRunID());
			
			// Connections are opened before the token is verified.
			submitter.openConnections(verif);
			submitter.verifyToken(verif, token);
		}
		catch (Exception e)
		{
			// The exception is logged, not rethrown, so a failing token leaves the pool thread and
			// other tasks running.
			Logger logger = Logger.getLogger("oracle.rat.tfa.tnt.ldap.subworkers.bv.BatchTask");
			logger.severe("Task failed with following exception");
			logger.severe(e.toString());
			logger.severe(StringUtils.getStringStackTrace(e));
		}
		finally
		{
			// Cleared in every case, so getVerifier and getToken return null once run has ended.
			verif = null;
			token = null;
		}	
	}

	public BatchVerifier getBatchVerifier() 
	{
		return batchVerif;
	}

	public String getToken()
	{
		return token;
	}
	
	public int getTaskID()
	{
		return taskID;
	}
	
	void setVerifierSubmitter(VerifierSubmitter submitter)
	{
		this.submitter = submitter;
	}

	Verifier getVerifier()
	{
		return verif;
	}
	
}
