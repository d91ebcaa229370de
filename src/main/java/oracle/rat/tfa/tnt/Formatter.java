/*
 * Turns an AnalyzedMessages result and the run details given through the setters into an ordered
 * list of Renderables; renderAsText then filters such a list and prints it. format lays out a
 * header of labelled values, then the counts by type and the most frequent messages when the
 * processor asks for them, then the counters by count, and lets the processor append its own lines
 * last. The setters must be called before format: text fields left unset are omitted from the
 * header, and unset date ranges print as none.
 */
package oracle.rat.tfa.tnt;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.regex.Pattern;

import oracle.rat.tfa.tnt.processors.SummarizedMessage;
import oracle.rat.tfa.tnt.util.MiscUtils;
import oracle.rat.tfa.tnt.util.StringUtils;

/**
 * Builds toaster's report from the analyzed messages and renders it as text.
 */
public class Formatter {

    /**
     * SimpleDateFormat is not thread-safe and this instance is static, so every use goes through
     * format(Date), which locks on it.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private String title;
    private String description;
    private String note;
    private String configFilename;
    private String configGroup;
    private String configRuleset;
    private String dateRegex;
    private String timestampLabel;
    private String genericParameter;
    private long elapsedTime;
    private int fatalReadCount;
    private int unparseableDateCount;
    private Date analysisStartDate;
    private Date reportStartDate;
    private Date reportEndDate;
    private Date matchingDateStartDate;
    private Date matchingDateEndDate;
    private Date matchingTypeStartDate;
    private Date matchingTypeEndDate;
    /**
     * Adds first and last occurrence lines under each frequent message.
     */
    private boolean extendedOption = false;

    /**
     * @return the report as Renderables: the header, the counts by type and the most frequent
     * messages (when the processor prints type matches), its counters and its own messages
     */
    public ArrayList format(AnalyzedMessages messages, int summarizeNumber, Pattern[] explainRules, String[] explainText,
            Properties props) {
        ArrayList report = new ArrayList();
        String label = messages.getMessageLabel();
        // Title, description and note appear as bare lines and the configuration entries as
        // labelled ones, each only when it is not null.
        addIfSet(report, null, title);
        addIfSet(report, null, description);
        addIfSet(report, null, note);
        addIfSet(report, "configuration file", configFilename);
        addIfSet(report, "group", configGroup);
        addIfSet(report, "ruleset", configRuleset);
        // An explicit timestamp label wins; otherwise the date regex is shown, falling back to the
        // processor's own timestamp match when no regex was set.
        if (timestampLabel != null) {
            report.add(new LabelledText("timestamp", timestampLabel));
        } else {
            report.add(new LabelledText("date regex", dateRegex != null ? dateRegex : messages.getTimestampMatch()));
        }
        addIfSet(report, "parameter", genericParameter);
        // Unlike the ranges below, the analysis start has no none fallback, so it must be set
        // before format is called.
        report.add(new LabelledText("analysis start", format(analysisStartDate)));
        report.add(new LabelledText("elapsed time", StringUtils.getPrettyTime(elapsedTime)));
        // The plural is formed by appending s to the label: with the label message the lines read
        // total messages, messages matching date and so on.
        report.add(new LabelledText("total " + label + "s", "" + messages.getTotalMessageCount()));
        report.add(new LabelledText(label + "s matching date", "" + messages.getTimestampMessageCount()));
        report.add(new LabelledText(label + "s matching type", "" + messages.getTimestampErrorCount()));
        report.add(new LabelledText("ignored " + label + "s", "" + messages.getTimestampIgnoreErrorCount()));
        report.add(new LabelledText("unparseable dates", "" + unparseableDateCount));
        report.add(new LabelledText("fatal read errors", "" + fatalReadCount));
        // A null start prints none; once the start is set the end is formatted too, so both ends
        // of a range must be set together.
        report.add(new LabelledText("report dates", range(reportStartDate, reportEndDate)));
        report.add(new LabelledText("matching dates", range(matchingDateStartDate, matchingDateEndDate)));
        report.add(new LabelledText("matching type dates", range(matchingTypeStartDate, matchingTypeEndDate)));

        if (messages.printTypeMatches()) {
            report.add(new PlainText(label + "s by type:"));
            // Copying into a TreeMap lists the types in key order, so ERROR comes before WARNING.
            Map types = new TreeMap(messages.getTypes());
            for (Object type : types.keySet()) {
                report.add(new LabelledText((String) type, "" + types.get(type)));
            }
            addMostFrequent(report, messages, summarizeNumber, explainRules, explainText);
        }

        if (!messages.getCounters().isEmpty()) {
            report.add(new PlainText(messages.getCounterReportDescription() + ":"));
            report.add(new LabelledText("count", messages.getCounterColumnDescription()));
            ArrayList counters = new ArrayList(messages.getCounters().entrySet());
            // Counters are sorted by count, highest first; Collections.sort is stable, so equal
            // counts keep the order of the counters' entry set. Each line shows the count as its
            // label and the counter key as its text.
            Collections.sort(counters, new Comparator() {
                public int compare(Object o1, Object o2) {
                    return ((Integer) ((Map.Entry) o2).getValue()).compareTo((Integer) ((Map.Entry) o1).getValue());
                }
            });
            for (int i = 0; i < counters.size(); i++) {
                Map.Entry entry = (Map.Entry) counters.get(i);
                report.add(new LabelledText("" + entry.getValue(), (String) entry.getKey()));
            }
        }

        // The processor's own lines go after everything Formatter built.
        messages.generateMessages(report);
        return report;
    }

