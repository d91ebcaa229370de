package oracle.rat.tfa.tnt.ldap;

/**
 * Implementations also receive the error messages to tolerate on the remove and on the add.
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
    * @param illegalRuleSetupMsg Error message ignored if removing oldValue fails with it.
    * @param issueResolutionMsg Error message ignored if adding newValue fails with it.
    * @throws Exception If there is a problem replacing the attribute value.
    */
    void replaceAttributeValue(LDAPConnection connection, String dn, String attribute, String oldValue, String newValue, String illegalRuleSetupMsg, String issueResolutionMsg) throws Exception;
    
}
