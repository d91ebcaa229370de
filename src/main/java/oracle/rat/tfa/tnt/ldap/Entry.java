package oracle.rat.tfa.tnt.ldap;

import java.util.ArrayList;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

/**
 * Read and compare contract for a directory entry. Messages use positional placeholders such as
 * {0} and {1}, which implementing classes fill in.
 */
public interface Entry {
   /*
    *  Attribute labels
    */
   // Static lines for the entry
   static final String COMPARE_HEADER = "Entry comparison.";
   static final String DESCRIBE_HEADER = "Entry description.";
   static final String ATTRIBUTES_HEADER = "Attributes";
   static final String ATTRIBUTES_DIVIDER = "----------";

   // Header lines for a comparison
   static final String COMPARE_THIS = "Comparing \"{0}\" sourced from \"{1}\"";
   /**
    * The five leading spaces make "     with" nine characters, the same as "Comparing", so both
    * quoted names line up.
    */
   static final String COMPARE_OTHER = "     with \"{0}\" sourced from \"{1}\"";

   static final String COMPARE_DN = "{0}, DN: {1}";
   static final String DN_NAMES_DIFFERENT = "Distinguished names (DN) are different";

   // Phrases used by implementing classes to create the messages
   static final String ATTR_TYPES_DIFFERENT = "Attribute types are different";
   static final String ATTR_VALUES_DIFFERENT = "{0} values are different";
   static final String ATTR_DOES_NOT_EXIST = "{0}, {1} does not exist";
   static final String ATTR_TYPES = "{0}, Attribute types: {1}";
   static final String ATTR_VALUES = "{0}, {1} values: {2}";

   /*
    *  DEFAULT VALUES
    */
   static final int DEFAULT_MAX_MESSAGE_WIDTH = 80;
   static final int DEFAULT_MSG_WRAP_THRESH = 10;

   /*
    *  Generic Entry Information
    */
   /**
    *  Returns the distinguished name
    */
   String getDN();

   /**
    *  Returns the relative distinguished name
    */
   String getRDN();

   /**
    * Returns the short description of this LDAP entry
    */
   String getDescription();

   /**
    * Returns the source of this LDAP entry
    */
   String getSource();

   /**
    * Return an array of Strings with one element per line describing what two entries have in common.
    */
   String[] getDifferencesHeader(Entry comparedEntry);

   /**
    * Returns an ArrayList of Strings describing all detected differences between
    * this and the specified entry.
    */
   ArrayList getDifferences(Entry entry);

   /**
    *  Returns a set of attribute types defined on this LDAP entry
    */
   Set getAttributeTypes();

   /**
    *  Returns a set of attribute types defined on this LDAP entry after the application of
    * attribute type removal and attribute type exchanges.
    */
   Set getComparableAttributeTypes();

   /**
    *  Returns the attribute values defined on this LDAP entry for a single attribute type
    * @param   label The attribute-type label
    */
   Vector getAttributeValues(String label);

   /**
    *  Returns the comparable attribute values (which may be derived from the original underlying values) defined on this LDAP entry for a single attribute type
    * @param   label The attribute-type label
    */
   Vector getComparableAttributeValues(String label);

   /**
    * Get the maximum width of description messages
    */
   int getMaxMessageWidth();

   /**
    * Get the message wrapping threshold
    */
   int getMessageWrapThreshold();

   /**
    * Set the maximum width of description messages
    */
   void setMaxMessageWidth(int width);

   /**
    * Sets the message wrapping threshold
    */
   void setMessageWrapThreshold(int thresh);

   ArrayList describeEntry();

   ArrayList describeAttributes();

   // EntryRule is needed in order to generate correct messages
   void setEntryRule(EntryRule myRule);

   EntryRule getEntryRule();

   /**
    * Verifies this entry against the rule, adding what it finds to the results.
    */
   void verify(LDAPConnection[] conns, Results results, EntryRule rule, RuleSet rules,
      String token, Properties properties, boolean compared, LDAPConnection con, Verifier v);
}
