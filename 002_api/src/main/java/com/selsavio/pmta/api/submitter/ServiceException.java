package com.selsavio.pmta.api.submitter;

/**
 * Exception thrown if an operation cannot complete for some reason;
 * the exception should contain the reason that this failed
 */
public class ServiceException extends Exception {
    /**
     * Connection's native connect and submit declare this when the operation fails.
     */
    public ServiceException() {
	super();
    } 
    
    public ServiceException(String message) {
	super(message);
    } 

    public ServiceException(String message, Throwable cause) {
	super(message, cause);
    } 
}
