package oracle.rat.tfa.tnt.pvm;

import framework.remote.RemoteResult;
import framework.remote.RemoteService;
import framework.remote.iRemoteOSTask;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Logger;

import javax.naming.NamingException;

import oracle.rat.tfa.tnt.ldap.DefaultEntryProvider;
import oracle.rat.tfa.tnt.ldap.Entry;
import oracle.rat.tfa.tnt.ldap.EntryProvider;
import oracle.rat.tfa.tnt.ldap.EntryRule;
import oracle.rat.tfa.tnt.ldap.LDAPConnection;
import oracle.rat.tfa.tnt.ldap.LDAPEntry;
import oracle.rat.tfa.tnt.util.BeehiveUtils;
import oracle.rat.tfa.tnt.util.ConnectionFactory;
import oracle.rat.tfa.tnt.util.JdbcQuery;
import oracle.rat.tfa.tnt.util.StringResultSetMapper;
import oracle.rat.tfa.tnt.util.iConnectionFactory;
import oracle.rat.tfa.tnt.util.iQuery;

import org.apache.commons.lang3.StringUtils;

public class CheckPrivilegedSenders implements iCheckPrivilegedSenders
{

  private Properties props;
  private LDAPConnection ldapConnection;

  private Vector ldapPrivilegedSenders = new Vector();
  private Vector bhdbPrivilegedSenders = new Vector();

  private EntryProvider entryProvider = new DefaultEntryProvider();

  private Logger logger = Logger.getLogger("oracle.rat.tfa.tnt.pvm.CheckPrivilegedSenders");

  private iQuery query = new JdbcQuery();
  private iConnectionFactory dbConnectionFactory = new ConnectionFactory();

  private ArrayList beectlCommands;

  private String suffixProperty = "beehive.console.ListGroup.name.suffix";
  private String beectlProperty = "beehive.console.beectl";
  private String addAccessTypesProperty = "beegroup.privilegedsender.add.access_types";
  private String addAllUsersAccessTypesProperty = "beegroup.all_users.add.access_types";
  private String removeAllUsersAccessTypesProperty = "beegroup.all_users.remove.access_types";
  private String allUsersEIDProperty = "beegroup.all_users.eid";

  private String suffixStr;
  private String beectlStr;
  private String addAccessTypesStr;
  private String addAllUsersAccessTypesStr;
  private String removeAllUsersAccessTypesStr;
  private String allUsersEIDStr;

  private String groupName;

  private CheckPrivilegedSendersResult[] results = new CheckPrivilegedSendersResult[0];

  /**
   * @return the dbConnectionFactory
   */
  iConnectionFactory getConnectionFactory()
  {
    return dbConnectionFactory;
  }

  /**
   * @param dbConnectionFactory the dbConnectionFactory to set
   */
  void setConnectionFactory(iConnectionFactory dbConnectionFactory)
  {
    this.dbConnectionFactory = dbConnectionFactory;
  }

  /**
   * @return the query
   */
  iQuery getQuery()
  {
    return query;
  }

  /**
   * @param query the query to set
   */
  void setQuery(iQuery query)
  {
    this.query = query;
  }

  /**
   * @return the entryProvider
   */
  EntryProvider getEntryProvider()
  {
    return entryProvider;
  }

  /**
   * @param entryProvider the entryProvider to set
   */
  void setEntryProvider(EntryProvider entryProvider)
  {
    this.entryProvider = entryProvider;
  }

  /**
   * @param props the props to set
   */
  @Override
  public void setProperties(Properties props)
  {
    this.props = props;
  }

  /**
   * @return the props
   */
  @Override
  public Properties getProperties()
  {
    return props;
  }

  /**
   * @param ldapConnection the ldapConnection to set
   */
  @Override
  public void setLDAPConnection(LDAPConnection ldapConnection)
  {
    this.ldapConnection = ldapConnection;
  }

  /**
   * @return the ldapConnection
   */
  @Override
  public LDAPConnection getLDAPConnection()
  {
    return ldapConnection;
  }

  /**
   * Check privileged senders.
   */
  @Override
  public boolean checkSenders(RemoteService remote, 
                              int ostasktimeout, 
                              Entry entry)
    throws Exception
  {
    // First determine the group name
    setUp(entry);
    // Determine privileged senders from ldap
    retrievePrivilegedSendersFromLDAP(entry);
    // Determine privileged senders from db
    retrievePrivilegedSendersFromBeehive(entry);
    // Derive beectl commands
    deriveBeectlCommands(entry);
    // Run beectl commands
    return runBeectlCommands(remote, ostasktimeout);
  }

