/*
 * Stores the results of verifying one token in the verifier run tables through Spring JDBC, and
 * reads task rows back for reports. saveTaskCounters adds the token's level counts to the run
 * summary row. It then inserts the token's task row, whose per-level since times are carried over
 * from the previous run's row for the same token, and finally inserts the token's properties.
 * saveTaskDetails inserts fatal messages and then failures, numbering both in one sequence per
 * task, while saveDownstreamTask adds a single failure to an existing or new task row.
 * setDataSource must be called before anything else, and the prev* fields pass times from
 * loadPreviousTimes to createTaskRow within one call.
 */
package oracle.rat.tfa.tnt.ldap.subworkers.bv;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.sql.DataSource;

import oracle.rat.tfa.tnt.Renderable;
import oracle.rat.tfa.tnt.ldap.AttributeRule;
import oracle.rat.tfa.tnt.ldap.Failure;
import oracle.rat.tfa.tnt.ldap.Verifier;

import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;

public class DefaultTasksDao implements TasksDao {

  /**
   * Default helpers that setDataSource hands the same data source to; setDetailsDao can replace
   * the details helper, which stores each failure's detail in saveFailures and
   * saveDownstreamFailure.
   */
  private DetailsDao                detailsDao   = new DefaultDetailsDao();
  private FailuresDao               failuresDao  = new DefaultFailuresDao();
  private DataSource                ds;
  /**
   * Built from ds in setDataSource and used by the query methods; the write methods build their
   * own JdbcTemplate from ds instead.
   */
  private JdbcTemplate              template;

  /**
   * finish_time is overwritten, the count columns grow by the number of items at each level, the
   * token columns grow by 0 or 1 from getTokenCounts, and verified_entry_count grows by one on
   * every call.
   */
  public static final String UPDATE_RUN_SQL                     = "update verifier_runs set fatal_count = fatal_count + ?, abort_count = abort_count + ?, severe_count = severe_count + ?, error_count = error_count + ?, governance_count = governance_count + ?, consistency_count = consistency_count + ?, warning_count = warning_count + ?, info_count = info_count + ?, unknown_count = unknown_count + ?, verified_entry_count = verified_entry_count + 1, finish_time = ?, fatal_token_count = fatal_token_count + ?, abort_token_count = abort_token_count + ?, severe_token_count = severe_token_count + ?, error_token_count = error_token_count + ?, governance_token_count = governance_token_count + ?, consistency_token_count = consistency_token_count + ?, warning_token_count = warning_token_count + ?, info_token_count = info_token_count + ?, unknown_token_count = unknown_token_count + ? where run_id = ?";
  public static final String CREATE_RUNS_TASK_SQL               = "insert into verifier_run_tasks (run_id, task_id, token, start_time, finish_time, fatal_count, abort_count, severe_count, error_count, governance_count, consistency_count, warning_count, info_count, unknown_count, severe_failures_since_time, error_failures_since_time, governance_failures_since_time, consist_failures_since_time, warning_failures_since_time, info_failures_since_time, ok_since_time, total_memory, free_memory) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
  /**
   * Downstream rows get sysdate for both times and zero fatal and abort counts; the seven
   * remaining count parameters come from convertFailureToCounts.
   */
  public static final String CREATE_DOWNSTREAM_TASK_SQL         = "insert into verifier_run_tasks (run_id, task_id, token, start_time, finish_time, fatal_count, abort_count, severe_count, error_count, governance_count, consistency_count, warning_count, info_count, unknown_count) values (?,?,?, sysdate, sysdate, 0, 0,?,?,?,?,?,?,?)";
  /**
   * Shared by fatal messages, verifier failures and downstream failures; fail_id is numbered
   * within each run and task.
   */
  public static final String CREATE_RUN_FAILURES_SQL            = "insert into verifier_run_failures (run_id, task_id, fail_id, fail_level, failure, fail_code, failure_since_time) values (?, ?, ?, ?, ?, ?, ?)";
  public static final String CREATE_TASK_PROPERTIES_SQL         = "insert into verifier_run_task_properties (run_id, task_id, property_name, property_value) values (?,?,?,?)";
  public static final String GET_RUNS_TASK_SQL                  = "select * from verifier_run_tasks where run_id = ? and token = ?";
  public static final String UPDATE_TASK_SQL                    = "update verifier_run_tasks set severe_count = severe_count + ?, error_count = error_count + ?, governance_count = governance_count + ?, consistency_count = consistency_count + ?, warning_count = warning_count + ?, info_count = info_count + ?, unknown_count = unknown_count + ? where run_id = ? and task_id = ?";
  public static final String MAX_TASK_ID_SQL                    = "select max(task_id) from verifier_run_tasks where run_id = ?";
  public static final String MAX_FAIL_ID_SQL                    = "select max(fail_id) from verifier_run_failures where run_id = ? and task_id = ?";

