/*
 * Contract for sending one email; the implementation decides how each address argument is used.
 */
package oracle.rat.tfa.tnt.email;

/**
 * Sends an email message.
 */
public interface iEmailer
{
  public void sendMessage(String host, String port, String subject, String body, String contentType,
                          String from, String to, String cc, String bcc);
}
