package com.selsavio.pmta.api.submitter;

/**
 * A specialized exception thrown when a bad email address is given to a
 * Message.
 * 
 */
public class EmailAddressException extends Exception
{
  /**
   * Checked, so the Message constructor must declare it for a rejected originator.
   */
  private static final long serialVersionUID = 133375976368685840L;

  /**
   * No arg Constructor
   */
  public EmailAddressException()
  {
  }

  /**
   * String Constructor
   * 
   * @param msg
   *          the message for the exception
   */
  public EmailAddressException(String msg)
  {
    super( msg );
  }
}