  /**
   * Times in milliseconds from the previous run's task row for the current token, where 0 means no
   * time was stored; loadPreviousTimes sets them and createTaskRow reads them, so they only hold
   * meaning between those two calls.
   */
  private long                      prevSevereTime;
  private long                      prevErrorTime;
  private long                      prevGovernanceTime;
  private long                      prevConsistTime;
  private long                      prevWarningTime;
  private long                      prevInfoTime;
  private long                      prevOkTime;

  /**
   * Must run before any database method: it creates the query template and passes the same data
   * source to the details and failures helpers.
   */
  public void setDataSource(DataSource ds) {
    this.ds = ds;
    this.template = new JdbcTemplate(this.ds);
    this.detailsDao.setDataSource(ds);
    this.failuresDao.setDataSource(ds);
  }

  DetailsDao getDetailsDao() {
    return this.detailsDao;
  }

  void setDetailsDao(DetailsDao detailsDao) {
    this.detailsDao = detailsDao;
  }

  /**
   * Records one verified token in three separate updates: the summary increments, then the task
   * row, then one row per token property, all keyed by runID and the verifier's task ID.
   */
  public void saveTaskCounters(final long runID, long prevRunID, 
      final Verifier verif, boolean collectMemory) {

    updateRunSummary(runID, verif);

    createTaskRow(runID, prevRunID, verif, collectMemory);

    createTaskProperties(runID, verif);
  }

  /**
   * Fatal messages are saved first because their count becomes the offset for failure ids: with 2
   * fatals they get fail_id 1 and 2, and the first failure gets 3.
   */
  public void saveTaskDetails(final long runID, final long prevRunID,
      final Verifier verif) {
    
    int failCount = saveFatalMessages(verif, runID);
    
    saveFailures(verif, failCount, runID, prevRunID);
    
  }

  private void createTaskProperties(final long runID, final Verifier verif) {
    // Each element is cast to NameValuePair, so the list must hold only those; an empty list sends
    // an empty batch.
    final ArrayList properties = verif.getTokenProperties();
    BatchPreparedStatementSetter setter = new BatchPreparedStatementSetter() {
      public int getBatchSize() {
        return properties.size();
      }

      public void setValues(PreparedStatement ps, int i) throws SQLException {
        NameValuePair pair = (NameValuePair)properties.get(i);
        ps.setLong(1, runID);
        ps.setLong(2, verif.getTaskID());
        ps.setString(3, pair.getName());
        ps.setString(4, pair.getValue());

      }
    };
    JdbcTemplate jdbcTemplate = new JdbcTemplate(ds);
    jdbcTemplate.batchUpdate(CREATE_TASK_PROPERTIES_SQL, setter);
  }

