/*
 * Checks one attribute of a directory entry against the settings configured on this rule through
 * its string setters, and records each problem as a Failure in a Results object. verify is the
 * entry point: it counts the test, lets the subrules in checkRules decide whether to go on, then
 * runs the single-value, positive-integer, match-first, not-match-first, reference and
 * pluggable-verifier tests in that order. The rule id, match patterns and case flag live in the
 * delegated CheckRule held in check, so the getters and setters for them read and write that
 * object. The reference test picks a connection, either a new one to the configured server or the
 * first one supplied. It then either searches with a filter built from the attribute value or
 * builds a DN from it, and verifies each entry it finds against another EntryRule from the
 * RuleSet. The verifier and its preparer are created by reflection on every verify call and kept
 * in fields.
 */
package oracle.rat.tfa.tnt.ldap;

import framework.ObjectRegister;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Vector;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import oracle.rat.tfa.tnt.HashCounter;
import oracle.rat.tfa.tnt.PlainText;
import oracle.rat.tfa.tnt.pvm.Preparer;
import oracle.rat.tfa.tnt.pvm.SimpleCache;
import oracle.rat.tfa.tnt.pvm.Verifiable;
import oracle.rat.tfa.tnt.util.MiscUtils;
import oracle.rat.tfa.tnt.util.StringUtils;

/**
 * Fields are filled from configuration through the setters. The limit setters and setSearchscope
 * take strings and keep the current value when the input is unusable.
 */
public class AttributeRule
{
    /**
     * Label passed to every Failure built by this class.
     */
    public static final String VALUE_LABEL = "value";
    public static final String DETAILS_LABEL = "details";
    /**
     * MessageFormat pattern where {0} is the server; the exception text is appended after
     * formatting.
     */
    public static final String ERROR_SERVER_CONNECT =  "Unable to connect to ldap server {0}, error: ";
    public static final String NO_VALUE_TEXT = "Entry has NO VALUE for this REQUIRED attribute";
    public static final String MULTIPLE_VALUE_TEXT = "Entry has MULTIPLE VALUES for this SINGLE VALUE attribute";
    public static final String MISSING_ENTRY = " not found on ";
    public static final String PVM_LOAD_ERROR = "Unable to load pvm, error: ";
    public static final String PREPARER_LOAD_ERROR = "Unable to load pvmpreparer, error: ";
    public static final String PREPARER_RUN_ERROR = "Unable to run pvmpreparer, error: ";
    public static final String PVM_RUN_ERROR = "Unable to verify using pvm, error: ";
    public static final String MISSING_SEARCHBASE = "Error, attribute rule {0} includes filter details, but no searchbase.";
    public static final String MISSING_FILTER = "Error, attribute rule {0} includes searchbase, but no filterprefix, filtersuffix or filtertoken.";
    /**
     * Arguments are base, filter, found count and required count, all passed as strings.
     */
    public static final String MATCH_FOUND_COUNT = "Error, search of base {0} with filter of {1} returned {2} matching entries, required {3} matching entries.";
    public static final String MATCH_NAMING_ERROR = "Error, search of base {0} with filter of {1} returned: ";
    public static final String NESTED_FIND_ERROR = "Error, error for dn {0}, originally returned by search of base {1} with filter of {2}, error: ";
    
    /**
     * deriveLevel maps configured names to these codes and deriveLevelDescription maps them back
     * to names.
     */
    public static final int ABORT_LEVEL = 0;
    public static final int SEVERE_LEVEL = 1;
    public static final int ERROR_LEVEL = 2;
    public static final int GOVERNANCE_LEVEL = 3;
    public static final int CONSISTENCY_LEVEL = 4;
    public static final int WARNING_LEVEL = 5;
    public static final int INFO_LEVEL = 6; 
    public static final int UNKNOWN_LEVEL = 7;
    public static final int IGNORE_LEVEL = 8;
    
