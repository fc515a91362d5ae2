/*
 * Decrypts LTPA tokens in two stages. getSharedKey turns the exported key and the password into
 * raw key bytes, and decryptToken uses those bytes to decrypt the base64 token and split its body.
 * Both methods are static and keep no state. Any cipher, padding, base64 or format failure reaches
 * the caller as an exception.
 */
package zalmerio.eye.jaas.webseal.LTPAUtils;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import java.util.Base64;

/**
 * Decrypts LTPA tokens. The shared key is kept as exported: base64, encrypted with 3DES under the
 * SHA-1 hash of the LTPA password (padded to 24 bytes). The token is base64 of the body
 * "userInfo%expiration%signature" encrypted with the shared key.
 */
public class LtpaUtils
{
	/**
	 * @param token the base64 token (cookie or header value)
	 * @param key the exported shared key (base64, encrypted with the password)
	 * @param password the LTPA password
	 * @param cipher the token's cipher, e.g. DESede/ECB/PKCS5Padding or AES/CBC/PKCS5Padding
	 * @return the token's parts
	 * @throws Exception when the token cannot be decrypted or is not an LTPA token
	 */
	public static LtpaTokenResult decryptToken(String token, String key, String password, String cipher) throws Exception
	{
		byte[] sharedKey = getSharedKey(key, password);
		// A missing cipher defaults to DESede/ECB/PKCS5Padding. The algorithm is the text before
		// the first '/', for example "AES" from "AES/CBC/PKCS5Padding", and it also names the key
		// type.
		if (cipher == null || cipher.length() == 0)
			cipher = "DESede/ECB/PKCS5Padding";
		String algorithm = cipher.indexOf('/') > 0 ? cipher.substring(0, cipher.indexOf('/')) : cipher;
		Cipher c = Cipher.getInstance(cipher);
		byte[] keyBytes = sharedKey;
		// For AES, a shared key longer than 16 bytes is cut to its first 16 bytes, giving a
		// 128-bit key. Other algorithms get the shared key unchanged.
		if (algorithm.equalsIgnoreCase("AES") && keyBytes.length > 16)
		{
			byte[] aesKey = new byte[16];
			System.arraycopy(keyBytes, 0, aesKey, 0, 16);
			keyBytes = aesKey;
		}
		SecretKeySpec keySpec = new SecretKeySpec(keyBytes, algorithm);
		// CBC modes use the first block-size bytes of the key as the initialization vector, for
		// example 16 bytes for AES. Other modes are initialized without one.
		if (cipher.indexOf("/CBC/") > 0)
			c.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(keyBytes, 0, c.getBlockSize()));
		else
			c.init(Cipher.DECRYPT_MODE, keySpec);
		// trim drops surrounding whitespace, and the MIME decoder ignores line breaks and other
		// characters outside the base64 alphabet.
		String body = new String(c.doFinal(Base64.getMimeDecoder().decode(token.trim())), "UTF-8");
		// userInfo may hold escaped '%', the last two parts are the expiration and the signature
		int sigSep = body.lastIndexOf('%');
		// Example: the body "u%a%12345%sig" has sigSep at the last '%' and expSep at the '%'
		// before it. That gives the user info "u%a", the expiration 12345 and the signature "sig".
		// A body with fewer than two '%', or one that starts with the expiration's '%', is
		// rejected. A non-numeric expiration throws NumberFormatException.
		int expSep = sigSep > 0 ? body.lastIndexOf('%', sigSep - 1) : -1;
		if (expSep <= 0)
			throw new IllegalArgumentException("Not an LTPA token");
		long expiration = Long.parseLong(body.substring(expSep + 1, sigSep));
		return new LtpaTokenResult(body.substring(0, expSep), expiration, body.substring(sigSep + 1));
	}

	/**
	 * Decrypts the exported shared key with the password.
	 */
	public static byte[] getSharedKey(String key, String password) throws Exception
	{
		// SHA-1 gives 20 bytes, so the 24-byte 3DES key is the hash followed by four zero bytes. A
		// null password or key throws NullPointerException.
		byte[] hash = MessageDigest.getInstance("SHA-1").digest(password.getBytes("UTF-8"));
		byte[] desKey = new byte[24];
		System.arraycopy(hash, 0, desKey, 0, hash.length);
		Cipher c = Cipher.getInstance("DESede/ECB/PKCS5Padding");
		c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(desKey, "DESede"));
		return c.doFinal(Base64.getMimeDecoder().decode(key.trim()));
	}
}
