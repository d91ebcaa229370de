package oracle.rat.tfa.tnt.ldap;

/**
 * Implementations receive the search base and filter that located the entry alongside its DN.
 */
public interface AttributeValueReplacer
{
   /**
    * Replaces a value of an attribute in an ldap entry.
    * 
    * @param connection The LDAPConnection to operate against.
    * @param dn The distinguished name of the entry to modify.
    * @param attribute The name of the attribute to modify.
    * @param oldValue The original value of the attribute.
    * @param newValue The new value of the attribute.
    * @param searchBase The base of the search
    * @param filter The filter of the search.
    * @throws Exception If there is a problem replacing the attribute value.
    */
    void replaceAttributeValue(LDAPConnection connection, String dn, String attribute, String oldValue, String newValue, String searchBase, String filter) throws Exception;
    
}
