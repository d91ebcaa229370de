package oracle.rat.tfa.tnt.ldap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

import oracle.rat.tfa.tnt.PlainText;
import oracle.rat.tfa.tnt.Renderable;
import oracle.rat.tfa.tnt.util.MiscUtils;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * A summary of the results of a search for LDAP entries maintained in an
 * LDAP server.
 */
public class Results {
  /**
   * failCount counts every failure added at any level; per-level lists come from getFailures(int).
   */
  private int testCount = 0, failCount = 0, fatalCount = 0;
  private int matchCount = 0;
  private ArrayList info = new ArrayList(), fatals = new ArrayList(),
    tests = new ArrayList(), warnings = new ArrayList(),
    failures = new ArrayList();
  /**
   * Set during rendering and kept, so a later render never returns to a milder status.
   */
  private String status = "OK";
  // For holding entry descriptions (hash map of entry desc vector lists)
  private LinkedHashMap entryDescriptions = new LinkedHashMap(); 

  /**
   * Get the failures of a given level.
   * @param level the level of failure we are interested in.
   * @return the failure details for all failures of this level.
   */
  public ArrayList getFailures(int level) {
    ArrayList matches = new ArrayList();

    for (int i = 0; i < failures.size(); i++) {
      Failure failure = (Failure)failures.get(i);
      if (failure.getLevel() == level) {
        matches.add(failure);
      }
    }
    return matches;
  }

  /**
   * Get a count of how many matches have been found.
   */
  public int getMatchCount() {
    return matchCount;
  }
  
  /**
   * Get a count of how many tests have run.
   */
  public int getTestCount() {
    return testCount;
  }

  /**
   * Get a count of how many tests have failed.
   */
  public int getFailCount() {
    return failCount;
  }

  /**
   * Get a count of how many fatal errors have occurred.
   */
  public int getFatalCount() {
    return fatalCount;
  }

  /**
   * Increment the test count.
   */
  public void incrementTestCount(Renderable detail) {
    // Each detail must be a PlainText, because renderTests casts to it.
    testCount++;
    tests.add(detail);
  }

  /**
   * Increment the fatal error count.
   */
  public void incrementFatalCount() {
    fatalCount++;
  }

  /**
   * Increment the match count.
   */
  public void incrementMatchCount() {
    matchCount++;
  }

  /**
   * Get any informational messages associated with this output.
   */
  public ArrayList getInfoMessages() {
    return info;
  }

  /**
   * Get a list of the failures recorded for this server.
   */
  public ArrayList getFailures() {
    return failures;
  }

  /**
   * Get a list of the tests that have been run against this server.
   */
  public ArrayList getTestDetails() {
    return tests;
  }

  /**
   * Returns the warnings objects.
   */
  public ArrayList getWarningMessages() {
    return warnings;
  }

  /**
   * Get fatal messages recorded.
   */
  public ArrayList getFatalMessages() {
    return fatals;
  }

  /**
   * Adds an information message to output.
   */
  public void addInfoMessage(Renderable info) {
    this.info.add(info);
  }

  /**
   * Adds an fatal message to output.
   */
  public void addFatalMessage(Renderable fatal) {
    fatals.add(fatal);
  }
  
  /**
   * Adds a warning message to output.
   */
  public void addWarningMessage(Renderable warning) {
    this.warnings.add(warning);
  }

  /**
   * Add a failure object.
   */
  public void addFailure(Failure failure) {
    failCount++;
    failures.add(failure);
  }

  /**
   * Get the list of details describing various entries.
   */
  public LinkedHashMap getEntryDescriptions() {
    return entryDescriptions;
  }

  /**
   * Add a list of entry description details to the list of list of entry
   * descriptions.
   * @param type A description of the type of this entry
   * @param details the list of entry description details.
   */
  public void addEntryDescription(String type, ArrayList details) {
    // Insertion order is kept. A repeated key replaces its details but keeps its original
    // position.
    entryDescriptions.put(type, details);
  }

  /**
   * Generate XML representation of Results object.
   * @return the xml representation
   */
  public String renderXML() {
    // Status is worked out last, from the failures and messages present at render time.
    StringBuffer sbuf = new StringBuffer();
    sbuf.append("<results>");
    renderMessages(sbuf, fatals, "Fatal messages", "fatal");
    renderMessages(sbuf, info, "Search results", "info");
    renderMessages(sbuf, warnings, "Warnings", "warn");
    renderTests(sbuf);
    renderEntries(sbuf);
    renderFailures(sbuf);
    renderStatus(sbuf);
    sbuf.append("</results>");
    return sbuf.toString();
  }
  
  /**
   * Renders a set of messages using the supplied label.
   * @param buf the buff to write the output to.
   * @param messages the list of messages to be displayed.
   * @param label the label to use in the output.
   * @param type the type of message to be used in the display.
   */
  private void renderMessages(StringBuffer buf, ArrayList messages, 
                              String label, String type) {
    // An empty list emits no group at all.
    if (messages.size() > 0) {
      buf.append("<group group=\"" + label + "\" >");
      MiscUtils.renderItems(messages, type, buf);
      buf.append("</group>");
    }
  }

