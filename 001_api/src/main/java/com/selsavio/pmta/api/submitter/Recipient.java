/*
 * Holds one recipient's address, delivery notification flags and named variables, and writes them
 * out as SMTP commands. The constructor and defineVariable check input against the regex
 * constants, so a bad value fails when it is added rather than during sending. send then emits an
 * XDFN line for the job id, the virtual MTA and each variable, followed by RCPT TO with the NOTIFY
 * list. Variable names are stored lower-cased, so no two keys differ only in case.
 */
package com.selsavio.pmta.api.submitter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class Recipient {
	static final String LEGAL_JOBID_REGEX =
		"[\\p{Graph}&&[^+=\"]]+";
	static final String LEGAL_VMTA_REGEX =
		"[0-9a-zA-Z_.-]+";
	
	static final String LEGAL_ENVID_REGEX =
		LEGAL_VMTA_REGEX;

	/**
	 * A digit run with at least one non-zero digit, so "0" and "00" fail while "10" passes.
	 */
	static final String NUM_NOT_ZERO =
		"\\d*[1-9]\\d*";
	/**
	 * Accepts ranges and comma lists: "1-3, 5" matches, but "0" or a trailing "1," does not.
	 */
	static final String LEGAL_PARTS_REGEX =
		"\\s*" + NUM_NOT_ZERO
			+ "((\\s*-\\s*" + NUM_NOT_ZERO
			+ ")|(\\s*,\\s*" + NUM_NOT_ZERO + "))*\\s*";

	static final String SUBDOMAIN =
		"[a-zA-Z0-9_-]+";
	static final String DOMAIN =
		SUBDOMAIN + "(\\." + SUBDOMAIN + ")+";
	static final String LEGAL_EMAIL_ADDR_REGEX =
		"^[^@]+@" + DOMAIN + "$";

	public static final int NOTIFY_NEVER = 0;

	public static final int NOTIFY_SUCCESS = 1;

	public static final int NOTIFY_FAILURE = 2;

	public static final int NOTIFY_DELAY = 4;

	/**
	 * Bit for the two-argument constructor that skips checkBadEmail.
	 */
	public static final int OPTION_NO_ADDRESS_SYNTAX_CHECK = 0x0001;

	/**
	 * Lower-cased variable name to value, filled by defineVariable and by testParts.
	 */
	private HashMap _variables;
	/**
	 * Bitwise OR of the NOTIFY_ flags, or NOTIFY_NEVER; set to NOTIFY_FAILURE by the constructor.
	 */
	private int _notify;
	private String _email;

	public Recipient(String address) throws EmailAddressException {
		this(address, 0);
	}

	public Recipient(String address, int options) throws EmailAddressException {
		if (address == null)
			throw new NullPointerException("null recipient address passed");

		if ((options & OPTION_NO_ADDRESS_SYNTAX_CHECK) == 0)
			checkBadEmail(address);

		_variables = new HashMap();
		_email = address;
		_notify = NOTIFY_FAILURE;
	}

	public void setNotify(int notify) {
		// Zero is accepted on its own; any other value may combine only bits 1, 2 and 4, so 3
		// passes and 8 throws.
		if (notify != NOTIFY_NEVER && (notify & ~(NOTIFY_SUCCESS | NOTIFY_FAILURE | NOTIFY_DELAY)) != 0)
			throw new IllegalArgumentException("Invalid notification flag");

		_notify = notify;
	}

	public String toString() {
		return new StringBuffer().append(_email).append(" (notify ").append(getNotifyString(true)).append(")").toString();
	}

	/**
	 * Names follow the fixed order delay, success, failure: a value of 3 gives "success, failure"
	 * with spaces for toString, or "success,failure" without spaces for the RCPT NOTIFY parameter.
	 */
	private String getNotifyString(boolean addSpace) {
		if (_notify == NOTIFY_NEVER)
			return "never";

		String[] names = { "delay", "success", "failure" };
		int[] flags = { NOTIFY_DELAY, NOTIFY_SUCCESS, NOTIFY_FAILURE };
		StringBuffer buf = new StringBuffer(32);
		for (int i = 0; i < names.length; i++) {
			if ((_notify & flags[i]) != 0) {
				if (buf.length() > 0) {
					buf.append(',');
					if (addSpace)
						buf.append(' ');
				}
				buf.append(names[i]);
			}
		}
		return buf.toString();
	}

	public boolean equals(Object o) {
		return o != null
			&& o instanceof Recipient
			&& ((Recipient) o)._email.equals(_email)
			&& ((Recipient) o)._notify == _notify;
	}

	/**
	 * Uses both fields that equals compares, and any NOTIFY_NEVER recipient hashes to 0.
	 */
	public int hashCode() {
		return _email.hashCode() * _notify;
	}

	public String getAddress() {
		return _email;
	}

	public int getNotifyWhen() {
		return _notify;
	}

	public void defineVariable(String name, String content) throws EmailAddressException {
		if (name == null)
			throw new NullPointerException("name must not be null");
		if (content == null)
			throw new NullPointerException("content must not be null");

		if (name.length() == 0)
			throw new IllegalArgumentException("Illegal empty variable name");

		// Keys are stored lower-cased, so this duplicate check ignores case: defining "Name" after
		// "name" throws.
		if (_variables.containsKey(name.toLowerCase()))
			throw new IllegalArgumentException(new StringBuffer().append("'").append(name).append("' is already defined").toString());

		// Writable reserved names have their values checked here, *to and *date are refused, and
		// any other name starting with '*' is unknown; ordinary names go to the else branch.
		if (name.equals("*from"))
			checkBadEmail(content);
		else if (name.equalsIgnoreCase("*jobid"))
			checkVariableSyntax(name, content, LEGAL_JOBID_REGEX);
		else if (name.equalsIgnoreCase("*vmta"))
			checkVariableSyntax(name, content, LEGAL_VMTA_REGEX);
		else if (name.equalsIgnoreCase("*envid"))
			checkVariableSyntax(name, content, LEGAL_ENVID_REGEX);
		else if (name.equalsIgnoreCase("*parts"))
			checkVariableSyntax(name, content, LEGAL_PARTS_REGEX);
		else if (name.equalsIgnoreCase("*to") || name.equalsIgnoreCase("*date"))
			throw new IllegalArgumentException(new StringBuffer().append("Variable ").append(name.toLowerCase()).append(" is read-only, can't be redefined").toString());
		else if (name.charAt(0) == '*')
			throw new IllegalArgumentException(new StringBuffer().append("Unknown reserved variable name \"").append(name).append("\"").toString());

		else {
			// Ordinary names allow only letters, digits and underscore, and values may not hold CR
			// or LF.
			if (!name.matches("^[a-zA-Z0-9_]+$"))
				throw new IllegalArgumentException(new StringBuffer().append("Illegal variable name '").append(name).append("'").toString());

			else if (content.indexOf('\r') > -1 || content.indexOf('\n') > -1)
				throw new IllegalArgumentException("Illegal linebreak in variable value");

			// an SMTP command line must not exceed 998 characters
			else if (varToXdfn(name, content).length() > 998)
				throw new IllegalArgumentException("Variable content too large");
		}

		_variables.put(name.toLowerCase(), content);
	}

	private void checkVariableSyntax(String name, String content, String regex) {
		if (!content.matches(regex))
			throw new IllegalArgumentException(new StringBuffer().append("Illegal value for ").append(name.toLowerCase()).append(": ").append(content).toString());
	}

	/**
	 * Entries are defined one at a time, so a failure partway through leaves the earlier entries
	 * defined.
	 */
	public void defineVariables(Map variables) throws EmailAddressException {
		if (variables == null)
			throw new NullPointerException("variables must not be null");

		for (Iterator it = variables.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();

			defineVariable((String) entry.getKey(), (String) entry.getValue());
		}
	}

	static void checkBadEmail(String address) throws EmailAddressException {
		if (!address.matches(LEGAL_EMAIL_ADDR_REGEX))
			throw new EmailAddressException(new StringBuffer().append("Invalid email address '").append(address).append("'").toString());
	}

	/**
	 * Commands go out in a fixed order: *jobid, *vmta, each stored variable, then RCPT TO.
	 * testParts runs before the loop because it may add *parts to the map that the loop sends.
	 */
	void send(SmtpSender ss, String jobid, String vmta, boolean mailmerge) throws java.io.IOException {
		if (jobid != null)
			sendXdfn(ss, "*jobid", jobid);
		if (vmta != null)
			sendXdfn(ss, "*vmta", vmta);

		testParts(mailmerge);
		for (Iterator it = _variables.keySet().iterator(); it.hasNext();) {
			String k = (String) it.next();
			sendXdfn(ss, k, (String) _variables.get(k));
		}

		ss.sendCommand(new StringBuffer().append("RCPT TO:<").append(_email).append("> NOTIFY=").append(getNotifyString(false)).toString());
	}

	/**
	 * Any failure, including an IOException from the sender, is rethrown as
	 * IllegalArgumentException naming the variable, the value and the address.
	 */
	private void sendXdfn(SmtpSender ss, String name, String value) throws java.io.IOException {
		try {
			ss.sendCommand(varToXdfn(name, value));
		} catch (Throwable e) {
			throw new IllegalArgumentException(new StringBuffer().append("Error defining '").append(name).append("' -> '").append(value).append("' for '").append(_email).append("': ").append(e).toString());
		}
	}

	// escapes backslashes and double quotes inside the quoted value
	private String varToXdfn(String name, String value) {
		// For the value a"b this gives XDFN name="a\"b", and each single backslash becomes two.
		return new StringBuffer().append("XDFN ").append(name).append("=\"").append(value.replaceAll("\\\\", "\\\\\\\\").replaceAll("\"", "\\\\\"")).append("\"").toString();
	}

	void testParts(boolean mailmerge) {
		// *parts is required when mailmerge is set or any variable is stored; otherwise it
		// defaults to "1". Once added it stays in the map, so later calls find it defined.
		boolean shouldDefineParts = mailmerge || !_variables.isEmpty();
		if (shouldDefineParts && !_variables.containsKey("*parts"))
			throw new IllegalStateException(new StringBuffer().append("Must define *parts for each recipient in a mailmerge message (missing for ").append(_email).append(")").toString());

		if (!_variables.containsKey("*parts"))
			_variables.put("*parts", "1");
	}
}
