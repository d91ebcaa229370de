/*
 * Maps a result-set row to a Folder by position: name, message count, size, source, visibility and
 * container type come from columns 1 to 6. A SQL NULL count or size becomes 0 through getInt and
 * getDouble.
 */
package oracle.rat.tfa.tnt.beehive;

import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.rat.tfa.tnt.util.iResultSetMapper;

public class FolderResultSetMapper implements iResultSetMapper {

	@Override
	public Object mapRow(ResultSet rs, int rowId) throws SQLException {
		Folder folder = new Folder();
		folder.setFolderName(rs.getString(1));
		folder.setMessageCount(rs.getInt(2));
		folder.setFolderSize(rs.getDouble(3));
		folder.setSource(rs.getString(4));
		folder.setVisibility(rs.getString(5));
		folder.setContainerType(rs.getString(6));
		
		return folder;
	}

}
