package oracle.rat.tfa.tnt.processors;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.logging.Logger;

import oracle.rat.tfa.tnt.Source;
import oracle.rat.tfa.tnt.Statistic;
import oracle.rat.tfa.tnt.StatisticalSummary;
import oracle.rat.tfa.tnt.StatisticalTotals;
import oracle.rat.tfa.tnt.records.OSWatcherRecord;
import oracle.rat.tfa.tnt.records.Record;
import oracle.rat.tfa.tnt.util.DefaultTextFileWriter;
import oracle.rat.tfa.tnt.util.StringUtils;
import oracle.rat.tfa.tnt.util.TextFileWriter;

import org.apache.commons.cli.CommandLine;

/**
 * Processes Unix OSWatcher records and :
 * <ul>
 * <li>Produces one summary line for each Statistic collected from the records.</li>
 * <li>Writes the first, highest, lowest and last measurement of each Statistic, with its source record, to a
 * <code>.lst</code> text file when the <b>w</b> option is present on the command line.</li>
 * </ul>
 */
public class OSWatcherProcessor extends TimedRecordProcessor implements CustomCounter {

    private int validRecordCount = 0;
    private ArrayList statistics = new ArrayList();;

    private TextFileWriter writer = new DefaultTextFileWriter();

    /**
     * Always returns false.
     * 
     * @return false.
     */
    @Override
    public boolean printTypeMatches() {

        return false;
    }

    /**
     * Adds a heading and the summary line of each collected Statistic to the given list, optionally writing the
     * summary details to a file.
     * 
     * @param mesgList the list of output lines
     */
    @Override
    public void generateMessages(ArrayList mesgList) {

        boolean fileOpen = false;
        CommandLine commandLine = getCommandLine();

        // If a file for the raw measurements has been requested, prepare it:
        fileOpen = openFileIfRequested(fileOpen, commandLine);

        // for each grouping generate the totalling and summary message.
        StatisticalTotals statisticalTotals = new StatisticalTotals(statistics);

        // Sort the statistical summaries
        ArrayList summaries = new ArrayList(statisticalTotals.getTotals().values());
        // The file and the message list both follow the natural ordering of StatisticalSummary.
        Collections.sort(summaries);

        // Add the formatted summaries to the list of output lines, traversal of list causes summary file to be generated where appropriate:
        addSummaryMessageToList(mesgList, summaries.iterator(), fileOpen, commandLine);

        // If a file was opened above, close it:
        closeFileIfRequested(fileOpen);

    }

    // Close the output file if it was opened
    private void closeFileIfRequested(boolean fileOpen) {

        if (fileOpen) {
            try {
                writer.close();
            } catch (IOException e) {
                getLogger().warning("Unable to close output file due to error: " + e.getMessage());
            }
        }
    }

    /*
     * This processor can write to a file, determine if that has been requested and open the file if so.
     */
    private boolean openFileIfRequested(boolean fileOpen, CommandLine commandLine) {

        if (commandLine != null && commandLine.hasOption("w")) {

            String outputFileName = commandLine.getOptionValue("w");

            // "osw" becomes "osw.lst"; "OSW.LST" is kept as is, since the check ignores case.
            if (!outputFileName.toLowerCase().endsWith(".lst")) {

                outputFileName += ".lst";
            }

            // A failed open is only logged: fileOpen stays false, the summaries still reach the
            // message list and nothing is written.
            try {
                writer.open(outputFileName);
                fileOpen = true;
            } catch (IOException e) {
                getLogger().warning(
                        "Unable to open output file: " + outputFileName + " due to error: " + e.getMessage());
            }

        }
        return fileOpen;
    }

    /**
     * Replaces the {@link DefaultTextFileWriter} with the given writer.
     * 
     * @param writer TextFileWriter used for the output file.
     */
    void setTextFileWriter(TextFileWriter writer) {

        this.writer = writer;
    }

    TextFileWriter getTextFileWriter() {

        return this.writer;
    }

    // Add a summary of the statistics gathered, regardless of Statistic type.
    private void addSummaryMessageToList(ArrayList messages, Iterator summaryIterator, boolean outputToFile, CommandLine commandLine) {

        // A heading is added before the first summary line:
        boolean foundSomething = false;
        // Every summary is written to the file, including zero ones and ones not matching the
        // filter parameter; only the message list is filtered.
        while (summaryIterator.hasNext()) {

            StatisticalSummary summary = (StatisticalSummary) summaryIterator.next();

            // If an output file is open, write the stats of each summary to it:
            if (outputToFile) {
                writeSummaryToFile(summary);
            }

            // The heading comes with the first summary even if that summary is then filtered out,
            // so the list can hold a heading with no lines under it. With no summaries, no heading
            // is added.
            if (!foundSomething) {
                messages.add(summary.getLabelledHeading());
                foundSomething = true;
            }

            addToListIfNotZeroOrExtendedOption(messages, commandLine, summary);
        }
    }

