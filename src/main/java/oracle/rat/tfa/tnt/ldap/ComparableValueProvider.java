package oracle.rat.tfa.tnt.ldap;

import java.util.Vector;

/*
 * Use this interface to generate derived Vector(s) of comparable values for an attribute value, if required.
 * The implemented ComparableValueProvider is applied across every attribute (or type)
 * and is configured through the entry rule.
 */

public interface ComparableValueProvider {

  /**
   * Parameters arrive as one delimited string, and the implementation splits them itself.
   */
  void setParams(String paramsDelimitedText);
  
  Vector getComparableValues(String attributeType, LDAPEntry forEntry);
  
}
