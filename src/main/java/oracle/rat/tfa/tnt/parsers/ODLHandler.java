/*
 * A SAX handler that builds one record per MESSAGE element. startElement resets the fields and
 * notes the message's position. The four text elements collect into one shared buffer through
 * characters, and endElement stores each trimmed value. The closing MESSAGE tag hands the record
 * to the processor, which must be set before parsing.
 */
package oracle.rat.tfa.tnt.parsers;

import oracle.rat.tfa.tnt.Source;
import oracle.rat.tfa.tnt.processors.MessageProcessor;
import oracle.rat.tfa.tnt.records.BasicRecord;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the MESSAGE elements of an ODL XML log and hands each one,
 * as a BasicRecord, to the message processor. Fields a message lacks are passed as "".
 */
public class ODLHandler extends DefaultHandler {

    private MessageProcessor messageProcessor;

    private Locator locator;

    private Source source;

    private String timestamp;
    private String type;
    private String host;
    private String thread;
    private String message;

    /**
     * Name of the field element being read, null outside one.
     */
    private String field;

    private StringBuffer text = new StringBuffer();

    public void setMessageProcessor(MessageProcessor messageProcessor) {
        this.messageProcessor = messageProcessor;
    }

    public void setDocumentLocator(Locator locator) {
        this.locator = locator;
    }

    public void startElement(String uri, String localName, String qName, Attributes attributes) {

        if ("MESSAGE".equals(localName)) {
            timestamp = "";
            type = "";
            host = "";
            thread = "";
            message = "";
            source = new Source(locator == null ? null : locator.getSystemId(),
                    locator == null ? 0 : locator.getLineNumber());
        } else if ("MSG_TYPE".equals(localName)) {
            // MSG_TYPE carries its value in the TYPE attribute, not as text, so it needs no
            // buffer.
            type = valueOf(attributes.getValue("TYPE"));
        } else if ("TSTZ_ORIGINATING".equals(localName) || "HOST_ID".equals(localName)
                || "THREAD_ID".equals(localName) || "MSG_TEXT".equals(localName)) {
            field = localName;
            // Clearing the buffer keeps text of an earlier field out of this one.
            text.setLength(0);
        }
    }

    // Character data of one element may arrive in several calls.
    public void characters(char[] ch, int start, int length) {
        if (field != null) {
            text.append(ch, start, length);
        }
    }

    public void endElement(String uri, String localName, String qName) {

        // field is null outside the four text elements, and equals(null) is false, so other end
        // tags fall through to the MESSAGE check.
        if (localName.equals(field)) {
            String value = text.toString().trim();
            if ("TSTZ_ORIGINATING".equals(field)) {
                timestamp = value;
            } else if ("HOST_ID".equals(field)) {
                host = value;
            } else if ("THREAD_ID".equals(field)) {
                thread = value;
            } else {
                // Only MSG_TEXT reaches this branch, since field holds one of just four names.
                message = value;
            }
            field = null;
        } else if ("MESSAGE".equals(localName)) {
            messageProcessor.process(new BasicRecord(host, type, thread, timestamp, message), source);
        }
    }

    private String valueOf(String value) {
        return value == null ? "" : value;
    }
}
