package oracle.rat.tfa.tnt.pvm;

import framework.ObjectRegister;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import oracle.rat.tfa.tnt.LabelledText;
import oracle.rat.tfa.tnt.ldap.AttributeRule;
import oracle.rat.tfa.tnt.ldap.Entry;
import oracle.rat.tfa.tnt.ldap.EntryRule;
import oracle.rat.tfa.tnt.ldap.Failure;
import oracle.rat.tfa.tnt.ldap.LDAPConnection;
import oracle.rat.tfa.tnt.ldap.LDAPEntry;
import oracle.rat.tfa.tnt.ldap.Results;
import oracle.rat.tfa.tnt.ldap.RuleSet;
import oracle.rat.tfa.tnt.ldap.Verifier;
import oracle.rat.tfa.tnt.util.DatabaseUtils;
import oracle.rat.tfa.tnt.util.MiscUtils;
import oracle.rat.tfa.tnt.util.StringUtils;

import org.apache.commons.dbutils.DbUtils;

/**
 * Each verify call keeps its state in fields: prefixes, bind values, the database value, and the
 * statement and connection. An instance must therefore serve one verify call at a time. Settings
 * loaded in one call are the defaults for the next.
 */
public class DatabaseVerifier implements Verifiable
{
  // error message when there is no pvmparams declared
  public static final String ERROR_NO_PVMPARAM =
    "Error, attribute-rule specified pvm of " +
    "oracle.rat.tfa.tnt.pvm.DatabaseVerifier but did not " +
    "supply value for pvmparams.  The value for pvmparams " +
    "is the prefix within the configuration properties for " +
    "the database connection and related query.";

  // general error message template for missing properties
  public static final String ERROR_NO_QUERY =
    "Error, could not find required configuration parameter: {0} " +
    "which is used to specify the sql query for the " +
    "oracle.rat.tfa.tnt.pvm.DatabaseVerifier.";

  // error message template for an invalid regular expression
  public static final String ERROR_INVALID_REGEX =
    "Error, configuration parameter: {0} value of \"{1}\" " +
    "is not a valid regular expression. Error: {2}";

  // description used when not properties are specified
  public static final String DESCRIPTION = "Check database value.";

  // Templates used for error messages
  // These templates are either used in generating standard failure messages
  // or in generating Terse failures.  The attributes within braces denote
  // the different things that will be replaced
  // {0} - entryrule description value
  // {1} - attribute-rule id value
  // {2} - dynamic sql parameters
  // {3} - query description
  // {4} - query SQL
  // {5} - value matched against database value (e.g., ldap value, or $token)
  // {6} - database value
  // {7} - label for {5}
  //
  // matched value differs from the database value
  public static final String NOMATCH_ERROR =
    "Entry: {0}, attribute: {1}, " +
    "{7} value: \"{5}\" does not match database value: \"{6}\" " +
    "in {3} for {2} (SQL: {4}). ";
  // generic form, without entry and attribute
  public static final String NOMATCH_GENERIC_ERROR =
    "{7} value: \"{5}\" does not match database value: \"{6}\" " +
    "in {3} for {2} (SQL: {4}). ";
  // the database value matched what was passed in through comparison;
  // hint at looking out for trailing / leading spaces
  public static final String TRAILING_ERROR =
    "These values are NOT THE same because of leading or trailing spaces. ";

  // no data returned
  public static final String NODATA_ERROR =
    "Entry: {0}, attribute: {1}, " +
    "no data found (0 rows returned) " +
    "in {3} for {2} (SQL: {4}). ";
  // generic form, without entry and attribute
  public static final String NODATA_GENERIC_ERROR =
    "No data found (0 rows returned) " +
    "in {3} for {2} (SQL: {4}). ";

  // too many rows returned
  public static final String TOOMANY_ERROR =
    "Entry: {0}, attribute: {1}, " +
    "too many rows (>1 rows returned) " +
    "in {3} for {2} (SQL: {4}). ";
  // generic form, without entry and attribute
  public static final String TOOMANY_GENERIC_ERROR =
    "Too many rows (>1 rows returned) " +
    "in {3} for {2} (SQL: {4}). ";

  // labels used in verbose/details error messages
  public static final String ENTRY_LABEL = "entry";
  public static final String DN_LABEL = "dn";
  public static final String PROBLEM_LABEL = "problem";
  public static final String DBVALUE_LABEL = "database value";
  public static final String DATABASE_LABEL = "database";
  public static final String QUERY_LABEL = "SQL";
  public static final String COMMENT_LABEL = "comment";

  // descriptions of problems found for verbose messages
  public static final String PROBLEM_TOOMANY = "too many rows (>1 returned)";
  public static final String PROBLEM_NODATA =
      "No data found (0 rows returned)";
  public static final String PROBLEM_MISMATCH_TRIM =
      "does not match (check leading / trailing spaces)";
  public static final String PROBLEM_MISMATCH =
      "does not match";

  // available modes - default to perform more detailed error messages
  public static final int DEFAULT_MODE = 0;
  // TERSE mode reports the failure as a single summary message
  public static final int TERSE_MODE = 1;

