package tnt.base;

/**
 * Stand-in for the in-house tnt.base.BaseUtil, which turns stored, hidden credentials back into
 * their plain form. That encoding is not rebuilt here: this stand-in decodes nothing and returns
 * the value as given, so a stored credential must be given in the form the server takes.
 */
public class BaseUtil {

	public static String fromBase(String value) {
		return value;
	}
}
