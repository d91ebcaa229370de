/*
 * Runs a log-file analysis driven by command-line options and an optional properties configuration
 * file, then prints a text report. Option validation runs the loadOption methods in a fixed order:
 * the configuration file and any processor class it names come first, then the group's rules and
 * filesets, then the date, time-window and extended settings that are pushed onto the processor
 * and filesets. start then configures one shared message processor and feeds it the
 * positional-argument fileset followed by each configured fileset. Finally it fills the Formatter
 * from the processor's results and renders the info and header messages according to the -i level.
 */
package oracle.rat.tfa.tnt;

import framework.Task;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import oracle.rat.tfa.tnt.processors.BaseMessageProcessor;
import oracle.rat.tfa.tnt.processors.PatternMatchingMessageProcessor;
import oracle.rat.tfa.tnt.processors.TypedMessageProcessor;
import oracle.rat.tfa.tnt.recorders.Recordable;
import oracle.rat.tfa.tnt.util.MiscUtils;
import oracle.rat.tfa.tnt.util.StringUtils;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;

/**
 * Toaster main Application object.
 *
 */
public class Toaster extends Application {
    public static final String BANNER     = "toaster - log file analyzer.";
    public static final String SYNTAX     = "java [-DentityExpansionLimit=1000000] [-cp oracle.rat.tfa.tnt.jar] toaster";
    public static final int   DEFAULT_SUMMARIZE_NUMBER = 20;
    public static final String ARGUMENT_NONEXISTENT_FILE = "Error: configuration filename argument specified by command line option -c refers "+
      "to file that does not exist. Filename: {0}";
    public static final String ARGUMENT_INVALID_AGO = "Error: minutes ago value of {0} specified by command line option -a is not valid, "+
      "you must specify a positive integer value greater than zero, for example -a 60";
    public static final String ARGUMENT_AGO_DATE_CLASH = "Error: you have specified a minutes ago value using the -a parameter as well"+
      " as a date value using the -d parameter.  You cannot use -a along with -d.";
    public static final String ARGUMENT_AGO_RANGE_CLASH = "Error: you have specified a minutes ago value using the -a parameter as well"+
      " as a date range using one or both of the -f and -t parameters.  You cannot use -a along with -t or -f.";
    public static final String ARGUMENT_DATE_RANGE_CLASH = "Error: you have specified a date value using the -d parameter as well"+
      " as a date range using one or both of the -f and -t parameters.  You cannot use -d along with -t or -f.";
    public static final String ARGUMENT_ONLY_ONE_SIDE_OF_RANGE = "Error: you have specified a date range using only one of the two required"+
      " parameters.  You must supply both -f and -t parameters, not just one of them.";
    public static final String ARGUMENT_RANGE_WRONG_SIZE = "Error: when you specify a date range using the -t or -f parameters, the size"+
      " of the date must be exactly 11 characters, the format is DD/MON/YYYY (26/MAY/1958)";
    public static final String ARGUMENT_UNPARSEABLE_DATE = "Error: you have specified a value of {0} for the {1} parameter that is not"+
      " recognizable as a date, the format required is DD/MON/YYYY (26/MAY/1958)";
    public static final String ARGUMENT_RANGE_FROM_AFTER_TO = "Error: you have specified an invalid date range, the from date value of "+
      "{0} specified with the -f parameter is after the to date value of {1} specified with the -t parameter.  The from date must be "+
      "before the to date in a date range.";
    public static final String PROCESSOR_PROPERTY_INVALID = "Error: The value of {0} specified for the \"processor\" property is not a valid processor, "+
      "exception: {1}";
    public static final String ARGUMENT_NO_FILE_SPECIFIED = "Error: group {0} specified has no matching configuration filename, you must also specify"+
      " configuration filename with -c command line option.";
    public static final String WARNING_INVALID_REGEX = "Warning, {0} rule not used, the regular expression {1} is not valid, see property {2} in file {3}, " +
      "Error: {4}";
    public static final String WARNING_DUPLICATE_PROP = "Warning, property {0} duplicated in file {1}, value {2} replaced with {3}";
    public static final String WARNING_INVALID_FILESET = "Warning, fileset {0} in file {1} will be ignored, it could not be created, " +
      "exception: {2}";
  
    /**
     * Values chosen by the -i option; start also passes them as the position argument to
     * Formatter.renderAsText.
     */
    public static final int INFO_TOP = 0;
    public static final int INFO_NONE = 1;
    public static final int INFO_BOTTOM = 2;
    public static final int INFO_MESSAGE = 3;
    
    /** when using -a parameter on command line, this is the resolved datetime in the past for -a */
    private Date agoDate;
    
    /**
     * Rule arrays start empty, so the processor and formatter receive zero-length arrays when
     * neither -g nor -r loads any rules.
     */
    private Pattern[] ignoreRules = new Pattern[0];
    private Pattern[] explainRules = new Pattern[0];
    private Pattern[] replaceRules = new Pattern[0];
    private String[] explainText = new String[0];
    private String[] replaceText = new String[0];
    /**
     * Collects warnings and parse messages from config loading, rule compiling, processor init and
     * every fileset parse, in that order of arrival.
     */
    private ArrayList infoMessages = new ArrayList();
    /**
     * Stays null until start formats the report, so getHeaderMessages must only be called after
     * start has reached that step, because convertToRenderable calls size() on it.
     */
    private ArrayList headerMessages; /* only assigned if we are generating a report */
    /**
     * Replaced only by a positive -n value; see loadOptionN.
     */
    private int summarizeNumber = DEFAULT_SUMMARIZE_NUMBER;
    private int maximumMessageLines = BaseMessageProcessor.DEFAULT_MAX_MESSAGE_LINES;
    private Properties configProperties = new Properties();
    private Formatter formatter = new Formatter();
    private FileSet[] filesets = new FileSet[0];
    private FileSet commandLineFileset;
    private String timestampMatch;
    private File configFile;
    private String timestampLabel;
    private String typeMatch;
    private String extraInfo;
    private int infoLevel;
    /**
     * Recomputed by establishTimestampIgnoreBoolean during validation, before loadOptionG builds
     * filesets that copy it.
     */
    private boolean ignoreFileTimestamps = true;
    /**
     * Default processor, replaced in loadOptionC when the configuration file or -o names another
     * class; every later option handler configures whichever instance is current.
     */
    private BaseMessageProcessor messageProcessor = new TypedMessageProcessor();
    private iParameterGenerator paramGenerator = new ParameterGenerator();
    private String configFilename;
    private String rulesetName;
    private String groupName;
    /**
     * Set only by the five-argument constructor; loadOptionA uses its own local value and never
     * changes this field.
     */
    private int minutesAgo;
    private String[] startArgs;
    private Task task;
    
