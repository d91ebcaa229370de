package oracle.rat.tfa.tnt.processors;

/**
 * Marks a processor with a counter table of its own (BaseMessageProcessor's counter getters).
 */
public interface CustomCounter {
}
