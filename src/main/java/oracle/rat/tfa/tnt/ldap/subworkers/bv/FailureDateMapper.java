/*
 * Maps each result row to its failure_since_time timestamp, giving null where that column is SQL
 * NULL.
 */
package oracle.rat.tfa.tnt.ldap.subworkers.bv;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class FailureDateMapper implements RowMapper {

  public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
    return rs.getTimestamp("failure_since_time");
  }

}
