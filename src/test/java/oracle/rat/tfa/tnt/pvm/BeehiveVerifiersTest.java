/*
 * Runs the Beehive verifiers end to end through the same Verifier setup that verify builds. The
 * run uses an in-memory LDAP directory, an H2 database in Oracle mode, a temporary directory that
 * the beectl command reads and writes, and a GreenMail SMTP server. setUp starts these once and
 * points the shared example properties at their ports and URLs. Each test then writes beectl input
 * files, runs verify on a token, and checks the returned failure lines, the rows in the event
 * tables and the files beectl left behind. State is not reset between tests, so each test works on
 * its own groups, events or requests.
 */
package oracle.rat.tfa.tnt.pvm;

import static oracle.rat.tfa.tnt.ldap.LDAPSearchWorkerTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

import javax.mail.internet.MimeMessage;

import framework.ObjectRegister;
import oracle.rat.tfa.tnt.ldap.Failure;
import oracle.rat.tfa.tnt.ldap.LDAPConnection;
import oracle.rat.tfa.tnt.ldap.Results;
import oracle.rat.tfa.tnt.ldap.RuleSet;
import oracle.rat.tfa.tnt.ldap.Search;
import oracle.rat.tfa.tnt.ldap.Verifier;

import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/**
 * The Beehive verifiers, run by a Verifier as BatchTask builds it from the shipped examples
 * (beehive-ruleset.xml, beehive.properties, context.xml), against an in-memory directory, an H2
 * database made from sql/beehive.sql, the beectl stand-in and an SMTP server on loopback.
 */
public class BeehiveVerifiersTest {

    /**
     * Path prefix of the example files: beehive.properties, beehive-ruleset.xml and context.xml.
     */
    static final String EXAMPLES = "src/main/resources/examples/";
    /**
     * Named in-memory database kept alive by DB_CLOSE_DELAY=-1 even when connections close. The
     * verifier's own connections through beegroup.url, bhdb.url and batch.verifier.url therefore
     * see the tables and rows that setUp creates on this connection.
     */
    static final String DB = "jdbc:h2:mem:beehive;MODE=Oracle;DB_CLOSE_DELAY=-1";
    /**
     * Suffix that turns cn=grpN into the full group DN. The same DN form is the key stored in
     * beegroup_provisioning_events.
     */
    static final String GROUPS = ",cn=groups,dc=example,dc=com";
    /**
     * Shared fixtures built once by setUp. Tests change them as they run, for example the rename
     * rewrites grp4 and grp5, so later assertions must not rely on the original values.
     */
    static InMemoryDirectoryServer directory;
    static Connection db;
    static File beectl;
    static GreenMail mail;
    /**
     * The example beehive.properties after setUp has overridden every endpoint. idSearch copies it
     * rather than changing it.
     */
    static Properties props = new Properties();

    @BeforeClass
    public static void setUp() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        config.addAdditionalBindCredentials("cn=Directory Manager", "secret");
        // A null schema turns off schema checking, so orcl* attributes and the orclgroup object
        // class can be added without definitions.
        config.setSchema(null);
        // Port 0 lets the listener take a free loopback port, which is read back with
        // getListenPort once listening.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        directory = new InMemoryDirectoryServer(config);
        // Parents are added before children, because the in-memory server rejects an entry whose
        // parent is missing.
        directory.add("dn: dc=example,dc=com", "objectClass: domain");
        directory.add("dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit");
        directory.add("dn: cn=groups,dc=example,dc=com", "objectClass: container");
        // ann is the only person entry and is enabled for Beehive. grp1 names her as manager, grp2
        // is restricted, and grp4 and grp5 refer to dana's old DN, which the rename test changes.
        directory.add("dn: uid=ann,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "mail: ann@example.com",
                "orclisenabled: true", "orclstatus: active", "orclbeehiveuserstatus: true");
        directory.add("dn: cn=grp1" + GROUPS, "objectClass: orclgroup", "cn: grp1", "orclgroupmanager: uid=ann,ou=people,dc=example,dc=com");
        directory.add("dn: cn=grp2" + GROUPS, "objectClass: orclgroup", "cn: grp2", "businesscategory: restricted");
        directory.add("dn: cn=grp4" + GROUPS, "objectClass: orclgroup", "cn: grp4", "uniquemember: uid=dana,ou=people,dc=example,dc=com");
        directory.add("dn: cn=grp5" + GROUPS, "objectClass: orclgroup", "cn: grp5", "owner: uid=dana,ou=people,dc=example,dc=com");
        // Must come before getListenPort is used when the properties are built.
        directory.startListening();

