/*
 * Turns one row of a workspace quota query into a new Workspace, reading the name, usage, soft
 * quota and hard quota by column position 1 to 4. Role, role type, EID and identifier stay null on
 * the result.
 */
package oracle.rat.tfa.tnt.beehive;

import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.rat.tfa.tnt.util.iResultSetMapper;

public class WorkspaceQuotaResultSetMapper implements iResultSetMapper
{
	public Object mapRow( ResultSet rs, int rowNum )
	throws SQLException
	{
		Workspace       result = null;

		result = new Workspace();

			// 1> name
		result.setName(rs.getString(1));

			// 2> usage
		result.setWorkspaceUsage(rs.getString(2));
			// 3> soft quota
		result.setSoftQuota(rs.getString(3));
			// 4> hard quota
		result.setHardQuota(rs.getString(4));


		return( result );
	}
}
