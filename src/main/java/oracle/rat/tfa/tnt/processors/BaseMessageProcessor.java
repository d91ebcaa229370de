package oracle.rat.tfa.tnt.processors;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.rat.tfa.tnt.AnalyzedMessages;
import oracle.rat.tfa.tnt.HashCounter;
import oracle.rat.tfa.tnt.Renderable;
import oracle.rat.tfa.tnt.parsers.EmailLogParser;
import oracle.rat.tfa.tnt.util.MiscUtils;

import org.apache.commons.cli.CommandLine;

/**
 * Holds the filter settings and counters shared by processors. Timestamp filtering starts in regex
 * mode. Each date setter leaves regex mode, and the last one called decides between relative mode
 * and date-range mode.
 */
public abstract class BaseMessageProcessor implements MessageProcessor, AnalyzedMessages {

    /**
     * Holds the result of the most recent parseTimestamp call. A failed parse keeps the previous
     * value, so read it only while timestampParseSuccess is true.
     */
    protected Date timestampAsDate;

    protected Date dateRangeStart;

    protected Date dateRangeEnd;

    protected Date reportStartDate;

    protected Date matchingDateStartDate;

    protected Date reportEndDate;

    protected Date matchingDateEndDate;

    protected Date matchingTypeStartDate;

    protected Date matchingTypeEndDate;

    protected Pattern timestampPattern;

    public static final int DEFAULT_MAX_MESSAGE_LINES = 10;

    public static final String DEFAULT_COUNTER_HEADER = "Default counter header";

    public static final String DEFAULT_COUNTER_COLUMN = "Default counter column";

    protected String parameter;

    protected String optionalParameter;

    /**
     * By default a line matches if "ERROR" appears anywhere in it, ignoring case.
     * setTypeMatch(null) removes the pattern.
     */
    protected Pattern typePattern = Pattern.compile("ERROR", Pattern.CASE_INSENSITIVE);

    protected int maximumMessageLines = DEFAULT_MAX_MESSAGE_LINES;

    protected int minutesAgo = 0;

    protected int totalMessageCount = 0;

    protected int dateMessageCount = 0;

    /**
     * Only incremented in relative and date-range modes. Regex mode never counts unparseable
     * dates.
     */
    protected int unparseableDateCount = 0;

    protected boolean timestampParseSuccess = false;

    protected boolean dateRangeCompare = false;

    /**
     * Every date setter clears this flag, and none of the setters here sets it back to true.
     */
    protected boolean timestampRegexCompare = true;

    protected Date agoBaseDate = null;

    protected String defaultHost = null;

    /**
     * getErrors and getTypes return these same maps, so any change a caller makes is seen here.
     */
    protected HashMap errorMessages = new HashMap();

    protected HashMap messageTypes = new HashMap();

    protected int dateErrorCount = 0;

    protected int dateIgnoreErrorCount = 0;

    protected int unparseableURLCount = 0;

    private boolean extendedOptionEnabled = false;

    private CommandLine commandLine;

    protected HashCounter genericCounter = new HashCounter();

    protected String dateFormatString = EmailLogParser.DEFAULT_DATE_FORMAT;

