/*
 * Builds one FailureDetail from each result row by copying the run, task and fail ids, the token,
 * the level, the failure text, and the account type and status. Spring calls mapRow once per row,
 * and the row index is unused. getLong gives 0 for a NULL id.
 */
package oracle.rat.tfa.tnt.ldap.subworkers.bv;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class FailureDetailMapper implements RowMapper
{
  public Object mapRow(ResultSet rset, int ignored)
    throws SQLException
  {
    FailureDetail detail = new FailureDetail();

    detail.setRunId( rset.getLong("run_id") );
    detail.setTaskId( rset.getLong("task_id") );
    detail.setFailId( rset.getLong("fail_id") );
    detail.setToken( rset.getString("token") );
    detail.setLevel( rset.getString("fail_level") );
    detail.setFailure( rset.getString("failure") );
    detail.setAcctType( rset.getString("acct_type") );
    detail.setAcctStatus( rset.getString("acct_status") );
    return detail;
  }
}
