/*
 * Checks JdbcQuery against an in-memory H2 database in Oracle mode: querySingleValue must return
 * the value when the bound key matches one row, and must throw NoDataFoundException or
 * TooManyRowsException, whose messages end with the given label, otherwise. A query naming an
 * unknown column must throw RuntimeSQLException ending with "querying: bad".
 */
package oracle.rat.tfa.tnt.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

import org.junit.Test;

public class JdbcQueryTest {

    @Test
    public void singleValueNeedsExactlyOneRow() throws Exception {
        Properties props = new Properties();
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so the table
        // built through setup is visible to the fresh connection each query takes.
        props.setProperty("db.url", "jdbc:h2:mem:jdbcquery;MODE=Oracle;DB_CLOSE_DELAY=-1");
        Connection setup = DatabaseUtils.getConnectionPooledIfPossible(props, "db");
        setup.createStatement().execute("create table t(k varchar(10), v varchar(10))");
        // Key a matches one row, b matches two and z matches none, giving the three cases below.
        setup.createStatement().execute("insert into t values('a', '1'), ('b', '2'), ('b', '3')");
        iQuery query = new JdbcQuery();
        String sql = "select v from t where k = ?";
        assertEquals("1", query.querySingleValue(DatabaseUtils.getConnectionPooledIfPossible(props, "db"), sql, new String[] {"a"}, "one", false));
        try {
            query.querySingleValue(DatabaseUtils.getConnectionPooledIfPossible(props, "db"), sql, new String[] {"z"}, "none", false);
            fail();
        } catch (NoDataFoundException e) {
            assertTrue(e.getMessage().endsWith("none"));
        }
        try {
            query.querySingleValue(DatabaseUtils.getConnectionPooledIfPossible(props, "db"), sql, new String[] {"b"}, "many", false);
            fail();
        } catch (TooManyRowsException e) {
            assertTrue(e.getMessage().endsWith("many"));
        }
        try {
            query.query(setup, "select nope from t", "bad", new StringResultSetMapper(), true);
            fail();
        } catch (RuntimeSQLException e) {
            assertTrue(e.getMessage().endsWith("querying: bad"));
        }
        setup.close();
    }
}
