package oracle.rat.tfa.tnt.pvm;

import framework.ObjectRegister;
import framework.RMIOSTaskProvider;
import framework.remote.RemoteResult;
import framework.remote.RemoteService;

import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import oracle.rat.tfa.tnt.LabelledText;
import oracle.rat.tfa.tnt.beehive.BeeGroupEvent;
import oracle.rat.tfa.tnt.beehive.BeeGroupEventsDao;
import oracle.rat.tfa.tnt.beehive.iBeeGroupEventsDao;
import oracle.rat.tfa.tnt.ldap.AttributeRule;
import oracle.rat.tfa.tnt.ldap.ConnectionProvider;
import oracle.rat.tfa.tnt.ldap.DefaultConnectionProvider;
import oracle.rat.tfa.tnt.ldap.Entry;
import oracle.rat.tfa.tnt.ldap.EntryRule;
import oracle.rat.tfa.tnt.ldap.Failure;
import oracle.rat.tfa.tnt.ldap.LDAPConnection;
import oracle.rat.tfa.tnt.ldap.Results;
import oracle.rat.tfa.tnt.ldap.RuleSet;
import oracle.rat.tfa.tnt.ldap.Verifier;
import oracle.rat.tfa.tnt.util.BeehiveUtils;
import oracle.rat.tfa.tnt.util.DatabaseUtils;
import oracle.rat.tfa.tnt.util.MiscUtils;
import oracle.rat.tfa.tnt.util.StringUtils;

/**
 * Verifies one modified Beehive group against LDAP. It skips groups with a recent or mismatched
 * provisioning event, runs validate_directory_entry, commits and re-checks when differences are
 * found, and records the outcome in results and in the provisioning event table.
 */
public class BeeGroupModified implements oracle.rat.tfa.tnt.pvm.Verifiable
{
  /**
   * PVM parameters and description.
   */
  private String desc, params;
  
  /*
   * The collection of configuration Properties for this PVM.
   */
  private Properties props;
  
  private String vdeCommand, vdeCommitCommand;
  
  private Logger logger = Logger.getLogger("oracle.rat.tfa.tnt.pvm.BeeGroupModified");
  
  /*
   * Derived from the configuration properties
   */
  private int timeout;
  private long thresholdMinutes;
  private long retryThreshold;
  
  private String 
  vdeOsfailFailcode                = "",
  eventsNodatafoundFailcode        = "", 
  eventsToomanyrowsFailcode        = "", 
  eventsExceptionFailcode          = "",
  syncSuccessFailcode              = "",
  syncCommitSuccessFailcode        = "",
  privilegedSenderFailcode         = "",
  syncRetryFailcode                = "",
  syncFinalFailcode                = "",
  eventTypeNotModify               = "",
  eventGeneralException            = "";
  
  private String groupAttributeName = null;

  private iBeeGroupEventsDao eventsDao = new BeeGroupEventsDao();
  /**
   * event is the row read at setup and latestEventObject is the most recent re-read. Both are
   * instance state carried between steps of one verify call, so calls on one instance must not
   * overlap.
   */
  private BeeGroupEvent event, latestEventObject;
  private Pattern noDifferencesPattern;
  private ConnectionProvider connProvider = new DefaultConnectionProvider();
  
  private iCheckPrivilegedSenders checkSenders = new CheckPrivilegedSenders();

  void setConnectionProvider(ConnectionProvider p) {
    connProvider = p;
  }
  
  iCheckPrivilegedSenders getCheckPrivilegedSenders(){
    return checkSenders;
  }
  
  void setCheckPrivilegedSenders(iCheckPrivilegedSenders c){
    checkSenders = c;
  }
  
  ConnectionProvider getConnectionProvider() {
    return connProvider;
  }

  iBeeGroupEventsDao getBeeGroupEventsDao() {
    return eventsDao;
  }

  void setBeeGroupEventsDao(iBeeGroupEventsDao dao) {
    eventsDao = dao;
  }

  public String getPvmparams() {
    return params;
  }

  public void setPvmparams(String s) {
    params = s;
  }

