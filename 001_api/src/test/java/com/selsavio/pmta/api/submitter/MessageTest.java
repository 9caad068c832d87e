/*
 * Builds Message and Recipient objects with every option, merge variables, several parts and mixed
 * encodings. Each is submitted through Connection to a server that mta() starts, and the spooled
 * command text is compared. submit() starts a server without login on each call and reads the one
 * spooled file, so a test that uses it submits once. Other tests check that bad values throw as
 * soon as they are set, and that bad message states throw at submit time with nothing spooled.
 */
package com.selsavio.pmta.api.submitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;

/**
 * Submission, mail merge, encodings and checks against the MTA stand-in.
 */
public class MessageTest extends MtaTestCase
{
    private String submit( Message msg ) throws Exception
    {
        // The two-argument constructor sends no credentials, which matches a server started with
        // login false.
        Connection con = new Connection( "127.0.0.1", mta( 0, false, false ).getPort() );
        con.submit( msg );
        con.close();
        return spooled();
    }

    @Test
    public void testSubmitWithAllSettings() throws Exception
    {
        Message msg = new Message( "sender@example.com" );
        msg.setEnvelopeID( "env-1.a_b" );
        msg.setReturnType( Message.RETURN_FULL );
        msg.setVerp( true );
        msg.setJobId( "job#1" );
        msg.setVirtualMta( "vmta1" );
        Recipient a = new Recipient( "a@example.com" );
        a.setNotify( Recipient.NOTIFY_DELAY | Recipient.NOTIFY_SUCCESS );
        Recipient b = new Recipient( "b@example.com" );
        b.setNotify( Recipient.NOTIFY_NEVER );
        msg.addRecipient( a );
        msg.addRecipient( b );
        // Merge data goes out unchanged, so "[x]" stays a merge reference. addData doubles each
        // '[', so "a[b[" is spooled as "a[[b[[".
        msg.addMergeData( "Subject: [x]\n".getBytes() );
        msg.addDateHeader();
        msg.addData( "\na[b[\n" );

        // The jobid, vmta and parts XDFN lines are repeated before every RCPT.
        String xdfn = "XDFN *jobid=\"job#1\"\r\nXDFN *vmta=\"vmta1\"\r\nXDFN *parts=\"1\"\r\n";
        String expected = "XMRG FROM:<sender@example.com> VERSION=2 API=java BODY=7BIT ENVID=env-1.a_b"
                          + " RET=FULL VERP\r\n" + xdfn + "RCPT TO:<a@example.com> NOTIFY=delay,success\r\n"
                          + xdfn + "RCPT TO:<b@example.com> NOTIFY=never\r\nBDAT 59 XPRT=1 LAST\r\n"
                          + "Subject: [x]\nDate: ";
        String got = submit( msg );
        assertEquals( expected, got.substring( 0, expected.length() ) );
        // The date depends on the clock, so only its shape is matched. Its fixed width is what
        // keeps the count at 59 whatever the time.
        assertTrue( got, got.substring( expected.length() ).matches(
            "[A-Z][a-z]{2}, \\d\\d [A-Z][a-z]{2} \\d{4} \\d\\d:\\d\\d:\\d\\d [+-]\\d{4}\n\na\\[\\[b\\[\\[\n" ) );
    }

