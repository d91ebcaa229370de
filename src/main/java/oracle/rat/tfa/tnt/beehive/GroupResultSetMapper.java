package oracle.rat.tfa.tnt.beehive;

import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.rat.tfa.tnt.util.iResultSetMapper;

/**
 * Maps the first column of a row to the id of a Group.
 */
public class GroupResultSetMapper implements iResultSetMapper
{
  public Object mapRow(ResultSet rs, int rowNum) throws SQLException
  {
    // Only column 1 is read, as the id; the name stays unset.
    return new Group(rs.getString(1));
  }
}
