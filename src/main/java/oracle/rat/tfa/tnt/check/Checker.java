package oracle.rat.tfa.tnt.check;

import framework.CheckerTaskSubmitter;
import framework.ObjectRegister;
import framework.PoolAccess;
import framework.TaskPool;
import framework.TaskSubmitter;
import framework.iPoolAccess;

import java.io.File;
import java.io.PrintStream;
import java.text.MessageFormat;
import java.util.ArrayList;

import oracle.rat.tfa.tnt.Application;
import oracle.rat.tfa.tnt.util.StringUtils;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;

/**
 * Command-line entry point. It parses options, loads the rules, submits the checks, waits for the
 * pool and then prints results and a summary.
 */
public class Checker extends Application
{
	public static final String   BANNER = "checker, checks services, ensures network access is configured, host is accessible, services available, etc.";
    public static final String   SYNTAX = "java [-cp oracle.rat.tfa.tnt.jar] checker";

	public static final String ARGUMENT_INVALID_FILENAME = "Error: Filename \"{0}\" specified by command line option -{1} does not exist or is not readable.";

    private String digesterFilename;
    private String checkerRulesFilename;
    private String    frameworkPropertiesFilename;
    private String    applicationContextFilename;


    private TaskSubmitter			submitter;
    private iPoolAccess				poolAccess;
    private CheckResult 			result;
    private boolean 				extraMode;
    private TaskPool				pool;

    private long 	startTime;

	/**
     * Constructor
     *
     */
    public Checker()
	{
    	// Package-private setters can replace the submitter and pool access before start() runs.
    	super();

    	// use default, can be overidden
    	this.submitter = new CheckerTaskSubmitter();

    	// use default, can be overriden
    	this.poolAccess = new PoolAccess();

    	this.result  = null;

    	// shows details of successful checks
    	this.extraMode = false;

    	// will be set in start(...)
    	this.pool = null;
	}

	iPoolAccess getPoolAccess(){
		return(this.poolAccess);
	}

	void setPoolAccess(iPoolAccess access){
		this.poolAccess = access;
	}

	/**
	 * Starts the checker process
	 *
	 * @param cmdLineArgs
	 * @param out
	 * @param errStream
	 *
	 * @throws Exception
	 */
	public void start( String[] cmdLineArgs,PrintStream out, PrintStream errStream )
	throws Exception
	{

		// Performs set up including command line parsing and appropriate cl option validation.
		if (!this.setUp(cmdLineArgs,out,errStream)) {
			return;
		}

		// setUp must run first, because it fills the filenames that Check.load reads.
		Check check = null;

		// Load the XML rules file into an instance of Check.
		check = Check.load(this.digesterFilename,this.checkerRulesFilename );

		// get the checker pool object
		this.pool = TaskPool.getCheckerTaskPool();

		out.println(" Thread pool size: " + pool.getPoolSize());

		// Read the services configured and execute tasks as needed
		this.result = check.checkServices(out,this.submitter);

		// Printed right after submission, before any waiting.
		this.outputSubmittedDetails(out);

		// This is the loop for displaying progress..
		this.outputProgress(out,check);

		// Output all task results
		CheckerTask.outputTaskResults(out,this.result.getSubmittedTasks(),this.poolAccess,this.pool,!this.extraMode);

		// Output a summary
		this.outputSummary(out,this.result.getSubmittedTasks(),this.poolAccess,this.pool);
	}

	/**
	 * This is the loop for displaying progress
	 *
	 * @param out
	 * @param check
	 * @throws InterruptedException
	 */
	private void outputProgress(PrintStream out,Check check) throws InterruptedException{

		// Gets the pool again
		TaskPool checkerPool = TaskPool.getCheckerTaskPool();

		// Both counts are read again on each pass, because tasks may still be added while earlier
		// ones finish.
		int numSubmitted = this.poolAccess.getTaskCount(checkerPool);
		int numCompleted = this.poolAccess.getCompletedCount(checkerPool);

		// Ends when completed reaches submitted. If nothing was submitted, both are 0 and the loop
		// is skipped.
		while (numCompleted < numSubmitted)
		{
			this.printProgressMessage(out,numCompleted,numSubmitted);
			Thread.sleep(check.getHeartbeat());

			numSubmitted = this.poolAccess.getTaskCount(checkerPool);
			numCompleted = this.poolAccess.getCompletedCount(checkerPool);
		}

		// Prints once more so the final count is always shown, even when the loop never ran.
		this.printProgressMessage(out,numCompleted,numSubmitted);
	}


	/**
	 * Formats and prints the progress message
	 *
	 * @param completed
	 * @param total
	 */
	private void printProgressMessage(PrintStream out,int completed,int total){

		// MessageFormat formats the numbers with the locale's grouping, e.g. 1500 and 2000 give
		// "1,500 out of 2,000".
		out.println(new MessageFormat("      Progress...: {0} out of {1} checks completed").format(new Object[] {new Integer(completed), new Integer(total)}));
	}



	/**
	 * Sets up the checker application
	 *
	 * @param cmdLineArgs
	 * @param out
	 * @param errStream
	 *
	 * @throws Exception
	 */
	private boolean setUp(String[] cmdLineArgs,PrintStream out, PrintStream errStream) throws Exception{

		// Recorded before parsing, so the elapsed time in the summary covers setup as well.
		this.startTime = System.currentTimeMillis();

		// Configures and parses the command line; enforces mandatory args
		// false when only usage was requested
		if (!this.parseCommandLineArguments(cmdLineArgs,out,errStream,Checker.SYNTAX,Checker.BANNER)) {
			return false;
		}

		// Application specific validation of non-help options
		this.validateNonHelpOptions();

		// Enforces that no-one else has called the same method before
		this.setObjectRegisterProperties();

		out.println("  Checker ruleset: " + this.checkerRulesFilename);
		return true;
	}