    /**
     * Built from dateFormatString when the object is created. Change the format only through
     * setDateFormat so the string and the formatter stay in step. A SimpleDateFormat must not be
     * used from several threads at once.
     */
    protected SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatString);

    /**
     * These start as empty arrays so loops over them need no null check. The setters store
     * whatever array is passed, including null.
     */
    protected Pattern[] ignoreRules = new Pattern[0];

    protected Pattern[] replaceRules = new Pattern[0];

    protected String[] replaceText = new String[0];

    public BaseMessageProcessor() {

    }

    public HashCounter getCounters() {
        return genericCounter;
    }

    public int getUnparseableURLCount() {
        return unparseableURLCount;
    }

    public int getTimestampErrorCount() {
        return dateErrorCount;
    }

    public int getTimestampIgnoreErrorCount() {
        return dateIgnoreErrorCount;
    }

    /**
     * Counts distinct keys in errorMessages, not the total number of errors.
     */
    public int getTimestampUniqueErrorCount() {
        return errorMessages.size();
    }

    public void setParameter(String parameter) {
        this.parameter = parameter;
    }

    public String getParameter() {
        return parameter;
    }

    public void setOptionalParameter(String optionalParameter) {
        this.optionalParameter = optionalParameter;
    }

    public String getOptionalParameter() {
        return optionalParameter;
    }

    public HashMap getErrors() {
        return errorMessages;
    }

    /**
     * Default implementation of the init method required by MessageProcessor. Subclasses may, but are not required to
     * override it.
     */
    public Renderable[] init() {
        // Returns an empty array rather than null when there is nothing to render.
        return new Renderable[0];
    }

    public HashMap getTypes() {
        return messageTypes;
    }

    /**
     * Parses the given date string using the currently-configured date format. Individual subclasses may either
     * completely override this method, or provide alternate implementations.
     *
     * @param timestampText
     *            Timestamp to be parsed.
     */
    protected void parseTimestamp(String timestampText) {
        try {
            // parse reads from the start of the text and ignores anything after a matched
            // timestamp. It throws ParseException only when no leading timestamp is found.
            timestampAsDate = dateFormat.parse(timestampText);
            timestampParseSuccess = true;
        } catch (ParseException pE) {
            // Each failure is logged at WARNING and timestampAsDate keeps its previous value.
            Logger.getLogger(BaseMessageProcessor.class.getName()).warning("Unable to parse timestamp using pattern: "
                    + dateFormat.toPattern() + " Exception: " + pE.getMessage());
            timestampParseSuccess = false;
        }
    }

    /**
     * Determines whether the dates contained in this message meet the criteria specified on the command line. Compares
     * the dates according to the following, in this order:
     * <ol>
     * <li>Whether the timestamp matches the timestamp match regex. If a timestamp match regex was specified on the
     * command line, the message passes the test if it contains a timestamp. Otherwise, the test always passes.
     * <li>Whether a specific date range was requested.
     * <li>Whether the date range was relative (specied minutes ago)</li>
     * <li>Default to always passing
     * </ol>
     * <p>
     *
     * @param line
     *            Line to be checked.
     * @return Whether the date on the current line passes the filter.
     */
    protected boolean checkIfTimestampMatches(String line) {

        // First handle comparisons according to the timestamp match pattern.
        if (timestampRegexCompare) {

            // find() looks anywhere in the line, not for a whole-line match. With no pattern set,
            // every line passes.
            Matcher timestampMatcher = null;

            if (timestampPattern != null) {
                timestampMatcher = timestampPattern.matcher(line);
            }

            // If there is a timestamp match pattern and the message does not
            // match, return false. Otherwise, always return true.
            if (timestampPattern != null && !timestampMatcher.find()) {
                return false;
            } else {
                return true;
            }
        }

        // Relative comparison: check whether the timestamp lies within the
        // given number of minutes of the base date.
        else if (!dateRangeCompare) {

            // agoBaseDate is passed on as is, and it is still null if only setMinutesAgo was
            // called. Lines with unparseable timestamps are counted and let through.
            if (timestampParseSuccess) {
                return MiscUtils.isDateInRange(agoBaseDate, timestampAsDate, minutesAgo);

            } else {
                unparseableDateCount++;
                return true;
            }
        }

        // Handle date range comparisons.
        else {

            if (timestampParseSuccess) {
                // Both bounds are inclusive: a timestamp equal to dateRangeStart or dateRangeEnd
                // passes. Both bounds must be set, because Date.before and Date.after throw on
                // null.
                if (timestampAsDate.before(dateRangeStart) || timestampAsDate.after(dateRangeEnd)) {
                    return false;
                } else {
                    return true;
                }
            } else {
                // Gobble up any unparseable date times (and count them)
                // This shouldn't be viewed as a hard-error,
                // just a warning that some messages may not have
                // been processed, since their pre-amble may
                // have not looked like a date.
                unparseableDateCount++;
                return true;
            }
        }
    }

    /**
     * Returns the earlier of the current timestamp and <code>endDate</code>.
     *
     * @param endDate
     *            Date to be checked
     * @return the current timestamp if it is before <code>endDate</code> or <code>endDate</code> is null, or
     *         <code>endDate</code> otherwise.
     */
    protected Date calcStartDate(Date endDate) {

        // If the current timestamp could not be parsed, keep the given date.
        if (!timestampParseSuccess) {
            // Keeps a running minimum. With a current timestamp of 10:00 and endDate 10:05 the
            // result is 10:00. If the parse failed, endDate is returned unchanged, even when it is
            // null.
            return endDate;
        }

        if (endDate == null) {
            return timestampAsDate;
        }
        if (timestampAsDate.before(endDate)) {
            return timestampAsDate;
        } else {
            return endDate;
        }
    }

    /**
     * Returns the later of the current timestamp and <code>startDate</code>.
     *
     * @param startDate
     *            Date to be checked
     * @return the current timestamp if it is after <code>startDate</code> or <code>startDate</code> is null, or
     *         <code>startDate</code> otherwise.
     */
    protected Date calcEndDate(Date startDate) {

        // If the current timestamp could not be parsed, keep the given date.
        if (!timestampParseSuccess) {
            // Keeps a running maximum. With a current timestamp of 10:05 and startDate 10:00 the
            // result is 10:05. If the parse failed, startDate is returned unchanged, even when it
            // is null.
            return startDate;
        }

        if (startDate == null) {
            return timestampAsDate;
        }
        if (timestampAsDate.after(startDate)) {
            return timestampAsDate;
        } else {
            return startDate;
        }

    }

    /**
     * Implement the setDefaultHost method.
     *
     */
    public void setDefaultHost(String defaultHost) {
        this.defaultHost = defaultHost;
    }

    /**
     * Implement the getTypeMatch method.
     *
     */
    public String getTypeMatch() {

        // If a null pattern was passed to the setTypeMatch method then simply return null
        if (typePattern == null) {
            return null;
        }

        return typePattern.pattern();
    }

    /**
     * Implement the setTypeMatch method.
     *
     */
    public void setTypeMatch(String typeMatch) {

        if (typeMatch != null) {
            // Pattern.compile throws PatternSyntaxException on bad syntax, and typePattern keeps
            // its old value in that case.
            typePattern = Pattern.compile(typeMatch, Pattern.CASE_INSENSITIVE);
        } else {
            typePattern = null;
        }
    }

    public void setIgnoreRules(Pattern[] pattern) {
        ignoreRules = pattern;
    }

    public void setReplaceRules(Pattern[] pattern) {
        replaceRules = pattern;
    }

    public void setReplaceText(String[] strings) {
        replaceText = strings;
    }

    /**
     * Sets the maximum number of message lines to report.
     *
     * @param maximumMessageLines
     */
    public void setMaximumMessageLines(int maximumMessageLines) {
        // No range check is made, so 0 or a negative value is stored as given.
        this.maximumMessageLines = maximumMessageLines;
    }

    public int getMaximumMessageLines() {
        return maximumMessageLines;
    }

    /**
     * Set the dateTimeFormat, and create a new instance of SimpleDateFormat for these message processor types for
     * general timestamp processing.
     * @param dateFormatString
     */
    public void setDateFormat(String dateFormatString) {
        this.dateFormatString = dateFormatString;
        // SimpleDateFormat throws IllegalArgumentException on a bad pattern. By then
        // dateFormatString has already been replaced while dateFormat keeps the old formatter.
        this.dateFormat = new SimpleDateFormat(this.dateFormatString);
    }

    /**
     * Implement the getDateFormat method.
     *
     */
    public String getDateFormat() {
        return dateFormatString;
    }

    /**
     * Get the timestamp match pattern.
     *
     * @return the pattern text, or null if no pattern is set
     */
    public String getTimestampMatch() {
        if (timestampPattern == null) {
            return null;
        }

        return timestampPattern.pattern();
    }

    /**
     * Set the timestamp match pattern.
     *
     * @param timestampPattern
     */
    public void setTimestampMatch(Pattern timestampPattern) {
        this.timestampPattern = timestampPattern;
    }

    /**
     * Implement the getTimestampMessageCount method.
     *
     */
    public int getTimestampMessageCount() {
        return dateMessageCount;
    }

    public int getUnparseableDateCount() {
        return unparseableDateCount;
    }

    /**
     * Implement the getTotalMessageCount method.
     *
     */
    public int getTotalMessageCount() {
        return totalMessageCount;
    }

    /**
     * Specify whether the current processor should do timestamp comparisons on the decoded timestamp values, or whether
     * simple pattern-matching (and ignoring unparseable timestamps) should be done instead.
     *
     * @return True if using pattern matching, false otherwise.
     */
    public boolean compareTimestampUsingRegex() {
        return timestampRegexCompare;
    }

    public Date getAgoBaseDate() {
        return agoBaseDate;
    }

    public void setAgoBaseDate(Date agoBaseDate) {
        this.agoBaseDate = agoBaseDate;
        // Relative mode is entered by either this setter or setMinutesAgo. A later date-range
        // setter switches the mode back.
        timestampRegexCompare = false;
        dateRangeCompare = false;
    }

    public void setMinutesAgo(int minutesAgo) {
        this.minutesAgo = minutesAgo;
        timestampRegexCompare = false;
        dateRangeCompare = false;
    }

    public int getMinutesAgo() {
        return minutesAgo;
    }

    public void setDateRangeStart(Date startDate) {
        dateRangeStart = startDate;
        // Date-range mode starts as soon as one bound is set, and the other bound may still be
        // null.
        timestampRegexCompare = false;
        dateRangeCompare = true;
    }

    public void setDateRangeEnd(Date endDate) {
        dateRangeEnd = endDate;
        timestampRegexCompare = false;
        dateRangeCompare = true;
    }

    public Date getDateRangeStart() {
        return dateRangeStart;
    }

    public Date getDateRangeEnd() {
        return dateRangeEnd;
    }

    public Date getReportStartDate() {
        return reportStartDate;
    }

    public Date getReportEndDate() {
        return reportEndDate;
    }

    public Date getMatchingDateStartDate() {
        return matchingDateStartDate;
    }

    public Date getMatchingDateEndDate() {
        return matchingDateEndDate;
    }

    public Date getMatchingTypeEndDate() {
        return matchingTypeEndDate;
    }

    public Date getMatchingTypeStartDate() {
        return matchingTypeStartDate;
    }

    /* ===============================================================================
     * Methods to display header and column names for reporting of
     * various kinds of counter information.
     * =============================================================================== */

    /**
     * Recordable subclasses should implement this to get a header used to explain the messages
     * that a processor found and count. This may be an empty string
     *
     * @return Report Counter Report Header.
     */
    public String getCounterReportDescription() {
        return BaseMessageProcessor.DEFAULT_COUNTER_HEADER;
    }

    /**
     * Recordable subclasses should implement this to get just the counter column name portion.
     * For example, "Messages Processed"
     *
     * This may be an empty string
     *
     * @return Report Counter Report Name.
     */
    public String getCounterColumnDescription() {
        return BaseMessageProcessor.DEFAULT_COUNTER_COLUMN;
    }

    /**
     * Return if 'extended' option was supplied to subclass.
     *
     * @return
     */
    public boolean isExtendedOptionEnabled() {
        return extendedOptionEnabled;
    }

    public void setExtendedOption(boolean extendedOption) {
        extendedOptionEnabled = extendedOption;
    }

    public void setCommandLine(CommandLine cmdLine) {
        // Subclasses that override setCommandLine and getCommandLine keep their own field, so this
        // one is then never read.
        commandLine = cmdLine;
    }

    public CommandLine getCommandLine() {
        return commandLine;
    }
}
