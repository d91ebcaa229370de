/*
 * Holds one labeled line of failure detail text along with its line number; an unset label reads
 * as an empty string, while unset text stays null.
 */
package oracle.rat.tfa.tnt.ldap.subworkers.bv;

public class FailureDetailLine {
  private long lineNumber;
  private String label;
  private String text;

  public void setLineNumber(long lineNumber) {
    this.lineNumber = lineNumber;
  }

  public long getLineNumber() {
    return lineNumber;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public String getLabel() {
    return (label == null) ? "" : label;
  }

  public void setText(String text) {
    this.text = text;
  }

  public String getText() {
    return text;
  }
  
}
