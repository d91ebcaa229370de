package oracle.rat.tfa.tnt.reports.dq;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.sql.DataSource;

import oracle.rat.tfa.tnt.Worker;
import oracle.rat.tfa.tnt.ldap.subworkers.bv.DefaultRunsDao;
import oracle.rat.tfa.tnt.ldap.subworkers.bv.RunsDao;
import oracle.rat.tfa.tnt.ldap.subworkers.bv.VerifierRun;
import oracle.rat.tfa.tnt.util.DatabaseUtils;
import oracle.rat.tfa.tnt.util.MiscUtils;

import pdfdriver.PDFReportWriter;

/**
 * This is the main engine of the data quality reports. It fetches the recent runs and issues a report. 
 * Fetching the run data is delegated to class VerifierRun.
 */

public class DataQuality implements Worker
{

  /**
   * Default title of the report.
   */
  public static final String DEFAULT_REPORT_TITLE = "Weekly account data quality report ";
  
  /**
   * Default name of the report output file.
   */
  public static final String DEFAULT_REPORT_OUTPUT_FILENAME = "WeeklyDataQuality.pdf";
  
  /**
   * Default name of the organization issuing the report.
   */
  public static final String DEFAULT_REPORT_ORGANIZATION = "Example Org";
  
  /**
   * Default text of the first summary paragraph of the report.
   */
  public static final String DEFAULT_REPORT_1ST_SUMMARY = "Report 1st summary paragraph not specified, please use \"report.summary\" property in the configuration file.";
  
  /**
   * Default text of the second summary paragraph of the report.
   */
  public static final String DEFAULT_REPORT_2ND_SUMMARY = "Report 2nd summary paragraph not specified, please use \"report.summary\" property in the configuration file.";
  
  /**
   * Default text of the report detail paragraph of the report.
   */
  public static final String DEFAULT_REPORT_DETAIL = "Report detail paragraph not specified, please use \"report.detail\" property in the configuration file.";
  
  /**
   * Default text of the first paragraph of the Critical section of the report.
   */
  public static final String DEFAULT_REPORT_SEVERE = "Report severe paragraph not specified, please use \"report.detail\" property in the configuration file.";
  
  /**
   * Default text of the first paragraph of the Error section of the report.
   */
  public static final String DEFAULT_REPORT_ERROR = "Report error paragraph not specified, please use \"report.detail\" property in the configuration file.";
  
  /**
   * Default text of the first paragraph of the Consistency section of the report.
   */
  public static final String DEFAULT_REPORT_CONSISTENCY = "Report consistency paragraph not specified, please use \"report.detail\" property in the configuration file.";
  
  /**
   * Default text of the first paragraph of the Warning section of the report.
   */
  public static final String DEFAULT_REPORT_WARNING = "Report warning paragraph not specified, please use \"report.detail\" property in the configuration file.";
  
  /**
   * Default text of the first paragraph of the Information section of the report.
   */
  public static final String DEFAULT_REPORT_INFO = "Report info paragraph not specified, please use \"report.detail\" property in the configuration file.";
  
  /**
   * Default name that describes the run type.
   */
  public static final  String DEFAULT_RUN_TYPE = "weekly_active_employees";
  
  /**
   * Default description of the type of accounts involved in the report.
   */
  public static final  String DEFAULT_RUN_TYPE_DESC = "active employees";
  
  /**
   * Default color that identifies the Critical section of the report.
   */
  public static final String DEFAULT_REPORT_SEVERE_COLOR = "red";
  
  /**
   * Default color that identifies the Error section of the report.
   */
  public static final String DEFAULT_REPORT_ERROR_COLOR = "magenta";
  
  /**
   * Default color that identifies the Consistency section of the report.
   */
  public static final String DEFAULT_REPORT_CONSISTENCY_COLOR = "orange";
  
  /**
   * Default color that identifies the Warning section of the report.
   */
  public static final String DEFAULT_REPORT_WARNING_COLOR = "yellow";
  
  /**
   * Default color that identifies the Information section of the report.
   */
  public static final String DEFAULT_REPORT_INFO_COLOR = "blue";
  
  /**
   * Defalt color that identifies the Ok section of the report.
   */
  public static final String DEFAULT_REPORT_OK_COLOR = "green";
  
  /**
   * Default flag to hide warnings in the report.
   */
  public static final String DEFAULT_REPORT_HIDE_WARNINGS = "false";
  