  // failure modes for database
  public static final int FAIL_MODE_NO_FAILURE = 0;
  public static final int FAIL_MODE_NODATA = 1;
  public static final int FAIL_MODE_TOOMANY_ROWS = 2;
  public static final int FAIL_MODE_MISMATCH = 3;
  public static final int FAIL_MODE_MISMATCH_TRIM = 4;
  public static final int FAIL_MODE_MISMATCH_FILTER = 5;

  private String match;
  private String matchValue;
  private String matchLabel;
  private boolean generic;
  private String nomatch;
  private String nomatchfilter;
  private String nomatchfilterpattern;
  private String nodata;
  private String toomany;
  private int mode;
  private String queryDesc;
  private String query;
  private String dbValue;
  private int nomatchLevel;
  private int nomatchfilterLevel;
  private int nodataLevel;
  private int toomanyLevel;
  private String databasePropPrefix;
  private String queryPropPrefix;
  private String toomanyPrefix;
  private String nomatchPrefix;
  private String nomatchfilterPrefix;
  private String nodataPrefix;
  private String dbDelimitChar;
  private Properties configProperties;

  private String pvmParams;
  private String pvmDesc;

  private boolean connectionMode;
  private boolean suppressMode;

  private HashMap cache;
  private boolean usingCache;
  private BindParameter[] bindParameters;
  private String[] bindValues;
  private Connection con;
  private PreparedStatement stmt;
  private ResultSet rset;

  private Pattern pattern;

  public DatabaseVerifier()
  {
    // match defaults to "$attrvalue", comparing against the first ldap value.
    this.queryDesc = "unknown";
    this.nomatch = "";
    this.nomatchfilter = "";
    this.nodata = "";
    this.toomany = "";
    this.match = "$attrvalue";
    this.mode = DEFAULT_MODE;
    this.connectionMode = true;
    this.suppressMode = false;
    this.generic = false;
    this.usingCache = false;
  }

  @Override
  public void setPvmparams(String pvmParams)
  {
    this.pvmParams = pvmParams;
  }

  @Override
  public void setPvmdesc(String pvmDesc)
  {
    this.pvmDesc = pvmDesc;
  }

  @Override
  public String getPvmdesc()
  {
    return this.pvmDesc;
  }

  @Override
  public void setConfigurationProperties(Properties configProperties)
  {
    this.configProperties = configProperties;
  }

  @Override
  public String getPvmparams()
  {
    return this.pvmParams;
  }

  @Override
  public Properties getConfigurationProperties()
  {
    return this.configProperties;
  }

  @Override
  public void verify(
    LDAPConnection[] connections, Entry entry, Results results,
    RuleSet ruleSet, EntryRule entryRule, AttributeRule attributeRule,
    String token, Verifier verifier, Vector attributeValues) throws Exception
  {
    // confirm that parameters have been set (to what this is looking for)
    confirmParameters();

    loadInstanceVariables(
      this.configProperties, token, attributeRule, attributeValues);

    // determine bind values that should be used
    bindValues = BindParameter.createQueryBindValues(
      bindParameters, (LDAPEntry) entry, token, attributeValues);

    // set connection mode flag so that we know what message to display
    // if a database exception occurs. connection mode is set to false
    // once we connect to the database
    connectionMode = true;

    // based on whether the argument is a cache or not, determine which one
    // should be called
    if (usingCache)
    {
      verifyUsingCache(entryRule, attributeRule, results, entry, attributeValues);
    }
    else // use database to verify the value
    {
      verifyUsingDatabase(
        this.configProperties, entryRule, attributeRule, results, entry,
        attributeValues);
    }
  }

  private void verifyUsingDatabase(
    Properties props, EntryRule entryRule, AttributeRule attributeRule,
    Results results, Entry entry, Vector attributeValues)
  {
    // connectionMode is still true from verify until the connection is obtained. The catch uses it
    // to report a connection failure rather than a query failure.
    try
    {
      // connect to the database
      con = DatabaseUtils.getConnectionPooledIfPossible(
        props, this.databasePropPrefix);

      // set connection flag to false
      connectionMode = false;

      // create prepared statement and substitute parameters
      stmt = con.prepareStatement(query);

      for (int i = 0; i < bindValues.length; i++)
      {
        // JDBC parameters are 1-based, and every bind value is bound as a string.
        stmt.setString(i + 1, bindValues[i]);
      }

      rset = stmt.executeQuery();

      // look at the values returned from the statement
      if (rset.next())
      {
        // grab the database value
        dbValue = rset.getString(1);

        // only allow one row to be returned
        if (rset.next())
        {
          addFailureToResults(
            entry, entryRule, attributeRule, matchValue, results,
            this.toomanyLevel, this.toomanyPrefix, FAIL_MODE_TOOMANY_ROWS,
            attributeValues);
        }
        else
        {
          assertDatabaseValueMatchesAttributeValue(
            entryRule, attributeRule, results, entry, attributeValues);
        }
      }
      else
      {
        addFailureToResults(
          entry, entryRule, attributeRule, matchValue, results, this.nodataLevel,
          this.nodataPrefix, FAIL_MODE_NODATA, attributeValues);
      }
    }
    catch (SQLException e)
    {
      if (connectionMode)
      {
        // SQL errors become unchecked exceptions. The query text is included only when not
        // suppressed.
        throw new IllegalStateException("Connection to " + queryDesc +
          " failed: " + e);
      }
      else
      {
        throw new IllegalStateException("Querying from " + queryDesc +
          " failed: " + e + " (SQL: " + getQueryForMessage() + ")");
      }
    }
    finally
    {
      // Resources are closed in reverse order of creation. DbUtils.closeQuietly skips nulls and
      // swallows close errors, so closing never masks the original exception.
      closeQuietly();
    }
  }