    public Toaster() {
      
    }

    /**
     * used by other Java callers
     * @param configFilename the file with the matching rules
     * @param rulesetName the name of the ruleset within the file to use
     * @param groupName the name of the group with the file to use
     * @param minutesAgo the number of minutes ago to start the search
     * @param task the Task object for status
     */
    public Toaster(String configFilename, String rulesetName, String groupName, int minutesAgo, Task task) {
      // These values are only returned by the getters below; start takes its options from the
      // argument array it is given, not from these fields.
      this.configFilename = configFilename;
      this.rulesetName = rulesetName;
      this.groupName = groupName;
      this.minutesAgo = minutesAgo;
      this.task = task;
    }

    /**
     * get the Task object
     * @return the task object
     */
    public Task getTask() {
      return task;
    }
    
    /**
     * get the configuration filename
     * @return the configuration filename
     */
    public String getConfigFilename() {
      return this.configFilename;
    }

    /**
     * get the ruleset name
     * @return the ruleset name
     */
    public String getRulesetName() {
      return this.rulesetName;
    }

    /**
     * get the name of the group within the configuration file
     * @return the group name
     */
    public String getGroupName() {
      return this.groupName;
    }

    /** 
     * get the arguments passed to toaster through the start() method
     * @return array of string args
     */
    public String[] getStartArguments() {
      return startArgs;
    }
    
    public Renderable[] getInfoMessages() {
      return convertToRenderable(infoMessages);
    }
    
    public Renderable[] getHeaderMessages() {
      return convertToRenderable(headerMessages);
    }
    
    public static Renderable[] convertToRenderable(ArrayList messages) {
      // Each element must be a Renderable or the cast throws ClassCastException; an empty list
      // gives a zero-length array.
      Renderable[] renderables = new Renderable[messages.size()];
      for (int i=0; i < messages.size(); i++) {
        renderables[i] = (Renderable)messages.get(i);
      }
      return renderables;
    }
    
    /**
     * get the number of minutes ago desired, or zero
     * @return minutes ago desired, or zero
     */
    public int getMinutesAgo() {
      return this.minutesAgo;
    }
    
    /**
     * @param args argument list as passed on command line from main
     * @param out program output (usually System.out)
     * @param err error output (usually System.err)
     * @throws Exception on error
     */
    public void start(String[] args, PrintStream out, PrintStream err) throws Exception {
      // Kept so getStartArguments can return exactly what was passed, even when parsing fails.
      this.startArgs = args;
      // A false result ends the run without processing any files.
      if (!parseCommandLineArguments(args,out,err,SYNTAX,BANNER)) {
        return;
      }
      // Taken after option parsing, so the elapsed time and analysis start date reported later
      // cover file parsing and setup but not argument validation.
      long startTime = System.currentTimeMillis();
      
      // Must run before any fileset is handled, because handleFileSet attaches this same processor
      // to each set and parsing accumulates results in it.
      setUpMessageProcessor();
      // Positional arguments left over after option parsing form their own fileset, handled before
      // the configured ones.
      commandLineFileset = new FileSet(commandLine.getArgs());
      handleFileSet(commandLineFileset);
      FileSet[] fileSets = getFileSets();
      for (int i=0; i < fileSets.length; i++) {
        handleFileSet(fileSets[i]);
      }
      // Called after all parsing so the elapsed time includes it, and before format so the
      // formatter has the processor's date range and counts.
      setUpFormatter(startTime);
      int infoPos = 0;
      // For TOP the position stays 0; for NONE and BOTTOM it becomes INFO_BOTTOM (2).
      if (infoLevel != INFO_TOP) {
        infoPos = INFO_BOTTOM;
      }
      // With -i message neither the info messages nor the header messages are rendered here,
      // though the header messages are still built.
      if (infoLevel != INFO_MESSAGE) {
        Formatter.renderAsText(infoMessages,out,infoPos);
      }
      
      // Builds the report from the processor's accumulated results, limited by summarizeNumber and
      // annotated by the explain rules and their text.
      headerMessages = formatter.format(messageProcessor,summarizeNumber,explainRules,explainText,configProperties);
      if (infoLevel != INFO_MESSAGE) {
        Formatter.renderAsText(headerMessages,out,INFO_TOP);
      }
      // Runs after the report is rendered, so the report is printed before any database failure is
      // raised.
      checkIfRecorderFailed(out);
      
      // For BOTTOM the info messages are rendered a second time at the end, with position
      // INFO_NONE (1).
      if (infoLevel == INFO_BOTTOM) {
        Formatter.renderAsText(infoMessages,out,INFO_NONE);
      }
    }

    Date getAgoDate() {
      return agoDate;
    }
    
    CommandLine getCommandLine() {
      return super.commandLine;
    }
    
    private void handleFileSet(FileSet set) throws IOException, InterruptedException {
      // Applies configuration-file properties to the set, then hands it the shared processor;
      // parse returns messages that are stored in infoMessages.
      MiscUtils.setConfigurationAwareProperties(set, configProperties, configFile);
      set.setMessageProcessor(messageProcessor);
      saveMessages(set.parse());      
    }
    
    /* check if the message processor is a recorder processor, if so, throw an exception if 
     * recording to the database failed.
     */
    void checkIfRecorderFailed(PrintStream out) {
      // Only processors that implement Recordable are checked; any recorded database error count
      // above zero aborts the run.
      if ((messageProcessor instanceof Recordable) && ((Recordable)messageProcessor).getRecorder().getErrorHashCounterSize() > 0) {
        // Flushed first so everything already printed reaches the stream before the exception
        // propagates.
        out.flush();
        throw new DatabaseException("Check output for details of database errors.");
      }
    }
    
