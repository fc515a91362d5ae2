package zalmerio.ext.hp.bac;

import java.util.Properties;

/**
 * What the transaction export found for one session of a transaction: the session id and its
 * values, to hand over to HP BAC.
 */
public class XpoTxExpoBundle
{
	protected String sessionId;
	protected Properties values = new Properties();

	public XpoTxExpoBundle()
	{
	}

	public XpoTxExpoBundle(String sessionId)
	{
		this.sessionId = sessionId;
	}

	public String getSessionId()
	{
		return sessionId;
	}

	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}

	public Properties getValues()
	{
		return values;
	}

	public void setValue(String key, String value)
	{
		values.setProperty(key, value);
	}
}
