/*
 * Holds one verifier run's header and counters as read by VerifierRunFullRowMapper. After
 * loadRunData it also holds per-tier task counts and top-N worst and slowest task lists fetched
 * through a TasksDao. loadRunData queries by runId through the DataSource set with setDataSource,
 * and it replaces the account counts the mapper filled in. getFailureRatio turns the severe, error
 * and governance account counts into a percentage of verified entries. All state is plain mutable
 * fields with no synchronization.
 */
package oracle.rat.tfa.tnt.ldap.subworkers.bv;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import javax.sql.DataSource;

public class VerifierRun
{
  private long runId;
  private String runDescription;
  private String runType;
  private String runComments;
  private Date startTime;
  private Date finishTime;
  private String ruleset;
  private String searchBase;
  private String searchFilter;

  /**
   * Copied straight from the run row's columns. None of them is touched by loadRunData.
   */
  private int foundEntryCount;
  private int verifiedEntryCount;
  private int fatalCount;
  private int abortCount;
  private int governanceCount;
  private int severeCount;
  /**
   * These two have no setter and are set only by loadRunData, so they read 0 until it runs.
   */
  private int acctErrorFullCount;
  private int acctGovernanceFullCount;
  private int errorCount;
  private int consistencyCount;
  private int warningCount;
  private int infoCount;
  private int unknownCount;
  /**
   * Not read by VerifierRunFullRowMapper, so it stays 0 unless setPoolSize is called.
   */
  private int poolSize;

  /**
   * First filled from the *_token_count columns, then overwritten by loadRunData with counts of
   * task rows per exclusive tier. acctOkCount has no setter, and loadRunData never reloads
   * acctUnknownCount.
   */
  private int acctSevereCount;
  private int acctErrorCount;
  private int acctGovernanceCount;
  private int acctConsistencyCount;
  private int acctWarningCount;
  private int acctInfoCount;
  private int acctOkCount;
  private int acctUnknownCount;

  /**
   * All are null until loadRunData runs, and then each holds whatever the DAO returns without
   * further checks.
   */
  private List worstSevere;
  private List worstError;
  private List worstGovernance;
  private List worstConsistency;
  private List worstWarning;
  private List worstInfo;
  private List slowestSevere;
  private List slowestError;
  private List slowestGovernance;
  private List slowestConsistency;
  private List slowestWarning;
  private List slowestInfo;
  private List slowestOk;

  private DataSource ds;
  /**
   * Each instance creates a DefaultTasksDao unless setVerifierRunTasksDao replaces it. The
   * DataSource does not reach the DAO until loadRunData.
   */
  private TasksDao tasksDao = new DefaultTasksDao();

  public void setDataSource( DataSource dataSource )
  {
    ds = dataSource;
  }

  public void setVerifierRunTasksDao(TasksDao dao)
  {
    tasksDao = dao;
  }

  /**
   * Every query is keyed by runId, so setRunID and setDataSource must come first. topAccts
   * limits only the lists, not the counts. The counts overwrite the token-count values set by the
   * row mapper; acctUnknownCount keeps its mapped value.
   */
  public void loadRunData(String topAccts)
  {
    // Passes the DataSource on each call, so a DAO swapped in after setDataSource still receives
    // it.
    tasksDao.setDataSource(ds);

    // A task can land in at most one of the seven exclusive tier counts. The two FULL counts are
    // broader and overlap them.
    acctSevereCount = tasksDao.getAccountCountByFailure(runId, TasksDao.SEVERE_COUNT_SUFFIX);
    acctErrorCount = tasksDao.getAccountCountByFailure(runId, TasksDao.ERROR_COUNT_SUFFIX);
    // Counts every task with errors, even one that also has severe failures, so after loading it
    // is at least acctErrorCount.
    acctErrorFullCount = tasksDao.getAccountCountByFailure(runId, TasksDao.FULL_ERROR_COUNT_SUFFIX);
    acctGovernanceCount = tasksDao.getAccountCountByFailure(runId, TasksDao.GOVERNANCE_COUNT_SUFFIX);
    acctGovernanceFullCount = tasksDao.getAccountCountByFailure(runId, TasksDao.FULL_GOVERNANCE_COUNT_SUFFIX);
    acctConsistencyCount = tasksDao.getAccountCountByFailure(runId, TasksDao.CONSIST_COUNT_SUFFIX);
    acctWarningCount = tasksDao.getAccountCountByFailure(runId, TasksDao.WARNING_COUNT_SUFFIX);
    acctInfoCount = tasksDao.getAccountCountByFailure(runId, TasksDao.INFO_COUNT_SUFFIX);
    acctOkCount = tasksDao.getAccountCountByFailure(runId, TasksDao.OK_COUNT_SUFFIX);

    // Six worst lists, one per failing tier. OK tasks get only a slowest list.
    worstSevere = tasksDao.getWorstList(runId, topAccts, TasksDao.SEVERE_WORST_NESTED);
    worstError = tasksDao.getWorstList(runId, topAccts, TasksDao.ERROR_WORST_NESTED);
    worstGovernance = tasksDao.getWorstList(runId, topAccts, TasksDao.GOVERNANCE_WORST_NESTED);
    worstConsistency = tasksDao.getWorstList(runId, topAccts, TasksDao.CONSIST_WORST_NESTED);
    worstWarning = tasksDao.getWorstList(runId, topAccts, TasksDao.WARNING_WORST_NESTED);
    worstInfo = tasksDao.getWorstList(runId, topAccts, TasksDao.INFO_WORST_NESTED);

    // Seven slowest lists, each holding only tasks whose since-time column is not null and capped
    // by the same topAccts.
    slowestSevere = tasksDao.getSlowestList(runId, topAccts, TasksDao.SEVERE_SLOWEST_COLUMN);
    slowestError = tasksDao.getSlowestList(runId, topAccts, TasksDao.ERROR_SLOWEST_COLUMN);
    slowestGovernance = tasksDao.getSlowestList(runId, topAccts, TasksDao.GOVERNANCE_SLOWEST_COLUMN);
    slowestConsistency = tasksDao.getSlowestList(runId, topAccts, TasksDao.CONSIST_SLOWEST_COLUMN);
    slowestWarning = tasksDao.getSlowestList(runId, topAccts, TasksDao.WARNING_SLOWEST_COLUMN);
    slowestInfo = tasksDao.getSlowestList(runId, topAccts, TasksDao.INFO_SLOWEST_COLUMN);
    slowestOk = tasksDao.getSlowestList(runId, topAccts, TasksDao.OK_SLOWEST_COLUMN);
  }

