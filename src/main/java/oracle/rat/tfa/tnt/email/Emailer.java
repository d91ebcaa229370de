package oracle.rat.tfa.tnt.email;

import java.util.Properties;
import java.util.logging.Logger;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import oracle.rat.tfa.tnt.util.StringUtils;

/**
 * Sends email over SMTP with JavaMail. to is a comma separated address list; cc and bcc are not
 * used; port may be null. A message that cannot be sent is logged, not thrown, since callers send
 * email only as a notice.
 */
public class Emailer implements iEmailer
{
  private Logger logger = Logger.getLogger("oracle.rat.tfa.tnt.email.Emailer");

  public void sendMessage(String host, String port, String subject, String body, String contentType,
                          String from, String to, String cc, String bcc)
  {
    Properties props = new Properties();
    props.put("mail.smtp.host", host);
    if (StringUtils.hasValue(port))
    {
      props.put("mail.smtp.port", port);
    }
    try
    {
      MimeMessage message = new MimeMessage(Session.getInstance(props));
      message.setFrom(new InternetAddress(from));
      message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
      message.setSubject(subject, "UTF-8");
      message.setContent(body, contentType);
      Transport.send(message);
    }
    catch (MessagingException e)
    {
      logger.severe("Unable to send email \"" + subject + "\" to " + to + " via " + host + ": " + e);
    }
  }
}
