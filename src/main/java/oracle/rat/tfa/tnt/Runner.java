/*
 * Runs a worker chosen by a configuration file. After argument parsing, init loads the file given
 * by -c and reads the optional runner.desc and worker properties and the -v flag. The worker is
 * then initialised with the shared messages list and run through work and finish. Messages are
 * rendered to out after worker init, and again in a finally block after the run or on failure.
 */
package oracle.rat.tfa.tnt;

import java.io.File;
import java.io.PrintStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Properties;

import oracle.rat.tfa.tnt.util.MiscUtils;

import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;

public class Runner extends Application {

    public static final String BANNER = "runner, run a query or worker defined in a configuration file";
    public static final String SYNTAX = "java [-cp oracle.rat.tfa.tnt.jar] runner";

    private String desc;
    private Properties configProperties = new Properties();
    /**
     * Used when the configuration has no worker property.
     */
    private Worker worker = new QueryWorker();
    /**
     * Shared with the worker through init; anything added to it is printed by start.
     */
    private ArrayList messages = new ArrayList();
    private boolean verbose = false;

    public static final String ERROR_WORKER_INVALID = "Error, worker {0} is invalid, exception: {1}";

    public static final String ERROR_CONFIG_REQUIRED = "Error! You must specify the configuration file using the -c option.";

    public void start(String[] args, PrintStream out, PrintStream err) throws Exception {

        if ( parseCommandLineArguments(args, out, err,  SYNTAX, BANNER)) {
            try{
                init(commandLine.getOptionValue("c"));

                if(desc != null){
                    out.println("Running " + desc);
                }

                worker.init(out, err, args, configProperties, messages, verbose);
                MiscUtils.renderMessages(out, messages);
                // Clearing after the first render stops the finally block from printing these
                // messages a second time.
                messages.clear();

                worker.work();
                worker.finish();

            }
            finally {
                // Prints messages added during work or finish even if either throws; the exception
                // still propagates.
                MiscUtils.renderMessages(out, messages);
            }
        }
    }

    /**
     * Needs commandLine parsed first; the properties must load before loadWorker, which reads the
     * worker property from them.
     */
    void init(String configFile) throws Exception {

        // properties
        MiscUtils.loadConfigurationProperties(new File(configFile),
                null,
                configProperties, null);

        desc = (String)configProperties.get("runner.desc");

        loadWorker();

        // verbose
        if (commandLine.hasOption("v")) {
            verbose = true;
        } else {
            verbose = false;
        }
    }

    private void loadWorker() {

        String workerName = (String) configProperties.get("worker");
        if (workerName != null) {
            try {
                // The named class needs a public no-argument constructor and must implement
                // Worker; a failed cast is also caught below.
                worker = (Worker) Class.forName(workerName).newInstance();
            } catch (Exception e) {
                // Example: worker=a.B with no such class gives "Error, worker a.B is invalid,
                // exception: java.lang.ClassNotFoundException: a.B".
                MessageFormat format = new MessageFormat(ERROR_WORKER_INVALID);
                throw new IllegalArgumentException(format.format(new Object[]{workerName, e.toString()}));
            }
        }
        // Records which worker class was chosen, including the default.
        messages.add(new LabelledText("worker", worker.getClass().getName()));
    }

    protected void validateNonHelpOptions() {
        // Without -c there is no configuration file for init to load.
        if (!commandLine.hasOption("c")) {
            throw new IllegalArgumentException(ERROR_CONFIG_REQUIRED);
        }
    }

    protected Options createOptions() {

        final Options options = new Options();
        OptionBuilder.withArgName("verbose");
        OptionBuilder.withDescription("verbose mode");
        options.addOption(OptionBuilder.create("v"));

        OptionBuilder.withArgName("help");
        OptionBuilder.withDescription("show usage");
        options.addOption(OptionBuilder.create("h"));

        OptionBuilder.withArgName("help");
        OptionBuilder.withDescription("show usage");
        options.addOption(OptionBuilder.create("?"));

        OptionBuilder.withArgName("quiet");
        OptionBuilder.withDescription("suppresses creation of banner at start of output");
        options.addOption(OptionBuilder.create("q"));

        // -c is the only option here that takes a value; the rest are switches.
        OptionBuilder.withArgName("config");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("configuration (properties) file");
        options.addOption(OptionBuilder.create("c"));

        return options;
    }

    Worker getWorker(){
        return worker;
    }
    boolean getVerboseMode(){
        return verbose;
    }
}
