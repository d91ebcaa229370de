package oracle.rat.tfa.tnt.util;

/**
 * Thrown when a query that expects exactly one row gets none.
 */
public class NoDataFoundException extends RuntimeException {

	public NoDataFoundException(String message) {
		super(message);
	}
}
