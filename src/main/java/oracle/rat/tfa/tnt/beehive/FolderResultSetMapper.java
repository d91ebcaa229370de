package oracle.rat.tfa.tnt.beehive;

import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.rat.tfa.tnt.util.iResultSetMapper;

public class FolderResultSetMapper implements iResultSetMapper {

	@Override
	public Object mapRow(ResultSet rs, int rowId) throws SQLException {
		// Columns by position: name, message count, size, source, visibility, container type.
		Folder msg = new Folder();
		msg.setFolderName(rs.getString(1));
		msg.setMessageCount(rs.getInt(2));
		msg.setFolderSize(rs.getDouble(3));
		msg.setSource(rs.getString(4));
		msg.setVisibility(rs.getString(5));
		msg.setContainerType(rs.getString(6));
		
		return msg;
	}

}
