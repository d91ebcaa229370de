package oracle.rat.tfa.tnt;

import java.math.BigDecimal;
import java.util.Date;

import oracle.rat.tfa.tnt.records.OSWatcherRecord;

/**
 * One measurement of a named statistic, taken from a record at its timestamp.
 */
public class Statistic {

    private Date date;
    private String lastTimestamp;
    private String name;
    private BigDecimal value;
    private Source source;
    private OSWatcherRecord record;
    private String units;

    /**
     * @param date the parsed timestamp of the record, null if it could not be parsed
     * @param lastTimestamp the timestamp text of the record
     * @param record the record measured, null when it is not kept
     */
    public Statistic(Date date, String lastTimestamp, String name, BigDecimal value, Source source,
            OSWatcherRecord record, String units) {
        this.date = date;
        this.lastTimestamp = lastTimestamp;
        this.name = name;
        this.value = value;
        this.source = source;
        this.record = record;
        this.units = units;
    }

    public Date getDate() {
        return date;
    }

    public String getName() {
        return name;
    }

    public BigDecimal getValue() {
        return value;
    }

    public Source getSource() {
        return source;
    }

    public OSWatcherRecord getRecord() {
        return record;
    }

    /**
     * The value with its units, e.g. "7.1%".
     */
    public String getValueText() {
        return value.toPlainString() + (units == null ? "" : units);
    }

    /**
     * e.g. "top.cpu.util.us = 7.1% at Mon Aug 22 10:00:00 MDT 2005"
     */
    public String toString() {
        return name + " = " + getValueText() + " at " + lastTimestamp;
    }
}
