package framework.remote;

import java.io.Serializable;

/**
 * Stand-in for the in-house remote task framework's RemoteResult: the outcome of a command run
 * through the remote OS task service: whether it succeeded, and its standard output and error.
 */
public class RemoteResult implements Serializable {

	private boolean result;
	private String stdOut;
	private String stdErr;

	public RemoteResult(boolean result, String stdOut, String stdErr, Exception exception) {
		this.result = result;
		this.stdOut = stdOut;
		this.stdErr = stdErr;
	}

	public boolean getResult() {
		return result;
	}

	public String getStdOut() {
		return stdOut;
	}

	public String getStdErr() {
		return stdErr;
	}
}