    private String datatype;
    private String references;
    private String verifier;
    private String ruleDesc;
    private String failDesc;
    private String pvmClassName;
    private String pvmDesc;
    private String pvmParams;
    private String pvmPreparer;
    private String server;
    private String filterPrefix;
    private String filterSuffix;
    private String filterToken;
    private String warning;
    /**
     * Default scope; setSearchscope passes this value to MiscUtils.getScopeInteger as its
     * fallback.
     */
    private int searchScope = SearchControls.ONELEVEL_SCOPE;
    private String searchBase;
    private String searchCache;
    /**
     * Counter of matches keyed by filter token value. When loadSearchCache sets it, the reference
     * test reads counts from it instead of searching.
     */
    private HashCounter ldapCache;
    private String prefix;
    private String suffix;
    /**
     * setLevel keeps level and levelString in step; both defaults name the error level.
     */
    private int level = ERROR_LEVEL;
    private String levelString = "error";
    private boolean required = false;
    private boolean singleValue = false;
    /**
     * Passed unchanged to the search provider together with searchTimeLimit.
     */
    private int searchCountLimit = 0;
    private int  searchTimeLimit = 0;
    /**
     * -1 means the found count is not compared; the setter accepts only non-negative values, so
     * once set it cannot return to -1.
     */
    private int  searchFoundLimit = -1;
    /**
     * When true, each live search hit is fetched and verified against the referenced entry rule.
     */
    private boolean verifyMatchingEntries = false;
    /**
     * Replaced by a new instance on each verify call that reaches the verifier test.
     */
    private Verifiable pvm;
    private Preparer preparer;
    private CheckRule check = new CheckRule();
    private EntryProvider entryProvider = new DefaultEntryProvider();
    private SearchProvider searchProvider = new DefaultSearchProvider();
    private ConnectionProvider connectProvider = new DefaultConnectionProvider();
    /**
     * Subrules added through addRule; CheckRule.runChecks evaluates them before any main check.
     */
    private ArrayList checkRules = new ArrayList();
    
    public AttributeRule()
    {
        // Lets the delegate CheckRule refer back to this rule.
        check.setParentRule(this);
    }
    
    public void setWarning(String string)
    {
        warning = string;
    }
    
    public String getWarning()
    {
        return warning;
    }
    
    public String getSearchcountlimit()
    {
        return "" + searchCountLimit;
    }
    
    public String getSearchfoundlimit()
    {
        return "" + searchFoundLimit;
    }
    
    public String getSearchtimelimit()
    {
        return "" + searchTimeLimit;
    }
    
    public void setSearchbase(String string)
    {
        searchBase = string;
    }
    
    public String getSearchbase()
    {
        return searchBase;
    }
    
    public void setSearchcache(String string)
    {
        searchCache = string;
    }
    
    public String getSearchcache()
    {
        return searchCache;
    }
    
    public void setFilterprefix(String string)
    {
        filterPrefix = string;
    }
    
    public String getFilterprefix()
    {
        return filterPrefix;
    }
    
    public void setFiltersuffix(String string)
    {
        filterSuffix = string;
    }
    
    public String getFiltersuffix()
    {
        return filterSuffix;
    }

    public void setFiltertoken(String string)
    {
        filterToken = string;
    }
    
    public String getFiltertoken()
    {
        return filterToken;
    }
    
    public void setSearchscope(String string)
    {
        searchScope = MiscUtils.getScopeInteger(string, searchScope);
    }
    
    /**
     * Example: "25" sets 25, while "-3", "abc" or an empty string leave the limit unchanged; the
     * parse runs twice because its result is not kept.
     */
    public void setSearchcountlimit(String string)
    {
        if (extractNewLimit(string) > -1)
        {
            searchCountLimit = extractNewLimit(string);
        }
    }
    
    public void setSearchtimelimit(String string)
    {
        if (extractNewLimit(string) > -1)
        {
            searchTimeLimit = extractNewLimit(string);
        }
    }
    
