package framework.remote;

import java.rmi.RemoteException;

/**
 * Stand-in for the in-house remote task framework's iRemoteOSTask: runs an operating system
 * command on the remote host within a timeout.
 */
public interface iRemoteOSTask {

	public RemoteResult runCommand(int timeoutSeconds, String command, String[] environment)
			throws RemoteException, InterruptedException;
}