    // If processing should be extended ensure that all summary stats are visible.
    private void addToListIfNotZeroOrExtendedOption(ArrayList messages, CommandLine commandLine, StatisticalSummary summary) {

        // Zero summaries appear only with the e option or a filter parameter.
        if (!summary.isZero() || hasExtendedOptionOrParameter(commandLine)) {

            // If statistics are being filtered, make sure this one matches.
            if (parameter == null || summary.getName().indexOf(parameter) > -1) {

                messages.add(summary.getLabelledText());
            }
        }
    }

    // Determine if zero stats should be shown
    private boolean hasExtendedOptionOrParameter(CommandLine commandLine) {

        // If extended processing has been requested don't filter the output statistics
        if (commandLine != null && commandLine.hasOption("e")) {
            return true;
        }
        // If a filter parameter has been provided also show zero stats:
        if (StringUtils.hasValue(parameter)) {
            return true;
        }
        return false;
    }

    // Now print out the first, highest, lowest and last record for each stat:
    private void writeSummaryToFile(StatisticalSummary summary) {

        String statName = summary.getName();

        try {
            writer.writeln("Statistic: " + statName);
            writeStatisticDetails(summary.getEarliest(), "first." + statName);
            writeStatisticDetails(summary.getHighest(), "highest." + statName);
            writeStatisticDetails(summary.getLowest(), "lowest." + statName);
            writeStatisticDetails(summary.getLatest(), "last." + statName);

        } catch (IOException e) {
            getLogger().warning("Unable to write to output file due to error: " + e.getMessage());

        }
    }

    // Writes the selected statistic (with detail record and source) of a given summary statistic to the file prepared for output
    private void writeStatisticDetails(Statistic statistic, String datapointDescription) throws IOException {

        Source source = statistic.getSource();
        // The record is present whenever this runs, because addStatistic attaches it when the w
        // option is set, which is also the only case in which the file is opened.
        OSWatcherRecord detailRecord = statistic.getRecord();

        // print out the actual data point and its source
        writer.writeln("");
        writer.writeln("Data point: " + datapointDescription + ": " + statistic.toString());
        writer.writeln("" + source);

        // print the OSW ascii details
        writer.writeln("");
        writer.writeln("zzz ***" + detailRecord.getTimestamp());
        writer.writeln("");

        // Write every line of the record, followed by a blank line.
        ArrayList recordLines = detailRecord.getLines();
        for (int i = 0; i < recordLines.size(); i++) {
            writer.writeln((String) recordLines.get(i));
        }
        writer.writeln("");
    }

    /**
     * Collects the statistics of the top, Cpu, Tasks, Mem, Swap, kswapd0 and slabinfo lines of an OSWatcher record.
     * Lines following a line starting with <code>slabinfo</code> are handled as slabinfo lines.
     * 
     * @param startTimestamp the timestamp of the record.
     * @param lastTimestamp the timestamp text of the record.
     * @param record the OSWatcher record.
     * @param source source where the record was obtained.
     */
    @Override
    public void processValidRecord(Date startTimestamp, String lastTimestamp, Record record, Source source) {

        // Counted before parsing, so a record with no lines or no recognised lines still counts as
        // valid.
        validRecordCount++;

        // populate a list with all statistics found in this entry:
        OSWatcherRecord oswRecord = (OSWatcherRecord) record;

        // Process the OSW record to get all performance statistics:
        ArrayList lines = oswRecord.getLines();

        boolean inSlabinfo = false;
        if (lines != null) {
            for (int i = 0; i < lines.size(); i++) {
                // If this line is the separator, need to recognise the type of section and handle format accordingly
                if (((String) lines.get(i)).startsWith("slabinfo")) {
                    inSlabinfo = true;
                } else {
                    processEachLine(startTimestamp, lastTimestamp, source, lines, i, oswRecord, inSlabinfo);
                }
            }
        }
    }