    /**
     * Returns the parsed value when it is zero or more, and -1 for empty, non-numeric or negative
     * input, so -1 doubles as "no new limit".
     */
    private int extractNewLimit(String string)
    {
        int limit = -1;
    
        if (StringUtils.hasValue(string))
        {
            try
            {
                limit = Integer.parseInt(string);
            
                // A negative number falls through to the final return of -1.
                if (limit > -1)
                {
                    return limit;
                }
            }
            catch (NumberFormatException e)
            {
                return -1;
            }
        }
        return -1;
    }
    
    public void setSearchfoundlimit(String string)
    {
        if (extractNewLimit(string) > -1)
        {
            searchFoundLimit = extractNewLimit(string);
        }
    }
    
    public String getSearchscope()
    {
        return "" + searchScope;
    }

    /**
     * Package-level hooks that replace the default providers used for the reference lookups and
     * searches.
     */
    void setEntryProvider(EntryProvider impl)
    {
        entryProvider = impl;
    }
    
    void setSearchProvider(SearchProvider impl)
    {
        searchProvider = impl;
    }
    
    void setConnectionProvider(ConnectionProvider impl)
    {
        connectProvider = impl;
    }
    
    /**
     * The id is stored on check and also names the attribute whose values verify reads.
     */
    public void setId(String string)
    {
        check.setId(string);
    }
    
    public void setServer(String string)
    {
        server = string;
    }
    
    public String getServer()
    {
        return server;
    }

    public void setPvmparams(String string)
    {
        pvmParams = string;
    }
    
    public String getPvmparams()
    {
        return pvmParams;
    }
    
    public void setPvmdesc(String string)
    {
        pvmDesc = string;
    }
    
    public String getPvmdesc()
    {
        return pvmDesc;
    }

    public void setPvmpreparer(String string)
    {
        pvmPreparer = string;
    }
    
    public String getPvmpreparer()
    {
        return pvmPreparer;
    }
    
    /**
     * Example: "Warning" starts with "warn" and gives 5 and "warn"; "errors" matches nothing and
     * gives UNKNOWN_LEVEL with "unknown".
     */
    public void setLevel(String string)
    {
        level = deriveLevel(string);
        levelString = deriveLevelDescription(level);
    }
    
    ArrayList getCheckRules()
    {
        return checkRules;
    }

    /**
     * Sets the parent before storing, so every subrule refers to this rule; subrules are kept in
     * insertion order.
     */
    public void addRule(CheckRule rule)
    {
        rule.setParentRule(this);
        checkRules.add(rule);
    }
    
    /**
     * UNKNOWN_LEVEL has no case of its own and, like any other unlisted number, falls to the
     * default "unknown".
     */
    public static String deriveLevelDescription(int level)
    {
        String string = null;
        switch (level)
        {
            case ABORT_LEVEL:
                string = "abort";
                break;
            case SEVERE_LEVEL:
                string = "severe";
                break;
            case ERROR_LEVEL:
                string = "error";
                break;
            case GOVERNANCE_LEVEL:
                string = "governance";
                break;
            case CONSISTENCY_LEVEL:
                string = "consistency";
                break;
            case WARNING_LEVEL:
                string = "warn";
                break;
            case INFO_LEVEL:
                string = "info";
                break;
            case IGNORE_LEVEL:
                string = "ignore";
                break;
            default:
                string = "unknown";
                break;
        }
        
        return string;
    }
    
