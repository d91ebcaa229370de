/*
 * Holds the settings of one entry rule: its id and description, the attribute rules it owns, and
 * comma-separated lists that control which attributes are read, ignored, compared and described.
 * Ignore patterns are compiled case-insensitively when their text is set, and bad ones are logged
 * and dropped. Failure text joins an optional prefix to the description. The comparable-value
 * provider class name and its parameters are kept as plain text.
 */
package oracle.rat.tfa.tnt.ldap;

import java.util.ArrayList;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import oracle.rat.tfa.tnt.util.StringUtils;

public class EntryRule {
   private String id;
   private String desc;
   private boolean checkConsistency = false;
   private ArrayList attributeRules = new ArrayList();
   /**
    * Starts as "*" and the setter never stores null, so the getter always returns a value.
    */
   private String attributeList = "*";
   private String ignoreAttributes;
   private String noCompareAttributes;
   private String noDescribeAttributes;
   private String failPrefix;
   private String missingBasePrefix;
   private String comparableValueProvider;
   private String comparableValueParams;

   // Patterns for attributes to ignore
   private String ignoreAttributePatterns;
   private ArrayList ignorePatterns = new ArrayList();

   Logger log = Logger.getLogger( "oracle.rat.tfa.tnt.ldap.EntryRule" );

 public ArrayList getIgnorePatterns(){
    return ignorePatterns;
 }

 public String getIgnoreattributepatterns() {
        return ignoreAttributePatterns;
    }

   public void setIgnoreattributepatterns(String s) {
      ignoreAttributePatterns = s;
      // Each call replaces the compiled list, so earlier patterns are dropped even when the new
      // text yields none.
      ignorePatterns = new ArrayList();
      if (StringUtils.hasValue(s)){
         String[] patterns = org.apache.commons.lang3.StringUtils.split(s, ",");
         addEachPattern(patterns);
      }
  }

    private void addEachPattern(String[] patterns) {
        for (int i = 0; i < patterns.length; i++) {
          try{
             ignorePatterns.add(Pattern.compile(patterns[i], Pattern.CASE_INSENSITIVE));
          }catch(PatternSyntaxException e){
             // The log names the rule by id, which shows as null if the id is set after the
             // patterns.
             log.warning("Entry rule: " + id + " unable to add ignoreattributepattern: " + patterns[i] + " due to PatternSyntaxException: " + e.getMessage());
          }

        }
    }

   public String getFailureDescription() {
      // Prefix "FAIL-0001" with description "Bad DN" gives "FAIL-0001 Bad DN"; with no prefix,
      // only the description is returned.
      return (failPrefix == null) ? desc : failPrefix + " " + desc;
   } //end getFailureDescription

   public EntryRule() {
   }

   public EntryRule( String attributeList ) {
      setAttributelist( attributeList );
   }

   public void setAttributelist( String attrs ) {
      // Null, blank or a lone comma all mean every attribute; any other text is trimmed, so "
      // cn,sn " is stored as "cn,sn".
      if ( attrs == null ||
           "".equals( attrs.trim() ) ||
           ",".equals( attrs.trim() ) ) {
         attributeList = "*";
      } else {
         attributeList = attrs.trim();
      }
   }

   public void setNocompareattributes( String attrs ) {
      // The argument must not be null because it is trimmed; the same holds for the two setters
      // below.
      noCompareAttributes = attrs.trim();
   }

   public void setNodescribeattributes( String attrs ) {
      noDescribeAttributes = attrs.trim();
   }

   public void setIgnoreattributes( String attrs ) {
      ignoreAttributes = attrs.trim();
   }

   public String getAttributelist() {
      return attributeList;
   }

   public String getIgnoreattributes() {
      return ignoreAttributes;
   }

   public String getNocompareattributes() {
      return noCompareAttributes;
   }

   public String getNodescribeattributes() {
      return noDescribeAttributes;
   }

   public void setId( String id ) {
      this.id = id;
   }

   public void setDescription( String desc ) {
      this.desc = desc;
   }

   public void setCheckconsistency( boolean cc ) {
      checkConsistency = cc;
   }

   public String getId() {
      return id;
   }

   public String getDescription() {
      return desc;
   }

   public boolean getCheckconsistency() {
      return checkConsistency;
   }

   /**
    * Returns the live list, so changes made by the caller alter this rule.
    */
   public ArrayList getAttributeRules() {
      return attributeRules;
   }

   public void addRule( AttributeRule attrRule ) {
      attributeRules.add( attrRule );
   }

   public AttributeRule getRule( String attrName ) {
      for ( int i = 0; i < attributeRules.size(); i++ ) {
         AttributeRule rule = (AttributeRule)attributeRules.get( i );
         // Names match case-insensitively after trimming, the first match wins, and null means no
         // rule has that id; attrName must not be null.
         if ( rule.getId().trim().equalsIgnoreCase( attrName.trim() ) ) {
            return rule;
         }
      }
      return null;
   }

   public void setFailprefix( String prefix ) {
      failPrefix = prefix;
   }

   public String getFailprefix() {
      // Unlike getFailureDescription, an unset prefix reads here as an empty string.
      return (failPrefix == null) ? "" : failPrefix;
   }

   public void setMissingbaseprefix( String prefix ) {
      missingBasePrefix = prefix;
   }

   public String getMissingbaseprefix() {
      return missingBasePrefix;
   }

   public void setComparablevalueprovider( String className ) {
          comparableValueProvider = className;
      }

      public String getComparablevalueprovider() {
          return comparableValueProvider;
   }

   public void setComparablevalueparams( String p ) {
          comparableValueParams = p;
   }

   public String getComparablevalueparams() {
          return comparableValueParams;
   } 
}
