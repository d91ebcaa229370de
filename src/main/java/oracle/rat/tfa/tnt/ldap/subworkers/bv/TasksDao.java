/*
 * Declares task-level storage along with the SQL fragments that callers pass to it. The fragments
 * fit end to end. A count is SELECT_COUNT_PREFIX, then a run id, then one *_COUNT_SUFFIX. A worst
 * list wraps a *_WORST_NESTED query between WORST_LIST_PREFIX and WORST_LIST_SUFFIX, followed by a
 * row limit. A slowest list splices one *_SLOWEST_COLUMN into the three SLOWEST_LIST pieces.
 * VerifierRun.loadRunData passes these constants for one run.
 */
package oracle.rat.tfa.tnt.ldap.subworkers.bv;

import java.util.List;

import javax.sql.DataSource;

import oracle.rat.tfa.tnt.ldap.Failure;
import oracle.rat.tfa.tnt.ldap.Verifier;

public interface TasksDao
{
  /**
   * Ends in "run_id = " with no placeholder, so the run id has to follow as text, and each suffix
   * then starts with " and". For example, with run 42 and ERROR the query reads "... where run_id
   * = 42 and severe_count = 0 and error_count > 0".
   */
  public static final String SELECT_COUNT_PREFIX = "select count(*) from verifier_run_tasks where run_id = ";

  /**
   * Tiers go worst first: severe, error, governance, consistency, warning, info, ok. SEVERE,
   * ERROR, GOVERNANCE, CONSIST, WARNING, INFO and OK each need every worse counter at zero,
   * so they never overlap. Example: severe 0, error 2, warning 5 counts as ERROR, not WARNING.
   */
  public static final String SEVERE_COUNT_SUFFIX = " and severe_count > 0";
  public static final String ERROR_COUNT_SUFFIX = " and severe_count = 0 and error_count > 0";
  /**
   * The FULL_ variants drop the tests on worse tiers, so they overlap the tiers. A task with
   * severe 1 and error 3 counts under SEVERE and FULL_ERROR but not under ERROR.
   */
  public static final String FULL_ERROR_COUNT_SUFFIX = " and error_count > 0";
  public static final String GOVERNANCE_COUNT_SUFFIX = " and severe_count = 0 and error_count = 0 and governance_count > 0";
  /**
   * Counts every task with governance_count > 0, whatever its severe and error counts are.
   */
  public static final String FULL_GOVERNANCE_COUNT_SUFFIX = " and governance_count > 0";
  public static final String CONSIST_COUNT_SUFFIX = " and severe_count = 0 and error_count = 0 and governance_count = 0 and consistency_count > 0";
  public static final String WARNING_COUNT_SUFFIX = " and severe_count = 0 and error_count = 0 and governance_count = 0 and consistency_count = 0 and warning_count > 0";
  public static final String INFO_COUNT_SUFFIX = " and severe_count = 0 and error_count = 0 and governance_count = 0 and consistency_count = 0 and warning_count = 0 and info_count > 0";
  public static final String OK_COUNT_SUFFIX = " and severe_count = 0 and error_count = 0 and governance_count = 0 and consistency_count = 0 and warning_count = 0 and info_count = 0";

  /**
   * VerifierRun passes one of the count suffixes above as whereClause and stores the integer
   * result as an account count.
   */
  int getAccountCountByFailure(long runId, String whereClause);

  public static final String WORST_LIST_PREFIX = "select * from (";
  /**
   * The limit value goes after the trailing "<=". Oracle gives out rownum before ORDER BY within
   * one query, so the sort has to sit in the inner query for the outer rownum filter to keep the
   * top rows.
   */
  public static final String WORST_LIST_SUFFIX = ") where rownum <= ";

  /**
   * Each nested query has one ? for the run id and keeps the same rows as the matching count
   * suffix. It sorts by that tier's counter first and then by milder counters, so among equal
   * counts the tasks with more lesser failures come first.
   */
  public static final String SEVERE_WORST_NESTED = "select * from verifier_run_tasks where run_id = ? and severe_count > 0 order by severe_count desc, error_count desc, governance_count desc, consistency_count desc, warning_count desc, info_count desc";
  public static final String ERROR_WORST_NESTED = "select * from verifier_run_tasks where run_id = ? and severe_count = 0 and error_count > 0 order by error_count desc, governance_count desc, consistency_count desc, warning_count desc, info_count desc";
  public static final String GOVERNANCE_WORST_NESTED = "select * from verifier_run_tasks where run_id = ? and severe_count = 0 and error_count = 0 and governance_count > 0 order by error_count desc, governance_count desc, consistency_count desc, warning_count desc, info_count desc";
  public static final String CONSIST_WORST_NESTED = "select * from verifier_run_tasks where run_id = ? and severe_count = 0 and error_count = 0 and governance_count = 0 and consistency_count > 0 order by consistency_count desc, warning_count desc, info_count desc";
  public static final String WARNING_WORST_NESTED = "select * from verifier_run_tasks where run_id = ? and severe_count = 0 and error_count = 0 and governance_count = 0 and consistency_count = 0 and warning_count > 0 order by warning_count desc, info_count desc";
  public static final String INFO_WORST_NESTED = "select * from verifier_run_tasks where run_id = ? and severe_count = 0 and error_count = 0 and governance_count = 0 and consistency_count = 0 and warning_count = 0 and info_count > 0 order by info_count desc";

  /**
   * queryText is one *_WORST_NESTED query. topAccts is a String because it becomes the text after
   * "rownum <=".
   */
  List getWorstList(long runId, String topAccts, String queryText);

  /**
   * A slowest query is this prefix, the column name, SLOWEST_LIST_NESTED, the same column again,
   * SLOWEST_LIST_SUFFIX and the limit. With INFO_SLOWEST_COLUMN it reads "... and
   * info_failures_since_time is not null order by info_failures_since_time desc, severe_count
   * desc, ...". Only a NULL in that column excludes a task; the tier counters are not tested.
   */
  public static final String SLOWEST_LIST_PREFIX = "select * from (select * from verifier_run_tasks where run_id = ? and ";
  public static final String SLOWEST_LIST_NESTED = " is not null order by ";
  public static final String SLOWEST_LIST_SUFFIX = " desc, severe_count desc, error_count desc, consistency_count desc, warning_count desc, info_count desc) where rownum <= ";

  /**
   * These names go into the SQL as text rather than as a bound value, because a bound parameter
   * cannot name the column to order by.
   */
  public static final String SEVERE_SLOWEST_COLUMN = "severe_failures_since_time";
  public static final String ERROR_SLOWEST_COLUMN = "error_failures_since_time";
  public static final String GOVERNANCE_SLOWEST_COLUMN = "governance_failures_since_time";
  public static final String CONSIST_SLOWEST_COLUMN = "consist_failures_since_time";
  public static final String WARNING_SLOWEST_COLUMN = "warning_failures_since_time";
  public static final String INFO_SLOWEST_COLUMN = "info_failures_since_time";
  public static final String OK_SLOWEST_COLUMN = "ok_since_time";

  List getSlowestList(long runId, String topAccts, String columnName);

  void setDataSource( DataSource ds );

  void saveTaskCounters( long runID, long prevRunID, Verifier verifier, boolean collectMemory );

  void saveTaskDetails( long runID, long prevRunID, Verifier verifier );

  void saveDownstreamTask( long runId, String token, Failure failure );

  List getTaskDetails( long runId, String token );

}
