/*
 * Holder, filled only by the constructor, for the parts LtpaUtils.decryptToken takes from a token
 * body: the user info, the expiration as a long and the signature text.
 */
package zalmerio.eye.jaas.webseal.LTPAUtils;

/**
 * A decrypted LTPA token: the user info, the expiration time and the signature.
 */
public class LtpaTokenResult
{
	protected String userInfo;
	protected long expiration;
	protected String signature;

	public LtpaTokenResult(String userInfo, long expiration, String signature)
	{
		this.userInfo = userInfo;
		this.expiration = expiration;
		this.signature = signature;
	}

	public String getUserInfo()
	{
		return userInfo;
	}

	public long getExpiration()
	{
		return expiration;
	}

	public String getSignature()
	{
		return signature;
	}
}