    void setConfigurationProperties(Properties props) {
      configProperties = props;
    }
    
    private void setUpFormatter(long startTime) {
      formatter.setTimestampLabel(timestampLabel);
      // The raw -d, -c, -g and -r values are reported as typed; each is null when its option is
      // absent.
      formatter.setDateRegex(commandLine.getOptionValue("d"));
      formatter.setConfigFilename(commandLine.getOptionValue("c"));
      formatter.setConfigGroup(commandLine.getOptionValue("g"));
      formatter.setConfigRuleset(commandLine.getOptionValue("r"));
      formatter.setElapsedTime(System.currentTimeMillis() - startTime);
      // Derived from the info messages gathered so far, so it must run after every fileset has
      // been parsed.
      formatter.setFatalReadCount(MiscUtils.getFatalReadErrorCount(infoMessages));
      formatter.setUnparseableDateCount(messageProcessor.getUnparseableDateCount());
      formatter.setAnalysisStartDate(new Date(startTime));
      formatter.setReportStartDate(messageProcessor.getReportStartDate());
      formatter.setReportEndDate(messageProcessor.getReportEndDate());
      formatter.setMatchingDateStartDate(messageProcessor.getMatchingDateStartDate());
      formatter.setMatchingDateEndDate(messageProcessor.getMatchingDateEndDate());
      formatter.setMatchingTypeStartDate(messageProcessor.getMatchingTypeStartDate());
      formatter.setMatchingTypeEndDate(messageProcessor.getMatchingTypeEndDate());
      formatter.setGenericParameter(messageProcessor.getParameter());
     }
    
    private void setUpMessageProcessor() {
      // Properties and parameters are set before init, and the messages init returns are kept; the
      // timestamp pattern, rules and limits are handed over after init.
      MiscUtils.setConfigurationAwareProperties(messageProcessor, configProperties, configFile);
      // The parameter generator sees both the parsed command line and the configuration
      // properties.
      messageProcessor.setParameter(paramGenerator.generateParameter(commandLine, configProperties));
      messageProcessor.setOptionalParameter(commandLine.getOptionValue("z"));
      saveMessages(messageProcessor.init());
      // The -d value, or today's date from loadOptionD, is compiled as a regular expression, so a
      // -d value with invalid regex syntax throws PatternSyntaxException here.
      messageProcessor.setTimestampMatch(Pattern.compile(timestampMatch));
      messageProcessor.setIgnoreRules(ignoreRules);
      messageProcessor.setReplaceRules(replaceRules);
      messageProcessor.setReplaceText(replaceText);
      messageProcessor.setTypeMatch(typeMatch);
      messageProcessor.setMaximumMessageLines(maximumMessageLines);
      messageProcessor.setCommandLine(commandLine);
    }
    
    private void saveMessages(Renderable[] messages) {
      for (int i=0; i < messages.length; i++) {
        infoMessages.add(messages[i]);
      }
    }
    
    String getExtraInfo() {
      return extraInfo;
    }
    
    @Override
    protected void validateNonHelpOptions() throws IOException{
      // Must come first because loadOptionG copies the flag into each fileset it builds.
      establishTimestampIgnoreBoolean();
      // Must precede loadOptionTF, which derives the -f and -t times of day from extraInfo.
      loadOptionX();
      loadOptionN();
      loadOptionD();
      // Must precede loadOptionG, which requires configFile, and every handler that touches
      // messageProcessor, because this step can replace the processor instance.
      loadOptionC();
      // Must precede loadOptionA and loadOptionTF, which push their start time onto the filesets
      // this step creates, and loadOptionR, whose rules override the group's.
      loadOptionG();
      loadOptionY();
      // Placed after loadOptionC so the instanceof check sees the processor actually in use.
      loadOptionM();
      loadOptionA();
      // Must follow loadOptionA, because the -a label reads the minutes value that loadOptionA
      // stores on the processor.
      loadOptionL();
      loadOptionI();
      loadOptionR();
      loadOptionTF();
      loadOptionE();
    }

    private void establishTimestampIgnoreBoolean() {
      // Default is to ignore file timestamps; -f or -a turns checking on, and -s forces it off
      // again, so -a 60 -s leaves the flag true.
      ignoreFileTimestamps = true;
      if (commandLine.hasOption("f") || commandLine.hasOption("a")) {
        ignoreFileTimestamps = false;
      }
      if (commandLine.hasOption("s")) {
        ignoreFileTimestamps = true;
      }
    }
    
    private void loadOptionTF() {
      // -f and -t must appear together; either one alone is rejected.
      if (commandLine.hasOption("f") && !commandLine.hasOption("t")) {
        throw new IllegalArgumentException(ARGUMENT_ONLY_ONE_SIDE_OF_RANGE);
      }
      if (commandLine.hasOption("t") && !commandLine.hasOption("f")) {
        throw new IllegalArgumentException(ARGUMENT_ONLY_ONE_SIDE_OF_RANGE);
      }
      if (commandLine.hasOption("t") && commandLine.hasOption("f")) {
        // A range cannot be combined with -d; a clash between -a and the range is rejected earlier
        // in loadOptionA.
        if (commandLine.hasOption("d")) {
          throw new IllegalArgumentException(ARGUMENT_DATE_RANGE_CLASH);
        }
        String startDate = commandLine.getOptionValue("f");
        String endDate = commandLine.getOptionValue("t");
        // Both dates must be 11 characters, as in 26/MAY/1958; the length check runs before
        // parsing, so a date that is 10 or 12 characters long never reaches the parser.
        if (startDate.length() != 11 || endDate.length() != 11) {
          throw new IllegalArgumentException(ARGUMENT_RANGE_WRONG_SIZE);
        }
        // Times of day derived from the -x value are appended before parsing, so -x can narrow the
        // range to hours within the start and end days.
        Date f = parseDateWithTime(startDate,StringUtils.deriveFromTimeFormat(extraInfo),"-f");
        Date t = parseDateWithTime(endDate,StringUtils.deriveToTimeFormat(extraInfo),"-t");
        // Equal dates pass; only a from date strictly after the to date is rejected.
        if (f.after(t)) {
          MessageFormat formatter = new MessageFormat(ARGUMENT_RANGE_FROM_AFTER_TO);
          throw new IllegalArgumentException(formatter.format(new Object[]{startDate, endDate}));
        }
        messageProcessor.setDateRangeStart(f);
        messageProcessor.setDateRangeEnd(t);
        // Overwritten later by loadOptionL, which sets the label from -l, from -a, or to null.
        timestampLabel = startDate + " to " + endDate;
        // Filesets already exist because loadOptionG ran earlier; with no -g this array is empty
        // and the loop does nothing.
        for (int i=0; i < filesets.length; i++) {
          filesets[i].setTimestampCompareStartTime(f);
        }
      }
    }

