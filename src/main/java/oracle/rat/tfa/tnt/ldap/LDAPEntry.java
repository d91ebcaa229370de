package oracle.rat.tfa.tnt.ldap;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.naming.NamingException;

import oracle.rat.tfa.tnt.LabelledText;
import oracle.rat.tfa.tnt.PlainText;
import oracle.rat.tfa.tnt.util.StringUtils;

/**
 * This implementation of <code>Entry</code> uses an LDAP <code>Directory</code>
 * as the source of the attributes for the entry.
 */
public class LDAPEntry implements Entry {
  /** Message displayed for attribute value being undisclosed. */
  public static final String HIDE_VALUE = "value not shown (use ldapsearch to view)";
  private String source;
  private String description;
  private String dn;
  /**
   * Values below 1, including this default of -1, make getMaxMessageWidth return 80 and
   * getMessageWrapThreshold return 10.
   */
  private int maxMessageWidth = -1;
  private int messageWrapThresh = -1;
  /**
   * Keys are looked up in lower case, because getAttributeValues lowercases the name first; each
   * value is a Vector of String values.
   */
  private HashMap attributes;
  private String[] baseAttrList;
  private String[] baseIgnoreAtts;
  private String[] noDescAtts;
  private String[] noCompAtts;
  private EntryRule entryRule;
  private ComparableValueProvider comparableProvider;
  /**
   * Used by runEntryComparison to fetch the matching entry from another connection;
   * setEntryProvider replaces it.
   */
  private EntryProvider provider = new DefaultEntryProvider();

  /**
   * Instantiates a new entry with the supplied attributes.
   * @param source server name for the DIT being considered.
   * @param description description of the LDAP Entry.
   * @param dn the Distinguished Name (DN) of the entry.
   * @param attributes the set of attributes to be associated with this entry.
   */
  public LDAPEntry(String source, String description, String dn,
      HashMap attributes) {
    this.source = source;
    this.description = description;
    this.dn = dn;
    this.attributes = attributes;
    // The caller's map is changed in place. A "dn" key holding the lower-cased DN is added,
    // replacing any existing one, so DNs are compared like any other attribute and case alone is
    // not reported as a value difference. Nothing is added when hasValue rejects the DN or the map
    // is null.
    if (oracle.rat.tfa.tnt.util.StringUtils.hasValue(dn) && attributes != null) {
      // Add a dn attribute for use when comparing entries
      Vector dnVector = new Vector();
      dnVector.add(dn.toLowerCase());
      this.attributes.put("dn", dnVector);
    }
  }

  /**
   * Get the rdn of this <code>Entry</code>.
   */
  public String getRDN() {
    return extractRDN(getDN());
  }

  void setEntryProvider(EntryProvider provider) {
    this.provider = provider;
  }

  /**
   * Get the list of attributes which should be considered when using the
   * default comparison behaviour for this entry.
   */
  public String[] getBaseAttributeList() {
    return baseAttrList;
  }

  /**
   * Set the list of attributes which should be considered when using the
   * default comparison behaviour for this entry. If populated it takes
   * precedence over the comparison controls.
   */
  public void setBaseAttributeList(String[] baseAttrList) {
    this.baseAttrList = baseAttrList;
  }

  /**
   * Get the list of attributes which should be ignored when using the default
   * comparison behaviour for this entry. Can be used in conjuction with the
   * setting of the base attributes list to give fine control over comparison
   * behaviour.
   */
  public String[] getBaseIgnoreAttributes() {
    return baseIgnoreAtts;
  }

  /**
   * Set the list of attributes which should be ignored when using the default
   * comparison behaviour for this entry. Can be used in conjuction with the
   * setting of the base attributes list to give fine control over comparison
   * behaviour.
   */
  public void setBaseIgnoreAttributes(String[] baseIgnoreAtts) {
    this.baseIgnoreAtts = baseIgnoreAtts;
  }

