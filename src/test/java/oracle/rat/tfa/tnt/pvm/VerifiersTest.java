/*
 * Performs one complete batch run in setUp through Runner, using the example verifier and batch
 * properties rewritten to point at a directory and an H2 database built here. The run swaps in
 * pvm-ruleset.xml and adds an "hr" cache of departments. It then waits for the run's tasks before
 * any test queries the run tables. Each test reads the stored failures and their detail lines to
 * check one verifier's outcome. ann's data agrees everywhere, while bob's differs once for each
 * verifier.
 */
package oracle.rat.tfa.tnt.pvm;

import static oracle.rat.tfa.tnt.ldap.LDAPSearchWorkerTest.awaitTasks;
import static oracle.rat.tfa.tnt.ldap.LDAPSearchWorkerTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.text.SimpleDateFormat;
import java.util.Date;

import oracle.rat.tfa.tnt.Runner;
import oracle.rat.tfa.tnt.TesterTest;

import org.junit.BeforeClass;
import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldif.LDIFReader;

/**
 * One batch run (runner, LDAPSearchWorker and BatchVerifier with the shipped examples) whose rule
 * set, examples/pvm-ruleset.xml, names the four verifiers, on a directory and database made here:
 * ann passes every check, bob fails each one.
 */
public class VerifiersTest {

    static final String EXAMPLES = "src/main/resources/examples/";
    /**
     * The name "pvm" keeps this in-memory database apart from the other named test databases in
     * the same JVM.
     */
    static final String DB = "jdbc:h2:mem:pvm;MODE=Oracle;DB_CLOSE_DELAY=-1";
    static Connection db;

    /**
     * Temporary files need a prefix of at least three characters. "people", "verifier" and
     * "runner" all meet this.
     */
    static File write(String name, String text) throws Exception {
        File file = File.createTempFile(name, ".tmp");
        Files.write(file.toPath(), text.getBytes());
        return file;
    }

    @BeforeClass
    public static void batchRun() throws Exception {
        // adminTrackingDate is written in this format. ann's is today and bob's is 100 days back:
        // 100 * 86400000L = 8,640,000,000 ms. The long literal avoids int overflow, because the
        // product exceeds 2^31.
        SimpleDateFormat format = new SimpleDateFormat("dd-MMM-yyyy");
        // ann sits below l=US, has a manager and has orclStatus. bob sits directly under
        // ou=people, in the test.example.com mail domain, with no manager or status. These gaps
        // give bob's derived properties their unknown, test and invalid values.
        String ldif = "dn: dc=example,dc=com\nobjectClass: domain\ndc: example\n\n"
                + "dn: ou=people,dc=example,dc=com\nobjectClass: organizationalUnit\nou: people\n\n"
                + "dn: l=US,ou=people,dc=example,dc=com\nobjectClass: locality\nl: US\n\n"
                + "dn: uid=ann,l=US,ou=people,dc=example,dc=com\nobjectClass: inetOrgPerson\nuid: ann\ncn: Ann\nsn: Archer\n"
                + "mail: ann@example.com\nmanager: Carl\nemployeeType: Staff\norclIsEnabled: true\norclStatus: active\n"
                + "adminTrackingDate: " + format.format(new Date()) + "\nemployeeNumber: 1001\ndepartmentNumber: sales\norclObjectId: 101\n\n"
                + "dn: uid=bob,ou=people,dc=example,dc=com\nobjectClass: inetOrgPerson\nuid: bob\ncn: Bob\nsn: Baker\n"
                + "mail: bob@test.example.com\norclIsEnabled: true\nemployeeType: Staff\n"
                + "adminTrackingDate: " + format.format(new Date(System.currentTimeMillis() - 100 * 86400000L))
                + "\nemployeeNumber: 2001\ndepartmentNumber: hr\norclObjectId: 102\n";
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        config.addAdditionalBindCredentials("cn=Directory Manager", "secret");
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        config.setSchema(null);
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        // The true flag clears any existing entries before the import.
        server.importFromLDIF(true, new LDIFReader(write("people", ldif)));
        server.startListening();
        String ldapUrl = "ldap://127.0.0.1:" + server.getListenPort();

        db = DriverManager.getConnection(DB, "sa", "");
        db.createStatement().execute("runscript from 'src/main/resources/sql/verifier.sql'");
        db.createStatement().execute("runscript from 'src/main/resources/sql/folders.sql'");
        db.createStatement().execute("runscript from 'src/main/resources/sql/people.sql'");
        // bob's department differs only in the table the cache is loaded from
        db.createStatement().execute("insert into people values ('ann@example.com', '1001', 'sales'), ('bob@test.example.com', '2000', 'hr');"
                + "insert into departments values ('ann@example.com', 'sales'), ('bob@test.example.com', 'sales');"
                + "insert into email_folders values (101, '/ann/INBOX')");

        // the shipped examples, pointed at this directory and database, searching below ou=people
        File verifier = write("verifier", new String(Files.readAllBytes(Paths.get(EXAMPLES + "verifier.properties")))
                .replace("ldap://127.0.0.1:10389", ldapUrl).replace("scope=one", "scope=sub").replace("jdbc:h2:./verifier;MODE=Oracle;DB_CLOSE_DELAY=-1", DB));
        // Applies the same endpoint and scope changes as above, points the run at the rewritten
        // verifier file and at pvm-ruleset.xml, and appends an "hr" cache. Its query "dept" maps
        // each mail to a department.
        String run = new String(Files.readAllBytes(Paths.get(EXAMPLES + "batchverifier.properties")))
                .replace("ldap://127.0.0.1:10389", ldapUrl)
                .replace("ldap.scope=one", "ldap.scope=sub")
                .replace(EXAMPLES + "verifier.properties", verifier.getPath())
                .replace(EXAMPLES + "ruleset.xml", EXAMPLES + "pvm-ruleset.xml")
                .replace("jdbc:h2:./verifier;MODE=Oracle;DB_CLOSE_DELAY=-1", DB)
                + "hr.url=" + DB + "\nhr.username=sa\nhr.password=\n"
                + "cache.databases=hr\ncache.queries=dept\ndept.cachequery=select mail, department from departments\n";
        // Expects exit status 0 from a quiet run with this config.
        TesterTest.run(new Runner(), 0, "-q", "-c", write("runner", run).getPath());
        // Called before any test reads the run tables.
        awaitTasks(db);
    }