    // Handle each line of the OS Watcher section
    private void processEachLine(
            Date startTimestamp,
            String lastTimestamp,
            Source source,
            ArrayList lines,
            int i,
            OSWatcherRecord oswRecord,
            boolean inSlabinfo) {

        String line = (String) lines.get(i);

        if (inSlabinfo) {

            processSlabinfoLine(startTimestamp, lastTimestamp, source, line, oswRecord);

        } else {
            if (line.startsWith("top - ")) {
                processTopLine(startTimestamp, lastTimestamp, source, line, oswRecord);
            }
            if (line.startsWith("Cpu")) {

                processCpuLine(startTimestamp, lastTimestamp, source, line, oswRecord);
            }
            if (line.startsWith("Tasks:")) {

                processTasksLine(startTimestamp, lastTimestamp, source, line, oswRecord);
            }
            if (line.startsWith("Mem:")) {

                processMemSwapLine(startTimestamp, lastTimestamp, source, line, oswRecord);
            }
            if (line.startsWith("Swap:")) {

                processMemSwapLine(startTimestamp, lastTimestamp, source, line, oswRecord);
            }
            // These checks are independent, not else-if, so a line matching several feeds each
            // matching parser. The kswapd0 test picks the process row whose command column ends
            // the line.
            if (line.trim().endsWith("[kswapd0]")) {

                processKswapdLine(startTimestamp, lastTimestamp, source, line, oswRecord);
            }
        }
    }

    private void processSlabinfoLine(Date startTimestamp, String lastTimestamp, Source source, String line, OSWatcherRecord oswRecord) {

        // The "# name" column header is skipped. Example: "dentry 1200 1300 192 21 1" gives
        // slabinfo.dentry.active_objs = 1200 and slabinfo.dentry.object_size = 192.
        if (!line.startsWith("# name")) {

            String[] tokens = org.apache.commons.lang3.StringUtils.split(line, " ");
            try {
                // The double parses only validate the text; the statistics are built from the
                // original text as BigDecimal, so no precision is lost to double.
                checkArraySize(tokens, 6);
                // active_objs, field 1
                @SuppressWarnings("unused")
                double active_objs = Double.parseDouble(tokens[1]);
                // object_size, field 3
                @SuppressWarnings("unused")
                double object_size = Double.parseDouble(tokens[3]);

                addStatistic("slabinfo." + tokens[0] + ".active_objs", startTimestamp, lastTimestamp, new BigDecimal(tokens[1]), source, oswRecord, "");
                addStatistic("slabinfo." + tokens[0] + ".object_size", startTimestamp, lastTimestamp, new BigDecimal(tokens[3]), source, oswRecord, "");

            } catch (NumberFormatException e) {
                createWarningMessage(line, source, "slabinfo." + (tokens.length > 0 ? tokens[0] : "") + ".xxx", "0 through 15");
            }
        }
    }

    private void processKswapdLine(Date startTimestamp, String lastTimestamp, Source source, String line, OSWatcherRecord oswRecord) {

        String[] tokens = org.apache.commons.lang3.StringUtils.split(line, " ");

        try {
            // In top's default process columns (PID USER PR NI VIRT RES SHR S %CPU %MEM TIME+
            // COMMAND) tokens 8 and 9 are %CPU and %MEM, and twelve tokens cover every column.
            checkArraySize(tokens, 12);
            double cpu = Double.parseDouble(tokens[8]);
            double mem = Double.parseDouble(tokens[9]);

            addStatistic("top.kswapd.cpu", startTimestamp, lastTimestamp, new BigDecimal(tokens[8]), source, oswRecord, "%");
            addStatistic("top.kswapd.mem", startTimestamp, lastTimestamp, new BigDecimal(tokens[9]), source, oswRecord, "%");

        } catch (NumberFormatException e) {
            createWarningMessage(line, source, "top.kswapd.xxx statistics", "1 through 12");
        }
    }

    private void processTopLine(Date startTimestamp, String lastTimestamp, Source source, String line, OSWatcherRecord oswRecord) {

        String[] tokens = org.apache.commons.lang3.StringUtils.split(line, " ");

        // Longer lines shift the fields by a number of tokens
        int tokenOffset = 0; // zero for the shortest format
        // A top header has 12 tokens when uptime is one value, e.g. "top - 10:15:01 up 3:04, 2
        // users, load average: 0.10, 0.20, 0.30". "up 12 days, 3:04," makes 14 tokens and "up 12
        // days, 3 min," makes 15, moving the user count from token 5 to token 7 or 8. Any other
        // length keeps offset 0, and the label checks then reject a shifted line with a warning.
        if (tokens.length == 14) {
            tokenOffset = 2;
        }
        if (tokens.length == 15) {
            tokenOffset = 3; // longer format
        }

        createTopUsersStatistic(startTimestamp, lastTimestamp, source, line, tokens, tokenOffset, oswRecord);

        // Extract the load average statistics:
        createTopLoadAverageStatistics(startTimestamp, lastTimestamp, source, line, tokens, tokenOffset, oswRecord);
    }

