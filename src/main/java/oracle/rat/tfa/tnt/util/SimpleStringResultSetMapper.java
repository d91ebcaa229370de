package oracle.rat.tfa.tnt.util;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Maps a row to its first column as a String.
 */
public class SimpleStringResultSetMapper implements iResultSetMapper {

	public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
		return rs.getString(1);
	}
}
