package oracle.rat.tfa.tnt.processors;

import java.util.Date;

import oracle.rat.tfa.tnt.Source;
import oracle.rat.tfa.tnt.records.Record;

/**
 * A processor that filters records on their timestamp: counts them, tracks the report
 * and matching dates and hands each record whose timestamp matches to processValidRecord.
 */
public abstract class TimedRecordProcessor extends BaseMessageProcessor {

    public void process(Record record, Source source) {
        totalMessageCount++;
        parseTimestamp(record.getTimestamp());
        reportStartDate = calcStartDate(reportStartDate);
        reportEndDate = calcEndDate(reportEndDate);
        if (!checkIfTimestampMatches(record.getTimestamp())) {
            return;
        }
        dateMessageCount++;
        matchingDateStartDate = calcStartDate(matchingDateStartDate);
        matchingDateEndDate = calcEndDate(matchingDateEndDate);
        processValidRecord(timestampParseSuccess ? timestampAsDate : null, record.getTimestamp(), record, source);
    }

    /**
     * @param startTimestamp the record's parsed timestamp, null if it could not be parsed
     * @param lastTimestamp the record's timestamp text
     */
    public abstract void processValidRecord(Date startTimestamp, String lastTimestamp, Record record, Source source);
}
