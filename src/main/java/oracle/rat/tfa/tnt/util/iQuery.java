/*
 * Declares plain, bound and single-value queries on a connection the caller supplies, each with an
 * sqlId and a keepConnection flag, and closeQuietly for releasing that connection.
 */
package oracle.rat.tfa.tnt.util;

import java.sql.Connection;
import java.util.List;

/**
 * The queries of JdbcQuery that its callers run through this interface.
 */
public interface iQuery {

	public List query(Connection connection, String query, String sqlId,
			iResultSetMapper mapper, boolean keepConnection);

	public List query(Connection connection, String query, String[] binds, String sqlId,
			iResultSetMapper mapper, boolean keepConnection);

	public String querySingleValue(Connection connection, String query, String[] binds, String sqlId,
			boolean keepConnection);

	public void closeQuietly(Connection connection);
}
