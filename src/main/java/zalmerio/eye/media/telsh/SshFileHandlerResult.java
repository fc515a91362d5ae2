/*
 * Holds one read of a remote file as plain mutable state: a reader fills in the byte array,
 * positions, line number, prompt and flags through setters, and callers read them back through
 * getters, with no method checking or relating the values to one another.
 */
package zalmerio.eye.media.telsh;

/**
 * A window of a remote file read by an SshFileHandler: the bytes, their start and end positions
 * in the file (and the positions asked for, before adjusting to whole lines), the prompt that
 * followed them and how they were read.
 */
public class SshFileHandlerResult
{
	protected byte[] bytes;
	/**
	 * All positions and the line number start at -1, which the setters neither check nor keep
	 * consistent with one another, so -1 reads as not set.
	 */
	protected long startPosition = -1;
	protected long endPosition = -1;
	protected long middlePosition = -1;
	protected long originalStartPosition = -1;
	protected long originalEndPosition = -1;
	protected int lineNumber = -1;
	/**
	 * Starts at 0 rather than -1, so an unset count reads as no end of line removed.
	 */
	protected int numOfRemovedEndsOfLine = 0;
	protected String prompt;
	protected boolean reverseLineOrder = false;
	protected boolean notConsistent = false;

	public SshFileHandlerResult()
	{
	}

	public SshFileHandlerResult(byte[] bytes)
	{
		// The array is kept as given, not copied, so changes the caller makes to it later show
		// through getBytes and getLength.
		this.bytes = bytes;
	}

	public byte[] getBytes()
	{
		return bytes;
	}

	public void setBytes(byte[] bytes)
	{
		this.bytes = bytes;
	}

	/**
	 * @return the number of bytes read
	 */
	public int getLength()
	{
		// A result without bytes reports 0, so the length can be asked for before setBytes.
		return bytes == null ? 0 : bytes.length;
	}

	public long getStartPosition()
	{
		return startPosition;
	}

	public void setStartPosition(long startPosition)
	{
		this.startPosition = startPosition;
	}

	public long getEndPosition()
	{
		return endPosition;
	}

	public void setEndPosition(long endPosition)
	{
		this.endPosition = endPosition;
	}

	public long getMiddlePosition()
	{
		return middlePosition;
	}

	public void setMiddlePosition(long middlePosition)
	{
		this.middlePosition = middlePosition;
	}

	public long getOriginalStartPosition()
	{
		return originalStartPosition;
	}

	public void setOriginalStartPosition(long originalStartPosition)
	{
		this.originalStartPosition = originalStartPosition;
	}

	public long getOriginalEndPosition()
	{
		return originalEndPosition;
	}

	public void setOriginalEndPosition(long originalEndPosition)
	{
		this.originalEndPosition = originalEndPosition;
	}

	public int getLineNumber()
	{
		return lineNumber;
	}

	public void setLineNumber(int lineNumber)
	{
		this.lineNumber = lineNumber;
	}

	public int getNumOfRemovedEndsOfLine()
	{
		return numOfRemovedEndsOfLine;
	}

	public void setNumOfRemovedEndsOfLine(int numOfRemovedEndsOfLine)
	{
		this.numOfRemovedEndsOfLine = numOfRemovedEndsOfLine;
	}

	public String getPrompt()
	{
		return prompt;
	}

	public void setPrompt(String prompt)
	{
		this.prompt = prompt;
	}

	public boolean isReverseLineOrder()
	{
		return reverseLineOrder;
	}

	public void setReverseLineOrder(boolean reverseLineOrder)
	{
		this.reverseLineOrder = reverseLineOrder;
	}

	public boolean isNotConsistent()
	{
		return notConsistent;
	}

	public void setNotConsistent(boolean notConsistent)
	{
		this.notConsistent = notConsistent;
	}
}
