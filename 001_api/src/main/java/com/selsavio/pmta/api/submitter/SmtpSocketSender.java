package com.selsavio.pmta.api.submitter;

interface SmtpSocketSender extends SmtpSender {
	/**
	 * Both credentials null skips authentication; giving one requires the other.
	 */
	void connect(String host, int port, String eightNameThreeSuf, String eightNameThreeSufPwd) throws java.io.IOException, ServiceException, com.selsavio.pmta.api.submitter.AuthenticationException;

	void close();
}
