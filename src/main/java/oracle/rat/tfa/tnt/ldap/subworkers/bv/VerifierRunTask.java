/*
 * Holds one row of per-task verifier results as plain mutable state: the run, task and token
 * identifiers, start and finish times, nine per-severity counts, six per-severity failures-since
 * times and an ok-since time. Each getter and setter stores or returns its field unchanged and
 * checks nothing, so values are only as valid as what the caller or VerifierRunTasksFullRowMapper
 * puts in. Until they are set, the counts, runId and taskId are 0, and the token and every
 * timestamp are null.
 */
package oracle.rat.tfa.tnt.ldap.subworkers.bv;

import java.sql.Timestamp;

/**
 * VerifierRunTask holds the results of one verification task of a verifier run.
 * See the "VerifierRunTasksFullRowMapper" class for how a row is mapped.
 */
public class VerifierRunTask {

	/**
	 * Together with taskId this identifies which run and task the row belongs to; the mapper reads
	 * it from run_id as a long, while taskId is read as an int.
	 */
	private long runId;
	private int taskId;
	/**
	 * Read from the token column; it is null when that column is SQL NULL, since no default is
	 * applied.
	 */
	private String token;
	
	/**
	 * Both times come straight from start_time and finish_time, and either may be null; nothing
	 * here checks that the start comes before the finish.
	 */
	private Timestamp startTime;
	private Timestamp finishTime;
	
	/**
	 * One count per severity class. Being primitives, a SQL NULL column arrives as 0 through
	 * ResultSet.getInt and cannot be told apart from a real zero.
	 */
	private int fatalCount;
	private int abortCount;
	private int severeCount;
	private int errorCount;
	private int governanceCount;
	private int consistencyCount;
	private int warningCount;
	private int infoCount;
	private int unknownCount;
	
	/**
	 * Failures-since times exist for six of the nine severities; fatal, abort and unknown have
	 * counts only.
	 */
	private Timestamp severeFailuresSinceTime;
	private Timestamp errorFailuresSinceTime;
	private Timestamp governanceFailuresSinceTime;
	/**
	 * Named consist rather than consistency, matching the consist_failures_since_time column that
	 * the mapper reads.
	 */
	private Timestamp consistFailuresSinceTime;
	private Timestamp warningFailuresSinceTime;
	private Timestamp infoFailuresSinceTime;	
	
	/**
	 * Set from ok_since_time; like the other timestamps, it stays null when the column is NULL.
	 */
	private Timestamp okSinceTime;
	
	public int getAbortCount() {
		return abortCount;
	}
	public void setAbortCount(int abortCount) {
		this.abortCount = abortCount;
	}
	public int getGovernanceCount() {
		return governanceCount;
	}
	public void setGovernanceCount(int governanceCount) {
		this.governanceCount = governanceCount;
	}
	public int getConsistencyCount() {
		return consistencyCount;
	}
	public void setConsistencyCount(int consistencyCount) {
		this.consistencyCount = consistencyCount;
	}
	public Timestamp getConsistFailuresSinceTime() {
		return consistFailuresSinceTime;
	}
	public void setConsistFailuresSinceTime(Timestamp consistFailuresSinceTime) {
		this.consistFailuresSinceTime = consistFailuresSinceTime;
	}
	public Timestamp getGovernanceFailuresSinceTime() {
		return governanceFailuresSinceTime;
	}
	public void setGovernanceFailuresSinceTime(
			Timestamp governanceFailuresSinceTime) {
		this.governanceFailuresSinceTime = governanceFailuresSinceTime;
	}
	public int getErrorCount() {
		return errorCount;
	}
	public void setErrorCount(int errorCount) {
		this.errorCount = errorCount;
	}
	public Timestamp getErrorFailuresSinceTime() {
		return errorFailuresSinceTime;
	}
	public void setErrorFailuresSinceTime(Timestamp errorFailuresSinceTime) {
		this.errorFailuresSinceTime = errorFailuresSinceTime;
	}
	public int getFatalCount() {
		return fatalCount;
	}
	public void setFatalCount(int fatalCount) {
		this.fatalCount = fatalCount;
	}
	public Timestamp getFinishTime() {
		return finishTime;
	}
	public void setFinishTime(Timestamp finishTime) {
		this.finishTime = finishTime;
	}
	public int getInfoCount() {
		return infoCount;
	}
	public void setInfoCount(int infoCount) {
		this.infoCount = infoCount;
	}
	public Timestamp getInfoFailuresSinceTime() {
		return infoFailuresSinceTime;
	}
	public void setInfoFailuresSinceTime(Timestamp infoFailuresSinceTime) {
		this.infoFailuresSinceTime = infoFailuresSinceTime;
	}
	public long getRunId() {
		return runId;
	}
	public void setRunId(long runId) {
		this.runId = runId;
	}
	public int getSevereCount() {
		return severeCount;
	}
	public void setSevereCount(int severeCount) {
		this.severeCount = severeCount;
	}
	public Timestamp getSevereFailuresSinceTime() {
		return severeFailuresSinceTime;
	}
	public void setSevereFailuresSinceTime(Timestamp severeFailuresSinceTime) {
		this.severeFailuresSinceTime = severeFailuresSinceTime;
	}
	public Timestamp getStartTime() {
		return startTime;
	}
	public void setStartTime(Timestamp startTime) {
		this.startTime = startTime;
	}
	public int getTaskId() {
		return taskId;
	}
	public void setTaskId(int taskId) {
		this.taskId = taskId;
	}
	public String getToken() {
		return token;
	}
	public void setToken(String token) {
		this.token = token;
	}
	public int getUnknownCount() {
		return unknownCount;
	}
	public void setUnknownCount(int unknownCount) {
		this.unknownCount = unknownCount;
	}
	public int getWarningCount() {
		return warningCount;
	}
	public void setWarningCount(int warningCount) {
		this.warningCount = warningCount;
	}
	public Timestamp getWarningFailuresSinceTime() {
		return warningFailuresSinceTime;
	}
	public void setWarningFailuresSinceTime(Timestamp warningFailuresSinceTime) {
		this.warningFailuresSinceTime = warningFailuresSinceTime;
	}
	public Timestamp getOkSinceTime() {
		return okSinceTime;
	}
	public void setOkSinceTime(Timestamp okSinceTime) {
		this.okSinceTime = okSinceTime;
	}
	
}