  /**
   * Setup.
   */
  private void setUp(Entry entry)
  {
    groupName = entry.getDN().substring(3, entry.getDN().indexOf(","));
    logger.fine("Checking privileged senders for group: " + groupName);
    this.suffixStr = (String) props.get(this.suffixProperty);
    this.beectlStr = (String) props.get(this.beectlProperty);
    this.addAccessTypesStr = (String) props.get(this.addAccessTypesProperty);
    this.addAllUsersAccessTypesStr = (String) props.get(this.addAllUsersAccessTypesProperty);
    this.removeAllUsersAccessTypesStr = (String) props.get(this.removeAllUsersAccessTypesProperty);
    this.allUsersEIDStr = (String) props.get(this.allUsersEIDProperty);
  }

  /**
   * Derives the beectl commands that need to be run to modify the group.
   */
  private void deriveBeectlCommands(Entry entry)
  {
    this.beectlCommands = new ArrayList();
    // Privileged senders to be removed
    deriveRemovePrivilegeCommands();
    // Privileged senders to be granted access
    deriveAddPrivilegeCommands();
    // All users entry, depending on whether the group is restricted
    deriveAllUserCommands((LDAPEntry) entry);
  }

  /**
   * Runs the beectl commands.
   */
  private boolean runBeectlCommands(RemoteService remote, int ostasktimeout)
    throws Exception
  {
    boolean success = true;
    // Run any commands needed
    results = new CheckPrivilegedSendersResult[beectlCommands.size()];
    for (int i = 0; i < beectlCommands.size(); i++)
    {
      String command = (String) beectlCommands.get(i);
      logger.info("Using " + remote.getRemoteHostname() + " to run: " + command);
      RemoteResult result = ((iRemoteOSTask) remote.getRemoteObject()).runCommand(ostasktimeout, command, null);
      results[i] = new CheckPrivilegedSendersResult(remote.getRemoteHostname(), command, result);
      if (!result.getResult())
      {
        if (checkForAcceptableFailure(result.getStdOut(), command))
        { logger.info("beectl command failure ignored, user not in group after all"); }
        else
        {
          logger.warning("beectl command failed on " + remote.getRemoteHostname() + ", standard out: " + result.getStdOut());
          success = false;
        }
      }
    }
    return success;
  }

