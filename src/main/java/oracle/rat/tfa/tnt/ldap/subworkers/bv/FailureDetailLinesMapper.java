/*
 * Turns one result row into a FailureDetailLine by copying its line number, label and text. Spring
 * calls mapRow once per row, and the row index is unused.
 */
package oracle.rat.tfa.tnt.ldap.subworkers.bv;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class FailureDetailLinesMapper implements RowMapper
{
  public Object mapRow(ResultSet rset, int ignored)
    throws SQLException
  {
    FailureDetailLine line = new FailureDetailLine();

    line.setLineNumber( rset.getLong("line_number") );
    line.setLabel( rset.getString("error_label") );
    line.setText( rset.getString("error_text") );

    return line;
  }
}
