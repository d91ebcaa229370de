/*
 * Processes one Beehive quota request, identified by its id, and records the outcome in the
 * verifier's Results. verify loads the request through the DAO, then runs a beectl quota command
 * on a remote host taken from the object register. On success it marks the request processed and
 * emails the requester. If the workspace is reported missing, it records a warning and marks the
 * request failed; any other failure is recorded along with the command output.
 * setConfigurationProperties must run before verify, because verify reads props and the cached
 * codes, timeout and beectl settings.
 */
package oracle.rat.tfa.tnt.pvm;

import framework.FileUtils;
import framework.ObjectRegister;
import framework.RMIOSTaskProvider;
import framework.remote.RemoteResult;
import framework.remote.RemoteService;
import framework.remote.iRemoteOSTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Logger;

import oracle.rat.tfa.tnt.LabelledText;
import oracle.rat.tfa.tnt.beehive.QuotaRequest;
import oracle.rat.tfa.tnt.beehive.QuotaRequestsDao;
import oracle.rat.tfa.tnt.beehive.iQuotaRequestsDao;
import oracle.rat.tfa.tnt.email.Emailer;
import oracle.rat.tfa.tnt.email.iEmailer;
import oracle.rat.tfa.tnt.ldap.AttributeRule;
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
 * Process changes to Beehive quota request table.  Currently all this module
 * does is modify the workspace quota using beectl to the requested amount.
 */
public class BeehiveQuotaProcessor implements Verifiable
{
  /**
   * Package-private setEmailer can swap this default sender for another iEmailer implementation.
   */
  private iEmailer emailer = new Emailer();
  private Logger logger = Logger.getLogger("oracle.rat.tfa.tnt.pvm.BeehiveQuotaProcessor");
  private String pvmParams;
  private String pvmDesc;
  private Properties props;
  /**
   * The default DAO can be replaced through setQuotaRequestsDao, but verify still overwrites its
   * data source on every call.
   */
  private iQuotaRequestsDao dao = new QuotaRequestsDao();
  /**
   * These fail codes are cached from props and placed before a colon at the start of each Failure
   * message verify records.
   */
  private String requestNodatafoundFailcode;
  private String requestSuccessFailcode;
  private String requestProcessedFailcode;
  private String requestFailureFailcode;
  private String requestDeletedFailcode;
  /**
   * Passed unchanged as the first argument of the remote runCommand call.
   */
  private int timeout;
  private String beectl;
  private String emailSubject;
  private String emailPrefix;
  private String emailSuffix;
  private String mailhost;
  private String smtpport;
  private String modifyTeamNameSuffix;
  /**
   * When true, runRemoteCommand passes null instead of the request's workspace identifier.
   */
  private boolean disableIdentifier;

  /**
   * @param dao the dao to set
   */
  void setQuotaRequestsDao(iQuotaRequestsDao dao)
  {
    this.dao = dao;
  }

  /**
   * @return the timeout
   */
  int getTimeout()
  { return timeout; }

  /**
   * @return the dao
   */
  iQuotaRequestsDao getQuotaRequestsDao()
  {
    return dao;
  }

  /**
   * @return the pvmParams
   */
  @Override
  public String getPvmparams()
  {
    return pvmParams;
  }

  /**
   * @param pvmparams the pvmParams to set
   */
  @Override
  public void setPvmparams(String pvmparams)
  {
    this.pvmParams = pvmparams;
  }

  /**
   * @return the pvmDesc
   */
  @Override
  public String getPvmdesc()
  {
    return pvmDesc;
  }

  /**
   * @param pvmdesc the pvmDesc to set
   */
  @Override
  public void setPvmdesc(String pvmdesc)
  {
    this.pvmDesc = pvmdesc;
  }

  /**
   * @return the props
   */
  @Override
  public Properties getConfigurationProperties()
  {
    return props;
  }

  /**
   * @param props the props to set
   */
  @Override
  public void setConfigurationProperties(Properties props)
  {
    this.props = props;
    // Each value is read once here, so later edits to the same Properties object only take effect
    // if this setter is called again.
    requestNodatafoundFailcode = (String) props.get("beehive.quota.requests.nodatafound.failcode");
    requestSuccessFailcode = (String) props.get("beehive.quota.requests.success.failcode");
    requestFailureFailcode = (String) props.get("beehive.quota.requests.failure.failcode");
    requestProcessedFailcode = (String) props.get("beehive.quota.requests.processed.failcode");
    requestDeletedFailcode = (String) props.get("beehive.quota.requests.deleted.failcode");
    emailSubject = (String) props.get("beehive.quota.processed.email.subject");
    emailPrefix = (String) props.get("beehive.quota.processed.email.prefix");
    emailSuffix = (String) props.get("beehive.quota.processed.email.suffix");
    mailhost = (String) props.get("mail.host");
    smtpport = (String) props.get("mail.smtp.port");
    // Integer.parseInt throws NumberFormatException when this property is missing or not numeric,
    // so a bad timeout fails here rather than in verify.
    timeout = Integer.parseInt((String) props.get("beehive.console.ostasktimeout"));
    this.beectl = (String) props.get("beehive.console.beectl");
    this.modifyTeamNameSuffix = (String) props.get("beehive.console.ModifyTeamWorkspace.namesuffix");
    // Defaults to false when the property is absent.
    this.disableIdentifier = MiscUtils.getBooleanProperty(props, "beehive.quota.disable.workspace.identifier.usage", false);

  }