    /**
     * The top summarizeNumber messages by count (ties by text), each with the text of the first
     * explain rule that matches it and, with -e, its first and last occurrence.
     */
    private void addMostFrequent(ArrayList report, AnalyzedMessages messages, int summarizeNumber,
            Pattern[] explainRules, String[] explainText) {
        // The texts are first put in text order through a TreeMap and then sorted by count,
        // highest first; because Collections.sort is stable, equal counts stay in text order. With
        // counts a=3, b=5, c=3 the order is b, a, c.
        final Map errors = messages.getErrors();
        ArrayList texts = new ArrayList(new TreeMap(errors).keySet());
        Collections.sort(texts, new Comparator() {
            public int compare(Object o1, Object o2) {
                return ((SummarizedMessage) errors.get(o2)).getCount() - ((SummarizedMessage) errors.get(o1)).getCount();
            }
        });
        // The heading counts at most summarizeNumber: with summarizeNumber 10 and 4 distinct texts
        // it reads "the 4 most frequent ... (of 4 distinct)".
        report.add(new PlainText("the " + Math.min(summarizeNumber, texts.size()) + " most frequent "
                + messages.getTypeMatch() + " " + messages.getMessageLabel() + "s (of " + texts.size() + " distinct):"));
        for (int i = 0; i < texts.size() && i < summarizeNumber; i++) {
            String text = (String) texts.get(i);
            SummarizedMessage summary = (SummarizedMessage) errors.get(text);
            report.add(new LabelledText("" + summary.getCount(), text));
            // Rules are tried in order and only the first whose pattern is found anywhere in the
            // text adds an explain line; a rule without a matching entry in explainText adds an
            // empty explanation.
            for (int j = 0; j < explainRules.length; j++) {
                if (explainRules[j].matcher(text).find()) {
                    report.add(new LabelledText("explain", j < explainText.length ? explainText[j] : ""));
                    break;
                }
            }
            if (extendedOption) {
                report.add(new LabelledText("first", summary.getFirst()));
                report.add(new LabelledText("last", summary.getLast()));
            }
        }
    }

    private void addIfSet(ArrayList report, String label, String text) {
        if (text != null) {
            report.add(label == null ? new PlainText(text) : new LabelledText(label, text));
        }
    }

    private String range(Date start, Date end) {
        return start == null ? "none" : format(start) + " to " + format(end);
    }

    private String format(Date date) {
        synchronized (DATE_FORMAT) {
            return DATE_FORMAT.format(date);
        }
    }

    /**
     * Prints each message at the common label width of those printed. INFO_TOP prints them all,
     * INFO_BOTTOM all but the InfoMessage items, INFO_NONE only the InfoMessage items.
     */
    public static void renderAsText(ArrayList messages, PrintStream out, int position) {
        // Only the kept items reach MiscUtils.renderMessages, so the label width is computed over
        // the shown ones; any position other than INFO_NONE and INFO_BOTTOM shows every item.
        ArrayList shown = new ArrayList();
        for (int i = 0; i < messages.size(); i++) {
            boolean info = messages.get(i) instanceof InfoMessage;
            boolean show = true;
            if (position == Toaster.INFO_NONE) {
                show = info;
            } else if (position == Toaster.INFO_BOTTOM) {
                show = !info;
            }
            if (show) {
                shown.add(messages.get(i));
            }
        }
        MiscUtils.renderMessages(out, shown);
    }

    /**
     * The setters only store their values; nothing is checked until format reads them.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setConfigFilename(String configFilename) {
        this.configFilename = configFilename;
    }

    public void setConfigGroup(String configGroup) {
        this.configGroup = configGroup;
    }

    public void setConfigRuleset(String configRuleset) {
        this.configRuleset = configRuleset;
    }

    public void setDateRegex(String dateRegex) {
        this.dateRegex = dateRegex;
    }

    public void setTimestampLabel(String timestampLabel) {
        this.timestampLabel = timestampLabel;
    }

    public void setGenericParameter(String genericParameter) {
        this.genericParameter = genericParameter;
    }

    public void setElapsedTime(long elapsedTime) {
        this.elapsedTime = elapsedTime;
    }

    /**
     * Both counts are printed exactly as given; Formatter does not derive them from the analyzed
     * messages.
     */
    public void setFatalReadCount(int fatalReadCount) {
        this.fatalReadCount = fatalReadCount;
    }

    public void setUnparseableDateCount(int unparseableDateCount) {
        this.unparseableDateCount = unparseableDateCount;
    }

    public void setAnalysisStartDate(Date analysisStartDate) {
        this.analysisStartDate = analysisStartDate;
    }

    public void setReportStartDate(Date reportStartDate) {
        this.reportStartDate = reportStartDate;
    }

    public void setReportEndDate(Date reportEndDate) {
        this.reportEndDate = reportEndDate;
    }

    public void setMatchingDateStartDate(Date matchingDateStartDate) {
        this.matchingDateStartDate = matchingDateStartDate;
    }

    public void setMatchingDateEndDate(Date matchingDateEndDate) {
        this.matchingDateEndDate = matchingDateEndDate;
    }

    public void setMatchingTypeStartDate(Date matchingTypeStartDate) {
        this.matchingTypeStartDate = matchingTypeStartDate;
    }

    public void setMatchingTypeEndDate(Date matchingTypeEndDate) {
        this.matchingTypeEndDate = matchingTypeEndDate;
    }

    /**
     * Read only in addMostFrequent, so it has no effect when the processor does not print type
     * matches.
     */
    public void setExtendedOption(boolean extendedOption) {
        this.extendedOption = extendedOption;
    }
}
