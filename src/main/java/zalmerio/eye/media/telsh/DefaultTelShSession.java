/*
 * Adapts a j2ssh session channel to the TelShSession API. Streams, shell start, the
 * pseudo-terminal request and command writing all pass straight to the channel. Whether a
 * pseudo-terminal was granted is kept in the inherited hasPseudoTerminal flag. close uses that
 * flag to decide whether to send the inherited exitCommand before closing the channel.
 */
package zalmerio.eye.media.telsh;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

import com.sshtools.j2ssh.session.SessionChannelClient;

/**
 * A shell session over an SSH session channel (j2ssh)
 */
public class DefaultTelShSession extends TelShSession
{
	static Logger log = Logger.getLogger(DefaultTelShSession.class);

	protected SessionChannelClient sessionChannelClient;

	public DefaultTelShSession(SessionChannelClient sessionChannelClient)
	{
		super();
		this.sessionChannelClient = sessionChannelClient;
		// Each session takes its id from TelShSession.getNextSessionId.
		setId(TelShSession.getNextSessionId());
	}

	public SessionChannelClient getSessionChannelClient()
	{
		return sessionChannelClient;
	}

	public void close() throws IOException
	{
		if (sessionChannelClient != null && !sessionChannelClient.isClosed())
		{
			// The exit command is written only to a session that got a pseudo-terminal. A write
			// failure is logged, and the channel is closed anyway.
			if (exitCommand != null && hasPseudoTerminal)
			{
				try
				{
					executeCommand(exitCommand);
				}
				catch (IOException e)
				{
					log.debug("Failed to send exit command", e);
				}
			}
			sessionChannelClient.close();
		}
		// Cleared even when the channel was already closed, so a later close sends no exit
		// command.
		hasPseudoTerminal = false;
	}

	/**
	 * Writes the command to the shell followed by a new line
	 */
	public void executeCommand(String command) throws IOException
	{
		OutputStream out = getOutputStream();
		// Uses the platform default charset, and the trailing newline submits the line to the
		// shell.
		out.write((command + "\n").getBytes());
		out.flush();
	}

	public InputStream getInputStream()
	{
		return sessionChannelClient.getInputStream();
	}

	public OutputStream getOutputStream()
	{
		return sessionChannelClient.getOutputStream();
	}

	public boolean isOpen()
	{
		return sessionChannelClient != null && !sessionChannelClient.isClosed();
	}

	public boolean requestPseudoTerminal(String term, int cols, int rows, int width, int height, String terminalModes) throws IOException
	{
		// Records the grant so close knows whether to send the exit command.
		hasPseudoTerminal = sessionChannelClient.requestPseudoTerminal(term, cols, rows, width, height, terminalModes);
		return hasPseudoTerminal;
	}

	public boolean startShell() throws IOException
	{
		return sessionChannelClient.startShell();
	}
}
