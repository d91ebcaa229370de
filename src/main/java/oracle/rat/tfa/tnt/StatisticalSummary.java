package oracle.rat.tfa.tnt;

import java.math.BigDecimal;

import oracle.rat.tfa.tnt.util.StringUtils;

/**
 * The first, highest, lowest and last measurement of one statistic over a run. Summaries sort by
 * name.
 */
public class StatisticalSummary implements Comparable {

    private static final int COLUMN_WIDTH = 16;

    private String name;
    private Statistic earliest;
    private Statistic highest;
    private Statistic lowest;
    private Statistic latest;

    public StatisticalSummary(String name) {
        this.name = name;
    }

    /**
     * Adds a measurement. Earliest and latest go by timestamp, by the order added where a
     * timestamp is missing or equal; of equal values the first one added stays highest or lowest.
     */
    public void add(Statistic statistic) {
        if (earliest == null || before(statistic, earliest)) {
            earliest = statistic;
        }
        if (latest == null || !before(statistic, latest)) {
            latest = statistic;
        }
        if (highest == null || statistic.getValue().compareTo(highest.getValue()) > 0) {
            highest = statistic;
        }
        if (lowest == null || statistic.getValue().compareTo(lowest.getValue()) < 0) {
            lowest = statistic;
        }
    }

    private boolean before(Statistic s1, Statistic s2) {
        return s1.getDate() != null && s2.getDate() != null && s1.getDate().before(s2.getDate());
    }

    public String getName() {
        return name;
    }

    /**
     * True when every measurement was zero.
     */
    public boolean isZero() {
        return highest.getValue().compareTo(BigDecimal.ZERO) == 0 && lowest.getValue().compareTo(BigDecimal.ZERO) == 0;
    }

    public Statistic getEarliest() {
        return earliest;
    }

    public Statistic getHighest() {
        return highest;
    }

    public Statistic getLowest() {
        return lowest;
    }

    public Statistic getLatest() {
        return latest;
    }

    /**
     * The column heading of the summary lines.
     */
    public LabelledText getLabelledHeading() {
        return new LabelledText("statistic", columns("first", "highest", "lowest", "last"));
    }

    /**
     * The statistic's name, then its first, highest, lowest and last value with units.
     */
    public LabelledText getLabelledText() {
        return new LabelledText(name, columns(earliest.getValueText(), highest.getValueText(), lowest.getValueText(),
                latest.getValueText()));
    }

    private String columns(String first, String high, String low, String last) {
        return pad(first) + " " + pad(high) + " " + pad(low) + " " + last;
    }

    private String pad(String text) {
        return text.length() < COLUMN_WIDTH ? StringUtils.rightPad(COLUMN_WIDTH, text) : text;
    }

    public int compareTo(Object o) {
        return name.compareTo(((StatisticalSummary) o).getName());
    }
}
