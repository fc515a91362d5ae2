/*
 * Adds a host and a domain to the base authentication account and carries them through the XML
 * configuration round trip. setConfiguration reads the base fields first, then the host and domain
 * attributes, turning an empty attribute into null. getConfiguration writes each attribute only
 * when the field is set, so a null field leaves no attribute and reads back as null again.
 */
package zalmerio.eye.media.auth.win;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.media.Account;
import zalmerio.eye.media.auth.AuthenticationAccount;

/**
 * A Windows login to a host (user, password and domain), used to reach its shares (UNC paths) and
 * its event logs.
 */
public class WinAuthenticationAccount extends AuthenticationAccount
{
	public static final String TYPE_WIN_AUTHENTICATION = "winAuthentication";
	public static final String ATT_HOST = "host";
	public static final String ATT_DOMAIN = "domain";

	protected String host;
	protected String domain;

	@Override
	public String getHost()
	{
		return host;
	}

	public void setHost(String host)
	{
		this.host = host;
	}

	public String getDomain()
	{
		return domain;
	}

	public void setDomain(String domain)
	{
		this.domain = domain;
	}

	@Override
	public void setConfiguration(Element elem)
	{
		super.setConfiguration(elem);
		String h = elem.getAttribute(ATT_HOST);
		// The DOM getAttribute returns an empty string for a missing attribute, so empty is
		// treated as unset.
		setHost(h != null && h.length() > 0 ? h : null);
		String d = elem.getAttribute(ATT_DOMAIN);
		setDomain(d != null && d.length() > 0 ? d : null);
	}

	@Override
	public Element getConfiguration(Document doc)
	{
		Element elem = super.getConfiguration(doc);
		// Stores this class's name under classKey, replacing any value the base class wrote there.
		elem.setAttribute("classKey", WinAuthenticationAccount.class.getName());
		if (host != null)
			elem.setAttribute(ATT_HOST, host);
		if (domain != null)
			elem.setAttribute(ATT_DOMAIN, domain);
		return elem;
	}

	@Override
	public String getType()
	{
		return TYPE_WIN_AUTHENTICATION;
	}

	@Override
	public String getTypeForDisplay()
	{
		return "Windows Authentication";
	}

	@Override
	public boolean isVerifiable()
	{
		return true;
	}

	@Override
	public boolean hasSameSettings(Account acc)
	{
		if (acc instanceof WinAuthenticationAccount)
		{
			WinAuthenticationAccount other = (WinAuthenticationAccount)acc;
			// Matches when the base settings match and the domains are equal, two null domains
			// counting as equal.
			return super.hasSameSettings(acc) && equal(domain, other.getDomain());
		}
		// Against an account of any other type only the base comparison applies.
		return super.hasSameSettings(acc);
	}

	protected static boolean equal(String a, String b)
	{
		// Equality that accepts nulls: two nulls are equal, and null against a value is not.
		return a == null ? b == null : a.equals(b);
	}
}
