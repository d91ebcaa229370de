package oracle.rat.tfa.tnt.util;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Maps a row to an ArrayList of its columns as Strings.
 */
public class StringResultSetMapper implements iResultSetMapper {

	public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
		ArrayList row = new ArrayList();
		int columns = rs.getMetaData().getColumnCount();
		for (int i = 1; i <= columns; i++) {
			row.add(rs.getString(i));
		}
		return row;
	}
}
