package com.selsavio.pmta.api.submitter;

import com.selsavio.pmta.api.NativeObject;

/**
 * NativeObject holding the native side of a Recipient.
 */
class RecipientHandle extends NativeObject {
   
	/**
     * Create a new RecipientHandle for the given recipient and native value
     */
	RecipientHandle(Recipient recipient, long recipientID) {
		super(recipientID);
		this.recipient = recipient;
	}
    
    /**
     * free the native recipient object belonging to this object
     */
    protected void free(long recpID) {
        // This releases the value from Recipient.alloc and is called by NativeObject.free with the
        // held value.
        Recipient.free(recpID);
	}
    
    /**
	 * keep the recipient we are talking about 
	 */
    private final Recipient recipient;
}
