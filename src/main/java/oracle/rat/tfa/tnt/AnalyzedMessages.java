package oracle.rat.tfa.tnt;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * What Formatter reports of a processor's analysis.
 */
public interface AnalyzedMessages {

    public int getTotalMessageCount();

    public int getTimestampMessageCount();

    /** messages matching the type */
    public int getTimestampErrorCount();

    /** messages matching the type that an ignore rule dropped */
    public int getTimestampIgnoreErrorCount();

    public String getTypeMatch();

    public String getTimestampMatch();

    /** message type to count (Integer) */
    public HashMap getTypes();

    /** summarized message text to its SummarizedMessage */
    public HashMap getErrors();

    public HashCounter getCounters();

    public String getCounterReportDescription();

    public String getCounterColumnDescription();

    /** what one analyzed item is called, e.g. "message" */
    public String getMessageLabel();

    /** whether the report shows the counts by type and the most frequent messages */
    public boolean printTypeMatches();

    /** adds the processor's own report lines to the list */
    public void generateMessages(ArrayList messages);
}
