/*
 * Prints each BasicRecord whose timestamp, type, message and thread all match their configured
 * regular expressions, writing one line per match to the stream given to the constructor. The
 * patterns are set through the setters before process is called, and a pattern left unset places
 * no limit on its field. The printed line holds the timestamp, then either the record type or part
 * of the thread, then the message. The date format and default host settings are ignored, and init
 * contributes no renderables.
 */
package oracle.rat.tfa.tnt.processors;

import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.rat.tfa.tnt.Renderable;
import oracle.rat.tfa.tnt.Source;
import oracle.rat.tfa.tnt.records.BasicRecord;
import oracle.rat.tfa.tnt.records.Record;

import org.apache.commons.cli.CommandLine;

public class ScraperMessageProcessor implements MessageProcessor {

    /**
     * Used to write messages to the screen.
     */
    private PrintStream stdOut;

    /**
     * Stays null until setDateMatch is called, and null means every timestamp is accepted; the
     * other three patterns work the same way.
     */
    private Pattern datePattern;

    private Pattern typePattern;

    private Pattern mesgPattern;

    private Pattern threadPattern;

    /**
     * When true, the middle column of each printed line comes from the thread instead of the type.
     */
    private boolean ovfOutput = false;

    private CommandLine commandLine;

    @Override
    public Renderable[] init() {

        return new Renderable[] {};
    }

    // Constructor method.
    public ScraperMessageProcessor(PrintStream output) {

        this.stdOut = output;
    }

    public void setOVFOutput(boolean ovfOutput) {

        this.ovfOutput = ovfOutput;
    }

    public void setDateMatch(String dateMatch) {

        datePattern = Pattern.compile(dateMatch, Pattern.CASE_INSENSITIVE);
    }

    public void setTypeMatch(String typeMatch) {

        typePattern = Pattern.compile(typeMatch, Pattern.CASE_INSENSITIVE);
    }

    public void setMessageMatch(String messageMatch, boolean ignoreCase) {

        if (ignoreCase) {
            mesgPattern = Pattern.compile(messageMatch, Pattern.CASE_INSENSITIVE);
        } else {
            mesgPattern = Pattern.compile(messageMatch);
        }
    }

    @Override
    public void setDateFormat(String dateFormat) {}

    @Override
    public String getDateFormat() {

        return "";
    }

    @Override
    public void setDefaultHost(String defaultHost) {}

    public void setThreadMatch(String threadMatch) {

        threadPattern = Pattern.compile(threadMatch, Pattern.CASE_INSENSITIVE);
    }

    // Prints the record when its timestamp, type, message and thread all match the configured patterns
    @Override
    public void process(Record rec, Source source) {

        // A record of any other class fails this cast with a ClassCastException.
        BasicRecord record = (BasicRecord) rec;

        // match each component separately
        boolean dateIsMatch = isItemMatched(datePattern, record.getTimestamp());
        boolean typeIsMatch = isItemMatched(typePattern, record.getType());
        boolean mesgIsMatch = isItemMatched(mesgPattern, record.getMessage());
        boolean thrdIsMatch = isItemMatched(threadPattern, record.getThread());

        if (dateIsMatch && typeIsMatch && thrdIsMatch && mesgIsMatch) {
            //target found,print
            stdOut.println(record.getTimestamp() + " " + getOvf2ndItem(record.getType(), record.getThread()) + " " + record.getMessage());
        }
    }

    private boolean isItemMatched(Pattern pattern, String matchText) {

        // if pattern is null, it is not required to do match and should be considered
        // as found result
        if (pattern == null) {
            return true;
        }
        // find succeeds on a match anywhere in the text, so pattern "ERR" accepts the message
        // "xERRy" without matching the whole string.
        Matcher matcher = pattern.matcher(matchText);

        //get type match
        if (matcher.find()) {
            return true;
        }

        return false;
    }

    private String getOvf2ndItem(String type, String thread) {

        if (ovfOutput) {
            // take characters 23 to 25 of the thread when present
            if (thread.length() < 26) {
                return thread;
            }
            // For a 30-character thread this returns the three characters at indices 23, 24 and
            // 25; a 25-character thread is returned whole by the check above.
            return thread.substring(23, 26);
        } else {
            return type;
        }
    }

    @Override
    public void setCommandLine(CommandLine commandLine) {

        this.commandLine = commandLine;
    }

    @Override
    public CommandLine getCommandLine() {

        return this.commandLine;
    }
}
