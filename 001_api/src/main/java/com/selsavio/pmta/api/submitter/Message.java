package com.selsavio.pmta.api.submitter;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

/**
 * Class that represents a single message for sending through the smtp service.
 * You must set your Message headers and message encoding by yourself using this
 * class.
 * 
 */
public final class Message
{
    /**
     * Maps part number to Part; part 1 exists from the moment of construction.
     */
    private HashMap _parts;
    private String _originator;
    private Vector _recipients;
    private String _envId;
    private String _jobId;
    private String _vmta;
    private boolean _isVerp;
    private Part _currentPart;
    private int _returnType;
    /**
     * Sticky: it is set once any part switches to ENCODING_8BIT and is never cleared, so
     * BODY=8BITMIME is still sent after a later switch away.
     */
    private boolean _has8Bit;
    /**
     * This is where we set in a new cal as needed, not by initialization
     */
    Calendar _cal;
    /**
     * This is static across uses so it is synchronized.
     */
    private static SimpleDateFormat _sdf;

    private final static int RETURN_NOT_SPECIFIED = -1;
    public final static int RETURN_HEADERS = 0;
    public final static int RETURN_FULL = 1;

    public final static int ENCODING_7BIT = 0;
    public final static int ENCODING_8BIT = 1;
    public final static int ENCODING_BASE64 = 2;

    /**
     * Constructs a Message object with the desired originator. The originator is
     * a required element.
     * 
     * Example originators:
     * 
     * 'sender@example.com' 'sender@example.com+SRS=other@example.com'
     * 
     * @throws EmailAddressException if you provide a wonky address
     * @param originator
     *          the address of the originator
     */
    public Message(String originator) throws EmailAddressException
    {
        if (originator == null)
        {
            throw new NullPointerException( "Must give an originator" );
        }

        // make sure thats is a non-bad e-mail address
        Recipient.checkBadEmail( originator );

        // now accept the address
        _originator = originator;
        _parts = new HashMap();
        _recipients = new Vector();
        _envId = null;
        _jobId = null;
        _vmta = null;
        _isVerp = false;

        _currentPart = null;
        // Until setReturnType is called, no RET parameter is sent.
        _returnType = RETURN_NOT_SPECIFIED;
        _has8Bit = false;
        _cal = null;

        // Part 1 is begun here so data can be added at once; calling beginPart(1) again throws.
        beginPart( 1 );
    }

    /**
     * Does nothing.
     * 
     */
    public void abort()
    {
    }

    /**
     * Sets whether PowerMTA should generate a VERP-like return without being
     * explicitly given a ENVID.
     * 
     * @param verp
     *          true to have a verped like return to fall out of this message,
     *          false otherwise
     */
    public void setVerp(boolean verp)
    {
        _isVerp = verp;
    }

    /**
     * Sets a return type. You may specify either RETURN_FULL or
     * RETURN_HEADERS.
     * 
     * @param retType one of the RETURN_... values
     * @see com.selsavio.pmta.api.submitter.Message#RETURN_HEADERS
     * @see com.selsavio.pmta.api.submitter.Message#RETURN_FULL
     */
    public void setReturnType(int retType)
    {
        // RETURN_NOT_SPECIFIED cannot be restored through this method.
        if ((retType != RETURN_HEADERS) && (retType != RETURN_FULL))
        {
            throw new IllegalArgumentException( "Invalid return type" );
        }

        _returnType = retType;
    }

    /**
     * Set this Message's ENVID.
     * 
     * @param envId
     *          string to use for the envid. Must only contain [0-9a-zA-Z_.-]
     * @throws IllegalArgumentException if the envId doesn't match the pattern
     *           above
     */
    public void setEnvelopeID(String envId)
    {
        if (envId == null)
        {
            throw new NullPointerException( "Must give envelopeID" );
        }

        // The pattern needs at least one character, so an empty ID is rejected.
        if (!envId.matches( "[0-9a-zA-Z_.-]+" ))
        {
            throw new IllegalArgumentException( "Invalid envelope id" );
        }

        _envId = envId;
    }