    private Date parseDateWithTime(String dateStr, String time, String parameter) {
      Date returned;
      // The combined string must fit dd/MMM/yyyy HH:mm:ss:SSS, so the derived time must be in
      // HH:mm:ss:SSS form; non-lenient parsing rejects impossible values such as 31/FEB/2005
      // instead of rolling them over.
      SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MMM/yyyy HH:mm:ss:SSS");
      dateFormat.setLenient(false);
      returned = null;
      try {
        returned = dateFormat.parse(dateStr + " " + time);
      } catch (ParseException e) {
        MessageFormat formatter = new MessageFormat(ARGUMENT_UNPARSEABLE_DATE);
        throw new IllegalArgumentException(formatter.format(new Object[]{dateStr,parameter}));
      }
      return returned;
    }
    
    /**
     * enable extended analysis when the -e option is given
     */
    private void loadOptionE() {
      if (commandLine.hasOption("e")) {
        // The flag is set on both the formatter and the current processor; this runs last, after
        // any processor replacement in loadOptionC.
        formatter.setExtendedOption(true);
        messageProcessor.setExtendedOption(true);
      }
    }
    
    private void loadOptionX() {
      if (commandLine.hasOption("x")) {
        extraInfo = commandLine.getOptionValue("x");
      }
    }
    
    private void loadOptionN() {
      if (commandLine.hasOption("n")) {
        try {
          summarizeNumber = Integer.parseInt(commandLine.getOptionValue("n"));
          // Zero or negative values fall back to 20, and a non-numeric value leaves the current
          // value unchanged because the exception is swallowed.
          if (summarizeNumber < 1) {
            summarizeNumber = DEFAULT_SUMMARIZE_NUMBER;
          }
        } catch (NumberFormatException e) {
          
        }
      }
    }
    
    private void loadOptionA() {
      if (commandLine.hasOption("a")) {
        if (commandLine.hasOption("d")) {
          throw new IllegalArgumentException(ARGUMENT_AGO_DATE_CLASH);
        }
        if (commandLine.hasOption("f") || commandLine.hasOption("t")) {
          throw new IllegalArgumentException(ARGUMENT_AGO_RANGE_CLASH);
        }
        // Local value parsed from the option; it shadows the field of the same name, which stays
        // as the constructor set it.
        String minutesAgo = commandLine.getOptionValue("a");
        try {
          int minutes = Integer.parseInt(minutesAgo);
          // For example -a 0 or -a -5 is rejected with the invalid-minutes message.
          if (minutes < 1) {
            throwErrorForInvalidMinutesAgo(minutesAgo);
          }
          // The base time passed to the processor and the time used to compute agoDate come from
          // one clock reading, so both agree.
          long startTime = System.currentTimeMillis();
          Date now = new Date(startTime);
          // The long literal keeps the product from overflowing int: 60000 minutes times 60000 is
          // 3,600,000,000, larger than the int maximum; for -a 90 the date is 5,400,000 ms before
          // now.
          this.agoDate = new Date(startTime - (minutes * 60000L)); // sixty thousand milliseconds in a minute
          messageProcessor.setAgoBaseDate(now);
          messageProcessor.setMinutesAgo(minutes);
          // Each configured fileset compares file timestamps against agoDate, which only matters
          // when timestamp checking was left on.
          for (int i=0; i < filesets.length; i++) {
            filesets[i].setTimestampCompareStartTime(agoDate);
          }
        } catch (NumberFormatException e) {
          // A non-numeric value such as -a abc gets the same error as a value below one.
          throwErrorForInvalidMinutesAgo(minutesAgo);
        }
      }
    }
    
    private void throwErrorForInvalidMinutesAgo(String minutesAgo) {
      MessageFormat formatter = new MessageFormat(ARGUMENT_INVALID_AGO);
      throw new IllegalArgumentException(formatter.format(new Object[]{minutesAgo}));
    }

    private void loadOptionD() {
      if (commandLine.hasOption("d")) {
        timestampMatch = commandLine.getOptionValue("d");
        // An empty -d value is treated like an absent one: the match becomes today's date as
        // yyyy-MM-dd.
        if ("".equals(timestampMatch)) {
          timestampMatch = getTodaysDate();
        }
      } else {
        timestampMatch = getTodaysDate();        
      }
    }