  /**
   * Default "dark" color shade of the color that identifies the Critical section of the report, to be used in the details section.
   */
  public static final String DEFAULT_REPORT_SEVERE_BASE_COLOR = "darkred";
  
  /**
   * Default "dark" color shade of the color that identifies the Error section of the report, to be used in the details section.
   */
  public static final String DEFAULT_REPORT_ERROR_BASE_COLOR = "darkmagenta";
  
  /**
   * Default "dark" color shade of the color that identifies the Consistency section of the report, to be used in the details section.
   */
  public static final String DEFAULT_REPORT_CONSISTENCY_BASE_COLOR = "darksalmon";
  
  /**
   * Default "dark" color shade of the color that identifies the Warning section of the report, to be used in the details section.
   */
  public static final String DEFAULT_REPORT_WARNING_BASE_COLOR = "goldenrod";
  
  /**
   * Default "dark" color shade of the color that identifies the Information section of the report, to be used in the details section.
   */
  public static final String DEFAULT_REPORT_INFO_BASE_COLOR = "mediumblue";
  
  /**
   * Defalt "dark" color shade of the color that identifies the Ok section of the report, to be used in the details section.
   */
  public static final String DEFAULT_REPORT_OK_BASE_COLOR = "darkgreen";
  
  /**
   * Default size of the top X list of the details section of each report.
   */
  public static final String DEFAULT_REPORT_TOP_LIST_SIZE = "10";
  
  /**
   * Default prefix for the worst details paragraph.
   */
  public static final String DEFAULT_REPORT_WORST_DESC_PREFIX = "Top ten accounts with most ";
  
  /**
   * Default suffix for the worst details paragraph.
   */

  public static final String DEFAULT_REPORT_WORST_DESC_SUFFIX = " failures";
  
  /**
   * Default prefix for the slowest details paragraph.
   */
  public static final String DEFAULT_REPORT_SLOWEST_DESC_PREFIX = "Top ten accounts with ";
  
  /**
   * Default suffix for the slowest details paragraph.
   */
  public static final String DEFAULT_REPORT_SLOWEST_DESC_SUFFIX = " failures for the longest period of time";
  
  /**
   * Title of the report, configurable from properties.
   */
  public static final String PROPERTY_NAME_REPORT_TITLE =  "report.title";
  
  /**
   * Name of the output file of the report, configurable from properties.
   */
  public static final String PROPERTY_NAME_REPORT_OUTPUT_FILENAME =  "report.output.filename";
  
  /**
   * Name of the organization issuing the report, configurable from properties.
   */
  public static final String PROPERTY_NAME_REPORT_ORGANIZATION =  "report.organization";
  
  /**
   * Text of the first summary paragraph of the report, configurable from properties.
   */
  public static final String PROPERTY_NAME_REPORT_1ST_SUMMARY =  "report.1st.summary";
  
  /**
   * Text of the second summary paragraph of the report, configurable from properties.
   */
  public static final String PROPERTY_NAME_REPORT_2ND_SUMMARY =  "report.2nd.summary";
  
  /**
   * Text of the report detail paragraph of the report, configurable from properties.
   */
  public static final String PROPERTY_NAME_REPORT_DETAIL =  "report.detail";
  
  /**
   * Text of the first paragraph of the Critical section of the report, configurable from properties.
   */
  public static final String PROPERTY_NAME_REPORT_SEVERE =  "report.severe";
  
  /**
   * Text of the first paragraph of the Error section of the report, configurable from properties.
   */
  public static final String PROPERTY_NAME_REPORT_ERROR =  "report.error";
  
  /**
   * Text of the first paragraph of the Consistency section of the report, configurable from properties.
   */
  public static final String PROPERTY_NAME_REPORT_CONSISTENCY =  "report.consistency";
  
  /**
   * Text of the first paragraph of the Warning section of the report, configurable from properties.
   */
  public static final String PROPERTY_NAME_REPORT_WARNING =  "report.warning";
  
  /**
   * Text of the first paragraph of the Information section of the report, configurable from properties.
   */
  public static final String PROPERTY_NAME_REPORT_INFO =  "report.info";
  
  /**
   * Name that identifies the run type, configurable from properties.
   */
  public static final String PROPERTY_NAME_REPORT_RUN_TYPE =  "report.run.type";
  
  /**
   * Description of the run type, configurable from properties.
   */
  public static final String PROPERTY_NAME_REPORT_RUN_TYPE_DESC =  "report.run.type.desc";
  
