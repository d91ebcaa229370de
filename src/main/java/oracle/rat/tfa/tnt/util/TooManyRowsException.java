package oracle.rat.tfa.tnt.util;

/**
 * Thrown when a query that expects exactly one row gets more than one.
 */
public class TooManyRowsException extends RuntimeException {

	public TooManyRowsException(String message) {
		super(message);
	}
}
