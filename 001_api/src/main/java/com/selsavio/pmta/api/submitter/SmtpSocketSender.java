/*
 * Adds connecting, with optional login, and closing to an SmtpSender.
 */
package com.selsavio.pmta.api.submitter;

interface SmtpSocketSender extends SmtpSender {
	void connect(String host, int port, String username, String password) throws java.io.IOException, ServiceException, AuthenticationException;

	void close();
}