    /**
     * Case-insensitive. warn, info and govern match as prefixes, the other names only exactly; for
     * example "information" gives INFO_LEVEL and "governance" gives GOVERNANCE_LEVEL, and null or
     * empty input gives UNKNOWN_LEVEL.
     */
    public static int deriveLevel(String string)
    {
        if (!StringUtils.hasValue(string))
        {
            return UNKNOWN_LEVEL;
        }

        if (string.toLowerCase().startsWith("warn"))
        {
            return WARNING_LEVEL;
        }
    
        if (string.toLowerCase().startsWith("info"))
        {
            return INFO_LEVEL;
        }
    
        if (string.toLowerCase().equals("error"))
        {
            return ERROR_LEVEL;
        }
    
        if (string.toLowerCase().equals("severe"))
        {
            return SEVERE_LEVEL;
        }
    
        if (string.toLowerCase().startsWith("govern"))
        {
            return GOVERNANCE_LEVEL;
        }

        if (string.toLowerCase().equals("consistency"))
        {
            return CONSISTENCY_LEVEL;
        }

        if (string.toLowerCase().equals("abort"))
        {
            return ABORT_LEVEL;
        }
    
        if (string.toLowerCase().equals("ignore"))
        {
            return IGNORE_LEVEL;
        }
    
        return UNKNOWN_LEVEL;
    }
    
    
    public String getLevel()
    {
        return this.levelString;
    }
    
    public int getLevelAsInt()
    {
        return this.level;
    }
    
    public void setDatatype(String string)
    {
        datatype = string;
    }
    
    /**
     * The stored patterns may hold a token placeholder that verify replaces for the duration of a
     * test.
     */
    public void setMatchfirst(String string)
    {
        check.setMatchfirst(string);
    }
    
    public void setNotmatchfirst(String string)
    {
        check.setNotmatchfirst(string);
    }
    
    public void setReferences(String string)
    {
        references = string;
    }
    
    public void setVerifier(String string)
    {
        verifier = string;
    }

    public void setRuleDescription(String string)
    {
        ruleDesc = string;
    }
    
    public void setFailDescription(String string)
    {
        failDesc = string;
    }
    
    public void setRequired(boolean b)
    {
        required = b;
    }

    public void setIgnorecase(boolean b)
    {
        check.setIgnorecase(b);
    }
    
    public void setSinglevalue(boolean b)
    {
        singleValue = b;
    }
    
    public String getId()
    {
        return check.getId();
    }
    
    public String getDatatype()
    {
        return datatype;
    }
    
    public String getMatchfirst()
    {
        return check.getMatchfirst();
    }
    
    public String getNotmatchfirst()
    {
        return check.getNotmatchfirst();
    }
    
    public String getReferences()
    {
        return references;
    }

    public String getVerifier()
    {
        return verifier;
    }
    
    public String getRuleDescription()
    {
        return ruleDesc;
    }
    
    public String getFailDescription()
    {
        return failDesc;
    }
    
    public boolean getRequired()
    {
        return required;
    }

    public boolean getIgnorecase()
    {
        return check.getIgnorecase();
    }
    
    public boolean getSinglevalue()
    {
        return singleValue;
    }
    
    public void setPvm(String string)
    {
        pvmClassName = string;
    }
    
    public String getPvm()
    {
        return pvmClassName;
    }
    
    public boolean getVerifymatchingentries()
    {
        return verifyMatchingEntries;
    }
    
    public void setVerifymatchingentries(boolean b)
    {
        verifyMatchingEntries = b;
    }
    
    public void setSuffix(String string)
    {
        suffix = string;
    }

    public void setPrefix(String string)
    {
        prefix = string;
    }
    
    public String getSuffix()
    {
        return suffix;
    }

    public String getPrefix()
    {
        return prefix;
    }
    
