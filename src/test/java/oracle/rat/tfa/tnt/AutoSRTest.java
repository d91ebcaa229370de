/*
 * Runs AutoSR against a local TeleService HTTP server, checking the posted field list, the SR
 * numbers it prints across runs and the error text for a missing configuration, a missing url, an
 * empty field list and a server that cannot be reached.
 */
package oracle.rat.tfa.tnt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import teleservice.TeleService;

public class AutoSRTest {

    @Test
    public void createsAnSRForEachRunAndPrintsItsNumber() throws Exception {
        // Port 0 makes the system choose a free port, which is read back from the server's
        // address.
        HttpServer server = TeleService.start(0);
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/sr";
            // Keys come in mixed case, and the summary holds <, > and &. The expected output shows
            // both casings read, the characters escaped in the posted fields, and the summary
            // printed unescaped.
            File file = RunnerTest.config("Teleservice.URL=" + url + "\nSR.Product=mail\nsr.summary=mail <stuck> & slow\n");
            String out = TesterTest.run(new AutoSR(), 0, "-q", "-c", file.getPath());
            assertTrue(out, out.startsWith("   url: " + url + "\nfields: <list><pair name=\"product\" value=\"mail\" />"
                    + "<pair name=\"summary\" value=\"mail &lt;stuck&gt; &amp; slow\" /></list>\n"));
            assertTrue(out, out.contains("SR 1 created.\n"));
            assertTrue(out, out.contains("product: mail\n"));
            // A second run against the same server gets SR 2, so the server's numbering carries
            // over from one request to the next.
            out = TesterTest.run(new AutoSR(), 0, "-q", "-c", file.getPath());
            assertTrue(out, out.contains("SR 2 created.\n"));
            assertTrue(out, out.contains("summary: mail <stuck> & slow\n"));

            // With only a url configured, the field list is empty and the server's FAILURE reply
            // is printed as an error.
            out = TesterTest.run(new AutoSR(), 1, "-q", "-c", RunnerTest.config("teleservice.url=" + url + "\n").getPath());
            assertEquals("   url: " + url + "\nfields: <list></list>\n"
                    + "Error, the teleservice did not create an SR: FAILURE: no SR fields were posted\n", out);
        } finally {
            // Stopped in finally so that a failed assertion does not leave the server running.
            server.stop(0);
        }
    }

    @Test
    public void configurationAndTeleserviceErrors() throws Exception {
        assertEquals(Runner.ERROR_CONFIG_REQUIRED + "\n", TesterTest.run(new AutoSR(), 1, "-q"));
        assertEquals(AutoSR.ERROR_URL_REQUIRED + "\n",
                TesterTest.run(new AutoSR(), 1, "-q", "-c", RunnerTest.config("sr.product=mail\n").getPath()));
        // Starting and then stopping a server gives a port that nothing listens on, so the
        // connection is refused.
        HttpServer server = TeleService.start(0);
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        server.stop(0);
        String out = TesterTest.run(new AutoSR(), 1, "-q", "-c", RunnerTest.config("teleservice.url=" + url + "\nsr.product=mail\n").getPath());
        assertTrue(out, out.contains("Error, the teleservice at " + url + " cannot be reached: java.net.ConnectException"));
    }
}
