package com.selsavio.pmta.api.submitter;

import com.selsavio.pmta.api.NativeObject;

import java.io.IOException;

/**
 * Connection class represents a submission connection to PowerMTA.
 *
 * @see Message
 */
public final class Connection {

    /* 
	 * Constructors 
	 *
	 */ 

    /**
     * initialize a connection object to the given connection target
     */
    public Connection(String connSpec) 
    throws ServiceException {
		if(connSpec == null) 
			throw new NullPointerException("Must have a connection target");

        /* initialize our connection */
        _connection = new ConnectionHandle(this, alloc());
        connect(_connection.toLong(), connSpec);
		this.closed = false;

    }
    private static native long alloc();
    private static native void connect(long connID, String connSpec)
        throws ServiceException;

    /**
     * Submit a message over the connection to pmta.
     *
     * @param msg The message to submit
     */
    public void submit(Message msg) 
        throws IOException, ServiceException {

		if(msg == null)
			throw new NullPointerException("Must have a message to submit");
		// Submitting after close throws IllegalStateException before any native call is made.
		if (closed) 
			throw new IllegalStateException("Cannot submit over a closed connection");

		// synchronize the message 
		synchronized(msg) {
            // Locking the message keeps other threads holding the same lock from using its native
            // object while it is submitted.
            submit(_connection.toLong(), msg.getNativeObject());
		}
    }
    private static native void submit(long connID, long msgID) 
        throws IOException, ServiceException;

    /**
     * Close this connection and free its native object
     */
    public void close() {
		// The closed flag makes close idempotent, so the native free runs at most once through
		// this path.
		if(!closed) {
			closed = true;
    	    free(_connection.toLong());
		}
    }
    private static native void free(long connID);

	/*
	 * private implementation
     */
	
	static {
		System.loadLibrary("pmtajava");
	}

    /**
     * ConnectionHandle frees by calling close, so finalization and explicit close share the same
     * closed flag.
     */
    private NativeObject _connection; // user submission connection
	private boolean closed;

}
