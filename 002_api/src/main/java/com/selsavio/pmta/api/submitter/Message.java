package com.selsavio.pmta.api.submitter;

import com.selsavio.pmta.api.NativeObject;

/**
 * Message class represents a message to be injected into the
 * PMTA delivery system. Use a Message by first creating it, 
 * then adding each recipient to the message along with any 
 * specific data for that recipient
 *
 * @see Connection
 */
public final class Message {

    public Message (String orig) {
		if(orig == null) 
			throw new NullPointerException("Must give an originator");
		
		/* initialize our message */
		init(_message.toLong(), orig);
     }
    private static native long alloc();
    private static native void init(long msgID, String orig);
    private static native void initCritical(long msgID, byte[] orig);

    /**
     * Abort the message, freeing its native object.
     */
    public void abort() {
		_message.free();
    }

    /**
	 * TRUE if we should set the Verp flag
     */
    public void setVerp(boolean verp) {
		setVerp(_message.toLong(), verp);
    }
    private static native void setVerp(long msgID, boolean verp);

    /**
     * Set the return type, either RETURN_HEADERS or RETURN_FULL
     */
    public void setReturnType(int returnType) {
		setReturnType(_message.toLong(), returnType);
    }
    private static native void setReturnType(long msgID, int returnType);

 
    /**
     * Set the envelope ID of the message
     */
    public void setEnvelopeID(String envelopeID) {
		if(envelopeID == null) 
			throw new NullPointerException("Must give envelopeID");
		setEnvelopeID(_message.toLong(), envelopeID);
    }
    private static native void setEnvelopeID(long msgID, String envID);
    private static native void setEnvelopeIDCritical(long msgID, byte[] envID);


	/*
	 * Message Methods and Contents
     */

    /**
     * Add a recipient to the message.
     */
    public void addRecipient(Recipient recipient) {
		if(recipient == null) 
			throw new NullPointerException("Must give a recipient");
		
		synchronized (recipient) {
    		addRecipient(_message.toLong(), recipient.getNativeObject());
		}
    }
    private static native void addRecipient(long msgID, long recipientID);

    /**
     * Add an arbitrary sequence of data to the message.
     */
    public void addData(byte[] bytes) {

		if(bytes == null) 
			throw new NullPointerException("Data may not be null");
		addData(_message.toLong(), bytes);
    }
    private static native void addData(long msgID, byte[] data);
    private static native void addDataCritical(long msgID, byte[] data);
    
    /**
     * Add merge data to the message
     */
    public void addMergeData(byte[] bytes) {
		if(bytes == null) 
			throw new NullPointerException("Data may not be null");
		addMergeData(_message.toLong(), bytes);
    }
    private static native void addMergeData(long msgID, byte[] data);
    private static native void addMergeDataCritical(long msgID, byte[] data);

    /**
     * Set the desired encoding on the message
     *
     * @see #ENCODING_7BIT
     * @see #ENCODING_8BIT
     * @see #ENCODING_BASE64
     */
    public void setEncoding(int encoding) {
        setEncoding(_message.toLong(), encoding);
    }
    private static native void setEncoding(long msgID, int encoding);

    /**
     * Add a date header to the message
     */
    public void addDateHeader() {
		addDateHeader(_message.toLong());
    }
    private static native void addDateHeader(long msgID);

    /**
     * Set the virutal mta name. Tests the value for null and throws a 
     * NullPointerException if this happens
     *
     * @param vmta  The vmta to use
     */ 
    public void setVirtualMta(String vmta) {
	if(vmta == null) 
	    throw new NullPointerException("Must pass a virtualMta");

	setVirtualMta(_message.toLong(), vmta);
    }
    private static native void setVirtualMta(long msgID, String vmta);
    private static native void setVirtualMtaCritical(long msgID, byte[] vmta);

    /**
     * Set the jobID on the message.
     */    
    public void setJobId(String job) {
		if( job == null) 
		throw new NullPointerException("Must pass a jobId");
			
		setJobId(_message.toLong(), job);
    }
    private static native void setJobId(long msgID, String job);
    private static native void setJobIdCritical(long msgID, byte[] job);

    /**
     * Begin a new part of the message
     */
    public void beginPart(int part) {
		beginPart(_message.toLong(), part);
    }
    private static native void beginPart(long msgID, int part);

    private NativeObject _message = new MessageHandle(this, alloc());

	/*
	 * Private Natives
     */
	
    /* 
	 * getNativeObject --
	 *
	 * return a "native" value of this message id 
	 */
	long getNativeObject() {
		return _message.toLong();
    }

	/*
	 * free --
	 *
	 * Free the native object backing this message ID 
	 */
    static native void free(long msgID);

	/*
	 * getBytes --
	 *
	 * Convert a string into a zero-terminated array of bytes so that 
	 * it can be laid out verbatim in the C code 
	 */
   static final byte[] getBytes(String str) {
		String nullTerminated = str.concat("\u0000");
		return nullTerminated.getBytes();
   }
    
   static {
	   System.loadLibrary("pmtajava");
   }

    /* STATIC Constants */
    public static final int RETURN_HEADERS = 0;
    public static final int RETURN_FULL = 1;

    public static final int ENCODING_7BIT = 0;
    public static final int ENCODING_8BIT = 1;
    public static final int ENCODING_BASE64 = 2;

	private static final boolean CRITICAL = false;
}