    @Test
    public void testDateHeadersAddedFromSeveralThreads() throws Exception
    {
        final Message[] msgs = new Message[8];
        Thread[] threads = new Thread[msgs.length];
        for (int i = 0; i < msgs.length; i++)
        {
            final Message msg = msgs[i] = ConnectionTest.simpleMessage();
            // each message dates its headers a different year, so a mix-up shows in the text
            final long time = i * 400L * 24 * 3600 * 1000;
            threads[i] = new Thread()
            {
                public void run()
                {
                    for (int n = 0; n < 5000; n++)
                    {
                        // Sets the package-visible _cal directly, so every header in this message
                        // formats one fixed instant. If formatting state were shared between
                        // messages, a date from another thread's year would appear in this
                        // message.
                        msg._cal = new GregorianCalendar();
                        msg._cal.setTimeInMillis( time );
                        msg.addDateHeader();
                    }
                }
            };
            threads[i].start();
        }
        Connection con = new Connection( "127.0.0.1", mta( 0, false, false ).getPort() );
        for (int i = 0; i < msgs.length; i++)
        {
            // Joining before submitting ensures each message holds all 5000 headers.
            threads[i].join();
            con.submit( msgs[i] );
        }
        con.close();

        // This format uses the default time zone, like the new GregorianCalendar in each thread,
        // so the expected text matches what addDateHeader wrote.
        SimpleDateFormat sdf = new SimpleDateFormat( "EEE, dd MMM yyyy HH:mm:ss ZZZZZ", Locale.ENGLISH );
        File[] files = spool.getRoot().listFiles();
        // Sorting assumes the spool file names order by submission, which pairs file i with
        // message i.
        Arrays.sort( files );
        assertEquals( msgs.length, files.length );
        for (int i = 0; i < files.length; i++)
        {
            String got = new String( Files.readAllBytes( files[i].toPath() ), "UTF-8" );
            String date = "Date: " + sdf.format( new Date( i * 400L * 24 * 3600 * 1000 ) ) + "\n";
            // Counts occurrences by how much the text shrinks once every match is removed. A
            // 38-character header found 5000 times shrinks it by 190000, and 190000 divided by 38
            // gives 5000.
            assertEquals( date, 5000, (got.length() - got.replace( date, "" ).length()) / date.length() );
        }
    }

    @Test
    public void testMailMergeParts() throws Exception
    {
        Message msg = new Message( "sender@example.com" );
        Recipient a = new Recipient( "a@example.com" );
        // The expected XDFN below escapes each quote and backslash in this value with a backslash.
        // The name is spooled in lower case, as "name".
        a.defineVariable( "Name", "A \"q\" \\" );
        // Recipient a takes parts 1 and 2, while b below takes only part 2.
        a.defineVariable( "*parts", "1,2" );
        Recipient b = new Recipient( "b@example.com" );
        Map vars = new LinkedHashMap();
        vars.put( "*parts", "2" );
        // *from must be an email address; testValueChecks shows a bare word is refused.
        vars.put( "*from", "bounce@example.com" );
        vars.put( "*envid", "e1" );
        b.defineVariables( vars );
        msg.addRecipient( a );
        msg.addRecipient( b );
        msg.addData( "Hello [name]\n" );
        msg.beginPart( 2 );
        msg.addData( "bye\n" );

        Message noParts = new Message( "sender@example.com" );
        Recipient c = new Recipient( "c@example.com" );
        c.defineVariable( "name", "C" );
        noParts.addRecipient( c );
        Connection con = new Connection( "127.0.0.1", mta( 0, false, false ).getPort() );
        try
        {
            // A merge variable without *parts is refused at submit time. The same connection still
            // accepts the next message afterwards.
            con.submit( noParts );
            fail( "merge variables without *parts" );
        }
        catch (IllegalStateException expected)
        {
        }
        con.submit( msg );
        con.close();

        String got = spooled();
        assertTrue( got, got.indexOf( "XDFN name=\"A \\\"q\\\" \\\\\"\r\n" ) > 0 );
        assertTrue( got, got.indexOf( "XDFN *from=\"bounce@example.com\"\r\n" ) > 0 );
        // "Hello [name]\n" is 13 bytes, but the doubled '[' makes it 14. Part 2, "bye\n", is 4
        // bytes and carries LAST.
        assertTrue( got, got.endsWith( "BDAT 14 XPRT=1\r\nHello [[name]\nBDAT 4 XPRT=2 LAST\r\nbye\n" ) );
    }

