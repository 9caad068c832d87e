package com.selsavio.pmta.api.javamail;

import com.selsavio.pmta.api.submitter.AuthenticationException;
import com.selsavio.pmta.api.submitter.Recipient;
import com.selsavio.pmta.api.submitter.ServiceException;
import com.sun.mail.smtp.SMTPMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.URLName;
import javax.mail.event.ConnectionEvent;
import javax.mail.event.TransportEvent;
import javax.mail.internet.InternetAddress;

/**
 * A JavaMail Transport class that submits a message over the PowerMTA SMTP
 * service. With this class a message can be sent with
 *
 * Transport.send( msg );
 *
 * Only SMTPMessage instances can be sent.
 */
public class PMTATransport extends Transport
{
  /**
   * JavaMail passes -1 to protocolConnect when no port was configured; it is replaced by
   * SMTP_DEFAULT_PORT.
   */
  final static int JAVAMAIL_DEFAULT_PORT = -1;
  final static int SMTP_DEFAULT_PORT = 25;

  private ConnectionDecorator _conn = null;

  public PMTATransport( Session session, URLName url )
  {
    super( session, url );
  }

  /**
   * Releases the submitter connection if the transport was never closed explicitly.
   */
  protected void finalize() throws Throwable
  {
    this.close();
    super.finalize();
  }

  public void close() throws MessagingException
  {
    if (_conn != null)
    {
      _conn.close();
      // Cleared so a second close, including the one from finalize, does not close the connection
      // twice.
      _conn = null;
    }
    // super.close marks the transport disconnected and notifies connection listeners.
    super.close();
  }

  protected boolean protocolConnect( String host, int port, String user,
                                     String password ) throws MessagingException
  {
    try
    {
      int localPort = (port != JAVAMAIL_DEFAULT_PORT) ? port : SMTP_DEFAULT_PORT;

      if ((user != null) && user.equals( System.getProperty( "user.name" )) && (password == null))
      {
        /*
         * This special case is useful when you want to
         * submit with a standard login as the user, as you probably do if you
         * are sending email from the server. If the user matches your login
         * user name and no password is given, no credentials are passed.
         */
        _conn = makeConnection( host, localPort, null, null );
      }
      else
      {
        /*
         * Otherwise pass the user and password on and let PMTA decide
         * whether they are correct.
         */
        _conn = makeConnection( host, localPort, user, password );
      }
      // claim that we have connected
      notifyConnectionListeners( ConnectionEvent.OPENED );
      return true;
    }
    catch (AuthenticationException ae)
    {
      // Returning false makes JavaMail's connect report an authentication failure rather than a
      // generic error.
      return false;
    }
    catch (Exception se)
    {
      // Any other failure, such as an IOException while connecting, becomes a MessagingException
      // carrying only its message.
      throw new MessagingException( se.getMessage() );
    }
  }

  /**
   * Overridable factory so a subclass can supply its own ConnectionDecorator.
   */
  protected ConnectionDecorator makeConnection( String host, int port, String user, String password)
    throws ServiceException, IOException
  {
    return new ConnectionDecorator( host, port, user, password );
  }