    /**
     * Joins two result sets for the given code. The first is the token and fail level; the second
     * is each detail label and text in line-number order. The code is pasted into the SQL, so it
     * must be a plain literal such as "FAIL-0011".
     */
    static String failure(String code) throws Exception {
        return rows(db, "select t.token, f.fail_level from verifier_run_failures f join verifier_run_tasks t"
                + " on t.run_id = f.run_id and t.task_id = f.task_id where f.fail_code = '" + code + "'")
                + rows(db, "select d.error_label, d.error_text from verifier_run_failure_details d join verifier_run_failures f"
                + " on f.run_id = d.run_id and f.task_id = d.task_id and f.fail_id = d.fail_id where f.fail_code = '" + code
                + "' order by d.line_number");
    }

    @Test
    public void deriveBasePropertiesStoresTheTokenPropertiesWithTheTask() throws Exception {
        // Rows are ordered by token and then property name, so ann's four properties come before
        // bob's.
        assertEquals("ann@example.com ldap_dn_l us\nann@example.com ldap_employeetype staff\nann@example.com ldap_manager carl\n"
                + "ann@example.com ldap_status enabled\nbob@test.example.com ldap_dn_l unknown\nbob@test.example.com ldap_employeetype test\n"
                + "bob@test.example.com ldap_manager unknown\nbob@test.example.com ldap_status invalid\n",
                rows(db, "select t.token, p.property_name, p.property_value from verifier_run_task_properties p join verifier_run_tasks t"
                + " on t.run_id = p.run_id and t.task_id = p.task_id order by t.token, p.property_name"));
        // every check ran without an abort; only bob fails, once for each other verifier
        assertEquals("bob@test.example.com FAIL-0011\nbob@test.example.com FAIL-0012\nbob@test.example.com FAIL-0013\n"
                + "bob@test.example.com FAIL-0014\n", rows(db, "select t.token, f.fail_code from verifier_run_failures f join verifier_run_tasks t"
                + " on t.run_id = f.run_id and t.task_id = f.task_id order by t.token, f.fail_code"));
    }

    @Test
    public void attributeRecentDateFailsAnOldDate() throws Exception {
        String text = failure("FAIL-0011");
        assertTrue(text, text.startsWith("bob@test.example.com error\n"));
        // 100 days is the gap set for bob in the LDIF.
        assertTrue(text, text.contains("\ndetails date is 100 days ago\n"));
    }

    @Test
    public void databaseVerifierComparesWithTheQueryAndWithTheBatchCache() throws Exception {
        String text = failure("FAIL-0012");
        assertTrue(text, text.startsWith("bob@test.example.com error\n"));
        // The database check runs a query bound to bob's mail and compares against
        // people.employee_number (2000 against 2001). FAIL-0013 compares against the cached
        // department instead (sales against hr).
        assertTrue(text, text.contains("ldap attribute value \"2001\"\nproblem does not match\ndatabase value \"2000\"\n"
                + "SQL select employee_number from people where mail = ?\n"));
        assertTrue(text, text.contains("bind value (1) bob@test.example.com"));
        text = failure("FAIL-0013");
        assertTrue(text, text.contains("ldap attribute value \"hr\"\nproblem does not match\ndatabase value \"sales\"\n"));
    }

    @Test
    public void emailFolderVerifierFailsAMissingFolder() throws Exception {
        // (?m) makes ^ match at every line start, so the lines labelled Verify, Failure or
        // attribute are removed and only the token line and the details line are compared.
        assertEquals("bob@test.example.com error\ndetails Email folder \"/bob/INBOX\" missing for userid of \"102\", query returned 0 rows.\n",
                failure("FAIL-0014").replaceAll("(?m)^(Verify|Failure|attribute) .*\n", ""));
    }
}
