package oracle.rat.tfa.tnt.util;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * Database access configured by properties under a prefix: <prefix>.url, <prefix>.username and
 * <prefix>.password. Connections keep auto-commit on.
 */
public class DatabaseUtils {

	/**
	 * Fails with an SQLException naming the missing key, e.g. "for database (database.url)"; a
	 * missing username or password is passed on as null.
	 */
	public static DataSource getDataSource(Properties props, String prefix) throws SQLException {
		String url = props.getProperty(prefix + ".url");
		if (url == null) {
			throw new SQLException("No database url is configured for " + prefix + " (" + prefix + ".url)");
		}
		// A DriverManagerDataSource opens a new connection on each getConnection, without pooling.
		return new DriverManagerDataSource(url, props.getProperty(prefix + ".username"),
				props.getProperty(prefix + ".password"));
	}

	/**
	 * Builds a new data source on each call, so no connection is shared between callers.
	 */
	public static Connection getConnectionPooledIfPossible(Properties props, String prefix) throws SQLException {
		return getDataSource(props, prefix).getConnection();
	}
}