    /**
     * At 100% top leaves no space after the label or a comma, as in "Cpu(s):100.0%us,", so a space
     * is inserted to keep each value a separate token. Removing the space after "%" turns "7.1%
     * us," into "7.1%us," so one token holds both value and name.
     */
    private void processCpuLine(Date startTimestamp, String lastTimestamp, Source source, String line, OSWatcherRecord oswRecord) {

        // Cpu(s): 7.1%us, 1.1%sy, 0.0%ni, 91.5%id, 0.2%wa, 0.0%hi, 0.2%si, 0.0%st
        String line1 = org.apache.commons.lang3.StringUtils.replace(line, ":100", ": 100");
        String line2 = org.apache.commons.lang3.StringUtils.replace(line1, ",100", ", 100");
        String line3 = org.apache.commons.lang3.StringUtils.replace(line2, "% ", "%");

        String[] tokens = org.apache.commons.lang3.StringUtils.split(line3, " ");

        // Cpu(s): 100.0%us, 0.0%sy, 0.0%ni, 0.0%id, 0.0%wa, 0.0%hi, 0.0%si, 0.0%st

        try {
            checkArraySize(tokens, 8);
            // Example: "7.1%us," loses its comma and splits on "%" into 7.1 and "us", giving
            // top.cpu.util.us = 7.1. A token that fails to parse ends the loop, but statistics
            // already added for earlier tokens of the line are kept.
            for (int i = 1; i < tokens.length; i++) {
                String[] wordsplits = org.apache.commons.lang3.StringUtils.split(org.apache.commons.lang3.StringUtils.strip(tokens[i], ","), "%");
                if (wordsplits.length < 2) {
                    throw new NumberFormatException();
                }
                @SuppressWarnings("unused")
                double cpuval = Double.parseDouble(wordsplits[0]);
                addStatistic("top.cpu.util." + wordsplits[1], startTimestamp, lastTimestamp, new BigDecimal(wordsplits[0]), source, oswRecord, "%");
            }
        } catch (NumberFormatException e) {
            createWarningMessage(line, source, "top.cpu.util.XX statistics", "1 through 8");
        }
    }

    private void processTasksLine(Date startTimestamp, String lastTimestamp, Source source, String line, OSWatcherRecord oswRecord) {

        String[] tokens = org.apache.commons.lang3.StringUtils.split(line, " ");

        try {
            checkArraySize(tokens, 11);
            // Tokens come in count and name pairs after the label: "Tasks: 250 total, 1 running,
            // 249 sleeping, 0 stopped, 0 zombie" has 11 tokens and gives top.tasks.total = 250,
            // top.tasks.running = 1 and so on.
            for (int i = 1; i < tokens.length; i = i + 2) {
                @SuppressWarnings("unused")
                int taskscount = Integer.parseInt(tokens[i]);
                addStatistic("top.tasks." + org.apache.commons.lang3.StringUtils.strip(tokens[i + 1], ","), startTimestamp, lastTimestamp,
                        new BigDecimal(tokens[i]), source, oswRecord, "");
            }
        } catch (NumberFormatException e) {
            createWarningMessage(line, source, "top.tasks.X statistics", "1 through 10");
        }
    }

    private void processMemSwapLine(Date startTimestamp, String lastTimestamp, Source source, String line, OSWatcherRecord oswRecord) {

        String[] tokens = org.apache.commons.lang3.StringUtils.split(line, " "); // Mem: 74126016k total,

        // save the type of line (will always be Mem: or Swap:)
        String type = tokens[0].substring(0, tokens[0].indexOf(':')).toLowerCase();

        try {
            checkArraySize(tokens, 9);
            // "Mem: 74126016k total, 73000000k used, 1126016k free, 500000k buffers" gives
            // top.mem.total = 74126016 with units k. The int parse limits a value to 2147483647; a
            // larger one makes the line a warning.
            for (int i = 1; i < tokens.length; i = i + 2) {
                @SuppressWarnings("unused")
                int memusedvalue = Integer.parseInt(org.apache.commons.lang3.StringUtils.strip(tokens[i], "k"));
                addStatistic("top." + type + "." + org.apache.commons.lang3.StringUtils.strip(tokens[i + 1], ","), startTimestamp, lastTimestamp,
                        new BigDecimal(org.apache.commons.lang3.StringUtils.strip(tokens[i], "k")), source, oswRecord, "k");
            }
        } catch (NumberFormatException e) {
            createWarningMessage(line, source, "top." + type + ".X statistics", "1 through 8");
        }
    }