  public TasksDao getVerifierRunTasksDao()
  {
    return tasksDao;
  }

  public int getAbortCount()
  {
    return abortCount;
  }

  public void setAbortCount(int abortCount)
  {
    this.abortCount = abortCount;
  }

  public int getConsistencyCount()
  {
    return consistencyCount;
  }

  public void setConsistencyCount(int consistencyCount)
  {
    this.consistencyCount = consistencyCount;
  }

  public int getErrorCount()
  {
    return errorCount;
  }

  public void setErrorCount(int errorCount)
  {
    this.errorCount = errorCount;
  }

  public int getGovernanceCount()
  {
    return governanceCount;
  }

  public void setGovernanceCount(int govtCount)
  {
    this.governanceCount = govtCount;
  }

  public int getFatalCount()
  {
    return fatalCount;
  }

  public void setFatalCount(int fatalCount)
  {
    this.fatalCount = fatalCount;
  }

  /**
   * The row mapper calls these setters, and loadRunData later replaces every one of these values
   * except the unknown count.
   */
  public void setAcctSevereCount(int cnt)
  {
    acctSevereCount = cnt;
  }

  public void setAcctErrorCount(int cnt)
  {
    acctErrorCount = cnt;
  }

  public void setAcctGovernanceCount(int cnt)
  {
    acctGovernanceCount = cnt;
  }

  public void setAcctConsistencyCount(int cnt)
  {
    acctConsistencyCount = cnt;
  }

  public void setAcctWarningCount(int cnt)
  {
    acctWarningCount = cnt;
  }

  public void setAcctInfoCount(int cnt)
  {
    acctInfoCount = cnt;
  }

  /**
   * Unlike the other account counts, this one is set only here and so keeps the mapped token
   * count.
   */
  public void setAcctUnknownCount(int cnt)
  {
    acctUnknownCount = cnt;
  }

  public Date getFinishTime()
  {
    return finishTime;
  }

  public void setFinishTime(Date finishTime)
  {
    this.finishTime = finishTime;
  }

  public int getFoundEntryCount()
  {
    return foundEntryCount;
  }

  public void setFoundEntryCount(int entryCount)
  {
    foundEntryCount = entryCount;
  }

  public int getInfoCount()
  {
    return infoCount;
  }

  public void setInfoCount(int infoCount)
  {
    this.infoCount = infoCount;
  }

  public int getPoolSize()
  {
    return poolSize;
  }

  public int getVerifiedEntryCount()
  {
    return verifiedEntryCount;
  }

  public void setVerifiedEntryCount(int verifiedCount)
  {
    verifiedEntryCount = verifiedCount;
  }

  public void setPoolSize(int poolSize)
  {
    this.poolSize = poolSize;
  }

  public String getRuleset()
  {
    return ruleset;
  }

  public void setRuleset(String ruleset)
  {
    this.ruleset = ruleset;
  }

  public String getRunComments()
  {
    return runComments;
  }

  public void setRunComments(String runComments)
  {
    this.runComments = runComments;
  }

  public String getRunDescription()
  {
    return runDescription;
  }

  public void setRunDescription(String runDescription)
  {
    this.runDescription = runDescription;
  }

  public long getRunID()
  {
    return runId;
  }

