package oracle.rat.tfa.tnt.processors;

import oracle.rat.tfa.tnt.HashCounter;

/**
 * A processor with a counter table of its own: the counts Formatter prints under the processor's
 * report and column descriptions.
 */
public interface CustomCounter {

    public HashCounter getCounters();

    public String getCounterReportDescription();

    public String getCounterColumnDescription();
}