	/**
	 * Outputs a summary of the checks executed
	 *
	 * @param stream
	 */
	private void outputSummary(PrintStream stream,ArrayList submittedTasks,iPoolAccess poolAccess, TaskPool pool){

		stream.println("");
		stream.println("          Summary:");

		CheckerTask.outputSummary(stream,submittedTasks,poolAccess,pool);

		stream.println("     Elapsed time: " + StringUtils.getPrettyTime(System.currentTimeMillis() - this.startTime));

	}

	/**
	 * Prints the number of checks submitted
	 *
	 * @param stream
	 */
	private void outputSubmittedDetails(PrintStream stream){

		stream.println(new MessageFormat(" Checks submitted: {0}").format(new Object[] {new Integer(this.result.getSubmittedTasks().size())}));
	}

	/**
	 * Called at the start of the application
	 *
	 * Enforces that ObjectRegister.setApplicationPropertiesFilename method has not been called before
	 *
	 */
	private void setObjectRegisterProperties(){
		// Application-wide settings can only be set once per process. A second Checker in the same
		// process fails here instead of overwriting them.
		if(ObjectRegister.getApplicationPropertiesFilename() == null){
			// The context filename is set before the properties filename, whose null state is the
			// guard above.
			ObjectRegister.setContextFilename( this.applicationContextFilename );
			ObjectRegister.setApplicationPropertiesFilename( this.frameworkPropertiesFilename );
		} else {
			throw new IllegalStateException("ObjectRegister.setApplicationPropertiesFilename method has already been called.");
		}
	}

	TaskSubmitter getCheckerTaskSubmitter()
	{
		return( this.submitter );
	}


	void setCheckerTaskSubmitter( TaskSubmitter submitter )
	{
		this.submitter = submitter;
	}

	/**
	 * Validates command line options.
	 *
	 * Enforces that the referenced files exist
	 */
	protected void validateNonHelpOptions()
	{
		// Checked in this order, so the first missing file throws and the remaining options are
		// not validated.
		this.digesterFilename 	= this.getValidatedFilename("d");
		this.checkerRulesFilename 		= this.getValidatedFilename("c");
		this.frameworkPropertiesFilename   = this.getValidatedFilename("f");
		this.applicationContextFilename  = this.getValidatedFilename("a");

		// When -e is absent, outputTaskResults receives true from !extraMode.
		this.extraMode =  this.commandLine.hasOption("e");
	}

	/**
	 * Utility method that checks whether a supplied argument is a valid file path and throws IllegalArgumentException if it is not.
	 *
	 * @param option
	 * @return
	 */
	private String getValidatedFilename(String option){

		// Only existence is tested, and a directory path passes as well. For example, -c
		// /missing.xml throws with both the path and "c" in the message.
		String result = this.commandLine.getOptionValue(option);
		File f = new File(result);
		if(f.exists()){
			return(result);
		}
		MessageFormat mf = new MessageFormat(Checker.ARGUMENT_INVALID_FILENAME);

		throw new IllegalArgumentException(mf.format(new Object[] { result, option }));
	}

	/**
	 * Override; define the options to parse
	 *
	 * Uses org.apache.commons.cli to allow the override to be defined and included for displaying command line help
	 *
	 * @return
	 */
	protected Options createOptions()
	{
        Options opts = null;

        opts = new Options();

        // Note: opts order as declared here is the order in which they will be listed in the usage screen

        // -h / -?
        opts.addOption(this.createOption("help","show usage", "h"));
        // A second help switch, so either -h or -? shows usage.
        opts.addOption(this.createOption("help","show usage", "?"));

        // Don't show intro banner
        opts.addOption(this.createOption("quiet","suppresses creation of banner at start of output","q"));

        // Show details of successful checks
        opts.addOption(this.createOption("extra","shows details of successful checks","e"));

        // Configuration files
        opts.addOption(this.createOptionArg("digester","fully qualified filename for digester xml file","d"));
        opts.addOption(this.createOptionArg("checker","fully qualified filename for checker (rules) xml file","c"));
        opts.addOption(this.createOptionArg("framework","fully qualified filename for framework properties file","f"));
        opts.addOption(this.createOptionArg("applContext","fully qualified filename for application context (spring) xml file","a"));

        return( opts );
	}

	/**
	 * Defines a command line option
	 *
	 * @param arg
	 * @param desc
	 * @param opt
	 * @return
	 */
	private Option createOption( String arg, String desc, String opt   )
	{
		// OptionBuilder keeps static state that create() consumes and resets. The with... calls
		// must come directly before create, and concurrent use would mix options.
		Option result = null;

        OptionBuilder.withArgName( arg );

        OptionBuilder.withDescription( desc );

        result = OptionBuilder.create( opt );

        return( result );
	}

	/**
	 * Defines a mandatory command line option with an expected argument
	 *
	 * @param arg
	 * @param desc
	 * @param opt
	 * @return
	 */
    private Option createOptionArg( String arg, String desc, String opt   )
    {
    	// Same static OptionBuilder sequence as createOption, plus hasArg and the required flag,
    	// so all four file options must be given.
    	Option result = null;

        OptionBuilder.withArgName( arg );

        OptionBuilder.hasArg();
        OptionBuilder.withDescription( desc );
        result = OptionBuilder.create( opt );

        // The option is mandatory
        result.setRequired(true);

        return( result );
    }
}
