package oracle.rat.tfa.tnt.records;

import java.io.Serializable;

import oracle.rat.tfa.tnt.Source;
import oracle.rat.tfa.tnt.util.StringUtils;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Holds data for a basic record.
 */

public class BasicRecord extends Record implements Serializable
{
  private String type;
  private String thread;
  private String message;
  /**
   * Not set by the constructor. It stays null until setSource is called, and renderXML and
   * toString then leave it out.
   */
  private Source source;

  /**
   * Constructor.
   * 
   * @param host Name of host from which the record was extracted
   * @param type Type
   * @param thread Thread
   * @param timestamp Timestamp
   * @param message Message
   */
  public BasicRecord(String host, String type, String thread, String timestamp, String message)
  {
    // The superclass takes the timestamp first and the host second, the reverse of this
    // constructor's parameter order.
    super(timestamp, host);
    this.type = type;
    this.thread = thread;
    this.message = message;
  }

  /**
   * Returns the type of the record.
   * 
   * @return Type of the record
   */
  public String getType()
  {
    return type;
  }

  /**
   * Returns the name of the thread that generated the record.
   * 
   * @return Name of the thread that generated the record
   */
  public String getThread()
  {
    return thread;
  }

  /**
   * Returns the message of the record.
   * 
   * @return Message of the record
   */
  public String getMessage()
  {
    return message;
  }

  public Source getSource()
  {
    return source;
  }

  public void setSource(Source source)
  {
    this.source = source;
  }

  public String renderXML()
  {
    StringBuffer buf = new StringBuffer();
    
    buf.append("<record");
    
    // An attribute is written only when hasValue accepts its value, always in the order host,
    // type, timestamp, thread. Values are HTML 3 escaped, which also escapes the double quote that
    // closes the attribute.
    if (StringUtils.hasValue(super.getHost()))
      buf.append(" host=\"" + StringEscapeUtils.escapeHtml3(super.getHost()) + "\"");
    
    if (StringUtils.hasValue(type))
      buf.append(" type=\"" + StringEscapeUtils.escapeHtml3(type) + "\"");
    
    if (StringUtils.hasValue(super.getTimestamp()))
      buf.append(" timestamp=\"" + StringEscapeUtils.escapeHtml3(super.getTimestamp()) + "\"");
    
    if (StringUtils.hasValue(thread))
      buf.append(" thread=\"" + StringEscapeUtils.escapeHtml3(thread) + "\"");
    
    buf.append(">");
    
    // Characters that are not valid in XML are stripped from the message before it becomes the
    // message element.
    StringUtils.renderElement("message", StringUtils.stripNonValidXMLCharacters(message), buf);
    
    if (source != null)
      buf.append(source.renderXML());
    
    buf.append("</record>");
    
    return buf.toString();
  }

  /**
   * The thread is not included here. The timestamp is labelled "time", and the source comes before
   * the message.
   */
  @Override
  public String toString()
  {
    StringBuffer buf = new StringBuffer();
    appendString(getHost(), "host", buf);
    appendString(type, "type", buf);
    appendString(getTimestamp(), "time", buf);
    if (source != null)
      buf.append(source.toString() + System.getProperty("line.separator"));
    if (message != null)
      buf.append(message + System.getProperty("line.separator"));
    return buf.toString();
  }

  /**
   * Only null is skipped; an empty value still produces a "tag: " line.
   */
  private void appendString(String entity, String tag, StringBuffer buf)
  {
    if (entity != null)
      buf.append(tag + ": " + entity + System.getProperty("line.separator"));
  }
}