  /**
   * Work out the status of the results.
   * @param buf StringBuffer
   */
  private void renderStatus(StringBuffer buf) {
  
    // Level 0 failures or any fatal message give CRITICAL. Levels 1 to 3 or any warning give
    // WARNING. Levels 4, 5 and 7 give INFO. Levels 6 and 8 leave the status unchanged.
    if (getFailures(AttributeRule.ABORT_LEVEL).size() > 0 ||
      fatals.size() > 0) {
      status = "CRITICAL";
    }

    // Each later step applies only while the status is still OK, so the most severe outcome wins.
    if ("OK".equals(status) && (warnings.size() > 0 ||
        getFailures(AttributeRule.SEVERE_LEVEL).size() > 0 ||
        getFailures(AttributeRule.ERROR_LEVEL).size() > 0 || 
        getFailures(AttributeRule.GOVERNANCE_LEVEL).size() > 0)) {
      status = "WARNING";
    }

    if ("OK".equals(status) && 
       (getFailures(AttributeRule.WARNING_LEVEL).size() > 0 || 
        getFailures(AttributeRule.CONSISTENCY_LEVEL).size() > 0 || 
        getFailures(AttributeRule.UNKNOWN_LEVEL).size() > 0)) {
      status = "INFO";
    }
    buf.append("<status>");
    buf.append(status);
    buf.append("</status>");
  }

  /**
   * Render the tests that were run and their corresponding details.
   * @param sbuf string buffer
   */
  private void renderTests(StringBuffer sbuf) {
    if (tests.size() > 0) {
      sbuf.append("<group group=\"Test details\" >");
      String text = null;
      int pos = 0;

      for (int i = 0; i < tests.size(); i++) {
        // Get the test detail(s)
        text = ((PlainText)tests.get(i)).getText();
        // We need to delineate the section that essentially identifies the
        // test being run from the section that identifies the name of the
        // test being run.
        pos = 2;    // Skip the ", " separator
        // The attribute-rule marker is tried first. For "entry-rule: r, check consistency on A to
        // B", the label is "entry-rule: r" and the text, after skipping ", ", is "check
        // consistency on A to B".
        int end = text.indexOf(", attribute-rule: ");
        if (end == -1) {
          end = text.indexOf(", check consistency on");;
        }
        // Without either marker, the label is empty and the whole text is shown.
        if (end == -1) {
          end = 0;      // No label present in text
          pos = 0;      // Display full text as is
        }
        sbuf.append("<item category=\"test\" ");
        sbuf.append("label=\"" + StringEscapeUtils.escapeXml(
          text.substring(0, end)) + "\" ");
        sbuf.append("text=\"" + StringEscapeUtils.escapeXml(text.substring(
          end + pos)) + "\" ");
        sbuf.append("/>");
      }
      sbuf.append("</group>");
    }
  }

  /**
   * Render any failures recorded for this result set.
   * @param sbuf string buffer
   */
  private void renderFailures(StringBuffer sbuf) {
    int i = 0;
    ArrayList group = null;
    
    // Describe failures grouped by level
    for (i = 0; i < 9; i++) {
      // Only levels 0 to 8 are rendered; failures at other levels are counted but not listed.
      group = getFailures(i);
      if (group.size() > 0) {
        sbuf.append("<group group=\"" + group.size() + " " + 
                    StringUtils.capitalize(
                      AttributeRule.deriveLevelDescription(i)) + 
                    " level failure(s)\" >");
        for (int j = 0; j < group.size(); j++) {
          sbuf.append(((Failure)group.get(j)).renderXML());
        }
        sbuf.append("</group>");
      }
    }
  }

  /**
   * Describe the entries found in this LDAP search in xml format.
   * @param sbuf string buffer
   */
  private void renderEntries(StringBuffer sbuf) {
    if (entryDescriptions.size() > 0) {
      sbuf.append("<group group=\"Entries and attributes\" >");
      Iterator keys = entryDescriptions.keySet().iterator();
      while (keys.hasNext()) {
        // renderSingleEntry advances the shared iterator, so it must be called exactly once per
        // key.
        renderSingleEntry(sbuf, keys);
      }
      sbuf.append("</group>");
    }
  }

  /**
   * Render details for one entry.
   * @param sbuf string buffer
   * @param keys Iterator of keys in entry description array
   */
  private void renderSingleEntry(StringBuffer sbuf, Iterator keys) {
    String key = (String)keys.next();
    sbuf.append("<group group=\"" + StringEscapeUtils.escapeXml(key) + "\" >");
    ArrayList keyValues = (ArrayList)entryDescriptions.get(key);
    for (int i = 0; i < keyValues.size(); i++) {
      String current = (String)keyValues.get(i);
      // We dont want null values (these should only occur if descriptions
      // not wanted)
      if (current != null) {
        sbuf.append("<item ");
        // Use the text up until the first colon as the label
        int pos = current.indexOf(": ");
        if (pos > -1) {
          sbuf.append("label=\"" + StringEscapeUtils.escapeXml(
            current.substring(0, pos)) + "\" ");
          if (oracle.rat.tfa.tnt.util.StringUtils.hasValue(
              current.substring(pos + 2))) {
            sbuf.append("text=\"" + StringEscapeUtils.escapeXml(
              current.substring(pos + 2)) + "\" ");
          }
        } else {
          // Lines without ": ", such as the "Attributes" heading, are emitted as text only.
          sbuf.append("text=\"" + StringEscapeUtils.escapeXml(current) + "\" ");
        }
        sbuf.append("/>");
      }
    }
    sbuf.append("</group>");
  }
}
