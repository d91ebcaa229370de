/*
 * Supplies run, the in-process launcher the other test classes use to drive an application with
 * captured streams and a checked exit code. It also tests the Tester tool's match marker, its help
 * option and its rejection of unknown options.
 */
package oracle.rat.tfa.tnt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Test;

public class TesterTest {

    /** Runs an application as its launcher does; returns what it printed, err after out. */
    public static String run(Application app, int expectedExit, String... args) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        // Both streams flush automatically, but their text is joined as all of out followed by all
        // of err, so interleaving between them is lost. The joined text becomes the assertion
        // message when the exit code differs.
        int code = Application.launch(app, args, new PrintStream(out, true), new PrintStream(err, true));
        String text = out.toString() + err.toString();
        assertEquals(text, expectedExit, code);
        return text;
    }

    @Test
    public void marksTheMatchedSpanUnderEachMatchingLine() throws Exception {
        File file = File.createTempFile("tester", ".txt");
        Files.write(file.toPath(), "alpha beta\nnothing here\n".getBytes());
        String out = run(new Tester(), 0, "-q", file.getPath(), "bet?a");
        String[] lines = out.split("\\r?\\n");
        // lines[0] and lines[1] are header lines. The line without a match gets no marker line,
        // which gives five lines in total.
        assertEquals("line 1: alpha beta", lines[2]);
        assertEquals("MATCHED" + "       " + "^^^^", lines[3]);
        assertEquals("line 2: nothing here", lines[4]);
        assertEquals(5, lines.length);
    }

    @Test
    public void helpPrintsUsageAndStops() throws Exception {
        // Usage text is printed with exit 0, and no "File:" line appears even though the file
        // argument does not exist.
        String out = run(new Tester(), 0, "-h", "missing-file", "x");
        assertTrue(out, out.contains("usage: java [-cp oracle.rat.tfa.tnt.jar] tester file regex"));
        assertFalse(out, out.contains("File:"));
    }

    @Test
    public void unknownOptionIsAUserError() throws Exception {
        String out = run(new Tester(), 1, "-z");
        assertTrue(out, out.startsWith("Error"));
    }
}
