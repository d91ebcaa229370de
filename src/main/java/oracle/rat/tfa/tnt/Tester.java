/*
 * Runs a command-line check of a regular expression against a text file. parseCommandLineArguments
 * from Application handles usage and the options built in createOptions. Then start compiles the
 * second positional argument and scans the file named by the first. Every line is echoed with its
 * 1-based number, and a line where the pattern is found is followed by a MATCHED marker line.
 */
package oracle.rat.tfa.tnt;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.rat.tfa.tnt.util.StringUtils;

import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;

public class Tester extends Application {
	
	public final static String BANNER = 
		"tester, test regular expression to see if it matches content in a text file.";
	public final static String SYNTAX = 
		"java [-cp oracle.rat.tfa.tnt.jar] tester file regex";

	/**
	 * Guides the processing of this application class.
	 */
	public void start(String[] argv, PrintStream out, PrintStream err) throws Exception {
				
		// parse command line arguments; usage alone was requested when it returns false
		if (!parseCommandLineArguments(argv, out, err, SYNTAX, BANNER)) {
			return;
		}
		validateNonHelpOptions();
		
		// read arguments
		String[] args = commandLine.getArgs();
		// With fewer than two positional arguments nothing is read or printed, and arguments past
		// the second are ignored.
		if (args.length > 1) {
		
			// print parameters
			out.println(" File: " + args[0]);
			
			// create pattern
			Pattern p = Pattern.compile(args[1]);
			out.println("regex: " + p.pattern());
			
			// open file
			int lineNumber = 0;
			BufferedReader reader = new BufferedReader(new FileReader(new File(args[0])));

			// read lines
			String line = reader.readLine(); 
			while (line != null) {
				lineNumber ++;
				Matcher m = p.matcher(line);
				out.println("line " + lineNumber + ": " + line);
				// find is called once per line, so only the first match in a line is marked, even
				// when the pattern occurs again later in it.
				if (m.find()) {
					String lineNumberPad = StringUtils.rightPad(String.valueOf(lineNumber).length(), "");;
					String startPad = StringUtils.rightPad(m.start(), "");;
					String markPad = StringUtils.rightPad(m.end() - m.start(), "", '^');
					out.println("MATCHED" + lineNumberPad + startPad + markPad);
				}
				line = reader.readLine();
			}
			
			// close file
			reader.close();
		}
	} 
	
	/**
	 * Perform validation of parameter (non-help) options.
	 */
	protected void validateNonHelpOptions() {
	}
	
	/** 
	 * Creates the options for the terminal version of the application.
	 */
	protected Options createOptions() {
		Options options = new Options();
		// OptionBuilder keeps its settings in static state that create consumes, so each
		// withArgName and withDescription pair must come right before the create it belongs to.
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
