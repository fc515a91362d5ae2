/*
 * Base of the SSH file readers. Subclasses implement session setup, opening and window navigation.
 * This class keeps the shared state they update: path, open and online flags, window bounds, file
 * length, fast-forward mode and the last failure status. It also offers adjustResult to trim a
 * window to a requested byte range. The cancel flag is volatile so another thread can stop a read
 * in progress.
 */
package zalmerio.eye.media.telsh;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

import zalmerio.eye.common.DataStatus;

/**
 * Reads a remote file over SSH window by window (a less process in a shell session, or the
 * Zalmerio agent). It keeps the window last read (windowStart..windowEnd) and the file length.
 */
public abstract class SshFileHandler
{
	protected Logger log = Logger.getLogger(getClass());

	/** set to stop the reading in progress */
	protected volatile boolean isCancel = false;
	protected String filePath = null;
	/**
	 * Both flags start false and are set by subclasses; only isOpened has a getter here.
	 */
	protected boolean isOnline = false;
	protected boolean isOpened = false;
	protected boolean fastForward = false;
	/**
	 * Both bounds start at zero, so a new handler reports an empty window at the file start.
	 */
	protected long windowStart = 0;
	protected long windowEnd = 0;
	protected long length = 0;
	/** the status of the last failure, null when the last read did not fail */
	protected DataStatus status = null;

	/**
	 * Prepares the session of the handler on the media (terminal, shell, init commands)
	 */
	public abstract boolean initSession(TelShManager media) throws IOException;

	public abstract boolean canBeUsed();

	public abstract SshFileHandlerResult open(String path, boolean calculateLineNumbers) throws IOException;

	public abstract SshFileHandlerResult reOpen(String path, boolean calculateLineNumbers) throws IOException;

	/**
	 * Closes the file; subclasses end their reading here after calling it
	 */
	public void close() throws IOException
	{
	}

	/**
	 * Unlike the navigation methods, read declares no IOException and reports through its result.
	 */
	public abstract SshFileHandlerResult read(long startPos, int count);

	public abstract SshFileHandlerResult forwardOneWindow() throws IOException;

	public abstract SshFileHandlerResult backwardOneWindow() throws IOException;

	public abstract SshFileHandlerResult getCurrentWindow() throws IOException;

	public abstract SshFileHandlerResult goToBeginning() throws IOException;

	public abstract SshFileHandlerResult goToEnd() throws IOException;

	public abstract long getInnerGzipLength(File file);

	/**
	 * Releases the handler; subclasses release their session streams after calling it
	 */
	public void dispose()
	{
	}

	/**
	 * Drops the input waiting to be read; does nothing by default
	 */
	public void clearInput(boolean emptyQueue)
	{
	}

	/**
	 * Cuts a result in place to the count bytes starting at startPos, which must be inside the
	 * result's range.
	 */
	public void adjustResult(SshFileHandlerResult result, long startPos, int count)
	{
		if (result == null || result.getBytes() == null)
			return;
		// Offset of startPos inside the result, clamped at zero when startPos lies before the
		// result.
		int offset = (int)(startPos - result.getStartPosition());
		if (offset < 0)
			offset = 0;
		// Example: a result starting at 1000 with length 500, with startPos 1100 and count 100,
		// gives offset 100 and len min(100, 400) = 100. The result then covers positions 1100 to
		// 1200.
		int len = Math.min(count, result.getLength() - offset);
		// A count past what remains is cut to the remaining bytes, and a negative len becomes
		// zero.
		if (len < 0)
			len = 0;
		byte[] bytes = new byte[len];
		System.arraycopy(result.getBytes(), offset, bytes, 0, len);
		result.setBytes(bytes);
		// The end is computed from the new start, so the start must be updated first.
		result.setStartPosition(result.getStartPosition() + offset);
		result.setEndPosition(result.getStartPosition() + len);
	}

	public DataStatus getStatus()
	{
		return status;
	}

	public void setStatus(DataStatus status)
	{
		this.status = status;
	}

	public void clearStatus()
	{
		status = null;
	}

	public boolean isOpened()
	{
		return isOpened;
	}

	public boolean isFastForward()
	{
		return fastForward;
	}

	public void setFastForward(boolean fastForward)
	{
		this.fastForward = fastForward;
	}

	public long getLength()
	{
		return length;
	}

	public void setLength(long length)
	{
		this.length = length;
	}

	public long getWindowStart()
	{
		return windowStart;
	}

	public long getWindowEnd()
	{
		return windowEnd;
	}

	public String getFilePath()
	{
		return filePath;
	}
}
