/*
 * The session id is fixed by the constructor; the class exposes no setter and holds nothing else.
 */
package zalmerio.ext.hp.bac;

/**
 * What the transaction export found for one session of a transaction, to hand over to HP BAC;
 * ZalmeRioTxExpoInteg keeps one bundle a session id.
 */
public class XpoTxExpoBundle
{
	protected String sessionId;

	public XpoTxExpoBundle(String sessionId)
	{
		this.sessionId = sessionId;
	}

	public String getSessionId()
	{
		return sessionId;
	}
}
