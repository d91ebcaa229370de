package oracle.rat.tfa.tnt.pvm;

import framework.ObjectRegister;
import framework.RMIOSTaskProvider;
import framework.remote.RemoteResult;
import framework.remote.RemoteService;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import oracle.rat.tfa.tnt.LabelledText;
import oracle.rat.tfa.tnt.beehive.AccountProvisioningEvent;
import oracle.rat.tfa.tnt.beehive.AcctProvEventsDao;
import oracle.rat.tfa.tnt.beehive.iAcctProvEventsDao;
import oracle.rat.tfa.tnt.ldap.AttributeRule;
import oracle.rat.tfa.tnt.ldap.Entry;
import oracle.rat.tfa.tnt.ldap.EntryRule;
import oracle.rat.tfa.tnt.ldap.Failure;
import oracle.rat.tfa.tnt.ldap.GroupMemberRenamer;
import oracle.rat.tfa.tnt.ldap.LDAPConnection;
import oracle.rat.tfa.tnt.ldap.Results;
import oracle.rat.tfa.tnt.ldap.RuleSet;
import oracle.rat.tfa.tnt.ldap.Verifier;
import oracle.rat.tfa.tnt.ldap.iGroupMemberRenamer;
import oracle.rat.tfa.tnt.util.BeehiveUtils;
import oracle.rat.tfa.tnt.util.DatabaseUtils;
import oracle.rat.tfa.tnt.util.JdbcQuery;
import oracle.rat.tfa.tnt.util.MiscUtils;
import oracle.rat.tfa.tnt.util.NoDataFoundException;
import oracle.rat.tfa.tnt.util.StringUtils;
import oracle.rat.tfa.tnt.util.iQuery;

/**
 * Post processor for Beehive account provisioning events.
 * Handles create and rename account provisioning events, and the later
 * removal of the old email alias of renamed accounts.
 */
public class BeehiveProvisioningPostProcessor implements Verifiable
{
  private String params;
  private String desc;

  private String dbStatusSelect;
  private String eidSelect;

  private String beectl;

  private String setPrefix;
  private String setSuffix;
  private String propPrefix;
  private String propSuffix;

  private String conferenceSetCommand;
  private String conferencePropertyCommand;
  private String addProxyAddressCommand;
  private String addProxyAddressRaw;
  private String removeProxyAddressCommand;
  private String removeProxyAddressRaw;
  private int timeout;
  private int daysToExpireProxy;

  private iAcctProvEventsDao eventsDao;
  private iGroupMemberRenamer renamer;
  private iQuery query;

  private DataSource beehiveDs;
  private Connection conn;

  private Pattern setAlreadyExistsPattern;

  private Properties props;

  private Logger logger;

  private boolean disableProxyCreation;

  // Failure codes
  private String createNotEnabledFailcode;
  private String createNoDataFoundFailcode;
  private String createPrefSetFailFailcode;
  private String createPropSetFailFailcode;
  private String createPostProcSuccessFailcode;

  private String renameNotRenamedFailcode;
  private String renameNoDataFoundFailcode;
  private String renameAddAliasFailFailcode;
  private String renamePostProcSuccessFailcode;

  private String removeAliasSuccessFailcode;
  private String removeAliasFailureFailcode;
  private String removeAliasNoDataFoundFailcode;
  private String removeAliasNotEnabledFailcode;

  private String rememberFailcode;

  /**
   * Constructor.
   */
  public BeehiveProvisioningPostProcessor()
  {
    logger = Logger.getLogger("oracle.rat.tfa.tnt.pvm.BeehiveProvisioningPostProcessor");
    eventsDao = new AcctProvEventsDao();
    renamer = new GroupMemberRenamer();
    query = new JdbcQuery();
    disableProxyCreation = false;
  }

  /**
   * Get Dao for account provisioning events.
   * 
   * @return iAcctProvEventsDao, the Dao.
   */
  iAcctProvEventsDao getAcctProvEventsDao() 
  {
    return eventsDao;
  }

