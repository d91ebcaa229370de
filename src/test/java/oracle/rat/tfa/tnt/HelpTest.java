/*
 * Checks Help's output for the overview line, exactly six usage blocks, one banner per tool and
 * the checker's four options.
 */
package oracle.rat.tfa.tnt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpTest {

    @Test
    public void printsTheOverviewAndEveryUsageBlock() throws Exception {
        String out = TesterTest.run(new Help(), 0);
        assertTrue(out, out.contains("autosr which is used to create teleservice SRs"));
        // A split with limit -1 keeps trailing empty pieces, so the number of pieces minus one is
        // the number of occurrences.
        assertEquals(out, 6, out.split("usage: java", -1).length - 1);
        String[] banners = { "\nscraper, ", "\ntoaster - ", "\ntester, ", "\nautosr, ", "\nchecker, ", "\nhelp, " };
        for (int i = 0; i < banners.length; i++) {
            assertTrue(banners[i], out.contains(banners[i]));
        }
        // Cuts from the checker usage line to the first "usage: java -jar", so the option checks
        // below only see checker's block.
        String checker = out.substring(out.indexOf("tnt.jar] checker"), out.indexOf("usage: java -jar"));
        assertTrue(checker, checker.contains("-d <") && checker.contains("-c <") && checker.contains("-f <") && checker.contains("-a <"));
    }
}
