package oracle.rat.tfa.tnt.records;

import java.io.Serializable;

/**
 * Base of the records read from a log: a timestamp and the host it came from.
 */
public abstract class Record implements Serializable
{
  private String timestamp;
  private String host;

  public Record(String timestamp, String host)
  {
    this.timestamp = timestamp;
    this.host = host;
  }

  public String getTimestamp()
  {
    return timestamp;
  }

  public String getHost()
  {
    return host;
  }
}
