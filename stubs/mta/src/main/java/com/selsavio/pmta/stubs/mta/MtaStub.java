/*
 * Stand-in for the MTA's SMTP submission service; not a mail transfer agent. It speaks the
 * submission commands that the client code sends (greeting, EHLO, AUTH CRAM-MD5, XACK, XMRG, XDFN,
 * RCPT, BDAT, QUIT), checks the feeder login for real, delivers nothing, and writes each accepted
 * message into its spool folder as one file holding the lines and data it received.
 */
package com.selsavio.pmta.stubs.mta;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Base64;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class MtaStub implements Runnable
{
    public static final String NOT_ALLOWED = "550 5.7.0 not allowed from this source";

    private final ServerSocket _server;
    private final String _user;
    private final String _password;
    private final boolean _refuseMerge;
    private final File _spool;
    private int _messages;

    /**
     * Listens on 127.0.0.1 at the port (0 for any free one). With a null user, AUTH is refused;
     * with refuseMerge, XMRG is.
     */
    public MtaStub( int port, String user, String password, boolean refuseMerge, File spool )
                                                                                  throws IOException
    {
        _user = user;
        _password = password;
        _refuseMerge = refuseMerge;
        _spool = spool;
        _spool.mkdirs();
        _server = new ServerSocket();
        _server.setReuseAddress( true );
        _server.bind( new InetSocketAddress( "127.0.0.1", port ) );
    }

    public int getPort()
    {
        return _server.getLocalPort();
    }

    /**
     * Serves in a background thread until close.
     */
    public MtaStub start()
    {
        Thread t = new Thread( this, "mta-stub" );
        t.setDaemon( true );
        t.start();
        return this;
    }

    public void close() throws IOException
    {
        _server.close();
    }

    public void run()
    {
        while (!_server.isClosed())
        {
            try
            {
                final Socket s = _server.accept();
                Thread t = new Thread( new Runnable()
                {
                    public void run()
                    {
                        serve( s );
                    }
                }, "mta-stub-session" );
                t.setDaemon( true );
                t.start();
            }
            catch (IOException e)
            {
                // closed
            }
        }
    }

    void serve( Socket s )
    {
        try
        {
            DataInputStream in = new DataInputStream( new BufferedInputStream( s.getInputStream() ) );
            OutputStream out = s.getOutputStream();
            ByteArrayOutputStream record = new ByteArrayOutputStream();
            boolean ack = true;

            reply( out, "220 mta-stub ESMTP submission stand-in" );
            String line;
            while ((line = readLine( in )) != null)
            {
                String verb = line.split( " ", 2 )[0].toUpperCase();

                if (verb.equals( "EHLO" ))
                {
                    reply( out, "250-mta-stub\r\n250 AUTH CRAM-MD5" );
                }
                else if (line.equalsIgnoreCase( "AUTH CRAM-MD5" ))
                {
                    reply( out, authenticate( in, out ) );
                }
                else if (verb.equals( "XACK" ))
                {
                    ack = !line.equalsIgnoreCase( "XACK OFF" );
                    reply( out, "250 2.0.0 ok" );
                }
                else if (verb.equals( "XMRG" ))
                {
                    if (_refuseMerge)
                    {
                        reply( out, NOT_ALLOWED );
                        continue;
                    }
                    record.reset();
                    add( record, line );
                    reply( out, "250 2.1.0 merge ok" );
                }
                else if (verb.equals( "XDFN" ) || verb.equals( "RCPT" ))
                {
                    add( record, line );
                    if (ack)
                    {
                        reply( out, "250 2.1.5 ok" );
                    }
                }
                else if (verb.equals( "BDAT" ))
                {
                    // A BDAT line with no size, or with a size that is not a number, throws here
                    // and the session ends with no reply at all, whereas an SMTP server answers
                    // such a line with an error code and keeps the session open.
                    byte[] data = new byte[Integer.parseInt( line.split( " " )[1] )];
                    in.readFully( data );
                    add( record, line );
                    record.write( data );
                    if (line.toUpperCase().endsWith( " LAST" ))
                    {
                        // LAST spools whatever the record holds, even when no RCPT was ever sent,
                        // so this stub never answers 503 for a bad command order, unlike an SMTP
                        // server, which refuses message data when no recipient has been accepted.
                        reply( out, "250 2.6.0 " + spool( record.toByteArray() ) + " received" );
                    }
                    else if (ack)
                    {
                        reply( out, "250 2.0.0 ok" );
                    }
                }
                else if (verb.equals( "QUIT" ))
                {
                    reply( out, "221 2.0.0 bye" );
                    break;
                }
                else
                {
                    // Every verb not matched above, including MAIL, DATA, RSET, NOOP and HELO,
                    // gets 500 here, while an SMTP server must accept those commands.
                    reply( out, "500 5.5.1 unknown command" );
                }
            }
            s.close();
        }
        catch (Exception e)
        {
            // the client went away
        }
    }

    private String authenticate( DataInputStream in, OutputStream out ) throws Exception
    {
        if (_user == null)
        {
            return NOT_ALLOWED;
        }

        String challenge = "<" + new Random().nextInt( Integer.MAX_VALUE ) + "."
                           + System.currentTimeMillis() + "@mta-stub>";
        reply( out, "334 " + Base64.getEncoder().encodeToString( challenge.getBytes( "UTF-8" ) ) );

        String answer = new String( Base64.getMimeDecoder().decode( readLine( in ) ), "UTF-8" );
        Mac mac = Mac.getInstance( "HmacMD5" );
        mac.init( new SecretKeySpec( _password.getBytes( "UTF-8" ), "HmacMD5" ) );
        StringBuffer hex = new StringBuffer( _user ).append( ' ' );
        byte[] digest = mac.doFinal( challenge.getBytes( "UTF-8" ) );
        for (int i = 0; i < digest.length; i++)
        {
            hex.append( Integer.toHexString( 0x100 | (digest[i] & 0xff) ).substring( 1 ) );
        }

        return answer.equals( hex.toString() ) ? "235 2.7.0 authentication succeeded"
                                               : "535 5.7.8 credentials invalid";
    }

    private synchronized String spool( byte[] message ) throws IOException
    {
        String name = "message-" + (++_messages) + ".txt";
        FileOutputStream f = new FileOutputStream( new File( _spool, name ) );
        f.write( message );
        f.close();
        return name;
    }

    private static void add( ByteArrayOutputStream record, String line ) throws IOException
    {
        record.write( (line + "\r\n").getBytes( "UTF-8" ) );
    }

    private static void reply( OutputStream out, String text ) throws IOException
    {
        out.write( (text + "\r\n").getBytes( "UTF-8" ) );
        out.flush();
    }

    /**
     * Reads a line ended by LF, without its CR LF; null at the end of the stream.
     */
    private static String readLine( DataInputStream in ) throws IOException
    {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != '\n')
        {
            if (c == -1)
            {
                return null;
            }
            line.write( c );
        }
        String s = line.toString( "UTF-8" );
        return s.endsWith( "\r" ) ? s.substring( 0, s.length() - 1 ) : s;
    }

    /**
     * Usage: MtaStub port spool-folder [user password] [--refuse-merge]
     */
    public static void main( String[] args ) throws IOException
    {
        boolean refuseMerge = args.length > 0 && args[args.length - 1].equals( "--refuse-merge" );
        int n = args.length - (refuseMerge ? 1 : 0);
        if (n != 2 && n != 4)
        {
            System.err.println( "usage: MtaStub port spool-folder [user password] [--refuse-merge]" );
            System.exit( 2 );
        }

        MtaStub stub = new MtaStub( Integer.parseInt( args[0] ), n == 4 ? args[2] : null,
                                    n == 4 ? args[3] : null, refuseMerge, new File( args[1] ) );
        System.out.println( "MTA stand-in listening on 127.0.0.1:" + stub.getPort() + ", spool "
                            + args[1] );
        stub.run();
    }
}
