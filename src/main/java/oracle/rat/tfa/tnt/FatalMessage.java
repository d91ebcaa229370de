package oracle.rat.tfa.tnt;

/**
 * Marks a Renderable that reports a fatal error, such as a file that could not be read.
 */
public interface FatalMessage {
}
