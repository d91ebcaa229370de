/*
 * Gives the clock reading that DatabaseRecorder stamps on its rows.
 */
package oracle.rat.tfa.tnt.util;

import java.util.Date;

public class SystemTime {

	/**
	 * The current time.
	 */
	public static Date asDate() {
		return new Date();
	}
}
