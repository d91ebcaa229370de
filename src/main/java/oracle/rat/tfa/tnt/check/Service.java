package oracle.rat.tfa.tnt.check;

import framework.TaskSubmitter;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.regex.Pattern;

import oracle.rat.tfa.tnt.util.StringUtils;

/**
 * A service of a check loaded from XML: a description, its hosts (comma separated) and its ports
 * (as StringUtils.getIntRanges reads them, e.g. "22,80,8000-8010"). The commands, regexes,
 * timeout and disabled settings are the parent check's.
 */
public class Service
{
	private String description;
	private String hosts;
	private String ports;
	private Check parent;
	/**
	 * Stdout fail, stdout success, stderr fail and stderr success patterns; null when not set.
	 */
	private Pattern[] hostPatterns;
	private Pattern[] portPatterns;

	public void setDescription( String description )
	{
		this.description = description;
	}

	public void setHosts( String hosts )
	{
		this.hosts = hosts;
	}

	public void setPorts( String ports )
	{
		this.ports = ports;
	}

	public void setParent( Check parent )
	{
		this.parent = parent;
	}

	public String getDescription()
	{
		return( this.description );
	}

	/**
	 * Compiles the parent's host and port check regexes.
	 */
	public void compilePatterns()
	{
		this.hostPatterns = new Pattern[] { compile(this.parent.getHostcheckstdoutfailregex()),
				compile(this.parent.getHostcheckstdoutsuccessregex()),
				compile(this.parent.getHostcheckstderrfailregex()),
				compile(this.parent.getHostcheckstderrsuccessregex()) };
		this.portPatterns = new Pattern[] { compile(this.parent.getPortcheckstdoutfailregex()),
				compile(this.parent.getPortcheckstdoutsuccessregex()),
				compile(this.parent.getPortcheckstderrfailregex()),
				compile(this.parent.getPortcheckstderrsuccessregex()) };
	}

	private static Pattern compile( String regex )
	{
		return( regex == null ? null : Pattern.compile(regex) );
	}

	/**
	 * Submits a host check for each host, and a port check and a socket check for each of its
	 * ports, leaving out the kinds the parent disables; returns the number submitted.
	 */
	public int checkHosts(PrintStream out, Service service, ArrayList tasksExecuted, TaskSubmitter submitter)
	throws InterruptedException
	{
		int count = 0;
		String[] hostList = org.apache.commons.lang3.StringUtils.split(this.hosts, ", ");
		int[] portList = StringUtils.getIntRanges(this.ports);
		int timeout = this.parent.getDefaulttimeout();

		for (int h = 0; hostList != null && h < hostList.length; h++)
		{
			String host = hostList[h];
			if (host.indexOf('.') < 0 && StringUtils.hasValue(this.parent.getDefaultdomain()))
			{
				host = host + "." + this.parent.getDefaultdomain();
			}
			out.println("    Checking host: " + host);

			if (!this.parent.isHostCheckDisabled())
			{
				count += submit(new CheckerTask(service.getDescription() + ", host check of " + host,
						replaceTokens(this.parent.getHostcheck(), host, ""), this.hostPatterns, timeout),
						tasksExecuted, submitter);
			}
			for (int p = 0; p < portList.length; p++)
			{
				String port = String.valueOf(portList[p]);
				if (!this.parent.isPortCheckDisabled())
				{
					count += submit(new CheckerTask(service.getDescription() + ", port check of " + host + ":" + port,
							replaceTokens(this.parent.getPortcheck(), host, port), this.portPatterns, timeout),
							tasksExecuted, submitter);
				}
				if (!this.parent.isSocketCheckDisabled())
				{
					count += submit(new CheckerTask(service.getDescription() + ", socket check of " + host + ":" + port,
							host, portList[p], timeout), tasksExecuted, submitter);
				}
			}
		}
		return( count );
	}

	/**
	 * Puts the host and port into a command at its ${host} and ${port} tokens.
	 */
	private static String replaceTokens( String command, String host, String port )
	{
		String result = StringUtils.replaceToken(command, host, "\\$\\{host\\}", Pattern.CASE_INSENSITIVE);
		return( StringUtils.replaceToken(result, port, "\\$\\{port\\}", Pattern.CASE_INSENSITIVE) );
	}

	private static int submit( CheckerTask task, ArrayList tasksExecuted, TaskSubmitter submitter )
	throws InterruptedException
	{
		submitter.submitTask(task);
		tasksExecuted.add(task);
		return( 1 );
	}
}