  private void saveFailures(final Verifier verif, final int failCount, final long runID, 
      final long prevRunID) {
    final ArrayList failures = verif.getResults().getFailures();
    BatchPreparedStatementSetter setter = new BatchPreparedStatementSetter() {
      public int getBatchSize() {
        return failures.size();
      }

      public void setValues(PreparedStatement ps, int i) throws SQLException {
        Failure f = (Failure)failures.get(i);        
        // Looks up the since time stored in the previous run for the same token and fail code; the
        // first returned date is kept, otherwise the failure is dated from this verify's end time.
        List dates = 
          failuresDao.getPreviousFailureDate(prevRunID, verif.getToken(), f.getFailCode());
        Timestamp when = new Timestamp(verif.getVerifyEndTimeMillis());
        if (dates.size() > 0) {
          when = (Timestamp)dates.get(0);          
        }
        // Numbering continues after the fatal messages: with failCount 2 and i 0 the fail_id is 3.
        Long failId = new Long(failCount + i + 1);
        ps.setLong(1, runID);
        ps.setLong(2, verif.getTaskID());
        ps.setLong(3, failId.longValue());
        ps.setString(4, f.getLevelDescription());
        // abbreviate keeps the text at 4000 characters or fewer, ending it with an ellipsis when
        // it has to cut.
        ps.setString(5, StringUtils.abbreviate(f.getBaseFailure(),4000));
        ps.setString(6, f.getFailCode());
        ps.setTimestamp(7, when);
        // The detail rows are written while each batch row is prepared, using the same run, task
        // and fail ids as the failure row.
        detailsDao.saveFailureDetails(runID, verif.getTaskID(), failId.longValue(), f);
      }
    };
    JdbcTemplate jdbcTemplate = new JdbcTemplate(ds);
    jdbcTemplate.batchUpdate(CREATE_RUN_FAILURES_SQL, setter);
  }

  /**
   * Inserts each fatal message as a failure row with level "fatal" and no code or since time,
   * numbered from 1, and returns how many there were so saveFailures can continue the numbering.
   */
  private int saveFatalMessages(final Verifier verif, final long runID) {
    final ArrayList fatals = verif.getResults().getFatalMessages();
    BatchPreparedStatementSetter setter = new BatchPreparedStatementSetter() {
      public int getBatchSize() {
        return fatals.size();
      }

      public void setValues(PreparedStatement ps, int i) throws SQLException {
        Renderable r = (Renderable)fatals.get(i);

        Long failId = new Long(i + 1);
        
        // Failure table detail
        ps.setLong(1, runID);
        ps.setLong(2, verif.getTaskID());
        ps.setLong(3, failId.longValue());
        ps.setString(4, "fatal");
        ps.setString(5, StringUtils.abbreviate(r.render(0),4000));
        ps.setString(6, null); // fail_code
        ps.setTimestamp(7, null); // failure_since_time
      }
    };
    JdbcTemplate jdbcTemplate = new JdbcTemplate(ds);
    jdbcTemplate.batchUpdate(CREATE_RUN_FAILURES_SQL, setter);
    return fatals.size();
  }

  private void updateRunSummary(long runId, Verifier verifier) {
    // The count fields get the number of items at each level, while the token fields get only 0 or
    // 1, so each token adds at most one to each token column.
    Integer[] tokenCounts = getTokenCounts(verifier);    
    Object[] params = {new Integer(verifier.getResults().getFatalCount()),
                       new Integer(verifier.getResults().getFailures(AttributeRule.ABORT_LEVEL).size()),
                       new Integer(verifier.getResults().getFailures(AttributeRule.SEVERE_LEVEL).size()),
                       new Integer(verifier.getResults().getFailures(AttributeRule.ERROR_LEVEL).size()),
                       new Integer(verifier.getResults().getFailures(AttributeRule.GOVERNANCE_LEVEL).size()),
                       new Integer(verifier.getResults().getFailures(AttributeRule.CONSISTENCY_LEVEL).size()),
                       new Integer(verifier.getResults().getFailures(AttributeRule.WARNING_LEVEL).size()),
                       new Integer(verifier.getResults().getFailures(AttributeRule.INFO_LEVEL).size()),
                       new Integer(verifier.getResults().getFailures(AttributeRule.UNKNOWN_LEVEL).size()),
                       new java.sql.Time(verifier.getVerifyEndTimeMillis()),
                       tokenCounts[0], tokenCounts[1], tokenCounts[2], tokenCounts[3],
                       tokenCounts[4], tokenCounts[5], tokenCounts[6], tokenCounts[7], tokenCounts[8],
                       new Long(runId)};
    // One SQL type per parameter, in the same order as params; finish_time is bound as TIME and
    // run_id as BIGINT.
    int[] types = { Types.INTEGER,
                    Types.INTEGER,
                    Types.INTEGER,
                    Types.INTEGER,
                    Types.INTEGER,
                    Types.INTEGER,
                    Types.INTEGER,
                    Types.INTEGER,
                    Types.INTEGER,
                    Types.TIME,
                    Types.INTEGER,
                    Types.INTEGER,
                    Types.INTEGER,
                    Types.INTEGER,
                    Types.INTEGER,
                    Types.INTEGER,
                    Types.INTEGER,
                    Types.INTEGER,
                    Types.INTEGER,
                    Types.BIGINT};
    JdbcTemplate jdbcTemplate = new JdbcTemplate(ds);
    jdbcTemplate.update(UPDATE_RUN_SQL, params, types);
  
  }

