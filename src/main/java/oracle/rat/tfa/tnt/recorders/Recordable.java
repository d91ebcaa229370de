package oracle.rat.tfa.tnt.recorders;

/**
 * A processor that records its results to the database through a Recorder.
 */
public interface Recordable {

    public Recorder getRecorder();
}
