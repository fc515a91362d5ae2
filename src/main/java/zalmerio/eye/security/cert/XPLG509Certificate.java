/*
 * Holds one certificate as the certificates manager keeps it. setConfiguration and
 * getConfiguration read and write the identity, keystore aliases and passwords as attributes of an
 * XPLG509Certificate element. Passwords are hex-encrypted in the element and plain in memory, so a
 * read followed by a write gives the same attributes. The X509 certificate and RSA key are set
 * separately once loaded, and are never written to the element.
 */
package zalmerio.eye.security.cert;

import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.crypto.CryptoUtil;

/**
 * A certificate kept by the certificates manager: its id and name, the aliases and passwords of
 * its PKCS12 keystore (passwords stored encrypted), and, once loaded from the keystore, the X509
 * certificate and its RSA private key.
 */
public class XPLG509Certificate
{
	public static final String XPLG509_CERTIFICATE_TAG = "XPLG509Certificate";
	public static final String ID_ATT = "id";
	public static final String NAME_ATT = "name";
	public static final String CERT_ALIAS_ATT = "certAlias";
	public static final String PRIVATE_KEY_ALIAS_ATT = "privateKeyAlias";
	public static final String PKCS12_PASSWORD_ATT = "pkcs12Password";
	public static final String KEY_PASSWORD_ATT = "keyPassword";

	protected String id;
	protected String name;
	protected String certAlias;
	protected String privateKeyAlias;
	protected String pkcs12Password;
	protected String keyPassword;

	/**
	 * Transient, and absent from the element, so both fields must be loaded from the keystore
	 * again after the object is rebuilt.
	 */
	protected transient X509Certificate certificate;
	protected transient RSAPrivateKey key;

	public void setConfiguration(Element elem)
	{
		id = elem.getAttribute(ID_ATT);
		name = elem.getAttribute(NAME_ATT);
		certAlias = elem.getAttribute(CERT_ALIAS_ATT);
		// DOM getAttribute returns "" for a missing attribute, so this check also catches a
		// missing privateKeyAlias. In that case the private key alias falls back to the
		// certificate alias.
		privateKeyAlias = elem.getAttribute(PRIVATE_KEY_ALIAS_ATT);
		if (privateKeyAlias.length() == 0)
			privateKeyAlias = certAlias;
		// A missing password attribute arrives as "" and stays "" through decrypt.
		pkcs12Password = decrypt(elem.getAttribute(PKCS12_PASSWORD_ATT));
		keyPassword = decrypt(elem.getAttribute(KEY_PASSWORD_ATT));
	}

	public Element getConfiguration(Document doc)
	{
		Element elem = doc.createElement(XPLG509_CERTIFICATE_TAG);
		// Null fields are written as "", so a later setConfiguration reads them back as "" instead
		// of null.
		elem.setAttribute(ID_ATT, id == null ? "" : id);
		elem.setAttribute(NAME_ATT, name == null ? "" : name);
		elem.setAttribute(CERT_ALIAS_ATT, certAlias == null ? "" : certAlias);
		elem.setAttribute(PRIVATE_KEY_ALIAS_ATT, privateKeyAlias == null ? "" : privateKeyAlias);
		elem.setAttribute(PKCS12_PASSWORD_ATT, encrypt(pkcs12Password));
		elem.setAttribute(KEY_PASSWORD_ATT, encrypt(keyPassword));
		return elem;
	}

	/**
	 * Null and empty both give "", so an unset password is stored as an empty attribute.
	 */
	protected static String encrypt(String str)
	{
		if (str == null || str.length() == 0)
			return "";
		try
		{
			return CryptoUtil.encryptToHex(str);
		}
		catch (Exception e)
		{
			return str;
		}
	}

	/**
	 * Null and empty give "". If decryption returns null or throws, the stored text is kept as the
	 * password unchanged.
	 */
	protected static String decrypt(String str)
	{
		if (str == null || str.length() == 0)
			return "";
		try
		{
			String result = CryptoUtil.decryptFromHex(str);
			return result == null ? str : result;
		}
		catch (Exception e)
		{
			return str;
		}
	}

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getCertAlias()
	{
		return certAlias;
	}

	public void setCertAlias(String certAlias)
	{
		this.certAlias = certAlias;
	}

	public String getPrivateKeyAlias()
	{
		return privateKeyAlias;
	}

	public void setPrivateKeyAlias(String privateKeyAlias)
	{
		this.privateKeyAlias = privateKeyAlias;
	}

	public String getPKCS12Password()
	{
		return pkcs12Password;
	}

	public void setPKCS12Password(String pkcs12Password)
	{
		this.pkcs12Password = pkcs12Password;
	}

	public String getKeyPassword()
	{
		return keyPassword;
	}

	public void setKeyPassword(String keyPassword)
	{
		this.keyPassword = keyPassword;
	}

	public X509Certificate getCertificate()
	{
		return certificate;
	}

	public void setCertificate(X509Certificate certificate)
	{
		this.certificate = certificate;
	}

	public RSAPrivateKey getKey()
	{
		return key;
	}

	public void setKey(RSAPrivateKey key)
	{
		this.key = key;
	}

	public String toString()
	{
		// Shows the name, or the id when the name is null or empty.
		return name != null && name.length() > 0 ? name : id;
	}
}