  /**
   * Color that identifies the Critical section of the report, configurable from properties.
   */
  public static final String PROPERTY_NAME_REPORT_SEVERE_COLOR =  "report.severe.color";
  
  /**
   * Color that identifies the Error section of the report, configurable from properties.
   */
  public static final String PROPERTY_NAME_REPORT_ERROR_COLOR =  "report.error.color";
  
  /**
   * Color that identifies the Consistency section of the report, configurable from properties.
   */
  public static final String PROPERTY_NAME_REPORT_CONSISTENCY_COLOR =  "report.consistency.color";
  
  /**
   * Color that identifies the Warning section of the report, configurable from properties.
   */
  public static final String PROPERTY_NAME_REPORT_WARNING_COLOR =  "report.warning.color";
  
  /**
   * Color that identifies the Info section of the report, configurable from properties.
   */
  public static final String PROPERTY_NAME_REPORT_INFO_COLOR =  "report.info.color";
  
  /**
   * "Dark" color shade of the color that identifies the Critical section of the report, configurable from properties.
   */
  public static final String PROPERTY_NAME_REPORT_SEVERE_BASE_COLOR =  "report.severe.base.color";
  
  /**
   * "Dark" color shade of the color that identifies the Error section of the report, configurable from properties.
   */
  public static final String PROPERTY_NAME_REPORT_ERROR_BASE_COLOR =  "report.error.base.color";
  
  /**
   * "Dark" color shade of the color that identifies the Consistency section of the report, configurable from properties.
   */
  public static final String PROPERTY_NAME_REPORT_CONSISTENCY_BASE_COLOR =  "report.consistency.base.color";
  
  /**
   * "Dark" color shade of the color that identifies the Warning section of the report, configurable from properties.
   */
  public static final String PROPERTY_NAME_REPORT_WARNING_BASE_COLOR =  "report.warning.base.color";
  
  /**
   * "Dark" color shade of the color that identifies the Info section of the report, configurable from properties.
   */
  public static final String PROPERTY_NAME_REPORT_INFO_BASE_COLOR =  "report.info.base.color";
  
  /**
   * Color that identifies the Ok section of the report, configurable from properties.
   */
  public static final String PROPERTY_NAME_REPORT_OK_COLOR =  "report.ok.color";
  
  /**
   * Boolean determining whether warnings should be cropped from report or not, configurable from properties.
   */
  public static final String PROPERTY_NAME_REPORT_HIDE_WARNINGS =  "report.hide.warnings";
  
  /**
   * Size of the top X lists for each run, configurable from properties.
   */
  public static final String PROPERTY_NAME_REPORT_TOP_LIST_SIZE =  "report.top.list.size";
  
  /**
   * Prefix of the worst details paragraph, configurable from properties.
   */
  public static final String PROPERTY_NAME_REPORT_WORST_DESC_PREFIX =  "report.worst.desc.prefix";
  
  /**
   * Suffix of the worst details paragraph, configurable from properties.
   */
  public static final String PROPERTY_NAME_REPORT_WORST_DESC_SUFFIX =  "report.worst.desc.suffix";
  
  /**
   * Prefix of the slowest details paragraph, configurable from properties.
   */
  public static final String PROPERTY_NAME_REPORT_SLOWEST_DESC_PREFIX =  "report.slowest.desc.prefix";
  
  /**
   * Suffix of the slowest details paragraph, configurable from properties.
   */
  public static final String PROPERTY_NAME_REPORT_SLOWEST_DESC_SUFFIX =  "report.slowest.desc.suffix";
    
  /**
   * Title of the report.
   */
  private String title = DEFAULT_REPORT_TITLE;
  
  /**
   * Name of the output file of the report.
   */
  private String outputFilename = DEFAULT_REPORT_OUTPUT_FILENAME;
  
  /**
   * Name of the organization issuing the report.
   */
  private String organization = DEFAULT_REPORT_ORGANIZATION;
  
  /**
   * Name that identifies the run type.
   */
  private String runType = DEFAULT_RUN_TYPE;
  
  /**
   * Description of the run type.
   */
  private String runTypeDesc = DEFAULT_RUN_TYPE_DESC;
  
  /**
   * Color that identifies the Critical section of the report.
   */
  private String severeColor = DEFAULT_REPORT_SEVERE_COLOR;
  
  /**
   * Color that identifies the Error section of the report.
   */
  private String errorColor = DEFAULT_REPORT_ERROR_COLOR;
  
