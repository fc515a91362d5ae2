/*
 * Plain response bean whose numeric fields start at -1 and whose data and error start at null
 * until the reader sets them.
 */
package zalmerio.eye.media.telsh.agent.command.data;

/**
 * A window of a remote file read by a Zalmerio agent: the bytes, their range and the file length,
 * or the error that stopped the read.
 */
public class ZalmeRioAgentFileDataResponse
{
	/**
	 * Holds the very array passed to setData, not a copy, so a caller changing that array
	 * afterwards changes this response.
	 */
	protected byte[] data = null;
	protected long startPos = -1;
	protected long endPos = -1;
	protected long length = -1;
	protected String error = null;

	public byte[] getData()
	{
		return data;
	}

	public void setData(byte[] data)
	{
		this.data = data;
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

	public long getLength()
	{
		return length;
	}

	public void setLength(long length)
	{
		this.length = length;
	}

	public String getError()
	{
		return error;
	}

	public void setError(String error)
	{
		this.error = error;
	}
}
