package com.selsavio.pmta.api.submitter;

/**
 * Exception thrown if an email address passed to PowerMTA is invalid.
 */
public class EmailAddressException extends Exception {
    /**
     * Recipient's native init declares this when it rejects an address.
     */
    public EmailAddressException() {
	super();
    } 
    
    public EmailAddressException(String message) {
	super(message);
    } 
}