  /** 
   * Processes the quota request identified by the given request id.
   * 
   */
  @Override
  public void verify(LDAPConnection conn[],
                     Entry entry,
                     Results results,
                     RuleSet ruleset,
                     EntryRule rule,
                     AttributeRule attribute,
                     String requestId,
                     Verifier parent,
                     Vector attributeValues)
    throws Exception
  {
    // The data source is resolved from props under "batch.verifier" on every call, so props must
    // already be set.
    dao.setDataSource(DatabaseUtils.getDataSource(props, "batch.verifier"));
    // A non-numeric requestId throws NumberFormatException here and propagates out of verify
    // before anything is recorded.
    long reqid = Long.valueOf(requestId).longValue();
    List<QuotaRequest> requests = dao.getRequest(reqid);
    // Only exactly one matching row is processed; zero rows or several rows both fall through to
    // the not-found failure.
    if (requests.size() == 1)
    {
      QuotaRequest req = requests.get(0);
      RemoteResult result = runRemoteCommand(req);
      if (result.getResult())
      {
        // A successful update is still recorded as a Failure entry, with type 6 and the request
        // details attached.
        createSuccessFailure(requestId, results, requestSuccessFailcode + ": Quota successfully updated", 6, req);

        // Not essential, record a warning if the request could not be marked processed
        if (dao.requestProcessed(reqid) != 1)
        { createGeneralFailure(requestId, results, requestProcessedFailcode + ": Request could not be updated as processed", 5); }

        // Not essential for processing
        emailer.sendMessage(mailhost, smtpport, emailSubject, generateEmailContent(req), "text/html; charset=utf-8", req.getRequesterEmail(), req.getRequesterEmail(), null, null);
      }
      // If the workspace does not exist anymore, mark the request failed and record a warning
      else if (searchOutputForWorkspaceNotFoundMessage(result))
      {
        createTaskDeletedWarning(requestId, results, requestDeletedFailcode + ": Quota unable to be updated, workspace does not exist", req);
        // The warning is recorded before the request is marked failed, and the requestFailed
        // return value is not checked.
        dao.requestFailed(reqid);
      }
      // If anything else goes wrong record a failure
      else
      { createTaskFailure(requestId, results, requestFailureFailcode + ": Request could not be processed", 1, result); }

    }
    // If the request does not exist or multiples exist, record a failure
    else
    { createGeneralFailure(requestId, results, requestNodatafoundFailcode + ": Request not found in repository", 5); }
  }

  /**
   * @return the emailer
   */
  iEmailer getEmailer()
  {
    return emailer;
  }

  /**
   * @param emailer the emailer to set
   */
  void setEmailer(iEmailer emailer)
  {
    this.emailer = emailer;
  }

  /** 
   * Run through the stdout looking for a line starting with the message
   * ' Invalid object-id for "workspace". There is no entity with object-id'.
   */
  private boolean searchOutputForWorkspaceNotFoundMessage(RemoteResult result)
  {
    boolean found = false;
    // Stdout is split on the local platform's line separator. A line must begin with exactly this
    // text, and found stays true once any line matches.
    Vector<String> output = StringUtils.getDelimitedStringAsVector(result.getStdOut(), System.getProperty("line.separator"));
    for (int i = 0; i < output.size(); i++)
    {
      if (output.get(i).startsWith("Invalid object-id for \"workspace\". There is no entity with object-id"))
      {
        found = true;
      }
    }
    return found;
  }

