/*
 * Defines the contract for a pluggable verification method attached to an attribute rule. It
 * receives pvmparams, a description and configuration properties through setters, and verify is
 * then called per entry with the rule context and the parent Verifier.
 */
package oracle.rat.tfa.tnt.pvm;

import java.util.Properties;
import java.util.Vector;

import oracle.rat.tfa.tnt.ldap.AttributeRule;
import oracle.rat.tfa.tnt.ldap.Entry;
import oracle.rat.tfa.tnt.ldap.EntryRule;
import oracle.rat.tfa.tnt.ldap.LDAPConnection;
import oracle.rat.tfa.tnt.ldap.Results;
import oracle.rat.tfa.tnt.ldap.RuleSet;
import oracle.rat.tfa.tnt.ldap.Verifier;

/**
 * behaviour for verifying a given value against a given linked (or nested) value.
 *
 */
public interface Verifiable {

      public String getPvmparams();

      public void setPvmparams(String pvmParams);

      public String getPvmdesc();

      public void setPvmdesc(String pvmDesc);

      public Properties getConfigurationProperties();

      public void setConfigurationProperties(Properties props);

      /**
       * Implementations in this package report either through parent token properties or through
       * failures added to results, and may throw.
       */
      public void verify(LDAPConnection[] refConnections,  Entry entry,  Results results, RuleSet ruleSet, EntryRule rule, 
                                        AttributeRule attrRule, String entryId, Verifier parent, Vector attributeValues) throws Exception;

      public String getDescription();

}
