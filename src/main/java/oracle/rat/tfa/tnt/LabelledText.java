/*
 * Holds a label and text rendered as one line, the label right-aligned in the given width followed
 * by ": " and the text, or as a message element holding label and text elements.
 */
package oracle.rat.tfa.tnt;

import java.io.Serializable;

import oracle.rat.tfa.tnt.util.StringUtils;

public class LabelledText implements Renderable, Serializable {

    private String label;
    private String text;

    public LabelledText(String label, String text) {
        this.label = label;
        this.text = text;
    }

    public String getLabel() {
        return label;
    }

    public String getText() {
        return text;
    }

    public int getLabelWidth() {
        return label == null ? 0 : label.length();
    }

    public String render(int width) {
        // Example: width 10 and label "worker" pass 4 to indent, so labels line up when the width
        // is the largest getLabelWidth() of a group.
        return StringUtils.indent(width - label.length(), label) + ": " + text;
    }

    public String renderXML() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<message>");
        StringUtils.renderElement("label", label, buffer);
        StringUtils.renderElement("text", text, buffer);
        buffer.append("</message>");
        return buffer.toString();
    }
}