  /**
   * Color that identifies the Consistency section of the report.
   */
  private String consistencyColor = DEFAULT_REPORT_CONSISTENCY_COLOR;
  
  /**
   * Color that identifies the Warning section of the report.
   */
  private String warningColor = DEFAULT_REPORT_WARNING_COLOR;
  
  /**
   * Color that identifies the Info section of the report.
   */
  private String infoColor = DEFAULT_REPORT_INFO_COLOR;
  
  /**
   * Color that identifies the Ok section of the report.
   */
  private String okColor = DEFAULT_REPORT_OK_COLOR;
  
  /**
   * "Dark" color shade of the color that identifies the Critical section of the report.
   */
  private String severeBaseColor = DEFAULT_REPORT_SEVERE_BASE_COLOR;
  
  /**
   * "Dark" color shade of the color that identifies the Error section of the report.
   */
  private String errorBaseColor = DEFAULT_REPORT_ERROR_BASE_COLOR;
  
  /**
   * "Dark" color shade of the color that identifies the Consistency section of the report.
   */

  private String consistencyBaseColor = DEFAULT_REPORT_CONSISTENCY_BASE_COLOR;
  
  /**
   * "Dark" color shade of the color that identifies the Warning section of the report.
   */

  private String warningBaseColor = DEFAULT_REPORT_WARNING_BASE_COLOR;
  
  /**
   * "Dark" color shade of the color that identifies the Info section of the report.
   */

  private String infoBaseColor = DEFAULT_REPORT_INFO_BASE_COLOR;
  
  /**
   * First summary paragraph of the report.
   */
  private String summary1Paragraph = DEFAULT_REPORT_1ST_SUMMARY ;
  
  /**
   * Second summary paragraph of the report.
   */
  private String summary2Paragraph = DEFAULT_REPORT_2ND_SUMMARY ;
  
  /**
   * Detail paragraph of the report.
   */
  private String detailParagraph = DEFAULT_REPORT_DETAIL ;
  
  /**
   * First paragraph of the Critical section of the report.
   */
  private String severeParagraph = DEFAULT_REPORT_SEVERE ;
  
  /**
   * First paragraph of the Error section of the report.
   */
  private String errorParagraph = DEFAULT_REPORT_ERROR ;
  
  /**
   * First paragraph of the Consistency section of the report.
   */
  private String consistencyParagraph = DEFAULT_REPORT_CONSISTENCY ;
  
  /**
   * First paragraph of the Warning section of the report.
   */
  private String warningParagraph = DEFAULT_REPORT_WARNING ;
  
  /**
   * First paragraph of the Info section of the report.
   */
  private String infoParagraph = DEFAULT_REPORT_INFO ;
  
  /**
   * Size of the top X list for each report, as configured.
   */
  private String topListSize = DEFAULT_REPORT_TOP_LIST_SIZE;
  
  /**
   * Prefix of the worst accounts details section of the report.
   */
  private String worstDescPrefix = DEFAULT_REPORT_WORST_DESC_PREFIX;
  
  /**
   * Suffix of the worst accounts details section of the report.
   */
  private String worstDescSuffix = DEFAULT_REPORT_WORST_DESC_SUFFIX;
  
  /**
   * Prefix of the slowest accounts details section of the report.
   */
  private String slowestDescPrefix = DEFAULT_REPORT_SLOWEST_DESC_PREFIX;
  
  /**
   * Suffix of the slowest accounts details section of the report.
   */
  private String slowestDescSuffix = DEFAULT_REPORT_SLOWEST_DESC_SUFFIX;
  
  /**
   * Flag determining whether warning paragraph will be shown.
   */
  private boolean hideWarnings = Boolean.valueOf(DEFAULT_REPORT_HIDE_WARNINGS).booleanValue();
  
  /**
   * DataSource from which data is fetched.
   */
  private DataSource dataSource = null;
  
  /**
   * DAO fetching the list of runs.
   */
  private RunsDao runsDao = new DefaultRunsDao();
  
  /**
   * List of all retrieved runs.
   */
  private List recentRuns;
    
  /**
   * Sets the run data access object used to query the verifier runs.
   * 
   * @param runsDao the run data access object.
   */
  void setRunsDao(RunsDao runsDao)
  {
    // The DAO is used only in work(), so a replacement set any time before work() takes effect.
    this.runsDao = runsDao;
    
  }