    private void loadOptionC() throws IOException {
      if (commandLine.hasOption("c")) {
        configFile = new File(commandLine.getOptionValue("c"));
        // A missing file stops validation before any properties are loaded.
        if (!configFile.exists()) {
          MessageFormat formatter = new MessageFormat(ARGUMENT_NONEXISTENT_FILE);
          throw new IllegalArgumentException(formatter.format(new Object[]{commandLine.getOptionValue("c")}));
        }
        // Loader warnings, including duplicate-property warnings, are appended to infoMessages.
        MiscUtils.loadConfigurationProperties(configFile,infoMessages,configProperties, WARNING_DUPLICATE_PROP);
        // Every configuration lookup in this class lowercases its key.
        String processor = configProperties.getProperty("processor".toLowerCase());
        String commandLineProcessor = commandLine.getOptionValue("o");
        // A non-empty -o value overrides the processor named in the file.
        if (StringUtils.hasValue(commandLineProcessor)) {
          processor = commandLineProcessor;
        }
        // With neither a property nor -o, the default TypedMessageProcessor stays in place.
        if (processor != null) {
          try {
            // The class is loaded by name and created through its no-argument constructor; any
            // failure, including a class that is not a BaseMessageProcessor, becomes an
            // IllegalArgumentException carrying the exception text.
            messageProcessor = (BaseMessageProcessor)Class.forName(processor).newInstance();
          } catch (Exception e) {
            MessageFormat formatter = new MessageFormat(PROCESSOR_PROPERTY_INVALID);
            throw new IllegalArgumentException(formatter.format(new Object[]{processor, e.toString()}));
          }
        }
        // These default title, description and note values can be replaced by group-specific ones
        // in loadOptionG, which runs later.
        String propValue = configProperties.getProperty("default.title".toLowerCase());
        if (propValue != null) {
          formatter.setTitle(propValue);
        }
        propValue = configProperties.getProperty("default.description".toLowerCase());
        if (propValue != null) {
          formatter.setDescription(propValue);
        }
        propValue = configProperties.getProperty("default.note".toLowerCase());
        if (propValue != null) {
          formatter.setNote(propValue);
        }
      }
    }
    
    private void loadOptionM() {
      if (commandLine.hasOption("m")) {
        try {
          maximumMessageLines = Integer.parseInt(commandLine.getOptionValue("m"));
          // Values below one are replaced by the default except for a
          // PatternMatchingMessageProcessor, which keeps them; a non-numeric value leaves the
          // current value.
          if (maximumMessageLines < 1 && !(messageProcessor instanceof PatternMatchingMessageProcessor)) {
            maximumMessageLines = BaseMessageProcessor.DEFAULT_MAX_MESSAGE_LINES;
          }
        } catch (NumberFormatException e) {
          
        }
      }
    }
    
    private void loadOptionG() {
      if (commandLine.hasOption("g")) {
        String group = commandLine.getOptionValue("g");
        // A group only exists inside a configuration file, so -g without -c is rejected.
        if (configFile == null) {
          MessageFormat formatter = new MessageFormat(ARGUMENT_NO_FILE_SPECIFIED);
          throw new IllegalArgumentException(formatter.format(new Object[]{group}));
        }
        // All rule arrays and their texts are read using the group name as the ruleset name; -r
        // can replace them afterwards.
        ignoreRules = getRulePatterns("ignore",commandLine.getOptionValue("g"));
        replaceRules = getRulePatterns("replace",commandLine.getOptionValue("g"));
        explainRules = getRulePatterns("explain",commandLine.getOptionValue("g"));
        replaceText = getRuleText("replace",commandLine.getOptionValue("g"));
        explainText = getRuleText("explain",commandLine.getOptionValue("g"));
        // Filesets are built here, after the timestamp flag is set, so each one gets the right
        // ignore setting.
        filesets = getFileSetDefinitions(commandLine.getOptionValue("g"));
        // Group-level title, description and note override the default.* values loaded by
        // loadOptionC.
        String propValue = configProperties.getProperty((group + ".title").toLowerCase());
        if (propValue != null) {
          formatter.setTitle(propValue);
        }
        propValue = configProperties.getProperty((group + ".description").toLowerCase());
        if (propValue != null) {
          formatter.setDescription(propValue);
        }
        propValue = configProperties.getProperty((group + ".note").toLowerCase());
        if (propValue != null) {
          formatter.setNote(propValue);
        }
      }
    }
    
    private void loadOptionR() {
      // Without a configuration file -r is ignored silently rather than rejected; when used it
      // replaces only the rules and texts, not the group's filesets.
      if (commandLine.hasOption("r") && configFile != null) {
        ignoreRules = getRulePatterns("ignore",commandLine.getOptionValue("r"));
        replaceRules = getRulePatterns("replace",commandLine.getOptionValue("r"));
        explainRules = getRulePatterns("explain",commandLine.getOptionValue("r"));
        replaceText = getRuleText("replace",commandLine.getOptionValue("r"));
        explainText = getRuleText("explain",commandLine.getOptionValue("r"));
      }
    }

    private void loadOptionL() {
      if (commandLine.hasOption("l")) {
        timestampLabel = commandLine.getOptionValue("l");
      } else if (commandLine.hasOption("a")) {
        // Without -l, the -a label uses the minutes value already stored on the processor by
        // loadOptionA, for example "last ~" followed by the formatted minutes.
        timestampLabel = "last ~" + StringUtils.getPrettyMinutes(messageProcessor.getMinutesAgo());
      } else {
        timestampLabel = null;
      }
    }
    
    private void loadOptionY() {
      if (commandLine.hasOption("y")) {
        typeMatch = commandLine.getOptionValue("y");
      } else {
        // Defaults to matching ERROR messages when -y is absent.
        typeMatch = "ERROR";
      }
    }
    
    private void loadOptionI() {
      if (commandLine.hasOption("i")) {
        String value = commandLine.getOptionValue("i");
        // Matching trims the value and ignores case; any unrecognised value falls back to top, as
        // does an absent option.
        if ("top".equalsIgnoreCase(value.trim())) {
          infoLevel = INFO_TOP;
        } else if ("none".equalsIgnoreCase(value.trim())) {
          infoLevel = INFO_NONE;
        } else if ("bottom".equalsIgnoreCase(value.trim())) {
          infoLevel = INFO_BOTTOM;
        } else if ("message".equalsIgnoreCase(value.trim())) {
          infoLevel = INFO_MESSAGE;  
        } else {
          infoLevel = INFO_TOP;
        }
      } else {
        infoLevel = INFO_TOP;
      }
    }
    
    private String getTodaysDate() {
      // Formatted in the default time zone as yyyy-MM-dd and later used as a regular expression
      // for the timestamp match.
      return (new SimpleDateFormat("yyyy-MM-dd")).format(new Date());      
    }

