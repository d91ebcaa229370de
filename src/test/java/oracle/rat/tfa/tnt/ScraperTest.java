/*
 * Checks the Scraper command-line tool against one temporary log holding three XML MESSAGE
 * records, comparing its printed lines with the expected one-line forms. writeLog builds the log
 * once for the class, and every test depends on it having run. Each test launches Scraper through
 * TesterTest.run, which captures the output and asserts the exit code. The scrape helper wraps the
 * arguments with "-q" and the log path so that only message lines come back, which lets the filter
 * and thread tests compare whole arrays.
 */
package oracle.rat.tfa.tnt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

public class ScraperTest {

    /**
     * Expected one-line forms are the timestamp, the message type and the text. In the second one
     * the entities and the CDATA section of the log appear as plain characters.
     */
    private static final String ERROR = "2005-08-22T13:52:34.205-06:00 ERROR Connection refused by mail server";
    private static final String NOTE = "2005-08-23T08:01:02.000-06:00 NOTIFICATION Mail queue <main> flushed & ready";
    private static final String WARN = "2005-08-23T09:00:00.000-06:00 WARNING connection slow";

    private static String log;

    @BeforeClass
    public static void writeLog() throws Exception {
        File file = File.createTempFile("scraper", ".log");
        file.deleteOnExit();
        // The second message splits HOST_ID and THREAD_ID across a line break, and mixes escaped
        // entities with CDATA in its text. The third message has no host and no thread, which is
        // where the thread-excerpt output is expected to show an empty field.
        String odl =
              message("2005-08-22T13:52:34.205-06:00", "ERROR", "<HOST_ID>host1</HOST_ID><THREAD_ID>ovf.scheduler.pool.wrk-T01-x</THREAD_ID>",
                      "Connection refused by mail server")
            + message("2005-08-23T08:01:02.000-06:00", "NOTIFICATION", "<HOST_ID>host1</HOST_ID>\n<THREAD_ID>ovf.scheduler.pool.wrk-T02-x</THREAD_ID>",
                      "Mail queue &lt;main&gt; <![CDATA[flushed & ready]]>")
            // no host and no thread
            + message("2005-08-23T09:00:00.000-06:00", "WARNING", "", "connection slow");
        Files.write(file.toPath(), odl.getBytes());
        log = file.getPath();
    }

    /**
     * The more argument is pasted verbatim into HEADER after MSG_TYPE, so passing an empty string
     * leaves only a blank indented line there.
     */
    private static String message(String time, String type, String more, String text) {
        return "<MESSAGE>\n <HEADER>\n  <TSTZ_ORIGINATING>" + time + "</TSTZ_ORIGINATING>\n"
            + "  <COMPONENT_ID>OC4J</COMPONENT_ID>\n  <MSG_TYPE TYPE=\"" + type + "\"></MSG_TYPE>\n  " + more + "\n </HEADER>\n"
            + " <PAYLOAD>\n  <MSG_TEXT>" + text + "</MSG_TEXT>\n </PAYLOAD>\n</MESSAGE>\n";
    }

    private static String[] scrape(String... args) throws Exception {
        // The array has two extra slots: "-q" at index 0 and the log path last. For example,
        // scrape("-t", "err") gives {"-q", "-t", "err", log}.
        String[] all = new String[args.length + 2];
        all[0] = "-q";
        System.arraycopy(args, 0, all, 1, args.length);
        all[all.length - 1] = log;
        String out = TesterTest.run(new Scraper(), 0, all);
        // Splitting an empty string would yield one empty element, so empty output is mapped to a
        // zero-length array. Filters that match nothing can then be compared with new String[0].
        return out.length() == 0 ? new String[0] : out.split("\\r?\\n");
    }

    @Test
    public void printsOneLinePerMessage() throws Exception {
        // Without -q, a banner line and a "scraping file:" line come before the three message
        // lines.
        String[] lines = TesterTest.run(new Scraper(), 0, log).split("\\r?\\n");
        assertArrayEquals(new String[] { Scraper.BANNER, "scraping file: " + log, ERROR, NOTE, WARN }, lines);
    }

    @Test
    public void filtersByTypeDateMessageAndThread() throws Exception {
        assertArrayEquals(new String[] { ERROR }, scrape("-t", "err"));
        assertArrayEquals(new String[] { NOTE, WARN }, scrape("-d", "2005-08-23"));
        assertArrayEquals(new String[] { ERROR }, scrape("-m", "Connection"));
        // -m is case-sensitive unless -i is given, so "connection" matches only the warning until
        // -i also admits the error.
        assertArrayEquals(new String[] { WARN }, scrape("-m", "connection"));
        assertArrayEquals(new String[] { ERROR, WARN }, scrape("-m", "connection", "-i"));
        // The thread filter "t02" matches the thread id containing "T02" without -i.
        assertArrayEquals(new String[] { NOTE }, scrape("-e", "t02"));
        // Filters combine. No ERROR record falls on 2005-08-23, so this run prints nothing.
        assertArrayEquals(new String[0], scrape("-t", "error", "-d", "2005-08-23"));
    }

    @Test
    public void ovfOutputShowsThreadCharacters23To25() throws Exception {
        // The thread field is taken from zero-based positions 23 to 25 of the thread id: in
        // "ovf.scheduler.pool.wrk-T01-x" these are "T01". The third record has no thread, which
        // leaves two spaces between the timestamp and the text.
        assertArrayEquals(new String[] {
                "2005-08-22T13:52:34.205-06:00 T01 Connection refused by mail server",
                "2005-08-23T08:01:02.000-06:00 T02 Mail queue <main> flushed & ready",
                "2005-08-23T09:00:00.000-06:00  connection slow" }, scrape("-o"));
    }

    @Test
    public void missingFileFailsBeforeAnyOutput() throws Exception {
        // The existing log is named first and the missing file second. Still, the only output is
        // the error text and the exit code is 1, so the file check comes before any scraping.
        String out = TesterTest.run(new Scraper(), 1, "-q", log, "no-such.log");
        assertEquals("Unable to scrape: no-such.log file does not exist!", out.trim());
    }
}