  /**
   * Initializes the instance.
   * 
   * @param out Standard output 
   * @param err Standard error
   * @param args Command line arguments
   * @param configProperties Configuration properties
   * @param messages messages list, ignored.
   * @param verbose this parameter is ignored on the report generator.
   * 
   * @throws Exception when datasource cannot be found or database connection cannot be opened.
   */
  
  @Override
  public void init(PrintStream out, PrintStream err, String[] args, Properties configProperties, ArrayList messages, boolean verbose) throws Exception
  {
    // Boolean.valueOf yields true only for "true" in any letter case; any other value leaves
    // warnings shown. This is read before the data source lookup, so it is already set if that
    // lookup throws.
    hideWarnings = Boolean.valueOf(MiscUtils.getStringProperty(configProperties, PROPERTY_NAME_REPORT_HIDE_WARNINGS, DEFAULT_REPORT_HIDE_WARNINGS)).booleanValue();
    
    // Per this method's contract, it throws when no data source can be found under the "report"
    // prefix. All settings read below then keep their previous values.
    dataSource = DatabaseUtils.getDataSource(configProperties, "report");
    
    // Overwrites every text, color, list size and file name setting with the property value or its
    // default. This includes values given earlier through the public setters.
    initInstanceVariablesFromConfigurationProperties(configProperties);
  }

  /*
   * Configures from the properties.
   */
  
  private void initInstanceVariablesFromConfigurationProperties(Properties configProperties)
  {
    // Each DEFAULT_ constant is passed as the fallback for an absent property.
    // DEFAULT_REPORT_TITLE ends with a space because getInitialReport appends the date directly,
    // and a configured title gets no separator added.
    title = MiscUtils.getStringProperty(configProperties, PROPERTY_NAME_REPORT_TITLE, DEFAULT_REPORT_TITLE);
    
    organization = MiscUtils.getStringProperty(configProperties, PROPERTY_NAME_REPORT_ORGANIZATION, DEFAULT_REPORT_ORGANIZATION);
    
    summary1Paragraph = MiscUtils.getStringProperty(configProperties, PROPERTY_NAME_REPORT_1ST_SUMMARY, DEFAULT_REPORT_1ST_SUMMARY);
    
    summary2Paragraph = MiscUtils.getStringProperty(configProperties, PROPERTY_NAME_REPORT_2ND_SUMMARY, DEFAULT_REPORT_2ND_SUMMARY);
    
    detailParagraph = MiscUtils.getStringProperty(configProperties, PROPERTY_NAME_REPORT_DETAIL, DEFAULT_REPORT_DETAIL);
    
    severeParagraph = MiscUtils.getStringProperty(configProperties, PROPERTY_NAME_REPORT_SEVERE, DEFAULT_REPORT_SEVERE);
    
    errorParagraph = MiscUtils.getStringProperty(configProperties, PROPERTY_NAME_REPORT_ERROR, DEFAULT_REPORT_ERROR);
    
    consistencyParagraph = MiscUtils.getStringProperty(configProperties, PROPERTY_NAME_REPORT_CONSISTENCY, DEFAULT_REPORT_CONSISTENCY);
    
    warningParagraph = MiscUtils.getStringProperty(configProperties, PROPERTY_NAME_REPORT_WARNING, DEFAULT_REPORT_WARNING);
    
    infoParagraph = MiscUtils.getStringProperty(configProperties, PROPERTY_NAME_REPORT_INFO, DEFAULT_REPORT_INFO);
    
    runType = MiscUtils.getStringProperty(configProperties, PROPERTY_NAME_REPORT_RUN_TYPE, DEFAULT_RUN_TYPE);
    
    runTypeDesc = MiscUtils.getStringProperty(configProperties, PROPERTY_NAME_REPORT_RUN_TYPE_DESC, DEFAULT_RUN_TYPE_DESC);
    
    severeColor = MiscUtils.getStringProperty(configProperties, PROPERTY_NAME_REPORT_SEVERE_COLOR, DEFAULT_REPORT_SEVERE_COLOR);
    
    errorColor = MiscUtils.getStringProperty(configProperties, PROPERTY_NAME_REPORT_ERROR_COLOR, DEFAULT_REPORT_ERROR_COLOR);
    
    consistencyColor = MiscUtils.getStringProperty(configProperties, PROPERTY_NAME_REPORT_CONSISTENCY_COLOR, DEFAULT_REPORT_CONSISTENCY_COLOR);
    
    warningColor = MiscUtils.getStringProperty(configProperties, PROPERTY_NAME_REPORT_WARNING_COLOR, DEFAULT_REPORT_WARNING_COLOR);
    
    infoColor = MiscUtils.getStringProperty(configProperties, PROPERTY_NAME_REPORT_INFO_COLOR, DEFAULT_REPORT_INFO_COLOR);
    
    okColor = MiscUtils.getStringProperty(configProperties, PROPERTY_NAME_REPORT_OK_COLOR, DEFAULT_REPORT_OK_COLOR);
    
    severeBaseColor = MiscUtils.getStringProperty(configProperties, PROPERTY_NAME_REPORT_SEVERE_BASE_COLOR, DEFAULT_REPORT_SEVERE_BASE_COLOR);
    
    errorBaseColor = MiscUtils.getStringProperty(configProperties, PROPERTY_NAME_REPORT_ERROR_BASE_COLOR, DEFAULT_REPORT_ERROR_BASE_COLOR);
    
    consistencyBaseColor = MiscUtils.getStringProperty(configProperties, PROPERTY_NAME_REPORT_CONSISTENCY_BASE_COLOR, DEFAULT_REPORT_CONSISTENCY_BASE_COLOR);
    
    warningBaseColor = MiscUtils.getStringProperty(configProperties, PROPERTY_NAME_REPORT_WARNING_BASE_COLOR, DEFAULT_REPORT_WARNING_BASE_COLOR);
    
    infoBaseColor = MiscUtils.getStringProperty(configProperties, PROPERTY_NAME_REPORT_INFO_BASE_COLOR, DEFAULT_REPORT_INFO_BASE_COLOR);
    
    // Kept as a string and passed unparsed to VerifierRun.loadRunData; it is not checked as a
    // number here.
    topListSize = MiscUtils.getStringProperty(configProperties, PROPERTY_NAME_REPORT_TOP_LIST_SIZE, DEFAULT_REPORT_TOP_LIST_SIZE);
    
    worstDescPrefix = MiscUtils.getStringProperty(configProperties, PROPERTY_NAME_REPORT_WORST_DESC_PREFIX, DEFAULT_REPORT_WORST_DESC_PREFIX);
    
    worstDescSuffix = MiscUtils.getStringProperty(configProperties, PROPERTY_NAME_REPORT_WORST_DESC_SUFFIX, DEFAULT_REPORT_WORST_DESC_SUFFIX);
    
    slowestDescPrefix = MiscUtils.getStringProperty(configProperties, PROPERTY_NAME_REPORT_SLOWEST_DESC_PREFIX, DEFAULT_REPORT_SLOWEST_DESC_PREFIX);
    
    slowestDescSuffix = MiscUtils.getStringProperty(configProperties, PROPERTY_NAME_REPORT_SLOWEST_DESC_SUFFIX, DEFAULT_REPORT_SLOWEST_DESC_SUFFIX);
    
    // Read last, and used as given when getInitialReport creates the PDF writer.
    outputFilename = MiscUtils.getStringProperty(configProperties, PROPERTY_NAME_REPORT_OUTPUT_FILENAME, DEFAULT_REPORT_OUTPUT_FILENAME);
    
  }
  
