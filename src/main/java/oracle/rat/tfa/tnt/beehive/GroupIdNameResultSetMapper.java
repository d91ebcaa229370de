package oracle.rat.tfa.tnt.beehive;

import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.rat.tfa.tnt.util.iResultSetMapper;

/**
 * Group ResultSet mapper that only sets the id and name attributes for a Group object.
 */
public class GroupIdNameResultSetMapper implements iResultSetMapper
{
  /* (non-Javadoc)
   * @see oracle.rat.tfa.tnt.util.iResultSetMapper#mapRow(java.sql.ResultSet, int)
   */
  public Object mapRow(ResultSet rs, int rnum) throws SQLException
  {
    // Column 1 is the group id and column 2 its name; no other column is read.
    Group group = new Group(rs.getString(1));
    group.setName(rs.getString(2));
    return group;
  }
}
