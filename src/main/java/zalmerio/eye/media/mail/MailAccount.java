/*
 * Keeps a mail address string and a first name for an address-book entry and stores both as XML
 * attributes beside the base Account ones. The address string is kept exactly as entered.
 * getMailAddresses splits it anew on every call, so the count and indexed lookups always reflect
 * the current value. The settings comparison looks only at the whole address string, ignoring
 * case.
 */
package zalmerio.eye.media.mail;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.media.Account;

/**
 * An e-mail address book entry. The mail address may hold several addresses separated by ';' or
 * ',': each one is a recipient (getMailAddressCount, getMailAddressAt).
 */
public class MailAccount extends Account {
	public static final String TYPE_EMAIL = "email";
	public static final String ATT_MAIL_ADDRESS = "MailAddress";
	public static final String ATT_FIRST_NAME = "FirstName";

	protected String mailAddress = null;
	protected String firstName = "";

	public String getMailAddress() {
		return mailAddress;
	}

	public void setMailAddress(String mailAddress) {
		this.mailAddress = mailAddress;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	protected List getMailAddresses() {
		List list = new ArrayList();
		if (mailAddress != null) {
			StringTokenizer st = new StringTokenizer(mailAddress, ";,");
			while (st.hasMoreTokens()) {
				String addr = st.nextToken().trim();
				if (addr.length() > 0)
					list.add(addr);
			}
		}
		return list;
	}

	public int getMailAddressCount() {
		return getMailAddresses().size();
	}

	public String getMailAddressAt(int index) {
		// Splits the string again, so an index from an earlier count is only valid while the
		// address is unchanged. An index out of range throws IndexOutOfBoundsException from the
		// list.
		return (String) getMailAddresses().get(index);
	}

	@Override
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		setMailAddress(elem.getAttribute(ATT_MAIL_ADDRESS));
		setFirstName(elem.getAttribute(ATT_FIRST_NAME));
	}

	@Override
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		elem.setAttribute("classKey", MailAccount.class.getName());
		elem.setAttribute(ATT_MAIL_ADDRESS, mailAddress != null ? mailAddress : "");
		elem.setAttribute(ATT_FIRST_NAME, firstName != null ? firstName : "");
		return elem;
	}

	@Override
	public String getType() {
		return TYPE_EMAIL;
	}

	@Override
	public String getTypeForDisplay() {
		return "Email";
	}

	@Override
	public boolean hasSameSettings(Account acc) {
		if (acc instanceof MailAccount) {
			String other = ((MailAccount) acc).getMailAddress();
			return mailAddress == null ? other == null : mailAddress.equalsIgnoreCase(other);
		}
		return super.hasSameSettings(acc);
	}
}
