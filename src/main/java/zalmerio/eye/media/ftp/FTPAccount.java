/*
 * Holds the address, port, user name and password for an FTP connection and converts them to and
 * from XML attributes. On reading, the password is hex-decrypted through CryptoUtil only if the
 * useEncrypt attribute is "true". On writing, the inherited mode decides whether the password is
 * left out, stored plainly or encrypted, and useEncrypt records what was actually stored.
 * hasSameSettings compares two FTP accounts on port, address, user name and password.
 */
package zalmerio.eye.media.ftp;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.media.Account;
import zalmerio.eye.util.crypto.CryptoUtil;

public class FTPAccount extends Account { 
	static Logger log = Logger.getLogger(FTPAccount.class);
	public final String ATT_NET_ADD = "NetAddress";
	public final String ATT_PORT = "Port";
	public final String ATT_USER_NAME = "UserName";
	public final String ATT_PWD = "Password";
	public final String USE_ENCRYPT_PWD = "useEncrypt";
	
	public static final String TYPE_FTP = "ftp";
	protected String netaddress = null;
	/**
	 * Standard FTP port, kept until setPort or setConfiguration replaces it.
	 */
	protected int port = 21;
	protected String user = null;
	protected String password = null;
	/**
	 * Starts true, but setConfiguration sets it false when the element has no useEncrypt
	 * attribute.
	 */
	protected boolean useEncrypt = true;
	


	@Override
	public void setPassword(String _password) {
		this.password = _password;
	}

	@Override
	public String getPassword() {
		return password;
	}

	public void setUserName(String _user) {
		this.user = _user;
	}

	public String getUserName() {
		return user;
	}

	public void setNetAddress(String _address) {
		this.netaddress = _address;
	}

	public String getNetAddress() {
		return netaddress;
	}

	@Override
	public String getHost() {
		return getNetAddress();
	}

	public void setPort(int _port) {
		this.port = _port;
	}

	public int getPort() {
		return port;
	}

	@Override
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		setNetAddress(elem.getAttribute(ATT_NET_ADD));
		setUserName(elem.getAttribute(ATT_USER_NAME));
		String useEncryptStr = elem.getAttribute(USE_ENCRYPT_PWD);

		// An absent or blank attribute means the password was stored in plain text.
		if (useEncryptStr != null && useEncryptStr.trim().length() > 0) {
			useEncrypt = useEncryptStr.equals("true");
		}else{
			useEncrypt = false;
		}
	
		String passwd = elem.getAttribute(ATT_PWD);
		if (useEncrypt) {
			try {
				passwd = CryptoUtil.decryptFromHex(passwd);
			} catch (Exception e) {
				// On decrypt failure the hex text is kept as the password, and only the log
				// records the failure.
				log.error("Failed to decrypt password - ", e);
			}
		}
		setPassword(passwd);
		// Port is required: an absent or non-numeric attribute makes parseInt throw
		// NumberFormatException after the other fields have already been set.
		setPort(Integer.parseInt(elem.getAttribute(ATT_PORT)));
	}

	@Override
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		elem.setAttribute("classKey", "zalmerio.eye.media.ftp.FTPAccount");
		elem.setAttribute(ATT_NET_ADD, getNetAddress());
		elem.setAttribute(ATT_PORT, String.valueOf(getPort()));
		elem.setAttribute(ATT_USER_NAME, getUserName());
		// Mode 2 clears the field itself, not just this write. Later writes in other modes then
		// store the password unencrypted until setUseEncrypt(true) is called.
		useEncrypt = mode == 2 ? false : useEncrypt;
		String passwd = "";
		boolean pwdEncrypted = false;
		
		// mode 2 stores no password, mode 1 stores it unencrypted
		if(mode != 2){
			passwd = getPassword();

			if (useEncrypt && mode != 1) {
				String encrypted;
				try {
					encrypted = CryptoUtil.encryptToHex(passwd);
					// A null result keeps the plain password and leaves the flag false.
					if (encrypted != null) {
						passwd = encrypted;
						pwdEncrypted = true;
					}
				} catch (Exception e) {
					// On failure the plain password is stored with the flag false, so reading it
					// back does not try to decrypt it.
					log.error("Failed to encrypt password", e);
				}
			}
		}
		// The flag is written as true only when the stored password was encrypted.
		elem.setAttribute(USE_ENCRYPT_PWD, String.valueOf(pwdEncrypted));
		elem.setAttribute(ATT_PWD, passwd);
		return elem;
	}

	@Override
	public String getType() {
		return TYPE_FTP;
	}

	@Override
	public String getTypeForDisplay() {
		return "FTP";
	}

	public boolean isUseEncrypt() {
		return useEncrypt;
	}

	public void setUseEncrypt(boolean useEncrypt) {
		this.useEncrypt = useEncrypt;
	}
	
	@Override
	public boolean isVerifiable() {
		return true;
	}
	
	@Override
	public boolean hasSameSettings(Account acc) {
		if (acc instanceof FTPAccount) {
			return hasSameConnectionSettings((FTPAccount) acc);
		} else {
			return super.hasSameSettings(acc);
		}
	}

	/**
	 * A null argument counts as a match. Otherwise port, address, user name and password are
	 * compared in that order, stopping at the first difference; two nulls are equal, one null is
	 * not. Example: ports 21 and 21, addresses "host" and "host", users null and "bob" gives false
	 * without checking passwords.
	 */
	public boolean hasSameConnectionSettings(FTPAccount acc) {
		boolean result = true;
		if (acc != null) {
			result = ((getPort() == acc.getPort()));
			if (result) {
				if ((getNetAddress() == null && acc.getNetAddress() != null)
						|| (getNetAddress() != null && acc.getNetAddress() == null)
						|| (getNetAddress() != null && !(getNetAddress().equals(acc.getNetAddress())))) {
					result = false;
				}

				if (result) {
					if ((getUserName() == null && acc.getUserName() != null)
							|| (getUserName() != null && acc.getUserName() == null)
							|| (getUserName() != null && !getUserName().equals(acc.getUserName()))) {
						result = false;
					}

					if (result) {
						if ((getPassword() == null && acc.getPassword() != null)
								|| (getPassword() != null && acc.getPassword() == null)
								|| (getPassword() != null && !getPassword().equals(acc.getPassword()))) {
							result = false;
						}
					}
				}
			}
		}
		return result;
	}
}
