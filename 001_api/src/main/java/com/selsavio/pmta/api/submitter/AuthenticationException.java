package com.selsavio.pmta.api.submitter;

/**
 * Class that is thrown when authentication has failed
 * 
 */
public class AuthenticationException extends ServiceException
{
  /**
   * A subclass of ServiceException, so handlers for ServiceException also catch it unless they
   * catch this first.
   */
  private static final long serialVersionUID = 5931690845104609952L;

  /**
   * No arg Constructor
   */
  public AuthenticationException()
  {
  }

  /**
   * String Constructor
   * 
   * @param msg
   *          the message for the exception
   */
  public AuthenticationException(String msg)
  {
    super( msg );
  }
}