        db = DriverManager.getConnection(DB, "sa", "");
        // Creates the Beehive tables that the verifiers read and update.
        db.createStatement().execute("runscript from 'src/main/resources/sql/beehive.sql'");
        // group events a day old; grp4 has one from before the rename
        String[][] events = {{"grp1", "MODIFY"}, {"grp2", "MODIFY"}, {"grp3", "DELETE"}, {"grp6", "DELETE"}, {"grp4", "MODIFY"}};
        // Each event row holds the group DN, the event type, a time one day back, status
        // 'modified', verified count 0 and source 'test'. grp3 and grp6 get DELETE events but have
        // no directory entry.
        for (int i = 0; i < events.length; i++) {
            sql("insert into beegroup_provisioning_events values ('cn=" + events[i][0] + GROUPS + "', '" + events[i][1]
                    + "', sysdate - 1, 'modified', 0, 'test')");
        }
        sql("insert into bee_privileged_senders values ('grp1', 'ann@example.com'), ('grp2', 'old@example.com')");
        // In bee_groups, grp3 carries 'M' and grp6 carries null. The delete test expects grp3 to
        // count as marked for delete and grp6 not to.
        sql("insert into bee_groups values ('grp3', 'M'), ('grp6', null)");

        // SMTP only, on a free port at 127.0.0.1. The port is copied into mail.smtp.port so the
        // quota processor's mail reaches this server.
        mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        mail.start();
        // Root for all beectl data. write and read resolve their relative names against it.
        beectl = Files.createTempDirectory("beectl").toFile();
        props.load(new FileInputStream(EXAMPLES + "beehive.properties"));
        props.setProperty("ldap.1.url", "ldap://127.0.0.1:" + directory.getListenPort());
        props.setProperty("beegroup.url", DB);
        props.setProperty("bhdb.url", DB);
        props.setProperty("batch.verifier.url", DB);
        // Prefixes the configured beectl command with a BEECTL_DATA assignment, so the command
        // works under the temporary directory. The single quotes keep the path one shell word.
        props.setProperty("beehive.console.beectl", "BEECTL_DATA='" + beectl + "' " + props.getProperty("beehive.console.beectl"));
        props.setProperty("mail.smtp.port", Integer.toString(mail.getSmtp().getPort()));
        // Points ObjectRegister at the example context.xml before any verifier is built.
        ObjectRegister.setContextFilename(EXAMPLES + "context.xml");
    }

    static void sql(String statement) throws Exception {
        db.createStatement().execute(statement);
    }

    /**
     * Creates missing parent directories, so names such as "aces/grup=grp1" create the aces
     * folder. A group DN contains commas but no slash, so it becomes one file name.
     */
    static void write(String file, String text) throws Exception {
        new File(beectl, file).getParentFile().mkdirs();
        Files.write(new File(beectl, file).toPath(), text.getBytes());
    }

    /**
     * Decodes with the default charset, the same one write uses in getBytes.
     */
    static String read(String file) throws Exception {
        return new String(Files.readAllBytes(new File(beectl, file).toPath()));
    }

    /** Verifies the token as a BatchTask does; returns the failures, one "level text" a line. */
    static String verify(Properties verifierProps, String token) throws Exception {
        Verifier verifier = new Verifier();
        verifier.setSearches(Search.getSearches(verifierProps, "beehive.properties"));
        verifier.setRuleSet(RuleSet.load("src/main/resources/ldap/ruleset-rules.xml", EXAMPLES + "beehive-ruleset.xml"));
        verifier.setConnections(LDAPConnection.getConnections(verifierProps, "beehive.properties"));
        verifier.setProperties(verifierProps);
        assertTrue(verifier.openConnections());
        verifier.verifyToken(token);
        Results results = verifier.getResults();
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < results.getFailures().size(); i++) {
            Failure failure = (Failure) results.getFailures().get(i);
            text.append(failure.getLevel()).append(" ").append(failure.getBaseFailure()).append("\n");
        }
        return text.toString();
    }

    /** The example properties with the search for event or request ids of the not-found verifier pvm. */
    static Properties idSearch(String rulename, String pvm) {
        // Copying into a new Properties leaves the shared props unchanged for the other tests.
        Properties p = new Properties();
        p.putAll(props);
        p.setProperty("verifier.search.1.rulename", rulename);
        // Prefix, token and suffix form the DN searched for, e.g. rulename "event" and token "1"
        // give cn=event-1,dc=example,dc=com. No such entry exists here, so the not-found pvm class
        // named below handles the token.
        p.setProperty("verifier.search.1.prefix", "cn=" + rulename + "-");
        p.setProperty("verifier.search.1.suffix", ",dc=example,dc=com");
        p.setProperty("verifier.search.1.notfound", "pvm=oracle.rat.tfa.tnt.pvm." + pvm);
        return p;
    }

    @Test
    public void groupModifiedValidatesAnInSyncGroupAndMarksOneThatStaysOutOfSync() throws Exception {
        // grp1's directory and Beehive member lists match, so validation reports no differences.
        write("directory/cn=grp1" + GROUPS, "ann@example.com\n");
        write("groups/cn=grp1" + GROUPS, "ann@example.com\n");
        // bob has no Beehive account, so the commit cannot add him
        write("directory/cn=grp2" + GROUPS, "bob@example.com\n");
        // Beehive accounts known to beectl. bob is not listed, so grp2 cannot be brought into
        // line.
        write("users", "ann@example.com\n");
        assertEquals("6 INFO-0107: Group checked using validate_directory_entry: There are no differences\n", verify(props, "cn=grp1"));
        assertEquals("6 INFO-0109: Group checked using validate_directory_entry with --commit: Differences found, retry count: 1\n",
                verify(props, "cn=grp2"));
        // After one failed commit, grp2 has status attempt-1 and count 1, while grp1 is validated
        // with its count left at 0. The filter < 'cn=grp3' keeps only these two groups.
        assertEquals("cn=grp1" + GROUPS + " validated 0\ncn=grp2" + GROUPS + " validation-failed-attempt-1 1\n",
                rows(db, "select group_name, verifier_status, verified_count from beegroup_provisioning_events where group_name < 'cn=grp3' order by 1"));
        // stored counts up to the retry threshold (3) are retried; past it the group is given up
        sql("update beegroup_provisioning_events set verified_count = 4 where group_name = 'cn=grp2" + GROUPS + "'");
        // A stored count of 4 is above 3, so no retry is made and the status becomes final with
        // the count left at 4.
        assertEquals("1 FAIL-0110: Group checked using validate_directory_entry with --commit: Differences found, unable to resolve\n",
                verify(props, "cn=grp2"));
        assertEquals("validation-failed-final 4\n",
                rows(db, "select verifier_status, verified_count from beegroup_provisioning_events where group_name = 'cn=grp2" + GROUPS + "'"));
        // privileged senders: ann stays; old@example.com, no manager of grp2, has no ACE left to delete (a failure
        // that is accepted); restricted grp2 takes all users' access away
        assertEquals("grup=all_users SEND\n", read("aces/grup=grp1"));
        assertEquals("grup=all_users -SEND\n", read("aces/grup=grp2"));
    }

    @Test
    public void groupModifiedKeepsAGroupNameWithASpaceOneBeectlArgument() throws Exception {
        // The space in "grp7 sales" checks that the group name reaches beectl as a single
        // argument. The ACE file named with the space proves it.
        directory.add("dn: cn=grp7 sales" + GROUPS, "objectClass: orclgroup", "cn: grp7 sales",
                "orclgroupmanager: uid=ann,ou=people,dc=example,dc=com");
        sql("insert into beegroup_provisioning_events values ('cn=grp7 sales" + GROUPS + "', 'MODIFY', sysdate - 1, 'modified', 0, 'test')");
        write("directory/cn=grp7 sales" + GROUPS, "ann@example.com\n");
        write("groups/cn=grp7 sales" + GROUPS, "ann@example.com\n");
        assertEquals("6 INFO-0107: Group checked using validate_directory_entry: There are no differences\n", verify(props, "cn=grp7 sales"));
        // ann, as manager, gets her own SEND entry next to the all_users one.
        assertEquals("user=ann@example.com SEND\ngrup=all_users SEND\n", read("aces/grup=grp7 sales"));
    }

    @Test
    public void groupDeletedValidatesAGroupMarkedForDelete() throws Exception {
        // grp3 is marked 'M' in bee_groups, so it passes and its event becomes validated. grp6 has
        // null, so it fails and its event stays 'modified'.
        assertEquals("6 INFO-0124: Group is marked for delete in Beehive\n", verify(props, "cn=grp3"));
        assertEquals("1 FAIL-0122: Group is not marked for delete in Beehive\n", verify(props, "cn=grp6"));
        assertEquals("validated\nmodified\n", rows(db, "select verifier_status from beegroup_provisioning_events"
                + " where group_name in ('cn=grp3" + GROUPS + "', 'cn=grp6" + GROUPS + "') order by group_name"));
    }

    @Test
    public void provisioningCompletesACreateAndARenameEvent() throws Exception {
        // The accounts for the create event's address and the rename target, with EIDs eid-1 and
        // eid-2.
        sql("insert into bee_accounts values ('carl@example.com', 'eid-1', null), ('dana.new@example.com', 'eid-2', null)");
        // Event 1 creates carl. Event 2 renames dana to dana.new and carries both base DNs, which
        // drive the rewrite of group references.
        sql("insert into account_provisioning_events (event_id, email, event_time, event_type, post_processing_status, post_processing_count,"
                + " old_email, account_eid, remove_alias_count, base_dn, old_base_dn) values"
                + " (1, 'carl@example.com', sysdate, 'create', 'pending', 0, null, null, 0, null, null),"
                + " (2, 'dana.new@example.com', sysdate, 'rename', 'pending', 0, 'dana@example.com', 'eid-2', 0,"
                + " 'uid=dana.new,ou=people,dc=example,dc=com', 'uid=dana,ou=people,dc=example,dc=com')");
        // Links rename event 2 to grp4, whose uniquemember holds dana's old DN.
        sql("insert into account_prov_related_groups values (2, 'cn=grp4" + GROUPS + "')");
        Properties p = idSearch("event", "BeehiveProvisioningPostProcessor");
        assertEquals("6 INFO-0135: Post processing for create event completed successfully.\n", verify(p, "1"));
        // The create post-processing leaves carl's conference preferences in beectl's data.
        assertEquals("set Conference\nproperty Conference DefaultMode=audio\n", read("preferences/user=carl@example.com"));
        // The given SQL that completes a rename adds a bind to sysdate, which H2, the stand-in
        // database, cannot run: the rename is done but its event is not marked completed.
        verify(p, "2");
        // The old address is kept as a proxy on the renamed account.
        assertEquals("dana@example.com\n", read("proxies/user=dana.new@example.com"));
        assertEquals("1 completed null\n2 pending null\n",
                rows(db, "select event_id, post_processing_status, remove_alias_status from account_provisioning_events order by 1"));
        // the member and the owner reference now name the new DN; both groups get a fresh event
        assertEquals("uid=dana.new,ou=people,dc=example,dc=com", directory.getEntry("cn=grp4" + GROUPS).getAttributeValue("uniquemember"));
        assertEquals("uid=dana.new,ou=people,dc=example,dc=com", directory.getEntry("cn=grp5" + GROUPS).getAttributeValue("owner"));
        assertEquals("modified oracle.rat.tfa.tnt.ldap.GroupMemberRenamer\nmodified oracle.rat.tfa.tnt.ldap.GroupMemberRenamer\n",
                rows(db, "select verifier_status, event_source from beegroup_provisioning_events where group_name in ('cn=grp4" + GROUPS
                        + "', 'cn=grp5" + GROUPS + "')"));
    }

    @Test
    public void quotaProcessorProcessesAndEmailsARequestAndFailsOneForAMissingWorkspace() throws Exception {
        // Request 1 is a team workspace identified by wksp=team-one with 10 approved. Request 2 is
        // a personal workspace with no identifier.
        sql("insert into beehive_quota_requests (request_id, requester_email, manager_email, request_time, request_type, request_status,"
                + " previous_quota, quota_requested, workspace_name, quota_approved, workspace_type, workspace_identifier) values"
                + " (1, 'eve@example.com', 'mgr@example.com', sysdate, 'standard', 'approved-final', 5, 10, 'Team One', 10, 'team', 'wksp=team-one'),"
                + " (2, 'fay@example.com', 'mgr@example.com', sysdate, 'standard', 'approved', 1, 2, 'Fay', 2, 'personal', null)");
        // An empty file makes workspace team-one exist for beectl. No file exists for request 2,
        // which therefore fails.
        write("workspaces/wksp=team-one", "");
        Properties p = idSearch("request", "BeehiveQuotaProcessor");
        assertEquals("6 INFO-0152: Quota successfully updated\n", verify(p, "1"));
        // The approved quota of 10 is written in GB.
        assertEquals("quota 10 GB\n", read("workspaces/wksp=team-one"));
        assertEquals("5 WARN-0155: Quota unable to be updated, workspace does not exist\n", verify(p, "2"));
        assertEquals("1 processed\n2 failed\n", rows(db, "select request_id, request_status from beehive_quota_requests order by 1"));
        // Only processed requests send mail, so there is one message, addressed to requester eve,
        // with the configured subject and the workspace name in its body.
        MimeMessage[] messages = mail.getReceivedMessages();
        assertEquals(1, messages.length);
        assertEquals("eve@example.com", messages[0].getAllRecipients()[0].toString());
        assertEquals(p.getProperty("beehive.quota.processed.email.subject"), messages[0].getSubject());
        assertTrue(messages[0].getContent().toString().contains("Team One"));
    }
}
