package oracle.rat.tfa.tnt;

/**
 * Marks a Renderable that is informational rather than part of a report's results.
 */
public interface InfoMessage {
}