    /**
     * Value tests run only when the entry has values for the attribute; if it has none, the only
     * possible failure is the missing-value one, and only when required is set.
     */
    public void verify(LDAPConnection[] connections, Entry entry, Results results, RuleSet set, EntryRule rule, String token, Properties properties, Verifier verifier)
    {
        // The test is counted before the subrules run, so it is counted even when they stop the
        // checks.
        results.incrementTestCount(new PlainText("entry-rule: " + rule.getDescription() + ", attribute-rule: " + check.getId() + ", " + ruleDesc));
        
        if (warning != null)
        {
            results.addWarningMessage(new PlainText(warning));
        }


        // Use the subrules to see if main checks should be run.
        if (!CheckRule.runChecks(checkRules, entry, results))
        {
            // Skipping adds no failure here; any failure comes from runChecks itself.
            return;
        }

        // Values of the attribute named by this rule's id; null means the entry lacks it.
        Vector attr = entry.getAttributeValues(check.getId());
        if (attr != null)
        {
            // All tests run in turn and each adds its own failures, so one value set can yield
            // several failures.
            runSingleValueTest(attr, results);
            runPositiveIntegerTest(attr, results);
            // The token-substituted patterns are set for the tests only, so a later call on this
            // rule starts from the configured ones again.
            String matchfirst = check.getMatchfirst();
            String notmatchfirst = check.getNotmatchfirst();
            check.setMatchfirst(StringUtils.replaceToken(matchfirst, token));
            check.runMatchFirstTest(entry, results);
            check.setMatchfirst(matchfirst);
            check.setNotmatchfirst(StringUtils.replaceToken(notmatchfirst, token));
            check.runNotMatchFirstTest(entry, results);
            check.setNotmatchfirst(notmatchfirst);
            // Runs before the reference test so ldapCache is in place when that test decides
            // between cached counts and a live search.
            loadSearchCache();
            runReferencesTest(connections, attr, results, set, token, properties, verifier);
            runPvmTest(connections, entry, results, set, rule, token, properties, attr, verifier);
        }
        else if (required)
        {
            generateErrorMessages(results, NO_VALUE_TEXT);
        }
    }

    Verifiable getVerifiable()
    {
        return pvm;
    }
    
    Preparer getPreparer()
    {
        return preparer;
    }
    
    /**
     * Runs only when a verifier class is configured. The class is instantiated fresh, given
     * params, description and properties, prepared, and then handed the entry and values. Any
     * exception thrown after loading becomes an abort failure that carries the stack trace.
     */
    private void runPvmTest(LDAPConnection[] connections, Entry entry, Results results, RuleSet set, EntryRule rule, String token, Properties properties, Vector attr, Verifier verifier)
    {
        if (pvmClassName != null)
        {
            if (!loadPvmClass(results))
            {
                return;
            }
           
            try
            {
                pvm.setPvmparams(pvmParams);
                pvm.setPvmdesc(pvmDesc);
                pvm.setConfigurationProperties(properties);
                if (runPvmPreparer(results))
                {
                    // A second test is counted, and only when preparation succeeded.
                    results.incrementTestCount(new PlainText("entry-rule: " + rule.getDescription() + ", attribute-rule: " + check.getId() + ", " + pvm.getDescription()));
                    pvm.verify(connections, entry, results, set, rule, this, token, verifier, attr);
                }
            }
            catch (Exception e)
            {
                generateAbortFailure(results, PVM_RUN_ERROR + e, e);
            }
        }
    }

    /**
     * Returns true when no preparer is configured. Otherwise it returns false after recording an
     * abort failure if loading or prepare fails.
     */
    private boolean runPvmPreparer(Results results)
    {
        if (pvmPreparer != null)
        {
            if (!loadPreparerClass(results))
            {
                return false;
            }
            
            try
            {
                preparer.prepare(pvm);
            }
            catch (Exception e)
            {
                generateAbortFailure(results, PREPARER_RUN_ERROR + e, e);
                return false;
            }
            
        }
        
        return true;
    }

    /**
     * Looks up the shared "batchcache" register entry and takes the named cache from it. With no
     * cache name, ldapCache keeps whatever value it already had.
     */
    private void loadSearchCache()
    {
        if (StringUtils.hasValue(searchCache))
        {
            SimpleCache batchCache = (SimpleCache)ObjectRegister.getObject("batchcache");
            ldapCache = (HashCounter)batchCache.getCache(searchCache);
        }
    }
    
