package oracle.rat.tfa.tnt.ldap;

import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;

import oracle.rat.tfa.tnt.util.MiscUtils;

/**
 * By default ldap attribute values can be replaced
 *
 */
public class DefaultAttributeValueReplacer implements AttributeValueReplacer {

  public DefaultAttributeValueReplacer(){}

  /**
   * Replaces an existing attribute value with a new one
   * @param ldapConnection opened ldap connection
   * @param dnBase the distinguished name of the entry to modify
   * @param attribute attribute name to replace the attribute value for
   * @param oldValue old attribute value to be replaced
   * @param newValue new attribute value to be set
   * @param illegalRuleSetupMsg error message to be used when removing the
   *                            'oldValue'
   * @param issueResolutionMsg error message to be used when adding the
   *                           'newValue'
   * @throws Exception if a modification fails with a non-matching exception
   */
  public void replaceAttributeValue( LDAPConnection ldapConnection, String dnBase,
                                     String attribute, String oldValue,
                                     String newValue, String illegalRuleSetupMsg,
                                     String issueResolutionMsg )
         throws Exception {
    DirContext dirContext = ldapConnection.getDirContext();

    // The single slot is reused, so the remove and the add go out as two separate modifyAttributes
    // calls, not one combined change.
    ModificationItem[] mods = new ModificationItem[1];

    //remove the old value
    mods[0] = new ModificationItem( DirContext.REMOVE_ATTRIBUTE,
                                    new BasicAttribute( attribute, oldValue ) );
    // If the remove fails with a matching exception it is ignored and the add still runs; any
    // other failure stops before the add.
    modifyEntry( dnBase, illegalRuleSetupMsg, dirContext, mods );

    //add the new value
    mods[0] = new ModificationItem( DirContext.ADD_ATTRIBUTE,
                                    new BasicAttribute( attribute, newValue ) );
    modifyEntry( dnBase, issueResolutionMsg, dirContext, mods );
  }

  private void modifyEntry( String dnBase, String ignoredMsg,
                            DirContext dirContext, ModificationItem[] mods )
         throws Exception {
    try {
      dirContext.modifyAttributes( dnBase, mods );
    } catch ( Exception e ) {
      // Exceptions matching the given message are dropped, and any other exception propagates out
      // of replaceAttributeValue.
      MiscUtils.swallowMatchingException( e, ignoredMsg );
    }
  }
}
