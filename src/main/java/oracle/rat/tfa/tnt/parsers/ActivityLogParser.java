/*
 * Turns an activity log into records one line at a time. parse numbers every line, blank ones
 * included, so each Source matches the file. Each non-blank, trimmed line goes through parseLine
 * and then to the processor, which must be set beforehand.
 */
package oracle.rat.tfa.tnt.parsers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;

import oracle.rat.tfa.tnt.Source;
import oracle.rat.tfa.tnt.processors.MessageProcessor;
import oracle.rat.tfa.tnt.records.ActivityRecord;

/**
 * Reads a calendar activity log and hands each non-blank line, as an ActivityRecord, to the
 * message processor. A line is "yyyy-MM-dd HH:mm:ss EVENT name=value;name=value", e.g.
 * "2005-08-22 10:00:00 SIGNON Name=Outlook Connector;Version=10.1"; values may hold spaces.
 */
public class ActivityLogParser {

    private MessageProcessor messageProcessor;

    public void setMessageProcessor(MessageProcessor messageProcessor) {
        this.messageProcessor = messageProcessor;
    }

    public void parse(File file) throws IOException {
        BufferedReader reader = new BufferedReader(new FileReader(file));
        try {
            int lineNumber = 0;
            String line;
            while ((line = reader.readLine()) != null) {
                lineNumber++;
                if (line.trim().length() > 0) {
                    messageProcessor.process(parseLine(line.trim()), new Source(file.getPath(), lineNumber));
                }
            }
        } finally {
            reader.close();
        }
    }

    private ActivityRecord parseLine(String line) {
        // date, time, event and the attributes
        String[] fields = line.split(" +", 4);
        // The limit of 4 keeps spaces inside the attribute text. "2005-08-22 10:00:00 SIGNON
        // Name=Outlook Connector" splits into date, time, event and "Name=Outlook Connector". A
        // one-field line gives only a timestamp and a null event.
        String timestamp = fields.length > 1 ? fields[0] + " " + fields[1] : fields[0];
        String event = fields.length > 2 ? fields[2] : null;
        HashMap attributes = new HashMap();
        if (fields.length > 3) {
            String[] pairs = fields[3].split(";");
            for (int i = 0; i < pairs.length; i++) {
                int equals = pairs[i].indexOf('=');
                // A pair with no '=' or with '=' first is dropped. Only the first '=' separates
                // name from value, and of duplicate names the later pair wins.
                if (equals > 0) {
                    attributes.put(pairs[i].substring(0, equals).trim(), pairs[i].substring(equals + 1).trim());
                }
            }
        }
        return new ActivityRecord(timestamp, null, event, attributes);
    }
}
