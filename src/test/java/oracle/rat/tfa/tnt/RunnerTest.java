/*
 * Tests Runner against an in-memory H2 database in Oracle mode. It checks that a configured
 * query's rows are printed comma-separated, and the error messages for a missing config, a worker
 * class of the wrong type, a missing database url and a failing query.
 */
package oracle.rat.tfa.tnt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.Test;

public class RunnerTest {

    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes, so
     * the table created here is still there for the connection Runner opens.
     */
    static final String URL = "jdbc:h2:mem:runner;MODE=Oracle;DB_CLOSE_DELAY=-1";

    /**
     * Writes the text to a new temporary properties file; AutoSRTest uses it too.
     */
    public static File config(String text) throws Exception {
        File file = File.createTempFile("runner", ".properties");
        Files.write(file.toPath(), text.getBytes());
        return file;
    }

    @Test
    public void runsTheConfiguredQueryAndPrintsItsRows() throws Exception {
        Connection c = DriverManager.getConnection(URL);
        c.createStatement().execute("create table hosts(name varchar(20), port number(5))");
        c.createStatement().execute("insert into hosts values('alpha', 22), ('beta', 80)");
        File file = config("Database.URL=" + URL + "\nquery=select name, port from hosts order by name\n");
        String out = TesterTest.run(new Runner(), 0, "-q", "-v", "-c", file.getPath());
        // With -v the worker class is printed before the rows; no worker is configured, so
        // QueryWorker is the one that runs.
        assertTrue(out, out.contains("worker: oracle.rat.tfa.tnt.QueryWorker\nalpha, 22\nbeta, 80\n"));
        assertTrue(out, out.contains("query: select name, port from hosts order by name"));
        c.close();
    }

    @Test
    public void configurationAndWorkerErrors() throws Exception {
        assertEquals(Runner.ERROR_CONFIG_REQUIRED + "\n", TesterTest.run(new Runner(), 1, "-q"));
        // String is not a worker type, so loading it ends in a ClassCastException.
        String out = TesterTest.run(new Runner(), 1, "-q", "-c", config("worker=java.lang.String\n").getPath());
        assertTrue(out, out.startsWith("Error, worker java.lang.String is invalid, exception: java.lang.ClassCastException"));
        // No database.url is set, so DatabaseUtils reports the missing url under the prefix
        // database.
        out = TesterTest.run(new Runner(), 1, "-q", "-c", config("query=select 1 from dual\n").getPath());
        assertTrue(out, out.contains("No database url is configured for database"));
        out = TesterTest.run(new Runner(), 1, "-q", "-c", config("database.url=" + URL + "\nquery=select nope from dual\n").getPath());
        assertTrue(out, out.contains("occurred when querying: query"));
    }
}