  private String getQueryForMessage()
  {
    // reset query if it is suppress mode
    String q = "N/A";

    // Suppression replaces the query with "N/A". The result is null only when no query was loaded.
    if (!suppressMode)
    {
      q = query;
    }

    return q;
  }

  private void verifyUsingCache(
    EntryRule entryRule, AttributeRule attributeRule, Results results,
    Entry entry, Vector attributeValues)
  {
    // Cache keys are the bind values joined by arrayToString. With no bind values the cache is
    // never consulted and the result is always a no-data failure.
    if (bindValues.length > 0 && cache.containsKey(
      StringUtils.arrayToString(bindValues, true)))
    {
      Object cached = cache.get(
        StringUtils.arrayToString(bindValues, true));

      // Cached entries must be either a Boolean, which marks a key that returned more than one
      // row, or a String holding the single database value. Anything else fails the cast below.
      if (cached instanceof Boolean) // means "too many rows returned"
      {
        addFailureToResults(
          entry, entryRule, attributeRule, matchValue, results, this.toomanyLevel,
          this.toomanyPrefix, FAIL_MODE_TOOMANY_ROWS, attributeValues);
      }
      else
      {
        dbValue = (String) cached;
        assertDatabaseValueMatchesAttributeValue(
          entryRule, attributeRule, results, entry, attributeValues);
      }
    }
    else // didn't find data in the cache
    {
      addFailureToResults(
        entry, entryRule, attributeRule, matchValue, results,
        this.nodataLevel, this.nodataPrefix, FAIL_MODE_NODATA, attributeValues);
    }
  }

  private void assertDatabaseValueMatchesAttributeValue(
    EntryRule entryRule, AttributeRule attributeRule, Results results,
    Entry entry, Vector attributeValues)
  {
    // based on whether it is a single attribute value or multi-value (i.e.,
    // may have several values associated with one ldap attribute)
    if (this.dbDelimitChar == null)
    {
      // With no delimiter the database value is compared as one string. With a delimiter it is
      // compared as a list.
      assertDatabaseValueMatchesSingleAttributeValue(
        entryRule, attributeRule, results, entry, attributeValues);
    }
    else
    {
      assertDatabaseValueMatchesMultipleAttributeValues(
        entryRule, attributeRule, results, entry, attributeValues);
    }
  }

  private void assertDatabaseValueMatchesSingleAttributeValue(
    EntryRule entryRule, AttributeRule attributeRule, Results results,
    Entry entry, Vector attributeValues)
  {
    // matchValue must be non-null. A null database value always counts as a mismatch, and the trim
    // hint is skipped for it.
    if (!this.matchValue.equals(dbValue))
    {
      // ldap attribute value does not match db value... check to see if
      // the messages should indicate that it differs because of potential
      // whitespace before/after the cited values
      if (dbValue != null && dbValue.trim().equals(
        this.matchValue.trim()))
      {
        addFailureToResults(
          entry, entryRule, attributeRule, matchValue, results,
          this.nomatchLevel, this.nomatchPrefix, FAIL_MODE_MISMATCH_TRIM,
          attributeValues);
      }
      else
      {
        // A mismatch whose database value matches the filter pattern is reported with the filter
        // level and comment instead of the plain mismatch ones.
        addFailureToResultsBasedOnFilter(
          entryRule, attributeRule, results, entry, attributeValues);
      }
    }
  }

  private void addFailureToResultsBasedOnFilter(
    EntryRule entryRule, AttributeRule attributeRule, Results results,
    Entry entry, Vector attributeValues)
  {
    // the value didn't match the db value... check to see if you were
    // supposed to ignore a particular failure
    if (dbValue != null && pattern != null &&
        pattern.matcher(dbValue).find())
    {
      addFailureToResults(
        entry, entryRule, attributeRule, matchValue, results,
        this.nomatchfilterLevel, this.nomatchfilterPrefix,
        FAIL_MODE_MISMATCH_FILTER, attributeValues);
    }
    else
    {
      addFailureToResults(
        entry, entryRule, attributeRule, matchValue, results,
        this.nomatchLevel, this.nomatchPrefix,
        FAIL_MODE_MISMATCH, attributeValues);
    }
  }

