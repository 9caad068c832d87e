package com.selsavio.pmta.api.submitter;

import com.selsavio.pmta.api.NativeObject;

/**
 * NativeObject holding the native side of a Message.
 */
class MessageHandle extends NativeObject {
   
	/**
     * Create a new MessageHandle for the given message and native value
     */
	MessageHandle(Message message, long messageData) {
		super(messageData);
		this.message = message;
	}
    
    /**
     * Return the native object. Throws if it has been freed
     */
	public long toLong() {
        long ret = super.toLong();
		// Zero means the handle was freed, for example by Message.abort. Later use throws instead
		// of passing zero to native code.
		if(ret == 0) {
			throw new IllegalStateException("Message invalid: already submitted or aborted");
		}
		return ret;
	}
    
    /**
     * free the native message object
     */
    protected void free(long messageData) {
        // This pairs with Message.alloc, which produced the value being freed.
        Message.free(messageData);
    }
    
    // the message owning this handle
    private final Message message;
}
