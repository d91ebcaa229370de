package oracle.rat.tfa.tnt.processors;

import java.util.HashMap;

import oracle.rat.tfa.tnt.Source;
import oracle.rat.tfa.tnt.records.ActivityRecord;
import oracle.rat.tfa.tnt.records.Record;
import oracle.rat.tfa.tnt.util.StringUtils;

import org.apache.commons.cli.CommandLine;

/**
 * CalendarActivityClientProcessor analyzes the client software used to sign on by keeping a count
 * of the "Name" client attribute for each SIGNON event in the activity log.
 */
public class CalendarActivityClientProcessor extends CustomCounterRecordableProcessor {

    public static final String REPORT_DESC = "Activity log client analysis";
    public static final String COLUMN_DESC = "signon client";

    // For extra smarts
    private CommandLine commandLine;

    public CalendarActivityClientProcessor() {
        super();
        // Set after super(), so these values replace whatever the superclass constructor assigned.
        reportDescription = REPORT_DESC;
        columnDescription = COLUMN_DESC;
    }

    @Override
    /**
     * Process the incoming record
     * @param record Incoming record
     */
    public void processValidRecord(Record record, Source source) {
        // Make sure we have a record
        if (record != null) {
            // A record that is not an ActivityRecord makes this cast throw ClassCastException.
            ActivityRecord activity = (ActivityRecord) record;
            // Make sure we have an event and attributes to match
            if (activity.getEvent() != null && "SIGNON".equalsIgnoreCase(activity.getEvent())) {
                HashMap attributes = activity.getClientAttributes();
                if (attributes != null) {
                    // The "Name" key lookup is case-sensitive. Values rejected by
                    // StringUtils.hasValue are not counted.
                    String clientName = (String) attributes.get("Name");
                    if (StringUtils.hasValue(clientName)) {
                        // Bump the counter
                        genericCounter.increment(clientName);
                    }
                }
            }
        }
    }

    /**
     * Return String for descriptive (Label) purposes.
     * @return Label for message being processed
     */
    @Override
    public String getMessageLabel() {
        return "Activity";
    }

    /**
     * Stash the commandLine object for subclasses that require it.
     */
    @Override
    public void setCommandLine(CommandLine cmd) {
        // Stored in this class's own field rather than the one in BaseMessageProcessor. Override
        // getCommandLine along with it so both methods use the same field.
        commandLine = cmd;
    }

    /**
     * Return the commandLine object for subclasses that require it.
     */
    @Override
    public CommandLine getCommandLine() {
        return commandLine;
    }
}