  /**
   * The order is fatal, abort, severe, error, governance, consistency, warning, info, unknown,
   * which matches the token count columns of UPDATE_RUN_SQL.
   */
  Integer[] getTokenCounts(Verifier verifier) {
    int[] actuals = new int[] {
        verifier.getResults().getFatalCount(),
        verifier.getResults().getFailures(AttributeRule.ABORT_LEVEL).size(),
        verifier.getResults().getFailures(AttributeRule.SEVERE_LEVEL).size(),
        verifier.getResults().getFailures(AttributeRule.ERROR_LEVEL).size(),
        verifier.getResults().getFailures(AttributeRule.GOVERNANCE_LEVEL).size(),
        verifier.getResults().getFailures(AttributeRule.CONSISTENCY_LEVEL).size(),
        verifier.getResults().getFailures(AttributeRule.WARNING_LEVEL).size(),
        verifier.getResults().getFailures(AttributeRule.INFO_LEVEL).size(),
        verifier.getResults().getFailures(AttributeRule.UNKNOWN_LEVEL).size() };
    return convertActualToCounts(actuals);
  }

  /**
   * Maps each nonzero value to 1 and each zero to 0, except that once a nonzero value is found at
   * index 2 or later, every later entry becomes 0; indexes 0 and 1 never stop the scan. Example:
   * {1, 0, 3, 2, 0, 0, 5, 0, 0} gives {1, 0, 1, 0, 0, 0, 0, 0, 0}.
   */
  static Integer[] convertActualToCounts(int[] actuals) {
    Integer[] counts = new Integer[actuals.length];
    boolean zeroedRemaining = false;
    for (int i = 0; i < counts.length; i++) {
      if (!zeroedRemaining && actuals[i] > 0) {
        counts[i] = new Integer(1);
        if (i > 1)
          zeroedRemaining = true;
      } else
        counts[i] = new Integer(0);
    }
    return counts;
  }

  /**
   * Returns seven 0 or 1 values with 1 only at index level - 1; they fill the severe through
   * unknown count columns, in that order, of the downstream SQL. A level outside 1 to 7 gives all
   * zeros.
   */
  static Integer[] convertFailureToCounts(int level) {
    Integer[] counts = new Integer[7];
    for (int i = 0; i < counts.length; i++) {
      if (i == level - 1)
        counts[i] = new Integer(1);
      else
        counts[i] = new Integer(0);
    }
    return counts;
  }

