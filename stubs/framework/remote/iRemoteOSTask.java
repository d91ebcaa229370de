package framework.remote;

import java.io.File;
import java.rmi.RemoteException;

/**
 * Stand-in for the in-house remote task framework's iRemoteOSTask: runs an operating system
 * command on the remote host within a timeout, in the given environment ("NAME=value" entries) and
 * directory (null: the service's own), the second form naming whom it runs for.
 */
public interface iRemoteOSTask {

	public RemoteResult runCommand(int timeoutSeconds, String command, String[] environment)
			throws RemoteException, InterruptedException;

	public RemoteResult runCommand(int timeoutSeconds, String command, String[] environment, File directory,
			String requester) throws RemoteException, InterruptedException;
}