  /**
   * Set Dao for account provisioning events.
   * 
   * @param acctProvEventDao iAcctProvEventDao, the Dao.
   */
  void setAcctProvEventsDao(iAcctProvEventsDao acctProvEventDao) 
  {
    eventsDao = acctProvEventDao;
  }

  /**
   * Set group member renamer.
   * 
   * @param groupMemberRenamer iGroupMemberRenamer, object that performs group member renaming.
   */
  void setGroupMemberRenamer(iGroupMemberRenamer groupMemberRenamer)
  {
    renamer = groupMemberRenamer;
  }

  /**
   * Get group member renamer.
   * 
   * @return iGroupMemberRenamer, object that performs group member renaming.
   */
  iGroupMemberRenamer getGroupMemberRenamer()
  {
    return renamer;
  }

  /**
   * Get beehive data source.
   * 
   * @return DataSource, the beehive datasource.
   */
  DataSource getBeehiveDataSource()
  {
    return beehiveDs; 
  }

  /**
   * Get query interface.
   * 
   * @return iQuery, the query interface.
   */
  iQuery getQuery() 
  {
    return query;
  }

  /**
   * Set query interface.
   * 
   * @param value iQuery, the query interface.
   */
  void setQuery(iQuery value)
  {
    query = value;
  }

  /**
   * Gets params.
   * 
   * @return String, input parameters received from the configuration file.
   */
  public String getPvmparams()
  {
    return params;
  }

  /**
   * Sets params.
   * 
   * @param val String, input parameters received from the configuration file.
  */
  public void setPvmparams(String val)
  {
    params = val;
  }
  
  /**
   * Gets description.
   * 
   * @return String, description of this operation
   */
  public String getPvmdesc()
  {
    return desc;
  }

  /**
   * Sets description obtained from configuration file.
   * @param val String, description of this operation
   */
  public void setPvmdesc(String val)
  {
    desc = val;
  }

  /**
   * Gets configuration properties. 
   * 
   * @return Properties, configuration properties.
   */
  public Properties getConfigurationProperties()
  { 
    return props;
  }

  /**
   * Sets configuration properties.
   * 
   * @param props Properties, configuration properties.
   */
  public void setConfigurationProperties(Properties props)
  { 
    this.props = props; 

    dbStatusSelect = (String)props.get("beehive.dbstatus.query");
    eidSelect = (String)props.get("beehive.acctstatus.query");

    beectl = (String)props.get("beehive.console.beectl");
    setPrefix = (String)props.get("beehive.console.ConferenceAddPreferenceSet.prefix");
    setSuffix = (String)props.get("beehive.console.ConferenceAddPreferenceSet.suffix");
    propPrefix = (String)props.get("beehive.console.ConferenceAddPreferenceProperty.prefix");
    propSuffix = (String)props.get("beehive.console.ConferenceAddPreferenceProperty.suffix");
    addProxyAddressRaw = (String)props.get("beehive.console.AddProxyAddress.command");
    removeProxyAddressRaw = (String)props.get("beehive.console.RemoveProxyAddress.command");

    setAlreadyExistsPattern = Pattern.compile("^Preference set.*already exists.");

    createNotEnabledFailcode = (String)props.get("beehive.create.notenabled.failcode");
    createNoDataFoundFailcode = (String)props.get("beehive.create.nodatafound.failcode");
    createPrefSetFailFailcode = (String)props.get("beehive.create.addprefsetfail.failcode");
    createPropSetFailFailcode = (String)props.get("beehive.create.appprefpropfail.failcode");
    createPostProcSuccessFailcode = (String)props.get("beehive.create.postprocsuccess.failcode");

    renameNotRenamedFailcode = (String)props.get("beehive.rename.notrenamed.failcode");
    renameNoDataFoundFailcode = (String)props.get("beehive.rename.nodatafound.failcode");
    renameAddAliasFailFailcode = (String)props.get("beehive.rename.addaliasfail.failcode");
    renamePostProcSuccessFailcode = (String)props.get("beehive.rename.postprocsuccess.failcode");

    rememberFailcode = (String)props.get("beehive.rename.re-member.failcode");

    removeAliasSuccessFailcode = (String)props.get("beehive.rename.removealiassuccess.failcode");
    removeAliasFailureFailcode = (String)props.get("beehive.rename.removealiasfailure.failcode");
    removeAliasNoDataFoundFailcode = (String)props.get("beehive.rename.removealiasnodatafound.failcode");
    removeAliasNotEnabledFailcode = (String)props.get("beehive.rename.removealiasnotenabled.failcode");

    timeout = MiscUtils.getIntProperty(props, "beehive.console.ostasktimeout", 120);
    daysToExpireProxy = MiscUtils.getIntProperty(props, "beehive.rename.daystoexpireproxy", 31);

    disableProxyCreation = MiscUtils.getBooleanProperty(props, "beehive.rename.disable.proxycreation", false);
  }