  public String getPvmdesc() {
    return desc;
  }

  public void setPvmdesc(String s) {
    desc = s;
  }

  public Properties getConfigurationProperties() {
    return props;
  }

  public void setConfigurationProperties(Properties props) {
    this.props = props;
    vdeOsfailFailcode                = (String)props.get("beegroup.vde.osfail.failcode");
    eventsNodatafoundFailcode        = (String)props.get("beegroup.events.nodatafound.failcode");
    eventsToomanyrowsFailcode        = (String)props.get("beegroup.events.toomanyrows.failcode");
    eventsExceptionFailcode          = (String)props.get("beegroup.events.exception.failcode");
    syncSuccessFailcode              = (String)props.get("beegroup.sync.success.failcode");
    syncCommitSuccessFailcode        = (String)props.get("beegroup.sync.commit.success.failcode");
    syncRetryFailcode                = (String)props.get("beegroup.sync.retry.failcode");
    syncFinalFailcode                = (String)props.get("beegroup.sync.final.failcode");
    eventTypeNotModify               = (String)props.get("beegroup.events.type.not.modify.failcode");
    eventGeneralException            = (String)props.get("beegroup.events.general.exception.failcode");
    
    groupAttributeName   = (String)props.get("beegroup.events.group.attribute");
    
    privilegedSenderFailcode = (String)props.get("beegroup.privilegedsender.failcode");
    
    // Compiled here, so setConfigurationProperties must be called before verify. Otherwise
    // checkIfNoSyncDifferencesFound fails on a null pattern.
    noDifferencesPattern = Pattern.compile("^ There are no differences.*");
  }

