/*
 * Speaks SMTP over a blocking socket channel. connect reads the greeting, sends EHLO, optionally
 * logs in with CRAM-MD5, then sends XACK OFF. Commands are gathered in a 4096-byte direct buffer
 * and written only when checkReply runs, when data is sent, or when the next command would not
 * fit, so several commands can queue before their replies are read. checkReply keeps the last
 * reply line, and the login step reads the server challenge from it.
 */
package com.selsavio.pmta.api.submitter;

import java.io.BufferedReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

class SmtpSocket implements SmtpSocketSender {
	public static final byte[] CRLF = { '\r', '\n' };

	private Socket _socket;
	private BufferedReader _in;
	private ByteBuffer _out;
	/**
	 * Last reply line read by checkReply; connect takes the CRAM-MD5 challenge from it.
	 */
	private String _smtpReplyLine;

	private boolean _logSmtp = false;

	public SmtpSocket() {
		_out = ByteBuffer.allocateDirect(4096);
		_socket = null;
		_in = null;
		_smtpReplyLine = null;
	}

	public void connect(String host, int port, String username, String password) throws java.io.IOException, ServiceException {
		_socket = makeSocket(host, port);
		_in = new BufferedReader(new ByteBufferReader(_socket.getChannel()));

		checkReply();

		sendCommand(new StringBuffer().append("EHLO ").append(getLocalHost().getHostName()).toString());
		checkReply();

		// Login runs only when a user name or a password is given, and then both are required.
		if (username != null || password != null) {
			if (username == null)
				throw new AuthenticationException("No user name for authentication given");
			if (password == null)
				throw new AuthenticationException("No password for authentication given");

			try {
				sendCommand("AUTH CRAM-MD5");
				checkReply();
			} catch (ServiceException e) {
				Connection.throwFriendlyMessage(e, "allow-auth");
			}

			// The challenge is the base64 text after the "334 " code.
			if (!_smtpReplyLine.startsWith("334 "))
				throw new ServiceException(new StringBuffer().append("SMTP protocol error: bad AUTH reply: ").append(_smtpReplyLine).toString());

			sendCommand(getCramMd5Response(username, password, _smtpReplyLine.substring("334 ".length())));

			try {
				checkReply();
			} catch (ServiceException e) {
				// Only this exact reply text becomes an AuthenticationException; any other failure
				// is rethrown unchanged.
				if (e.getMessage().equals("SMTP command failed: 535 5.7.8 credentials invalid"))
					throw new AuthenticationException(e.getMessage());
				else
					throw e;
			}
		}

		sendCommand("XACK OFF");
		checkReply();
	}


	// builds base64("<user> <hex hmac-md5 of challenge>")
	String getCramMd5Response(String username, String password, String s64) throws ServiceException {
		// The decoded challenge is signed with HMAC-MD5 keyed by the password; the count that
		// flush returns limits how much of the 4-byte array is appended after the main output.
		Base64 b64 = new Base64();
		String s = b64.decode(s64);

		String s2 = new StringBuffer().append(username).append(" ").append(hexString(md5hash(s, password))).toString();
		byte[] encodeData = b64.encodeBytes(s2.getBytes());

		byte[] encodeData2 = new byte[4];
		int nBytes = b64.flush(encodeData2);

		// The encoder breaks its lines at 76 characters, but the AUTH answer goes out as one line.
		return new StringBuffer().append(new String(encodeData)).append(new String(encodeData2, 0, nBytes)).toString().replace("\n", "");
	}

	private byte[] md5hash(String text, String key) throws ServiceException {
		String algo = "HmacMD5";

		try {
			Mac mac = Mac.getInstance(algo);
			// Key and challenge are turned into bytes with the platform default charset.
			mac.init(new SecretKeySpec(key.getBytes(), algo));
			mac.update(text.getBytes());

			return mac.doFinal();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new ServiceException(new StringBuffer().append("Error generating ").append(algo).append(" digest ").append("CRAM-MD5 authentication: ").append(e.getMessage()).toString());
		} catch (java.security.InvalidKeyException e) {
			throw new RuntimeException(new StringBuffer().append("Error using key for ").append(algo).append(" / ").append("CRAM-MD5 authentication").toString(), e);
		}
	}