    /**
     * Creates a new instance through the no-argument constructor. A load failure is recorded
     * without a stack trace.
     */
    private boolean loadPreparerClass(Results results)
    {
        try
        {
            preparer = (Preparer)Class.forName(pvmPreparer).newInstance();
        }
        catch (Exception e)
        {
            generateAbortFailure(results, PREPARER_LOAD_ERROR + e, null);
            return false;
        }
        return true;
    }
    
    private boolean loadPvmClass(Results results)
    {
        try
        {
            pvm = (Verifiable)Class.forName(pvmClassName).newInstance();
        }
        catch (Exception e)
        {
            generateAbortFailure(results, PVM_LOAD_ERROR + e, null);
            return false;
        }
        return true;
    }
    
    /**
     * Abort-level failure; when an exception is given, each stack frame becomes one line of
     * additional content.
     */
    private void generateAbortFailure(Results results, String errorMsg, Exception error)
    {
        Failure failure = new Failure(this, VALUE_LABEL, errorMsg);
        failure.setLevel(ABORT_LEVEL);
        
        if (error != null)
        {
            ArrayList stackDetails = new ArrayList();
            StackTraceElement[] stack = error.getStackTrace();
            for (int i=0;i<stack.length;i++)
            {
                stackDetails.add(new PlainText(stack[i].toString()));
            }
            failure.setAdditionalContent(stackDetails);
        }
        results.addFailure(failure);
    }
    
    /**
     * Only the first value is checked. Example: "42" passes, but "-5", "4.2" and "" fail, because
     * isNumeric accepts digits only, and the failure message is the value itself.
     */
    private void runPositiveIntegerTest(Vector attr, Results results)
    {
        if ("positiveInteger".equalsIgnoreCase(datatype))
        {
            if (!org.apache.commons.lang3.StringUtils.isNumeric((String)attr.get(0)))
            {
                generateErrorMessages(results, (String)attr.get(0));
            }
        }
    }

    /**
     * Fails once, not once per extra value, when more than one value is present.
     */
    private void runSingleValueTest(Vector attr, Results results)
    {
        if (singleValue && (attr.size() > 1))
        {
            generateErrorMessages(results, MULTIPLE_VALUE_TEXT);
        }
    }
    
    /**
     * Any filter part or a search base selects search mode; with none of them, the value is turned
     * into a DN instead.
     */
    private boolean useReferenceSearch()
    {
        if (StringUtils.hasValue(filterPrefix) ||
            StringUtils.hasValue(filterSuffix) ||
            StringUtils.hasValue(filterToken) ||
            StringUtils.hasValue(searchBase))
        {
            return true;
        }
        return false;
    }
    
    /**
     * Filter parts and search base must be configured together. Example: a base with no filter
     * part records MISSING_FILTER, and a filter part with no base records MISSING_SEARCHBASE, both
     * as abort failures naming the rule id.
     */
    private boolean checkSearchParameters(Results results)
    {
        if (StringUtils.hasValue(searchBase) &&
           !(StringUtils.hasValue(filterPrefix) ||
             StringUtils.hasValue(filterSuffix) ||
             StringUtils.hasValue(filterToken)))
        {
            MessageFormat messager = new MessageFormat(MISSING_FILTER);
            generateAbortFailure(results, messager.format(new Object[] { getId() }), null);
            return false;
        }
        else if ((StringUtils.hasValue(filterPrefix) ||
                StringUtils.hasValue(filterSuffix) ||
                StringUtils.hasValue(filterToken)) &&
                !StringUtils.hasValue(searchBase))
        {
            MessageFormat messager = new MessageFormat(MISSING_SEARCHBASE);
            generateAbortFailure(results, messager.format(new Object[] { getId() }), null);
            return false;
        }
        
        return true;
    }
    
