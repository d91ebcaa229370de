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

    static final String CONF = "src/main/resources/checker/";

    /**
     * Runs checker with the shipped digester, framework and context files on two services of this
     * machine: "open" on localhost with a listening port, "closed" on 127.0.0.1 with a closed one.
     * The host check echoes the host; its fail regex matches 127.0.0.1.
     */
    static String check(String settings, boolean extra) throws Exception {
        ServerSocket open = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        ServerSocket closed = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        closed.close();
        File rules = File.createTempFile("checker", ".xml");
        Files.write(rules.toPath(), ("<check><instance>test</instance><defaulttimeout>10</defaulttimeout>"
                + "<heartbeat>50</heartbeat><hostcheck>echo host ${host}</hostcheck>"
                + "<hostcheckstdoutsuccessregex>^host </hostcheckstdoutsuccessregex>"
                + "<hostcheckstdoutfailregex>host 127</hostcheckstdoutfailregex>"
                + "<portcheck>bash -c &lt;/dev/tcp/${host}/${port}</portcheck>" + settings
                + "<service><description>open</description><hosts>localhost</hosts><ports>"
                + open.getLocalPort() + "</ports></service>"
                + "<service><description>closed</description><hosts>127.0.0.1</hosts><ports>"
                + closed.getLocalPort() + "</ports></service></check>").getBytes());
        String out = TesterTest.run(new Checker(), 0, extra ? "-e" : "-q", "-d", CONF + "checker-digester.xml",
                "-c", rules.getPath(), "-f", CONF + "framework.properties", "-a", CONF + "applicationContext.xml");
        open.close();
        return out;
    }

    @Test
    public void extraModePrintsEveryCheckAndTheSummary() throws Exception {
        String out = check("", true);
        assertTrue(out, out.contains(" Checks submitted: 6\n"));
        assertTrue(out, out.contains("      Progress...: 6 out of 6 checks completed\n"));
        assertTrue(out, out.contains("PASSED: open, host check of localhost\n          Command: echo host localhost\n"
                + "           Reason: matches success regex\n"));
        assertTrue(out, out.contains("FAILED: closed, host check of 127.0.0.1\n          Command: echo host 127.0.0.1\n"
                + "           Reason: stdout matches fail regex host 127\n"));
        assertTrue(out, out.contains("PASSED: open, port check of localhost:"));
        assertTrue(out, out.contains("           Reason: exit code 0\n"));
        assertTrue(out, out.contains("FAILED: closed, port check of 127.0.0.1:"));
        assertTrue(out, out.contains("PASSED: open, socket check of localhost:"));
        assertTrue(out, out.contains("FAILED: closed, socket check of 127.0.0.1:"));
        assertTrue(out, out.contains("        Exception: java.net.ConnectException"));
        assertTrue(out, out.contains("           Passed: 3\n           Failed: 3\n    Not completed: 0\n"));
    }

    @Test
    public void helpAndMissingFiles() throws Exception {
        String out = TesterTest.run(new Checker(), 0, "-h");
        assertTrue(out, out.contains("usage: java [-cp oracle.rat.tfa.tnt.jar] checker"));
        assertFalse(out, out.contains("Checker ruleset"));
        out = TesterTest.run(new Checker(), 1, "-q", "-d", CONF + "checker-digester.xml", "-c", "missing.xml",
                "-f", CONF + "framework.properties", "-a", CONF + "applicationContext.xml");
        assertEquals("Error: Filename \"missing.xml\" specified by command line option -c does not exist or is not readable.\n", out);
    }
}