    /**
     * look in configuration file and extract regular expression rules
     * @param rule explain, ignore or replace
     * @param ruleset name of the ruleset or group in the configuration file
     * @return Pattern[] of the valid rules, invalid expressions are skipped with a warning
     */
    private Pattern[] getRulePatterns(String rule, String ruleset) {
      ArrayList patterns = new ArrayList();
      int i=1;
      while (true) {
        // Keys take the form ruleset.index.rulepattern in lowercase, so ruleset Web and rule
        // ignore give web.1.ignorepattern, web.2.ignorepattern and so on.
        String baseRuleName = ((ruleset.toLowerCase() + "." + i) + "." + rule.toLowerCase() + "pattern").toLowerCase();
        String ruleValue = configProperties.getProperty(baseRuleName);
        // Numbering must be contiguous from 1; the first missing index ends the scan, so rules
        // after a gap are never read.
        if (ruleValue == null) {
          break;
        }
        try {
          patterns.add(Pattern.compile(ruleValue));
        } catch (PatternSyntaxException e) {
          MessageFormat formatter = new MessageFormat(WARNING_INVALID_REGEX);
          // A rule whose regex does not compile is reported in infoMessages and left out, while
          // the index still advances to the next rule.
          infoMessages.add(new PlainText(formatter.format(new Object[]{rule, ruleValue, baseRuleName, configFile.getAbsolutePath(),e})));
        }
        i++;
      }
      Pattern[] matchingRules = new Pattern[patterns.size()];
      for (i=0; i < patterns.size(); i++) {
        matchingRules[i] = (Pattern)patterns.get(i);
      }
      return matchingRules;
    }

    /**
     * look in configuration file and extract text for a replace or explain rule
     * @param rule replace or explain
     * @param ruleset name of the ruleset or group in the configuration file
     * @return String[] will match Pattern[] of replace or explain rules.
     */
    private String[] getRuleText(String rule, String ruleset) {
      ArrayList text = new ArrayList();
      int i=1;
      while (true) {
        // Keys follow ruleset.index.ruletext, such as web.1.replacetext, and the scan stops at the
        // first missing index.
        String baseRuleName = (ruleset + "." + i) + "." + rule + "text";
        String ruleValue = configProperties.getProperty(baseRuleName.toLowerCase());
        if (ruleValue == null) {
          break;
        }
        text.add(ruleValue);
        i++;
      }
      String[] matchingText = new String[text.size()];
      for (i=0; i < text.size(); i++) {
        matchingText[i] = (String)text.get(i);
      }
      return matchingText;
    }
    
    FileSet[] getFileSetDefinitions(String group) {
      String filename = null;
      String hostName = null;
      String type     = null;
      String level = null;
      String nestedFilename = null;
      String nestedDir = null;
      String nestedType = null;
      String timezone = null;
      String oldFiles = null;
      String dirInclude = null;
      // Group-wide defaults are read first from keys of the form group.fileset.attribute; each
      // stays null when not configured.
      String globalName = group + ".fileset.filename";
      String tmpValue = configProperties.getProperty(globalName.toLowerCase());
      if (tmpValue != null) {
        filename = tmpValue;
      }
      globalName = group + ".fileset.hostname";
      tmpValue = configProperties.getProperty(globalName.toLowerCase());
      if (tmpValue != null) {
        hostName = tmpValue;
      }
      globalName = group + ".fileset.type";
      tmpValue = configProperties.getProperty(globalName.toLowerCase());
      if (tmpValue != null) {
        type = tmpValue;
      }
      globalName = group + ".fileset.subdirlevel";
      tmpValue = configProperties.getProperty(globalName.toLowerCase());
      if (tmpValue != null) {
        level = tmpValue;
      }
      globalName = group + ".fileset.nestedfilename";
      tmpValue = configProperties.getProperty(globalName.toLowerCase());
      if (tmpValue != null) {
        nestedFilename = tmpValue;
      }
      globalName = group + ".fileset.nesteddir";
      tmpValue = configProperties.getProperty(globalName.toLowerCase());
      if (tmpValue != null) {
        nestedDir = tmpValue;
      }            
      globalName = group + ".fileset.nestedtype";
      tmpValue = configProperties.getProperty(globalName.toLowerCase());
      if (tmpValue != null) {
        nestedType = tmpValue;
      }
      globalName = group + ".fileset.timezone";
      tmpValue = configProperties.getProperty(globalName.toLowerCase());
      if (tmpValue != null) {
        timezone = tmpValue;
      }
      globalName = group + ".fileset.ignoreoldfiles";
      tmpValue = configProperties.getProperty(globalName.toLowerCase());
      if (tmpValue != null) {
        oldFiles = tmpValue;
      }
      globalName = group + ".fileset.dirpattern";
      tmpValue = configProperties.getProperty(globalName.toLowerCase());
      if (tmpValue != null) {
        dirInclude = tmpValue;
      }

      // Per-fileset entries use group.index.fileset.attribute; a set exists only when its dir key
      // is present, and the first missing dir ends the scan.
      ArrayList filesets = new ArrayList();
      int i=1;
      while (true) {
        String baseName = (group + "." + i) + ".fileset.dir";
        String dirPath = configProperties.getProperty(baseName.toLowerCase());
        if (dirPath == null) {
          break;
        }
        baseName = (group + "." + i) + ".fileset.filename";
        tmpValue = configProperties.getProperty(baseName.toLowerCase());
        String localFilename = tmpValue;
        baseName = (group + "." + i) + ".fileset.hostname";
        tmpValue = configProperties.getProperty(baseName.toLowerCase());
        String localHostname = tmpValue;
        baseName = (group + "." + i) + ".fileset.type";
        tmpValue = configProperties.getProperty(baseName.toLowerCase());
        String localType = tmpValue;
        baseName = (group + "." + i) + ".fileset.subdirlevel";
        tmpValue = configProperties.getProperty(baseName.toLowerCase());
        String localLevel = tmpValue;
        baseName = (group + "." + i) + ".fileset.nestedfilename";
        tmpValue = configProperties.getProperty(baseName.toLowerCase());
        String localNestedFilename = tmpValue;
        baseName = (group + "." + i) + ".fileset.nesteddir";
        tmpValue = configProperties.getProperty(baseName.toLowerCase());
        String localNestedDir = tmpValue;
        baseName = (group + "." + i) + ".fileset.nestedtype";
        tmpValue = configProperties.getProperty(baseName.toLowerCase());
        String localNestedType = tmpValue;
        baseName = (group + "." + i) + ".fileset.timezone";
        tmpValue = configProperties.getProperty(baseName.toLowerCase());
        String localTimezone = tmpValue;
        baseName = (group + "." + i) + ".fileset.ignoreoldfiles";
        tmpValue = configProperties.getProperty(baseName.toLowerCase());
        String localOldFiles = tmpValue;
        baseName = (group + "." + i) + ".fileset.dirpattern";
        tmpValue = configProperties.getProperty(baseName.toLowerCase());
        String localDirInclude = tmpValue;

        // A per-fileset value wins over the group default; for example app.fileset.type=X with
        // app.2.fileset.type=Y gives set 1 type X and set 2 type Y.
        localFilename = getDefaultIfNull(localFilename, filename);
        localHostname = getDefaultIfNull(localHostname, hostName);
        localType = getDefaultIfNull(localType, type);
        localLevel = getDefaultIfNull(localLevel, level);
        localNestedFilename = getDefaultIfNull(localNestedFilename, nestedFilename);
        localNestedDir = getDefaultIfNull(localNestedDir, nestedDir);
        localNestedType = getDefaultIfNull(localNestedType, nestedType);
        localTimezone = getDefaultIfNull(localTimezone, timezone);
        localOldFiles = getDefaultIfNull(localOldFiles, oldFiles);
        localDirInclude = getDefaultIfNull(localDirInclude, dirInclude);

        FileSet fileset = null;
        try {
          // A constructor or setter that rejects its input with IllegalArgumentException causes
          // only this set to be skipped with a warning; later sets are still built.
          fileset = new FileSet(new File(dirPath),localFilename,localHostname);
          fileset.setTask(task);
          MiscUtils.setConfigurationAwareProperties(fileset, configProperties, configFile);
          fileset.setType(localType);
          fileset.setRecursionLevel(localLevel);
          fileset.setNestedFilename(localNestedFilename);
          fileset.setNestedDir(localNestedDir);
          fileset.setTimezone(localTimezone);
          fileset.setOldFilesIgnored(localOldFiles);
          fileset.setDirectoryPattern(localDirInclude);
          // Nested type is set only when configured, unlike the other attributes, which are passed
          // even when null.
          if (localNestedType != null) {
            fileset.setNestedType(localNestedType);
          }
          // Copies the flag from establishTimestampIgnoreBoolean, which validation runs before
          // this method.
          fileset.ignoreFilestamps(this.ignoreFileTimestamps);
          filesets.add(fileset);
        } catch (IllegalArgumentException e) {
          MessageFormat f = new MessageFormat(WARNING_INVALID_FILESET);
          // configFile is non-null here because loadOptionG rejects a group without a
          // configuration file.
          infoMessages.add(new PlainText(f.format(new Object[]{group + "." + i + ".fileset",configFile.getAbsolutePath(),e})));
        }
        i++;
      }
      FileSet[] fileSetArray = new FileSet[filesets.size()];
      for (i=0; i < filesets.size(); i++) {
        fileSetArray[i] = (FileSet)filesets.get(i);
      }
      return fileSetArray;
    }
    