  /**
   * Perform an additional verification on an account that was either created or renamed.
   * Pending create and rename events are post processed; completed events with a pending
   * remove alias status get their old email alias removed.
   * 
   * @param conns LDAPConnection[], active LDAP connections.
   * @param entry Entry, the entry being verified.
   * @param results Results, results object that will be updated with either an ok or error instance.
   * @param ruleSet RuleSet, all the rules from the preprocessing file.
   * @param entryRule EntryRule, the entry rule that has already passed.
   * @param attrRule AttributeRule, the attribute rule that has already passed.
   * @param eventId String, account provisioning event identifier.  Will determine the operation taken.
   * @param ver Verifier, verifier that is invoking this class. 
   * @param attributeValues Vector, the values of the rule's attribute (not used).
   * @throws Exception if anything fails.
   */
  public void verify(LDAPConnection[] conns, Entry entry, Results results, RuleSet ruleSet, EntryRule entryRule, AttributeRule attrRule, 
      String eventId, Verifier ver, Vector attributeValues) throws Exception
  {
    long evtId = Long.parseLong(eventId);

    eventsDao.setDataSource(DatabaseUtils.getDataSource(props, "beegroup"));
    List liProvEvents = eventsDao.getProvisioningEventById(evtId);

    if (liProvEvents.size() == 1)
    {
      AccountProvisioningEvent prov = (AccountProvisioningEvent)liProvEvents.get(0);
      if (prov.getPostProcessingStatus().equalsIgnoreCase("pending"))
      {
        String evtType = prov.getEventType();
        if ("create".equalsIgnoreCase(evtType) || "rename".equalsIgnoreCase(evtType))
        {
          deriveDatasourceConnection();
          if ("create".equalsIgnoreCase(evtType))
          {
            postProcessCreateEvent(prov, results);
          }
          else 
          {
            postProcessRenameEvent(conns[0], prov, results);
          }
        }
	      else
        {
          logger.severe("Skipping account provisioning event " + evtId + ".  Event type of " + evtType + " isn't supported.  Only create and rename events are supported.");
        }
      }
      else if ("completed".equalsIgnoreCase(prov.getPostProcessingStatus()) && "pending".equalsIgnoreCase(prov.getRemoveAliasStatus()))
      {
        try
        {
          deriveDatasourceConnection();

          String acctStatus = getBeehiveAcctStatus(prov);

          if (acctStatus == null)
          {
            deriveRemoveProxyCommand(prov.getEmail(), prov.getOldEmail());
      
            RemoteResult rr = MiscUtils.runRemoteCommand(getRemoteService(), removeProxyAddressCommand, logger, timeout);
            if (rr.getResult())
            {
              String comment = "Post processing remove alias for rename event completed successfully.";
              eventsDao.completeRemoveAliasEvent(prov.getEventId(), comment);
              createGeneralFailure(prov, results, removeAliasSuccessFailcode, comment, 6);
            }
            else
            {
              String failureMsg = "Post processing remove alias failed on remove old email address.";
              eventsDao.updateRemoveAliasComment(prov.getEventId(), failureMsg);
              createGeneralFailure(prov, results, removeAliasFailureFailcode, failureMsg, 2);
  
              logger.warning("Remove alias failed, stdout: " + rr.getStdOut());
            }
          }
          else
          {
            String failureMsg = "This account is not enabled in beehive.";
            eventsDao.disableRemoveAliasEvent(prov.getEventId(), failureMsg + "  Status: " + acctStatus);
            createGeneralFailure(prov, results, removeAliasNotEnabledFailcode, failureMsg, 5);
          }
        }
        catch (NoDataFoundException ndfe)
        {
          String failureMsg = "No corresponding row for this account found in beehive.";
          eventsDao.disableRemoveAliasEvent(prov.getEventId(), failureMsg + "  Exception: " + ndfe.getMessage());
          createGeneralFailure(prov, results, removeAliasNoDataFoundFailcode, failureMsg, 5);
        }
        finally
        {
          query.closeQuietly(conn);
        }
      }
      else
      {
        logger.info("Skipping account provisioning event " + evtId + ".  Post processing status is " + prov.getPostProcessingStatus() + ", expected it to be pending");
      }
    }
    else
    {
      logger.severe("Skipping account provisioning event " + evtId + ".  Not found in db, expected 1 row, found: " + liProvEvents.size());
    }
  }

