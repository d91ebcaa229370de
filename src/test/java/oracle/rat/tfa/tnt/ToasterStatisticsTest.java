/*
 * Runs Toaster with the OSWatcher and calendar activity processors on generated files, checking
 * the statistics summary, the list file and the counts recorded in a database. configure writes a
 * data file and a properties file for group g into one shared temporary directory. toast prepends
 * "-q -c <config> -g g" and squeezes space runs, so assertions do not depend on column alignment.
 * The calendar test creates an H2 in-memory database from recorder.sql before pointing the
 * configuration at it, then repeats the run with a database lacking the table and with no recorder
 * keys.
 */
package oracle.rat.tfa.tnt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Scanner;

import org.junit.Test;

/**
 * toaster with the OSWatcher and calendar activity processors, on files of the fileset types
 * oswatcher and activity, and the recorder of the calendar processor's counts.
 */
public class ToasterStatisticsTest {

    /**
     * One OSWatcher snapshot, whose format arguments fill in order: the minute digit, the users,
     * the 1-minute load, the running tasks, user CPU, kswapd CPU and dentry active objects. "%%"
     * yields a literal percent sign.
     */
    private static final String TOP = "top - 10:0%d:01 up 3:04,  %d users,  load average: %s, 0.20, 0.30\n"
        + "Tasks: 250 total,   %d running, 249 sleeping,   0 stopped,   0 zombie\n"
        + "Cpu(s): %s%%us,  1.1%%sy,  0.0%%ni, 91.5%%id,  0.2%%wa,  0.0%%hi,  0.1%%si,  0.0%%st\n"
        + "Mem:  74126016k total, 73000000k used,  1126016k free,   500000k buffers\n"
        + "Swap: 16777216k total,        0k used, 16777216k free, 60000000k cached\n\n"
        + "   91 root      20   0     0    0    0 S %s  0.0   1:02.03 [kswapd0]\n"
        + "slabinfo - version: 2.1\n# name  <active_objs> <num_objs> <objsize> <objperslab> <pagesperslab>\n"
        + "dentry   %d   1600    192   21    1\n";

    private static File dir;

    /** writes the file and a configuration of the group g reading it as the type given */
    private static String configure(String name, String type, String processor, String text, String more) throws Exception {
        // The directory is created lazily and shared by every configure call. A repeated name
        // overwrites both the data file and its properties.
        if (dir == null) {
            dir = Files.createTempDirectory("toaster-stats").toFile();
        }
        Files.write(new File(dir, name).toPath(), text.getBytes());
        File config = new File(dir, name + ".properties");
        // Backslashes are turned into forward slashes because a backslash in a properties file
        // starts an escape, which would mangle a Windows path.
        Files.write(config.toPath(), ("processor=oracle.rat.tfa.tnt.processors." + processor + "\ng.1.fileset.dir="
            + dir.getPath().replace("\\", "/") + "\ng.1.fileset.filename=" + name + "\ng.1.fileset.type=" + type + "\n" + more).getBytes());
        return config.getPath();
    }

    private static String toast(int exit, String config, String... args) throws Exception {
        String[] all = new String[args.length + 5];
        System.arraycopy(new String[] { "-q", "-c", config, "-g", "g" }, 0, all, 0, 5);
        System.arraycopy(args, 0, all, 5, args.length);
        // Collapsing space runs makes, for example, "top.users:   2   3" read "top.users: 2 3".
        return TesterTest.run(new Toaster(), exit, all).replaceAll(" +", " ");
    }

