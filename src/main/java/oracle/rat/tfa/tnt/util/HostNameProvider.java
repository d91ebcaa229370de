/*
 * A source of a host name whose lookup failure comes back as UnknownHostException.
 */
package oracle.rat.tfa.tnt.util;

import java.net.UnknownHostException;

public interface HostNameProvider {

	public String getHostName() throws UnknownHostException;
}
