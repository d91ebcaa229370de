/*
 * Reads verification results for reports: a per-code failure summary for a run, the failing tokens
 * for a code, the numbered detail lines of one failure, and when a token's failure was first seen.
 * Each query builds a JdbcTemplate on the data source set beforehand. The first-seen date is taken
 * from the shared "failurecache" when it exists, falling back to the database only when that cache
 * is absent.
 */
package oracle.rat.tfa.tnt.ldap.subworkers.bv;

import framework.ObjectRegister;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

import javax.sql.DataSource;

import oracle.rat.tfa.tnt.pvm.SimpleCache;
import oracle.rat.tfa.tnt.util.StringUtils;

import org.springframework.jdbc.core.JdbcTemplate;

public class DefaultFailuresDao implements FailuresDao
{
	/**
	 * Outer joins on verifier_descriptions keep codes with no description, shown as 'n/a'; rows
	 * are ordered by the first six characters of the code, then by count descending.
	 */
	public static final String QUERY_FAILURES_SQL = "select fail.fail_code, nvl(dsc.description,'n/a') description, fail.fail_count from verifier_descriptions dsc, (select fail_code, count(*) fail_count from verifier_run_failures where run_id = ? group by fail_code) fail where dsc.desc_type (+) = 'failcode' and dsc.desc_id (+) = fail.fail_code order by substr(fail.fail_code,1,6), fail.fail_count desc";
	/**
	 * The token is matched with like, so callers may pass a pattern; the employee type and status
	 * properties are outer-joined and come back null when missing.
	 */
	public static final String QUERY_DETAILS_SQL = "select task.run_id, task.task_id, prop1.property_value acct_type, prop2.property_value acct_status, fail.fail_id, task.token, fail.fail_level, fail.failure from verifier_run_tasks task, verifier_run_task_properties prop1, verifier_run_task_properties prop2, verifier_run_failures fail where task.task_id = fail.task_id and task.run_id = fail.run_id and fail.run_id = ? and fail.fail_code = ? and task.token like ? and prop1.run_id (+) = task.run_id and prop1.task_id (+) = task.task_id and prop1.property_name (+) = 'ldap_employeetype' and prop2.run_id (+) = task.run_id and prop2.task_id (+) = task.task_id and prop2.property_name (+) = 'ldap_status' order by token";
	public static final String QUERY_DETAIL_LINES_SQL = "select line_number, error_label, error_text from verifier_run_failure_details where run_id = ? and task_id = ? and fail_id = ? order by line_number";
	/**
	 * Returns only non-null failure_since_time values for the exact token and code.
	 */
	public static final String QUERY_FAILURE_SINCE_SQL = "select fail.failure_since_time from verifier_run_failures fail, verifier_run_tasks task where task.run_id = ? and fail.run_id = task.run_id and fail.task_id = task.task_id and fail.fail_code = ? and task.token = ? and fail.failure_since_time is not null";

	private DataSource ds;

	public DefaultFailuresDao()
	{
	}


	public void setDataSource (DataSource ds)
	{
		this.ds = ds;
	}


	public List getFailuresSummary (long runID)
	{
		JdbcTemplate template = new JdbcTemplate(ds);
		return template.query(QUERY_FAILURES_SQL, new Object[] { new Long(runID) }, new FailureSummaryMapper());
	}


	public List getFailureDetails (long runID, String failCode, String token)
	{
		JdbcTemplate template = new JdbcTemplate(ds);
		return template.query(QUERY_DETAILS_SQL, new Object[] { new Long(runID), failCode, token }, new FailureDetailMapper());
	}


	public List getFailureDetailLines (long runID, long taskID, long failID)
	{
		JdbcTemplate template = new JdbcTemplate(ds);
		return template.query(QUERY_DETAIL_LINES_SQL, new Object[] { new Long(runID), new Long(taskID), new Long(failID) }, new FailureDetailLinesMapper());
	}


	public List getPreviousFailureDate (long runID, String token, String failCode)
	{
		// A blank token or code yields an empty list without touching the cache or database.
		if (!StringUtils.hasValue(failCode) || !StringUtils.hasValue(token))
			//	There isn't any previous date...
			return new ArrayList();


		// The cache is loaded by BatchVerifier.finish through loadDBCache before tasks run.
		HashMap cache = ((SimpleCache)ObjectRegister.getObject("batchcache")).getCache("failurecache");

		//	If there isn't a cache for some reason then we still must execute a database query.
		if (cache == null)
		{
			Logger logger = Logger.getLogger("oracle.rat.tfa.tnt.ldap.subworkers.bv.DefaultFailuresDao");
			logger.warning("Unable to locate cache named: failurecache, going directly to database for last failure date.");
			JdbcTemplate template = new JdbcTemplate(ds);
			return template.query(QUERY_FAILURE_SINCE_SQL, new Object[] { new Long(runID), failCode, token }, new FailureDateMapper());
		}
		else
		{
			String key = token.toLowerCase() + failCode.toUpperCase();

			if (cache.containsKey(key))
			{
				String date = (String)cache.get(key);

				// The month abbreviation is parsed in the default locale, so cached dates must
				// match it.
				SimpleDateFormat format = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");

				Timestamp timestamp = null;
				try
				{
					timestamp = new Timestamp (format.parse(date).getTime());
					ArrayList result = new ArrayList();
					result.add(timestamp);
					return result;
				}
				catch (ParseException e)
				{
					//	Log and fall through to return an empty list.
					Logger logger = Logger.getLogger("oracle.rat.tfa.tnt.ldap.subworkers.bv.DefaultFailuresDao");
					logger.warning("Checking history for: " + token + " failure: " + failCode + ", Unable to parse date: " + date + ", Error: " + e.getMessage() + ", last failure date set to current timestamp.");
				}
			}


			// A key not in the cache, or a date that fails to parse, gives an empty list.
			return new ArrayList();
		}
	}
}
