/*
 * Builds a VerifierRun from one full run row by copying its header text, start and finish
 * timestamps, entry counts, per-level failure totals and per-level token counts. It leaves
 * poolSize, both FULL counts, the OK count and every list unset; those come only from setPoolSize
 * or loadRunData. Spring calls mapRow once per row and ignores the index.
 */
package oracle.rat.tfa.tnt.ldap.subworkers.bv;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class VerifierRunFullRowMapper
  implements RowMapper
{
  public Object mapRow(ResultSet rset, int ignored)
    throws SQLException
  {
    VerifierRun run = new VerifierRun();

    run.setRunID( rset.getLong("run_id") );
    run.setRunDescription( rset.getString("run_description") );
    run.setRunType( rset.getString("run_type") );
    run.setRunComments( rset.getString("run_comments") );
    // getTimestamp keeps the time of day and gives null for a NULL column. getInt and getLong give
    // 0 for NULL, so a missing count reads as zero.
    run.setStartTime( rset.getTimestamp("start_time") );
    run.setFinishTime( rset.getTimestamp("finish_time") );
    run.setRuleset( rset.getString("ruleset") );
    run.setSearchBase( rset.getString("search_base") );
    run.setSearchFilter( rset.getString("search_filter") );
    run.setFoundEntryCount( rset.getInt("found_entry_count") );
    run.setVerifiedEntryCount( rset.getInt("verified_entry_count") );
    run.setFatalCount( rset.getInt("fatal_count") );
    run.setAbortCount( rset.getInt("abort_count") );
    run.setSevereCount( rset.getInt("severe_count") );
    run.setErrorCount( rset.getInt("error_count") );
    run.setGovernanceCount( rset.getInt("governance_count") );
    run.setConsistencyCount( rset.getInt("consistency_count") );
    run.setWarningCount( rset.getInt("warning_count") );
    run.setInfoCount( rset.getInt("info_count") );
    run.setUnknownCount( rset.getInt("unknown_count") );
    // The token-count columns fill the account counts, and loadRunData later replaces all of them
    // except the unknown one with counts of task rows.
    run.setAcctSevereCount( rset.getInt("severe_token_count") );
    run.setAcctErrorCount( rset.getInt("error_token_count") );
    run.setAcctGovernanceCount( rset.getInt("governance_token_count") );
    run.setAcctConsistencyCount( rset.getInt("consistency_token_count") );
    run.setAcctWarningCount( rset.getInt("warning_token_count") );
    run.setAcctInfoCount( rset.getInt("info_token_count") );
    run.setAcctUnknownCount( rset.getInt("unknown_token_count") );

    return run;
  }
}