  /**
   * Both containsAll checks together compare the values as sets, ignoring order and repeats. For
   * example, a database value "a;b;a" with delimiter ";" matches ldap values [b, a], but not [a]
   * or [a, b, c].
   */
  private void assertDatabaseValueMatchesMultipleAttributeValues(
    EntryRule entryRule, AttributeRule attributeRule, Results results,
    Entry entry, Vector attributeValues)
  {
    // the naming conventions get kind of confusing here... there are three
    // items here to consider, 1) the database delimited character, 2) the
    // database value, and 3) the values obtained from the ldap query
    // first, create a vector based on the delimited db value
    Vector delimitedStringAsVector = StringUtils.getDelimitedStringAsVector(
      this.dbValue, this.dbDelimitChar);

    // next, assess that each of those elements correspond to values from
    // the ldap attribute
    if (!(delimitedStringAsVector.containsAll(attributeValues) &&
      attributeValues.containsAll(delimitedStringAsVector)))
    {
      // the values from the database did not map back to the values in the
      // ldap attribute - this is a failure condition
      addFailureToResultsBasedOnFilter(
        entryRule, attributeRule, results, entry, attributeValues);
    }
  }

  private void addFailureToResults(
    Entry entry, EntryRule entryRule, AttributeRule attributeRule,
    String matchValue, Results results, int level, String levelPrefix,
    int failMode, Vector attributeValues)
  {
    // level 8 means the failure is suppressed
    if (level != 8)
    {
      Failure failure;
      // The prefixed description is written into the shared attribute rule while the failure is
      // built, then restored, so later failures for the same rule start from the configured text.
      String oldFailDesc = attributeRule.getFailDescription();

      // when a level or failure message prefix was indicated, reset the failure
      // description so that when the query and other details are dumped, this
      // prefix is the first part of the message
      if (levelPrefix != null)
      {
        attributeRule.setFailDescription(levelPrefix + " " + oldFailDesc);
      }

      switch (this.mode)
      {
        case TERSE_MODE:
        {
          failure = getTerseFailure(
            entryRule, attributeRule, matchValue, failMode, attributeValues);
        }
        break;
        default:
        {
          Vector bv = new Vector();

          // Bind values are copied so the detailed failure lists each one with its position.
          for (int i = 0; i < bindValues.length; i++)
          {
            bv.add(bindValues[i]);
          }

          failure = getDetailedFailure(
            entry, entryRule, attributeRule, this.generic, this.matchLabel,
            matchValue, this.dbValue, bv, failMode, attributeValues);
        }
      }

          // set level of the failure
          failure.setLevel(level);

          // store the failure
          results.addFailure(failure);
          attributeRule.setFailDescription(oldFailDesc);
    }
  }

  /**
   * Message arguments follow the template placeholders in order: {0} entry description through {7}
   * match label. With TERSE_MODE this replaces the per-line detail with one summary string plus
   * the failure comment.
   */
  private Failure getTerseFailure(
    EntryRule entryRule, AttributeRule attributeRule, String matchValue,
    int failMode, Vector attributeValues)
  {
    MessageFormat mf;
    Failure failure;

        // use the applicable template dependening on the failure condition
    if (this.generic)
    {
      mf = new MessageFormat(getGenericMessageFormat(failMode));
    }
    else
    {
      mf = new MessageFormat(getBaseMessageFormat(failMode));
    }

    // the message includes all values that were available in the ldap
    // attribute.  matchValue only holds a single value, so this chunk
    // handles the multi-value ldap attribute.
    String matchValDisp = matchValue;

    if (this.dbDelimitChar != null)
    {
      StringBuffer sb = new StringBuffer();

      for (int i = 0; i < attributeValues.size(); i++)
      {
        // if we're not on the first attribute, include the delimiter used
        if (i > 0)
        {
          // The display always joins values with a comma, whatever the database delimiter is.
          sb.append(",");
        }
        // concatenate each of the attribute values to get all of them in
        // the message
        sb.append(attributeValues.get(i));
      }

      matchValDisp = sb.toString();
    }

    // set the parameters
    String[] msgVals = new String[]{
      entryRule.getDescription(),
      attributeRule.getId(),
      StringUtils.arrayToString(bindValues),
      this.queryDesc,
      getQueryForMessage(),
      matchValDisp,
      this.dbValue,
      this.matchLabel
    };

    // format the message
    String summary = mf.format(msgVals);

    // now build the failure
    failure = new Failure(
      attributeRule, "details", summary + getFailureComment(failMode),
      this.generic);

    return failure;
  }

