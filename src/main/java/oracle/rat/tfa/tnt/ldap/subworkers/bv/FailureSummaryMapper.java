/*
 * Maps each row of a failure summary query into a FailureSummary. A NULL fail_count comes back
 * from getLong as 0, not as the summary's -1 default.
 */
package oracle.rat.tfa.tnt.ldap.subworkers.bv;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class FailureSummaryMapper implements RowMapper
{
  public Object mapRow(ResultSet rset, int rowNum)
    throws SQLException
  {
    FailureSummary summary = new FailureSummary();

    summary.setFailCode( rset.getString("fail_code") );
    summary.setDescription( rset.getString("description") );
    summary.setFailCount( rset.getLong("fail_count") );

    return summary;
  }
}
