/*
 * Drives Connection against a server that mta() starts. The cases are a feeder login followed by a
 * submission, a long feeder user name, the "local:" transport, rejected credentials, and a server
 * that refuses AUTH. simpleMessage() builds the one-recipient message that other test classes
 * reuse. Results are read from the single spooled file, or from the exception a failure raises.
 */
package com.selsavio.pmta.api.submitter;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selsavio.pmta.stubs.mta.MtaStub;

import org.junit.Test;

/**
 * Connect and log in against the MTA stand-in.
 */
public class ConnectionTest extends MtaTestCase
{
    static Message simpleMessage() throws Exception
    {
        Message msg = new Message( "sender@example.com" );
        msg.addRecipient( new Recipient( "rcpt@example.com" ) );
        // This data is 19 bytes: 12 for "Subject: hi\n", 1 for the blank line and 6 for "hello\n".
        // That is the count in the BDAT 19 expected below.
        msg.addData( "Subject: hi\n\nhello\n" );
        return msg;
    }

    @Test
    public void testFeederLoginAndSubmit() throws Exception
    {
        Connection con = new Connection( "127.0.0.1", mta( 0, true, false ).getPort(), "feeder",
                                         "secret" );
        con.submit( simpleMessage() );
        con.close();
        // With only one part, the single BDAT carries both XPRT=1 and LAST, and the data follows
        // unchanged with its bare \n line ends.
        assertTrue( spooled().endsWith( "BDAT 19 XPRT=1 LAST\r\nSubject: hi\n\nhello\n" ) );
    }

    @Test
    public void testFeederLoginWithLongUserName() throws Exception
    {
        // Builds its own MtaStub because mta() always uses the user "feeder". The finally block
        // closes it, since the @After hook stops only the server that mta() started.
        MtaStub mta = new MtaStub( 0, "feeder-account@mail.example.com", "secret", false, spool.getRoot() ).start();
        try
        {
            // The constructor already logs in, so closing at once tests the login alone.
            new Connection( "127.0.0.1", mta.getPort(), "feeder-account@mail.example.com", "secret" ).close();
        }
        finally
        {
            mta.close();
        }
    }

    @Test
    public void testLocalConnection() throws Exception
    {
        mta( 25, false, false );
        Connection con = new Connection( "local:" );
        con.submit( simpleMessage() );
        con.close();
        // A second close must not throw.
        con.close();
        assertTrue( spooled().startsWith( "XMRG FROM:<sender@example.com>" ) );
        try
        {
            con.submit( simpleMessage() );
            fail( "submitted after close" );
        }
        catch (IllegalStateException expected)
        {
        }
        try
        {
            // "remote:" is not an accepted transport string, so the constructor must throw
            // IllegalArgumentException.
            new Connection( "remote:" );
            fail( "unsupported transport accepted" );
        }
        catch (IllegalArgumentException expected)
        {
        }
    }

    @Test
    public void testLoginFailures() throws Exception
    {
        int port = mta( 0, true, false ).getPort();
        // A wrong password, an unknown user and a null password each must fail as
        // AuthenticationException.
        String[][] credentials = { { "feeder", "wrong" }, { "other", "secret" }, { "feeder", null } };
        for (int i = 0; i < credentials.length; i++)
        {
            try
            {
                new Connection( "127.0.0.1", port, credentials[i][0], credentials[i][1] );
                fail( "logged in with " + credentials[i][0] + "/" + credentials[i][1] );
            }
            catch (AuthenticationException expected)
            {
            }
        }
    }

    @Test
    public void testAuthNotAllowedFromSource() throws Exception
    {
        try
        {
            // With login false the server refuses AUTH. This must come back as a ServiceException
            // that carries a configuration hint and the server reply as its cause, not as an
            // AuthenticationException.
            new Connection( "127.0.0.1", mta( 0, false, false ).getPort(), "feeder", "secret" );
            fail( "logged in where AUTH is refused" );
        }
        catch (AuthenticationException e)
        {
            fail( "refused AUTH reported as a wrong password" );
        }
        catch (ServiceException e)
        {
            assertTrue( e.getMessage(),
                        e.getMessage().startsWith( "You probably need to configure allow-auth yes" ) );
            assertTrue( e.getCause().getMessage().endsWith( MtaStub.NOT_ALLOWED ) );
        }
    }
}