  public void setRunID(long runId)
  {
    this.runId = runId;
  }

  public String getRunType()
  {
    return runType;
  }

  public void setRunType(String runType)
  {
    this.runType = runType;
  }

  public String getSearchBase()
  {
    return searchBase;
  }

  public void setSearchBase(String searchBase)
  {
    this.searchBase = searchBase;
  }

  public String getSearchFilter()
  {
    return searchFilter;
  }

  /**
   * Counts tasks with any error, severe or not. It reads 0 before loadRunData.
   */
  public int getAcctFullErrorCount()
  {
    return acctErrorFullCount;
  }

  /**
   * Counts tasks with any governance failure, whatever their severe or error counts. It reads 0
   * before loadRunData.
   */
  public int getAcctFullGovernanceCount()
  {
    return acctGovernanceFullCount;
  }

  public void setSearchFilter(String searchFilter)
  {
    this.searchFilter = searchFilter;
  }

  public int getSevereCount()
  {
    return severeCount;
  }

  public void setSevereCount(int severeCount)
  {
    this.severeCount = severeCount;
  }

  public Date getStartTime()
  {
    return startTime;
  }

  public void setStartTime(Date startTime)
  {
    this.startTime = startTime;
  }

  public int getUnknownCount()
  {
    return unknownCount;
  }

  public void setUnknownCount(int unknownCount)
  {
    this.unknownCount = unknownCount;
  }

  public int getWarningCount()
  {
    return warningCount;
  }

  public void setWarningCount(int warningCount)
  {
    this.warningCount = warningCount;
  }

  public int getAcctSevereCount()
  {
    return acctSevereCount;
  }

  public int getAcctErrorCount()
  {
    return acctErrorCount;
  }

  public int getAcctGovernanceCount()
  {
    return acctGovernanceCount;
  }

  /**
   * Gives the percentage of verified entries whose task falls in the severe, error or governance
   * tier. For example, 2 such accounts out of 3 verified entries gives 66.67.
   */
  public double getFailureRatio()
  {
    double ratio = 0;

    // A zero or negative verified count returns 0, which avoids the ArithmeticException that
    // BigDecimal.divide throws on a zero divisor.
    if (verifiedEntryCount > 0)
    {
      // The three tiers are exclusive, so a task with both severe and error failures adds 1 here,
      // not 2.
      int failCnt = acctSevereCount+acctErrorCount+acctGovernanceCount;
      BigDecimal failCount = new BigDecimal(failCnt);
      BigDecimal verifyCount = new BigDecimal(verifiedEntryCount);
      // Rounds to four decimal places with half-even rounding. 1 of 8 is exactly 0.1250, 2 of 3
      // becomes 0.6667, and 1 of 20000 is the tie 0.00005, which rounds to the even 0.0000.
      BigDecimal quotient = failCount.divide(verifyCount, 4, BigDecimal.ROUND_HALF_EVEN);
      BigDecimal hundred = new BigDecimal(100);
      BigDecimal pctNum = quotient.multiply(hundred);

      // 0.6667 times 100 is 66.6700, whose doubleValue is 66.67; the BigDecimal scale is lost.
      ratio = pctNum.doubleValue();
    }

    return ratio;
  }

  public int getAcctConsistencyCount()
  {
    return acctConsistencyCount;
  }

  public int getAcctWarningCount()
  {
    return acctWarningCount;
  }

  public int getAcctInfoCount()
  {
    return acctInfoCount;
  }

  /**
   * Has no setter and is set only by loadRunData, so it reads 0 before that.
   */
  public int getAcctOkCount()
  {
    return acctOkCount;
  }

  public int getAcctUnknownCount()
  {
    return acctUnknownCount;
  }

  /**
   * Returns the stored list itself, so changes made by a caller show up in this object.
   */
  public List getWorstSevereFailures()
  {
    return worstSevere;
  }

  public List getWorstErrorFailures()
  {
    return worstError;
  }

  public List getWorstGovernanceFailures()
  {
    return worstGovernance;
  }

  public List getWorstConsistencyFailures()
  {
    return worstConsistency;
  }

  public List getWorstWarningFailures()
  {
    return worstWarning;
  }

  public List getWorstInfoFailures()
  {
    return worstInfo;
  }

  /**
   * Like the worst lists, the slowest lists are null until loadRunData has run.
   */
  public List getSlowestSevereFailures()
  {
    return slowestSevere;
  }

  public List getSlowestErrorFailures()
  {
    return slowestError;
  }

  public List getSlowestGovernanceFailures()
  {
    return slowestGovernance;
  }

  public List getSlowestConsistencyFailures()
  {
    return slowestConsistency;
  }

  public List getSlowestWarningFailures()
  {
    return slowestWarning;
  }

  public List getSlowestInfoFailures()
  {
    return slowestInfo;
  }

  /**
   * The only list kept for the OK tier.
   */
  public List getSlowestOkTasks()
  {
    return slowestOk;
  }

}
