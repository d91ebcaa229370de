/*
 * Declares run-level storage: finding the previous run of a type, drawing a next id, creating a
 * run record, bumping its entry count, saving a Verifier's results against a previous run id, and
 * listing recent runs of a type.
 */
package oracle.rat.tfa.tnt.ldap.subworkers.bv;

import java.util.List;

import javax.sql.DataSource;

import oracle.rat.tfa.tnt.ldap.Verifier;

public interface RunsDao
{
  void setDataSource( DataSource ds );

  long getPreviousRunID(String runType);

  long retrieveNextID();

  void createRun(
    long runId,
    String description,
    String runType,
    String comments,
    String ruleSetName,
    String ruleSetRevision,
    String searchBase,
    String searchFilter,
    int poolSize);

  void incrementEntryCount(long runID);

  void saveVerificationInfo(long runId, long prevRunId, Verifier verifier, boolean collectMemory);

  List getRecentRunsByType(String runType);
}
