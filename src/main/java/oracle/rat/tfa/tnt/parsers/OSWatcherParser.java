package oracle.rat.tfa.tnt.parsers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import oracle.rat.tfa.tnt.Source;
import oracle.rat.tfa.tnt.processors.MessageProcessor;
import oracle.rat.tfa.tnt.records.OSWatcherRecord;

/**
 * Reads an OSWatcher archive file, a series of snapshots each starting with a "zzz ***<date>"
 * line, and hands each snapshot, as an OSWatcherRecord, to the message processor. Lines before the
 * first snapshot and blank lines are skipped.
 */
public class OSWatcherParser {

    public static final String SNAPSHOT_START = "zzz ***";

    private MessageProcessor messageProcessor;

    public void setMessageProcessor(MessageProcessor messageProcessor) {
        this.messageProcessor = messageProcessor;
    }

    public void parse(File file) throws IOException {
        BufferedReader reader = new BufferedReader(new FileReader(file));
        try {
            String timestamp = null;
            ArrayList lines = null;
            Source source = null;
            int lineNumber = 0;
            String line;
            while ((line = reader.readLine()) != null) {
                lineNumber++;
                if (line.startsWith(SNAPSHOT_START)) {
                    handOn(timestamp, lines, source);
                    timestamp = line.substring(SNAPSHOT_START.length()).trim();
                    lines = new ArrayList();
                    source = new Source(file.getPath(), lineNumber);
                } else if (lines != null && line.trim().length() > 0) {
                    lines.add(line);
                }
            }
            handOn(timestamp, lines, source);
        } finally {
            reader.close();
        }
    }

    private void handOn(String timestamp, ArrayList lines, Source source) {
        if (timestamp != null) {
            messageProcessor.process(new OSWatcherRecord(timestamp, null, lines), source);
        }
    }
}
