package oracle.rat.tfa.tnt.processors;

import java.util.ArrayList;
import java.util.Date;

import oracle.rat.tfa.tnt.HashCounter;
import oracle.rat.tfa.tnt.Source;
import oracle.rat.tfa.tnt.records.BasicRecord;
import oracle.rat.tfa.tnt.records.Record;
import oracle.rat.tfa.tnt.util.StringUtils;

/**
 * Toaster's default processor: counts the messages by type and summarizes the messages of the
 * type to match (ERROR unless -y says otherwise) by their text, after the ignore and replace
 * rules, so the report shows the most frequent ones.
 */
public class TypedMessageProcessor extends TimedRecordProcessor {

    public TypedMessageProcessor() {
        super();
        messageTypes = new HashCounter();
    }

    public void processValidRecord(Date startTimestamp, String lastTimestamp, Record r, Source source) {
        BasicRecord record = (BasicRecord) r;
        ((HashCounter) messageTypes).increment(record.getType());
        if (typePattern != null && !typePattern.matcher(record.getType()).find()) {
            return;
        }
        dateErrorCount++;
        String text = record.getMessage();
        for (int i = 0; i < ignoreRules.length; i++) {
            if (ignoreRules[i].matcher(text).find()) {
                dateIgnoreErrorCount++;
                return;
            }
        }
        for (int i = 0; i < replaceRules.length; i++) {
            // a replace rule without its text removes what it matches
            text = replaceRules[i].matcher(text).replaceAll(i < replaceText.length ? replaceText[i] : "");
        }
        text = StringUtils.prune(text, maximumMessageLines);
        SummarizedMessage summary = (SummarizedMessage) errorMessages.get(text);
        if (summary == null) {
            summary = new SummarizedMessage();
            errorMessages.put(text, summary);
        }
        summary.add(startTimestamp, lastTimestamp, source);
        matchingTypeStartDate = calcStartDate(matchingTypeStartDate);
        matchingTypeEndDate = calcEndDate(matchingTypeEndDate);
    }

    public String getMessageLabel() {
        return "message";
    }

    public boolean printTypeMatches() {
        return true;
    }

    /**
     * The summary is Formatter's list of the most frequent messages; nothing is added here.
     */
    public void generateMessages(ArrayList messages) {
    }
}
