package oracle.rat.tfa.tnt.util;

import java.sql.Connection;
import java.util.List;

/**
 * Queries run over a JDBC connection, see JdbcQuery.
 */
public interface iQuery {

	public List query(Connection connection, String query, String sqlId,
			iResultSetMapper mapper, boolean keepConnection);

	public List query(Connection connection, String query, long[] binds, String sqlId,
			iResultSetMapper mapper, boolean keepConnection);

	public List query(Connection connection, String query, String[] binds, String sqlId,
			iResultSetMapper mapper, boolean keepConnection);

	public String querySingleValue(Connection connection, String query, String[] binds, String sqlId);

	public String querySingleValue(Connection connection, String query, String[] binds, String sqlId,
			boolean keepConnection);

	public String[] queryMultipleValues(Connection connection, String query, String[] binds, String sqlId);

	public String[] queryMultipleValues(Connection connection, String query, String[] binds, String sqlId,
			boolean keepConnection);

	public void closeQuietly(Connection connection);
}
