/*
 * Gives the local machine's fully qualified name; when the local host cannot be resolved,
 * UnknownHostException reaches the caller.
 */
package oracle.rat.tfa.tnt.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * This machine's full host name.
 */
public class DefaultHostNameProvider implements HostNameProvider {

	public String getHostName() throws UnknownHostException {
		return InetAddress.getLocalHost().getCanonicalHostName();
	}
}
