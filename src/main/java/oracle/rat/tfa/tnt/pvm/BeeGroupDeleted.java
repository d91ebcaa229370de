/*
 * Checks, for an LDAP group entry, whether Beehive shows that group as marked for delete or as
 * gone, and records a failure that describes what it found. The configuration properties supply
 * the fail codes, the lookup query and a suffix. verify appends the suffix to the dn to form the
 * group name, then loads that group's event through BeeGroupModified. Only when an event exists
 * and is older than the threshold does it query the bhdb database. The marked and not-found
 * outcomes also set the group's verified status to validated, and any other value is recorded
 * under the not-marked fail code; the event, threshold and connection fields are overwritten on
 * each call.
 */
package oracle.rat.tfa.tnt.pvm;

import java.sql.Connection;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Logger;

import oracle.rat.tfa.tnt.beehive.BeeGroupEvent;
import oracle.rat.tfa.tnt.beehive.BeeGroupEventsDao;
import oracle.rat.tfa.tnt.beehive.iBeeGroupEventsDao;
import oracle.rat.tfa.tnt.ldap.AttributeRule;
import oracle.rat.tfa.tnt.ldap.ConnectionProvider;
import oracle.rat.tfa.tnt.ldap.DefaultConnectionProvider;
import oracle.rat.tfa.tnt.ldap.Entry;
import oracle.rat.tfa.tnt.ldap.EntryRule;
import oracle.rat.tfa.tnt.ldap.LDAPConnection;
import oracle.rat.tfa.tnt.ldap.LDAPEntry;
import oracle.rat.tfa.tnt.ldap.Results;
import oracle.rat.tfa.tnt.ldap.RuleSet;
import oracle.rat.tfa.tnt.ldap.Verifier;
import oracle.rat.tfa.tnt.util.ConnectionFactory;
import oracle.rat.tfa.tnt.util.JdbcQuery;
import oracle.rat.tfa.tnt.util.MiscUtils;
import oracle.rat.tfa.tnt.util.NoDataFoundException;
import oracle.rat.tfa.tnt.util.TooManyRowsException;
import oracle.rat.tfa.tnt.util.iConnectionFactory;
import oracle.rat.tfa.tnt.util.iQuery;

/**
 * Verifies that a beehive group that should be deleted is marked for delete
 * in Beehive.  If the group is marked for delete or no longer exists in
 * Beehive, its verified status is updated to validated.
 */
public class BeeGroupDeleted implements Verifiable
{
    private String params;
    private String desc;
    private Properties props;
    
    private String eventTypeNotDelete = "";
    
    /**
     * Default DAO, replaceable through setBeeGroupEventsDao. It is passed to
     * BeeGroupModified.loadInitialEventObject and is also used for the verified status updates.
     */
    private iBeeGroupEventsDao eventsDao = new BeeGroupEventsDao();
    /**
     * Set by runVerificationSetUp on every verify call. When it is null, the group is not checked
     * any further.
     */
    private BeeGroupEvent event;
    
    private String eventsNodatafoundFailcode = "";
    private String eventsToomanyrowsFailcode = "";
    private String eventsExceptionFailcode = "";
    private String groupNodatafoundFailcode = "";
    private String groupMarkedForDeleteFailcode = "";
    
    private String groupQuery;
    private Logger logger = Logger.getLogger("oracle.rat.tfa.tnt.pvm.BeeGroupDeleted");
    private long thresholdMinutes;
    private iQuery query = new JdbcQuery();
    private iConnectionFactory connectionFactory = new ConnectionFactory();
    /**
     * Reassigned on each verify call that reaches the database lookup.
     */
    private Connection connection;
    private String groupSuffix;
    private String failCode;
    private ConnectionProvider connProvider = new DefaultConnectionProvider();

    /**
     * Package-private, so only code in this package can replace the provider handed to
     * updateVerifiedStatus.
     */
    void setConnectionProvider(ConnectionProvider connProvider)
    {
        this.connProvider = connProvider;
    }
    
    ConnectionProvider getConnectionProvider()
    {
        return this.connProvider;
    }

    iBeeGroupEventsDao getBeeGroupEventsDao()
    {
        return this.eventsDao;
    }

    iConnectionFactory getConnectionFactory()
    {
        return this.connectionFactory;
    }

    void setConnectionFactory(iConnectionFactory connectionFactory)
    {
        this.connectionFactory = connectionFactory;
    }

    iQuery getQuery()
    {
        return this.query;
    }

    void setQuery(iQuery query)
    {
        this.query = query;
    }

    void setBeeGroupEventsDao(iBeeGroupEventsDao dao)
    {
        this.eventsDao = dao;
    }

    @Override
    public String getPvmparams()
    {
        return this.params;
    }
    
    @Override
    public void setPvmparams(String params)
    {
        this.params = params;
    }

    @Override
    public String getPvmdesc()
    {
        return this.desc;
    }
    
    @Override
    public void setPvmdesc(String description)
    {
        this.desc = description;
    }
    
    @Override
    public Properties getConfigurationProperties()
    {
        return props;
    }
    
