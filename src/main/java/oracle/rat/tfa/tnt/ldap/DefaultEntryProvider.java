/*
 * Builds an LDAPEntry for one DN from an entry rule. The rule's comma-separated attribute, ignore,
 * no-compare and no-describe settings become string arrays. The requested attributes are read
 * through the connection's directory context, and the arrays and the rule are stored on the new
 * entry. The static helpers fall back to all attributes, or to empty lists, when the rule or a
 * setting is null.
 */
package oracle.rat.tfa.tnt.ldap;

import java.util.HashMap;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchResult;

import oracle.rat.tfa.tnt.util.MiscUtils;

import org.apache.commons.lang3.StringUtils;

public class DefaultEntryProvider implements EntryProvider {

   // Find/load an LDAP entry based on the specified distinguished name (DN)
   public LDAPEntry findEntry( LDAPConnection conn,
   							   EntryRule        rule,
                               String           dn,
                               String           entryText )
                               throws NamingException {
        // The same attribute and ignore arrays are passed to the directory read and set on the
        // entry, so both agree on what was loaded.
        String   attrList[] = getAttributeList( rule );
        String   ignoreList[] = getIgnoreList( rule );
        LDAPEntry entry = new LDAPEntry( conn.getDescription(),
                                         entryText,
                                         dn,
                                         loadAttributeValues( conn, dn, attrList, ignoreList ) );
        entry.setBaseAttributeList( attrList );
        entry.setBaseIgnoreAttributes( ignoreList );
        entry.setNoCompareAttributes( getNoCompares( rule ) );
        entry.setNoDescribeAttributes( getNoDescribes( rule ) );
        entry.setEntryRule     ( rule );
        return entry;
   }

   // Instantiate an instance of a class implementing Entry.
   // Use this factory when the attributes are already known
   public LDAPEntry createEntryFromResult( LDAPConnection conn,
                                           SearchResult   result,
                                           String         className,
                                           String         entryText )
                                           throws NamingException {

        // Used when a search already returned the attributes, so no further directory read happens
        // here.
        return MiscUtils.entryFactory( conn, result, className, entryText );
   }

   
   private static HashMap loadAttributeValues( LDAPConnection conn, String dn,
                                                String[] attrList, String[] ignoreList )
           throws NamingException {
       // A NamingException from this read passes straight to the caller, and no entry is built.
       Attributes attrs = conn.getDirContext().getAttributes(dn, attrList);

       return MiscUtils.convertAttributesToHashMap( attrs, ignoreList );
   }

   // Retrieve the attribute list from the specified entryRule
   static String[] getAttributeList( EntryRule rule ) {
      // Without a rule or a list, every attribute is requested. Splitting on "," drops empty
      // tokens but keeps spaces, so "cn,,sn" gives [cn, sn] while "cn, sn" gives [cn, " sn"].
      String result[] = {"*"};
      if ( (rule != null) && (rule.getAttributelist() != null) ) {
         return StringUtils.split( rule.getAttributelist(), "," );
      }
      return result;
   }

   // Retrieve the ignorelist from the specified entryRule
   static String[] getIgnoreList( EntryRule rule ) {
      String result[] = {};
      if ( (rule != null) && (rule.getIgnoreattributes() != null) ) {
         // Unlike the attribute list, these names are lower-cased before splitting, so "CN,Mail"
         // becomes [cn, mail].
         result = StringUtils.split( rule.getIgnoreattributes().toLowerCase(), "," );
      }
      return result;
   }

   // Retrieve the no-compare attributes from the specified EntryRule
   static String[] getNoCompares( EntryRule rule ) {
      String result[] = {};
      if ( (rule != null) && (rule.getNocompareattributes() != null) ) {
         result = StringUtils.split( rule.getNocompareattributes().toLowerCase(), "," );
      }
      return result;
   }

   // Retrieve the no-describe attributes from the specified EntryRule
   static String[] getNoDescribes( EntryRule rule ) {
      String result[] = {};
      if ( (rule != null) && (rule.getNodescribeattributes() != null) ) {
         result = StringUtils.split( rule.getNodescribeattributes().toLowerCase(), "," );
      }
      return result;
   }

}