  /**
   * Check whether a modified group in beehive is synchronized with LDAP. Groups whose provisioning event is more
   * recent than the threshold are skipped. Otherwise beectl validate_directory_entry is run; if differences are
   * found it is run with the commit option and then checked again. Privileged senders are checked via the
   * CheckPrivilegedSenders object and the verified status in the provisioning event table is updated.
   */
  public void verify(LDAPConnection conns[],
                     Entry          entry,
                     Results        results,
                     RuleSet        ruleSet,
                     EntryRule      entryRule,
                     AttributeRule  attributeRule,
                     String         token,
                     Verifier       verifier,
                     Vector         attributeValues) throws Exception
  {
    // Some initialisation
    runVerificationSetUp(entry, results);
      
    // Don't process groups that have a recent event from beehive
    if(event != null && 
       eventOlderThanThreshold(entry.getDN(), event, thresholdMinutes, logger)){
    
      // try and process the group
      try
      {
        // Any exception from this lookup or from the steps below is caught at the end of verify
        // and recorded as a general failure for the group.
        RemoteService remoteService = 
                             ((RMIOSTaskProvider)(ObjectRegister.getObject("beegroup_rmi_service"))).getRemoteOSTask();
        
        // Run beectl V_D_E
        RemoteResult vdeResult = runVDE(remoteService, vdeCommand);
        
        // Process the output
        if(!vdeResult.getResult()){
          // check for errors from the console command
          logTaskFailure(entry.getDN(),vdeResult, results, logger, vdeOsfailFailcode);
        }else if(checkIfNoSyncDifferencesFound(vdeResult)){
          
          // only check further if it's the same event as the one examined initially
          if(eventUnchanged(entry.getDN().toLowerCase(), results)){
            // no differences found by validate-directory-entry
            logger.info("Group: "+entry.getDN().toLowerCase() + 
                         " checked using validate_directory_entry: There are no differences");
            
            // The validated status is written only when the privileged senders also check out.
            if(checkPrivilegedSenders(remoteService, conns, entry, results)){
              // generate an event in the results to indicate this
              createGeneralFailure(entry.getDN().toLowerCase(), results, 
                                   syncSuccessFailcode + 
                                   ": Group checked using validate_directory_entry: There are no differences", 
                                   6);
              // also update the BEEGROUP_PROVISIONING_EVENT table with status validated
              eventsDao.updateVerifiedStatus(connProvider, 
                                             props, 
                                             "beegroup", 
                                             entry.getDN().toLowerCase(), 
                                             "validated", 
                                             groupAttributeName, 
                                             false);
            }
          }
        }else{
          // differences found, sync with the commit option
          RemoteResult vdeCommitResult = runVDE(remoteService, vdeCommitCommand);
          // A non-zero exit from the commit run is reported and the group is not checked again in
          // this pass.
          if(!vdeCommitResult.getResult()){
            // check for errors from the console command
            logTaskFailure(entry.getDN(),vdeCommitResult, results, logger, vdeOsfailFailcode);
          }else{
            // run it again to check if any differences found
            vdeResult = runVDE(remoteService, vdeCommand);
            // The plain run is repeated after the commit to confirm that the commit removed every
            // difference.
            if(!vdeResult.getResult()){
              // check for errors from the console command
              logTaskFailure(entry.getDN(),vdeResult, results, logger, vdeOsfailFailcode);
            }else if(checkIfNoSyncDifferencesFound(vdeResult)){
              
              // only check further if it's the same event as the one examined initially
              if(eventUnchanged(entry.getDN().toLowerCase(), results)){

                // successfully reconciled differences           
                logger.info("Group: " + entry.getDN().toLowerCase() + 
                             " checked using validate_directory_entry with --commit: There are no differences");
                
                if(checkPrivilegedSenders(remoteService, conns, entry, results)){
                  // generate an event in the results to indicate this
                  createGeneralFailure(entry.getDN().toLowerCase(), results, 
                                       syncCommitSuccessFailcode + 
                                       ": Group checked using validate_directory_entry with --commit: There are no differences", 
                                       6);
                  // also update the BEEGROUP_PROVISIONING_EVENT table with status validated
                  eventsDao.updateVerifiedStatus(connProvider, 
                                                 props, 
                                                 "beegroup", 
                                                 entry.getDN().toLowerCase(), 
                                                 "validated", 
                                                 groupAttributeName, 
                                                 false);
                }
              }
            }else{
              
              // only check further if it's the same event as the one examined initially
              if(eventUnchanged(entry.getDN().toLowerCase(), results)){
              
                // If privileged senders cannot be checked, no retry status is written. The failure
                // has already been added to results inside checkPrivilegedSenders.
                if(!checkPrivilegedSenders(remoteService, conns, entry, results)){
                  return;
                }
                
                // failed to reconcile differences, 
                // check group event table to determine retry count
                long thisRetryCount = latestEventObject.getVerifiedCount() + 1;
                // The retry decision uses the count re-read by eventUnchanged, not the initial
                // event. With the default threshold of 3, stored counts 0 to 3 record attempts 1
                // to 4, and a stored count of 4 ends retries with validation-failed-final.
                if(latestEventObject.getVerifiedCount() <= retryThreshold){
                  // this group has been checked for differences unsuccessfully in the past, 
                  // but still needs to be retried
                  logger.info("Group: " + entry.getDN().toLowerCase() + 
                               " checked using validate_directory_entry with --commit: Differences found, retry count: " + 
                               thisRetryCount);
                  createGeneralFailure(entry.getDN().toLowerCase(), results, 
                                       syncRetryFailcode + 
                                       ": Group checked using validate_directory_entry with --commit: Differences found, retry count: " + 
                                       thisRetryCount, 
                                       6);
                  eventsDao.updateVerifiedStatus(connProvider, 
                                                 props, 
                                                 "beegroup", 
                                                 entry.getDN().toLowerCase(), 
                                                 "validation-failed-attempt-" + thisRetryCount, 
                                                 groupAttributeName, 
                                                 true);
                }else{
                  // don't try validating this group any more
                  logger.info("Group: " + entry.getDN().toLowerCase() + 
                             " checked using validate_directory_entry with --commit: Differences found, unable to resolve");
                  createGeneralFailure(entry.getDN().toLowerCase(), results, 
                                       syncFinalFailcode + 
                                       ": Group checked using validate_directory_entry with --commit: Differences found, unable to resolve",
                                       1);
                  eventsDao.updateVerifiedStatus(connProvider, 
                                                 props, 
                                                 "beegroup", 
                                                 entry.getDN().toLowerCase(), 
                                                 "validation-failed-final", 
                                                 groupAttributeName, 
                                                 false);
                }
              }
            }
          }
        }
      }
      catch (Exception e) {
        
        String message = "Group: " + entry.getDN().toLowerCase() 
            + ", could not check, exception: " + e.getMessage();
        
        // generate an event in the results to indicate this
        createGeneralFailure(entry.getDN().toLowerCase(), results, eventGeneralException + ": " + message, 
                             1);

        logger.severe(message);
      }
    }
  }
  