    /**
     * Adds a recipient to the message so it can sent.
     * 
     * @param addr
     *          Recipient to add
     */
    public void addRecipient(Recipient addr)
    {
        if (addr == null)
        {
            throw new NullPointerException( "Must give a recipient" );
        }

        _recipients.add( addr );
    }

    /**
     * Add bytes to the spool as message data.
     * 
     * @param d
     *          array of bytes
     */
    public void addData(byte[] d)
    {
        if (d == null)
        {
            throw new NullPointerException( "Data may not be null" );
        }

        _currentPart.addData( d );
    }

    /**
     * Add bytes to the spool as message data.
     * 
     * @param d
     *          String to add
     * @throws UnsupportedEncodingException
     */
    public void addData(String d) throws UnsupportedEncodingException
    {
        // Strings always go out as their UTF-8 bytes.
        addData( d.getBytes( "UTF-8" ) );
    }

    /**
     * Adds data to the spool that does not contain the [ character.
     * 
     * You can only use this method while the current part uses ENCODING_7BIT
     * or ENCODING_8BIT; with base64 encoding an IllegalStateException is thrown.
     * 
     * @param d
     *          bytes to add into the spool. must not contain '[' character.
     */
    public void addMergeData(byte[] d)
    {
        if (d == null)
        {
            throw new NullPointerException( "Data may not be null" );
        }

        _currentPart.addMergeData( d );
    }

    /**
     * sets the encoding on the current buffer.
     * 
     * Valid values for Encoding are the ENCODING_7BIT, ENCODING_8BIT and
     * ENCODING_BASE64 integers defined in this class. Using ENCODING_8BIT
     * makes the message be submitted with BODY=8BITMIME.
     * 
     * @param encodingArg
     *          one of ENCODING_7BIT, ENCODING_8BIT or ENCODING_BASE64
     */
    public void setEncoding(int encodingArg)
    {
        _currentPart.setEncoding( encodingArg );
        // Part.setEncoding throws on an unknown value before this flag can change.
        _has8Bit |= (encodingArg == ENCODING_8BIT);
    }

    /**
     * Inserts a Date header with the current time into the current part as
     * merge data.
     *  
     */
    public synchronized void addDateHeader()
    {
        // Merge data is added as is, bypassing the '[' doubling that addData applies.
        _currentPart.addMergeData( "Date: ".getBytes() );

        if (_cal == null)
        {
            _cal = new GregorianCalendar();
        }

        // The shared formatter is guarded by the class, since each message locks only itself.
        synchronized (Message.class)
        {
            if (_sdf == null)
            {
                // The trailing newline ends the header line; English symbols keep day and month names
                // independent of the default locale.
                _sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss ZZZZZ\n");
                _sdf.setDateFormatSymbols( new DateFormatSymbols( Locale.ENGLISH ) );
            }
            _sdf.setCalendar( _cal );

            _currentPart.addMergeData( _sdf.format( _cal.getTime() ).getBytes() );
        }

        // Cleared so the next call takes a fresh current time.
        _cal = null;
    }

    /**
     * Sets the virtual MTA or pool over which this message is delivered.
     * 
     * @exception IllegalArgumentException if the vmta doesn't match
     *              [0-9a-zA-Z_.-]+
     * @param vmtaArg
     *          vmta name or pool name
     */
    public void setVirtualMta(String vmtaArg)
    {
        if (vmtaArg == null)
        {
            throw new NullPointerException( "Must pass a virtualMta" );
        }

        if (!vmtaArg.matches( "[0-9a-zA-Z_.-]+" ))
        {
            throw new IllegalArgumentException( "Bad vmta name" );
        }

        _vmta = vmtaArg;
    }

