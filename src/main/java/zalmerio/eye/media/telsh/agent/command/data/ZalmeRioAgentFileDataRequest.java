/*
 * Plain request bean whose fields start at null or -1, meaning not set; toString lists every field
 * for logging.
 */
package zalmerio.eye.media.telsh.agent.command.data;

/**
 * A request for a window of a remote file read by a Zalmerio agent: the file (or the key of the
 * file opened before), the range and the number of bytes.
 */
public class ZalmeRioAgentFileDataRequest
{
	/**
	 * The file path and the key from an open-file response are kept side by side, and either may
	 * stay null.
	 */
	protected String file = null;
	protected String fileKey = null;
	/**
	 * -1 marks a position or count that was not given; values are stored as passed, with no range
	 * check.
	 */
	protected long startPos = -1;
	protected long endPos = -1;
	protected int bytesCount = -1;

	public String getFile()
	{
		return file;
	}

	public void setFile(String file)
	{
		this.file = file;
	}

	public String getFileKey()
	{
		return fileKey;
	}

	public void setFileKey(String fileKey)
	{
		this.fileKey = fileKey;
	}

	public long getStartPos()
	{
		return startPos;
	}

	public void setStartPos(long startPos)
	{
		this.startPos = startPos;
	}

	public long getEndPos()
	{
		return endPos;
	}

	public void setEndPos(long endPos)
	{
		this.endPos = endPos;
	}

	public int getBytesCount()
	{
		return bytesCount;
	}

	public void setBytesCount(int bytesCount)
	{
		this.bytesCount = bytesCount;
	}

	public String toString()
	{
		return new StringBuilder("file data request (file=").append(file).append(", fileKey=").append(fileKey).append(", startPos=")
				.append(startPos).append(", endPos=").append(endPos).append(", bytesCount=").append(bytesCount).append(")").toString();
	}
}