  private Failure getDetailedFailure(
    Entry entry, EntryRule entryRule, AttributeRule attributeRule, boolean generic,
    String matchLabel, String matchValue, String dbValue, Vector bv,
    int failMode, Vector attributeValues)
  {
    Failure failure;
    ArrayList failureContent;
    // replace null value with "null" text
    String dispDBValue = dbValue;

    // Only mismatch failures show a null database value as "null". addValueMessage drops null
    // values.
    if ((failMode == FAIL_MODE_MISMATCH ||
         failMode == FAIL_MODE_MISMATCH_TRIM) && dispDBValue == null)
    {
      dispDBValue = "null";
    }

    // arraylist used to contain failure content
    failureContent = new ArrayList();

    // initialize failure
    if (generic)
    {
      // Both branches build the same failure; non-generic failures add entry and DN lines below.
      failure = new Failure(attributeRule, null, null, generic);
    }
    else
    {
      failure = new Failure(attributeRule, null, null, generic);

      if (entryRule != null)
      {
        failureContent.add(new LabelledText(ENTRY_LABEL,
                                            entryRule.getDescription()));
      }

      if (entry != null)
      {
        failureContent.add(new LabelledText(DN_LABEL, entry.getDN()));
      }
    }

    // add each value
    if (this.dbDelimitChar != null)
    {
      // output an individual line for every attribute value used
      for (int i = 0; i < attributeValues.size(); i++)
      {
        // Value labels are numbered from 1, one line per ldap value.
        addValueMessage(
          failureContent, "ldap attribute value" + " (" + (i + 1) + ")",
          (String) attributeValues.get(i), failMode);
      }
    }
    else
    {
      addValueMessage(failureContent, matchLabel + " value", matchValue, failMode);
    }

    // add failure reason
    addProblemMessage(failureContent, failMode);

    // add database value
    addValueMessage(failureContent, DBVALUE_LABEL, dispDBValue, failMode);

    // query statement
    if (getQueryForMessage() != null)
    {
      failureContent.add(new LabelledText(QUERY_LABEL, getQueryForMessage()));
    }

    // database
    failureContent.add(new LabelledText(DATABASE_LABEL, this.queryDesc));

    // bind values
    if (bv != null)
    {
      for (int i = 0; i < bv.size(); i++)
      {
        failureContent.add(new LabelledText(
          "bind value" + " (" + (i + 1) + ")", (String) bv.get(i)));
      }
    }

    // additional failure-specific details (i.e., comment)
    String comment = getFailureComment(failMode);

    if (StringUtils.hasValue(comment))
    {
      failureContent.add(new LabelledText(COMMENT_LABEL, comment));
    }

    // set failure content
    failure.setAdditionalContent(failureContent);

    return failure;
  }

  private void addValueMessage(
    ArrayList failureContent, String label, String value, int failMode)
  {
    // No-data and too-many-rows failures show no value lines, only the problem, query, database
    // and bind values.
    if (value == null || failMode == FAIL_MODE_TOOMANY_ROWS ||
        failMode == FAIL_MODE_NODATA)
    {
      return;
    }

    failureContent.add(new LabelledText(label, "\"" + value + "\""));
  }

  private void addProblemMessage(ArrayList failureText, int failMode)
  {
    switch (failMode)
    {
      case FAIL_MODE_NODATA:
      {
        failureText.add(new LabelledText(PROBLEM_LABEL, PROBLEM_NODATA));
      }
      break;
      case FAIL_MODE_TOOMANY_ROWS:
      {
        failureText.add(new LabelledText(PROBLEM_LABEL, PROBLEM_TOOMANY));
      }
      break;
      case FAIL_MODE_MISMATCH_TRIM:
      {
        failureText.add(new LabelledText(PROBLEM_LABEL, PROBLEM_MISMATCH_TRIM));
      }
      break;
      case FAIL_MODE_MISMATCH:
      {
        failureText.add(new LabelledText(PROBLEM_LABEL, PROBLEM_MISMATCH));
      }
      break;
      // Filtered mismatches share the plain mismatch problem text. Only their level and comment
      // differ.
      case FAIL_MODE_MISMATCH_FILTER:
      {
        failureText.add(new LabelledText(PROBLEM_LABEL, PROBLEM_MISMATCH));
      }
      break;
      default:
    }
  }

  // a utility method that basically returns a message if the test
  // failed because of reasons associated with no data, too much data,
  // and mismatched data
  private String getFailureComment(int failMode)
  {
    switch (failMode)
    {
      case FAIL_MODE_NODATA:
        return this.nodata;
      case FAIL_MODE_TOOMANY_ROWS:
        return this.toomany;
      case FAIL_MODE_MISMATCH_FILTER:
        return this.nomatchfilter;
      // Both mismatch and trimmed-mismatch failures use the nomatch comment.
      default:
        return this.nomatch;
    }
  }

  private String getBaseMessageFormat(int failureMode)
  {
    switch (failureMode)
    {
      case FAIL_MODE_NODATA:
      {
        return NODATA_ERROR;
      }
      case FAIL_MODE_TOOMANY_ROWS:
      {
        return TOOMANY_ERROR;
      }
      case FAIL_MODE_MISMATCH_TRIM:
      {
        // A trimmed mismatch adds a hint about leading and trailing spaces to the mismatch text.
        return NOMATCH_ERROR + TRAILING_ERROR;
      }
      // Filtered and plain mismatches share this template.
      default:
      {
        return NOMATCH_ERROR;
      }
    }
  }

  private String getGenericMessageFormat(int failureMode)
  {
    switch (failureMode)
    {
      case FAIL_MODE_NODATA:
      {
        return NODATA_GENERIC_ERROR;
      }
      case FAIL_MODE_TOOMANY_ROWS:
      {
        return TOOMANY_GENERIC_ERROR;
      }
      case FAIL_MODE_MISMATCH_TRIM:
      {
        return NOMATCH_GENERIC_ERROR + TRAILING_ERROR;
      }
      default:
      {
        return NOMATCH_GENERIC_ERROR;
      }
    }
  }