    @Test
    public void testEncodings() throws Exception
    {
        Message msg = new Message( "sender@example.com" );
        Recipient a = new Recipient( "a@example.com" );
        a.defineVariable( "*parts", "1,2" );
        msg.addRecipient( a );
        // An 8BIT part is what turns the XMRG line to BODY=8BITMIME.
        msg.setEncoding( Message.ENCODING_8BIT );
        // BDAT 6 shows this string going out as UTF-8: 5 characters, with é taking two bytes.
        msg.addData( "caf\u00e9\n" );
        msg.beginPart( 2 );
        msg.setEncoding( Message.ENCODING_BASE64 );
        // 58 bytes make 19 full groups of 3 (57 bytes), which fill one 76-character line exactly.
        // The 58th byte is padded with "==" on a second line, the same as the MIME encoder's
        // output below plus a final "\n".
        byte[] data = new byte[58];
        for (int i = 0; i < data.length; i++)
        {
            data[i] = (byte) ('!' + i);
        }
        msg.addData( data );
        try
        {
            // Merge data cannot be added while the part is base64-encoded.
            msg.addMergeData( "x".getBytes() );
            fail( "merge data in a base64 part" );
        }
        catch (IllegalStateException expected)
        {
        }
        // Leaving base64 writes out the one pending byte with padding and ends the open line.
        msg.setEncoding( Message.ENCODING_7BIT );

        String base64 = java.util.Base64.getMimeEncoder( 76, "\n".getBytes() ).encodeToString( data ) + "\n";
        String got = submit( msg );
        assertTrue( got, got.startsWith( "XMRG FROM:<sender@example.com> VERSION=2 API=java BODY=8BITMIME\r\n" ) );
        assertTrue( got, got.endsWith( "BDAT 6 XPRT=1\r\ncaf\u00e9\nBDAT " + base64.length() + " XPRT=2 LAST\r\n" + base64 ) );
    }

    @Test
    public void testWholeGroupBase64FollowedByText() throws Exception
    {
        Message msg = ConnectionTest.simpleMessage();
        // 57 bytes encode to exactly one full 76-character line with nothing left pending. The
        // expected text requires exactly one '\n' after it, not a second one when the encoding
        // switches back to 7BIT.
        byte[] line = new byte[57];
        msg.setEncoding( Message.ENCODING_BASE64 );
        msg.addData( line );
        msg.setEncoding( Message.ENCODING_7BIT );
        msg.addData( "x\n" );
        msg.setEncoding( Message.ENCODING_BASE64 );
        // "abc" is a single group, "YWJj", and the switch to 7BIT ends its line. The BDAT count is
        // 19 plus 76+1, 2, 5 and 6, which makes 109.
        msg.addData( "abc".getBytes() );
        msg.setEncoding( Message.ENCODING_7BIT );
        msg.addData( "--b--\n" );

        String got = submit( msg );
        String base64 = java.util.Base64.getEncoder().encodeToString( line ) + "\nx\nYWJj\n--b--\n";
        assertTrue( got, got.endsWith( "BDAT " + (19 + base64.length()) + " XPRT=1 LAST\r\nSubject: hi\n\nhello\n" + base64 ) );
    }

