package oracle.rat.tfa.tnt.recorders;

/**
 * Records a processor's results to the database.
 */
public interface Recorder {

    /**
     * Number of distinct recording errors, 0 when every record was written.
     */
    public int getErrorHashCounterSize();
}
