package oracle.rat.tfa.tnt.ldap.subworkers.bv;

import java.util.List;

import javax.sql.DataSource;

import oracle.rat.tfa.tnt.ldap.Verifier;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * <p>
 * The class responsible for saving a given verification JVM instance
 * information in to configuration repository and also retrieve historical
 * information for future statistics calculations.
 * </p>
 *
 */
public class DefaultRunsDao implements RunsDao
{
	/**
	 * The nine placeholders must stay in the order of the values and types arrays in createRun.
	 * All counters start at 0, start_time comes from the database clock, and finish_time is not
	 * set here.
	 */
	public static final String CREATE_RUN_SQL =
		"insert into verifier_runs " +
		"(run_id, run_description, run_type, run_comments, start_time, " +
		"ruleset, ruleset_revision, search_base, search_filter, " +
		"found_entry_count, fatal_count, abort_count, severe_count, " +
		"error_count, governance_count, consistency_count, warning_count, " +
		"info_count, unknown_count, pool_size, verified_entry_count," +
		"fatal_token_count,abort_token_count,severe_token_count,error_token_count," +
		"governance_token_count,consistency_token_count,warning_token_count," +
		"info_token_count,unknown_token_count) " +
		"values (?, ?, ?, ?, sysdate, ?, ?, ?, ?, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, ?, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)";

	/**
	 * The increment happens inside one statement, not as a read and rewrite in Java. An unknown
	 * run_id updates no row and raises nothing.
	 */
	public static final String INCREMENT_ENTRY_SQL =
		"update verifier_runs " +
		"set found_entry_count = found_entry_count + 1 where run_id = ?";

	/**
	 * The outer max() always yields exactly one row, so an unknown run type gives null rather than
	 * no rows; queryForLong then returns 0.
	 */
	public static final String PREVIOUS_RUN_SQL =
		"select max(run_id) from " +
		"(select run_id from verifier_runs where run_type = ? order by run_id desc) " +
		"where rownum = 1";

	/**
	 * Runs with a null finish_time never match the six-month filter. Results come newest first.
	 */
	public static final String QUERY_RECENT_SQL =
		"select run_id, run_description, run_type, run_comments, " +
		"start_time, finish_time, ruleset, search_base, search_filter, " +
		"found_entry_count, verified_entry_count, severe_token_count, " +
		"error_token_count, governance_token_count, consistency_token_count, " +
		"warning_token_count, info_token_count, unknown_token_count, " +
		"fatal_count, abort_count, severe_count, error_count, governance_count, " +
		"consistency_count, warning_count, info_count, unknown_count " +
		"from verifier_runs " +
		"where finish_time > add_months(sysdate, -6) and " +
		"run_type = ? order by finish_time desc";

  /**
   * The data source to use to connect to the config repos
   */
  private DataSource ds;

  private TasksDao taskDao = new DefaultTasksDao();

  /**
   * Initialized the dao with the data source of the config repository, later
   * used to connect to config repository.
   */
  @Override
  public void setDataSource(DataSource ds)
  {
    this.ds = ds;
    // A dao given later through setTasksDao does not receive this data source.
    taskDao.setDataSource(ds);
  }

	void setTasksDao(TasksDao taskDao)
	{
	  this.taskDao = taskDao;
	}

	@Override
	public long getPreviousRunID(String runType)
	{
		JdbcTemplate jdbcT = new JdbcTemplate(ds);
		long previousRunID =
			jdbcT.queryForLong(PREVIOUS_RUN_SQL, new Object[] { runType }, new int[] { java.sql.Types.VARCHAR });
		return previousRunID;
	}
	/**
	 * Retrieves and returns the next valid JVM instance ID from the config
	 * repository.
	 *
	 * @return The next available JVM instance ID
	 */
	@Override
	public long retrieveNextID()
	{
		JdbcTemplate jdbcT = new JdbcTemplate(ds);
		// Every call uses up one sequence value, even if no run is then created.
		long nextID = jdbcT.queryForLong("select verifier_run_seq.nextval from dual");
		return nextID;
	}
	/**
	 * Saves a JVM instance and related run information into configuration
	 * repository
	 *
	 * @param  runId             the id of the JVM instance
   * @param  description       the description of the JVM instance
   * @param  runType           the run-type, covers the validation objectives
   * @param  comments          the custom comments to trace the run profile
   * @param  ruleSetName       the name of the ruleset used
   * @param  ruleSetRevision   the revision of the ruleset used
   * @param  searchBase        the DN for search base
   * @param  searchFilter      the Filter for the search base
   * @param  poolSize          the thread pool size used in the run
	 */
	@Override
	public void createRun(
    long runId,
    String description,
    String runType,
    String comments,
    String ruleSetName,
    String ruleSetRevision,
    String searchBase,
    String searchFilter,
    int poolSize)
	{
		// Each text is cut to the given width, with "..." counted in it. A 250-character
		// description is stored as its first 197 characters plus "...". Null passes through as
		// null.
		Object[] values = {
				new Long(runId),
				StringUtils.abbreviate(description, 200),
				StringUtils.abbreviate(runType, 30),
				StringUtils.abbreviate(comments, 2000),
				StringUtils.abbreviate(ruleSetName, 400),
				StringUtils.abbreviate(ruleSetRevision, 60),
				StringUtils.abbreviate(searchBase, 4000),
				StringUtils.abbreviate(searchFilter, 4000),
				new Integer(poolSize) };
		int[] types =
		{
				java.sql.Types.BIGINT,
				java.sql.Types.VARCHAR,
				java.sql.Types.VARCHAR,
				java.sql.Types.VARCHAR,
				java.sql.Types.VARCHAR,
				java.sql.Types.VARCHAR,
				java.sql.Types.VARCHAR,
				java.sql.Types.VARCHAR,
				java.sql.Types.INTEGER
		};
		JdbcTemplate jdbcT = new JdbcTemplate(ds);
		jdbcT.update(CREATE_RUN_SQL, values, types);
	}

	@Override
	public void incrementEntryCount(long runId)
	{
		Object[] values = { new Long(runId) };
		int[] types = { java.sql.Types.BIGINT };
		JdbcTemplate jdbcT = new JdbcTemplate(ds);
		jdbcT.update(INCREMENT_ENTRY_SQL, values, types);
	}

	@Override
	public void saveVerificationInfo(
		long         runId,
		long         prevRunId,
		Verifier     verifier,
		boolean      collectMemory)
	{
	  // Counters are written before details for the same run and token.
	  taskDao.saveTaskCounters(runId, prevRunId, verifier, collectMemory);
    taskDao.saveTaskDetails(runId, prevRunId, verifier);
	}

	@Override
	@SuppressWarnings("unchecked")
	public List getRecentRunsByType(String runType)
	{
		JdbcTemplate jdbcT = new JdbcTemplate(ds);
		return jdbcT.query(QUERY_RECENT_SQL, new Object[] { runType }, new VerifierRunFullRowMapper());
	}
}
