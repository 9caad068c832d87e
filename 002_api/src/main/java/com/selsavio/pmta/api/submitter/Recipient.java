package com.selsavio.pmta.api.submitter;

import com.selsavio.pmta.api.NativeObject;

import java.util.Iterator;
import java.util.Map;

/**
 * A recipient of a message submitted to PowerMTA.
 *
 * @see RecipientHandle
 */
public final class Recipient {

	private static final boolean CRITICAL = false;

    /**
     * Create a new recipient class.
     */
    public Recipient(String address) 
    throws EmailAddressException { 

	  // The handle is allocated before the null check, so a null address still leaves a native
	  // object for finalization to free.
	  this._recipient = new RecipientHandle(this, alloc());
	  
	  if(address == null) throw new NullPointerException("null recipient address passed");
      
	  // indicate that we must set the apperopriate id
      init(_recipient.toLong(), address);

	  this.email = address;
	  // Until setNotify is called, notification defaults to failure only, which is 0x02.
	  this.notify = NOTIFY_FAILURE;
    }
	private static native long alloc();
    private static native void init(long rid, String addr) 
	throws EmailAddressException;
    private static native void initCritical(long rid, byte[] addr) 
	throws EmailAddressException;

    /**
     * Set when delivery notifications are sent for this recipient
     */
    public void setNotify(int notify) {
		// The native value is set first, so the cached flags change only if the native call
		// returns normally.
		setNotify(_recipient.toLong(), notify);
		this.notify = notify;
    }
    private static native void setNotify(long rid, int notify);

	/*
	 * ---------------- Protected and Private methods ------------------
     */
	
	/**
	 * Free the result of an alloc() call
	 */
	static native void free(long rid);

	private NativeObject _recipient;

    private String email;
    private int notify;

	/**
	 * Return the native object for this recipient
	 */
	long getNativeObject() {
		return _recipient.toLong();
	}

	static {
		System.loadLibrary("pmtajava");
	}
	 
	public String toString() {
		 // Delay and failure set, for example, gives "addr (notify delay, failure)".
		 String ret = email + " (notify ";
		 if ( notify == NOTIFY_NEVER ) {
			 ret += "never";
		 } else {
			 if ( (notify & NOTIFY_DELAY) != 0) {
				 // A separator is added only when a flag name precedes this one, since the text
				 // otherwise still ends in a space.
				 if(ret.charAt(ret.length() - 1) != ' ') ret += ", ";
				 ret += "delay";
			 }
			 if ( (notify & NOTIFY_SUCCESS) != 0) {
				 if(ret.charAt(ret.length() - 1) != ' ') ret += ", ";
				 ret += "success";
			 }
			 if ( (notify & NOTIFY_FAILURE) != 0) {
				 if(ret.charAt(ret.length() - 1) != ' ') ret += ", ";
				 ret += "failure";
			 }
		 }
		 ret += ")";
		 return ret ;
	 }

	 /**
	  * Equality compares address and flags, not the native object, so two separately created
	  * recipients can be equal.
	  */
	 public boolean equals(Object obj) {
		 return ( obj != null && 
				  obj instanceof Recipient &&
				  email.equals(((Recipient)obj).email) &&
				  ((Recipient)obj).notify == notify);
	 }

	 public int hashCode() {
		 // With NOTIFY_NEVER, which is zero, every recipient hashes to 0, which still agrees with
		 // equals.
		 return (email.hashCode() * notify);
	 }

	 public String getAddress() {
		 return email; 
	 }

	 public int getNotifyWhen() {
		 return notify; 
	 }

    /* ---- CONSTANTS ---- */

	
	/**
     * Notification flags, combined as a bitmap
     */
    public static final int NOTIFY_NEVER = 0x00;
    /**
     * These values are independent bits, so SUCCESS | FAILURE is 0x03. NEVER means no bits are
     * set.
     */
    public static final int NOTIFY_SUCCESS = 0x01;
    public static final int NOTIFY_FAILURE = 0x02;
    public static final int NOTIFY_DELAY = 0x04;

	/// 
	/// Define a named variable for this recipient
	/// 
	
	public void defineVariable(String name, String value) {
		
		if ( name == null ) {
			throw new NullPointerException("name must not be null");
		}
		if ( value == null ) {
			throw new NullPointerException("content must not be null");
		}
		// Both arguments are checked for null here, before the native call.
		defineVariable(getNativeObject(), name, value);
	}

    private static native void defineVariable(long rid, String name, String value);
    private static native void defineVariableCritical(long rid, byte[] name, byte[] value);


	///
	/// Define each entry of the map as a variable for this recipient
	/// 
	
	public void defineVariables(Map variables) {
		
		if ( variables == null ) {
			throw new NullPointerException("variables must not be null");
		}
		for (Iterator i = variables.entrySet().iterator(); i.hasNext();) {
			Map.Entry me = (Map.Entry)i.next();
			// Keys and values must be Strings or a ClassCastException results. Entries handled
			// before a failing one remain defined.
			String name = (String)me.getKey();
			String value = (String)me.getValue();
			defineVariable(name, value);
		}

	}

}
