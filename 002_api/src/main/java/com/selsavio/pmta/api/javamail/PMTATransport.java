package com.selsavio.pmta.api.javamail;

import com.selsavio.pmta.api.submitter.Connection;
import com.selsavio.pmta.api.submitter.EmailAddressException;
import com.selsavio.pmta.api.submitter.Recipient;
import com.selsavio.pmta.api.submitter.ServiceException;
import com.sun.mail.smtp.SMTPMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.URLName;
import javax.mail.internet.InternetAddress;

/**
 * This JavaMail transport hands messages to PowerMTA over a local submission connection instead of
 * speaking SMTP itself.
 */
public class PMTATransport extends Transport {
        
    /**
     * Create a new PMTATransport class, using local delivery to 
     * PowerMTA.
     *
     * @param session   A valid Session object fo JavaMail
     * @param url       The URLName of this transport, or null
     */
    public PMTATransport(Session session, URLName url)
            throws ServiceException {
        super(session, url);
        // The connection opens here, not in protocolConnect. A connection failure therefore
        // surfaces as a ServiceException from the constructor.
        connection = new Connection("local:"); 
    }

    /**
     * Mark this transport as connected.
     *
     * @return TRUE if we connected
     */
    public boolean protocolConnect(String host, int port, String user, String password) 
    throws MessagingException {
        super.protocolConnect(host, port, user, password);
        // No network connection is made here. The transport is only marked connected, so callers
        // that connect before sending can proceed.
        setConnected(true);
        return true;
    }

    /**
     * Convenience method to send the given message to PowerMTA.
     * This is equivalent to Transport.send
     *
     * @param msg Message object to be sent. The "From" and "To" fields are 
     *          used to establish the sender and recipient.
     * @exception   MessagingException if the destination is not addressable
     * @see javax.mail.Transport#send
     */
    public static void send(Message msg) throws MessagingException {
        Address[] addrs = msg.getAllRecipients();
        // A null or empty recipient list fails here, before any transport or connection is
        // created.
        if (addrs != null && addrs.length != 0) {
            send(msg, addrs);
        } else {
            throw new SendFailedException("No recipient addresses");
        }
    }
    
    /**
     * Convenience method to send the given message to pmta.
     * This is equivalent to Transport.send
     *
     * @param msg   Message to be sent
     * @param addrs The addresses to which to send the message
     * @exception   MessagingException if the destination is not addressable
     * @see javax.mail.Transport#send
     */
    public static void send(Message msg, Address[] addrs) throws MessagingException {
        Properties props = System.getProperties();
        // This changes the JVM-wide system properties. getDefaultInstance returns an existing
        // default session if one was already created, and then these properties are ignored.
        props.put("mail.smtp.host", "localhost");
        Session session = Session.getDefaultInstance(props, null);
        
        Transport t;
        try {
            // Each static send creates a fresh transport and connection, and closes that
            // transport, and with it the connection, whatever the outcome.
            t = new PMTATransport(session, null);
            try {
                t.sendMessage(msg, addrs);
            } finally {
                t.close();
            }
        } catch (ServiceException e) {
            throw new MessagingException(e.toString()); // throw higher level exc
        }
    }
    
    /* 
     * OVERRIDE of sendMessage Method
     *
     */

    /**
     * Build a PowerMTA message from the given message and submit it
     * over the connection.
     *
     * @param msg   The Message that is being sent
     * @param addrs The addresses to which the message is being sent
     * @exception   MessagingException if one of the recipients is not addressable
     * @see javax.mail.Transport#sendMessage
     */
    public synchronized void sendMessage(Message msg, Address[] addrs) 
    throws MessagingException {
        try {
            // getOriginator throws IllegalArgumentException, which the catch clauses below do not
            // wrap in MessagingException.
            String originator = getOriginator(msg);

            com.selsavio.pmta.api.submitter.Message pmtaMsg =
                new com.selsavio.pmta.api.submitter.Message(originator);
            
            if(addrs.length == 0)
                throw new MessagingException("No recipients given");

            pmtaMsg.setReturnType(getReturnType(msg));
            pmtaMsg.setEncoding(getEncoding(msg));
            
            int notifyWhen = getNotificationFlags(msg);
            
            for(int i = 0; i < addrs.length; i++) {
                // Every address must be an InternetAddress, or the cast throws ClassCastException.
                InternetAddress addr = (InternetAddress)addrs[i];
                Recipient to = new Recipient(addr.getAddress());
                to.setNotify(notifyWhen);
                pmtaMsg.addRecipient(to);
            }
            
            byte[] message = getMessageData(msg);
            pmtaMsg.addData(message);
            connection.submit(pmtaMsg);
            
        } catch ( IOException e ) {
            // Checked failures are rethrown as MessagingException carrying only the original
            // exception's text.
            throw new MessagingException(e.toString()); // throw higher level exc
        } catch ( ServiceException e ) {
            throw new MessagingException(e.toString()); // throw higher level exc
        } catch ( EmailAddressException e ) {
            throw new MessagingException(e.toString()); // throw higher level exc
        }
    }

