package oracle.rat.tfa.tnt;

import oracle.rat.tfa.tnt.util.StringUtils;

/**
 * Wrapper for PlainText class, adds INFO: label
 */
public class PlainInfoText extends PlainText implements InfoMessage {

    public PlainInfoText(String text) {
        super(text);
    }


    /*
        Render text prefixed with the INFO: label.
     */
    public String render(int width) {
        // The prefix goes in front of the base rendering, so the width is handled exactly as in
        // PlainText.
        return "INFO: " + super.render(width);
    }

    public String renderXML() {

        StringBuffer buffer = new StringBuffer();
        buffer.append("<message>");
        // The INFO label is a fixed element ahead of the text.
        buffer.append("<label>INFO</label>");
        StringUtils.renderElement("text", super.getText(), buffer);
        buffer.append("</message>");
        return buffer.toString();

    }
}
