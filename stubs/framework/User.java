package framework;

import java.text.DecimalFormat;

/**
 * Stand-in for the in-house framework's User, of which only the usage percentage helper is used:
 * value as a percentage of total, e.g. "25" or, formatted, "2.5 (25% of Hard Quota)". It is null
 * when either number is missing or not a number, or total is 0.
 */
public class User {

	public static String deriveFormattedPercentage(String value, String total, String totalLabel, boolean formatted) {
		double v, t;
		try {
			v = Double.parseDouble(value);
			t = Double.parseDouble(total);
		} catch (RuntimeException e) {
			return null;
		}
		if (t == 0) {
			return null;
		}
		String percent = new DecimalFormat("0.#").format(v * 100 / t);
		return formatted ? value + " (" + percent + "% of " + totalLabel + ")" : percent;
	}
}
