/*
 * Sends mail through JavaMail to a server started by mta() from MtaTestCase, then reads back the
 * command text that server spooled. session() maps rfc822 addresses to the "pmta" protocol, so
 * JavaMail's Transport picks PMTATransport. message() builds a two-recipient text message. One
 * test uses the static Transport.send with a feeder login and then a wrong password. The other
 * test drives a single transport instance and collects its listener events. The @After hook in
 * MtaTestCase stops each server that a test starts.
 */
package com.selsavio.pmta.api.javamail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selsavio.pmta.api.submitter.MtaTestCase;
import com.sun.mail.smtp.SMTPMessage;

import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.mail.AuthenticationFailedException;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.event.TransportAdapter;
import javax.mail.event.TransportEvent;
import javax.mail.internet.InternetAddress;

import org.junit.Test;

/**
 * JavaMail: the provider entry reaches PMTATransport, which submits to the stand-in.
 */
public class PMTATransportTest extends MtaTestCase
{
    private static Session session()
    {
        Properties props = new Properties();
        // Mapping the rfc822 address type, which InternetAddress uses, to "pmta" is what makes
        // Transport.send choose PMTATransport instead of SMTP.
        props.put( "mail.transport.protocol.rfc822", "pmta" );
        props.put( "mail.host", "127.0.0.1" );
        return Session.getInstance( props );
    }

    private static SMTPMessage message( Session session, String from ) throws MessagingException
    {
        SMTPMessage msg = new SMTPMessage( session );
        // A null from leaves the From header unset.
        if (from != null)
        {
            msg.setFrom( new InternetAddress( from ) );
        }
        msg.setRecipients( javax.mail.Message.RecipientType.TO, "a@example.com, b@example.com" );
        msg.setSubject( "hi" );
        msg.setText( "hello" );
        return msg;
    }

    @Test
    public void testTransportSend() throws Exception
    {
        // Port 25, because Transport.send below passes only the mail.host address and no port.
        // login true makes the server demand user "feeder" with password "secret".
        mta( 25, true, false );
        Session session = session();
        SMTPMessage msg = message( session, "sender@example.com" );
        // These three settings produce NOTIFY=delay,success, RET=FULL and BODY=8BITMIME in the
        // expected spooled text.
        msg.setNotifyOptions( SMTPMessage.NOTIFY_SUCCESS | SMTPMessage.NOTIFY_DELAY );
        msg.setReturnOption( SMTPMessage.RETURN_FULL );
        msg.setAllow8bitMIME( true );
        Transport.send( msg, "feeder", "secret" );

        String got = spooled();
        // Each recipient gets its own XDFN *parts="1" before its RCPT, so both receive the single
        // part.
        assertTrue( got, got.startsWith( "XMRG FROM:<sender@example.com> VERSION=2 API=java BODY=8BITMIME RET=FULL\r\n"
                                         + "XDFN *parts=\"1\"\r\nRCPT TO:<a@example.com> NOTIFY=delay,success\r\n"
                                         + "XDFN *parts=\"1\"\r\nRCPT TO:<b@example.com> NOTIFY=delay,success\r\n" ) );
        assertTrue( got, got.indexOf( "Subject: hi\r\n" ) > 0 );

        try
        {
            // The wrong password must surface as AuthenticationFailedException specifically. Any
            // other MessagingException would escape the catch and fail the test.
            Transport.send( message( session, "sender@example.com" ), "feeder", "wrong" );
            fail( "sent with a wrong password" );
        }
        catch (AuthenticationFailedException expected)
        {
        }
    }

    @Test
    public void testListenersHearDeliveredAndNotDelivered() throws Exception
    {
        // Port 0 lets the system pick a free port. With login false the server is given no feeder
        // user.
        int port = mta( 0, false, false ).getPort();
        Session session = session();
        // Listener events can arrive on JavaMail's event thread, so a blocking queue hands them
        // over and poll waits up to five seconds for each.
        final LinkedBlockingQueue events = new LinkedBlockingQueue();
        Transport transport = session.getTransport( "pmta" );
        assertTrue( transport instanceof PMTATransport );
        transport.addTransportListener( new TransportAdapter()
        {
            public void messageDelivered( TransportEvent e )
            {
                events.add( "delivered " + e.getValidSentAddresses().length );
            }

            public void messageNotDelivered( TransportEvent e )
            {
                events.add( "not delivered " + e.getInvalidAddresses().length );
            }
        } );
        // the login user with no password submits without feeder credentials
        transport.connect( "127.0.0.1", port, System.getProperty( "user.name" ), null );

        SMTPMessage msg = message( session, "sender@example.com" );
        transport.sendMessage( msg, msg.getAllRecipients() );
        // "delivered 2" means both addresses came back in the event's valid-sent list.
        assertEquals( "delivered 2", events.poll( 5, TimeUnit.SECONDS ) );
        try
        {
            // "bad" has no domain, so sendMessage must throw, and the listener must report that
            // one address as invalid.
            transport.sendMessage( msg, new InternetAddress[] { new InternetAddress( "bad" ) } );
            fail( "sent to a bad address" );
        }
        catch (MessagingException expected)
        {
        }
        assertEquals( "not delivered 1", events.poll( 5, TimeUnit.SECONDS ) );
        transport.close();
        // no notify options: the recipient's default
        String got = spooled();
        assertTrue( got, got.indexOf( "RCPT TO:<a@example.com> NOTIFY=failure\r\n" ) > 0 );
    }
}