    private String getDefaultIfNull(String attemptedValue, String defaultValue) {
      if (attemptedValue != null) {
        return attemptedValue;
      } else {
        return defaultValue;
      }
    }
    
    BaseMessageProcessor getToasterMessageProcessor() {
      return messageProcessor;
    }
    
    Formatter getFormatter() {
      return formatter;
    }
    
    int getSummarizeNumber() {
      return summarizeNumber;
    }
    
    BaseMessageProcessor getMessageProcessor() {
      return messageProcessor;
    }
    
    String getTimestampMatch() {
      return timestampMatch;
    }
  
    Properties getConfigurationProperties() {
      return configProperties;
    }
    
    Pattern[] getIgnoreRules() {
      return ignoreRules;
    }
    
    Pattern[] getReplaceRules() {
      return replaceRules;
    }
    
    Pattern[] getExplainRules() {
      return explainRules;
    }
    
    String[] getReplaceText() {
      return replaceText;
    }
    
    String[] getExplainText() {
      return explainText;
    }
    
    ArrayList getMessages() {
      return infoMessages;
    }
    
    FileSet[] getFileSets() {
      return filesets;
    }
    
    File getConfigurationFile() {
      return configFile;
    }
    
    FileSet getCommandLineFileSet() {
      return commandLineFileset;
    }
    
