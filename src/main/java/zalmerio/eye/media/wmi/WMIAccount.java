/*
 * Account holding host, domain, user name and password for WMI access, and converting them to and
 * from an XML element. setConfiguration reads the attributes and decrypts the password only when
 * the useEncrypt attribute is "true". getConfiguration writes the values back and uses the
 * inherited mode to decide whether the password is dropped, stored in clear or hex-encrypted. It
 * also records whether encryption actually happened. The useEncrypt field carries the flag between
 * the two calls, and both of them can change it.
 */
package zalmerio.eye.media.wmi;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.media.Account;
import zalmerio.eye.util.crypto.CryptoUtil;

public class WMIAccount extends Account {

	protected static Logger log = Logger.getLogger(WMIAccount.class);

    public final String ATT_HOST = "host";

    public final String ATT_DOMAIN = "domain";

    public final String ATT_USER_NAME = "UserName";

    public final String ATT_PWD = "Password";

    public final String USE_ENCRYPT_PWD = "useEncrypt";
    /** WMI Media name*/
    public static final String TYPE_WMI = "WMI";

    public final int SCRIPT_MEDIA_TYPE 	= 1;

    protected String host 	= "";

    protected String domain	= "";

    protected String user 	= "";

    protected String password = "";

    /**
     * Overwritten by setConfiguration from the XML attribute and by getConfiguration when mode is
     * 2, so its value depends on whichever of those ran last.
     */
    protected boolean useEncrypt = true;

    protected int  mediaType = SCRIPT_MEDIA_TYPE;
    // -------------------------------------------------------------------------
	// Overloaded methods

    /**
     * Returns type of the WMI account
     * @return type of the WMI account
     */
    public String getType() {
        return TYPE_WMI;
    }

    /**
     * Returns type of the WMI account
     * @return type of the WMI account
     */
    public String getTypeForDisplay() {
        return TYPE_WMI;
    }

    /**
     * Sets account's password
     * @param _password account's password
     */
    public void setPassword(String _password) {
        this.password = _password;
    }

    /**
     * Gets account password
     * @return account's password
     */
    public String getPassword() {
        return password;
    }

    /**
     * Sets account's user name
     * @param _user account's user name
     */
    public void setUserName(String _user) {
        this.user = _user;
    }

    /**
     * Gets account user name
     * @return account's user name
     */
    public String getUserName() {
        return user;
    }

    /**
 	* Sets the host
 	* @param host host to be set
 	*/
    public void setHost(String host)  {
        this.host = host;
    }

    /**
 	* Returns a host
 	* @return a host to be used
    */
    public String getHost() {
        return host;
    }

    /**
     * Sets configuration for the WMI account
     * @param elem configuration element
     */
    public void setConfiguration(Element elem) {
        super.setConfiguration(elem);
        setHost(elem.getAttribute(ATT_HOST));
        setUserName(elem.getAttribute(ATT_USER_NAME));
        String useEncryptStr = elem.getAttribute(USE_ENCRYPT_PWD);
        // A missing or blank attribute means the stored password is plain text. Only the exact
        // string "true" turns decryption on.
        if( useEncryptStr != null && useEncryptStr.trim().length() > 0 ) {
            useEncrypt = useEncryptStr.equals("true");
        } else {
            useEncrypt = false;
        }
        String passwd = elem.getAttribute(ATT_PWD);
        if( useEncrypt ) {
            try {
                // If decryption fails, the raw attribute value stays in passwd and becomes the
                // password.
                passwd = CryptoUtil.decryptFromHex(passwd);
            } catch(Exception e) {
                log.error("Failed to decrypt password - ", e);
            }
        }
        setPassword(passwd);
        setDomain(elem.getAttribute(ATT_DOMAIN));
    }

    /**
     * Returns configuration for the WMI account
     * @param doc Document
     * @return configuration for the WMI account
     */
    public Element getConfiguration(Document doc) {
        Element elem = super.getConfiguration(doc);
        // The runtime class is written, so a subclass instance stores its own class name.
        elem.setAttribute("classKey", this.getClass().getName());
        elem.setAttribute(ATT_HOST,  getHost());
        elem.setAttribute(ATT_DOMAIN, getDomain());
        elem.setAttribute(ATT_USER_NAME, getUserName());
        String passwd = null;
        boolean encrypted = false;
        // mode 2: password is not stored, mode 1: password is stored unencrypted
        useEncrypt = mode == 2 ? false : useEncrypt;
        if( mode == 2 ) {
        	passwd = "";
        } else {
            passwd = getPassword();
            // Mode 1 keeps the password in clear without changing useEncrypt. Any mode other than
            // 1 or 2 encrypts when useEncrypt is set.
            if ( useEncrypt && mode != 1) {
                try {
                    String result = CryptoUtil.encryptToHex(passwd);
                    // A null result keeps the clear password and leaves encrypted false, so the
                    // written flag always matches the stored value.
                    if( result != null ) {
                        passwd = result;
                        encrypted = true;
                    }
                }
                catch(Exception e) {
                    log.error("Failed to encrypt password", e);
                }
            }
        }
        // Example: a mode other than 1 or 2, with useEncrypt true and a successful encryption,
        // writes useEncrypt="true" and the hex text. Mode 1 writes "false" with the clear
        // password, and mode 2 writes "false" with an empty password.
        elem.setAttribute(USE_ENCRYPT_PWD, String.valueOf(encrypted));
        elem.setAttribute(ATT_PWD, passwd);
        return elem;
    }

	/**
	 * @return the domain
	 */
	public String getDomain() {
		return domain;
	}

	/**
	 * @param domain the domain to set
	 */
	public void setDomain(String domain) {
		this.domain = domain;
	}

    /**
	 * @return the mediaType
	 */
	public int getMediaType() {
		return mediaType;
	}

	/**
	 * @param mediaType the mediaType to set
	 */
	public void setMediaType(int mediaType) {
		this.mediaType = mediaType;
	}
}