  private boolean checkPrivilegedSenders(RemoteService remoteService, LDAPConnection[] conns, Entry entry, Results results) throws Exception{
      // Uses only the first connection. An empty array throws here, and verify's catch reports it
      // as a general failure.
      checkSenders.setLDAPConnection(conns[0]);
      checkSenders.setProperties(props);
      // The same timeout given to the VDE runs also limits the remote commands run by the sender
      // check.
      boolean checkSynced = checkSenders.checkSenders(remoteService, timeout, entry);
      if(!checkSynced){
        logger.warning("Group: " + entry.getDN().toLowerCase() + " unable to check / sync privileged senders");
        // generate an event in the results to indicate this
        createGeneralFailure(entry.getDN().toLowerCase(), results, 
                             privilegedSenderFailcode + ": Unable to check / sync privileged senders", 
                             1);
      }
      return checkSynced;
  }
  
  /**
   * Reloads the row and replaces latestEventObject, which the retry branch in verify reads. It
   * must run before that field is used. Returns false when the row is missing, duplicated or
   * unreadable, and also when its event time differs from the one loaded at setup. Each of these
   * cases stops further work on the group.
   */
  private boolean eventUnchanged(String dn, Results results){
    // need to make sure the relevant event in the database hasn't changed since examining it here
    // compare the event object timestamps of event examined initially and the
    // one examined now before processing the related group further
    latestEventObject = loadEventObject(dn, results, eventsDao, eventsNodatafoundFailcode, 
                                        eventsToomanyrowsFailcode, eventsExceptionFailcode, logger);
    if(latestEventObject == null){
      return false;
    }
    
    // Times are compared to the millisecond. Any newer provisioning event means the VDE result may
    // describe a different state of the group. event is non-null here because verify only gets
    // this far after checking it.
    if(event.getEventTime().getTime() != latestEventObject.getEventTime().getTime()){
      // event times don't match - a provisioning event has happened since this class loaded the object
      // behaving in the same manner as with too recent a provisioning event
      logger.info("Group: " + dn + " skipped, provisioning event has happened more recently.");
      return false;
    }
    
    return true;
  }
  
  /**
   * Returns true if any line of stdout matches the pattern. Stdout is split on newline only. The
   * pattern needs the leading space and the exact text at the start of the line.
   */
  private boolean checkIfNoSyncDifferencesFound(RemoteResult result){
    
    Vector lines  = StringUtils.getDelimitedStringAsVector(result.getStdOut(), "\n");
    
    // check for a string like:
    // " There are no differences."
    // meaning that everything is in sync
    // loop through the lines
    boolean noDifferencesFound = false;
    for (int x = 0; x < lines.size(); x++) {
      if(noDifferencesPattern.matcher((String)lines.get(x)).matches()){
        noDifferencesFound = true;
      }
    }
    return noDifferencesFound;
  }
  
  private RemoteResult runVDE(RemoteService remoteService, String command) throws InterruptedException, RemoteException{
    return MiscUtils.runRemoteCommand(remoteService, command, logger, timeout);
  }
  
