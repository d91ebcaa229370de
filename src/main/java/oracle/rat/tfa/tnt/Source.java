/*
 * Holds a record's file path and line number, set once in the constructor. It renders them as a
 * plain label or as an XML source element.
 */
package oracle.rat.tfa.tnt;

import java.io.Serializable;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Names where a record came from: the file and the line in it.
 */
public class Source implements Serializable {

    private String file;
    private int line;

    public Source(String file, int line) {
        this.file = file;
        this.line = line;
    }

    public String toString() {
        return "source: " + file + ", line " + line;
    }

    public String renderXML() {
        StringBuffer buf = new StringBuffer();
        buf.append("<source");
        // A null file leaves out the attribute, giving e.g. <source line="12"/>.
        if (file != null) {
            buf.append(" file=\"" + StringEscapeUtils.escapeHtml3(file) + "\"");
        }
        buf.append(" line=\"" + line + "\"/>");
        return buf.toString();
    }
}