  /**
   * Compute results from account data.
   * 
   * @throws Exception when data cannot be retrieved from input tables
   */
    
  @Override
  public void work() throws Exception
  {
    // Sets datasource and fetches all relevant runs.
  
    runsDao.setDataSource(dataSource);
       
    // The DAO must have its data source set first, as done above. The result is iterated directly,
    // so it must be a list, possibly empty. recentRuns stays null until work has run.
    recentRuns = runsDao.getRecentRunsByType(runType);
    
    // And loads all results for each run. 
    
    for (java.util.Iterator i = recentRuns.iterator(); i.hasNext();)
    {
      // The list is raw, so any element that is not a VerifierRun throws ClassCastException here.
      VerifierRun vr = (VerifierRun) i.next();
      
      // Every run gets the same data source as the DAO, and it is set before its data is loaded.
      vr.setDataSource(dataSource);
      
      // Runs are loaded one at a time, in the order the DAO returned them. The same topListSize
      // string is used for each.
      vr.loadRunData(topListSize);
     
    }
    
    
  }
  

  /**
   * Issues the report.
   * 
   * @throws Exception when file cannot be generated.
   */
  
  @Override
  public void finish()
    throws Exception
  {    
    // A new writer is built on each call, so the date in the title is the day finish runs, not the
    // day work ran.
    PDFReportWriter report = getInitialReport();
    
    report.addH3("SUMMARY", true);
    
    report.createPDFFile();
  }
  
  
  /**
   * Generates the PDF writer of the data quality report.
   * 
   * @return the PDF writer instance
   * @throws Exception when PDF file cannot be generated
   */
  private PDFReportWriter getInitialReport() throws Exception {
    Date today = new Date(System.currentTimeMillis());
    // SimpleDateFormat uses the JVM default locale and time zone, so the month abbreviation
    // follows the host's locale. A local instance avoids sharing a formatter that is not
    // thread-safe.
    String reportDate = (new SimpleDateFormat("dd-MMM-yy")).format(today);
    
    // Title and date are joined with no separator, and the output file name is taken unchanged
    // from the configuration.
    return new PDFReportWriter(2, 1, false, title + reportDate, "", outputFilename);
  }