  /**
   * The event row is read before anything else. A null result makes verify do nothing more for
   * this entry. The timeout, threshold and retry limit are re-read from props on every call, with
   * defaults 120, 240 minutes and 3.
   */
  private void runVerificationSetUp(Entry entry, Results results) throws Exception{
    
    // get the relevant information from the beehive provisioning event table for this group
    event = loadInitialEventObject(entry.getDN(), results, eventsDao, props, 
                                   "MODIFY", "DELETE", 
                                   eventTypeNotModify, eventsNodatafoundFailcode, eventsToomanyrowsFailcode, 
                                   eventsExceptionFailcode, "still exists", logger);
    
    // Apply the beectl details from the properties file to the remote command
    deriveBeectlCommands(entry);
    
    // Note that the timeout value from this PVM is used in 2 places - once for the remote
    // command executions (passed into the checkSenders object) and once in this class
    // Here we derive how long the remote command timeout is going to be
    timeout = MiscUtils.getIntProperty(props, "beehive.console.ostasktimeout", 120);
    
    // Derive the threshold - expressed in minutes.
    thresholdMinutes = MiscUtils.getLongProperty(props, "beegroup.event.modification.threshold.minutes", 240);
    
    // Compared with the stored verified count, so the limit allows retryThreshold + 1 failed
    // attempts before the final status.
    retryThreshold   = MiscUtils.getLongProperty(props, "beegroup.vde.retry.threshold", 3);
  }
  
  /**
   * The age is truncated to whole minutes. With the default threshold of 240, an event 239 minutes
   * and 59 seconds old counts as 239 and is skipped. An event time in the future gives a negative
   * age, so it is always skipped.
   */
  static boolean eventOlderThanThreshold(String dn, BeeGroupEvent event, long thresholdMinutes, Logger logger){
    // got the event, make the timestamp comparison
    // get its timestamp - expressed in milliseconds
    long eventMillis = event.getEventTime().getTime();
    long diff = System.currentTimeMillis() - eventMillis;
    // convert into minutes
    long eventAge = diff / (1000 * 60);
    if (eventAge < thresholdMinutes) {
      // skip this entry
      logger.info("Skipping group: " + dn.toLowerCase() + ", it's been modified in last " + eventAge + 
          " minutes which is more recent than threshold of " + thresholdMinutes + " minutes.");
      return false;
    }
    return true;
  }
  
  /**
   * Sets the DAO's data source, which later calls from eventUnchanged rely on. A row whose type is
   * not expectedEventType (case-insensitive) is reported with severity 1 and returned as null, so
   * the group is skipped.
   */
  static BeeGroupEvent loadInitialEventObject(String dn, Results results, 
                                             iBeeGroupEventsDao eventsDao, 
                                             Properties props, 
                                             String expectedEventType, 
                                             String otherEventType,
                                             String eventTypeFailcode,
                                             String eventsNodatafoundFailcode,
                                             String eventsToomanyrowsFailcode,
                                             String eventsExceptionFailcode,
                                             String stillExistsText,
                                             Logger logger)
  throws SQLException{
        
    eventsDao.setDataSource(DatabaseUtils.getDataSource(props, "beegroup"));
    
    // get the row from the BEEGROUP_PROVISIONING_EVENT table
    BeeGroupEvent bpe = loadEventObject(dn, results, eventsDao, 
                                        eventsNodatafoundFailcode, eventsToomanyrowsFailcode, 
                                        eventsExceptionFailcode, logger);
    
    // log an event if the event_type in the db is the opposite of what it should be
    if(bpe != null && !bpe.getEventType().equalsIgnoreCase(expectedEventType)){
      String message =  "Group: " + dn.toLowerCase() + ", " + stillExistsText +" in ldap after " 
        + otherEventType + " provisioning event.";
      // generate an event in the results to indicate this
      createGeneralFailure(dn.toLowerCase(), results, eventTypeFailcode + ": " + message, 1);
      logger.severe(message);
      
      // events that are the opposite of what they should be need to be skipped
      bpe = null;
    }
    
    return bpe;
    
  }
  
