package oracle.rat.tfa.tnt.util;

/**
 * An SQLException rethrown unchecked.
 */
public class RuntimeSQLException extends RuntimeException {

	/**
	 * Keeps the SQLException as the cause, so its stack trace is not lost.
	 */
	public RuntimeSQLException(String message, Throwable cause) {
		super(message, cause);
	}
}
