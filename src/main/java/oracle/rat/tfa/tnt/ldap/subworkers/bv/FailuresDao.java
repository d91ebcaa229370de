/*
 * Declares the lookups for a run's failures: a summary by code, details by code and token, detail
 * lines by task and fail id, and earlier failure dates for a token and code.
 */
package oracle.rat.tfa.tnt.ldap.subworkers.bv;

import java.util.List;

import javax.sql.DataSource;

public interface FailuresDao
{
  void setDataSource( DataSource ds );

  List getFailuresSummary(long runID);

  List getFailureDetails(long runID, String failCode, String token);

  List getFailureDetailLines(long runID, long taskID, long failID);

  List getPreviousFailureDate(long runID, String failToken, String failCode);
}