    @Test
    public void oswatcherSummarizesEachStatistic() throws Exception {
        // Three snapshots at 10:00, 10:05 and 10:10. For user CPU, the values 7.1, 55.0 and 20.0
        // give first 7.1, highest 55.0, lowest 7.1 and last 20.0, and the asserted lines follow
        // the same pattern.
        String config = configure("osw.dat", "oswatcher", "OSWatcherProcessor", "Linux OSWbb v7.3.3 mail1\n"
            + "zzz ***Mon Aug 22 10:00:00 MDT 2005\n" + String.format(TOP, 0, 2, "0.10", 1, "7.1", "0.0", 1200)
            + "zzz ***Mon Aug 22 10:05:00 MDT 2005\n" + String.format(TOP, 5, 3, "2.50", 4, "55.0", "12.5", 1500)
            + "zzz ***Mon Aug 22 10:10:00 MDT 2005\n" + String.format(TOP, 10, 1, "0.90", 2, "20.0", "3.0", 1100), "");
        String out = toast(0, config, "-d", "Aug 22");
        assertTrue(out, out.contains("total OSW recs: 3"));
        assertTrue(out, out.contains("statistic: first highest lowest last\n"));
        assertTrue(out, out.contains("top.cpu.util.us: 7.1% 55.0% 7.1% 20.0%\n"));
        assertTrue(out, out.contains("top.loadavg.last01min: 0.10 2.50 0.10 0.90\n"));
        assertTrue(out, out.contains("top.users: 2 3 1 1\n"));
        assertTrue(out, out.contains("top.tasks.running: 1 4 1 2\n"));
        assertTrue(out, out.contains("top.kswapd.cpu: 0.0% 12.5% 0.0% 3.0%\n"));
        assertTrue(out, out.contains("slabinfo.dentry.active_objs: 1200 1500 1100 1100\n"));
        assertTrue(out, out.contains("top.mem.total: 74126016k 74126016k 74126016k 74126016k\n"));
        // Memory total is constant yet printed, while swap used and nice CPU, which are zero in
        // every snapshot, appear only once -e is added.
        assertFalse(out, out.contains("top.swap.used") || out.contains("top.cpu.util.ni"));

        out = toast(0, config, "-d", "Aug 22", "-e");
        assertTrue(out, out.contains("top.swap.used: 0k 0k 0k 0k\n") && out.contains("top.cpu.util.ni: 0.0%"));
        String lst = new File(dir, "stats").getPath();
        // With -p loadavg, only statistic names containing it are printed; "top.loadavg." occurs
        // three times. -w writes lst + ".lst", which still holds the swap statistic and names the
        // time of the 55.0% highest user CPU.
        out = toast(0, config, "-d", "Aug 22", "-p", "loadavg", "-w", lst);
        assertEquals(out, 3, out.split("top\\.loadavg\\.").length - 1);
        assertFalse(out, out.contains("top.users"));
        String written = new String(Files.readAllBytes(new File(lst + ".lst").toPath()));
        assertTrue(written, written.contains("Data point: highest.top.cpu.util.us: top.cpu.util.us = 55.0% at Mon Aug 22 10:05:00 MDT 2005"));
        assertTrue(written, written.contains("Statistic: top.swap.used"));
    }

    @Test
    public void calendarCountsSignonClientsAndRecordsTheCounts() throws Exception {
        // Six records with a blank line between them; five fall on 2005-08-22. Per the expected
        // counts, the SIGNOFF and the SIGNON without Name add no client, which leaves Outlook
        // Connector at 2 and Web Client at 1.
        String log = "2005-08-22 09:00:00 SIGNON Name=Outlook Connector;Version=10.1\n"
            + "2005-08-22 09:05:00 SIGNON Name=Web Client\n\n"
            + "2005-08-22 09:10:00 SIGNON Name=Outlook Connector;Version=10.2\n"
            + "2005-08-22 09:12:00 SIGNOFF Name=Outlook Connector\n"
            + "2005-08-22 09:20:00 SIGNON Version=10.1\n"
            + "2005-08-23 08:00:00 SIGNON Name=Web Client\n";
        // DB_CLOSE_DELAY=-1 keeps the named in-memory database alive between connections, so the
        // table created here is seen by Toaster's recorder.
        String url = "jdbc:h2:mem:recorder;MODE=Oracle;DB_CLOSE_DELAY=-1";
        Connection connection = DriverManager.getConnection(url, "sa", "");
        // The \A delimiter makes the Scanner return the whole script as one token, so it runs in a
        // single execute call.
        connection.createStatement().execute(new Scanner(getClass().getResourceAsStream("/sql/recorder.sql")).useDelimiter("\\A").next());
        String config = configure("activity.log", "activity", "CalendarActivityClientProcessor", log,
            "recorder.url=" + url + "\nrecorder.username=sa\nrecorder.password=\n");
        String out = toast(0, config, "-d", "2005-08-22");
        assertTrue(out, out.contains("total Activitys: 6\nActivitys matching date: 5\n"));
        assertTrue(out, out.contains("Activity log client analysis:\n count: signon client\n 2: Outlook Connector\n 1: Web Client\n"));
        ResultSet rows = connection.createStatement().executeQuery("select report, name, total from toaster_count order by total desc");
        assertTrue(rows.next());
        assertEquals("Activity log client analysis Outlook Connector 2", rows.getString(1) + " " + rows.getString(2) + " " + rows.getInt(3));
        assertTrue(rows.next());
        assertEquals("Web Client 1", rows.getString(2) + " " + rows.getInt(3));
        assertFalse(rows.next());

        // a database without the table refuses the counts: the report, then the error
        config = configure("activity.log", "activity", "CalendarActivityClientProcessor", log,
            "recorder.url=jdbc:h2:mem:empty;MODE=Oracle\nrecorder.username=sa\n");
        out = toast(1, config, "-d", "2005-08-22");
        int report = out.indexOf(" 1: Web Client\n");
        int errors = out.indexOf("database errors recording the counts:\n 1: org.h2.jdbc.JdbcSQLSyntaxErrorException: Table \"TOASTER_COUNT\" not found");
        int failure = out.indexOf("oracle.rat.tfa.tnt.DatabaseException: Check output for details of database errors.");
        assertTrue(out, report > 0 && errors > report && failure > errors);

        // no recorder.* keys: nothing is recorded and no error reported
        config = configure("activity.log", "activity", "CalendarActivityClientProcessor", log, "");
        out = toast(0, config, "-d", "2005-08-22");
        assertTrue(out, out.contains(" 1: Web Client\n") && !out.contains("database errors"));
    }
}
