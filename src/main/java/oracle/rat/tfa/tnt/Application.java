package oracle.rat.tfa.tnt;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Iterator;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * Base of every tnt application: parses the command line, prints the banner and usage, and is
 * started by the launchers in the default package through launch.
 */
public abstract class Application {

    protected CommandLine commandLine;

    private Options options;

    public abstract void start(String[] args, PrintStream out, PrintStream err) throws Exception;

    protected abstract Options createOptions();

    protected abstract void validateNonHelpOptions() throws Exception;

    public Options getOptions() {
        if (options == null) {
            options = createOptions();
        }
        return options;
    }

    /**
     * Returns false when usage was requested with -h or -?, after printing it; otherwise
     * validates the options and returns true.
     */
    protected boolean parseCommandLineArguments(String[] args, PrintStream out, PrintStream err,
            String syntax, String banner) throws Exception {

        // Help is recognised before required options are enforced.
        Options lenient = new Options();
        for (Iterator i = getOptions().getOptions().iterator(); i.hasNext();) {
            Option option = (Option) ((Option) i.next()).clone();
            option.setRequired(false);
            lenient.addOption(option);
        }
        try {
            commandLine = new DefaultParser().parse(lenient, args);
            if (!commandLine.hasOption("q")) {
                out.println(banner);
            }
            if (commandLine.hasOption("h") || commandLine.hasOption("?")) {
                PrintWriter writer = new PrintWriter(out);
                new HelpFormatter().printHelp(writer, HelpFormatter.DEFAULT_WIDTH, syntax, banner,
                        getOptions(), HelpFormatter.DEFAULT_LEFT_PAD, HelpFormatter.DEFAULT_DESC_PAD,
                        Version.getPackageDescriptionAndVersion(), true);
                writer.flush();
                return false;
            }
            commandLine = new DefaultParser().parse(getOptions(), args);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Error, " + e.getMessage());
        }
        validateNonHelpOptions();
        return true;
    }

    /**
     * The launchers' start: exits with the code of a failure. On success the JVM ends once the
     * threads a worker left running are done, e.g. the verification tasks BatchVerifier queues.
     */
    public static void launch(Application application, String[] args) {
        int status = launch(application, args, System.out, System.err);
        if (status != 0) {
            System.exit(status);
        }
    }

    /**
     * Runs an application and returns its exit code: a user error is printed to
     * err without a stack trace.
     */
    public static int launch(Application application, String[] args, PrintStream out, PrintStream err) {
        try {
            application.start(args, out, err);
            return 0;
        } catch (IllegalArgumentException e) {
            err.println(e.getMessage());
        } catch (Exception e) {
            e.printStackTrace(err);
        }
        return 1;
    }
}