    /**
     * @return Options to use for command line processing
     */
    @Override
    protected Options createOptions() {
      // OptionBuilder keeps its settings in static state; each create call consumes the name and
      // description set just before it, so every withArgName, hasArg and withDescription group
      // must directly precede its create.
      Options opts = new Options();
      /* help */
      OptionBuilder.withArgName("help");
      OptionBuilder.withDescription("show usage");
      // -h and -? are two separate options with the same usage text.
      opts.addOption(OptionBuilder.create("h"));
      /* help */
      OptionBuilder.withArgName("help");
      OptionBuilder.withDescription("show usage");
      opts.addOption(OptionBuilder.create("?"));
      /* quiet */
      OptionBuilder.withArgName("quiet");
      OptionBuilder.withDescription("suppresses creation of banner at start of output");
      // -q, -s and -e, like the help options, take no argument; every other option here takes
      // exactly one.
      opts.addOption(OptionBuilder.create("q"));      
      /* date */
      OptionBuilder.withArgName("date");
      OptionBuilder.hasArg();
      OptionBuilder.withDescription("date (and optionally timestamp) to match, checks if message timestamp starts with value supplied, "+
                                    "if not supplied, defaults to current date only (no time), ODL timestamp format is "+
                                    "yyyy-mm-ddT24hh:mi:ss:ms-24hh:mi (where last 24hh:mi is GMT offset e.g.: 2005-08-22T13:52:34.205-06:00");
      opts.addOption(OptionBuilder.create("d"));
      /* config */
      OptionBuilder.withArgName("config");
      OptionBuilder.hasArg();
      OptionBuilder.withDescription("configuration filename");
      opts.addOption(OptionBuilder.create("c"));
      /* group */
      OptionBuilder.withArgName("group");
      OptionBuilder.hasArg();
      OptionBuilder.withDescription("group within configuration file for filesets, properies and ignore, replace "+
                                    "and explain rules, the rules can be overridden with -r option");
      opts.addOption(OptionBuilder.create("g"));
      /* number */
      OptionBuilder.withArgName("number");
      OptionBuilder.hasArg();
      OptionBuilder.withDescription("number of summary lines to show, default is "+ DEFAULT_SUMMARIZE_NUMBER);
      opts.addOption(OptionBuilder.create("n"));
      /* label */
      OptionBuilder.withArgName("label");
      OptionBuilder.hasArg();
      OptionBuilder.withDescription("label to use in summary for date/timestamp description, particularly useful "+
                                    "to put meaningful description on summary for regular expression timestamp patterns");
      opts.addOption(OptionBuilder.create("l"));
      /* multi-line */
      OptionBuilder.withArgName("max");
      OptionBuilder.hasArg();
      OptionBuilder.withDescription("maximum number of messages lines kept for multi-line individual "+
                                    "messages, default is 10");
      opts.addOption(OptionBuilder.create("m"));
      /* type */
      OptionBuilder.withArgName("tYpe");
      OptionBuilder.hasArg();
      OptionBuilder.withDescription("type of message to summarize, default is ERROR, match is case insensitive");
      opts.addOption(OptionBuilder.create("y"));
      /* ago */
      OptionBuilder.withArgName("ago (minutes)");
      OptionBuilder.hasArg();
      OptionBuilder.withDescription("number of minutes ago to start log analysis, cannot be used together with -d option, when using -a "+
                                    "option analysis is from the number of minutes ago specified up to the current time.");
      opts.addOption(OptionBuilder.create("a"));
      /* info */
      OptionBuilder.withArgName("info");
      OptionBuilder.hasArg();
      OptionBuilder.withDescription("show info messages on report, allowed values are top, bottom or none, default is top");
      opts.addOption(OptionBuilder.create("i"));
      /* rule set */
      OptionBuilder.withArgName("ruleset");
      OptionBuilder.hasArg();
      OptionBuilder.withDescription("name of ruleset within configuration file, normally defaults to group name but can be overridden with this option");
      opts.addOption(OptionBuilder.create("r"));
      /* from date */
      OptionBuilder.withArgName("from date");
      OptionBuilder.hasArg();
      OptionBuilder.withDescription("date range, from date, only accepts date, no time component allowed, time includes all times "+
                                    "for the date, and must be in dd/mon/yyyy format, i.e.: 04/Jul-/2005");
      opts.addOption(OptionBuilder.create("f"));
      /* to date */
      OptionBuilder.withArgName("to date");
      OptionBuilder.hasArg();
      OptionBuilder.withDescription("date range, to date, only accepts date, no time component allowed, time includes all times "+
                                    "for the date, and must be in dd/mon/yyyy format, i.e.: 04/Jul/2005");
      opts.addOption(OptionBuilder.create("t"));
      /* skip timestamp checking */
      OptionBuilder.withArgName("skip");
      OptionBuilder.withDescription("skip log file timestamp checking, checking is done to speed up analysis of entire fileset, if "+
                                    "timestamp checking is enabled (the default), then files with a last modified timestamp before "+
                                    "the value provided with -f option are ignored.  If -s option is used, no log files are ignored "+
                                    "based on last modified timestamp.");
      opts.addOption(OptionBuilder.create("s"));
      /* extended processing */
      OptionBuilder.withArgName("extended");
      OptionBuilder.withDescription("extended analysis, shows first and last occurrence of each error along with the source "+
          "if supplied by the log parser.");
      opts.addOption(OptionBuilder.create("e"));
      /* generic parameter */
      OptionBuilder.withArgName("parameter");
      OptionBuilder.hasArg();
      OptionBuilder.withDescription("parameter, generic parameter, used for variety of things, including "+
         "regex for some processors");
      opts.addOption(OptionBuilder.create("p"));
      /* processor */
      OptionBuilder.withArgName("prOcessor");
      OptionBuilder.hasArg();
      // The class name is passed to Class.forName in loadOptionC, which is why it must be fully
      // qualified and match case.
      OptionBuilder.withDescription("fully qualified and case sensitive class name of the processor "+
         "to use, overrides the processor in the configuration file");
      opts.addOption(OptionBuilder.create("o"));
      /* extra */
      OptionBuilder.withArgName("eXtra");
      OptionBuilder.hasArg();
      OptionBuilder.withDescription("extra information, one use is to supply hour and minute for analysis "+
          "when using -f and -t date range");
      opts.addOption(OptionBuilder.create("x"));
      /* write to */
      OptionBuilder.withArgName("write to");
      OptionBuilder.hasArg();
      // Options such as -w, -u and -p are not read by this class's own handlers; the parsed
      // command line is passed on to the processor and to the parameter generator.
      OptionBuilder.withDescription("name of file to write original information from OSWatcher logs, filename will "+
         "have .lst appended automatically by toaster");
      opts.addOption(OptionBuilder.create("w"));
      /* username */
      OptionBuilder.withArgName("username");
      OptionBuilder.hasArg();
      OptionBuilder.withDescription("username to search for in logs, domain name () is not required");
      opts.addOption(OptionBuilder.create("u"));
      /* filter */
      OptionBuilder.withArgName("filter");
      OptionBuilder.hasArg();
      OptionBuilder.withDescription("hide / zap matching messages when using search, the filter is a regex of messages "+
          "to be ignored");
      // The -z value is handed to the processor as its optional parameter in
      // setUpMessageProcessor.
      opts.addOption(OptionBuilder.create("z"));
      return opts;
    }
}