  /**
   * Get the list of attributes which should not be compared.
   */
  public String[] getNoCompareAttributes() {
    return noCompAtts;
  }

  /**
   * Set the list of attributes which should not be compared.
   */
  public void setNoCompareAttributes(String[] noCompAtts) {
    this.noCompAtts = noCompAtts;
  }

  /**
   * Get the list of attributes which should not be described.
   */
  public String[] getNoDescribeAttributes() {
    return noDescAtts;
  }

  /**
   * Set the list of attributes which should not be described.
   */
  public void setNoDescribeAttributes(String[] noDescAtts) {
    this.noDescAtts = noDescAtts;
  }

  /**
   * Get the <code>source</code> of this <code>LDAPEntry</code>.
   */
  public String getSource() {
    return source;
  }

  /**
  * Get the <code>description</code> of this <code>LDAPEntry</code>.
  */
  public String getDescription() {
    return description;
  }

  /**
  * Get the maximum width for messages associated with this entry.
  */
  public int getMaxMessageWidth() {
    // Any value below 1 falls back to 80 columns, so 0 does not mean unlimited.
    return maxMessageWidth < 1 ? DEFAULT_MAX_MESSAGE_WIDTH : maxMessageWidth;
  }

  /**
   * Set the maximum width for messages displayed in the end file associated
   * with this entry.
   */
  public void setMaxMessageWidth(int maxMessageWidth) {
    this.maxMessageWidth = maxMessageWidth;
  }

  /**
   * Get the message wrapping threshold for messages associated with this entry.
   */
  public int getMessageWrapThreshold() {
    // Any value below 1 falls back to 10 spare characters.
    return messageWrapThresh < 1 ? DEFAULT_MSG_WRAP_THRESH : messageWrapThresh;
  }

  /**
   * Set the message wrapping threshold for messages associated with this entry.
   * This denotes the number of spare characters on the right hand side
   * required to trigger word wrapping between multiple lines to the message
   * will occupy. In other words: if wrapping to multiple lines would mean that
   * we don't use more than 'messageWrapThresh' characters of the width on the
   * right hand side before wrapping to an extra line, the message is kept on a
   * single line.
   */
  public void setMessageWrapThreshold(int messageWrapThresh) {
    this.messageWrapThresh = messageWrapThresh;
  }

  /**
   * Returns the header used by the <code>getDifferences()</code> method for
   * the entry with this supplied <code>Entry</code> is compared to this
   * <code>Entry</code>.
   * @param otherEntry the other <code>Entry</code> object.
   * @return the header.
   */
  public String[] getDifferencesHeader(Entry otherEntry) {
    String header[] = null;
    MessageFormat headMsg = null;
    int widest = 0;

    widest = oracle.rat.tfa.tnt.util.StringUtils.getWidestWidth(
        getSource(), otherEntry.getSource());

    // Here DNs match ignoring case and surrounding spaces, while getDifferences does not trim
    // them.
    if (getDN().trim().equalsIgnoreCase(otherEntry.getDN().trim())) {
      header = new String[1]; // Header message (1 line)
      // One line when both sides share a DN. "DN:" is aligned to the wider source name, so with
      // sources "ldap1" and "replica2" the width is 8.
      header[0] = oracle.rat.tfa.tnt.util.StringUtils.right("DN:", widest) +
        " " + getDN();
    } else {
      header = new String[2]; // Header message (2 lines)
      // Two lines, one per source, each in the form "<source>, DN: <dn>" and aligned to the same
      // width.
      headMsg = new MessageFormat("{0}, DN: {1}");
      header[0] = headMsg.format(new Object[] {
        oracle.rat.tfa.tnt.util.StringUtils.right(getSource(), widest),
        getDN()});
      header[1] = headMsg.format(new Object[] {
        oracle.rat.tfa.tnt.util.StringUtils.right(otherEntry.getSource(), 
                                                  widest),
        otherEntry.getDN()});
    }
    return header;
  }