  /**
   * Synchronized because every message shares the one _conn, which submits one message at a time.
   */
  public synchronized void sendMessage( Message message, Address[] addresses )
                                                                              throws MessagingException
  {
    // only SMTPMessage instances are supported
    if (!(message instanceof SMTPMessage))
    {
      throw new MessagingException( "Unsupported message type, only SMTPMessage can be sent" );
    }

    SMTPMessage smtpMessage = (SMTPMessage) message;

    // if no addresses given as method arguments then it is a mistake
    // by the caller as nobody is being spoken to
    if (addresses.length == 0)
    {
      throw new MessagingException( "No recipients given" );
    }

    try
    {

      String origin = getOriginator( smtpMessage );
      com.selsavio.pmta.api.submitter.Message msg = new com.selsavio.pmta.api.submitter.Message( origin );
      // The encoding is set before addData because the current part handles data according to its
      // encoding at the moment it is added.
      msg.setReturnType( getReturnType( smtpMessage ) );
      msg.setEncoding( getEncoding( smtpMessage ) );
      // Every recipient gets the same notification flags, taken from the message.
      int ndn = getNotificationFlags( smtpMessage );

      for (int i = 0; i < addresses.length; i++)
      {
        // An address that is not an InternetAddress fails this cast and, like any other failure
        // below, reports the whole message as not delivered.
        InternetAddress addr = (InternetAddress) addresses[i];

        Recipient r = new Recipient( addr.getAddress() );
        r.setNotify( ndn );
        msg.addRecipient( r );
      }

      msg.addData( getMessageData( smtpMessage ) );

      _conn.submit( msg );

      // claim that we have sent the message
      notifyTransportListeners( TransportEvent.MESSAGE_DELIVERED, addresses, new Address[0],
          new Address[0], message );
    }
    catch (Throwable t)
    {
      // claim that we failed to send it to these addresses
      notifyTransportListeners( TransportEvent.MESSAGE_NOT_DELIVERED, new Address[0],
          new Address[0], addresses, message );
      // Every failure ends here, so the outcome is all or nothing: either all addresses are
      // reported delivered or all are reported not delivered.
      throw new MessagingException( t.getMessage() );
    }
  }

  // extract the proposed originator from the message
  String getOriginator( SMTPMessage msg ) throws MessagingException
  {
    // Exactly one From address is required; none or several throw, and sendMessage then reports
    // the message as not delivered.
    if ((msg.getFrom() != null) && (msg.getFrom().length == 1))
    {
      return ((InternetAddress) msg.getFrom()[0]).getAddress();
    }

    throw new IllegalArgumentException( "Must have one originator" );
  }

  // return the notification properties for ndn
  int getNotificationFlags( SMTPMessage msg )
  {
    int ndn = 0;

    int notify = msg.getNotifyOptions();
    // NOTIFY_NEVER yields 0, and no options keep Recipient's default, failure (2); otherwise
    // each requested option sets its own bit, so DELAY plus FAILURE gives 6.
    if (notify == SMTPMessage.NOTIFY_NEVER)
    {
      ndn = Recipient.NOTIFY_NEVER;
    }
    else if (notify == 0)
    {
      ndn = Recipient.NOTIFY_FAILURE;
    }
    else
    {
      if ((notify & SMTPMessage.NOTIFY_DELAY) > 0)
      {
        ndn |= Recipient.NOTIFY_DELAY;
      }
      if ((notify & SMTPMessage.NOTIFY_FAILURE) > 0)
      {
        ndn |= Recipient.NOTIFY_FAILURE;
      }
      if ((notify & SMTPMessage.NOTIFY_SUCCESS) > 0)
      {
        ndn |= Recipient.NOTIFY_SUCCESS;
      }
    }

    return ndn;
  }

  // get the return type
  int getReturnType( SMTPMessage msg )
  {
    // Starting from RETURN_HEADERS (0) and ORing in RETURN_FULL (1) gives 1 for RETURN_FULL and 0
    // for every other option, both values that setReturnType accepts.
    int ret = com.selsavio.pmta.api.submitter.Message.RETURN_HEADERS;

    if (msg.getReturnOption() == SMTPMessage.RETURN_HDRS)
    {
      ret |= com.selsavio.pmta.api.submitter.Message.RETURN_HEADERS;
    }

    if (msg.getReturnOption() == SMTPMessage.RETURN_FULL)
    {
      ret |= com.selsavio.pmta.api.submitter.Message.RETURN_FULL;
    }

    return ret;
  }

  // get the 8 bit encoding
  int getEncoding( SMTPMessage msg )
  {
    // 8BIT also makes the submission carry BODY=8BITMIME.
    if (msg.getAllow8bitMIME())
    {
      return com.selsavio.pmta.api.submitter.Message.ENCODING_8BIT;
    }
    return com.selsavio.pmta.api.submitter.Message.ENCODING_7BIT;
  }

  // extract raw messagedata
  byte[] getMessageData( SMTPMessage msg ) throws MessagingException, IOException
  {
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    // writeTo includes the headers, so the submitted data is the complete message.
    msg.writeTo( os );
    return os.toByteArray();
  }
}