	String hexString(byte[] md5) {
		byte[] hexChars = "0123456789abcdef".getBytes();

		byte[] result = new byte[md5.length * 2];
		for (int j = 0; j < md5.length; j++) {
			// Masking before the shift keeps the sign of negative bytes out: 0xA5 gives v=10 and
			// w=5, written as "a5", and a 16-byte digest becomes 32 characters.
			int v = (md5[j] & 0xf0) >> 4;
			int w = md5[j] & 0x0f;

			result[j * 2] = hexChars[v];
			result[j * 2 + 1] = hexChars[w];
		}

		return new String(result);
	}

	InetAddress getLocalHost() throws UnknownHostException {
		return InetAddress.getLocalHost();
	}

	protected Socket makeSocket(String host, int port) throws java.io.IOException {
		SocketChannel channel = SocketChannel.open();
		// Blocking mode makes channel writes and reads wait on the socket; TCP_NODELAY keeps short
		// command lines from being held back.
		channel.connect(new InetSocketAddress(host, port));
		channel.configureBlocking(true);

		Socket socket = channel.socket();
		socket.setTcpNoDelay(true);

		return socket;
	}

	public void sendCommand(String cmd) throws java.io.IOException {
		log(new StringBuffer().append("<<< ").append(cmd).toString());

		// A command plus CRLF larger than the whole buffer can never fit and is rejected.
		// Otherwise, with 4000 bytes queued, a 100-byte command (102 with CRLF) flushes the queue
		// first.
		if (cmd.length() + CRLF.length > _out.capacity())
			throw new IllegalArgumentException(new StringBuffer().append("Command too large ").append(cmd.length() + CRLF.length).append(" > ").append(_out.capacity()).toString());

		if (_out.position() + cmd.getBytes().length + CRLF.length > _out.capacity())
			flushOutput();

		_out.put(cmd.getBytes());
		_out.put(CRLF);
	}

	private void log(String s) {
		if (_logSmtp)
			System.err.println(s);
	}

	public void checkReply() throws java.io.IOException, ServiceException {
		// Queued commands are written first so the server has something to answer.
		flushOutput();

		while (true) {
			String reply = _in.readLine();

			// End of stream ends the loop without an error.
			if (reply == null)
				break;

			// A reply needs the three-digit code plus one separator, which charAt(3) reads below.
			if (reply.length() < 4)
				throw new ServiceException(new StringBuffer().append("SMTP protocol error: response \"").append(reply).append("\" received").toString());

			_smtpReplyLine = reply;

			log(new StringBuffer().append(">>> ").append(reply).toString());

			char c = reply.charAt(0);

			// Codes starting with 2 or 3 count as success, and anything else throws with the reply
			// text. For "250-PIPELINING" followed by "250 OK", the loop stops after the second
			// line.
			if (c != '2' && c != '3')
				throw new ServiceException(new StringBuffer().append("SMTP command failed: ").append(reply).toString());

			// a '-' after the status code marks a continued multiline reply
			if (reply.charAt(3) == '-')
				continue;
			else
				break;
		}
	}

	/**
	 * Buffered commands go out before the data so the server receives them in order.
	 */
	public void sendData(ByteBuffer byteBuffer) throws java.io.IOException {
		flushOutput();
		log("<<< (data)");
		_socket.getChannel().write(byteBuffer);
	}

	public void sendData(ByteBuffer[] bbs, long count) throws java.io.IOException {
		this.flushOutput();

		log("<<< (data)");

		// A gathering write may send fewer bytes than asked, so it repeats until count bytes are
		// out.
		long sent = 0;
		while (sent < count)
			sent += _socket.getChannel().write(bbs);
	}

	private void flushOutput() throws java.io.IOException {
		if (_out.position() > 0) {
			// flip makes the queued bytes readable for the write, and clear readies the buffer for
			// new commands.
			_out.flip();
			_socket.getChannel().write(_out);
			_out.clear();
		}
	}

	public void close() {
		// Nothing was opened when connect failed before the socket, or never ran.
		if (_socket == null)
			return;
		// QUIT errors are ignored so the socket is still closed.
		try {
			sendCommand("QUIT");
			checkReply();
		} catch (java.io.IOException e) {
		} catch (ServiceException e) {
		}
		try {
			_socket.close();
		} catch (java.io.IOException e) {
		}
	}
}