  /*
   * Sets up and connects to the datasource.
   */
  private void deriveDatasourceConnection() throws SQLException
  {
    beehiveDs = DatabaseUtils.getDataSource(props, "bhdb");
    conn = beehiveDs.getConnection();
  }

  /*
   * Creates various objects and executes logic for create event types.
   */
  private void postProcessCreateEvent(AccountProvisioningEvent prov, Results results) throws Exception
  {
    try
    {
      deriveConferenceCommands(prov.getEmail());

      String acctStatus = getBeehiveAcctStatus(prov);
      if (acctStatus == null)
      {
        RemoteService ros = getRemoteService();
        RemoteResult rr = MiscUtils.runRemoteCommand(ros, conferenceSetCommand, logger, timeout);

        if (rr.getResult())
        {
          runAdditionalRemoteCommand(prov, ros, results);
        }
        else if (checkIfPreferenceSetExistsFound(rr))
        {
          runAdditionalRemoteCommand(prov, ros, results);
        }
        else
        {
          String comment = "Post processing for create event failed on add_preference_set.";
          eventsDao.updatePostProcessingComment(prov.getEventId(), comment);
          createGeneralFailure(prov, results, createPrefSetFailFailcode, comment, 2);
        }
      }
      else
      {
        String failureMsg = "This account is not enabled in beehive.";
        eventsDao.updatePostProcessingComment(prov.getEventId(), failureMsg + "  Status: " + acctStatus);
        createGeneralFailure(prov, results, createNotEnabledFailcode, failureMsg, 5);
      }
    }
    catch (NoDataFoundException ndfe)
    {
      saveExceptionToEvent(prov, ndfe, createNoDataFoundFailcode, results);
    }
    finally
    {
      query.closeQuietly(conn);
    }
  }

  /*
   * Execute a select statement which returns the beehive status for this account.
   */
  private String getBeehiveAcctStatus(AccountProvisioningEvent prov)
  {
    String[] values = new String[1];
    values[0] = prov.getEmail().toLowerCase();

    return query.querySingleValue(conn, dbStatusSelect, values, "Lookup Beehive db status", false);
  }

  /*
   * Gets the remote OS task service.
   */
  private RemoteService getRemoteService() throws Exception
  {
    return ((RMIOSTaskProvider)ObjectRegister.getObject("beegroup_rmi_service")).getRemoteOSTask(); 
  }

  /*
   * Save database exception that was thrown to the postprocessing event table and the result object.
   */
  private void saveExceptionToEvent(AccountProvisioningEvent prov, NoDataFoundException ndfe, String failcode, Results results) throws Exception
  {
    String failureMsg = "No corresponding row for this account found in beehive.";
    eventsDao.updatePostProcessingComment(prov.getEventId(), failureMsg + "  Exception: " + ndfe.getMessage());
    createGeneralFailure(prov, results, failcode, failureMsg, 5);
  }

