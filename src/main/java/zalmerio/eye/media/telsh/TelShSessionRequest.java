/*
 * Mutable holder handed to an SSH media pool: it pairs the requesting TelShManager with a flag
 * asking for large channel windows.
 */
package zalmerio.eye.media.telsh;

/**
 * A request for a session from an SSH media pool: the client media that will use it, and whether
 * the session channel should have large windows (for reading big files).
 */
public class TelShSessionRequest
{
	protected TelShManager clientMedia;
	/**
	 * False by default, so a request built by either constructor asks for ordinary windows until
	 * setLargeWindows is called.
	 */
	protected boolean largeWindows = false;

	public TelShSessionRequest()
	{
	}

	public TelShSessionRequest(TelShManager clientMedia)
	{
		this.clientMedia = clientMedia;
	}

	public TelShManager getClientMedia()
	{
		return clientMedia;
	}

	public void setClientMedia(TelShManager clientMedia)
	{
		this.clientMedia = clientMedia;
	}

	public boolean isLargeWindows()
	{
		return largeWindows;
	}

	public void setLargeWindows(boolean largeWindows)
	{
		this.largeWindows = largeWindows;
	}
}
