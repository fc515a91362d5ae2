/*
 * SSO configuration preset for a WebSEAL junction. It adds the settings LtpaUtils needs to decrypt
 * an encrypted token: a flag, the exported key, the LTPA password and the cipher name. The
 * constructor sets the inherited header keys. setConfiguration reads the four extra attributes
 * after the base class reads its own, and updateConfiguration writes them back the same way.
 * createWebSealConf loads the file at the given path, or DEFAULT_CONF_PATH, through createSSOConf.
 */
package zalmerio.eye.jaas.webseal;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.jaas.sso.SSOConfiguration;
import zalmerio.eye.util.XMLUtil;

/**
 * The SSO configuration of a WebSEAL junction (iv-user header, LtpaToken cookie). When the token
 * is encrypted, the LTPA key (its base64 form as exported, encrypted with the LTPA password) and
 * the cipher decrypt it.
 */
public class WebSealConfiguration extends SSOConfiguration
{
	public static final String DEFAULT_CONF_PATH = "conf/general/security/websealConf.xml";
	public static final String WEBSEAL_CONF_ELE = "WebSealConf";

	public static final String ENCRYPTED_TOKEN_ATT = "encryptedToken";
	public static final String LTPA_3DES_KEY_ATT = "ltpa3DESKey";
	public static final String LTPA_PASSWORD_ATT = "ltpaPassword";
	public static final String LTPA_CIPHER_ATT = "ltpaCipher";

	protected boolean encryptedToken = false;
	protected String ltpa3DESKey = "";
	protected String ltpaPassword = "";
	/**
	 * This default is the same cipher that LtpaUtils.decryptToken falls back to when given an
	 * empty cipher name.
	 */
	protected String ltpaCipher = "DESede/ECB/PKCS5Padding";

	public WebSealConfiguration()
	{
		userHeaderKey = "iv-user";
		displayNameHeaderKey = "iv-user-l";
		groupHeaderKey = "iv-groups";
	}

	/**
	 * @param confPath the configuration file, relative to the product root; null for the default one
	 * @return the configuration read from the file, or null when the file cannot be read
	 */
	public static WebSealConfiguration createWebSealConf(String confPath)
	{
		// A null or empty path selects the default WebSEAL configuration file.
		if (confPath == null || confPath.length() == 0)
			confPath = DEFAULT_CONF_PATH;
		return (WebSealConfiguration) createSSOConf(confPath, new WebSealConfiguration());
	}

	public void setConfiguration(Element elem)
	{
		super.setConfiguration(elem);
		// A missing encryptedToken, key or password attribute resets that field to false or an
		// empty string. A missing ltpaCipher attribute keeps the current cipher instead.
		encryptedToken = XMLUtil.getAttribute(elem, ENCRYPTED_TOKEN_ATT, false);
		ltpa3DESKey = XMLUtil.getAttribute(elem, LTPA_3DES_KEY_ATT, "");
		ltpaPassword = XMLUtil.getAttribute(elem, LTPA_PASSWORD_ATT, "");
		ltpaCipher = XMLUtil.getAttribute(elem, LTPA_CIPHER_ATT, ltpaCipher);
	}

	public void updateConfiguration(Document doc, Element elem)
	{
		super.updateConfiguration(doc, elem);
		// The flag is written as the text "true" or "false".
		elem.setAttribute(ENCRYPTED_TOKEN_ATT, String.valueOf(encryptedToken));
		elem.setAttribute(LTPA_3DES_KEY_ATT, ltpa3DESKey);
		elem.setAttribute(LTPA_PASSWORD_ATT, ltpaPassword);
		elem.setAttribute(LTPA_CIPHER_ATT, ltpaCipher);
	}

	/**
	 * Supplies the WebSealConf element name when the base class needs a new element.
	 */
	protected Element createEmptyElement(Document doc)
	{
		return doc.createElement(WEBSEAL_CONF_ELE);
	}

	public boolean isEncryptedToken()
	{
		return encryptedToken;
	}

	public void setEncryptedToken(boolean encryptedToken)
	{
		this.encryptedToken = encryptedToken;
	}

	public String getLtpa3DESKey()
	{
		return ltpa3DESKey;
	}

	public void setLtpa3DESKey(String ltpa3DESKey)
	{
		this.ltpa3DESKey = ltpa3DESKey;
	}

	public String getLtpaPassword()
	{
		return ltpaPassword;
	}

	public void setLtpaPassword(String ltpaPassword)
	{
		this.ltpaPassword = ltpaPassword;
	}

	public String getLtpaCipher()
	{
		return ltpaCipher;
	}

	public void setLtpaCipher(String ltpaCipher)
	{
		this.ltpaCipher = ltpaCipher;
	}
}
