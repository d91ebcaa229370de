package oracle.rat.tfa.tnt.check;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CheckerFailuresTest {

    @Test
    public void withoutExtraModeOnlyFailedChecksAreShownAndDisabledChecksAreLeftOut() throws Exception {
        String out = CheckerTest.check("<portcheckdisabled>yes</portcheckdisabled>", false);
        assertTrue(out, out.contains(" Checks submitted: 4\n"));
        assertTrue(out, out.contains("FAILED: closed, host check of 127.0.0.1\n"));
        assertTrue(out, out.contains("FAILED: closed, socket check of 127.0.0.1:"));
        assertFalse(out, out.contains("PASSED"));
        assertFalse(out, out.contains("port check"));
        assertTrue(out, out.contains("           Passed: 2\n           Failed: 2\n    Not completed: 0\n"));
    }
}
