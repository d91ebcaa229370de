package framework;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.logging.Logger;

import framework.remote.RemoteResult;
import framework.remote.RemoteService;
import framework.remote.iRemoteOSTask;

/**
 * Stand-in for the in-house framework's RMIOSTaskProvider, the provider of the remote OS task
 * service (the "beegroup_rmi_service" bean). That service runs commands on other machines and is
 * not rebuilt: the service given here runs each command on this machine, through /bin/sh -c, with
 * an OSTask, and reports this machine's name as the remote host.
 */
public class RMIOSTaskProvider {

	private static Logger logger = Logger.getLogger("framework.RMIOSTaskProvider");

	public RemoteService getRemoteOSTask() throws UnknownHostException {
		final String hostname = InetAddress.getLocalHost().getHostName();
		final iRemoteOSTask task = new iRemoteOSTask() {
			public RemoteResult runCommand(int timeoutSeconds, String command, String[] environment) {
				return runCommand(timeoutSeconds, command, environment, null, null);
			}

			public RemoteResult runCommand(int timeoutSeconds, String command, String[] environment, File directory,
					String requester) {
				if (requester != null) {
					logger.info("Running for " + requester + ": " + command);
				}
				OSTask osTask = new OSTask(timeoutSeconds, new String[] { "/bin/sh", "-c", command }, environment, directory);
				osTask.run();
				return new RemoteResult(osTask.getResult(), osTask.getStdOut(), osTask.getStdErr(), osTask.getException());
			}
		};
		return new RemoteService() {
			public Object getRemoteObject() {
				return task;
			}

			public String getRemoteHostname() {
				return hostname;
			}
		};
	}
}
