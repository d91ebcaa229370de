/*
 * Turns one row of a workspace membership query into a new Workspace, reading name, role, role
 * type, EID and identifier by column position 1 to 5. Usage and quota fields stay null on the
 * result.
 */
package oracle.rat.tfa.tnt.beehive;

import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.rat.tfa.tnt.util.iResultSetMapper;

public class WorkspaceResultSetMapper implements iResultSetMapper
{
	public Object mapRow( ResultSet rs, int rowNum )
	throws SQLException
	{
		Workspace       result = null;

		result = new Workspace();

			// 1> name
		result.setName(rs.getString(1));
			// 2> role
		result.setRole(rs.getString(2));
			// 3> type
		result.setRoleType(rs.getString(3));
			// 4> EID
		result.setEID(rs.getString(4));

		// The fifth column is the workspace identifier, read as a string.
		result.setIdentifier( rs.getString(5));

		return( result );
	}
}
