/*
 * Collects the lines of one verification failure as an ordered list of renderable items and
 * renders them as indented text or as an XML group. The list usually starts with Verify and
 * Failure labelled lines. A fail code is taken from the Failure line's text when it starts with
 * FAIL-, INFO- or WARN-. The severity level is kept beside the content.
 */
package oracle.rat.tfa.tnt.ldap;

import java.io.Serializable;
import java.util.ArrayList;

import oracle.rat.tfa.tnt.LabelledText;
import oracle.rat.tfa.tnt.Renderable;
import oracle.rat.tfa.tnt.util.MiscUtils;
import oracle.rat.tfa.tnt.util.StringUtils;

import org.apache.commons.lang3.StringEscapeUtils;

public class Failure implements Renderable, Serializable {
   public static final String VERIFY_LABEL = "Verify";
   public static final String FAILURE_LABEL = "Failure";
   public static final String ATTRIBUTE_LABEL = "attribute";

   /**
    * Only the list constructor leaves this at ERROR_LEVEL; the other constructors set it.
    */
   private int level = AttributeRule.ERROR_LEVEL;
   private ArrayList basicContent = new ArrayList();

   public Failure(String ruleDescription, String failDescription, int level) {
      createInitialContent(ruleDescription, failDescription);
      this.level = level;
   }

   public Failure(AttributeRule rule, String label, String message, boolean suppressAttribute) {
      createInitialContent(rule.getRuleDescription(), rule.getFailDescription());
      if (!suppressAttribute) {
         // Unless suppressed, an attribute line gives the rule's id after the Verify and Failure
         // lines.
         basicContent.add(new LabelledText(ATTRIBUTE_LABEL, rule.getId()));
      }
      if (label != null || message != null) {
         // Do not show a blank line if there would be nothing to show
         basicContent.add(new LabelledText(label, message));
      }
      // The rule's own level replaces the default.
      level = rule.getLevelAsInt();
   }

   private void createInitialContent(String ruleDescription, String failDescription) {
      basicContent.add(new LabelledText(VERIFY_LABEL, ruleDescription));
      basicContent.add(new LabelledText(FAILURE_LABEL, failDescription));
   }

   public String getBaseFailure() {
      // this method uses a very tenuous link to the content
      // maybe a better method is to simply add an id.
      String result = "Unknown failure...";  // in case we do not find a failure.
      // The last Failure-labelled item with non-null text wins; a list with none yields the
      // placeholder.
      if (basicContent != null) {
         for (int index = 0; index < basicContent.size(); index++) {
            if (basicContent.get(index) instanceof Renderable) {
               Renderable ren = (Renderable)basicContent.get(index);
               if ( ren instanceof LabelledText) {
                  String lab = ((LabelledText)ren).getLabel();
                  String text = ((LabelledText)ren).getText();
                  if ( lab != null && text != null && lab.equals(FAILURE_LABEL) ) {
                     result = ((LabelledText)ren).getText();
                  }
               }
            }
         }
      }
      return result;
   }

   public Failure(AttributeRule rule, String label, String message) {
      this(rule, label, message, false);
   }

   public Failure(ArrayList renderables) {
      // The given list is kept itself, not copied, so later changes to it show up in this failure.
      this.basicContent = renderables;
   }

   public void setAdditionalContent(ArrayList content) {
      this.basicContent.addAll(content);
   }

   public void setLevel(int level) {
      this.level = level;
   }

   public int getLevel() {
      return level;
   }

   public String getFailCode() {
      String baseFailure = getBaseFailure();
      String failCode = "UNKNOWN";  // set default value in case we don't find a match
      // The prefix check ignores case: "fail-0042 Missing cn" gives "fail-0042", "WARN-7" gives
      // all of "WARN-7", and any other text gives UNKNOWN.
      if (baseFailure.toUpperCase().startsWith("FAIL-") ||
          baseFailure.toUpperCase().startsWith("INFO-") ||
          baseFailure.toUpperCase().startsWith("WARN-")) {
          // fail codes are taken as the first 9 characters, or all of a shorter description
           failCode = baseFailure.substring(0,Math.min(9, baseFailure.length()));
      }
      return failCode;
   }

   public String getLevelDescription() {
      return AttributeRule.deriveLevelDescription(level);
   }

   public String render(int indent) {
      StringBuffer str = new StringBuffer();
      if (basicContent != null) {
         Object obj;
         for (int index = 0; index < basicContent.size(); index++) {
            obj = basicContent.get(index);
            // Items that are not Renderable are skipped; each rendered item is followed by a new
            // line.
            if (obj instanceof Renderable) {
               str.append(((Renderable)obj).render(indent));
               str.append(StringUtils.NEW_LINE);
            }
         }
      }
      return str.toString();
   }

   public int getLabelWidth() {
      return StringUtils.getWidestLabel(basicContent);
   }

   /**
    * Returns the live list, the same one setAdditionalContent appends to.
    */
   public ArrayList getMessages() {
      return this.basicContent;
   }

   public String renderXML() {
      StringBuffer result = new StringBuffer();
      // The base failure is XML-escaped because it goes inside an attribute value; the items are
      // then rendered inside the group element.
      result.append("<group group=\"")
            .append(StringEscapeUtils.escapeXml(getBaseFailure()))
            .append("\" >");
      MiscUtils.renderItems(basicContent, null, result);
      result.append("</group>");
      return result.toString();
   }
}
