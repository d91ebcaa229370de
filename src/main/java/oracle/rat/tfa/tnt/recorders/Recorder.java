package oracle.rat.tfa.tnt.recorders;

import oracle.rat.tfa.tnt.HashCounter;

/**
 * Records a processor's results to the database.
 */
public interface Recorder {

    /**
     * Records the counts of a report; a failure is kept in the error HashCounter, not thrown.
     */
    public void record(String report, HashCounter counts);

    /**
     * Each distinct recording error (its text) with how often it occurred.
     */
    public HashCounter getErrorHashCounter();

    /**
     * Number of distinct recording errors, 0 when every record was written.
     */
    public int getErrorHashCounterSize();
}
