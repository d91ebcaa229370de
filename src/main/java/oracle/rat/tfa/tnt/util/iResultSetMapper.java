package oracle.rat.tfa.tnt.util;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Maps the current row of a result set to an object.
 */
public interface iResultSetMapper {

	public Object mapRow(ResultSet rs, int rowNum) throws SQLException;
}
