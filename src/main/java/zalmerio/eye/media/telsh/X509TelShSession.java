/*
 * Adapts a local operating-system Process to the shell-session contract. Output is read from the
 * process's output through getInputStream, and commands are written as lines to its input. The
 * constructor captures both streams, assigns a fresh id and marks the session open, so startShell
 * has nothing left to do. close asks the shell to exit and then destroys the process.
 */
package zalmerio.eye.media.telsh;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

public class X509TelShSession extends TelShSession {
	static Logger log = Logger.getLogger(X509TelShSession.class);

	private Process p = null;
	private InputStream in = null;
	private OutputStream out = null;
	private boolean isOpen = false;

	public X509TelShSession(Process p) {
		super();
		this.p = p;
		in = p.getInputStream();
		out = p.getOutputStream();
		setId(TelShSession.getNextSessionId());
		isOpen = true;
	}

	@Override
	public void close() throws IOException {
		if (log.isDebugEnabled()) {
			log.debug("Closing session");
		}
		if (p != null) {

			try {
				// Sends "exit" before destroying the process. If the write fails, the error is
				// logged at debug and destroy still runs.
				executeCommand("exit");
			} catch (IOException e) {
				log.debug("Could not send exit command", e);
			}
			p.destroy();
			// Clearing the process makes a second close skip the exit and destroy steps.
			p = null;
		}
		isOpen = false;
		hasPseudoTerminal = false;
	}

	@Override
	public InputStream getInputStream() {
		return in;
	}

	@Override
	public OutputStream getOutputStream() {
		return out;
	}

	@Override
	public boolean isOpen() {
		return isOpen;
	}

	@Override
	public boolean requestPseudoTerminal(String term, int cols, int rows, int width, int height, String terminalModes)
			throws IOException {
		// Sizes the terminal by sending stty commands through the shell. It returns true without
		// waiting for any reply.
		executeCommand("stty cols " + cols);
		executeCommand("stty rows " + rows);
		hasPseudoTerminal = true;
		return true;
	}

	@Override
	public boolean startShell() throws IOException {
		return true;
	}

	@Override
	public void executeCommand(String command) throws IOException {
		if (log.isDebugEnabled()) {
			log.debug("Executing command " + command);
		}
		// The trailing newline submits the command. Flushing pushes it to the process at once
		// instead of leaving it buffered.
		out.write((command + "\n").getBytes());
		out.flush();

	}

}
