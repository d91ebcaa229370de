package oracle.rat.tfa.tnt.check;

import framework.OSTask;
import framework.Task;
import framework.TaskPool;
import framework.iPoolAccess;

import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.regex.Pattern;

import oracle.rat.tfa.tnt.util.StringUtils;

/**
 * One check of a service, run on the checker pool: a host or port check runs an OS command and
 * is judged by the check's regexes or else its exit code; a socket check connects in-process.
 */
public class CheckerTask extends Task
{
	/**
	 * Width of the right-aligned labels, as in Checker's output.
	 */
	private static final int LABEL_WIDTH = 17;

	private String description;
	private String command;
	/**
	 * Stdout fail, stdout success, stderr fail and stderr success patterns; null for a socket
	 * check.
	 */
	private Pattern[] patterns;
	private String host;
	private int port;
	private int timeout;
	private OSTask osTask;
	private String reason;

	/**
	 * A host or port check running command.
	 */
	CheckerTask(String description, String command, Pattern[] patterns, int timeout)
	{
		this.description = description;
		this.command = command;
		this.patterns = patterns;
		this.timeout = timeout;
	}

	/**
	 * A socket check connecting to host:port.
	 */
	CheckerTask(String description, String host, int port, int timeout)
	{
		this.description = description;
		this.host = host;
		this.port = port;
		this.timeout = timeout;
	}

	/**
	 * A fail regex that matches fails the check; else each configured success regex must match;
	 * else the exit code decides. A timeout or exception fails it. A timeout of 0 or less waits
	 * 1 second.
	 */
	protected boolean execute() throws Exception
	{
		int seconds = Math.max(1, this.timeout);
		if (this.patterns == null)
		{
			Socket socket = new Socket();
			try
			{
				socket.connect(new InetSocketAddress(this.host, this.port), seconds * 1000);
			}
			finally
			{
				socket.close();
			}
			return( this.decide(true, "connected") );
		}

		this.osTask = new OSTask(seconds, this.command.trim().split("\\s+"), null, null);
		this.osTask.run();
		if (this.osTask.getException() != null)
		{
			throw this.osTask.getException();
		}
		String stdOut = this.osTask.getStdOut();
		String stdErr = this.osTask.getStdErr();

		if (found(this.patterns[0], stdOut))
			return( this.decide(false, "stdout matches fail regex " + this.patterns[0]) );
		if (found(this.patterns[2], stdErr))
			return( this.decide(false, "stderr matches fail regex " + this.patterns[2]) );
		if (this.patterns[1] != null && !found(this.patterns[1], stdOut))
			return( this.decide(false, "stdout does not match success regex " + this.patterns[1]) );
		if (this.patterns[3] != null && !found(this.patterns[3], stdErr))
			return( this.decide(false, "stderr does not match success regex " + this.patterns[3]) );
		if (this.patterns[1] != null || this.patterns[3] != null)
			return( this.decide(true, "matches success regex") );
		return( this.decide(this.osTask.getExitCode() == 0, "exit code " + this.osTask.getExitCode()) );
	}

	private static boolean found( Pattern pattern, String text )
	{
		return( pattern != null && pattern.matcher(text).find() );
	}

	private boolean decide( boolean result, String reason )
	{
		this.reason = reason;
		return( result );
	}

	private boolean isPassed()
	{
		return( this.isDone() && this.getResult() );
	}

	/**
	 * Prints the checks with their details: only the failed or unfinished ones when failuresOnly.
	 */
	static void outputTaskResults(PrintStream out, ArrayList tasks, iPoolAccess poolAccess, TaskPool pool, boolean failuresOnly)
	{
		out.println("");
		out.println(failuresOnly ? "    Failed checks:" : "           Checks:");

		for (int i = 0; i < tasks.size(); i++)
		{
			CheckerTask task = (CheckerTask)tasks.get(i);
			if (!failuresOnly || !task.isPassed())
			{
				task.output(out);
			}
		}
	}

	private void output( PrintStream out )
	{
		printLine(out, !this.isDone() ? "NOT COMPLETED" : (this.getResult() ? "PASSED" : "FAILED"), this.description);
		if (this.command != null)
		{
			printLine(out, "Command", this.command);
		}
		if (!this.isDone())
		{
			return;
		}
		if (this.getException() != null)
		{
			printLine(out, "Exception", this.getException().toString());
			return;
		}
		printLine(out, "Reason", this.reason);
		if (this.osTask != null)
		{
			printLine(out, "Stdout", StringUtils.stripNewLines(this.osTask.getStdOut(), -1));
			printLine(out, "Stderr", StringUtils.stripNewLines(this.osTask.getStdErr(), -1));
		}
	}

	/**
	 * Prints the number of checks passed, failed and not completed.
	 */
	static void outputSummary(PrintStream out, ArrayList tasks, iPoolAccess poolAccess, TaskPool pool)
	{
		int passed = 0;
		int failed = 0;
		int notCompleted = 0;

		for (int i = 0; i < tasks.size(); i++)
		{
			CheckerTask task = (CheckerTask)tasks.get(i);
			if (!task.isDone())
				notCompleted++;
			else if (task.getResult())
				passed++;
			else
				failed++;
		}
		printLine(out, "Passed", String.valueOf(passed));
		printLine(out, "Failed", String.valueOf(failed));
		printLine(out, "Not completed", String.valueOf(notCompleted));
	}

	private static void printLine( PrintStream out, String label, String value )
	{
		out.println(StringUtils.right(label, LABEL_WIDTH) + ": " + value);
	}
}