  /*
   * Execute the additional beectl command.
   */
  private void runAdditionalRemoteCommand(AccountProvisioningEvent prov, RemoteService ros, Results results) throws Exception
  {
    RemoteResult rr = MiscUtils.runRemoteCommand(ros, conferencePropertyCommand, logger, timeout);
    if (rr.getResult())
    {
      String comment = "Post processing for create event completed successfully.";
      eventsDao.completeEvent(prov.getEventId(), comment);
      createGeneralFailure(prov, results, createPostProcSuccessFailcode, comment, 6);
    }
    else
    {
      String comment = "Post processing for create event failed on add_preference_property.";
      eventsDao.updatePostProcessingComment(prov.getEventId(), comment);
      createGeneralFailure(prov, results, createPropSetFailFailcode, comment, 2);
    }
  }

  /*
   * Prebuild the conference commands.
   */
  private void deriveConferenceCommands(String email)
  {
    conferenceSetCommand = beectl + " " + setPrefix + BeehiveUtils.quoteArgument(email) + " " + setSuffix;
    conferencePropertyCommand = beectl + " " + propPrefix + BeehiveUtils.quoteArgument(email) + " " + propSuffix;
  }

  /*
   * Prebuild the add proxy command.
   */
  private void deriveAddProxyCommand(String email, String oldEmail)
  {
    String cmd = beectl + " " + addProxyAddressRaw;

    cmd = StringUtils.replaceToken(cmd, Matcher.quoteReplacement(BeehiveUtils.quoteArgument(email.toLowerCase())), "\\$\\{email\\}", 2);
    addProxyAddressCommand = StringUtils.replaceToken(cmd, Matcher.quoteReplacement(BeehiveUtils.quoteArgument(oldEmail.toLowerCase())), "\\$\\{oldemail\\}", 2);
  }

  /*
   * Prebuild the remove proxy command.
   */
  private void deriveRemoveProxyCommand(String email, String oldEmail)
  {
    String cmd = beectl + " " + removeProxyAddressRaw;

    cmd = StringUtils.replaceToken(cmd, Matcher.quoteReplacement(BeehiveUtils.quoteArgument(email.toLowerCase())), "\\$\\{email\\}", 2);
    removeProxyAddressCommand = StringUtils.replaceToken(cmd, Matcher.quoteReplacement(BeehiveUtils.quoteArgument(oldEmail.toLowerCase())), "\\$\\{oldemail\\}", 2);
  }

  /*
   * Check to see if a preference set already exists message appears in the standard out.
   * Returns true if such a message is found.
   */
  private boolean checkIfPreferenceSetExistsFound(RemoteResult rr)
  {
    Vector lines = StringUtils.getDelimitedStringAsVector(rr.getStdOut(), "\n");
    boolean found = false;

    for (int i = 0; i < lines.size(); i++)
    {
      String mesg = (String)lines.get(i);
      if (setAlreadyExistsPattern.matcher(mesg).matches())
        found = true;
    }

    return found;
  }

  /**
   * Get the set command.
   * @return String, conferenceSetCommand.
   */
  String getConferenceSetCommand()
  {
    return conferenceSetCommand;
  }

  /**
   * Get the property command.
   * @return String, conferencePropertyCommand.
   */
  String getConferencePropertyCommand()
  {
    return conferencePropertyCommand;
  }

  /**
   * Get the add proxy command.
   * @return String, addProxyAddressCommand.
   */
  String getAddProxyAddressCommand()
  {
    return addProxyAddressCommand;
  }

  /**
   * Get the remove proxy command.
   * @return String, removeProxyAddressCommand.
   */
  String getRemoveProxyAddressCommand()
  {
    return removeProxyAddressCommand;
  }