  /**
   * Get an <code>Set</code> object containing all the attribute types names
   * associated with this Entry.
   */
  public Set getAttributeTypes() {
    // This is the map's live key view, so removing a name from it removes that attribute from the
    // entry.
    return attributes.keySet();
  }

  /**
   * Get an <code>Set</code> object containing all the attribute names
   * associated with this Entry which should be considered during a comparison
   * with another entry.
   */
  public Set getComparableAttributeTypes() {
    // With no exclusions and no ignore patterns, every attribute is comparable, including the
    // added "dn".
    if ((noCompAtts == null || noCompAtts.length == 0)
        && !hasEntryRuleIgnorePatterns()) {
      return getAttributeTypes();
    } else {
      HashSet comparison = new HashSet();
      HashSet exclusion = new HashSet();

      // Add any attributes that should be excluded to this set
      if (noCompAtts != null) {
        // Exclusions match names exactly and case-sensitively, unlike isAttributeIgnored, so they
        // must use the same case as the keys.
        exclusion = new HashSet(Arrays.asList(noCompAtts));
      }
      // Skip excluded attributes and those matching the entry rule ignore patterns
      Iterator ai = getAttributeTypes().iterator();
      while (ai.hasNext()) {
        String current = (String)ai.next();
        // A name is kept only when it is not excluded and no ignore pattern matches it.
        if (!exclusion.contains(current) && !matchIgnorePatterns(current)) {
          comparison.add(current);
        }
      }
      return comparison;
    }
  }

  /**
   * Are there patterns configured in the entry rule that mean certain
   * attributes can be excluded from comparison.
   * @return true if patterns defined, false if not.
   */
  private boolean hasEntryRuleIgnorePatterns() {
    if (entryRule != null && entryRule.getIgnorePatterns().size() > 0) {
      return true;
    }
    return false;
  }

