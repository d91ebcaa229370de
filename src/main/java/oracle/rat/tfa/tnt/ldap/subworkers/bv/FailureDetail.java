/*
 * Holds one failure for display: its token, level, failure text, account type and status, and the
 * run, task and fail ids that locate it. The level, failure text, token and ids are returned as
 * they were set.
 */
package oracle.rat.tfa.tnt.ldap.subworkers.bv;

public class FailureDetail {
  private String token;
  private String level;
  private String failure;
  private String acctType;
  private String acctStatus;
  private long runId;
  private long taskId;
  private long failId;

  public void setRunId(long runId) {
    this.runId = runId;
  }
  
  public FailureDetail() {
  }

  /**
   * Account type and status both read as "unknown" when unset, so callers never receive null for
   * either of them.
   */
  public String getAcctType() {
    return (acctType == null) ? "unknown" : acctType;
  }

  public void setAcctType(String acctType) {
    this.acctType = acctType;
  }

  public String getAcctStatus() {
    return (acctStatus == null) ? "unknown" : acctStatus;
  }

  public void setAcctStatus(String acctStatus) {
    this.acctStatus = acctStatus;
  }

  public long getTaskId() {
    return this.taskId;
  }

  public void setTaskId(long taskId) {
    this.taskId = taskId;
  }

  public long getFailId() {
    return this.failId;
  }

  public void setFailId(long failId) {
    this.failId = failId;
  }

  public long getRunId() {
    return runId;
  }

  public void setToken(String token) {
    this.token = token;
  }

  public void setLevel(String level) {
    this.level = level;
  }

  public void setFailure(String failure) {
    this.failure = failure;
  }

  public String getToken() {
    return token;
  }

  public String getLevel() {
    return level;
  }

  public String getFailure() {
    return failure;
  }
}
