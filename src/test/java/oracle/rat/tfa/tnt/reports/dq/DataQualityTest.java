/*
 * Tests the DataQuality report worker and the run data behind it. The first test seeds two runs,
 * starts the worker through Runner and reads page 1 of the PDF it writes. The second loads one
 * VerifierRun directly to check how tasks count toward the failure ratio. The third shows that a
 * config without report.url makes the run exit with status 1.
 */
package oracle.rat.tfa.tnt.reports.dq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.text.SimpleDateFormat;
import java.util.Date;

import oracle.rat.tfa.tnt.Runner;
import oracle.rat.tfa.tnt.RunnerTest;
import oracle.rat.tfa.tnt.TesterTest;
import oracle.rat.tfa.tnt.ldap.subworkers.bv.VerifierRun;

import org.junit.Test;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

public class DataQualityTest {

    static final String DB = "jdbc:h2:mem:dq;MODE=Oracle;DB_CLOSE_DELAY=-1";

    @Test
    public void writesTheReportOfTheRecentRuns() throws Exception {
        // Each test uses its own in-memory database name (dq, ratio), so their tables do not
        // overlap.
        Connection db = DriverManager.getConnection(DB, "sa", "");
        db.createStatement().execute("runscript from 'src/main/resources/sql/verifier.sql'");
        // Two finished runs of the default run type, each with 3 entries found and 3 verified.
        for (int run = 1; run <= 2; run++) {
            db.createStatement().execute("insert into verifier_runs (run_id, run_type, start_time, finish_time, found_entry_count, verified_entry_count)"
                    + " values (" + run + ", '" + DataQuality.DEFAULT_RUN_TYPE + "', sysdate, sysdate, 3, 3)");
        }
        File pdf = File.createTempFile("report", ".pdf");
        File config = RunnerTest.config("worker=" + DataQuality.class.getName() + "\nreport.url=" + DB
                + "\nreport.username=sa\nreport.output.filename=" + pdf.getPath() + "\n");
        TesterTest.run(new Runner(), 0, "-q", "-c", config.getPath());

        // ISO-8859-1 maps each byte to one character, so the "%PDF" header bytes can be compared
        // as text.
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1").startsWith("%PDF"));
        String text = new PdfTextExtractor(new PdfReader(pdf.getPath())).getTextFromPage(1);
        String date = new SimpleDateFormat("dd-MMM-yy").format(new Date());
        // The title is directly followed by today's date in dd-MMM-yy form.
        assertTrue(text, text.contains(DataQuality.DEFAULT_REPORT_TITLE + date));
        assertTrue(text, text.contains("SUMMARY"));
        db.close();
    }

    @Test
    public void aTaskWithErrorAndGovernanceFailuresCountsOnceInTheFailureRatio() throws Exception {
        String url = "jdbc:h2:mem:ratio;MODE=Oracle;DB_CLOSE_DELAY=-1";
        Connection db = DriverManager.getConnection(url, "sa", "");
        db.createStatement().execute("runscript from 'src/main/resources/sql/verifier.sql'");
        // Task a has one error and one governance failure, and task b has none.
        db.createStatement().execute("insert into verifier_run_tasks (run_id, task_id, token, severe_count, error_count, governance_count,"
                + " consistency_count, warning_count, info_count) values (1, 1, 'a', 0, 1, 1, 0, 0, 0), (1, 2, 'b', 0, 0, 0, 0, 0, 0)");
        VerifierRun run = new VerifierRun();
        run.setRunID(1);
        run.setVerifiedEntryCount(2);
        run.setDataSource(new DriverManagerDataSource(url, "sa", ""));
        run.loadRunData(DataQuality.DEFAULT_REPORT_TOP_LIST_SIZE);
        // One failing task out of 2 verified gives 50%. Counting a's two failures separately would
        // give 100%.
        assertEquals(50.0, run.getFailureRatio(), 0);
        db.close();
    }

    @Test
    public void aConfigurationWithoutReportUrlFailsInInit() throws Exception {
        File config = RunnerTest.config("worker=" + DataQuality.class.getName() + "\n");
        // Exit status 1 is expected, with the report.url message in the output.
        String out = TesterTest.run(new Runner(), 1, "-q", "-c", config.getPath());
        assertTrue(out, out.contains("No database url is configured for report"));
    }
}