  private void closeQuietly()
  {
    DbUtils.closeQuietly(rset);
    DbUtils.closeQuietly(stmt);
    DbUtils.closeQuietly(con);
  }

  @Override
  public String getDescription()
  {
    // first check to see if there are even configuration properties....
    if (this.configProperties == null)
    {
      // Prefixes are derived here rather than taken from fields, because the fields are only set
      // by confirmParameters during verify.
      return DatabaseVerifier.DESCRIPTION;
    }

    // next, confirm that there's a value for pvmParams.  This shouldn't be
    // needed because a check should have occurred prior, but it's done
    // to be safe.
    if (!StringUtils.hasValue(this.pvmParams))
    {
      return DatabaseVerifier.DESCRIPTION;
    }

    // build the description
    StringBuffer descBuf = new StringBuffer();

    descBuf.append("Check database value using pvmparams \"");
    descBuf.append(this.pvmParams);
    descBuf.append("\"");

    // as an addendum to the description line above if you have a query
    // description property, add it
    descBuf.append(getPropertyValueBasedOnQueryPrefix("querydesc"));

    // also add the query text, or "n/a" when the query is suppressed
    deriveQueryDetails(descBuf);

    return descBuf.toString();
  }

  private void deriveQueryDetails(StringBuffer descBuf)
  {
    // see if the query is suppressed
    String queryPrefix = derivePrefixFromParams(this.pvmParams, 1);

    // The suppress flag is read under the second pvmparams piece, the same prefix loadProperty
    // uses.
    if ("true".equalsIgnoreCase(
      this.configProperties.getProperty(
        queryPrefix + "." + "querysuppress")))
    {
      descBuf.append(", n/a");
    }
    else
    {
      descBuf.append(getPropertyValueBasedOnQueryPrefix("query"));
    }
  }

  private String getPropertyValueBasedOnQueryPrefix(String propertyName)
  {
    String queryPrefix = derivePrefixFromParams(this.pvmParams, 1);
    String val = this.configProperties.getProperty(
      queryPrefix + "." + propertyName);

    if (StringUtils.hasValue(val))
    {
      return ", " + val;
    }
    else
    {
      return "";
    }
  }

  public int getMode()
  {
    return this.mode;
  }

  private void loadInstanceVariables(
      Properties properties, String token, AttributeRule attributeRule,
      Vector attributeValues)
  {
    String generic;
    String suppressMode;
    String mode;

    // load properties / variables for query and failure descriptions/etc
    this.query = loadProperty("query", properties, this.query);
    // Each property falls back to the field's current value. On a reused instance, a property
    // absent now keeps the value from the previous call. generic, querysuppress and mode instead
    // default afresh on every call.
    this.queryDesc = loadProperty("querydesc", properties, this.queryDesc);
    this.toomany = loadProperty("toomany", properties, this.toomany);
    this.nomatch = loadProperty("nomatch", properties, this.nomatch);
    this.nomatchfilter =
      loadProperty("nomatchfilter", properties, this.nomatchfilter);
    this.nomatchfilterpattern = loadProperty(
      "nomatchfilterpattern", properties, this.nomatchfilterpattern);
    this.nodata = loadProperty("nodata", properties, this.nodata);
    this.match = loadProperty("match", properties, this.match);
    this.toomanyPrefix =
      loadProperty("toomanyprefix", properties, this.toomanyPrefix);
    this.nomatchPrefix =
      loadProperty("nomatchprefix", properties, this.nomatchPrefix);
    this.nomatchfilterPrefix = loadProperty(
      "nomatchfilterprefix", properties, this.nomatchfilterPrefix);
    this.nodataPrefix = loadProperty("nodataprefix", properties, this.nodataPrefix);
    generic = loadProperty("generic", properties, null);
    suppressMode = loadProperty("querysuppress", properties, "false");
    mode = loadProperty("mode", properties, "default");

    // assign appropriate values to the database bind parameters
    this.bindParameters =
        BindParameter.createQueryBindParameters(this.queryPropPrefix, properties);

    // if a non-null nomatchfilter was supplied, compile pattern relative to its
    // contents
    compileNomatchFilterPatternIfThere();

    // determine whether generic failure messages are wanted
    if ((generic != null) && "true".equalsIgnoreCase(generic))
    {
      // Only "true", in any case, enables generic messages. Any other value or absence disables
      // them.
      this.generic = true;
    }
    else
    {
      this.generic = false;
    }

    // set mode - terse or other
    if ((mode != null) && "terse".equalsIgnoreCase(mode))
    {
      // Only "terse", in any case, selects TERSE_MODE. Anything else gives detailed failures.
      this.mode = TERSE_MODE;
    }
    else
    {
      this.mode = DEFAULT_MODE;
    }

    // determine if the query should be suppressed
    if ((suppressMode != null) && "true".equalsIgnoreCase(suppressMode))
    {
      this.suppressMode = true;
    }
    else
    {
      this.suppressMode = false;
    }

    // load failure levels
    loadLevels(properties, attributeRule);

    // When attributeValues is null, matchValue and matchLabel keep whatever the previous call
    // left.
    if (attributeValues != null)
    {
      // determine the value that were matching against - the default is the
      // value of the ldap attribute
      if ("$attrvalue".equalsIgnoreCase(this.match))
      {
        // Only the first ldap value becomes matchValue, so an empty vector fails here. matchcase
        // "upper" or "lower" selects case folding, and matchtrim is passed through unparsed.
        this.matchValue = StringUtils.trim(
          (String) attributeValues.get(0),
          MiscUtils.isPropertyEqualTo(
            this.queryPropPrefix + ".matchcase", "upper", properties, false),
          MiscUtils.isPropertyEqualTo(
            this.queryPropPrefix + ".matchcase", "lower", properties, false),
          (String) properties.get(this.queryPropPrefix + ".matchtrim"));
        this.matchLabel = "ldap attribute";
      }
      else if ("$token".equalsIgnoreCase(this.match))
      {
        this.matchValue = StringUtils.trim(
          token,
          MiscUtils.isPropertyEqualTo(
            this.queryPropPrefix + ".matchcase", "upper", properties, false),
          MiscUtils.isPropertyEqualTo(
            this.queryPropPrefix + ".matchcase", "lower", properties, false),
          (String) properties.get(this.queryPropPrefix + ".matchtrim"));
        this.matchLabel = "token";
      }
      // otherwise the contents of match just get assigned to matchValue
      else
      {
        // A literal expected value gets no case or trim handling.
        this.matchValue = this.match;
        this.matchLabel = "expected";
      }
    }
  }