  private void createTaskRow(long runId, long prevRunId, Verifier verifier, boolean collectMemory) {
    // Must come before params are built, because the since-time helpers read the prev* fields it
    // sets.
    loadPreviousTimes(prevRunId, verifier);
    // The order must match the 23 columns of CREATE_RUNS_TASK_SQL and the types array below: ids
    // and token, two times, nine counts, six level since times, the ok since time, then two memory
    // values.
    Object[] params = {new Long(runId),
                       new Long(verifier.getTaskID()),
                       verifier.getToken(),
                       new java.sql.Time(verifier.getVerifyStartTimeMillis()),
                       new java.sql.Time(verifier.getVerifyEndTimeMillis()),                       
                       new Integer(verifier.getResults().getFatalCount()),
                       new Integer(verifier.getResults().getFailures(AttributeRule.ABORT_LEVEL).size()),
                       new Integer(verifier.getResults().getFailures(AttributeRule.SEVERE_LEVEL).size()),
                       new Integer(verifier.getResults().getFailures(AttributeRule.ERROR_LEVEL).size()),
                       new Integer(verifier.getResults().getFailures(AttributeRule.GOVERNANCE_LEVEL).size()),
                       new Integer(verifier.getResults().getFailures(AttributeRule.CONSISTENCY_LEVEL).size()),
                       new Integer(verifier.getResults().getFailures(AttributeRule.WARNING_LEVEL).size()),
                       new Integer(verifier.getResults().getFailures(AttributeRule.INFO_LEVEL).size()),
                       new Integer(verifier.getResults().getFailures(AttributeRule.UNKNOWN_LEVEL).size()),                       
                       getFailuresSinceTime(verifier, prevSevereTime, AttributeRule.SEVERE_LEVEL),
                       getFailuresSinceTime(verifier, prevErrorTime, AttributeRule.ERROR_LEVEL),
                       getFailuresSinceTime(verifier, prevGovernanceTime, AttributeRule.GOVERNANCE_LEVEL),
                       getFailuresSinceTime(verifier, prevConsistTime, AttributeRule.CONSISTENCY_LEVEL),
                       getFailuresSinceTime(verifier, prevWarningTime, AttributeRule.WARNING_LEVEL),
                       getFailuresSinceTime(verifier, prevInfoTime, AttributeRule.INFO_LEVEL),
                       getOkSinceTime(verifier, prevOkTime), 
                       new Long(getTotalMemory(collectMemory)),
                       new Long(getFreeMemory(collectMemory))};
    int[] types = {Types.BIGINT,
                   Types.BIGINT,
                   Types.VARCHAR,
                   Types.TIME,
                   Types.TIME,                   
                   Types.INTEGER,
                   Types.INTEGER,
                   Types.INTEGER,
                   Types.INTEGER,
                   Types.INTEGER,
                   Types.INTEGER,
                   Types.INTEGER,
                   Types.INTEGER,
                   Types.INTEGER,
                   Types.TIME,
                   Types.TIME,
                   Types.TIME,
                   Types.TIME,
                   Types.TIME,
                   Types.TIME,
                   Types.TIME,
                   Types.BIGINT,
                   Types.BIGINT};
    JdbcTemplate jdbcTemplate = new JdbcTemplate(ds);        
    jdbcTemplate.update(CREATE_RUNS_TASK_SQL, params, types);
  }

  /**
   * Returns this JVM's memory in bytes when collecting, otherwise 0 is stored; getFreeMemory
   * follows the same rule.
   */
  private long getTotalMemory(boolean collectMemory) {
    if (collectMemory) {
      return Runtime.getRuntime().totalMemory();
    } else {
      return 0;
    }
  }

  private long getFreeMemory(boolean collectMemory) {
    if (collectMemory) {
      return Runtime.getRuntime().freeMemory();
    } else {
      return 0;
    }
  }

  /**
   * Resets every previous time to 0 first, so a token with no earlier row does not inherit times
   * from the token handled before it; only the first matching row is read.
   */
  private void loadPreviousTimes(long prevRunId, Verifier verifier) {
    initPreviousTimes();
    List prevTask = getTaskDetails(prevRunId, verifier.getToken());
    if (prevTask.size() > 0) {
      VerifierRunTask task = (VerifierRunTask)prevTask.get(0);
      prevSevereTime = getPreviousTime(task.getSevereFailuresSinceTime());
      prevErrorTime = getPreviousTime(task.getErrorFailuresSinceTime());
      prevGovernanceTime = getPreviousTime(task.getGovernanceFailuresSinceTime());
      prevConsistTime = getPreviousTime(task.getConsistFailuresSinceTime());
      prevWarningTime = getPreviousTime(task.getWarningFailuresSinceTime());
      prevInfoTime = getPreviousTime(task.getInfoFailuresSinceTime());
      prevOkTime = getPreviousTime(task.getOkSinceTime());
    }
  }

  /**
   * Returns the stored time in milliseconds, or 0 when no time was stored.
   */
  static long getPreviousTime(Date prevDate) {
    if (prevDate == null) {
      return 0;
    } else {
      return prevDate.getTime();
    }
  }

