/*
 * Validates WebSeal single sign-on tokens by giving SSOValidator a WebSeal configuration and
 * WebSeal token decoding. Header tokens and cookie tokens both go through decryptToken. When the
 * configuration marks tokens as encrypted, decryptToken decrypts them with the LTPA key, password
 * and cipher and keeps only the user info; otherwise the token passes through unchanged. Cookie
 * tokens can then be narrowed by a MessageFormat pattern, and its first argument becomes the user.
 * The configuration lives in the inherited ssoConf field, set through setWebSealConf.
 */
package zalmerio.eye.jaas.webseal;

import java.text.MessageFormat;

import zalmerio.eye.jaas.sso.SSOConfiguration;
import zalmerio.eye.jaas.sso.SSOValidator;
import zalmerio.eye.jaas.webseal.LTPAUtils.LtpaTokenResult;
import zalmerio.eye.jaas.webseal.LTPAUtils.LtpaUtils;

public class WebSealValidator extends SSOValidator {
	@Override
	protected SSOConfiguration createDefaultConf() {
		return WebSealConfiguration.createWebSealConf(null);
	}
	
	public WebSealConfiguration getWebSealConf(){
		return (WebSealConfiguration)getSSOConf();
	}
	public void setWebSealConf(WebSealConfiguration webSealConf){
		setSSOConf(webSealConf);
	}

	/**
	 * Returns the token unchanged when there is no configuration, when it is not a
	 * WebSealConfiguration, or when encryption is off. With encryption on, the result is the
	 * decrypted user info, or null.
	 */
	protected String decryptToken(String token)
	{
		String result = token;
		if (ssoConf != null && ssoConf instanceof WebSealConfiguration){
			WebSealConfiguration websealConf = (WebSealConfiguration)ssoConf;
			if (websealConf.isEncryptedToken()){
				// Reset so that a failed decryption, or one with no or empty user info, yields
				// null rather than the still-encrypted token.
				result = null;
				String key = websealConf.getLtpa3DESKey();
				String password = websealConf.getLtpaPassword();
				String cipher = websealConf.getLtpaCipher();
				try
				{
					LtpaTokenResult ltpaResult = LtpaUtils.decryptToken(
							token, key, password, cipher);
					if (ltpaResult != null && ltpaResult.getUserInfo() != null 
							&& ltpaResult.getUserInfo().length() > 0)
					{
						result = ltpaResult.getUserInfo();
					}
				}
				catch(Exception e)
				{
					log.error("Failed to decrypt token");
				}
			}
		} 
		return result;
	}
	
	@Override
	protected String decryptHeaderToken(String token) {
		return decryptToken(token);
	}
	
	@Override
	protected String decryptCookieToken(String token) {
		// A null result from decryption skips the pattern step and is returned as null.
		String tmpToken = decryptToken(token);
		if (tmpToken != null && ssoConf != null && ssoConf instanceof WebSealConfiguration){
			WebSealConfiguration websealConf = (WebSealConfiguration)ssoConf;
			// Without a cookie user key, the whole decrypted text is the user.
			if (websealConf.getCookieUserKey() != null && websealConf.getCookieUserKey().length() > 0){
				try{
					MessageFormat format = new MessageFormat(websealConf.getCookieUserKey());
					// For example, the pattern "u:{0}%{1}" applied to "u:alice%123" gives "alice"
					// as the first argument. Text that does not match makes parse throw; the catch
					// then leaves tmpToken as the decrypted text.
					Object[] data = format.parse(tmpToken);
					if (data != null && data.length > 0){
						tmpToken = (String)data[0];
					}
				}
				catch (Exception e){
					log.error("Failed to parse cookie with format " + websealConf.getCookieUserKey(),e);
				}
			}
		}
		
		return tmpToken;
	}
	
	/**
	 * Prints what a sample cookie pattern pulls out of a sample token. No validator or
	 * configuration takes part.
	 */
	public static void main(String[] args) throws Exception
	{
		String tst = "u:user\\:ldap.example\\:389/uid=jdoe,cn=people,dc=organizationName,dc=com%1219361179281%dI8CxUr7Xc4O2bPp57g0KMbRgQQs00IcJf+EoQUcaZuz8i7SOp08Uq4tikwcJ5xIgwhSeWLFIuW9VAjZe2Ux5FIU+znrQxkXZKrD3IdwLyMcJ/K1chog7YqqExQm4M0n3j6p+SYysBIKCmx545p4Q5TLI+VMbBXtvFLnO+DY2qg=";
		MessageFormat format = new MessageFormat("u:{0}\\{1}");
		Object[] data = format.parse(tst);
		if (data != null && data.length > 0){
			tst = (String)data[0];
		}
		System.out.println("tst = " + tst);
	}
}
