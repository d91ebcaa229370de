/*
 * Runs the checker application in-process against two loopback services, one with a listening port
 * and one with a closed port, using a generated rules file and a small shell script as the host
 * check. check builds these inputs, runs the tool and returns its output, and CheckerFailuresTest
 * reuses it. The tests then match the per-check PASSED and FAILED blocks, the submitted and
 * completed counts, and the summary totals. They also check help output and the error for a
 * missing rules file.
 */
package oracle.rat.tfa.tnt.check;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import oracle.rat.tfa.tnt.TesterTest;

import org.junit.Test;

/** Checker allows one run a JVM: CheckerFailuresTest holds the run without -e. */
public class CheckerTest {

    /**
     * Relative path, so these tests expect the project root as the working directory.
     */
    static final String CONF = "src/main/resources/checker/";

    /**
     * Set by each check call; the tests read it afterwards to build the expected "Command:" lines.
     */
    static File hostcheck;

    /**
     * Runs checker with the shipped digester, framework and context files on two services of this
     * machine: "open" on localhost with a listening port, "closed" on 127.0.0.1 with a closed one.
     * The host check echoes the host (host "silent" prints nothing, "slow" sleeps 5 s); its fail
     * regex matches 127.0.0.1. settings go before the services.
     */
    static String check(String settings, boolean extra) throws Exception {
        // Port 0 picks a free port on the loopback address. The second socket is closed at once so
        // that its port refuses connections.
        ServerSocket open = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        ServerSocket closed = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        closed.close();
        hostcheck = File.createTempFile("hostcheck", ".sh");
        // The script exits silently for "silent", sleeps 5 seconds for "slow" and otherwise echoes
        // "host <argument>".
        Files.write(hostcheck.toPath(), "case $1 in silent) exit;; slow) exec sleep 5;; esac\necho host $1\n".getBytes());
        File rules = File.createTempFile("checker", ".xml");
        // ${host} and ${port} are placeholders that checker fills in. &lt; decodes to "<", so bash
        // opens /dev/tcp/host/port and exits 0 only if the connection succeeds.
        Files.write(rules.toPath(), ("<check><instance>test</instance>"
                + "<heartbeat>50</heartbeat><hostcheck>sh " + hostcheck + " ${host}</hostcheck>"
                + "<hostcheckstdoutsuccessregex>^host</hostcheckstdoutsuccessregex>"
                + "<hostcheckstdoutfailregex>host 127</hostcheckstdoutfailregex>"
                + "<portcheck>bash -c &lt;/dev/tcp/${host}/${port}</portcheck>" + settings
                + "<service><description>open</description><hosts>localhost</hosts><ports>"
                + open.getLocalPort() + "</ports></service>"
                + "<service><description>closed</description><hosts>127.0.0.1</hosts><ports>"
                + closed.getLocalPort() + "</ports></service></check>").getBytes());
        String out = TesterTest.run(new Checker(), 0, extra ? "-e" : "-q", "-d", CONF + "checker-digester.xml",
                "-c", rules.getPath(), "-f", CONF + "framework.properties", "-a", CONF + "applicationContext.xml");
        // The open socket is closed only after the run, so it keeps listening throughout the port
        // and socket checks.
        open.close();
        return out;
    }

    @Test
    public void extraModePrintsEveryCheckAndTheSummary() throws Exception {
        // Services open and closed each have a host, port and socket check, and odd has only two
        // host checks, giving 8 submitted. Passed are the three checks of open; the other five
        // fail, with slow hitting the 2-second timeout before its 5-second sleep ends.
        String out = check("<defaulttimeout>2</defaulttimeout><service><description>odd</description>"
                + "<hosts>silent, slow</hosts></service>", true);
        assertTrue(out, out.contains(" Checks submitted: 8\n"));
        assertTrue(out, out.contains("      Progress...: 8 out of 8 checks completed\n"));
        assertTrue(out, out.contains("PASSED: open, host check of localhost\n          Command: sh " + hostcheck + " localhost\n"
                + "           Reason: matches success regex\n"));
        assertTrue(out, out.contains("FAILED: closed, host check of 127.0.0.1\n          Command: sh " + hostcheck + " 127.0.0.1\n"
                + "           Reason: stdout matches fail regex host 127\n"));
        // exit code 0, but the success regex misses; a command running past its timeout fails
        assertTrue(out, out.contains("FAILED: odd, host check of silent\n          Command: sh " + hostcheck + " silent\n"
                + "           Reason: stdout does not match success regex ^host\n"));
        assertTrue(out, out.contains("FAILED: odd, host check of slow\n          Command: sh " + hostcheck + " slow\n"
                + "        Exception: java.util.concurrent.TimeoutException: command timed out after 2 second(s)\n"));
        assertTrue(out, out.contains("PASSED: open, port check of localhost:"));
        assertTrue(out, out.contains("           Reason: exit code 0\n"));
        assertTrue(out, out.contains("FAILED: closed, port check of 127.0.0.1:"));
        assertTrue(out, out.contains("PASSED: open, socket check of localhost:"));
        assertTrue(out, out.contains("FAILED: closed, socket check of 127.0.0.1:"));
        assertTrue(out, out.contains("        Exception: java.net.ConnectException"));
        assertTrue(out, out.contains("           Passed: 3\n           Failed: 5\n    Not completed: 0\n"));
    }

    @Test
    public void helpAndMissingFiles() throws Exception {
        String out = TesterTest.run(new Checker(), 0, "-h");
        assertTrue(out, out.contains("usage: java [-cp oracle.rat.tfa.tnt.jar] checker"));
        assertFalse(out, out.contains("Checker ruleset"));
        out = TesterTest.run(new Checker(), 1, "-q", "-d", CONF + "checker-digester.xml", "-c", "missing.xml",
                "-f", CONF + "framework.properties", "-a", CONF + "applicationContext.xml");
        // The missing -c file is reported as the only output line, with exit code 1.
        assertEquals("Error: Filename \"missing.xml\" specified by command line option -c does not exist or is not readable.\n", out);
    }
}
