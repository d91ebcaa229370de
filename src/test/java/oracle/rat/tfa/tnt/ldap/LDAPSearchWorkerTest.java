/*
 * Integration tests for the LDAP verification run. A class-level setup starts an UnboundID
 * in-memory directory on a loopback port and an H2 in-memory database built from verifier.sql.
 * config and read rewrite the example properties so they point at both, and run launches Runner
 * in-process. Verification continues on other threads after Runner returns, so awaitTasks polls
 * both thread stacks and the runs table before the tests read rows. One test assembles a Verifier
 * by hand to check failure levels, and another checks that broken ruleset settings stop the run
 * before any row is written.
 */
package oracle.rat.tfa.tnt.ldap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.StringReader;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import oracle.rat.tfa.tnt.Runner;
import oracle.rat.tfa.tnt.RunnerTest;
import oracle.rat.tfa.tnt.TesterTest;
import oracle.rat.tfa.tnt.ldap.subworkers.bv.BatchTask;

import org.junit.BeforeClass;
import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/**
 * Runner with LDAPSearchWorker and BatchVerifier on the shipped examples, against an in-memory
 * directory loaded from examples/people.ldif (the test adds erin below ou=staff, a second base) and an
 * H2 database made from sql/verifier.sql.
 */
public class LDAPSearchWorkerTest {

    /**
     * Relative paths, so the tests assume the project root as the working directory.
     */
    static final String EXAMPLES = "src/main/resources/examples/";
    /**
     * DB_CLOSE_DELAY=-1 keeps this named in-memory database alive between connections, so rows the
     * run writes stay visible through db.
     */
    static final String DB = "jdbc:h2:mem:bv;MODE=Oracle;DB_CLOSE_DELAY=-1";
    static Connection db;
    static String ldapUrl;

