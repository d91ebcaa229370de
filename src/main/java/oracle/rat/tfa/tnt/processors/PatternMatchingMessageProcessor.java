package oracle.rat.tfa.tnt.processors;

import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Pattern;

import oracle.rat.tfa.tnt.PlainText;
import oracle.rat.tfa.tnt.Renderable;
import oracle.rat.tfa.tnt.Source;
import oracle.rat.tfa.tnt.records.BasicRecord;
import oracle.rat.tfa.tnt.records.Record;
import oracle.rat.tfa.tnt.util.StringUtils;

/**
 * The search processor: lists, with timestamp, type and host, the messages whose text matches the
 * parameter (-p, or the user regex made from -u), leaving out those that match the optional
 * parameter (-z). Messages are cut to the maximum number of lines, a maximum below 1 meaning all.
 */
public class PatternMatchingMessageProcessor extends TimedRecordProcessor {

    private Pattern searchPattern;
    private Pattern hidePattern;
    private ArrayList matches = new ArrayList();

    /**
     * Compiles the parameters, which are set before init is called. Without a parameter every
     * message matches.
     */
    public Renderable[] init() {
        searchPattern = parameter == null ? null : Pattern.compile(parameter);
        hidePattern = optionalParameter == null ? null : Pattern.compile(optionalParameter);
        return super.init();
    }

    public void processValidRecord(Date startTimestamp, String lastTimestamp, Record r, Source source) {
        BasicRecord record = (BasicRecord) r;
        String text = record.getMessage();
        if (searchPattern != null && !searchPattern.matcher(text).find()) {
            return;
        }
        dateErrorCount++;
        if (hidePattern != null && hidePattern.matcher(text).find()) {
            dateIgnoreErrorCount++;
            return;
        }
        int lines = maximumMessageLines < 1 ? -1 : maximumMessageLines;
        String host = StringUtils.hasValue(record.getHost()) ? record.getHost() : defaultHost;
        matches.add(new PlainText(record.getTimestamp() + " " + record.getType() + " " + (host == null ? "" : host + " ")
                + StringUtils.stripNewLines(StringUtils.prune(text, lines), lines)));
        matchingTypeStartDate = calcStartDate(matchingTypeStartDate);
        matchingTypeEndDate = calcEndDate(matchingTypeEndDate);
    }

    public String getMessageLabel() {
        return "message";
    }

    public boolean printTypeMatches() {
        return false;
    }

    public void generateMessages(ArrayList messages) {
        messages.add(new PlainText(matches.size() + " matching messages" + (parameter == null ? "" : " for " + parameter) + ":"));
        messages.addAll(matches);
    }
}
