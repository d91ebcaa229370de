package oracle.rat.tfa.tnt.records;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One snapshot of an OSWatcher archive file: the timestamp after "zzz ***" and the lines of top
 * and slabinfo output that follow it.
 */
public class OSWatcherRecord extends Record implements Serializable
{
  private ArrayList lines;

  public OSWatcherRecord(String timestamp, String host, ArrayList lines)
  {
    super(timestamp, host);
    this.lines = lines;
  }

  /**
   * @return the snapshot's lines (String), without its "zzz ***" line
   */
  public ArrayList getLines()
  {
    return lines;
  }
}
