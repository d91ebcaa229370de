package oracle.rat.tfa.tnt.parsers;

/**
 * Log parser constants.
 */
public class EmailLogParser {

    /**
     * ODL timestamp, e.g. 2005-08-22T13:52:34.205-06:00.
     */
    public static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";
}