  /**
   * Checks to see if the stdout messages show a failure that can be ignored.
   */
  private boolean checkForAcceptableFailure(String stdout, String command)
  {
    // Item cannot be deleted because user is not already been added
    if (command.indexOf("delete_local_ace") > -1)
    {
      // get recipient id as the quoted last value, unquoted
      String quotedRecipientId = command.substring(command.lastIndexOf(" --accessor ") + " --accessor ".length());
      String recipientId = quotedRecipientId.substring(1, quotedRecipientId.length() - 1).replace("'\\''", "'");
      String expectedAcceptableMessage = "Invalid object-id for \"accessor\". There is no entity with object-id \"" + recipientId + "\".";
      String[] messages = StringUtils.split(stdout, oracle.rat.tfa.tnt.util.StringUtils.NEW_LINE);
      if (messages != null)
      {
        for (int i = 0; i < messages.length; i++)
        {
          // Check if starts with
          if (messages[i].startsWith(expectedAcceptableMessage))
          {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Derive commands to remove privileges.
   */
  private void deriveRemovePrivilegeCommands()
  {
    for (String user : (Collection<String>) getBeehivePrivilegedSendersToRemove())
    { beectlCommands.add(this.beectlStr + " delete_local_ace --entity " + BeehiveUtils.quoteArgument("grup=" + this.groupName + this.suffixStr) + " --accessor " + BeehiveUtils.quoteArgument("user=" + user)); }
  }

  /**
   * Derive commands to add privileges.
   */
  private void deriveAddPrivilegeCommands()
  {
    for (String user : (Collection<String>) getBeehivePrivilegedSendersToAdd())
    { beectlCommands.add(this.beectlStr + " modify_local_ace --entity " + BeehiveUtils.quoteArgument("grup=" + this.groupName + this.suffixStr) + " --accessor " + BeehiveUtils.quoteArgument("user=" + user) + " --access_types " + this.addAccessTypesStr); }
  }

  /**
   * Derive commands to set privileges for all users.
   */
  private void deriveAllUserCommands(LDAPEntry entry)
  {
    if ("restricted".equalsIgnoreCase(entry.getFirstAttributeValue("businesscategory")))
    { beectlCommands.add(this.beectlStr + " modify_local_ace --entity " + BeehiveUtils.quoteArgument("grup=" + this.groupName + this.suffixStr) + " --accessor " + this.allUsersEIDStr + " --access_types " + this.removeAllUsersAccessTypesStr); }
    else
    { beectlCommands.add(this.beectlStr + " modify_local_ace --entity " + BeehiveUtils.quoteArgument("grup=" + this.groupName + this.suffixStr) + " --accessor " + this.allUsersEIDStr + " --access_types " + this.addAllUsersAccessTypesStr); }
  }

  /**
   * Retrieves a list of privileged senders for the specified group from beehive DB.
   */
  private void retrievePrivilegedSendersFromBeehive(Entry entry)
    throws SQLException
  {
    List records = query.query(dbConnectionFactory.getPooledConnection(props, "bhdb"),
                               (String) props.get("beegroup.privilegedsenders.query"),
                               new String[]
      {
        groupName
      },
                               "Lookup privileged senders",
                               new StringResultSetMapper(),
                               false);
    for (int i = 0; i < records.size(); i++)
    {
      String user = (String) ((ArrayList) records.get(i)).get(0);
      this.bhdbPrivilegedSenders.add(user);
      logger.fine("BHDB privileged sender: " + user);
    }
  }

  /**
   * Retrieves a list of privileged senders for the specified group from ldap.
   */
  private void retrievePrivilegedSendersFromLDAP(Entry entry)
    throws NamingException
  {
    Vector dns = entry.getAttributeValues("orclgroupmanager");
    if (dns != null)
    {
      EntryRule minimumMailRule = new EntryRule();
      minimumMailRule.setDescription("base entry");
      minimumMailRule.setAttributelist("mail,orclisenabled,orclstatus,orclbeehiveuserstatus");
      for (int i = 0; i < dns.size(); i++)
      {
        // Lookup email address for managers
        LDAPEntry managerEntry = entryProvider.findEntry(this.ldapConnection,
                                                         minimumMailRule,
                                                         (String) dns.get(i),
                                                         "mail entry");
        String email = managerEntry.getFirstAttributeValue("mail");

        // Only active accounts are privileged senders
        String enabled = managerEntry.getFirstAttributeValue("orclisenabled");
        String status = managerEntry.getFirstAttributeValue("orclstatus");
        String activity = managerEntry.getFirstAttributeValue("orclbeehiveuserstatus");

        if (("true".equalsIgnoreCase(enabled)) && ("active".equalsIgnoreCase(status)) && ("true".equalsIgnoreCase(activity)))
        {
          this.ldapPrivilegedSenders.add(email);
          logger.fine("LDAP privileged sender: " + email);
        }
        else
        {
          logger.fine("Ignoring LDAP privileged sender, account is not active: " + email);
        }
      }
    }
  }

  /**
   * Returns a collection of LDAP privileged sender email addresses.
   * 
   * @return Collection
   */
  public Collection getLDAPPrivilegedSenders()
  {
    return this.ldapPrivilegedSenders;
  }

  /**
   * Returns a collection of email addresses who are currently privileged senders for
   * a particular group.
   * 
   * @return Collection
   */
  public Collection getBeehivePrivilegedSenders()
  {
    return this.bhdbPrivilegedSenders;
  }

  /**
   * Based on an LDAP list of privileged senders and the Beehive list of
   * privileged senders, returns a list of who has to be added.
   * 
   * @return Collection
   */
  public Collection getBeehivePrivilegedSendersToAdd()
  {
    HashSet append = new HashSet(this.ldapPrivilegedSenders);
    append.removeAll(this.bhdbPrivilegedSenders);
    return append;
  }

  /**
   * Based on an LDAP list of privileged senders and the Beehive list of
   * privileged senders, returns a list of who has to be removed.
   * 
   * @return Collection
   */
  public Collection getBeehivePrivilegedSendersToRemove()
  {
    HashSet remove = new HashSet(this.bhdbPrivilegedSenders);
    remove.removeAll(this.ldapPrivilegedSenders);
    return remove;
  }

  @Override
  public CheckPrivilegedSendersResult[] getResults()
  {
    return results;
  }

  public ArrayList getBeehivePrivilegedSenderCommands()
  {
    return beectlCommands;
  }

}
