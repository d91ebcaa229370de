/*
 * Runs checker once without -e, with port and socket checks disabled, to check that only failed
 * checks are printed while the summary still counts every check.
 */
package oracle.rat.tfa.tnt.check;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CheckerFailuresTest {

    @Test
    public void withoutExtraModeOnlyFailedChecksAreShownAndDisabledChecksAreLeftOut() throws Exception {
        // no defaulttimeout: 0 waits 1 second; the domain goes to localhost, whose name is no longer resolved
        String out = CheckerTest.check("<portcheckdisabled>yes</portcheckdisabled><socketcheckdisabled>yes</socketcheckdisabled>"
                + "<defaultdomain>example.com</defaultdomain>", false);
        // Only the bare host name gets the default domain appended; the numeric address does not.
        // With two services and only host checks enabled, two checks are submitted, and the
        // passing one is counted but not printed.
        assertTrue(out, out.contains("    Checking host: localhost.example.com\n"));
        assertTrue(out, out.contains("    Checking host: 127.0.0.1\n"));
        assertTrue(out, out.contains(" Checks submitted: 2\n"));
        assertTrue(out, out.contains("FAILED: closed, host check of 127.0.0.1\n"));
        assertFalse(out, out.contains("PASSED"));
        assertFalse(out, out.contains("port check"));
        assertFalse(out, out.contains("socket check"));
        assertTrue(out, out.contains("           Passed: 1\n           Failed: 1\n    Not completed: 0\n"));
    }
}
