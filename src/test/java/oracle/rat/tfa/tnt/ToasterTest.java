/*
 * Drives Toaster end to end on a temporary tree of ODL logs and one properties file, checking its
 * ranked message summary, its date filters, its option errors and the pattern-matching search
 * processor. writeLogsAndConfig builds a searched subdirectory, an excluded one, a nested one and
 * a log with messages relative to now, then writes the configuration for groups mail and old.
 * toast prepends "-q", checks the exit code and returns the trimmed output lines, so tests can
 * look lines up by exact text and read neighbours by index.
 */
package oracle.rat.tfa.tnt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class ToasterTest {

    private static final String PM = "oracle.rat.tfa.tnt.processors.PatternMatchingMessageProcessor";
    /**
     * Timestamps are written with FileSet's own ODL pattern so that Toaster parses them back to
     * the same instants.
     */
    private static final SimpleDateFormat ODL = new SimpleDateFormat(FileSet.ODL_DATE_FORMAT);
    private static String config;
    private static String log;
    private static String recent;

    @BeforeClass
    public static void writeLogsAndConfig() throws Exception {
        File dir = Files.createTempDirectory("toaster").toFile();
        new File(dir, "sub1").mkdir();
        new File(dir, "other").mkdir();
        new File(dir, "nested").mkdir();
        File file = new File(dir, "sub1/mail.xml");
        log = file.getPath();
        // Eight messages dated 22 Aug and one dated 23 Aug. With the nested file's message this
        // gives the asserted totals: 10 read, 9 on the date, 7 ERROR, and 1 of those ignored by
        // the Heartbeat rule.
        write(file, message("10:00", "ERROR", "Connection refused by mail server")
            + message("11:00", "ERROR", "Connection refused by mail server")
            + message("11:30", "ERROR", "Connection refused by mail server")
            + message("12:00", "ERROR", "Login failed for user bob")
            + message("13:00", "ERROR", "Login failed for user amy")
            + message("14:00", "ERROR", "Heartbeat missed")
            + message("09:00", "NOTIFICATION", "Server started")
            + message("15:00", "WARNING", "Queue slow\nretrying\ngave up")
            + odl(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2005-08-23 08:00"), "ERROR", "Disk full"));
        // Setting the modification time three hours back makes -a 60 skip this log.
        file.setLastModified(System.currentTimeMillis() - 3 * 3600000L);
        // a nested file, its message without HOST_ID
        write(new File(dir, "nested/app.odl"), message("16:00", "ERROR", "Delivery failed").replace("<HOST_ID>mail1</HOST_ID>", ""));
        // not in a directory matching the dirpattern
        write(new File(dir, "other/mail.xml"), message("10:30", "ERROR", "Not searched"));
        File recentFile = new File(dir, "recent.log");
        recent = recentFile.getPath();
        long now = System.currentTimeMillis();
        // One message 10 minutes old and one two hours old, so a 60-minute window keeps only the
        // first.
        write(recentFile, odl(new Date(now - 600000L), "ERROR", "Recent failure") + odl(new Date(now - 7200000L), "ERROR", "Old failure"));
        File configFile = new File(dir, "toaster.properties");
        config = configFile.getPath();
        String d = dir.getPath().replace("\\", "/");
        // In the properties file the Java "\\\\" becomes "\\", which Properties loads as one
        // backslash, giving the regex ".*\.xml". subdirlevel 1 with dirpattern sub.* limits the
        // search to sub1, so other/mail.xml is never read. mail.2 names a missing directory, which
        // produces the leading warning. old.1 and old.2 read the same file and differ only in
        // ignoreoldfiles.
        write(configFile, "mail.fileset.subdirlevel=1\nmail.fileset.dirpattern=sub.*\n"
            + "mail.1.fileset.dir=" + d + "\nmail.1.fileset.filename=.*\\\\.xml\n"
            + "mail.1.fileset.hostname=mailhost\nmail.1.fileset.nesteddir=nested\nmail.1.fileset.nestedfilename=.*\\\\.odl\n"
            + "mail.2.fileset.dir=" + d + "/missing\n"
            + "old.1.fileset.dir=" + d + "/sub1\nold.1.fileset.filename=mail\\\\.xml\nold.1.fileset.ignoreoldfiles=false\n"
            + "old.2.fileset.dir=" + d + "/sub1\nold.2.fileset.filename=mail\\\\.xml\n"
            + "mail.1.ignorepattern=Heartbeat\nmail.1.replacepattern=user [a-z]+\nmail.1.replacetext=user X\n"
            + "mail.1.explainpattern=refused\nmail.1.explaintext=the mail server is down\n");
    }

    private static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes());
    }

    /** a message of 22 Aug 2005 at the local time given */
    private static String message(String time, String type, String text) throws Exception {
        return odl(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2005-08-22 " + time), type, text);
    }

    private static String odl(Date time, String type, String text) {
        return "<MESSAGE><HEADER><TSTZ_ORIGINATING>" + ODL.format(time) + "</TSTZ_ORIGINATING><MSG_TYPE TYPE=\"" + type
            + "\"></MSG_TYPE><HOST_ID>mail1</HOST_ID></HEADER>\n<PAYLOAD><MSG_TEXT>" + text + "</MSG_TEXT></PAYLOAD></MESSAGE>\n";
    }

    private static List toast(int exit, String... args) throws Exception {
        String[] all = new String[args.length + 1];
        all[0] = "-q";
        System.arraycopy(args, 0, all, 1, args.length);
        // Lines are trimmed because the report indents its entries; exact matches with indexOf and
        // contains depend on this.
        String[] lines = TesterTest.run(new Toaster(), exit, all).split("\\r?\\n");
        for (int i = 0; i < lines.length; i++) {
            lines[i] = lines[i].trim();
        }
        return Arrays.asList(lines);
    }

    @Test
    public void summaryRanksTheErrorMessagesAfterTheRules() throws Exception {
        List out = toast(0, "-c", config, "-g", "mail", "-d", "2005-08-22", "-e");
        assertTrue(out.toString(), out.get(0).toString().startsWith("Warning, fileset mail.2.fileset in file"));
        assertTrue(out.toString(), out.containsAll(Arrays.asList("total messages: 10", "messages matching date: 9",
            "messages matching type: 7", "ignored messages: 1", "fatal read errors: 0", "ERROR: 7", "NOTIFICATION: 1",
            "report dates: 2005-08-22 09:00:00 to 2005-08-23 08:00:00", "matching dates: 2005-08-22 09:00:00 to 2005-08-22 16:00:00",
            "matching type dates: 2005-08-22 10:00:00 to 2005-08-22 16:00:00", "1: Delivery failed")));
        // The three refused messages rank first, followed by their explain text and first and last
        // times. The replace rule turns both login failures into one "user X" entry counted twice.
        int top = out.indexOf("3: Connection refused by mail server");
        assertEquals("explain: the mail server is down", out.get(top + 1));
        assertTrue(out.get(top + 2).toString().startsWith("first: 2005-08-22T10:00:00"));
        assertTrue(out.get(top + 3).toString().startsWith("last: 2005-08-22T11:30:00"));
        assertEquals("2: Login failed for user X", out.get(top + 4));
        assertFalse(out.toString(), out.toString().contains("Not searched") || out.toString().contains("Disk full")
            || out.toString().contains("Heartbeat missed"));

        // With -n 1 only the top entry is ranked.
        out = toast(0, "-c", config, "-g", "mail", "-d", "2005-08-22", "-n", "1");
        assertFalse(out.toString(), out.contains("2: Login failed for user X"));
        // Without -c the files come from the command line. The missing second file is reported as
        // a read error, yet the exit code stays 0 and the warning from the first file is still
        // ranked.
        out = toast(0, "-d", "2005-08-22", "-y", "warn", "-m", "1", log, "missing.xml");
        assertTrue(out.toString(), out.containsAll(Arrays.asList("1: Queue slow", "fatal read errors: 1")));
        assertTrue(out.toString(), out.get(1).toString().startsWith("Error, unable to read file missing.xml"));
    }

    @Test
    public void dateRangeMinutesAgoAndInfoPosition() throws Exception {
        // Counting shows -x 11,12 keeping the messages at 11:00, 11:30 and 12:00: two refused and
        // one login failure, three in all.
        List out = toast(0, "-c", config, "-g", "mail", "-f", "22/Aug/2005", "-t", "22/Aug/2005", "-x", "11,12");
        assertTrue(out.toString(), out.containsAll(Arrays.asList("timestamp: 22/Aug/2005 to 22/Aug/2005",
            "2: Connection refused by mail server", "1: Login failed for user X", "messages matching date: 3")));
        // -a skips the configured log last modified before the hour
        out = toast(0, "-c", config, "-g", "mail", "-a", "60", recent);
        assertTrue(out.toString(), out.containsAll(Arrays.asList("timestamp: last ~1 hour(s)", "1: Recent failure")));
        assertTrue(out.toString(), out.toString().contains("INFO: skipped " + log + ", last modified before"));
        assertFalse(out.toString(), out.contains("1: Old failure"));
        // with ignoreoldfiles=false fileset old.1 reads the file that old.2 skips
        out = toast(0, "-c", config, "-g", "old", "-a", "60");
        assertTrue(out.toString(), out.contains("INFO: read " + log) && out.toString().contains("INFO: skipped " + log + ", last modified before"));

        String read = "INFO: read " + recent;
        // -i places the "INFO: read" lines: by default they come before the totals, with "bottom"
        // after them, and with "none" they are left out.
        out = toast(0, "-a", "60", recent);
        assertTrue(out.toString(), out.indexOf(read) < out.indexOf("total messages: 2"));
        out = toast(0, "-a", "60", "-i", "bottom", recent);
        assertTrue(out.toString(), out.indexOf(read) > out.indexOf("total messages: 2"));
        out = toast(0, "-a", "60", "-i", "none", recent);
        assertFalse(out.toString(), out.contains(read));
    }

    @Test
    public void optionClashesGiveTheirErrorText() throws Exception {
        // Each row holds the expected message followed by the arguments, and the whole output must
        // be exactly that single line with exit code 1.
        String[][] cases = {
            { Toaster.ARGUMENT_AGO_DATE_CLASH, "-a", "5", "-d", "2005" },
            { Toaster.ARGUMENT_AGO_RANGE_CLASH, "-a", "5", "-f", "22/Aug/2005", "-t", "23/Aug/2005" },
            { Toaster.ARGUMENT_DATE_RANGE_CLASH, "-d", "2005", "-f", "22/Aug/2005", "-t", "23/Aug/2005" },
            { Toaster.ARGUMENT_ONLY_ONE_SIDE_OF_RANGE, "-f", "22/Aug/2005" },
            { Toaster.ARGUMENT_RANGE_WRONG_SIZE, "-f", "2/Aug/2005", "-t", "23/Aug/2005" },
            { MessageFormat.format(Toaster.ARGUMENT_UNPARSEABLE_DATE, "32/Aug/2005", "-f"), "-f", "32/Aug/2005", "-t", "23/Aug/2005" },
            { MessageFormat.format(Toaster.ARGUMENT_RANGE_FROM_AFTER_TO, "23/Aug/2005", "22/Aug/2005"), "-f", "23/Aug/2005", "-t", "22/Aug/2005" },
            { MessageFormat.format(Toaster.ARGUMENT_INVALID_AGO, "0"), "-a", "0" },
            { MessageFormat.format(Toaster.ARGUMENT_NO_FILE_SPECIFIED, "mail"), "-g", "mail" },
            { MessageFormat.format(Toaster.ARGUMENT_NONEXISTENT_FILE, "nofile"), "-c", "nofile" },
        };
        for (int i = 0; i < cases.length; i++) {
            assertEquals(Arrays.asList(cases[i][0]), toast(1, Arrays.copyOfRange(cases[i], 1, cases[i].length)));
        }
        // A class that is not a processor, passed to -o, is rejected with exit code 1.
        List out = toast(1, "-c", config, "-o", "java.lang.String");
        assertTrue(out.toString(), out.get(0).toString().startsWith("Error: The value of java.lang.String specified"));
    }

    @Test
    public void searchListsTheMatchingMessages() throws Exception {
        // Three refused and three failed messages match the pattern, and -z removes the one naming
        // the excluded user, leaving five lines after the header. The search lines show the raw
        // text, since the replace rule does not apply.
        List out = toast(0, "-c", config, "-g", "mail", "-o", PM, "-p", "refused|failed", "-z", "amy", "-d", "2005-08-22", "-m", "0");
        int list = out.indexOf("5 matching messages for refused|failed:");
        assertTrue(out.toString(), list > 0 && out.size() == list + 6);
        // the nested file's message without HOST_ID has the fileset's hostname
        assertTrue(out.get(list + 1).toString().endsWith(" ERROR mailhost Delivery failed"));
        assertTrue(out.get(list + 5).toString().endsWith(" ERROR mail1 Login failed for user bob"));

        // With -u and no query configured, the run ends with an IllegalStateException and exit
        // code 1.
        out = toast(1, "-c", config, "-o", PM, "-u", "bob", log);
        assertTrue(out.toString(), out.contains("java.lang.IllegalStateException: " + ParameterGenerator.CONFIG_NO_QUERY));
    }
}
