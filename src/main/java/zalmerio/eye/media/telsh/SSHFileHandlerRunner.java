/*
 * Background reader for an SshFileHandler. Each run calls forwardOneWindow once and publishes the
 * result, the EOF flag or the error flag under this object's lock, where the reading thread
 * collects them.
 */
package zalmerio.eye.media.telsh;

import org.apache.log4j.Logger;

/**
 * Reads the next window of a file handler in a thread of its own, so the next window is ready
 * when the reader asks for it. Each run reads one window forward; a window of no data means the
 * end of the file.
 */
public class SSHFileHandlerRunner implements Runnable
{
	static Logger log = Logger.getLogger(SSHFileHandlerRunner.class);

	protected SshFileHandler handler;
	protected SshFileHandlerResult nextResult = null;
	protected boolean error = false;
	protected boolean eof = false;
	protected boolean disposed = false;

	public SSHFileHandlerRunner(SshFileHandler handler)
	{
		this.handler = handler;
	}

	public void run()
	{
		if (disposed || handler == null)
			return;
		try
		{
			// The read happens outside the lock, so the synchronized getters are not blocked
			// during the remote read.
			SshFileHandlerResult result = handler.forwardOneWindow();
			// The result and the EOF flag change together under the lock, so a reader never sees
			// one without the other.
			synchronized (this)
			{
				nextResult = result;
				eof = (result == null || result.getLength() == 0);
			}
		}
		catch (Throwable e)
		{
			// A failure after dispose is not logged, but the error flag is still set.
			if (!disposed)
				log.error("Failed to read the next window of " + handler.getFilePath(), e);
			synchronized (this)
			{
				error = true;
				nextResult = null;
			}
		}
	}

	/**
	 * Takes the window read by the last run
	 */
	public synchronized SshFileHandlerResult getNextResult()
	{
		SshFileHandlerResult result = nextResult;
		// Hands the window over once; a second call returns null until another run completes.
		nextResult = null;
		return result;
	}

	public synchronized boolean isError()
	{
		return error;
	}

	public synchronized void clearError()
	{
		error = false;
	}

	public synchronized boolean isEOF()
	{
		return eof;
	}

	public void dispose()
	{
		// Later runs return at once, while a run already in progress still finishes its read.
		disposed = true;
		nextResult = null;
		handler = null;
	}
}