    // If the arraysize is less than the allowed throw an exception
    private void checkArraySize(String[] tokens, int length) {

        if (tokens.length < length) {
            throw new NumberFormatException();
        }
    }

    private void createTopLoadAverageStatistics(Date startTimestamp, String lastTimestamp, Source source, String line, String[] tokens, int tokenOffset, OSWatcherRecord oswRecord) {

        try {
            // Twelve tokens is the shortest header. Higher indices stay in bounds because offset 2
            // only occurs with 14 tokens and offset 3 with 15. The first two values carry a
            // trailing comma, the last none.
            checkArraySize(tokens, 12);
            // The three values must follow the "load average:" label
            if (!"load".equals(tokens[7 + tokenOffset]) || !"average:".equals(tokens[8 + tokenOffset])) {
                throw new NumberFormatException();
            }

            // now get the load averages - field 1 (9th field)
            @SuppressWarnings("unused")
            double last01min = Double.parseDouble(org.apache.commons.lang3.StringUtils.strip(tokens[9 + tokenOffset], ","));

            // field 2 (10th field)
            @SuppressWarnings("unused")
            double last05min = Double.parseDouble(org.apache.commons.lang3.StringUtils.strip(tokens[10 + tokenOffset], ","));

            // field 3 (11th field)
            @SuppressWarnings("unused")
            double last15min = Double.parseDouble(tokens[11 + tokenOffset]);

            addStatistic("top.loadavg.last01min", startTimestamp, lastTimestamp, new BigDecimal(org.apache.commons.lang3.StringUtils.strip(tokens[9 + tokenOffset], ",")), source, oswRecord, "");
            addStatistic("top.loadavg.last05min", startTimestamp, lastTimestamp, new BigDecimal(org.apache.commons.lang3.StringUtils.strip(tokens[10 + tokenOffset], ",")), source, oswRecord, "");
            addStatistic("top.loadavg.last15min", startTimestamp, lastTimestamp, new BigDecimal(tokens[11 + tokenOffset]), source, oswRecord, "");

        } catch (NumberFormatException e) {
            createWarningMessage(line, source, "top.loadavg.lastXmin statistics", "9 through 14");
        }
    }

    private void createTopUsersStatistic(Date startTimestamp, String lastTimestamp, Source source, String line, String[] tokens, int tokenOffset, OSWatcherRecord oswRecord) {
        // Users statistic:
        try {
            // Both "user," and "users," are accepted, covering one logged-in user or several.
            if (tokens.length < 9 || (!"users,".equals(tokens[6 + tokenOffset]) && !"user,".equals(tokens[6 + tokenOffset]))) {
                throw new NumberFormatException();
            }
            @SuppressWarnings("unused")
            int numberOfUsers = Integer.parseInt(tokens[5 + tokenOffset]);
            addStatistic("top.users", startTimestamp, lastTimestamp, new BigDecimal(tokens[5 + tokenOffset]), source, oswRecord, "");
        } catch (NumberFormatException e) {
            createWarningMessage(line, source, "top.users statistic", "8 through 10");
        }
    }

    private void createWarningMessage(String line, Source source, String statName, String positions) {

        getLogger().warning(
                "Unable to derive " + statName + " from line: " + line + ". Positions " + positions + " were not the expected values. " + source);
    }

    private Logger getLogger() {

        return Logger.getLogger("oracle.rat.tfa.tnt.processors.OSWatcherProcessor");
    }

    /**
     * Always returns <strong>OSW rec</strong>.
     * 
     * @return <strong>OSW rec</strong>
     */
    @Override
    public String getMessageLabel() {

        return "OSW rec";
    }

    public int getValidRecordCount() {

        return validRecordCount;
    }

    ArrayList getStatistics() {

        return statistics;
    }

    // Assemble the Statistic instance, with or without the detail record - add to the collection
    private void addStatistic(String statName, Date startTimestamp, String lastTimestamp, BigDecimal statValue, Source source, OSWatcherRecord oswRecord, String units) {

        CommandLine commandLine = this.getCommandLine();

        // Output to file requires the extra record information:
        if (commandLine != null && (commandLine.hasOption("w"))) {
            statistics.add(new Statistic(startTimestamp, lastTimestamp, statName, statValue, source, oswRecord, units));
        } else {
            statistics.add(new Statistic(startTimestamp, lastTimestamp, statName, statValue, source, null, units));
        }
    }

}
