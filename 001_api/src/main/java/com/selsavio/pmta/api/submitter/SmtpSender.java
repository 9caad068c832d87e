/*
 * Sends SMTP command lines and message data and reads replies; Recipient.send writes its XDFN and
 * RCPT TO commands through it.
 */
package com.selsavio.pmta.api.submitter;

import java.nio.ByteBuffer;

interface SmtpSender {
	void sendCommand(String cmd) throws java.io.IOException;

	void sendData(ByteBuffer buf) throws java.io.IOException, ServiceException;

	void sendData(ByteBuffer[] bufs, long numBytes) throws java.io.IOException, ServiceException;

	void checkReply() throws java.io.IOException, ServiceException;
}
