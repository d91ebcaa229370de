/*
 * Runs whole-string regex checks against the first value of the attribute named by this rule's id.
 * A matchfirst regex must match that value, a notmatchfirst regex must not, and a null regex
 * counts as a pass. The instance tests report mismatches through the parent attribute rule. The
 * static batch check reports nothing on a mismatch and combines each rule's two results with its
 * AND, OR or XOR junction. The parent must be set before any check that can report.
 */
package oracle.rat.tfa.tnt.ldap;

import java.util.ArrayList;
import java.util.Vector;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

// Regex checks for the matchfirst and notmatchfirst rule elements
public class CheckRule {
   /**
    * Messages are built as value + fragment + regex, so value "abc" failing case-sensitive "x.*"
    * gives "abc does not match case sensitive regex: x.*". The case variant is picked by
    * ignoreCase.
    */
   public static final String MATCH_FAIL_INCASE = " does not match case insensitive regex: ";
   public static final String MATCH_FAIL_CASE = " does not match case sensitive regex: ";
   public static final String NOMATCH_FAIL_INCASE = " matches case insensitive regex: ";
   public static final String NOMATCH_FAIL_CASE = " matches case sensitive regex: ";
   public static final String PATTERN_SYNTAX = "Failed attribute-rule test because ruleset has regex in match or notmatch" +
                                               " definition with invalid syntax: ";
   private AttributeRule parent;
   private String id;
   private String matchFirst;
   private String notMatchFirst;
   private String junction;
   private boolean ignoreCase;

   public String getId() {
      return id;
   }

   public void setParentRule(AttributeRule ar) {
      parent = ar;
   }

   public AttributeRule getParent() {
      return parent;
   }

   public void setId(String id) {
      this.id = id;
   }

   public String getMatchfirst() {
      return matchFirst;
   }

   public void setMatchfirst(String v) {
      matchFirst = v;
   }

   public String getNotmatchfirst() {
      return notMatchFirst;
   }

   public void setNotmatchfirst(String v) {
      notMatchFirst = v;
   }

   public boolean getIgnorecase() {
      return ignoreCase;
   }

   public void setIgnorecase(boolean v) {
      ignoreCase = v;      
   }

   public String getJunction() {
      return junction == null ? "AND" : junction;
   }

   public void setJunction(String s) {
      // The comparison ignores case, so "Or" and "xor" are normalised; null or any other text
      // stores AND, which is also what an unset junction reads as.
      if ("or".equalsIgnoreCase(s)) {
         this.junction = "OR";
      } else if ("xor".equalsIgnoreCase(s)) {
         this.junction = "XOR";
      } else {
         this.junction = "AND";
      }
   }

   // Tests that the first value of the attribute matches the matchfirst regex pattern
   public boolean runMatchFirstTest(Entry entry, Results results) {
      return runFirstValueTest(entry, results, matchFirst, true, MATCH_FAIL_CASE, MATCH_FAIL_INCASE, true);
   }

   // Tests that the first value of the attribute does not match the notmatchfirst regex pattern
   public boolean runNotMatchFirstTest(Entry entry, Results results) {
      return runFirstValueTest(entry, results, notMatchFirst, false, NOMATCH_FAIL_CASE, NOMATCH_FAIL_INCASE, true);
   }

   // Used by notMatchFirstTest and matchFirstTest to run regex on the first value only
   private boolean runFirstValueTest(Entry entry, Results results, String regex, boolean shouldMatch, String messageCase, String messageNoCase, boolean isAPITest) {
      boolean passed = true;
      // With no regex configured, the test passes without reading the attribute.
      if (regex != null) {
         Vector values = entry.getAttributeValues(getId());
         try {
            Pattern pattern = derivePattern(regex);
            String subjectOfTest = null;
            if  (values != null) {
               // Only the first value is tested; later values of a multi-valued attribute are
               // ignored.
               subjectOfTest = (String) values.get(0);
            } else {
               // Use a blank string so the test does not blow up if the attribute is missing
               subjectOfTest = "";
            }
            // matches() needs the whole value to fit, so "ab" fails "a" but satisfies "a.*".
            boolean matches = pattern.matcher(subjectOfTest).matches();
            // The test fails when the outcome is not the wanted one: a match for notmatchfirst, or
            // no match for matchfirst.
            if ((shouldMatch && !matches) || (!shouldMatch && matches)) {
               passed = false;
               // Mismatches are reported only by the instance tests; runChecks passes false and
               // relies on the returned flag.
               if (isAPITest) {
                  if (ignoreCase) {
                     parent.generateErrorMessages( results, subjectOfTest + messageNoCase + regex);
                  } else {
                     parent.generateErrorMessages(results, subjectOfTest + messageCase + regex);
                  }
               }
            }
         } catch (PatternSyntaxException pse) {
            // A bad regex fails the test and is reported even when isAPITest is false.
            passed = false;
            parent.generateErrorMessages(results, PATTERN_SYNTAX + regex + ", Error: " + pse.toString());
         }
      }
      return passed;
   }

   private Pattern derivePattern(String s) {
      Pattern result;
      if (ignoreCase) {
         result = Pattern.compile(s, Pattern.CASE_INSENSITIVE );
      } else {
         result = Pattern.compile(s);
      }
      return result;
   }

   /**
    * Returns true only when every CheckRule in the list passes under its junction; a null list
    * passes and non-CheckRule elements are skipped. AND fails if either test fails, OR only if
    * both fail, XOR if both fail or both pass. With XOR, matchfirst "a.*" and notmatchfirst
    * "ab.*", value "ac" passes both so the call returns false, while "ab" passes only the first
    * and the loop goes on.
    */
   public static boolean runChecks(ArrayList chkRules, Entry entry, Results results) {
      boolean result = true;
      boolean firstResult;
      boolean secondResult;

      if ( chkRules != null ){
         for ( int i=0; i<chkRules.size(); i++ ) {
            Object chkObj = chkRules.get(i);
            if ( chkObj instanceof CheckRule ){
               CheckRule chkRule = (CheckRule)chkObj;
               firstResult = chkRule.runFirstValueTest(entry, results, chkRule.getMatchfirst(), true, MATCH_FAIL_CASE,
                                                       MATCH_FAIL_INCASE, false);
               if ( !firstResult && "AND".equals(chkRule.getJunction()) ) {
                  return false;
               }
               // Under OR or XOR this second test still runs after a failed first one, since the
               // junction can still be met.
               secondResult = chkRule.runFirstValueTest(entry, results, chkRule.getNotmatchfirst(), false, NOMATCH_FAIL_CASE, NOMATCH_FAIL_INCASE, false);

               if ( !secondResult && "AND".equals(chkRule.getJunction()) ) {
                  return false;
               }
               // This applies to every junction; under AND it has already returned above.
               if ( !firstResult && !secondResult ) {
                  return false;
               }
               if ( firstResult && secondResult && "XOR".equals(chkRule.getJunction()) ) {
                  return false;
               }
            }
         }
      }
      return result;
   }
}