    @Test
    public void testValueChecks() throws Exception
    {
        // Rejected addresses: no '@', a localhost domain, an empty local part, and two '@' signs.
        String[] addresses = { "nobody", "a@localhost", "@example.com", "a@b@example.com" };
        for (int i = 0; i < addresses.length; i++)
        {
            try
            {
                new Recipient( addresses[i] );
                fail( addresses[i] );
            }
            catch (EmailAddressException expected)
            {
            }
        }
        // This option skips the syntax check and keeps the address as given.
        assertEquals( "nobody", new Recipient( "nobody", Recipient.OPTION_NO_ADDRESS_SYNTAX_CHECK ).getAddress() );
        try
        {
            new Message( "nobody" );
            fail( "bad originator" );
        }
        catch (EmailAddressException expected)
        {
        }

        final Message msg = new Message( "sender@example.com" );
        final Recipient r = new Recipient( "a@example.com" );
        r.defineVariable( "v", "1" );
        // Each entry must throw IllegalArgumentException at once, and the index in the fail
        // message names the check that passed. "V" is refused because r already has "v", so names
        // clash regardless of case. "*to" and "*other" are not accepted star names. A *parts value
        // must be a well-formed list of positive numbers.
        Runnable[] bad = {
            new Runnable() { public void run() { msg.setEnvelopeID( "a b" ); } },
            new Runnable() { public void run() { msg.setEnvelopeID( "" ); } },
            new Runnable() { public void run() { msg.setVirtualMta( "v/1" ); } },
            new Runnable() { public void run() { msg.setJobId( "a=b" ); } },
            new Runnable() { public void run() { msg.setJobId( "a b" ); } },
            new Runnable() { public void run() { msg.setReturnType( 2 ); } },
            new Runnable() { public void run() { msg.setEncoding( 3 ); } },
            new Runnable() { public void run() { msg.beginPart( 0 ); } },
            new Runnable() { public void run() { msg.beginPart( 1 ); } },
            new Runnable() { public void run() { r.setNotify( 8 ); } },
            new Runnable() { public void run() { define( r, "V", "2" ); } },
            new Runnable() { public void run() { define( r, "a-b", "2" ); } },
            new Runnable() { public void run() { define( r, "w", "x\ny" ); } },
            new Runnable() { public void run() { define( r, "*to", "a@example.com" ); } },
            new Runnable() { public void run() { define( r, "*other", "1" ); } },
            new Runnable() { public void run() { define( r, "*parts", "0" ); } },
            new Runnable() { public void run() { define( r, "*parts", "1-" ); } },
            new Runnable() { public void run() { define( r, "*vmta", "a b" ); } },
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
        try
        {
            // *from is checked as an address, so it fails with EmailAddressException rather than
            // IllegalArgumentException.
            r.defineVariable( "*from", "bounce" );
            fail( "bad *from" );
        }
        catch (EmailAddressException expected)
        {
        }
        r.setNotify( Recipient.NOTIFY_SUCCESS | Recipient.NOTIFY_FAILURE | Recipient.NOTIFY_DELAY );
        // All these punctuation marks are allowed in a job id, whereas '=' and the space were
        // refused above.
        msg.setJobId( "a!#$%&'()*,-./:;<>?@[\\]^_`{|}~" );
    }

    /**
     * Wraps the checked EmailAddressException so the call fits Runnable.run. Because it is wrapped
     * as RuntimeException, an unexpected address error escapes the IllegalArgumentException catch
     * and fails the test.
     */
    private static void define( Recipient r, String name, String value )
    {
        try
        {
            r.defineVariable( name, value );
        }
        catch (EmailAddressException e)
        {
            throw new RuntimeException( e );
        }
    }

    @Test
    public void testSubmitRefusals() throws Exception
    {
        // refuseMerge true makes the server refuse XMRG.
        Connection con = new Connection( "127.0.0.1", mta( 0, false, true ).getPort() );
        try
        {
            // A message with no recipients is refused before anything is sent.
            con.submit( new Message( "sender@example.com" ) );
            fail( "submitted without recipients" );
        }
        catch (IllegalStateException expected)
        {
        }
        try
        {
            con.submit( ConnectionTest.simpleMessage() );
            fail( "submitted where XMRG is refused" );
        }
        catch (ServiceException e)
        {
            assertTrue( e.getMessage(),
                        e.getMessage().startsWith( "You probably need to configure allow-mailmerge yes" ) );
        }
        con.close();
        // Neither refusal may leave a spool file behind.
        assertEquals( 0, spool.getRoot().listFiles().length );
    }
}