  /**
   * Run the remote command to adjust quota.
   */
  private RemoteResult runRemoteCommand(QuotaRequest req)
    throws Exception
  {
    // The RMI provider is looked up by key on each call; a missing or differently typed register
    // entry makes this line throw.
    RemoteService remote = ((RMIOSTaskProvider) ObjectRegister.getObject("beegroup_rmi_service")).getRemoteOSTask();
    logger.info("Using " + remote.getRemoteHostname() + " to increase quota for " + req.getWorkspaceName());
    iRemoteOSTask task = (iRemoteOSTask) remote.getRemoteObject();
    // The identifier is sent alongside the workspace name unless disableIdentifier is set.
    String workspaceName = req.getWorkspaceIdentifier();
    if (disableIdentifier)
    {
      workspaceName = null;
    }
    // Argument order matters: beectl path, workspace name, null, approved quota, a flag that is
    // true for any workspace type other than "team" (ignoring case), team name suffix, then
    // identifier. The trailing runCommand arguments are null, null and the requester's email.
    RemoteResult result = task.runCommand(timeout,
                                          BeehiveUtils.deriveQuotaCommandArguments(
                                          beectl,
                                          req.getWorkspaceName(),
                                          null,
                                          req.getQuotaApprovedFormatted(),
                                          !"team".equalsIgnoreCase(req.getWorkspaceType()),
                                          modifyTeamNameSuffix,
                                          workspaceName),
                                          null,
                                          null,
                                          req.getRequesterEmail());
    return result;
  }

  @Override
  public String getDescription()
  {
    // Fixed text returned by the Verifiable interface method.
    return "Process automated Beehive quota change";
  }

  /**
   * Create a general failure.
   */
  static void createGeneralFailure(String recordid,
                                   Results results,
                                   String message,
                                   int type)
  {    
    // Every helper uses the title "Automated quota update" and puts the request id as the first
    // labelled item of the additional content.
    Failure failure = new Failure("Automated quota update", message, type);
    ArrayList params = new ArrayList();
    params.add(new LabelledText("request", recordid));
    failure.setAdditionalContent(params);
    results.addFailure(failure);
  }

  /**
   * Create failure for a task error.
   */
  static void createTaskFailure(String recordid,
                                Results results,
                                String message,
                                int type,
                                RemoteResult result)
  {
    Failure failure = new Failure("Automated quota update", message, type);
    ArrayList params = new ArrayList();
    params.add(new LabelledText("request", recordid));
    params.add(new LabelledText("stdout", result.getStdOut()));
    // stdout is always attached, while stderr is added only when StringUtils.hasValue accepts it.
    if (StringUtils.hasValue(result.getStdErr()))
    { params.add(new LabelledText("stderr", result.getStdErr())); }
    failure.setAdditionalContent(params);
    results.addFailure(failure);
  }

  /**
   * Create warning for a workspace that no longer exists.
   */
  static void createTaskDeletedWarning(String recordid,
                                       Results results,
                                       String message,
                                       QuotaRequest req)
  {
    // The type is fixed at 5, and the attached "beehive" entry repeats the prefix that
    // searchOutputForWorkspaceNotFoundMessage matched.
    Failure failure = new Failure("Automated quota update", message, 5);
    ArrayList params = new ArrayList();
    params.add(new LabelledText("request", recordid));
    params.add(new LabelledText("email", req.getRequesterEmail()));
    params.add(new LabelledText("workspace", req.getWorkspaceName()));
    params.add(new LabelledText("beehive", "Invalid object-id for \"workspace\". There is no entity with object-id"));
    failure.setAdditionalContent(params);
    results.addFailure(failure);
  }

  /**
   * Create failure to notify of successful update.
   */
  static void createSuccessFailure(String recordid,
                                   Results results,
                                   String message,
                                   int type,
                                   QuotaRequest req)
  {
    Failure failure = new Failure("Automated quota update", message, type);
    ArrayList params = new ArrayList();
    params.add(new LabelledText("request", recordid));
    params.add(new LabelledText("email", req.getRequesterEmail()));
    params.add(new LabelledText("workspace", req.getWorkspaceName()));
    // Uses the same formatted approved quota that was passed to the beectl command.
    params.add(new LabelledText("quota", req.getQuotaApprovedFormatted()));
    failure.setAdditionalContent(params);
    results.addFailure(failure);
  }

  /**
   * Build the email content for a processed request.
   */
  private String generateEmailContent(QuotaRequest ref)
  {
    // Mutates the request so that the status shown by renderHTML reads "processed".
    ref.setRequestStatus("processed");
    // emailPrefix and emailSuffix are file paths whose contents wrap the rendered request, and a
    // newline is added after the prefix.
    String content = FileUtils.fileToString(emailPrefix) + "\n";
    content = content + ref.renderHTML() + FileUtils.fileToString(emailSuffix);
    content = content + generateEmailSource();
    return content;
  }

  /**
   * Builds an HTML comment block that is appended after the suffix, so mail clients do not display
   * it.
   */
  public static String generateEmailSource()
  {
    String content = "<!--\n\nEmail source\n";
    content = content + "------------------\n";
    content = content + "Generated by: Product Development I.T. web tools, version: 4.85 (14-Oct-2013)\n";
    content = content + "Located on: webtools.example:7777/webtools/UserStatus.jsp\n";
    content = content + "Contact: alex.sample\n-->";
    return content;
  }

}
