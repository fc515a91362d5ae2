/*
 * Mutable result holder filled by the code that checks a remote path. Every flag starts false and
 * the message starts null, so an unfilled result reads as missing, unreadable and unwritable, with
 * no error.
 */
package zalmerio.eye.media.telsh;

/**
 * What a permissions check of a remote path found, with a message telling what is missing, or
 * the error that stopped the check.
 */
public class SSHFilePermissionsResult
{
	protected boolean exists = false;
	protected boolean canRead = false;
	protected boolean canWrite = false;
	/**
	 * Separates a failed check from a permission that is merely absent.
	 */
	protected boolean error = false;
	protected String message = null;

	public boolean exists()
	{
		return exists;
	}

	public void setExists(boolean exists)
	{
		this.exists = exists;
	}

	public boolean canRead()
	{
		return canRead;
	}

	public void setCanRead(boolean canRead)
	{
		this.canRead = canRead;
	}

	public boolean canWrite()
	{
		return canWrite;
	}

	public void setCanWrite(boolean canWrite)
	{
		this.canWrite = canWrite;
	}

	public boolean isError()
	{
		return error;
	}

	public void setError(boolean error)
	{
		this.error = error;
	}

	public String getMessage()
	{
		return message;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}
}