  /**
   * Exactly one row is required. No rows, several rows or any exception each add a severity 1
   * failure and return null. Exceptions are not rethrown. The DN is lowercased for the lookup.
   */
  static BeeGroupEvent loadEventObject(String dn, Results results, 
                                      iBeeGroupEventsDao  eventsDao,
                                      String eventsNodatafoundFailcode,
                                      String eventsToomanyrowsFailcode,
                                      String eventsExceptionFailcode,
                                      Logger logger){
    
    BeeGroupEvent bpe = null;
    
    // get the row from the BEEGROUP_PROVISIONING_EVENT table
    try {
      List events = eventsDao.getGroupEventByName(dn.toLowerCase());
      if (events.size() == 0) {
        // log an event, skip the current group
        String message = "NoDataFound when querying BEEGROUP_PROVISIONING_EVENTS."; 
        // generate an event in the results to indicate this
        createGeneralFailure(dn.toLowerCase(), results, eventsNodatafoundFailcode + ": " + message, 
                             1);
        logger.warning(message + " Group: " + dn.toLowerCase());
      } else if (events.size() > 1) {
        // log an event, skip the current group
        String message = "TooManyRows when querying BEEGROUP_PROVISIONING_EVENTS.";
        // generate an event in the results to indicate this
        createGeneralFailure(dn.toLowerCase(), results, eventsToomanyrowsFailcode + ": " + message, 
                             1);
        logger.warning(message + " Group: " + dn.toLowerCase());
      } else {
        // got a single record - have yet to determine validity
        bpe = (BeeGroupEvent)events.get(0);
      }      
    } catch (Exception e) {
      // log an event, skip the current group
      createGeneralFailure(dn.toLowerCase(), results, eventsExceptionFailcode + ": " + e.getMessage(), 
                           1);
      logger.warning(e.getMessage() + " Group: " + dn.toLowerCase());
    }
    
    return bpe;
  }
  
  /**
   * Every failure carries the group's DN as labelled additional content under the key dn.
   */
  static void createGeneralFailure(String dn, Results results, String text, int severity){
    Failure failure = new Failure("Validate directory entry for modified group", text, severity);
    
    ArrayList additionalContent = new ArrayList();
    additionalContent.add(new LabelledText("dn", dn));
    
    failure.setAdditionalContent(additionalContent);

    results.addFailure(failure);
  }

  /**
   * Records the failure with severity 5. Stdout and stderr are logged only when they have content.
   */
  static void logTaskFailure(String entryDN, RemoteResult result, Results results, Logger logger, String failcode)
  {
      String baseMessage = "Running beectl validate_directory_entry for group: " + entryDN
          + " failed with non-zero return code.";
      
      createGeneralFailure(entryDN, results, 
                           failcode + ": Running beectl validate_directory_entry failed with non-zero return code.", 
                           5);
      
      logger.warning(baseMessage);
      
      if (StringUtils.hasValue(result.getStdOut())) { logger.warning("stdout: " + result.getStdOut()); }
      if (StringUtils.hasValue(result.getStdErr())) { logger.warning("stderr: " + result.getStdErr()); }
  }
    
  /**
   * Rebuilt for every entry because the DN is part of the command. Both commands share the prefix
   * "<beectl> validate_directory_entry --dn '<dn>' " and differ only in the suffix taken from the
   * properties.
   */
  private void deriveBeectlCommands(Entry entry){
    StringBuffer buffer = new StringBuffer();
    buffer.append((String)props.get("beehive.console.beectl"));
    buffer.append(" validate_directory_entry --dn ");
    buffer.append(BeehiveUtils.quoteArgument(entry.getDN()));
    buffer.append(" ");
    String minCommandPrefix = buffer.toString();
    vdeCommand = minCommandPrefix + (String)props.get("beehive.console.ValidateDirectoryEntry.suffix");
    vdeCommitCommand = minCommandPrefix + (String)props.get("beehive.console.ValidateDirectoryEntry.commit.suffix");
  }

  /*
   * package level accessors.
   */
  String getVDECommand(){
    return vdeCommand;
  }
  
  String getVDECommitCommand(){
    return vdeCommitCommand;
  }
  
  int getTimeout(){
    return timeout;
  }
  
  long getThresholdMinutes(){
    return thresholdMinutes;
  }
  
  long getRetryThreshold(){
    return retryThreshold;
  }
  
  /**
   * Describes the PVM
   * 
   * @return The PVM description
   */
  public String getDescription() {
    return "Check if beehive group is synchronized with ldap";
  }
}
