/*
 * Drives a remote shell over telnet by reading the raw byte stream directly. login answers the
 * login and password prompts and proves a shell exists by echoing a marker. run brackets each
 * command between begin and end markers, so each call reads through to the end of its own output.
 * All methods share one client's streams without locking.
 */
package zalmerio.eye.media.telsh;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.net.telnet.TelnetClient;
import org.apache.log4j.Logger;

import zalmerio.eye.util.ZalmerioUtil;

/**
 * A shell session over telnet, for an account that is not SSH (isSsh false): it logs in at the
 * host's login and password prompts, and the host's shell then reads the commands written to it.
 */
public class TelnetTelShSession extends TelShSession {
	static Logger log = Logger.getLogger(TelnetTelShSession.class);

	/**
	 * Always passed through quote, so only the shell's printed result, not the command text, ends
	 * with a marker.
	 */
	protected static final String READY = "ZR_READY";
	protected static final String BEGIN = "ZR_BEGIN";
	protected static final String END = "ZR_END";

	protected TelnetAccount account;
	protected int timeout;
	protected TelnetClient client = new TelnetClient();

	public TelnetTelShSession(TelnetAccount account, int timeout) {
		super();
		this.account = account;
		this.timeout = timeout;
		setId(TelShSession.getNextSessionId());
		setExitCommand("exit");
	}

	/**
	 * Connects and logs in; false when the host gives no shell for the user and password
	 */
	public boolean login() throws IOException {
		// The reader thread is turned off before connect so the helpers below read the socket
		// themselves; the socket timeout is set once connected.
		client.setReaderThread(false);
		client.setConnectTimeout(timeout);
		client.connect(ZalmerioUtil.replaceWithEnvVariables(account.getNetAddress()), account.getPort());
		client.setSoTimeout(timeout);
		// Matching lowercases and trims the text read so far, so "Login: " matches.
		if (readUntil("login:") == null)
			return false;
		executeCommand(account.getUserName());
		if (readUntil("assword:") == null)
			return false;
		executeCommand(account.getPassword());
		// only a shell answers the marker
		executeCommand("echo " + quote(READY));
		hasPseudoTerminal = readLineEndingWith(READY) != null;
		return hasPseudoTerminal;
	}

	/**
	 * Runs a command in the shell and waits for its end; with retrieve, its output (error output
	 * included) is returned.
	 */
	public String run(String command, boolean retrieve) throws IOException {
		// Output is read up to the end marker even when retrieve is false, leaving the stream
		// clean for the next command.
		executeCommand("echo " + quote(BEGIN) + "; " + command + "; echo " + quote(END));
		if (readLineEndingWith(BEGIN) == null)
			throw new IOException("No answer to " + command);
		StringBuffer out = new StringBuffer();
		String line;
		while ((line = readLine()) != null && !line.endsWith(END))
			out.append(line).append('\n');
		if (line == null)
			throw new IOException("Connection closed while running " + command);
		// output without a last new line ends on the marker's line
		out.append(line.substring(0, line.length() - END.length()));
		return retrieve ? out.toString() : null;
	}

	/** the marker as the shell prints it, but not as the typed command echoes back */
	protected static String quote(String marker) {
		// For example, ZR_READY becomes ZR_""READY: the shell drops the empty quotes when
		// printing, while the typed command keeps them.
		return marker.substring(0, 3) + "\"\"" + marker.substring(3);
	}

	protected String readUntil(String suffix) throws IOException {
		// Checks after every byte, so it stops right at the prompt without consuming later bytes;
		// returns null when the stream ends first.
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		InputStream in = getInputStream();
		int c;
		while ((c = in.read()) >= 0) {
			text.write(c);
			if (text.toString().trim().toLowerCase().endsWith(suffix))
				return text.toString();
		}
		return null;
	}

	protected String readLineEndingWith(String marker) throws IOException {
		String line;
		while ((line = readLine()) != null && !line.trim().endsWith(marker))
			;
		return line;
	}

	/** a line without its end (CR LF or LF); null at the end of the stream */
	protected String readLine() throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		InputStream in = getInputStream();
		int c;
		while ((c = in.read()) >= 0 && c != '\n') {
			// CR and NUL are dropped because telnet follows CR with LF or NUL; a final line
			// without LF is still returned, and an empty line gives "".
			if (c != '\r' && c != 0)
				line.write(c);
		}
		if (c < 0 && line.size() == 0)
			return null;
		return line.toString();
	}

	public void close() throws IOException {
		if (client.isConnected()) {
			try {
				// A failed exit is only logged, so disconnect still runs; the flag is then
				// cleared, so requestPseudoTerminal answers false afterwards.
				executeCommand(exitCommand);
			} catch (IOException e) {
				log.debug("Failed to send exit command", e);
			}
			client.disconnect();
		}
		hasPseudoTerminal = false;
	}

	/**
	 * Writes the command to the shell followed by the telnet new line
	 */
	public void executeCommand(String command) throws IOException {
		OutputStream out = getOutputStream();
		out.write((command + "\r\n").getBytes());
		out.flush();
	}

	public InputStream getInputStream() {
		return client.getInputStream();
	}

	public OutputStream getOutputStream() {
		return client.getOutputStream();
	}

	public boolean isOpen() {
		return client.isConnected();
	}

	/** the telnet session is a terminal from its login on */
	public boolean requestPseudoTerminal(String term, int cols, int rows, int width, int height, String terminalModes) throws IOException {
		return hasPseudoTerminal;
	}

	/** the shell is started by the login */
	public boolean startShell() throws IOException {
		return isOpen();
	}
}