    /**
     * Each attribute value is treated as a reference and checked against the entry rule named by
     * references. Lookup errors for one value are recorded and the loop goes on to the next value.
     */
    private void runReferencesTest(LDAPConnection[] connections, Vector attr, Results results, RuleSet set, String token, Properties properties, Verifier verifier)
    {
        if (references != null)
        {
            // connections[0] is the local connection. refConn is null when the remote connect
            // failed; that failure is already recorded, and nothing further is done.
            LDAPConnection refConn = getReferenceConnection(connections[0], properties, results);
            EntryRule refRule = set.getRule(references);
            
            if (refConn != null)
            {
                try
                {
                    for (int i=0;i<attr.size();i++)
                    {
                        // A missing entry rule yields one failure per value.
                        if (refRule == null)
                        {
                            generateErrorMessages(results, "Unable to verify reference to " + (String)attr.get(i) + ", entry-rule " + references + " not found in ruleset");
                            
                        }
                        else
                        {   
                            try
                            {
                                if (useReferenceSearch())
                                {
                                    if (!checkSearchParameters(results))
                                    {
                                        // The parameters are rechecked for every value, so a bad
                                        // configuration records one abort failure per value.
                                        continue;
                                    }
                                    
                                    NamingEnumeration enumeration = null;
                                    try
                                    {
                                        int found = 0;
                                        // With a cache, only the count is read, so nothing is
                                        // searched and verifyMatchingEntries has no effect.
                                        if (ldapCache != null)
                                        {
                                            found = ldapCache.getCount(getFilterTokenValue(token, (String)attr.get(i)));
                                        }
                                        else
                                        {
                                            // The filter is prefix, token value and suffix; scope
                                            // and limits come from the rule's fields.
                                            enumeration = searchProvider.search(refConn, searchBase, getFullFilter(token, (String)attr.get(i)), searchScope, searchCountLimit, searchTimeLimit, new String[] { "dummy" });
                                            while (enumeration.hasMore())
                                            {
                                                SearchResult result = (SearchResult)enumeration.next();
                                                found++;
                                                
                                                if (verifyMatchingEntries)
                                                {
                                                    try
                                                    {
                                                        // The hit's DN is derived with the search base, then
                                                        // the entry is fetched and verified with the
                                                        // referenced rule, which recurses through its own
                                                        // attribute rules.
                                                        Entry entry = entryProvider.findEntry(refConn, refRule, MiscUtils.getDN(result, searchBase), refRule.getDescription());
                                                        entry.verify(connections, results, refRule, set, token, properties, isReferenceRemote(), refConn, verifier);
                                                    }
                                                    catch (NamingException e)
                                                    {
                                                        MessageFormat messager = new MessageFormat(NESTED_FIND_ERROR);
                                                        generateAbortFailure(results,
                                                                             messager.format(new Object[] { MiscUtils.getDN(result, searchBase),searchBase, getFullFilter(token, (String)attr.get(i))} ) + e,
                                                                             null);
                                                    }
                                                }
                                            }
                                        }
                                        
                                        // Example: with searchFoundLimit 1 and no hits, the
                                        // failure reads "returned 0 matching entries, required 1".
                                        if (searchFoundLimit != -1 && searchFoundLimit != found)
                                        {
                                            MessageFormat messager = new MessageFormat(MATCH_FOUND_COUNT);
                                            generateErrorMessages(results, messager.format(new Object[] { searchBase,getFullFilter(token, (String)attr.get(i)),Integer.toString(found), Integer.toString(searchFoundLimit)}));
                                        }
                                    }
                                    catch (NamingException e)
                                    {
                                        MessageFormat messager = new MessageFormat(MATCH_NAMING_ERROR);
                                        generateErrorMessages(results, messager.format(new Object[] { searchBase,getFullFilter(token, (String)attr.get(i))} ) + e);
                                    }
                                    finally
                                    {
                                        // Runs on every path, including the cache path where
                                        // enumeration is still null.
                                        searchProvider.close(enumeration);
                                    }
                                }
                                else
                                {
                                    // DN mode: the reference is prefix, value and suffix joined
                                    // together.
                                    Entry refEntry = entryProvider.findEntry(refConn, refRule, getFullDN((String)attr.get(i)), refRule.getDescription());
                                    refEntry.verify(connections, results, refRule, set, token, properties, isReferenceRemote(), refConn, verifier);
                                }
                            }
                            catch (NamingException e)
                            {
                                generateErrorMessages(results, (String)attr.get(i) + MISSING_ENTRY + refConn.getDescription() + ", Error: "  + e.toString());
                            }
                        }
                    }
                }
                finally
                {
                    // Only a connection opened for the remote server is closed; the local one
                    // belongs to the caller.
                    if (isReferenceRemote())
                    {
                        connectProvider.closeConnection(refConn);
                    }
                }
            }
        }
    }

