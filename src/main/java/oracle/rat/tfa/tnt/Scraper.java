/*
 * Extracts messages from ODL XML log files named as plain arguments. start first checks that every
 * file exists and copies the match options into fields, then parses each file in turn with a SAX
 * parser, wrapping the file's element sequence in a synthetic root. Each parse gets a new
 * ODLHandler that passes messages to a ScraperMessageProcessor writing to out, configured from
 * those fields and the -i and -o switches.
 */
package oracle.rat.tfa.tnt;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import oracle.rat.tfa.tnt.parsers.ODLHandler;
import oracle.rat.tfa.tnt.processors.MessageProcessor;
import oracle.rat.tfa.tnt.processors.ScraperMessageProcessor;
import oracle.rat.tfa.tnt.util.FileUtils;

import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses ODL files.
 */
public class Scraper extends Application {

    public final static String BANNER = "scraper, extract messages from Oracle Diagnostic Logging (ODL) XML log file.";
    public final static String SYNTAX = "java [-cp oracle.rat.tfa.tnt.jar] scraper file";

    /**
     * Filters from -d, -t, -m and -e; null means the option was absent, so the processor's setter
     * is skipped and, per the option help, all values match.
     */
    private String dateMatch;
    private String typeMatch;
    private String mesgMatch;
    private String threadMatch;

    public void start(String[] args, PrintStream out, PrintStream err) throws Exception {

        if (parseCommandLineArguments(args, out, err, SYNTAX, BANNER)) {
            // Every file is checked before any is parsed, so one missing name stops the run with
            // no file scraped.
            validateRemainingArgumentsAreExistingFiles();
            // Sets the match fields before any processor is built in scrapeFile.
            validateNonHelpOptions();

            String[] files = commandLine.getArgs();
            for (int i = 0; i < files.length; i++) {
                scrapeFile(files[i], out, err);
            }
        }

    }

    protected void validateNonHelpOptions() {
        dateMatch = getOptionValue("d");
        typeMatch = getOptionValue("t");
        mesgMatch = getOptionValue("m");
        threadMatch = getOptionValue("e");
    }

    private String getOptionValue(String option) {

        // An absent option yields null rather than any default.
        if(commandLine.hasOption(option)){
            return commandLine.getOptionValue(option);
        }

        return null;
    }

    private void scrapeFile(String fileName, PrintStream out, PrintStream err) throws SAXException, ParserConfigurationException, IOException {

        // -q suppresses this progress line.
        if (commandLine.hasOption("q") == false) {
            out.println("scraping file: " + fileName);
        }
        
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setValidating(false);
        factory.setNamespaceAware(true);

        SAXParser parser = factory.newSAXParser();

        // ODL log files hold a sequence of elements without a root, so wrap them in one
        String documentElementOpen = "<?xml version=\"1.0\" ?>" +
                                                                    "<documentelement>";
        String documentElementClose = "</documentelement>";

        InputStream stream = FileUtils.getCompositeInputStream(documentElementOpen,
                new FileInputStream(new File(fileName)),
                documentElementClose);

        try {
            // The file name is passed as the system id, so parser errors and relative references
            // refer to it; the finally block closes the stream even when parsing fails.
            parser.parse(stream, getODLHandler(out), fileName);
        } finally {
            stream.close();
        }
    }

    /**
     * Only existence is checked, so a directory passes here and fails later when FileInputStream
     * opens it.
     */
    private void validateRemainingArgumentsAreExistingFiles(){

        String[] files = commandLine.getArgs();
        for (int i = 0; i < files.length; i++) {

            File file = new File(files[i]);
            if(!file.exists()){
                throw new IllegalArgumentException("Unable to scrape: " + files[i] + " file does not exist!");
            }
        }
    }


    private DefaultHandler getODLHandler(PrintStream out) {
        // A new handler and processor are made for each file, so no handler or processor object is
        // shared between files.
        ODLHandler handler = new ODLHandler();


        handler.setMessageProcessor(getMessageProcessor(out));

        return handler;
    }

    private MessageProcessor getMessageProcessor(PrintStream out) {

        ScraperMessageProcessor processor = new ScraperMessageProcessor(out);

        if (dateMatch != null) {
            processor.setDateMatch(dateMatch);
        }

        if (typeMatch != null) {
            processor.setTypeMatch(typeMatch);
        }

        if (threadMatch != null) {
            processor.setThreadMatch(threadMatch);
        }

        // -i affects only the message regex; per the option help the date, type and thread filters
        // always ignore case.
        if (mesgMatch != null) {

            if (commandLine.hasOption("i")) {
                processor.setMessageMatch(mesgMatch, true);
            } else {
                processor.setMessageMatch(mesgMatch, false);
            }
        }

        // -o switches the processor to OVF output formatting.
        if (commandLine.hasOption("o")) {
            processor.setOVFOutput(true);
        }

        return processor;
    }

    /**
     * d, t, m and e take a value; h, ?, q, i and o are switches. OptionBuilder keeps static state
     * that create() consumes and resets, so each group of calls must stay directly before its
     * create.
     */
    protected Options createOptions() {

        final Options options = new Options();

        OptionBuilder.withArgName("date");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("date (and optionally timestamp) to match, " +
                                      "uses regex matching always ignoring case, " +
                                      "if not supplied, all timestamps / dates " +
                                      "are matched, ODL timestamp format is " +
                                      "yyyy-mm-ddT24hh:mi:ss:ms-24hh:mi (where " +
                                      "last 24hh:mi is GMT offset e.g.: " +
                                      "2005-08-22T13:52:34.205-06:00");
        options.addOption(OptionBuilder.create("d"));

        OptionBuilder.withArgName("help");
        OptionBuilder.withDescription("show usage");
        options.addOption(OptionBuilder.create("h"));

        OptionBuilder.withArgName("help");
        OptionBuilder.withDescription("show usage");
        options.addOption(OptionBuilder.create("?"));

        OptionBuilder.withArgName("quiet");
        OptionBuilder.withDescription("suppresses creation of banner at start of output");
        options.addOption(OptionBuilder.create("q"));

        OptionBuilder.withArgName("type");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("message type to match, uses regex matching always ignoring case, if not supplied, all message types will be matched");
        options.addOption(OptionBuilder.create("t"));

        OptionBuilder.withArgName("message");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("message regex to match, case sensitive unless -i also supplied, if not supplied, all messages will be matched");
        options.addOption(OptionBuilder.create("m"));

        OptionBuilder.withArgName("thread");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("thread regex to match, uses regex matching always ignoring case, if not supplied, all threads will be matched");
        options.addOption(OptionBuilder.create("e"));

        OptionBuilder.withArgName("ignore case");
        OptionBuilder.withDescription("ignore case on matching of message regex");
        options.addOption(OptionBuilder.create("i"));

        OptionBuilder.withArgName("ovf output");
        OptionBuilder.withDescription("formatted for ovf output, doesn't include message type, shows thread id instead, only effective with thread id formatted by ovf, strips first 23 characters and shows following 3 as thread id");
        options.addOption(OptionBuilder.create("o"));

        return options;
    }

}
