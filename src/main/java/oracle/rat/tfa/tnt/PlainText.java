/*
 * Holds an unlabelled message: it renders as its text at any width, reports a label width of zero,
 * and in XML becomes a message element holding only a text element.
 */
package oracle.rat.tfa.tnt;

import java.io.Serializable;

import oracle.rat.tfa.tnt.util.StringUtils;

public class PlainText implements Renderable, Serializable {

    private String text;

    public PlainText(String text) {
        this.text = text;
    }

    public String getText(){
        return text;
    }

    public int getLabelWidth() {
        return 0;
    }

    public String render(int width) {
        return text;
    }

    public String renderXML(){

        StringBuffer buffer = new StringBuffer();
        buffer.append("<message>");
        StringUtils.renderElement("text", text, buffer);
        buffer.append("</message>");
        return buffer.toString();

    }
}
