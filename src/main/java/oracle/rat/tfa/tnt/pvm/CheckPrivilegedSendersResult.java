package oracle.rat.tfa.tnt.pvm;

import framework.remote.RemoteResult;

/**
 * One beectl command run by CheckPrivilegedSenders: the host it ran on, the command and its result.
 */
public class CheckPrivilegedSendersResult
{
  private String host;
  private String command;
  private RemoteResult result;

  public CheckPrivilegedSendersResult(String host, String command, RemoteResult result)
  {
    this.host = host;
    this.command = command;
    this.result = result;
  }
}
