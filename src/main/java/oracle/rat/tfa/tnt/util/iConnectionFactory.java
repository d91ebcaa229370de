/*
 * Gives a connection configured by the <prefix>.url, .username and .password properties.
 */
package oracle.rat.tfa.tnt.util;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

public interface iConnectionFactory {

	public Connection getPooledConnection(Properties props, String prefix) throws SQLException;
}
