/*
 * Renders a label followed by multi-line text, with every line after the first indented by the
 * label's length plus one so it lines up under the first line's text; the XML form wraps label and
 * text elements in a message element.
 */
package oracle.rat.tfa.tnt;

import java.io.Serializable;

import oracle.rat.tfa.tnt.util.StringUtils;

/**
 * Class for displaying information after a head line, e.g.:
 *
 *               logcheckers
 *                 oracle.rat.tfa.tnt.scans.logcheckers.OracleErrorLogChecker
 *                 oracle.rat.tfa.tnt.scans.logcheckers.OSErrorLogChecker
 *                 ...
 */
public class IndentedText implements Renderable, Serializable {

    private String label;
    private String text;


    IndentedText(String label, String text) {
        this.label = label;
        this.text = text;
    }

    /*
                     indented text
                     indented more text
     */
    public String render(int width) {

        // Example: label "logcheckers" (11 characters) and text "A", newline, "B" give
        // "logcheckers A", then "B" passed to indent with 12; the width argument is not used, and
        // a null text fails here.
        String[] lines = text.split(StringUtils.NEW_LINE);
        StringBuffer buffer = new StringBuffer();

        for(int i = 0; i < lines.length; i++){

            if(i==0){
                buffer.append(label);
                buffer.append(" ");
                buffer.append(lines[i]);
            } else {
                buffer.append(StringUtils.NEW_LINE);
                buffer.append(StringUtils.indent(label.length()+1, lines[i]));
            }
        }

        return buffer.toString();
    }

    public int getLabelWidth() {
        return 0;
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
