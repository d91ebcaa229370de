/*
 * Prints the combined usage text for the jar's applications: the fixed introduction lines, then
 * one formatted help block per application, ending with its own. Each block is built by creating
 * the application only to read its getOptions() result, which goes to the Apache Commons CLI
 * HelpFormatter with a usage line, a one-line description and the version footer. Help only
 * prints, so it has no option values to validate.
 */
package oracle.rat.tfa.tnt;

import java.io.PrintStream;
import java.io.PrintWriter;

import oracle.rat.tfa.tnt.check.Checker;

import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;

public class Help extends Application {

    public static final String BANNER = "help, show tnt options.";
    public static final String SYNTAX = "java -jar oracle.rat.tfa.tnt.jar";

    private static final String[] desc = { "", 
    "oracle.rat.tfa.tnt.jar contains a number of applications.",
    "",
    "help (which is what you have just run and is the default application for oracle.rat.tfa.tnt.jar)",
    "scraper which is used to extract message text information from ODL logs",
    "toaster which is used to analyze application server logs for common errors and usage statistics",
    "tester which is used to test a regular expression against content in a text file, useful for debugging issues with toaster configuration",
    "autosr which is used to create teleservice SRs",
    "checker which is used to check services and metrics on a host",
    "",
    "help for most of the applications within tnt is shown below."
    };

    public void start(String[] args, PrintStream out, PrintStream err ) throws Exception{

        // The overview and usage blocks are printed only when argument parsing returns true.
        if ( parseCommandLineArguments(args, out, err, SYNTAX, BANNER)) {

            for (int i = 0; i < desc.length; i++) {
                out.println(desc[i]);
            }

            // These instances are used only for their getOptions() results; none of them is
            // started.
            Scraper scraper = new Scraper();
            Toaster toaster = new Toaster();
            Tester tester = new Tester();
            AutoSR sr = new AutoSR();
            Checker checker = new Checker();

            // Blocks print in this order; scraper and help use their own SYNTAX and BANNER
            // constants, while the other usage lines and descriptions are written inline here.
            showApplicationHelp(out, Scraper.SYNTAX, Scraper.BANNER, scraper.getOptions());
            showApplicationHelp(out, "java [-DentityExpansionLimit=1000000] [-cp oracle.rat.tfa.tnt.jar] toaster",
                    "toaster - log file analyzer.", toaster.getOptions());
            showApplicationHelp(out, "java [-cp oracle.rat.tfa.tnt.jar] tester file regex",
                    "tester, test regular expression to see if it matches content in a text file.", tester.getOptions());
            showApplicationHelp(out, "java [-cp oracle.rat.tfa.tnt.jar] autosr",
                    "autosr, automatically create a teleservice service request (SR).", sr.getOptions());
            showApplicationHelp(out, "java [-cp oracle.rat.tfa.tnt.jar] checker",
                    "checker, checks services, ensures network access is configured, host is accessible, services available, etc.",
                    checker.getOptions());
            showApplicationHelp(out, Help.SYNTAX, Help.BANNER, getOptions());

        }
    }

    private void showApplicationHelp(PrintStream out, String usage, String description, Options options) {

        // create help formatter and show specific help for application/options
        out.println();
        // The writer wraps out rather than replacing it, and it is flushed but not closed, because
        // closing it would also close out and stop later blocks from printing.
        PrintWriter writer = new PrintWriter(out);
        HelpFormatter formatter = new HelpFormatter();

        // The final true makes the formatter generate the usage line from the options after the
        // given usage text; the version string is printed as the footer.
        formatter.printHelp(
                writer,
                HelpFormatter.DEFAULT_WIDTH,
                usage,
                description,
                options,
                HelpFormatter.DEFAULT_LEFT_PAD,
                HelpFormatter.DEFAULT_DESC_PAD,
                Version.getPackageDescriptionAndVersion(),
                true);

        // PrintWriter buffers its output, so without this flush the block could appear after text
        // written straight to out, or not at all.
        writer.flush();
    }

    protected void validateNonHelpOptions(){
        // nothing to do here, we're showing help
    }

    /**
     * OptionBuilder keeps its settings in static state that create() consumes and resets, so each
     * group of with calls must come directly before its create; none of these three calls hasArg,
     * so each option is a plain switch.
     */
    protected Options createOptions() {

        final Options options = new Options();

        OptionBuilder.withArgName("help");
        OptionBuilder.withDescription("show usage");
        options.addOption(OptionBuilder.create("h"));


       OptionBuilder.withArgName("help");
        OptionBuilder.withDescription("show usage");
        options.addOption(OptionBuilder.create("?"));


       OptionBuilder.withArgName("quiet");
        OptionBuilder.withDescription("suppresses creation of banner at start of output");
        options.addOption(OptionBuilder.create("q"));

        return options;
    }
}