  private void compileNomatchFilterPatternIfThere()
  {
    if (StringUtils.hasValue(this.nomatchfilterpattern))
    {
      try
      {
        if ((this.nomatchfilterpattern.startsWith("/") &&
             this.nomatchfilterpattern.endsWith("/i")))
        {
          // A value written as "/regex/i" loses its leading "/" and trailing "/i" and is compiled
          // case-insensitively. For example, "/abc/i" has length 6 and compiles "abc". Any other
          // form, including "/abc/", is compiled as written, slashes included.
          this.pattern = Pattern.compile(
            this.nomatchfilterpattern.substring(
              1, this.nomatchfilterpattern.length() - 2),
            Pattern.CASE_INSENSITIVE);
        }
        else
        {
          this.pattern = Pattern.compile(this.nomatchfilterpattern);
        }
      }
      catch (PatternSyntaxException e)
      {
        MessageFormat msgForm = new MessageFormat(ERROR_INVALID_REGEX);
        throw new IllegalStateException(msgForm.format(new Object[]
          {
          this.queryPropPrefix + "." + "nomatchfilterpattern",
          this.nomatchfilterpattern,
          e.getMessage()
        }));
      }
    }
  }

  /**
   * Each failure kind has its own level under the query prefix. A level of 8 later suppresses that
   * kind entirely.
   */
  private void loadLevels(Properties properties, AttributeRule attributeRule)
  {
    // failure level for too many rows
    this.toomanyLevel = MiscUtils.getLevel(
      this.queryPropPrefix + "." + "toomanylevel",
      properties, attributeRule);

    // failure level for no data returned
    this.nodataLevel = MiscUtils.getLevel(
      this.queryPropPrefix + "." + "nodatalevel",
      properties, attributeRule);

    // failure level for mismatched data
    this.nomatchLevel = MiscUtils.getLevel(
      this.queryPropPrefix + "." + "nomatchlevel",
      properties, attributeRule);

    // failure level for data that doesn't matched because it doesn't conform
    // to a regex pattern
    this.nomatchfilterLevel = MiscUtils.getLevel(
      this.queryPropPrefix + "." + "nomatchfilterlevel",
      properties, attributeRule);
  }

  private String loadProperty(String propertyName, Properties properties,
                              String defaultValue)
  {
    // Keys are the query prefix, a dot and the name. For example, prefix "myquery" and name
    // "nodata" give "myquery.nodata".
    return MiscUtils.getStringProperty(
        properties, this.queryPropPrefix + "." + propertyName, defaultValue);
  }

  /**
   * Prefixes must be set first: the query check and cache lookup below, and loadInstanceVariables
   * afterwards, all build keys from queryPropPrefix.
   */
  private void confirmParameters()
  {
    if (!StringUtils.hasValue(this.pvmParams))
    {
      throw new IllegalStateException(ERROR_NO_PVMPARAM);
    }

    // a prefix relating to the database configuration and a prefix for
    // the query configuration information
    this.databasePropPrefix = derivePrefixFromParams(this.pvmParams, 0);
    this.queryPropPrefix = derivePrefixFromParams(this.pvmParams, 1);

    // start to load attributes, first query
    this.query = assertThatPropertyIsDefined(
      this.queryPropPrefix, "query", this.configProperties, ERROR_NO_QUERY);

    // here's how to know if you have a multi-valued db field to compare -
    // dbdelimitchar
    this.dbDelimitChar = deriveDbDelimitChar(this.pvmParams);

    // also assert that if anything's in the cache for the query that it has
    // been loaded
    assertThatCacheIsLoaded();
  }

