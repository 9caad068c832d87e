/*
 * Picks one of two modes from the arguments. With --accounting and a file, it streams that
 * accounting file through an anonymous processor that prints each structure and field. With at
 * least four arguments, it builds one message and submits it over a single connection. Any other
 * argument count prints usage and exits with status 2.
 */
package com.selsavio.pmta.example;

import com.selsavio.pmta.api.accounter.AccountingProcessor;
import com.selsavio.pmta.api.accounter.AccountingReader;
import com.selsavio.pmta.api.submitter.Connection;
import com.selsavio.pmta.api.submitter.Message;
import com.selsavio.pmta.api.submitter.Recipient;

import java.util.Map;

/**
 * Submits one short message to the MTA, or prints the records of an accounting file.
 *
 * Usage: Example host port originator recipient...
 *        Example --accounting file
 */
public class Example
{
    public static void main( String[] args ) throws Exception
    {
        if (args.length == 2 && args[0].equals( "--accounting" ))
        {
            printAccounting( args[1] );
        }
        else if (args.length >= 4)
        {
            submit( args );
        }
        else
        {
            System.err.println( "usage: Example host port originator recipient..." );
            System.err.println( "       Example --accounting file" );
            System.exit( 2 );
        }
    }

    static void submit( String[] args ) throws Exception
    {
        Message msg = new Message( args[2] );
        for (int i = 3; i < args.length; i++)
        {
            msg.addRecipient( new Recipient( args[i] ) );
        }
        // Only args[3] appears in the To header, though every argument from args[3] on becomes an
        // envelope recipient; for h 25 a@x b@y c@y the header reads To: b@y and the printed count
        // is 2.
        msg.addData( "From: " + args[2] + "\nTo: " + args[3] + "\nSubject: Example\n" );
        msg.addDateHeader();
        msg.addData( "\nThis is an example message.\n" );

        Connection con = new Connection( args[0], Integer.parseInt( args[1] ) );
        con.submit( msg );
        con.close();
        System.out.println( "Submitted a message from " + args[2] + " to " + (args.length - 3)
                            + " recipient(s) at " + args[0] + ":" + args[1] );
    }

    static void printAccounting( String file ) throws Exception
    {
        AccountingReader reader = new AccountingReader( new AccountingProcessor()
        {
            // Grows by two spaces on each beginStructure and shrinks by two on each endStructure,
            // so nested fields print under their opener; the calls must pair up, since
            // substring(2) on an empty indent throws.
            private String _indent = "";

            public void beginStructure( String elementName, Map attributes )
            {
                System.out.println( _indent + elementName + " " + attributes );
                _indent += "  ";
            }

            public void endStructure( String closesElementName )
            {
                _indent = _indent.substring( 2 );
            }

            public void processField( String elementName, Map attributes, String value )
            {
                System.out.println( _indent + elementName + (attributes.isEmpty() ? "" : " " + attributes)
                                    + ": " + value );
            }
        } );
        reader.open( file, 0 );
        // Each read drives the callbacks above, and the loop stops at the first false.
        while (reader.read())
        {
        }
        reader.close();
    }
}