  /**
   * Keeps the stored time when the token has fatal or abort results and a time was stored.
   * Otherwise, if severe, error, governance, consistency, warning and info are all empty, it
   * returns the stored time, or this verify's end time when none was stored. Any failure at those
   * levels gives null.
   */
  private Time getOkSinceTime(Verifier verifier, long prevTime) {
    if (resultsIncludeFatalOrAbortWithPreviousTime(verifier, prevTime)) {
      return new Time(prevTime);
    } else if (verifier.getResults().getFailures(AttributeRule.SEVERE_LEVEL).size() == 0
        && verifier.getResults().getFailures(AttributeRule.ERROR_LEVEL).size() == 0
        && verifier.getResults().getFailures(AttributeRule.GOVERNANCE_LEVEL).size() == 0
        && verifier.getResults().getFailures(AttributeRule.CONSISTENCY_LEVEL).size() == 0
        && verifier.getResults().getFailures(AttributeRule.WARNING_LEVEL).size() == 0
        && verifier.getResults().getFailures(AttributeRule.INFO_LEVEL).size() == 0) {
      return getPreviousTime(prevTime, verifier);
    } else {
      return null;
    }
  }

  /**
   * Same carry-over rule for one level: the stored time survives fatal or abort results, an empty
   * level gives null, and a level with failures keeps the stored time. Example: prevTime 0 with
   * two errors gives this end time, and a next run with errors again keeps that time.
   */
  private static Time getFailuresSinceTime(Verifier verifier, long prevTime, int failureLevel) {
    if (resultsIncludeFatalOrAbortWithPreviousTime(verifier, prevTime)) {
      return new Time(prevTime);
    } else if (verifier.getResults().getFailures(failureLevel).size() == 0) {
      return null;
    } else {
      return getPreviousTime(prevTime, verifier);
    }
  }

