/*
 * Holds the user name and password shared by authentication account types and moves them to and
 * from an XML element. setConfiguration reads the base settings first, then the default flag,
 * user, encryption flag and password, and decrypts the password from hex unless the useEncrypt
 * attribute turns that off. getConfiguration writes the same settings back, and the inherited mode
 * decides whether the password is encrypted, written as is or blanked. Two authentication accounts
 * count as having the same settings when their user and password match.
 */
package zalmerio.eye.media.auth;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.media.Account;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.crypto.CryptoUtil;

public abstract class AuthenticationAccount extends Account
{

	// ////////////////////
	// XML settings
	// /////////////////////

	Logger log = Logger.getLogger(AuthenticationAccount.class);

	/**
	 * Value returned by getType, so an account is typed as authentication unless a subclass
	 * overrides getType.
	 */
	public static final String TYPE_AUTHENTICATION = "authentication";

	public final String ATT_IS_DEFAULT = "isDefault";

	public final String ATT_USER = "user";

	public final String ATT_PWD = "Password";

	public final String USE_ENCRYPT_PWD = "useEncrypt";

	public static final String TYPE_AUTH = "auth";

	// //////////////////
	// Instance Data Fields
	// /////////////////

	protected String user;

	protected String password;

	protected boolean isDefault;

	/**
	 * Starts true; setConfiguration overwrites it from the XML, and getConfiguration sets it to
	 * false only in mode 2.
	 */
	protected boolean useEncrypt = true;

	// //////////////////
	// Beans Methods
	// /////////////////

	public boolean isDefault()
	{
		return isDefault;
	}

	public void setDefault(boolean isDefault)
	{
		this.isDefault = isDefault;
	}

	@Override
	public String getPassword()
	{
		return password;
	}

	@Override
	public void setPassword(String password)
	{
		this.password = password;
	}

	public String getUser()
	{
		return user;
	}

	public void setUser(String user)
	{
		this.user = user;
	}

	// ////////////////////
	// XML Setters and Getters
	// /////////////////////

	@Override
	public void setConfiguration(Element elem)
	{
		super.setConfiguration(elem);

		setDefault(XMLUtil.getAttribute(elem, ATT_IS_DEFAULT, false));
		setUser(XMLUtil.getAttribute(elem, ATT_USER, ""));

		// The flag must be set before the password is read, because it picks the decrypt branch
		// below; the third arguments are passed to XMLUtil as defaults.
		setUseEncrypt(XMLUtil.getAttribute(elem, USE_ENCRYPT_PWD, true));

		String passwd = XMLUtil.getAttribute(elem, ATT_PWD, "");
		if (useEncrypt)
		{
			try
			{
				setPassword(CryptoUtil.decryptFromHex(passwd));
			}
			catch (Exception e)
			{
				log.error("failed to decrypt pwd for win authentication account", e);
			}
		}
		else
		{
			setPassword(passwd);
		}

	}

	@Override
	public Element getConfiguration(Document doc)
	{
		Element elem = super.getConfiguration(doc);

		elem.setAttribute(ATT_IS_DEFAULT, String.valueOf(isDefault()));
		elem.setAttribute(ATT_USER, getUser());
		// mode 2: the password is left out of the configuration
		useEncrypt = (mode != 2);

		String passwd = null;
		if (mode == 2)
		{
			passwd = "";
		}
		else
		{
			passwd = getPassword();
			// mode 1: the password is written as is
			if (passwd != null && mode != 1)
			{
				try
				{
					passwd = CryptoUtil.encryptToHex(passwd);
				}
				catch (Exception e)
				{
					log.error("failed to encrypt pwd for win authentication account", e);
				}
			}
			// Covers a null password and a null encryption result, so the attribute gets an empty
			// string rather than null.
			if (passwd == null)
			{
				passwd = "";
			}
		}

		// The useEncrypt attribute is written as false only in mode 1, where the password is plain.
		elem.setAttribute(USE_ENCRYPT_PWD, String.valueOf(mode != 1));
		elem.setAttribute(ATT_PWD, passwd);
		return elem;
	}

	@Override
	public String getType()
	{
		return TYPE_AUTHENTICATION;
	}

	// ////////////////
	// Utility methods
	// /////////////////

	@Override
	public boolean hasSameSettings(Account acc)
	{
		// Accounts of another class fall back to the inherited comparison; for authentication
		// accounts only user and password are compared.
		if (acc instanceof AuthenticationAccount)
		{
			AuthenticationAccount winAuacc = (AuthenticationAccount) acc;
			return hasSameConnectionSettings(winAuacc);
		}
		else
		{
			return super.hasSameSettings(acc);
		}
	}

	/**
	 * Returns true when acc is null. Two nulls count as equal; otherwise values are compared with
	 * equals, user first, and the password is checked only if the users match. For example, users
	 * "a" and "a" with passwords null and "x" give false.
	 */
	public boolean hasSameConnectionSettings(AuthenticationAccount acc)
	{
		boolean result = true;

		if (acc != null)
		{
			if ((this.getUser() == null && acc.getUser() != null) || (this.getUser() != null && acc.getUser() == null)
					|| (this.getUser() != null && !this.getUser().equals(acc.getUser())))
			{
				result = false;
			}

			if (result)
			{
				if ((this.getPassword() == null && acc.getPassword() != null)
						|| (this.getPassword() != null && acc.getPassword() == null)
						|| (this.getPassword() != null && !this.getPassword().equals(acc.getPassword())))
				{
					result = false;
				}
			}

		}

		return result;
	}

	public boolean isUseEncrypt()
	{
		return useEncrypt;
	}

	public void setUseEncrypt(boolean useEncrypt)
	{
		this.useEncrypt = useEncrypt;
	}

}