    @BeforeClass
    public static void directoryAndDatabase() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        config.addAdditionalBindCredentials("cn=Directory Manager", "secret");
        // Port 0 lets the listener choose a free port, and ldapUrl below is built from the port
        // actually bound.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        server.importFromLDIF(true, EXAMPLES + "people.ldif");
        server.add("dn: ou=staff,dc=example,dc=com", "objectClass: organizationalUnit", "ou: staff");
        server.add("dn: uid=erin,ou=staff,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: erin", "cn: Erin Eady",
                "sn: Eady", "mail: erin@example.com");
        server.startListening();
        ldapUrl = "ldap://127.0.0.1:" + server.getListenPort();
        db = DriverManager.getConnection(DB, "sa", "");
        // The schema is created once per class, so rows from every test in this class share the
        // same tables.
        db.createStatement().execute("runscript from 'src/main/resources/sql/verifier.sql'");
    }

    /** The shipped runner configuration, pointed at the test's directory and database. */
    static String config(String runType) throws Exception {
        // The verifier properties are copied to a temporary file, which read has already rewritten
        // with the test directory URL. The batch configuration is redirected to that copy, gets
        // the given run type so rows can be told apart, and has its file-based H2 URL swapped for
        // the in-memory one.
        File verifier = File.createTempFile("verifier", ".properties");
        Files.write(verifier.toPath(), read(EXAMPLES + "verifier.properties").getBytes());
        return read(EXAMPLES + "batchverifier.properties")
                .replace(EXAMPLES + "verifier.properties", verifier.getPath())
                .replace("runtype=example", "runtype=" + runType)
                .replace("jdbc:h2:./verifier;MODE=Oracle;DB_CLOSE_DELAY=-1", DB);
    }

    static String read(String file) throws Exception {
        // Every read replaces the example URL with ldapUrl, so it gives correct results only after
        // the class setup has set that field.
        return new String(Files.readAllBytes(Paths.get(file))).replace("ldap://127.0.0.1:10389", ldapUrl);
    }

    static String run(int expectedExit, String config) throws Exception {
        return TesterTest.run(new Runner(), expectedExit, "-q", "-c", RunnerTest.config(config).getPath());
    }

    /** The rows of the query, their columns separated by a space, one a line. */
    public static String rows(Connection db, String sql) throws Exception {
        StringBuffer text = new StringBuffer();
        ResultSet rs = db.createStatement().executeQuery(sql);
        while (rs.next()) {
            // Columns are numbered from 1. A null column is appended as the text "null".
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                text.append(i > 1 ? " " : "").append(rs.getString(i));
            }
            text.append("\n");
        }
        return text.toString();
    }

    /** finish only queues the tasks: waits until every token is saved and no BatchTask runs. */
    public static void awaitTasks(Connection db) throws Exception {
        // At most 300 polls 100 ms apart, about 30 seconds, before the test is failed.
        for (int i = 0; i < 300; i++) {
            boolean running = false;
            // Any frame of BatchTask in any live thread counts as a running task.
            for (Iterator t = Thread.getAllStackTraces().values().iterator(); t.hasNext();) {
                StackTraceElement[] frames = (StackTraceElement[]) t.next();
                for (int f = 0; f < frames.length; f++) {
                    running |= frames[f].getClassName().equals(BatchTask.class.getName());
                }
            }
            // The equality with "0\n" holds only when verifier_runs has exactly one row with all
            // found entries verified. The broken-run test adds no row, which it asserts.
            if (!running && rows(db, "select found_entry_count - verified_entry_count from verifier_runs").equals("0\n")) {
                return;
            }
            Thread.sleep(100);
        }
        fail("verification tasks did not finish");
    }

    @Test
    public void recordsTheRunItsTasksAndTheFailuresOfTheBadEntries() throws Exception {
        String bases = "ou=people,dc=example,dc=com~ou=staff,dc=example,dc=com";
        // The two search bases are joined with "~" in the single ldap.base value.
        String out = run(0, config("example").replace("ldap.base=ou=people,dc=example,dc=com", "ldap.base=" + bases));
        assertTrue(out, out.contains("table VERIFIER_RUNS.RUN_ID: 1"));
        awaitTasks(db);
        // All five found entries are verified. The errors come from two tokens and the warning
        // from one, matching the per-task counts below.
        assertEquals("example " + bases + " 5 5 2 1 2 1\n", rows(db, "select run_type, search_base, found_entry_count,"
                + " verified_entry_count, error_count, warning_count, error_token_count, warning_token_count from verifier_runs"));
        // ann passes, bob's mail is bad, carl the contractor is not checked for a manager, dave's manager is missing;
        // erin, found below the second base, is not below the verifier's search base
        assertEquals("ann@example.com 0 0\nbob@example 1 0\ncarl@example.com 0 0\ndave@example.com 0 1\nerin@example.com 1 0\n",
                rows(db, "select token, error_count, warning_count from verifier_run_tasks order by token"));
        // Each failing token has one failure row, joined to its task through both run_id and
        // task_id.
        assertEquals("bob@example error FAIL-0001\ndave@example.com warn FAIL-0002\nerin@example.com error UNKNOWN\n", rows(db, "select t.token, f.fail_level, f.fail_code"
                + " from verifier_run_failures f join verifier_run_tasks t on t.run_id = f.run_id and t.task_id = f.task_id order by t.token"));
        // Only details labelled 'value' are read, sorted by text.
        String details = rows(db, "select error_text from verifier_run_failure_details where error_label = 'value' order by error_text");
        assertTrue(details, details.startsWith("bob@example does not match case insensitive regex"));
        assertTrue(details, details.contains("uid=nobody,ou=people,dc=example,dc=com not found on example directory"));
    }

    @Test
    public void aRuleVerifyingAnotherTokenMatchesThatTokenAtItsConsistencyLevel() throws Exception {
        File ruleset = File.createTempFile("ruleset", ".xml");
        // A one-rule ruleset whose mail rule sits at consistency level and refers to $token.
        Files.write(ruleset.toPath(), ("<ruleset><entry-rule id=\"person\" description=\"person entry\" attributelist=\"mail\">"
                + "<attribute-rule id=\"mail\" level=\"consistency\" notmatchfirst=\"$token\" failDescription=\"FAIL-0009 mail is the token\"/>"
                + "</entry-rule></ruleset>").getBytes());
        Properties props = new Properties();
        props.load(new StringReader(read(EXAMPLES + "verifier.properties")));
        Verifier verifier = new Verifier();
        // The verifier is wired by hand in the order searches, rule set, connections, properties,
        // with the rule set loaded from the ruleset-rules file and the test ruleset.
        verifier.setSearches(Search.getSearches(props, "verifier.properties"));
        verifier.setRuleSet(RuleSet.load("src/main/resources/ldap/ruleset-rules.xml", ruleset.getPath()));
        verifier.setConnections(LDAPConnection.getConnections(props, "verifier.properties"));
        verifier.setProperties(props);
        String[] tokens = { "ann@example.com", "carl@example.com" };
        for (int i = 0; i < tokens.length; i++) {
            // Connections are opened before each token, and a false result fails the test.
            assertTrue(verifier.openConnections());
            verifier.verifyToken(tokens[i]);
        }
        List failures = verifier.getResults().getFailures();
        // Each of the two tokens yields one failure, and every failure carries the consistency
        // level.
        assertEquals(2, failures.size());
        for (int i = 0; i < failures.size(); i++) {
            assertEquals(AttributeRule.CONSISTENCY_LEVEL, ((Failure) failures.get(i)).getLevel());
        }
    }

    @Test
    public void aMissingFileOrAnUnparsableRuleSetFailsInit() throws Exception {
        // Dropping the ruleset.filename line makes init report the missing file, with exit code 1.
        String out = run(1, config("broken").replaceAll("ruleset.filename=.*\n", ""));
        assertTrue(out, out.contains("Error, the file named by property ruleset.filename does not exist"));
        File ruleset = File.createTempFile("ruleset", ".xml");
        // An unclosed entry-rule makes the ruleset unparsable, and the run stops with a
        // SAXParseException.
        Files.write(ruleset.toPath(), "<ruleset><entry-rule id=\"person\">".getBytes());
        out = run(1, config("broken").replace(EXAMPLES + "ruleset.xml", ruleset.getPath()));
        assertTrue(out, out.contains("SAXParseException"));
        // Neither broken run leaves a verifier_runs row, so the init failures happen before the
        // run is recorded.
        assertEquals("0\n", rows(db, "select count(*) from verifier_runs where run_type = 'broken'"));
    }
}