  /**
   * Returns the configured title.
   * 
   * @return title configured title parameter. 
   */
  
  public String getTitle()
  {
    return title;
  }
  
  /**
   * Returns organization name the report must include.
   * 
   * @return organization name.
   */
  
  public String getOrganization() {
    return organization;
  }
  
  /**
   * Returns true if all warnings must be dimmmed.
   * 
   * @return true if warnings should be hidden.
   */
  
  public boolean hideWarnings()
  {
    // Reflects only report.hide.warnings as read in init, and is false until init has run.
    return hideWarnings;
  }
  
  /**
   * Returns first summary paragraph text.
   * 
   * @return the first summary paragraph.
   */
  
  public String getSummary1stParagraph()
  {
    return summary1Paragraph;
  }
  
  /**
   * Returns second summary paragraph text.
   * 
   * @return the second summary paragraph.
   */
  
  public String getSummary2ndParagraph()
  {
    return summary2Paragraph;
  }
  
  /**
   * Returns detail paragraph text.
   * 
   * @return the detail paragraph.
   */

  public String getDetailParagraph()
  {
    return detailParagraph;
  }
  
  /**
   * Returns severe paragraph text. 
   * 
   * @return the severe paragraph.
   */
  
  public String getSevereParagraph()
  {
    return severeParagraph;
  }
  
  /**
   * Returns error paragraph text.
   * 
   * @return the error paragraph.
   */
  
  public String getErrorParagraph()
  {
    return errorParagraph;
  }
  
  /**
   * Returns consistency paragraph text.
   * 
   * @return the consistency paragraph.
   */
  
  public String getConsistencyParagraph()
  {
    return consistencyParagraph;
  }
  
  /**
   * Returns warning paragraph text.
   * 
   * @return the warning paragraph.
   */
  
  public String getWarningParagraph()
  {
    return warningParagraph;
  }
  
  /**
   * Returns info paragraph text.
   * 
   * @return the info paragraph.
   */
  
  public String getInfoParagraph()
  {
    return infoParagraph;
  }
  
  /**
   * Returns run type.
   * 
   * @return the run type.
   */
  
  public String getRunType()
  {
    return runType;
  }
  
  /**
   * Return the run type description.
   * 
   * @return the run type description.
   */
  
  public String getRunTypeDescription()
  {
    return runTypeDesc;
  }
  
  /**
   * Returns severe color of the report.
   * 
   * @return the severe color.
   */
  public String getSevereColor()
  {
    return severeColor;
  }
  
  /**
   * Returns error color of the report.
   * 
   * @return the error color.
   */
  
  public String getErrorColor()
  {
    return errorColor;
  }

  /**
   * Returns consistency color of the report.
   * 
   * @return the consistency color.
   */
  
  public String getConsistencyColor()
  {
    return consistencyColor;
  }
  
  /**
   * Returns warning color of the report.
   * 
   * @return the warning color.
   */

  
  public String getWarningColor()
  {
    return warningColor;
  }
  
  /**
   * Returns info color of the report.
   * 
   * @return the info color.
   */
  public String getInfoColor()
  {
    return infoColor;
  }
  
  /**
   * Returns Ok color of the report.
   * 
   * @return the Ok color.
   */
  
  public String getOkColor()
  {
    return okColor;
  }
  
  /**
   * Returns severe base color (in its dark shade) of the report.
   * 
   * @return the severe base color.
   */
  
  public String getSevereBaseColor()
  {
    return severeBaseColor;
  }
  
  /**
   * Returns error base color (in its dark shade) of the report.
   * 
   * @return the error base color.
   */
  
  
  public String getErrorBaseColor()
  {
    return errorBaseColor;
  }
  
