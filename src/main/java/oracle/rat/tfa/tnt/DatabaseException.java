package oracle.rat.tfa.tnt;

/**
 * Unchecked: recording results to the database failed.
 */
public class DatabaseException extends RuntimeException {

    public DatabaseException(String message) {
        super(message);
    }
}
