/*
 * Computes four derived token properties from an LDAP entry and hands each to the calling Verifier
 * through addTokenProperty. verify is the only entry point; each private helper reads attributes
 * from the entry, lower-cases them and falls back to a fixed default such as "unknown" or
 * "invalid" when the data doesn't fit. The pvmparams value, when set, is a regular expression that
 * can force the employee type to "test". The entry must be an LDAPEntry, since three helpers cast
 * it.
 */
package oracle.rat.tfa.tnt.pvm;

import java.util.Properties;
import java.util.Vector;
import java.util.regex.Pattern;

import oracle.rat.tfa.tnt.ldap.AttributeRule;
import oracle.rat.tfa.tnt.ldap.Entry;
import oracle.rat.tfa.tnt.ldap.EntryRule;
import oracle.rat.tfa.tnt.ldap.LDAPConnection;
import oracle.rat.tfa.tnt.ldap.LDAPEntry;
import oracle.rat.tfa.tnt.ldap.Results;
import oracle.rat.tfa.tnt.ldap.RuleSet;
import oracle.rat.tfa.tnt.ldap.Verifier;
import oracle.rat.tfa.tnt.util.StringUtils;

import org.apache.commons.httpclient.NameValuePair;

public class DeriveBaseProperties
    implements Verifiable
{
    public static final String DESCRIPTION = "Derive base entry properties.";
    private String  params, desc;
    private Properties props;
    
    public DeriveBaseProperties()
    {
        super();
    }
    public String getPvmparams()
    {
        return params;
    }

    public String getPvmdesc()
    {
        return desc;
    }

    public void setPvmparams(String params)
    {
        this.params = params;
    }

    public void setPvmdesc(String desc)
    {
        this.desc = desc;
    }

    public Properties getConfigurationProperties()
    {
        return props;
    }

    public void setConfigurationProperties(Properties props)
    {
        this.props = props;
    }

    public void verify(LDAPConnection[] refConnections,  Entry entry,  Results results, RuleSet ruleSet, EntryRule rule, 
                       AttributeRule attrRule, String entryId, Verifier parent, Vector attributeValues) throws Exception
    {
        // Properties are added in this fixed order: status, manager, employee type, DN locality.
        // Nothing is written to results.
        parent.addTokenProperty(deriveLdapStatus(entry));
        parent.addTokenProperty(deriveAttributeValue(entry, "manager", "ldap_manager"));
        parent.addTokenProperty(deriveEmployeeType(entry));
        parent.addTokenProperty(deriveLdapDnL(entry));
    }
    /**
     * Takes the first value of attrName, lower-cased, or "unknown" when it is absent or has no
     * value. verify uses it for manager, so "CN=Boss" becomes "cn=boss".
     */
    private NameValuePair deriveAttributeValue(Entry entry, String attrName, String propName)
    {
        String attrVal = ((LDAPEntry)entry).getFirstAttributeValue(attrName);
        if(StringUtils.hasValue(attrVal))
          attrVal = attrVal.toLowerCase();
        else
          attrVal = "unknown";
        return new NameValuePair(propName, attrVal);
    }
    private NameValuePair deriveEmployeeType(Entry entry)
    {
        String propName = "ldap_employeetype";
        String propVal = "unknown";
        String employeeType = ((LDAPEntry)entry).getFirstAttributeValue("employeetype");
        if(StringUtils.hasValue(employeeType))
          propVal = employeeType.toLowerCase();
        if(params != null)
        {
          String email = ((LDAPEntry)entry).getFirstAttributeValue("mail");
          if(StringUtils.hasValue(email))
          {
             // matches() needs the whole address to fit the pattern, ignoring case. So params
             // "qa.*" turns "QA1@x" into "test" but leaves "x.qa@y" alone. The pattern is compiled
             // anew on each call.
             if(Pattern.compile(params, Pattern.CASE_INSENSITIVE).matcher(email).matches())
               propVal = "test";
          }
        }
        return new NameValuePair(propName, propVal);
    }
    private NameValuePair deriveLdapStatus(Entry entry)
    {
        String propName = "ldap_status";
        String propVal = "invalid";
        String orclisEnabled = ((LDAPEntry)entry).getFirstAttributeValue("orclisenabled");
        String orclStatus = ((LDAPEntry)entry).getFirstAttributeValue("orclstatus");
        // Only two exact pairings map to a state: true with active gives "enabled", and disabled
        // with in-active gives "disabled". Any other mix stays "invalid", for example true with
        // in-active, or a missing attribute.
        if("true".equalsIgnoreCase(orclisEnabled) && "active".equalsIgnoreCase(orclStatus))
          propVal = "enabled";
        else if("disabled".equalsIgnoreCase(orclisEnabled) && "in-active".equalsIgnoreCase(orclStatus))
          propVal = "disabled";
        return new NameValuePair(propName, propVal);
    }
    private NameValuePair deriveLdapDnL(Entry entry)
    {
        String propName = "ldap_dn_l";
        String propVal = "unknown";
        String dn = entry.getDN();
        // Components are split on commas and not trimmed, so only a component that begins exactly
        // with "l=" (in any case) counts. The first match wins: "cn=a,L=Austin,dc=x" gives
        // "austin". A bare "l=" with nothing after it is passed over.
        String parts[] = org.apache.commons.lang3.StringUtils.split(dn, ",");
        for(int i = 0; i < parts.length; i++)
        {
          String component = parts[i].toLowerCase();
          if(component.startsWith("l=") && component.length() > 2)
          {
            propVal = component.substring(2);
            propVal = propVal.toLowerCase();
            return new NameValuePair(propName, propVal);
          }
        }
        return new NameValuePair(propName, propVal);
    }
    public String getDescription()
    {
        return DESCRIPTION;
    }
}
