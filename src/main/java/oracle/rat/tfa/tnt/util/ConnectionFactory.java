/*
 * Puts DatabaseUtils' static connection lookup behind iConnectionFactory, so each call opens a new
 * connection.
 */
package oracle.rat.tfa.tnt.util;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

public class ConnectionFactory implements iConnectionFactory {

	public Connection getPooledConnection(Properties props, String prefix) throws SQLException {
		return DatabaseUtils.getConnectionPooledIfPossible(props, prefix);
	}
}
