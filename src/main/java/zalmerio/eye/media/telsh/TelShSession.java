/*
 * Base for interactive shell sessions. Subclasses supply the streams, command execution, terminal
 * setup and close. This class keeps the session id, the pseudo-terminal flag and an exit command,
 * and hands out ids from a static generator shared by every session in the JVM.
 */
package zalmerio.eye.media.telsh;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class TelShSession {
	/**
	 * Static counter used only by getNextSessionIdSuffix. It cycles through 0 to 999 for all
	 * sessions.
	 */
	public static int SESSION_ID_SUFFIX = 0;

	protected String id;
	/**
	 * Subclasses set this flag when a pseudo terminal is granted and clear it on close.
	 */
	protected boolean hasPseudoTerminal = false;
	protected String exitCommand;
 
 

	public TelShSession() {

	}

	/**
	 * Closes the channels, sessions, etc., related to this shell session.
	 * 
	 * @throws IOException
	 *             if closing the session fails
	 */
	public abstract void close() throws IOException;

	/**
	 * Executes non-interactive command on this session and returns without
	 * waiting for the result.
	 * 
	 * @param command
	 *            command to execute
	 * @throws IOException
	 *             if executing the command failed
	 */
	public abstract void executeCommand(String command) throws IOException;

	/**
	 * Returns the input stream of this session.
	 * 
	 * @return input stream of the interactive session
	 */
	public abstract InputStream getInputStream();

	/**
	 * Returns the output stream of this session.
	 * 
	 * @return output stream of the interactive session
	 */
	public abstract OutputStream getOutputStream();

	/**
	 * Returns <code>true</code> if this channel is open, and returns
	 * <code>false</code> otherwise.
	 * 
	 * @return <code>true</code> if this channel is open, and returns
	 *         <code>false</code> otherwise
	 */
	public abstract boolean isOpen();

	/**
	 * Requests a pseudo terminal for this session.
	 * 
	 * @param term
	 *            the terminal type to emulate (e.g. vt100)
	 * @param cols
	 *            the number of columns to emulate
	 * @param rows
	 *            the number of rows to emulate
	 * @param width
	 *            the width of the terminal window in pixels
	 * @param height
	 *            the height of the terminal window in pixels
	 * @param terminalModes
	 *            a list of terminal modes
	 * @return <code>true</code> if pseudo terminal was allocated
	 * @throws IOException
	 *             if requesting pseudo terminal was not successful
	 */
	public abstract boolean requestPseudoTerminal(String term, int cols, int rows, int width, int height,
			String terminalModes) throws IOException;

	/**
	 * Starts a shell.
	 * 
	 * @return <code>true</code> if starting shell was successful
	 * @throws IOException
	 *             if requesting shell was not successful
	 */
	public abstract boolean startShell() throws IOException;

	/**
	 * Returns session ID.
	 * 
	 * @return session ID
	 */

	public String getId() {

		return id;
	}

	public void setId(String s) {
		id = s;
	}

	public boolean hasPseudoTerminal() {
		return hasPseudoTerminal;
	}

	public void setExitCommand(String s) {
		exitCommand = s;
	}

	/**
	 * Concatenates the current time in milliseconds with the suffix, without padding. For example,
	 * a time of 5000 and a suffix of 7 give "50007".
	 */
	public static String getNextSessionId() {
		return String.valueOf(System.currentTimeMillis()) + getNextSessionIdSuffix();
	}

	/**
	 * Increments first, then wraps. After 999 the counter reaches 1000, is reset, and "0" is
	 * returned, so the sequence runs 998, 999, 0, 1.
	 */
	private static String getNextSessionIdSuffix() {
		SESSION_ID_SUFFIX++;
		if (SESSION_ID_SUFFIX % 1000 == 0) {
			SESSION_ID_SUFFIX = 0;
		}
		return String.valueOf(SESSION_ID_SUFFIX);
	}

}