  /**
   * Determine if the attribute name matches any of the entry rule ignore
   * patterns.
   * @param attr the attribute name
   * @return whether a pattern matches.
   */
  private boolean matchIgnorePatterns(String attr) {
    ArrayList irules = new ArrayList();
    if (entryRule != null) {
      // Without an entry rule the list stays empty and nothing matches.
      irules = entryRule.getIgnorePatterns();
    }
    for (int i = 0; i < irules.size(); i++) {
      Pattern p = (Pattern)irules.get(i);
      // matches() requires the whole name to fit the pattern, so a pattern "c" does not match
      // "cn".
      if (p.matcher(attr).matches()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Get the first value of <code>attr</code> associated with 
   * this entry (there may be more than one).
   * @param attr the name of the attribute.
   * @return the first attribute value.
   */
  public String getFirstAttributeValue(String attr) {
    Vector values = getAttributeValues(attr);

    // Returns null both when the attribute is absent and when it has no values.
    if (values == null || values.size() == 0) {
      return null;
    } else {
      return (String)values.get(0);
    }
  }

  /**
   * Get the values of the attribute <code>name</code>.
   * @param name the name of the attribute.
   * @return the values.
   */
  public Vector getAttributeValues(String name) {
    // The name is lower-cased before lookup, so callers may use any case. Returns null for an
    // absent attribute.
    return (Vector)attributes.get(name.toLowerCase());
  }

  /**
   * Get the differences between this LDAP entry and the one supplied.
   * @param otherEntry the entry to compare this entry to.
   * @return the differences.
   */
  public ArrayList getDifferences(Entry otherEntry) {
    ArrayList differences = new ArrayList();
    boolean anyDifferences = false;

    // This check ignores case but does not trim. A DN difference is recorded and the attribute
    // comparison still runs.
    if (!getDN().equalsIgnoreCase(otherEntry.getDN())) {
      differences.add("Distinguished names (DN) are different");
      // We can continue if we like
    }
    // Comparing in both directions reports attributes that exist on only one side, because each
    // pass walks only the comparable types of its first entry.
    anyDifferences =
        compareAttributeValues(differences, this, otherEntry, anyDifferences);
    anyDifferences =
        compareAttributeValues(differences, otherEntry, this, anyDifferences);
    return differences;
  }

  /**
   * Describe this <code>Entry</code> and return the descriptions.
   */
  public ArrayList describeEntry() {
    int widest = StringUtils.getWidestWidth(attributes.keySet());
    ArrayList details;

    // 11 is the length of "No describe", the longest heading, so headings line up even when every
    // attribute name is shorter.
    if (widest < 11) { widest = 11; }; // Minimum required because of headings
    details = new ArrayList();
    details.add("Entry description. ($Revision: /main/2 $)");
    details.add("");
    details.add(StringUtils.right("Entry", widest) + ": " + description);
    details.add(StringUtils.right("Source", widest) + ": " + source);
    // The DN may wrap onto several lines at the entry's message width.
    details.addAll(StringUtils.wrap(StringUtils.right("DN", widest) + ": ",
      getDN(), getMaxMessageWidth(), getMessageWrapThreshold()));
    // Output optional parameters
    addPropertyDescription(baseAttrList, "Attributes", details, widest);
    addPropertyDescription(baseIgnoreAtts, "Ignoring", details, widest);
    addPropertyDescription(noCompAtts, "No compare", details, widest);
    addPropertyDescription(noDescAtts, "No describe", details, widest);
    details.add("");
    details.add(StringUtils.right("Attributes", widest));
    details.add(StringUtils.right("----------", widest));
    return details;
  }

  private void addPropertyDescription(String[] props, String name, 
                                      ArrayList desc, int defWidth) {
    // A null list prints nothing, while an empty one still prints its heading. Duplicates are
    // dropped and the remaining names are sorted before joining.
    if (props != null) {
      desc.add(StringUtils.right(name, defWidth) + ": " + 
               StringUtils.getConcatenatedSortedElements(
                 new HashSet(Arrays.asList(props))));
    }
  }

  /**
   * Describe all the attributes of this <code>Entry</code> and return the
   * descriptions.
   */
  public ArrayList describeAttributes() {
    int widest = StringUtils.getWidestWidth(attributes.keySet());
    ArrayList details = new ArrayList();
    ArrayList atts = new ArrayList(attributes.keySet());
    // Sorting gives the report a stable attribute order, since the map's own order is not defined.
    Collections.sort(atts);

    Iterator i = atts.iterator();
    while(i.hasNext()) {
      Vector values = null;
      String name = (String)i.next();
      // An attribute hidden by name, ignoring case, shows a single HIDE_VALUE line however many
      // values it holds.
      if (!isAttributeIgnored(name, noDescAtts)) {
        values = (Vector)attributes.get(name);
      } else {
        values = new Vector();
        values.add(HIDE_VALUE);
      }
      String mval = null;
      for (int j = 0; j < values.size(); j++) {
        // The first value is labelled with the attribute name and later ones with their position,
        // so "mail" with three values gives "mail", "(2)" and "(3)".
        if (j == 0) {
          mval = name;
        } else {
          mval = "(" + Integer.toString(j + 1) + ")";
        }
        details.addAll(StringUtils.wrap(StringUtils.right(mval, widest) +
                                 ": ", (String)values.get(j),
                                 getMaxMessageWidth(),
                                 getMessageWrapThreshold()));
      }
    }
    return details;
  }

  /**
   * Check if the supplied attribute is to be ignored.
   * @param attr the attribute to check.
   * @param ignores the array of attributes to be ignored.
   * @return if it should be ignored.
   */
  private boolean isAttributeIgnored(String attr, String[] ignores) {
    // A null list hides nothing. Matching ignores case.
    if (ignores == null) {
      return false;
    }
    String current = null;
    for (int i = 0; i < ignores.length; i++) {
      current = ignores[i];
      if (current.toLowerCase().equals(attr.toLowerCase())) {
        return true;
      }
    }
    return false;
}

  /**
   * Compare the attribute values of the entry supplied with the entry being
   * compared against.
   * @param details the details of the comparison to be populated.
   * @param current the entry being compared.
   * @param other the entry to be compared against.
   * @param any are there any differences between the entries.
   */
  private boolean compareAttributeValues(ArrayList details, Entry current,
                                         Entry other, boolean any) {
    // Only the comparable attributes of the current entry are checked
    Set currentAtts = current.getComparableAttributeTypes();
    Iterator names = currentAtts.iterator();
    String attID, message;
    Vector currentValues = null, otherValues = null;
    MessageFormat valMsg = null;
    int widest = 0;

    while (names.hasNext()) {
      attID = (String)names.next();
      currentValues = current.getComparableAttributeValues(attID);
      otherValues = other.getComparableAttributeValues(attID);
      // Values match when each list contains all of the other, so order and repeat counts are
      // ignored: [a, a, b] equals [b, a]. An attribute missing on the other side always counts as
      // a difference.
      if (otherValues == null ||
          !currentValues.containsAll(otherValues) ||
          !otherValues.containsAll(currentValues)) {
        // Different list of values, display the current ones
        if (!any) { any = true; } // We found a difference
        valMsg = new MessageFormat("{0}, {1} values: {2}");
        widest =
            StringUtils.getWidestWidth(current.getSource(), other.getSource());
        // The message is truncated to the current entry's maximum width.
        message = valMsg.format(new Object[] {
           StringUtils.right(current.getSource(), widest), attID,
           StringUtils.getConcatenatedSortedElements(currentValues)});
        details.add(StringUtils.truncateString(current.getMaxMessageWidth(),
                    message));
      }
      // If this is null then the attribute does not exist for @other
      if (otherValues == null) {
        // This line follows the values line, so a missing attribute produces two lines.
        valMsg = new MessageFormat("{0}, {1} does not exist");
        details.add(valMsg.format(new Object[] {other.getSource(), attID}));
      }
    }
    return any;
  }

  /**
   * Get the distinguished name. This is a unique name for the entry within
   * the DIT provided by the server. Note that the suffix/root value of this
   * DIT can vary from server to server (even within a replicated
   * configuration).
   */
  public String getDN() {
    return dn;
  }

  /**
   * Verify this LDAP Entry.
   * @param conns the LDAP connections.
   * @param results the results.
   * @param rule the entry rule to be used for verification.
   * @param rules the available entry rules.
   * @param token the token being verified.
   * @param properties the configuration which governs the verification.
   * @param compared whether a comparison has already occured (ie 2 entries
   *        supplied in the entry rule).
   * @param con the connection to use for verification.
   * @param v Verifier
   */
  public void verify(LDAPConnection[] conns, Results results, EntryRule rule,
      RuleSet rules, String token, Properties properties, boolean compared,
      LDAPConnection con, Verifier v) {
    LDAPConnection thisCon = con;
    // With no explicit connection, the first one is used for the description; checkConsistency
    // treats that one as the base.
    if (thisCon == null) {
      thisCon = conns[0];
    }
    // Widen messages for the entry description
    setMaxMessageWidth(200);
    addEntryDescriptionToResults(this, results, rule, thisCon);
    // Carry out a consistency check if multiple ldap servers were supplied
    if (!compared) {
      checkConsistency(conns, results, rule);
    }
    ArrayList atts = rule.getAttributeRules();
    // Attribute rules run in the order the entry rule lists them.
    for (int i = 0; i < atts.size(); i++) {
      AttributeRule att = (AttributeRule)atts.get(i);
      att.verify(conns, this, results, rules, rule, token, properties, v);
    }
  }

  /**
   * Add the entry and attribute descriptions to results to the results.
   * @param entry the entry thats to be desribed.
   * @param results the results to add these details to.
   * @param rule the entry rule currently being used.
   * @param con the ldap connection being used.
   */
  private void addEntryDescriptionToResults(Entry entry, Results results,
                                          EntryRule rule, LDAPConnection con) {
    ArrayList descriptions = entry.describeEntry();
    ArrayList atts = entry.describeAttributes();
    for (int i = 0; i < atts.size(); i++) {
      descriptions.add(atts.get(i));
    }
    // Results keys descriptions by this text, so a second description with the same rule,
    // connection and DN replaces the first.
    results.addEntryDescription(rule.getDescription() + " (" +
        con.getDescription() + ") " + entry.getDN(), descriptions);
  }

  /**
   * Check if the search results on all the servers is consistent with the
   * main LDAP server.
   * @param conns the LDAP ocnnections used for the search.
   * @param results the results.
   */
  private void checkConsistency(LDAPConnection[] conns, Results results,
                                EntryRule rule) {
    // If we're supposed to carry out a consistency check
    if (!rule.getCheckconsistency() || conns.length <= 1) { return; }
    // Get the "base" name of the first LDAP server
    String baseDesc = conns[0].getDescription();
    // Carry out a consistency check on all bar the first supplied DIT
    for (int i = 1; i < conns.length; i++) {
      // Connection 0 is the base and every other connection is checked against it. A null
      // connection is logged with its 1-based position and skipped without counting as a test.
      if (conns[i] == null) {
        Logger.getLogger("oracle.rat.tfa.tnt.ldap.LDAPEntry").severe("Unable to test " + 
                                                    "entries at ldap " +
                                                    "connection " + (i + 1) + 
                                                    " (base=1), connection " +
                                                    "object is null!");
        continue;
      }
      // Log a consistency check test
      results.incrementTestCount(new PlainText("entry-rule: " +
        rule.getDescription() + ", check consistency on " + baseDesc + " to " +
        conns[i].getDescription()));
      // The test text recorded above contains ", check consistency on", which Results.renderTests
      // uses to split the label from the description.
      try {
        // If differences are found then this updates the results 
        runEntryComparison(conns, i, results, rule, baseDesc);
      } catch (NamingException ne) {
        // Report that the matching entry could not be retrieved
        ArrayList details = new ArrayList();
        // A failed lookup on one connection is recorded as a level 4 failure, and the loop moves
        // on to the next connection.
        details.add(new LabelledText("Verify", "Check consistency of " +
                                     rule.getDescription() + " on " +
                                     baseDesc + " to " +
                                     conns[i].getDescription()));
        // trim() removes the leading space left when the fail prefix is empty.
        String message = rule.getFailprefix() +
                         " Unable to get matching dn on " +
                         conns[i].getDescription();
        details.add(new LabelledText("Failure", message.trim()));
        details.add(new LabelledText("dn", getDN()));
        details.add(new LabelledText("NamingException", ne.getMessage()));
        Failure failure = new Failure(details);
        // In Results.renderStatus, level 4 failures raise the overall status only as far as INFO.
        failure.setLevel(AttributeRule.CONSISTENCY_LEVEL);
        results.addFailure(failure);
      }
    }
  }

  /**
   * Carry out an LDAP search to compare two entries. Using the
   * <code>Entry</code>.
   * @param conns the LDAP connections.
   * @param index the index of the connection to be searched.
   * @param results the results to be updated.
   * @param baseDesc the description of the base connection being searched.
   * @throws NamingException if problems running the search.
   */
  private void runEntryComparison(LDAPConnection[] conns, int index,
                                  Results results, EntryRule rule,
                                  String baseDesc) throws NamingException {
    // This entry's DN is looked up on the other connection; a NamingException propagates to
    // checkConsistency.
    LDAPEntry otherEntry = provider.findEntry(conns[index], rule, getDN(),
      rule.getDescription());
    otherEntry.setMaxMessageWidth(200);
    // The other entry is described whether or not differences are found.
    addEntryDescriptionToResults(otherEntry, results, rule, conns[index]);
    ArrayList diffs = getDifferences(otherEntry);
    // Nothing is recorded when the entries match.
    if (diffs.size() > 0) {
      // We have differences, update the results
      ArrayList failureDetails = new ArrayList();
      failureDetails.add(new LabelledText("Verify",
                         "Compare " + rule.getDescription() + " on " +
                         baseDesc + " to " + conns[index].getDescription()));
      failureDetails.add(new LabelledText("Failure",
                         rule.getFailureDescription() + " entries on " +
                         baseDesc + " and " + conns[index].getDescription() +
                         " are not the same"));
      // Add the description of the differences header
      String[] header = getDifferencesHeader(otherEntry);
      for (int i = 0; i < header.length; i++) {
        failureDetails.add(new PlainText(header[i]));
      }
      // Display the differences in the failure
      for (int i = 0; i < diffs.size(); i++) {
        failureDetails.add(new PlainText((String)diffs.get(i)));
      }
      Failure failure = new Failure(failureDetails);
      failure.setLevel(AttributeRule.CONSISTENCY_LEVEL);
      results.addFailure(failure);
    }
  }

  /**
   * Get the comparable attribute values for the attribute supplied.
   * @param attName the name of the attribute whose comparable value 
   *        is required.
   */
  public Vector getComparableAttributeValues(String attName) {
    // Each call loads the provider class again and creates a fresh instance. If that fails, the
    // raw attribute values are used.
    if (valueProviderConfigured()) {
      return comparableProvider.getComparableValues(attName, this);
    } else {
      return getAttributeValues(attName);
    }
  }

  /**
   * Verify whether a comparable value provider has been configured in the
   * entry rule governing this LDAP entry.
   * @return whether a value provider is in play.
   */
  private boolean valueProviderConfigured() {
    if (entryRule == null) { return false; }

    String className = entryRule.getComparablevalueprovider();
    if (!oracle.rat.tfa.tnt.util.StringUtils.hasValue(className)) {
      return false;
    }
    // Attempt to load class
    try {
      // Any failure here is logged and treated as no provider. This includes a missing class, one
      // that is not a ComparableValueProvider, or an error in setParams.
      Class implement = Class.forName(className);
      comparableProvider = (ComparableValueProvider)implement.
                             newInstance();
      comparableProvider.setParams(entryRule.getComparablevalueparams());
      return true;
    } catch (Exception e) {
      Logger.getLogger("oracle.rat.tfa.tnt.ldap.LDAPEntry").severe("Unable to " +
               "load ComparableValueProvider: " + className + 
               " Exception: " + e.toString());
      return false;
    }
  }

  /**
   * Set the configuration for entries of this categorisation.
   */
  public void setEntryRule(EntryRule rule) {
    this.entryRule = rule;
  }

  /**
   * Get the configuration for this entry group.
   */
  public EntryRule getEntryRule() {
    return entryRule;
  }

  /**
   * This will extract the "RDN" value of a DN. In other words, when supplied 
   * "cn=admin,ou=People,dc=example,dc=com" it will return "admin".
   * @param dn the DN to have the RDN extracted from.
   * @return the RDN.
   */
  public static String extractRDN(String dn) {
    // Empty or blank DNs give an empty string.
    if (!oracle.rat.tfa.tnt.util.StringUtils.hasValue(dn) || 
        !oracle.rat.tfa.tnt.util.StringUtils.hasValue(dn.trim())) {
      return "";
    }
    // Only the part before the first comma is used, and from it the text after the first "=".
    // lang3 split drops empty pieces, so "cn=a=b" gives "a" and "=x" gives "x".
    String[] parts = org.apache.commons.lang3.StringUtils.split(dn, ",");
    parts = org.apache.commons.lang3.StringUtils.split(parts[0], "=");
    if (parts.length > 1) {
      return parts[1]; // This is what we are looking for
    } else {
      // Without an "=", the whole first component is returned.
      return parts[0]; // No '=' present
    }
  }

}
