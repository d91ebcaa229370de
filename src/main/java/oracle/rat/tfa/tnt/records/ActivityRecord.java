package oracle.rat.tfa.tnt.records;

import java.io.Serializable;
import java.util.HashMap;

/**
 * One line of a calendar activity log: an event (e.g. SIGNON) and the attributes of the client
 * that caused it (e.g. Name).
 */
public class ActivityRecord extends Record implements Serializable
{
  private String event;
  private HashMap clientAttributes;

  public ActivityRecord(String timestamp, String host, String event, HashMap clientAttributes)
  {
    super(timestamp, host);
    this.event = event;
    this.clientAttributes = clientAttributes;
  }

  public String getEvent()
  {
    return event;
  }

  /**
   * @return attribute name to value (String)
   */
  public HashMap getClientAttributes()
  {
    return clientAttributes;
  }
}
