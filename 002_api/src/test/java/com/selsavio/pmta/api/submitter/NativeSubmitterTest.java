/*
 * Runs Message, Connection and PMTATransport over the "local:" transport against a server that
 * mta() starts on port 25, comparing the spooled command text. submitted() starts the server,
 * submits one message and closes the connection in a finally block. Other tests cover abort, value
 * checks, failures with no server or a refusing server, and JavaMail sends through the static send
 * and through one transport instance.
 */
package com.selsavio.pmta.api.submitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selsavio.pmta.api.javamail.PMTATransport;
import com.selsavio.pmta.stubs.mta.MtaStub;

import java.util.Collections;

import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.junit.Test;

/**
 * Local submission over the native library, to the MTA stand-in on port 25.
 */
public class NativeSubmitterTest extends MtaTestCase
{
    private void mta( boolean refuseMerge ) throws Exception
    {
        // The "local:" transport takes no port or credentials, so this server listens on 25
        // without a feeder login.
        mta( 25, false, refuseMerge );
    }

    private String submitted( boolean refuseMerge, Message msg ) throws Exception
    {
        mta( refuseMerge );
        Connection con = new Connection( "local:" );
        try
        {
            con.submit( msg );
        }
        finally
        {
            // Closing in finally keeps a failed submit from leaving the connection open until the
            // @After hook.
            con.close();
        }
        return spooled();
    }

    @Test
    public void testSubmitLocal() throws Exception
    {
        Message msg = new Message( "sender@example.com" );
        msg.setEnvelopeID( "e1" );
        msg.setReturnType( Message.RETURN_HEADERS );
        msg.setVerp( true );
        msg.setJobId( "j1" );
        msg.setVirtualMta( "v1" );
        Recipient a = new Recipient( "a@example.com" );
        a.setNotify( Recipient.NOTIFY_SUCCESS | Recipient.NOTIFY_FAILURE );
        a.defineVariable( "name", "A \"q\"" );
        a.defineVariable( "*parts", "1,2" );
        Recipient b = new Recipient( "b@example.com" );
        // b sets no notify flags, so it gets the default NOTIFY=failure.
        b.defineVariables( Collections.singletonMap( "*parts", "2" ) );
        msg.addRecipient( a );
        msg.addRecipient( b );
        // Part 1 is 16 bytes: 11 for "Subject: x\n" and 5 for "a[[b\n". Bytes passed to addData
        // get their '[' doubled as well.
        msg.addMergeData( "Subject: x\n".getBytes() );
        msg.addData( "a[b\n".getBytes() );
        msg.beginPart( 2 );
        msg.setEncoding( Message.ENCODING_BASE64 );
        msg.addData( "abc".getBytes() );
        msg.setEncoding( Message.ENCODING_7BIT );
        msg.addData( "-\n".getBytes() );
        msg.setEncoding( Message.ENCODING_BASE64 );
        // Part 2 ends with "abcd" still pending. Submit pads it to "YWJjZA==" and ends the line,
        // so the part is "YWJj\n" 5, "-\n" 2 and "YWJjZA==\n" 9, which makes 16.
        msg.addData( "abcd".getBytes() );

        String jobAndVmta = "XDFN *jobid=\"j1\"\r\nXDFN *vmta=\"v1\"\r\n";
        assertEquals( "XMRG FROM:<sender@example.com> VERSION=2 API=java BODY=7BIT ENVID=e1 RET=HDRS VERP\r\n"
                      + jobAndVmta + "XDFN name=\"A \\\"q\\\"\"\r\nXDFN *parts=\"1,2\"\r\n"
                      + "RCPT TO:<a@example.com> NOTIFY=success,failure\r\n"
                      + jobAndVmta + "XDFN *parts=\"2\"\r\nRCPT TO:<b@example.com> NOTIFY=failure\r\n"
                      + "BDAT 16 XPRT=1\r\nSubject: x\na[[b\nBDAT 16 XPRT=2 LAST\r\nYWJj\n-\nYWJjZA==\n",
                      submitted( false, msg ) );
        try
        {
            // A submitted message is frozen, so even a setter must throw IllegalStateException.
            msg.setVerp( false );
            fail( "a submitted message used again" );
        }
        catch (IllegalStateException expected)
        {
        }
    }

