package oracle.rat.tfa.tnt.processors;

import java.util.Date;

import oracle.rat.tfa.tnt.Source;

/**
 * The occurrences of one summarized message: how many, and the first and last one by timestamp.
 */
public class SummarizedMessage {

    private int count = 0;
    private Date firstDate;
    private Date lastDate;
    private String first;
    private String last;

    /**
     * @param date the parsed timestamp, or null if it could not be parsed
     * @param timestamp the timestamp text
     * @param source where the message came from, may be null
     */
    public void add(Date date, String timestamp, Source source) {
        String occurrence = source == null ? timestamp : timestamp + " " + source;
        // an unparsed timestamp only counts as first or last while nothing better is known
        if (count == 0 || (date != null && (firstDate == null || date.before(firstDate)))) {
            firstDate = date;
            first = occurrence;
        }
        if (count == 0 || (date != null && (lastDate == null || !date.before(lastDate)))) {
            lastDate = date;
            last = occurrence;
        }
        count++;
    }

    public int getCount() {
        return count;
    }

    public String getFirst() {
        return first;
    }

    public String getLast() {
        return last;
    }
}
