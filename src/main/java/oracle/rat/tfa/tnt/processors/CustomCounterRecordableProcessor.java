package oracle.rat.tfa.tnt.processors;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;

import oracle.rat.tfa.tnt.ConfigurationAware;
import oracle.rat.tfa.tnt.HashCounter;
import oracle.rat.tfa.tnt.LabelledText;
import oracle.rat.tfa.tnt.PlainText;
import oracle.rat.tfa.tnt.Source;
import oracle.rat.tfa.tnt.recorders.DatabaseRecorder;
import oracle.rat.tfa.tnt.recorders.Recordable;
import oracle.rat.tfa.tnt.recorders.Recorder;
import oracle.rat.tfa.tnt.records.Record;

/**
 * A processor that counts what it finds in its counter table (genericCounter), which Formatter
 * prints, and records the counts to the database configured under the recorder's prefix.
 */
public abstract class CustomCounterRecordableProcessor extends TimedRecordProcessor implements CustomCounter,
        Recordable, ConfigurationAware {

    protected String reportDescription = DEFAULT_COUNTER_HEADER;

    protected String columnDescription = DEFAULT_COUNTER_COLUMN;

    private DatabaseRecorder recorder = new DatabaseRecorder();

    /**
     * Each record whose timestamp matches, filtered by TimedRecordProcessor.
     */
    public void processValidRecord(Date startTimestamp, String lastTimestamp, Record record, Source source) {
        processValidRecord(record, source);
    }

    /**
     * Counts what the record holds in genericCounter.
     */
    public abstract void processValidRecord(Record record, Source source);

    public String getCounterReportDescription() {
        return reportDescription;
    }

    public String getCounterColumnDescription() {
        return columnDescription;
    }

    public Recorder getRecorder() {
        return recorder;
    }

    public void setConfigurationProperties(Properties props) {
        recorder.setConfigurationProperties(props);
    }

    public void setConfigurationFile(File file) {
    }

    public boolean printTypeMatches() {
        return false;
    }

    /**
     * Records the counts and adds each distinct database error, with how often it occurred.
     */
    public void generateMessages(ArrayList messages) {
        recorder.record(reportDescription, genericCounter);
        HashCounter errors = recorder.getErrorHashCounter();
        if (!errors.isEmpty()) {
            messages.add(new PlainText("database errors recording the counts:"));
            for (Iterator i = errors.keySet().iterator(); i.hasNext();) {
                String error = (String) i.next();
                messages.add(new LabelledText("" + errors.getCount(error), error));
            }
        }
    }
}