  static String deriveDbDelimitChar(String pvmParams)
  {
    String delimitedChar = null;
    boolean exists;

    String[] pvmParamVal = splitPieces(pvmParams);

    for (int i = 0; i < pvmParamVal.length; i++)
    {
      // The key is matched case-insensitively and the whole piece must match. ".+" needs at least
      // one character after '=', so "dbdelimitchar=" alone leaves single-value mode. The first
      // matching piece wins.
      exists = pvmParamVal[i].toLowerCase().matches("dbdelimitchar=.+");

      // if exists was set, then something was present in the pvmParams
      if (exists)
      {
        // The value starts after the 14 characters of "dbdelimitchar=" and keeps its original
        // case, because only the test is lowercased. For example, piece "DbDelimitChar=;" yields
        // ";".
        delimitedChar = pvmParamVal[i].substring(14);
        break;
      }
    }

    return delimitedChar;
  }

  /**
   * A comma after index 0 is needed to split. With no comma, or only a leading one, both
   * prefixes are the whole value lowercased. For example, "MyDb,MyQuery" gives element 0 "mydb"
   * and element 1 "myquery", while "solo" gives "solo" for both. Element 1 needs at least two
   * non-empty pieces.
   */
  static String derivePrefixFromParams(String val, int element)
  {
    String prefix;

    // if the val doesn't contain a comma, just return it
    if (val.indexOf(',') > 0)
    {
      // when the pvmParams string contains a comma, the convention indicates
      // that the first value for it corresponds to the database property
      // and the second one corresponds to the query property.
      prefix = splitPieces(val)[element].toLowerCase();
    }
    else
    {
      prefix = val.toLowerCase();
    }

    return prefix;
  }

  private static String[] splitPieces(String val)
  {
    // commons-lang3 split treats adjacent commas as one and returns no empty tokens, so "a,,b"
    // yields two pieces.
    return org.apache.commons.lang3.StringUtils.split(val, ',');
  }

  static String assertThatPropertyIsDefined(String prefix, String propText,
                                            Properties props,
                                            String failureMessage)
  {
    String propName = prefix + "." + propText;
    String val;

    // Properties.get ignores default properties, unlike getProperty. A non-String value fails the
    // cast.
    val = (String) props.get(propName);

    // confirm the existance of a name.  if it's not there, throw an error
    if (!StringUtils.hasValue(val))
    {
      // {0} in the message is the full property name. For example, "myquery.query".
      MessageFormat msgForm = new MessageFormat(failureMessage);
      throw new IllegalStateException(msgForm.format(
        new String[]{propName}));
    }

    return val;
  }

  // retrieve the cache, throwing an exception if it hasn't been loaded.
  private void assertThatCacheIsLoaded()
  {
    // go through several steps before assigning the cache.  first, confirm
    // the argument ends in cache.
    if (doesPvmparamEndInCache(this.pvmParams))
    {
      // the cache is used... confirm that it is loaded.
      this.usingCache = true;
      // The batch cache is registered as "batchcache" and holds one map per query prefix. A null
      // map means that query was not loaded.
      this.cache = ((SimpleCache) ObjectRegister.getObject(
        "batchcache")).getCache(this.queryPropPrefix);

      if (this.cache == null)
      {
        throw new IllegalStateException(
          "Query cache for " + this.queryPropPrefix + " has not been loaded.");
      }
    }
    else // the database is queried directly
    {
      this.usingCache = false;
    }
  }

  static boolean doesPvmparamEndInCache(String pvmParam)
  {
    // The cache is used only when ",cache" is the trailing piece, in any case. For example,
    // "db,q,CACHE" qualifies, while "db,qcache" does not. The "cache" piece also counts as a piece
    // when prefixes are derived.
    return pvmParam.toLowerCase().endsWith(",cache");
  }

  boolean isGeneric()
  {
    return this.generic;
  }

  String getDbDelimitChar()
  {
    return this.dbDelimitChar;
  }

  boolean isSuppressMode()
  {
    return this.suppressMode;
  }

  boolean usingCache()
  {
    return this.usingCache;
  }

  String getMatch()
  {
    return this.match;
  }

  String getQueryDescription()
  {
    return this.queryDesc;
  }

  String getNomatch()
  {
    return this.nomatch;
  }

  String getNomatchFilter()
  {
    return this.nomatchfilter;
  }

  String getNomatchFilterPattern()
  {
    return this.nomatchfilterpattern;
  }

  String getNodata()
  {
    return this.nodata;
  }

  String getToomany()
  {
    return this.toomany;
  }

  String getQuery()
  {
    return this.query;
  }

  int getNomatchLevel()
  {
    return this.nomatchLevel;
  }

  int getNomatchFilterLevel()
  {
    return this.nomatchfilterLevel;
  }

  int getNodataLevel()
  {
    return this.nodataLevel;
  }

  int getToomanyLevel()
  {
    return this.toomanyLevel;
  }

  String getDatabasePropertyPrefix()
  {
    return this.databasePropPrefix;
  }

  String getQueryPropertyPrefix()
  {
    return this.queryPropPrefix;
  }
}