    @Test
    public void testAbortAndBadAddress() throws Exception
    {
        Message msg = new Message( "sender@example.com" );
        msg.abort();
        try
        {
            msg.addData( "x".getBytes() );
            fail( "an aborted message used" );
        }
        catch (IllegalStateException expected)
        {
        }
        // A second abort must not throw.
        msg.abort();
        try
        {
            new Recipient( "a@localhost" );
            fail( "bad address accepted" );
        }
        catch (EmailAddressException expected)
        {
        }
    }

    @Test
    public void testValueChecks() throws Exception
    {
        final Message msg = new Message( "sender@example.com" );
        final Recipient r = new Recipient( "a@example.com" );
        Runnable[] bad = {
            new Runnable() { public void run() { msg.setEnvelopeID( "a b" ); } },
            new Runnable() { public void run() { msg.setVirtualMta( "" ); } },
            new Runnable() { public void run() { msg.setJobId( "a+b" ); } },
            new Runnable() { public void run() { msg.setReturnType( 2 ); } },
            new Runnable() { public void run() { msg.setEncoding( 3 ); } },
            new Runnable() { public void run() { msg.beginPart( 0 ); } },
            new Runnable() { public void run() { msg.beginPart( 1 ); } },
            new Runnable() { public void run() { r.setNotify( 8 ); } },
        };
        for (int i = 0; i < bad.length; i++)
        {
            try
            {
                bad[i].run();
                fail( "check " + i + " passed" );
            }
            catch (IllegalArgumentException expected)
            {
            }
        }
        msg.setEncoding( Message.ENCODING_BASE64 );
        try
        {
            msg.addMergeData( "x".getBytes() );
            fail( "merge data in a base64 part" );
        }
        catch (IllegalStateException expected)
        {
        }
    }

    @Test
    public void testSubmitFailures() throws Exception
    {
        try
        {
            // With no server listening yet, the constructor must fail with ServiceException.
            new Connection( "local:" );
            fail( "connected with no MTA listening" );
        }
        catch (ServiceException expected)
        {
        }
        try
        {
            new Connection( "remote:" );
            fail( "unsupported transport accepted" );
        }
        catch (IllegalArgumentException expected)
        {
        }
        mta( true );
        Connection con = new Connection( "local:" );
        try
        {
            con.submit( new Message( "sender@example.com" ) );
            fail( "submitted without recipients" );
        }
        catch (IllegalStateException expected)
        {
        }
        Message msg = new Message( "sender@example.com" );
        msg.addRecipient( new Recipient( "a@example.com" ) );
        try
        {
            con.submit( msg );
            fail( "submitted where XMRG is refused" );
        }
        catch (ServiceException e)
        {
            // Unlike the host-and-port Connection in MessageTest, this path reports the bare
            // server reply after "SMTP command failed: ", with no configuration hint.
            assertEquals( "SMTP command failed: " + MtaStub.NOT_ALLOWED, e.getMessage() );
        }
        con.close();
        try
        {
            con.submit( msg );
            fail( "submitted after close" );
        }
        catch (IllegalStateException expected)
        {
        }
    }

    @Test
    public void testJavaMailSend() throws Exception
    {
        MimeMessage msg = new MimeMessage( Session.getInstance( System.getProperties() ) );
        msg.setFrom( "sender@example.com" );
        try
        {
            // With no recipients the send fails as SendFailedException. No server is running yet,
            // so the failure cannot come from a server reply.
            PMTATransport.send( msg );
            fail( "sent without recipients" );
        }
        catch (SendFailedException expected)
        {
        }
        msg.setRecipients( javax.mail.Message.RecipientType.TO, "a@example.com" );
        msg.setText( "hello" );
        mta( false );
        PMTATransport.send( msg );
        String got = spooled();
        // Without a return option the XMRG line shows RET=HDRS and BODY=7BIT.
        assertTrue( got, got.startsWith( "XMRG FROM:<sender@example.com> VERSION=2 API=java BODY=7BIT RET=HDRS\r\n"
                                         + "XDFN *parts=\"1\"\r\nRCPT TO:<a@example.com> NOTIFY=failure\r\nBDAT " ) );

        // one transport sends twice over its connection until it is closed
        PMTATransport transport = new PMTATransport( Session.getInstance( System.getProperties() ), null );
        transport.sendMessage( msg, msg.getAllRecipients() );
        transport.sendMessage( msg, msg.getAllRecipients() );
        transport.close();
        // Three files: one from the static send and two from the transport instance.
        assertEquals( 3, spool.getRoot().listFiles().length );
    }
}