  /**
   * Returns consistency base color (in its dark shade) of the report.
   * 
   * @return the consistency base color.
   */
  
  public String getConsistencyBaseColor()
  {
    return consistencyBaseColor;
  }
  
  /**
   * Returns warning base color (in its dark shade) of the report.
   * 
   * @return the warning base color.
   */
  
  public String getWarningBaseColor()
  {
    return warningBaseColor;
  }
  
  /**
   * Returns info base color (in its dark shade) of the report.
   * 
   * @return the info base color.
   */
  
  public String getInfoBaseColor()
  {
    return infoBaseColor;
  }

  /**
   * Returns the DataSource used to fetch data.
   * @return the data source.
   */
  public DataSource getDataSource()
  {
    // Null until init or setDataSource has run.
    return dataSource;
  }

  
  /**
   * Sets the top list size.
   * @param topListSize string containing the top list size.
   */ 
  
  public void setTopListSize(String topListSize)
  {
    // init overwrites this value, so it takes effect only when set after init and before work,
    // which passes it to loadRunData.
    this.topListSize = topListSize;
  }
  
  /**
   * Returns the top list size.
   * @return the string containing the top list size.
   */

  public String getTopListSize()
  {
    return topListSize;
  }
  
  /**
   * Returns the prefix for the worst accounts details section of the report.
   * 
   * @return the prefix for the worst accounts details section of the report.
   */
  public String getWorstDescPrefix()
  {
    return worstDescPrefix;
  }

  /**
   * Returns the suffix for the worst accounts details section of the report.
   * 
   * @return the suffix for the worst accounts details section of the report.
   */
  public String getWorstDescSuffix()
  {
    return worstDescSuffix;
  }

  /**
   * Returns the prefix for the slowest accounts details section of the report.
   * 
   * @return the prefix for the slowest accounts details section of the report.
   */
  public String getSlowestDescPrefix()
  {
    return slowestDescPrefix;
  }

  /**
   * Returns the suffix for the slowest accounts details section of the report.
   * 
   * @return the suffix for the slowest accounts details section of the report.
   */

  public String getSlowestDescSuffix()
  {
    return slowestDescSuffix;
  }
  

  /**
   * Sets the worst accounts details section prefix.
   * 
   * @param worstDescPrefix the prefix for the worst accounts details section of the report.
   */

  public void setWorstDescPrefix(String worstDescPrefix)
  {
    // init overwrites this and the other prefix and suffix setters; only a call made after init
    // keeps the value.
    this.worstDescPrefix = worstDescPrefix;
  }

  /**
   * Sets the worst accounts details section suffix.
   * 
   * @param worstDescSuffix the suffix for the worst accounts details section of the report.
   */
  public void setWorstDescSuffix(String worstDescSuffix)
  {
    this.worstDescSuffix = worstDescSuffix;
  }

  /**
   * Sets the slowest accounts details section prefix.
   * 
   * @param slowestDescPrefix the prefix for the slowest accounts details section of the report.
   */
  public void setSlowestDescPrefix(String slowestDescPrefix)
  {
    this.slowestDescPrefix = slowestDescPrefix;
  }

  /**
   * Sets the slowest accounts details section suffix.
   * 
   * @param slowestDescSuffix the suffix for the slowest accounts details section of the report.
   */

  public void setSlowestDescSuffix(String slowestDescSuffix)
  {
    this.slowestDescSuffix = slowestDescSuffix;
  }

  /**
   * Sets the datasource from which data will be fetched.
   * @param dataSource the data source.
   */
  
  void setDataSource(DataSource dataSource) 
  {
    // init replaces this with the looked-up source. For work to use this value, it must be set
    // after init and before work.
    this.dataSource = dataSource;
  }

  /**
   * The report file name will be the string passed as a parameter.
   * @param outputFilename the report file name.
   */

  public void setOutputFilename(String outputFilename)
  {
    // init overwrites this value, so it must be set after init to reach the report written by
    // finish.
    this.outputFilename = outputFilename;
  }
  
  /**
   * Returns the output filename.
   * 
   * @return output file name.
   */

  public String getOutputFilename()
  {
    return outputFilename;
  }
  
  /**
   * Returns the list of recent runs.
   * 
   * @return the list of recent runs.
   */
  
  /* default */ List getRecentRuns() {
    // Null until work has run; afterwards it holds the list exactly as the DAO returned it.
    return recentRuns;
  }
  
  

}
