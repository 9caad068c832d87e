/*
 * Feeds accounting XML files to AccountingReader and records each AccountingProcessor callback as
 * one line in calls, then compares the sequence. Elements with children yield a begin and end
 * pair. The leaf elements shown yield one processField call with their attributes and text. In
 * FOLLOW mode, read runs on a second thread and picks up records appended to the file until close.
 * For that reason the test polls calls with awaitCalls instead of joining the thread.
 */
package com.selsavio.pmta.api.accounter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Reading accounting files through AccountingReader and the native library.
 */
public class AccountingReaderTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Records the processor's calls, one line each. */
    final Vector calls = new Vector();

    final AccountingProcessor recorder = new AccountingProcessor()
    {
        public void beginStructure( String elementName, Map attributes )
        {
            // Copying into a TreeMap sorts attributes by name, so the recorded text does not
            // depend on the reader's map order.
            calls.add( "begin " + elementName + " " + new TreeMap( attributes ) );
        }

        public void endStructure( String closesElementName )
        {
            calls.add( "end " + closesElementName );
        }

        public void processField( String elementName, Map attributes, String value )
        {
            // An empty element such as <dsn/> has an empty value. Its line is "dsn {} ", which
            // Vector.toString shows as "dsn {} , end rcpt".
            calls.add( elementName + " " + new TreeMap( attributes ) + " " + value );
        }
    };

    private File write( File file, String xml, boolean append ) throws IOException
    {
        FileOutputStream out = new FileOutputStream( file, append );
        out.write( xml.getBytes( "UTF-8" ) );
        out.close();
        return file;
    }

    private void awaitCalls( int count ) throws InterruptedException
    {
        // Polls up to 100 times, 50 ms apart (about five seconds). It then asserts the exact
        // count, so extra calls fail too.
        for (int i = 0; i < 100 && calls.size() < count; i++)
        {
            Thread.sleep( 50 );
        }
        assertEquals( calls.toString(), count, calls.size() );
    }

    @Test
    public void testReadToEnd() throws Exception
    {
        File file = write( folder.newFile(), "<acct>\n"
            + "<rcpt id=\"1\"><type>d</type><orig kind=\"env\" x=\"y\">a@example.com</orig></rcpt>\n"
            + "<rcpt id=\"2\"><type>b</type><dsn/></rcpt>\n</acct>\n", false );
        AccountingReader reader = new AccountingReader( recorder );
        // Flag 0 reads the file once, without following it.
        reader.open( file.getPath(), 0 );
        // read returns false once the whole file is processed.
        assertFalse( reader.read() );
        reader.close();
        assertEquals( "[begin acct {}, begin rcpt {id=1}, type {} d, orig {kind=env, x=y} a@example.com, "
                      + "end rcpt, begin rcpt {id=2}, type {} b, dsn {} , end rcpt, end acct]",
                      calls.toString() );
    }

    @Test
    public void testFollowUntilClosed() throws Exception
    {
        // The missing </acct> keeps the reader open. The first record gives 4 calls: begin acct,
        // begin rcpt, type, end rcpt.
        File file = write( folder.newFile(), "<acct>\n<rcpt id=\"1\"><type>d</type></rcpt>\n", false );
        final AccountingReader reader = new AccountingReader( recorder );
        reader.open( file.getPath(), AccountingReader.FOLLOW );
        final Vector results = new Vector();
        Thread follower = new Thread()
        {
            public void run()
            {
                try
                {
                    // In FOLLOW mode read keeps returning true. The expected "[done]" shows it
                    // returns false after close instead of throwing.
                    while (reader.read())
                    {
                    }
                    results.add( "done" );
                }
                catch (IOException e)
                {
                    results.add( e );
                }
            }
        };
        follower.start();
        awaitCalls( 4 );
        write( file, "<rcpt id=\"2\"><type>b</type></rcpt>\n", true );
        // 7 is the first 4 calls plus begin rcpt, type and end rcpt for the appended record.
        awaitCalls( 7 );
        assertEquals( "end rcpt", calls.lastElement() );
        // The follower must still be waiting for more data after reaching the current end of the
        // file.
        assertTrue( follower.isAlive() );

        reader.close();
        follower.join( 5000 );
        assertEquals( "[done]", results.toString() );
    }

    @Test
    public void testMissingFileAndMalformedXml() throws Exception
    {
        AccountingReader reader = new AccountingReader( recorder );
        String missing = new File( folder.getRoot(), "missing.xml" ).getPath();
        try
        {
            reader.open( missing, 0 );
            fail( "opened a missing file" );
        }
        catch (IOException e)
        {
            // The error message has to include the missing path.
            assertTrue( e.getMessage(), e.getMessage().indexOf( missing ) >= 0 );
        }

        reader.open( write( folder.newFile(), "<acct>\n<rcpt><type>d</rcpt>\n", false ).getPath(), 0 );
        try
        {
            reader.read();
            fail( "read malformed XML" );
        }
        catch (IOException e)
        {
            assertTrue( e.getMessage(), e.getMessage().endsWith( "mismatched tag at line 2" ) );
        }
    }
}
