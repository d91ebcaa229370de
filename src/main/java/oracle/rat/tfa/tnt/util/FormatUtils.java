package oracle.rat.tfa.tnt.util;

import java.text.DecimalFormat;

public class FormatUtils {

	private static final String[] UNITS = { "bytes", "KB", "MB", "GB", "TB" };

	/**
	 * A byte count in the largest unit that keeps it at 1 or more, e.g. "1.5 MB".
	 */
	public static String getFormattedBytes(long bytes) {
		double value = bytes;
		int unit = 0;
		while (value >= 1024 && unit < UNITS.length - 1) {
			value = value / 1024;
			unit++;
		}
		return new DecimalFormat("#,##0.#").format(value) + " " + UNITS[unit];
	}
}
