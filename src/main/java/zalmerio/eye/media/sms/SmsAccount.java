/*
 * Holds a phone number, a gateway URL template, and the gateway's user and password for sending
 * SMS. It maps them to and from XML attributes after the base Account ones. SmsMedia reads these
 * values to fill the URL template. The password has its own field, exposed through the base
 * getPassword/setPassword overrides and read and written by the base readPassword/writePassword
 * helpers.
 */
package zalmerio.eye.media.sms;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.media.Account;

/**
 * A mobile phone number to send SMS messages to, and the HTTP SMS gateway that sends them.
 * The gateway URL may hold the variables [NUMBER], [MESSAGE], [USER] and [PASSWORD], for example
 * http://smsgw:13013/cgi-bin/sendsms?username=[USER]&password=[PASSWORD]&to=[NUMBER]&text=[MESSAGE]
 */
public class SmsAccount extends Account {
	static Logger log = Logger.getLogger(SmsAccount.class);

	public static final String TYPE_SMS = "sms";
	public static final String ATT_NUMBER = "Number";
	public static final String ATT_GATEWAY_URL = "GatewayUrl";
	public static final String ATT_USER_NAME = "UserName";
	public static final String ATT_PWD = "Password";
	public static final String USE_ENCRYPT_PWD = "useEncrypt";

	protected String number = null;
	protected String gatewayUrl = null;
	/**
	 * User and password start empty rather than null. Number and gateway start null and are
	 * written as empty strings.
	 */
	protected String userName = "";
	protected String password = "";

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getGatewayUrl() {
		return gatewayUrl;
	}

	public void setGatewayUrl(String gatewayUrl) {
		this.gatewayUrl = gatewayUrl;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	@Override
	public String getPassword() {
		return password;
	}

	@Override
	public void setPassword(String password) {
		this.password = password;
	}

	@Override
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		setNumber(elem.getAttribute(ATT_NUMBER));
		setGatewayUrl(elem.getAttribute(ATT_GATEWAY_URL));
		setUserName(elem.getAttribute(ATT_USER_NAME));
		// The password is handled by the base helper rather than a plain attribute read, unlike
		// the three fields above.
		readPassword(elem);
	}

	@Override
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		elem.setAttribute("classKey", SmsAccount.class.getName());
		elem.setAttribute(ATT_NUMBER, number != null ? number : "");
		elem.setAttribute(ATT_GATEWAY_URL, gatewayUrl != null ? gatewayUrl : "");
		elem.setAttribute(ATT_USER_NAME, userName != null ? userName : "");
		writePassword(elem);
		return elem;
	}

	@Override
	public String getType() {
		return TYPE_SMS;
	}

	@Override
	public String getTypeForDisplay() {
		return "SMS";
	}

	/**
	 * Shows the account as its number, which is null until a number is set or read from a
	 * configuration.
	 */
	public String toString() {
		return number;
	}
}