  /*
   * Creates various objects and executes logic for rename event types.
   */
  private void postProcessRenameEvent(LDAPConnection conn, AccountProvisioningEvent prov, Results results)
  throws Exception
  {
    try
    {
      String failureMsg = "This account has not yet been renamed in beehive.";
      String email = query.querySingleValue(this.conn, eidSelect, new String[] { prov.getAccountEID() }, "Lookup Beehive email address", false);

      // EID has no return value.
      if (email == null)
      {
        eventsDao.updatePostProcessingComment(prov.getEventId(), "This account has not yet been renamed to: " + prov.getEmail().toLowerCase() + ", the eid references a null value");
        createGeneralFailure(prov, results, renameNotRenamedFailcode, failureMsg, 5);
      }
      // EID references a different email address.
      else if (!email.equalsIgnoreCase(prov.getEmail()))
      {
        eventsDao.updatePostProcessingComment(prov.getEventId(), "This account has not yet been renamed to: " + prov.getEmail().toLowerCase() + ", the eid references: " + email.toLowerCase());
        createGeneralFailure(prov, results, renameNotRenamedFailcode, failureMsg, 5);
      }
      else 
      {
        // Re-member the groups first; only continue if that succeeded.
        if (rememberGroup(conn, prov, results))
        {
          if (!disableProxyCreation)
          {
            deriveAddProxyCommand(prov.getEmail(), prov.getOldEmail());
      
            RemoteResult rr = MiscUtils.runRemoteCommand(getRemoteService(), addProxyAddressCommand, logger, timeout);
            if (rr.getResult())
            {
              String comment = "Post processing for rename event completed successfully.";
              eventsDao.completeRenameEvent(prov.getEventId(), comment, daysToExpireProxy);
              createGeneralFailure(prov, results, renamePostProcSuccessFailcode, comment, 6);
            }
            else
            {
              String addAliasFailureMsg = "Post processing for rename event failed on add old email address.";
              eventsDao.updatePostProcessingComment(prov.getEventId(), addAliasFailureMsg);
              createGeneralFailure(prov, results, renameAddAliasFailFailcode, addAliasFailureMsg, 2);
            }
          }
          else 
          {
            String comment = "Post processing for rename event completed successfully with old email proxy creation skipped.";
            eventsDao.completeRenameEvent(prov.getEventId(), comment, daysToExpireProxy);
            createGeneralFailure(prov, results, renamePostProcSuccessFailcode, comment, 6);

            // No proxy was created, so the remove alias step is disabled.
            eventsDao.disableRemoveAliasEvent(prov.getEventId(), "Post processing remove alias for rename event completed successfully.");
          }
        }
      }
    }
    catch (NoDataFoundException ndfe)
    {
      saveExceptionToEvent(prov, ndfe, renameNoDataFoundFailcode, results);
    }
    finally
    {
      query.closeQuietly(this.conn);
    }
  }

  /*
   * Re-members groups for the renamed account using the group member renamer.
   * Returns false and records a failure if that fails.
   */
  private boolean rememberGroup(LDAPConnection conn, AccountProvisioningEvent prov, Results results) throws Exception 
  {
    try
    {
      renamer.setProperties(props);
      renamer.processRenameAccountEvent(conn, prov);

      return true;
    }
    catch (Exception ex)
    {
      String comment = "Group re-member failed. Exception: " + ex.getMessage();
      eventsDao.updatePostProcessingComment(prov.getEventId(), comment);
      logger.severe(comment);

      createGeneralFailure(prov, results, rememberFailcode, comment, 2);
      return false;
    }
  }

  /*
   * Create a general failure object with the email, event id and post processing count
   * and add it to the results.
   */
  static void createGeneralFailure(AccountProvisioningEvent prov, Results results, String code, String comment, int status) 
  {
    Failure f = new Failure("Post processing after account " + prov.getEventType(), code + ": " + comment, status);
    ArrayList al = new ArrayList();
    al.add(new LabelledText("email", prov.getEmail()));
    al.add(new LabelledText("event", Long.toString(prov.getEventId())));
    al.add(new LabelledText("count", Long.toString(prov.getPostProcessingCount())));
    f.setAdditionalContent(al);

    results.addFailure(f);
  }

  /**
   * A description of this Verifier implementation.
   * 
   * @return String
   *   a description of this Verifier implementation.
   */
  public String getDescription()
  {
    return "Beehive account provisioning post processor";
  }
}
