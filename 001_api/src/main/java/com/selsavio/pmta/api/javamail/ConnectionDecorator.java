package com.selsavio.pmta.api.javamail;

import com.selsavio.pmta.api.submitter.Connection;
import com.selsavio.pmta.api.submitter.Message;
import com.selsavio.pmta.api.submitter.ServiceException;

import java.io.IOException;

/**
 * This class wraps the
 * {@link com.selsavio.pmta.api.submitter.Connection Connection}
 * class from the Submitter API so it can be overridden by the provisional
 * email sending code.
 * 
 */
public class ConnectionDecorator
{
  private Connection _con;

  /**
   * Leaves _con null so a subclass can override submit and close without opening a real
   * connection.
   */
  protected ConnectionDecorator()
  {
  }

  /**
   * Constructor.
   * 
   * @see Connection#Connection(String, int, String, String)
   * @param host
   *          host of the PowerMTA instance
   * @param portnum
   *          port of the SMTP service to connect with
   * @param username
   *          user to use for feeder authentication on the SMTP server, or null if
   *          not needed
   * @param password
   *          secret to use for feeder authentication on the SMTP server, or null
   *          if not needed
   * 
   */
  public ConnectionDecorator(String host, int portnum, String username, String password)
      throws ServiceException, IOException
  {
      // The Connection constructor connects and authenticates, so failures surface here as
      // ServiceException or IOException.
      _con = new Connection(host, portnum, username, password);
  }

  /**
   * Submits a message to the PowerMTA instance connected to.
   * 
   * @see com.selsavio.pmta.api.submitter.Connection#submit(Message)
   */
  public void submit(Message msg) throws IOException, ServiceException
  {
    _con.submit( msg );
  }

  /**
   * Close the connection.
   */
  public void close()
  {
    // _con is null when the protected constructor was used, so close does nothing then.
    if (_con != null)
    {
      _con.close();
    }
  }
}
