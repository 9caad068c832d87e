package com.selsavio.pmta.api.submitter;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Controls outbound SMTP connections made through PowerMTA's SMTP service.
 * This class lets you create outbound connections and submit messages for
 * sending to PowerMTA.
 * 
 * There is limited error handling implemented for this class. When a problem
 * occurs the thing to do is abandon the <code>Connection</code> object and
 * start over.
 * 
 */
public final class Connection
{
    /**
     * Null after close; submit checks this and refuses to work on a closed connection.
     */
    private SmtpSocketSender _socket;

    /**
     * Constructs a local unauthenticated connection to 127.0.0.1 port 25.
     *
     * @param connectionString must be "local:"
     * @exception ServiceException if we can't submit to the target for various
     *              reasons
     */
    public Connection( String connectionString ) throws ServiceException
    {
        if (connectionString == null)
        {
            throw new NullPointerException( "Must have a connection target" );
        }

        if (!connectionString.equals( "local:" ))
        {
            throw new IllegalArgumentException( "unsupported transport" );
        }

        try
        {
            this.init( "127.0.0.1", 25, null, null );
        }
        catch (IOException ioe)
        {
            // Wrapped so this constructor only has to declare ServiceException.
            throw new ServiceException( ioe.getMessage() );
        }
    }

    /**
     * Constructs a connection to the host and port without feeder
     * credentials.
     *
     * @param host the host to connect to
     * @param port the port to connect on
     * @exception ServiceException if a library has a problem
     * @exception IOException if we can't connect
     */
    public Connection( String host, int port ) throws ServiceException, IOException
    {
        this( host, port, null, null );
    }

    /**
     * This constructor allows for an already created socket to be given to this
     * object and used as the SMTP connection.
     *
     * Note: the connection is not yet made when this constructor is called!
     *
     * @param socket SmtpSocketSender to use for the connection
     */
    Connection(SmtpSocketSender socket)
    {
        // Does not connect; init or the five-argument constructor must follow before submitting.
        _socket = socket;
    }
    
    /**
     * Constructs a connection to the host and port over the given socket, and
     * logs in using the feeder credentials provided (if any).
     *
     * @param socket SmtpSocketSender to use for the connection
     * @param host the host to connect to
     * @param port the port to connect on
     * @param username the username to use when authenticating as a feeder, or
     *          null if no authentication is needed
     * @param password the password to use when authenticating as a feeder, or
     *          null if no authentication is needed
     * @exception ServiceException if a library has a problem
     * @exception IOException if we can't connect
     */
    Connection( SmtpSocketSender socket, String host, int port, String username, String password )
                                                                   throws ServiceException,
                                                                   IOException
    {
      this(socket);
      init( host, port, username, password );
    }

    /**
     * Constructs a connection to the host and port, and logs in using the
     * feeder credentials provided (if any).
     *
     * @param host the host to connect to
     * @param port the port to connect on
     * @param username the username to use when authenticating as a feeder, or
     *          null if no authentication is needed
     * @param password the password to use when authenticating as a feeder, or
     *          null if no authentication is needed
     * @exception ServiceException if a library has a problem
     * @exception IOException if we can't connect
     */
    public Connection( String host, int port, String username, String password )
                                                                   throws ServiceException,
                                                                   IOException
    {
        init( host, port, username, password );
    }

    void init( String host, int port, String username, String password )                   
                                                                   throws ServiceException,
                                                                   IOException
    {
        // Creates the default SmtpSocket only when no sender was supplied through a package
        // constructor.
        if(_socket == null)
            _socket = new SmtpSocket();
        
        // A failure here leaves the object unusable; the class comment says to discard it and
        // start over.
        _socket.connect( host, port, username, password );
    }

    protected void finalize() throws Throwable
    {
        super.finalize();
        // close tolerates repeated calls, so finalizing an already closed connection is harmless.
        this.close();
    }

    /**
     * Submits a Message for delivery to PowerMTA through this Connection. This
     * connection may only submit one message at a time, and will complete
     * submission of the message.
     *
     * @see com.selsavio.pmta.api.submitter.Message
     * @param msg - the message to be submitted
     * @throws IOException - signifies that it is a submission failure
     * @throws ServiceException - signifies a protocol error (bad data or
     *           something like that)
     */
    public synchronized void submit( Message msg )
                                                                                throws IOException,
                                                                                ServiceException
    {
        if (msg == null)
        {
            throw new NullPointerException( "Must have a message to submit" );
        }

        // can't submit something that isn't open
        if (_socket == null)
        {
            throw new IllegalStateException( "Cannot submit over a closed connection" );
        }

        // throws stuff
        msg.send( _socket );
    }

    /**
     * Tear down this connection. Will close down the sockets if necessary. Does
     * not throw antything. Use it all you want.
     */
    public void close()
    {
        if (_socket != null)
        {
            _socket.close();
            // Cleared so later close calls do nothing and submit rejects any further use.
            _socket = null;
        }
    }

    /**
     * Always throws: a rewritten ServiceException for the source rejection, otherwise the original
     * exception.
     */
    static void throwFriendlyMessage( ServiceException se, String feature )
                                                                           throws ServiceException
    {
        // Only this one rejection reply is rewritten, and the original stays attached as the
        // cause.
        if (se.getMessage().startsWith( "SMTP command failed: 550 5.7.0 not allowed from this source" ))
        {
            // With feature "allow-mailmerge" this reads "You probably need to configure
            // allow-mailmerge yes for source ..." followed by the local host.
            String msgNew = "You probably need to configure " + feature + " yes";
            try
            {
                // If the local host cannot be resolved, the source clause is simply left out.
                msgNew += " for source " + InetAddress.getLocalHost().toString();
            }
            catch (UnknownHostException uhe)
            {
                //Can't do nothin. Move along.
            }
            msgNew += ". Please see section 3.2 in the User's Guide for details on how to configure a feeder source entry in PowerMTA.";

            throw new ServiceException( msgNew, se );
        }

        throw se;
    }
}