    /**
     * Sets this job ID for this as well as related message chunks.
     * 
     * @param jobId
     *          string to set id to. must match [\\p{Graph}&&[^+=\"]]+
     * @exception IllegalArgumentException if the jobid has any kind of weirdness
     *              in it
     */
    public void setJobId(String jobId)
    {
        if (jobId == null)
        {
            throw new NullPointerException( "Must pass a jobId" );
        }

        // Graph excludes spaces and control characters, and '+', '=' and '"' are refused as well.
        if (!jobId.matches( "[\\p{Graph}&&[^+=\"]]+" ))
        {
            throw new IllegalArgumentException( "Invalid job id" );
        }

        _jobId = jobId;
    }

    /**
     * Begins a new mail merge part.
     * 
     * @param partNumber
     *          part number that you want to begin. must be >= 1
     */
    public void beginPart(int partNumber)
    {
        if (partNumber < 1)
        {
            throw new IllegalArgumentException( "Part can not be less than 1" );
        }

        // Part numbers cannot be reused; each number can be begun only once.
        if (_parts.containsKey( new Integer( partNumber ) ))
        {
            throw new IllegalArgumentException( "Part " + partNumber + " already begun" );
        }

        // Later data and encoding calls go to this part until another part is begun.
        _currentPart = new Part();
        _parts.put( new Integer( partNumber ), _currentPart );
    }

    /**
     * Sends the envelope, the recipients and all parts over the given sender.
     * 
     * @throws ServiceException if something goes terribly wrong
     * @throws IOException if netowrk errors occur
     */
    void send(SmtpSender sock) throws IOException, ServiceException
    {
        // Checked before anything is sent, so no command goes out for a message without
        // recipients.
        if (_recipients.size() == 0)
        {
            throw new IllegalStateException( "Must have a recipient to submit" );
        }

        try
        {
            // Send the message using this string format:
            // XMRG FROM:<origin> VERSION=2 API=java BODY=8BITMIME ENVID=test01
            // RET=HDRS VERP
            String chunkHead = "XMRG FROM:<" + _originator + "> " + "VERSION=2 API=java " + "BODY="
                                                               + (_has8Bit ? "8BITMIME" : "7BIT")
                                                               + (_envId != null ? (" ENVID=" + _envId) : "")
                                                               + this.getReturnType()
                                                               + (_isVerp ? " VERP" : "");

            sock.sendCommand( chunkHead );
            sock.checkReply();
        }
        catch(ServiceException se)
        {
            // Always throws, so recipients and data are never sent after a rejected XMRG.
            Connection.throwFriendlyMessage(se, "allow-mailmerge");
        }
        // send all recipients
        for (Iterator i = _recipients.iterator(); i.hasNext();)
        {
            Recipient r = (Recipient) i.next();

            // Each recipient is told whether the message has more than one part.
            r.send( sock, _jobId, _vmta, (_parts.size() > 1) );
        }

        // we write all the parts
        for (Iterator i = _parts.keySet().iterator(); i.hasNext();)
        {
            Integer partNum = (Integer) i.next();
            Part part = (Part) _parts.get( partNum );

            // Pending base64 output is flushed first, so that the size counts it.
            part.flushBase64();
            // For a single 120-byte part this reads "BDAT 120 XPRT=1 LAST"; LAST goes only on the
            // final chunk sent.
            String bdat = "BDAT " + part.getSize() + " XPRT=" + partNum.toString()
                                                                               + (i.hasNext() ? ""
                                                                                         : " LAST");
            sock.sendCommand( bdat );
            part.send( sock );
        }

        // check the response code
        sock.checkReply();
    }

    /**
     * RETURN_FULL gives " RET=FULL", RETURN_HEADERS gives " RET=HDRS", and the unset value gives
     * "", so XMRG then has no RET.
     */
    private String getReturnType()
    {
        switch (_returnType)
        {
            case RETURN_FULL:
                return " RET=FULL";
            case RETURN_HEADERS:
                return " RET=HDRS";
        }
        return "";
    }
}
