/*
 * Session channel that reports a fixed 32648 maximum window space and maximum packet size. Its
 * minimum window space can be set by the owning client before the channel is opened.
 */
package zalmerio.eye.media.telsh.impl;

import com.sshtools.j2ssh.session.SessionChannelClient;

/**
 * Custom SessionChannelClient class that defines larger maximum packet sizes and
 * larger window spaces.
 *
 */
public class CustomSessionChannelClient extends SessionChannelClient
{
	/**
	 * Defaults to 1024, the same fallback CustomSshClient uses when no per-compression property is
	 * configured.
	 */
	protected int minimumWindowSpace = 1024; // set by SshClient

	protected int getMinimumWindowSpace()
	{
		return minimumWindowSpace;
	}

	protected int getMaximumWindowSpace()
	{
		return 32648;
	}

	protected int getMaximumPacketSize()
	{
		return 32648;
	}

	/**
	 * Called by owning SshClient to set the minimum window space used by
	 * compression implementations.
	 *
	 * @param minimumWindowSpace
	 */
	public void setMinimumWindowSpace(int minimumWindowSpace)
	{
		this.minimumWindowSpace = minimumWindowSpace;
	}
}