    /**
     * Close the connection along with the transport; later sends hit the closed check in
     * Connection.submit.
     */
    public void close() throws MessagingException {
        connection.close();
        super.close();
    }
    
    /**
     * Retrieve the originator of the message to use to identify it to
     * PowerMTA
     *
     * @param msg   The message being sent
     * @throws MessagingException   If the From header cannot be read
     * @return  The originator
     */
    protected String getOriginator(Message msg) 
    throws MessagingException {
        // A message must have exactly one From address, and zero or several are rejected.
        if(msg.getFrom() == null || msg.getFrom().length != 1) {
            throw new IllegalArgumentException("Must have one originator");
        }
        return ((InternetAddress)msg.getFrom()[0]).getAddress();
    }
    
    /**
     * Retrieve the notification flags for the given message. This is a
     * bitmapped value of the Recipient NOTIFY_ constants
     *
     * @param msg   The message to send
     */
    protected int getNotificationFlags(Message msg) {
        int ret = 0 ;
        if(msg instanceof SMTPMessage) {
            SMTPMessage smtpMsg = (SMTPMessage)msg;
            int notify = smtpMsg.getNotifyOptions();
            
            // notification refused: never notify
            if (notify == SMTPMessage.NOTIFY_NEVER) return Recipient.NOTIFY_NEVER;
            
            // Each JavaMail flag maps to its Recipient bit one at a time. For example, delay plus
            // failure gives 0x04 | 0x02 = 0x06.
            if((notify & SMTPMessage.NOTIFY_DELAY) > 0) {
                ret |= Recipient.NOTIFY_DELAY;
            }
            if((notify & SMTPMessage.NOTIFY_SUCCESS) > 0) {
                ret |= Recipient.NOTIFY_SUCCESS;
            }
            if((notify & SMTPMessage.NOTIFY_FAILURE) > 0) {
                ret |= Recipient.NOTIFY_FAILURE;
            }
        }
        // Nothing requested, by a non-SMTPMessage or one without notify options, keeps Recipient's
        // default of NOTIFY_FAILURE.
        return ret == 0 ? Recipient.NOTIFY_FAILURE : ret;
    }
    
    /**
     * Returl the return type for this Message. If not set, this is zero,
     * which corresponds to the constant Message.RETURN_HEADERS. Otherwise,
     * the value is set to Message.RETURN_FULL
     *
     * @param msg   The Message that we are sending over the connection
     * @return The return type, either RETURN_HEADERS (the default) or
     *          RETURN_FULL
     */
    protected int getReturnType(Message msg) {
        // An unset option stays 0, which equals RETURN_HEADERS. At most one branch below can
        // match, so the OR never mixes values.
        int ret = 0;
        
        if (msg instanceof SMTPMessage) {
            SMTPMessage smtpMsg = (SMTPMessage)msg;
            if( smtpMsg.getReturnOption() == SMTPMessage.RETURN_HDRS) {
                ret |= com.selsavio.pmta.api.submitter.Message.RETURN_HEADERS;
            }
            if(smtpMsg.getReturnOption() == SMTPMessage.RETURN_FULL) {
                ret |= com.selsavio.pmta.api.submitter.Message.RETURN_FULL;
            }
        }
        return ret;
    }

    /**
     * If this Message extensions is used, then we set the field to the value
     * of this, otherwise, default is basically the 7BIT option
     */
    protected int getEncoding(Message msg) {
        // 8-bit encoding is chosen only for an SMTPMessage that allows 8-bit MIME, and base64 is
        // never chosen here.
        if((msg instanceof SMTPMessage) && ((SMTPMessage)msg).getAllow8bitMIME()) {
            return com.selsavio.pmta.api.submitter.Message.ENCODING_8BIT;
        } else {
            return com.selsavio.pmta.api.submitter.Message.ENCODING_7BIT;


        }
    }
    
    /**
     * The whole message, headers and body, is buffered in memory as writeTo produces it before
     * submission.
     */
    protected byte[] getMessageData(Message msg) 
    throws MessagingException, IOException {
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        msg.writeTo(bOut);
        return bOut.toByteArray();
    }
    
    /**
     * This adds nothing to the superclass finalizer; a transport dropped without close leaves its
     * connection to the connection's own finalization.
     */
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * Each transport has one connection, opened in the constructor and closed by close.
     */
    private Connection connection;
}
