package framework;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Stand-in for the in-house framework's OSTask: a Task that runs an operating system command, in
 * the given environment ("NAME=value" entries) and directory or else this process's, and captures
 * its standard output, standard error and exit code. It succeeds on exit code 0. A command still
 * running after timeoutSeconds is killed and the task fails with a TimeoutException.
 */
public class OSTask extends Task {

	private int timeoutSeconds;
	private String[] command;
	private String[] environment;
	private File directory;
	private String stdOut;
	private String stdErr;
	private int exitCode = -1;

	public OSTask(int timeoutSeconds, String[] command, String[] environment, File directory) {
		this.timeoutSeconds = timeoutSeconds;
		this.command = command;
		this.environment = environment;
		this.directory = directory;
	}

	protected boolean execute() throws Exception {
		// Output goes to files, so a chatty command never blocks on a full pipe.
		File out = File.createTempFile("ostask", ".out");
		File err = File.createTempFile("ostask", ".err");
		try {
			ProcessBuilder builder = new ProcessBuilder(command).directory(directory).redirectOutput(out).redirectError(err);
			if (environment != null) {
				builder.environment().clear();
				for (int i = 0; i < environment.length; i++) {
					int eq = environment[i].indexOf('=');
					builder.environment().put(environment[i].substring(0, eq), environment[i].substring(eq + 1));
				}
			}
			Process process = builder.start();
			if (!process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
				process.destroyForcibly();
				throw new TimeoutException("command timed out after " + timeoutSeconds + " second(s)");
			}
			exitCode = process.exitValue();
			stdOut = new String(Files.readAllBytes(out.toPath()));
			stdErr = new String(Files.readAllBytes(err.toPath()));
			return exitCode == 0;
		} finally {
			out.delete();
			err.delete();
		}
	}

	public String getStdOut() {
		return stdOut;
	}

	public String getStdErr() {
		return stdErr;
	}

	public int getExitCode() {
		return exitCode;
	}
}