  /**
   * True only when there is at least one fatal message or abort failure and prevTime is nonzero;
   * with prevTime 0 the callers fall through to their level checks.
   */
  private static boolean resultsIncludeFatalOrAbortWithPreviousTime(
      Verifier verifier, long prevTime) {
    if ((verifier.getResults().getFatalCount() > 0 || verifier.getResults().getFailures(AttributeRule.ABORT_LEVEL).size() > 0)
        && prevTime != 0) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * A prevTime of 0 means no time was stored, so the current verify's end time starts a new
   * period.
   */
  private static Time getPreviousTime(long prevTime, Verifier verifier) {
    if (prevTime == 0) {
      return new Time(verifier.getVerifyEndTimeMillis());
    } else {
      return new Time(prevTime);
    }
  }

  /**
   * whereClause is appended directly after the run_id comparison, so it must be empty or begin
   * with a space and a connective, for example " and severe_count > 0".
   */
  public int getAccountCountByFailure(long runId, String whereClause) {
    String sql = "select count(*) from verifier_run_tasks where run_id = " + runId + whereClause;
    return this.template.queryForInt(sql);
  }

  /**
   * sql must contain one ? placeholder, which is bound to runId; rownum keeps the first topAccts
   * rows in the order that sql produces.
   */
  public List getWorstList(long runId, String topAccts, String sql) {    
    return this.template.query("select * from (" + sql + ") where rownum <= " + topAccts,
                               new Object[] {new Long(runId)},
                               new VerifierRunTasksFullRowMapper());    
  }

  /**
   * Rows with null in column are dropped. The rest are sorted by column descending, with ties
   * broken by the severe, error, consistency, warning and info counts, and then cut to topAccts
   * rows. column and topAccts go into the SQL text as given.
   */
  public List getSlowestList(long runId, String topAccts, String column) {
    String sql = "select * from (select * from verifier_run_tasks where run_id = ? and " + column + 
                 " is not null order by " + column +
                 " desc, severe_count desc, error_count desc, consistency_count desc, warning_count desc, info_count desc) where rownum <= " +
                 topAccts;        
    return this.template.query(sql, new Object[] {new Long(runId)}, new VerifierRunTasksFullRowMapper());
  }

  /**
   * A runId below 1 or a null token returns an empty list without a query, which lets
   * loadPreviousTimes pass a prevRunId of 0 and find no previous row.
   */
  public List getTaskDetails(long runId, String token) {
    if (runId < 1 || token == null) {
      return new ArrayList();
    } else {
      return this.template.query(GET_RUNS_TASK_SQL, 
                                 new Object[] {new Long(runId), token}, 
                                 new VerifierRunTasksFullRowMapper());
    }
  }

  /**
   * Adds one failure for a token. If a task row already exists for runId and token, its level
   * count is raised by one; otherwise a new row is created. The failure then gets the next fail id
   * within that task.
   */
  public void saveDownstreamTask(long runId, String token, Failure failure) {
    Integer[] counts = convertFailureToCounts(failure.getLevel());
    List taskDetails = getTaskDetails(runId, token);

    long taskId = 0l; 
    if (taskDetails.size() > 0) {
      taskId = updateDownstreamTask(runId, counts, taskDetails);
    } else {
      taskId = createNewDownstreamTask(runId, token, counts);
    }        
    saveDownstreamFailure(runId, taskId, failure);
  }

  private void saveDownstreamFailure(long runId, long taskId, Failure failure) {
    JdbcTemplate template = new JdbcTemplate(ds);
    // For a task with no failures max(fail_id) is null, which queryForLong returns as 0, so the
    // first id is 1.
    long failId = 
        template.queryForLong(MAX_FAIL_ID_SQL,
                              new Object[] {new Long(runId), new Long(taskId)},
                              new int[]{Types.BIGINT, Types.BIGINT}) + 1;

    createNewDownstreamFailure(runId, taskId, failId, failure);    
    
    detailsDao.saveFailureDetails(runId, taskId, failId, failure);
    
  }

  private void createNewDownstreamFailure(long runId, long taskId, long failId, Failure failure) {
    // failure_since_time is stored as null for downstream failures.
    Object[] params = {new Long(runId), new Long(taskId), new Long(failId),
        failure.getLevelDescription(), StringUtils.abbreviate(failure.getBaseFailure(),4000),
        failure.getFailCode(), null};
    int[] types = {Types.BIGINT,
                   Types.BIGINT,
                   Types.BIGINT,
                   Types.VARCHAR,
                   Types.VARCHAR,
                   Types.VARCHAR,
                   Types.TIME};
    JdbcTemplate template = new JdbcTemplate(ds);
    template.update(CREATE_RUN_FAILURES_SQL, params, types);
    
  }

  private long createNewDownstreamTask(long runId, String token, Integer[] counts) {
    long taskId;
    JdbcTemplate template = new JdbcTemplate(ds);
    // The new task id is one above the run's highest, so a run with no tasks yet gets task id 1.
    taskId = template.queryForLong(MAX_TASK_ID_SQL, new Object[] {new Long(runId)}, new int[] {Types.BIGINT}) + 1;
    Object[] params = 
      {new Long(runId), new Long(taskId), token, counts[0], counts[1],
       counts[2], counts[3], counts[4], counts[5], counts[6]};
    int[] types = {Types.BIGINT, Types.BIGINT, Types.VARCHAR,
                   Types.INTEGER, Types.INTEGER, Types.INTEGER, Types.INTEGER, Types.INTEGER, 
                   Types.INTEGER, Types.INTEGER};
    template.update(CREATE_DOWNSTREAM_TASK_SQL, params, types);
    return taskId;
  }

  private long updateDownstreamTask(long runId, Integer[] counts, List taskDetails) {
    // Only the first matching row is used; its seven counts are raised by counts, so one failure
    // adds 1 to a single level.
    long taskId = ((VerifierRunTask)taskDetails.get(0)).getTaskId();
    int[] types = 
      {Types.INTEGER, Types.INTEGER, Types.INTEGER, Types.INTEGER, Types.INTEGER, Types.INTEGER, Types.INTEGER, Types.BIGINT, Types.BIGINT};
    Object[] params = new Object[9];
    for (int i = 0; i < 7; i++) {
      params[i] = counts[i];
    }
    params[7] = new Long(runId);
    params[8] = new Long(taskId);
    new JdbcTemplate(ds).update(UPDATE_TASK_SQL, params, types);
    return taskId;
  }
  
  /**
   * 0 is the value the since-time helpers treat as no stored time.
   */
  private void initPreviousTimes() {
    this.prevSevereTime = 0;
    this.prevErrorTime = 0;
    this.prevGovernanceTime = 0;
    this.prevConsistTime = 0;
    this.prevWarningTime = 0;
    this.prevInfoTime = 0;
    this.prevOkTime = 0;
  }

}
