/*
 * Holds an issue tracker's default username and password and maps them to and from the
 * IssueTrackingConfig element. Reading decrypts the password from hex with CryptoUtil, and writing
 * encrypts it back. The password is written only when both a username and a password are present.
 */
package zalmerio.eye.issuetracking;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.crypto.CryptoUtil;

public class IssueTrackingConfiguration implements Cloneable {
	protected Logger log = Logger.getLogger(IssueTrackingConfiguration.class);

	public static final String ISSUE_TRACKING_CONFIG_ELE = "IssueTrackingConfig";
	protected static final String DEFAULT_USERNAME_ATT = "defaultUsername";
	protected static final String DEFAULT_PASSWORD_ATT = "defaultPassword";

	protected String defaultUsername;
	protected String defaultPassword;

	public void setConfiguration(Element elem) {
		if (elem != null) {
			// DOM getAttribute returns "" for a missing attribute, so after loading, the username
			// is empty rather than null.
			this.setDefaultUsername(elem.getAttribute(DEFAULT_USERNAME_ATT));

			String password = elem.getAttribute(DEFAULT_PASSWORD_ATT);
			// A missing or empty password attribute leaves the previously held password unchanged.
			if (password != null && password.length() > 0) {
				try {
					password = CryptoUtil.decryptFromHex(password);
					this.setDefaultPassword(password);
				} catch (Exception e) {
					// If decryption fails, the error is logged and the old password is kept.
					log.error("Failed to decrypt password", e);
				}
			}
		}
	}

	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(ISSUE_TRACKING_CONFIG_ELE);

		// Once a configuration has been loaded, the username is never null, so the attribute is
		// written even when it is empty.
		if (this.getDefaultUsername() != null) {
			elem.setAttribute(DEFAULT_USERNAME_ATT, getDefaultUsername());
		}

		// Example: username "bob" with password "" passes this check, because hasDefaultPassword
		// only tests for null; username "" with password "x" writes no password.
		if (this.hasDefaultUsername() && this.hasDefaultPassword()) {
			String encriptedPassword = getDefaultPassword();

			try {
				String result = CryptoUtil.encryptToHex(encriptedPassword);
				// A null encryption result leaves the password attribute out instead of writing
				// plain text.
				if (result != null) {
					encriptedPassword = result;
					elem.setAttribute(DEFAULT_PASSWORD_ATT, encriptedPassword);
				}

			} catch (Exception e) {
				log.error("Failed to encrypt password", e);
			}
		}

		return elem;
	}

	public String getDefaultUsername() {
		return defaultUsername;
	}

	public void setDefaultUsername(String defaultUsername) {
		this.defaultUsername = defaultUsername;
	}

	public boolean hasDefaultUsername() {
		if (this.defaultUsername != null && this.defaultUsername.length() > 0) {
			return true;
		}

		return false;
	}

	public String getDefaultPassword() {
		return defaultPassword;
	}

	public void setDefaultPassword(String defaultPassword) {
		this.defaultPassword = defaultPassword;
	}

	public boolean hasDefaultPassword() {
		// Unlike hasDefaultUsername, an empty string counts as present here.
		if (this.defaultPassword != null) {
			return true;
		}

		return false;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Shallow copy; the two fields are immutable Strings, so the copy's values change
		// independently of the original's.
		return super.clone();
	}
}
