package oracle.rat.tfa.tnt.ldap;

import java.io.IOException;
import java.util.ArrayList;

import oracle.rat.tfa.tnt.util.MiscUtils;

import org.xml.sax.SAXException;

/**
 * This class abstracts the configuration that governs the scripted configuration
 * of the LDAP Directory Information Tree (DIT) - this configuration file
 * contains entry rules which will mutate the configuration of the
 * directory.
 */
public class RuleSet {
  /** List of entry rules. */
  private ArrayList rules = new ArrayList();
  private String revision;
  
  /**
   * Sets the revision.
   * @param revision The revision to set.
   */
  public void setRevision(String revision) {
    this.revision = revision;
  }

  /**
   * Gets the revision.
   * @return Returns the revision.
   */
  public String getRevision() {
    return revision;
  }

  /**
   * Add an <code>EntryRule</code> to this <code>RuleSet</code>.
   */
  public void addRule(EntryRule rule) {
    // Rules keep their insertion order, and that order decides which rule getRule returns.
    rules.add(rule);
  }

  /**
   * Get an <code>EntryRule</code> by specifying the <code>id</code>.
   * @param id the id of the <code>EntryRule</code> to be returned.
   * @return the entry if found or <code>null</code> if one cannot be found
   * with that <code>id</code>.
   */
  public EntryRule getRule(String id) {
    // Ids match ignoring case and surrounding spaces; with duplicate ids the first rule added
    // wins. A null id throws NullPointerException.
    for (int i = 0; i < rules.size(); i++) {
      EntryRule rule = (EntryRule)rules.get(i);
      if (rule.getId().trim().equalsIgnoreCase(id.trim())) {
        return rule;
      }
    }
    return null;
  }

  /**
   * This method will load a <code>RuleSet</code> object given it's name. Once
   * constructed the object contains the parsed data from the configuration
   * file specified.
   * @param xslLocation Location of xsl to use
   * @param fileLocation The name of the file containing the test configuration 
   *                     information.
   * @return Fully configured RuleSet
   * @throws IOException
   * @throws SAXException
   */
  public static RuleSet load(String xslLocation, 
                             String fileLocation)throws IOException,
                                                        SAXException {
    // The loaded object must be a RuleSet, otherwise this cast throws ClassCastException.
    return (RuleSet)MiscUtils.load(xslLocation, fileLocation);
  }
}