    /**
     * Example: prefix "(uid=", token "${attrvalue}", suffix ")" and value "jdoe" give
     * "(uid=jdoe)"; a null prefix or suffix is left out.
     */
    String getFullFilter(String token, String attrValue)
    {
        StringBuffer buff = new StringBuffer();
        if (filterPrefix != null)
        {
            buff.append(filterPrefix);
        }
        
        buff.append(getFilterTokenValue(token, attrValue));
        if (filterSuffix != null)
        {
            buff.append(filterSuffix);
        }

        return buff.toString();
    }

    /**
     * Example: prefix "uid=", suffix ",ou=people" and value "jdoe" give "uid=jdoe,ou=people".
     */
    String getFullDN(String string)
    {
        StringBuffer buff = new StringBuffer();
        StringUtils.appendIfNotNull(buff, prefix);
        StringUtils.appendIfNotNull(buff, string);
        StringUtils.appendIfNotNull(buff, suffix);

        return buff.toString();
    }
    
    CheckRule getCheckRule()
    {
        return check;
    }
    
    /**
     * The placeholders match case-insensitively. If a placeholder's value is null, the placeholder
     * text itself is returned; a null token setting gives "".
     */
    private String getFilterTokenValue(String token, String attrValue)
    {
        if ("${token}".equalsIgnoreCase(filterToken) && token != null)
        {
            return token;
        }
        else if ("${attrvalue}".equalsIgnoreCase(filterToken) && attrValue != null)
        {
            return attrValue;
        }
        else if (filterToken != null)
        {
            return filterToken;
        }
        return "";
    }
    
    /**
     * Remote means a non-empty server name is configured.
     */
    private boolean isReferenceRemote()
    {
        if (server != null && !"".equals(server))
        {
            return true;
        }
        return false;
    }

    /**
     * Returns null after recording an abort failure when the remote connection cannot be opened.
     */
    private LDAPConnection getReferenceConnection(LDAPConnection conn, Properties properties, Results results)
    {
        LDAPConnection refConn = null;
        

        if (isReferenceRemote())
        {
            try
            {
                refConn = connectProvider.getOpenConnection(server, properties);
            }
            catch (Exception e)
            {
                MessageFormat messager = new MessageFormat(ERROR_SERVER_CONNECT);
                generateAbortFailure(results, messager.format(new Object[] { server }) + e, null);
            }
        }
        else
        {
            refConn = conn;
        }
        
        return refConn;
    }
    
    /**
     * Shorthand that labels the failure with VALUE_LABEL and ties it to this rule.
     */
    void generateErrorMessages(Results results, String message)
    {
        generateErrorMessages(results, message, VALUE_LABEL, this);
    }

    /**
     * The static form takes the rule and label explicitly and adds exactly one Failure.
     */
    public static void generateErrorMessages(Results results, String message, String attribute, AttributeRule attrRule)
    {
        Failure failure = new Failure(attrRule, attribute, message);
        results.addFailure(failure);
    }
}
