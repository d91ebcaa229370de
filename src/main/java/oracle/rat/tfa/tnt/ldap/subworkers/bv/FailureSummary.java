/*
 * Holds one failure code with its description and count, as filled by FailureSummaryMapper.
 */
package oracle.rat.tfa.tnt.ldap.subworkers.bv;

public class FailureSummary
{
  private String failCode;
  private String failDescription;
  /**
   * Stays -1 until setFailCount runs, so -1 marks a count that was never set.
   */
  private long failCount = -1;

  public void setFailCode(String failCode)
  {
    this.failCode = failCode;
  }

  public void setDescription(String description)
  {
    failDescription = description;
  }

  public void setFailCount(long cnt)
  {
    failCount = cnt;
  }

  public String getFailCode()
  {
    // A null code reads back as an empty string, but the description has no such guard.
    return failCode == null ? "" : failCode;
  }

  public String getDescription()
  {
    return failDescription;
  }

  public long getFailCount()
  {
    return failCount;
  }
}
