/*
 * Abstract base of a channel to a remote agent. It keeps a connected flag that connect and close
 * toggle and canBeUsed reports, plus configuration properties, and subclasses supply the message
 * executer.
 */
package zalmerio.eye.media.telsh.agent.comm;

import java.util.Properties;

import org.apache.log4j.Logger;

import zalmerio.common.messaging.ZalmeRioMessageExecuter;

/**
 * The channel to a Zalmerio agent running on a remote host (for example its console over an SSH
 * shell session). Messages go through the executer it creates.
 */
public abstract class ZalmeRioAgentCommunication
{
	protected Logger log = Logger.getLogger(getClass());

	protected Properties properties = new Properties();

	protected boolean isConnected = false;

	public ZalmeRioAgentCommunication()
	{
	}

	public ZalmeRioAgentCommunication(Properties prop)
	{
		// A null argument keeps the empty Properties from the field initializer, so getProperties
		// does not return null in that case.
		if (prop != null)
			properties = prop;
	}

	/**
	 * Marks the communication connected; subclasses open their channel first
	 */
	public void connect() throws Exception
	{
		isConnected = true;
	}

	public void close()
	{
		isConnected = false;
	}

	public boolean isConnected()
	{
		return isConnected;
	}

	/**
	 * Whether the communication can still carry messages
	 */
	public boolean canBeUsed()
	{
		return isConnected;
	}

	public abstract ZalmeRioMessageExecuter createZalmeRioMessageExecuter();

	public Properties getProperties()
	{
		return properties;
	}
}
