package framework.remote;

/**
 * Stand-in for the in-house remote task framework's RemoteService: a handle on a service of a
 * remote host, giving the host's name and the remote object (e.g. an iRemoteOSTask) to call.
 */
public interface RemoteService {

	public Object getRemoteObject();

	public String getRemoteHostname();
}