    /**
     * Must be called with non-null properties before verify, because every key is read here only
     * once and verify uses the stored fields. A missing key leaves the matching field null, which
     * replaces its empty-string default.
     */
    @Override
    public void setConfigurationProperties(Properties props)
    {
        this.props = props;
        this.eventTypeNotDelete = (String) props.get("beegroup.events.type.not.delete.failcode");
        this.eventsNodatafoundFailcode = (String) props.get("beegroup.events.nodatafound.failcode");
        this.eventsToomanyrowsFailcode = (String) props.get("beegroup.events.toomanyrows.failcode");
        this.eventsExceptionFailcode = (String) props.get("beegroup.events.exception.failcode");
        this.groupQuery = (String) props.get("beegroup.checkdeletedgroup.query");
        this.failCode = (String) props.get("beegroup.checkdeletedgroup.notmarkedfordelete.failcode");
        this.groupSuffix = (String) props.get("beegroup.checkdeletedgroup.suffix");
        this.groupNodatafoundFailcode = (String) props.get("beegroup.checkdeletedgroup.group.nodatafound.failcode");
        this.groupMarkedForDeleteFailcode = (String) props.get("beegroup.checkdeletedgroup.markedfordelete.failcode");
    }
    
    /**
     * See Verifiable.verify
     *
     */
    @Override
    public void verify(LDAPConnection[] connections, 
                       Entry entryArg,
                       Results results, 
                       RuleSet ruleSet,
                       EntryRule rule,
                       AttributeRule attributeRule, 
                       String dn,
                       Verifier verifier,
                       Vector attributeValues) throws Exception
    {
        // If the suffix key was absent, string concatenation appends the literal text null to the
        // dn.
        String groupName = dn + groupSuffix;
        runVerificationSetUp(groupName, results);
        // The null check comes first, so eventOlderThanThreshold never receives a missing event. A
        // recent event skips the database check for this call.
        if((event != null) && (BeeGroupModified.eventOlderThanThreshold(groupName, event, thresholdMinutes, logger)))
        {
            try
            {
                connection = connectionFactory.getPooledConnection(props, "bhdb");
                // The query is bound with the entry's RDN, not the suffixed group name. A single
                // matching row yields its value, while zero or several rows raise the exceptions
                // handled below.
                String markedForDelete = query.querySingleValue(connection, groupQuery, new String[] {LDAPEntry.extractRDN(dn)},
                                                                "Lookup group", false);
                // Comparing from the literal means a null column value goes to the else branch
                // instead of throwing, and a lower-case m also counts as marked.
                if("M".equalsIgnoreCase(markedForDelete))
                {
                    BeeGroupModified.createGeneralFailure(groupName, results, groupMarkedForDeleteFailcode+": " +
                                                          "Group is marked for delete in Beehive", 6);
                    // This runs inside the try, so an exception here is caught by the general
                    // handler and rethrown as IllegalStateException carrying only its message.
                    this.eventsDao.updateVerifiedStatus(connProvider,
                                                        this.props,
                                                        "beegroup",
                                                        groupName.toLowerCase(),
                                                        "validated", 
                                                        null,
                                                        false);
                }
                else
                {
                    // Passes 1 where the marked and missing cases pass 6, and leaves the verified
                    // status unchanged.
                    BeeGroupModified.createGeneralFailure(groupName, results, failCode+": "+
                                                                              "Group is not marked for delete in Beehive", 1);
                }
            }
            catch(TooManyRowsException ex)
            {
                // An exception thrown from this handler is not caught by the general handler
                // below, because sibling catch clauses do not catch each other's exceptions.
                throw new IllegalStateException("Group lookup returned too many rows for " + 
                                                LDAPEntry.extractRDN(dn) + ", " + ex.getMessage());
            }
            catch(NoDataFoundException ex)
            {
                // A group missing from Beehive is treated like one marked for delete: both are
                // recorded with 6 and set to validated.
                BeeGroupModified.createGeneralFailure(groupName, results, groupNodatafoundFailcode+": "+
                                                                              "Group is no longer in Beehive", 6);

                // Unlike the update in the try block, an exception here leaves verify as it is
                // rather than being wrapped.
                this.eventsDao.updateVerifiedStatus(connProvider,
                                                    this.props,
                                                    "beegroup",
                                                    groupName.toLowerCase(),
                                                    "validated", 
                                                    null,
                                                    false);
            }
            catch(Exception ex)
            {
                // Covers any other failure, including one from the connection factory or the first
                // status update. Callers see only an IllegalStateException with the original
                // message.
                throw new IllegalStateException(ex.getMessage());
            }
            
        }
    }
    
    private void runVerificationSetUp(String groupName, Results results) throws Exception
    {
        // Passes the two event kinds and the fail codes read from the properties. The returned
        // event replaces whatever the previous call left.
        this.event = BeeGroupModified.loadInitialEventObject(groupName, results, this.eventsDao, props,
                                                             "DELETE", "MODIFY", eventTypeNotDelete, 
                                                             eventsNodatafoundFailcode, eventsToomanyrowsFailcode, 
                                                             eventsExceptionFailcode, "does not exist", logger);
        // Read on every call, so a change to the properties object is seen on the next verify.
        // 240L is passed with the key as the fallback number of minutes.
        this.thresholdMinutes = MiscUtils.getLongProperty(props, "beegroup.event.modification.threshold.minutes", 240L);
    }
    
    /**
     * See Verifiable.getDescription
     */
    @Override
	public String getDescription()
    {
        return "Check if beehive group is marked for delete";
    }

}
