/*
 * Holds one remote shell account's connection settings and maps them to and from an XML element:
 * setConfiguration reads the attributes with fallbacks and leaves the password to readPassword,
 * and getConfiguration writes them back and ends with writePassword. A single default policy is
 * cached in static fields, shared by all accounts, and rebuilt whenever the policy file's
 * modification time changes.
 */
package zalmerio.eye.media.telsh;

import java.io.File;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.media.Account;
import zalmerio.eye.media.AccountPolicy;
import zalmerio.eye.util.XMLUtil;

/**
 * An SSH (or telnet) login to a remote host: address, port, user and password (stored encrypted),
 * or an X509 certificate. Files are copied over SCP or SFTP (typeOfConnecion), and with scriptApi
 * the copy scripts of TelShScriptsManager are used. Its default account policy (pool limits) is
 * conf/general/ssh/defaultAccountPolicy.xml.
 */
public class TelnetAccount extends Account {
	static Logger log = Logger.getLogger(TelnetAccount.class);

	public static final String TYPE_SSH = "ssh";
	public static final String ATT_NET_ADD = "NetAddress";
	public static final String ATT_PORT = "Port";
	public static final String ATT_USER_NAME = "UserName";
	public static final String ATT_PWD = "Password";
	public static final String USE_ENCRYPT_PWD = "useEncrypt";
	public static final String ATT_IS_SSH = "isSsh";
	public static final String ATT_TYPE_OF_CONNECTION = "typeOfConnection";
	public static final String ATT_SCRIPT_API = "scriptApi";
	public static final String ATT_CERTIFICATE_ID = "certificateId";

	public static final String CONNECTION_SCP = "SCP";
	public static final String CONNECTION_SFTP = "SFTP";

	/**
	 * Guarded by the class lock in getDefaultAccountPolicy; defaultPolicyTime is the file time the
	 * cache was built from, with 0 for an absent file.
	 */
	protected static TelnetAccountPolicy defaultPolicy = null;
	protected static long defaultPolicyTime = -1;

	protected String netaddress = null;
	/**
	 * These defaults match the fallbacks setConfiguration uses for missing attributes.
	 */
	protected int port = 22;
	protected String user = null;
	protected String password = null;
	/**
	 * Replaced by the result of readPassword each time setConfiguration runs.
	 */
	protected boolean useEncrypt = true;
	protected boolean isSsh = true;
	protected String typeOfConnection = CONNECTION_SCP;
	protected boolean scriptApi = false;
	protected String certificateId = null;

	public String getNetAddress() {
		return netaddress;
	}

	public void setNetAddress(String netaddress) {
		this.netaddress = netaddress;
	}

	@Override
	public String getHost() {
		return getNetAddress();
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getUserName() {
		return user;
	}

	public void setUserName(String user) {
		this.user = user;
	}

	@Override
	public String getPassword() {
		return password;
	}

	@Override
	public void setPassword(String password) {
		this.password = password;
	}

	public boolean isUseEncrypt() {
		return useEncrypt;
	}

	public void setUseEncrypt(boolean useEncrypt) {
		this.useEncrypt = useEncrypt;
	}

	public boolean isSsh() {
		return isSsh;
	}

	public void setIsSsh(boolean isSsh) {
		this.isSsh = isSsh;
	}

	/**
	 * @return "SCP" or "SFTP", how files are copied to and from the host
	 */
	public String getTypeOfConnecion() {
		return typeOfConnection;
	}

	public void setTypeOfConnecion(String typeOfConnection) {
		this.typeOfConnection = typeOfConnection;
	}

	public boolean isScriptApi() {
		return scriptApi;
	}

	public void setScriptApi(boolean scriptApi) {
		this.scriptApi = scriptApi;
	}

	public String getCertificateId() {
		return certificateId;
	}

	public void setCertificateId(String certificateId) {
		this.certificateId = certificateId;
	}

	@Override
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		// DOM getAttribute gives "" for a missing attribute, so address and user become empty
		// strings, not null.
		setNetAddress(elem.getAttribute(ATT_NET_ADD));
		setUserName(elem.getAttribute(ATT_USER_NAME));
		setPort(XMLUtil.getAttribute(elem, ATT_PORT, 22));
		setIsSsh(XMLUtil.getAttribute(elem, ATT_IS_SSH, true));
		setTypeOfConnecion(XMLUtil.getAttribute(elem, ATT_TYPE_OF_CONNECTION, CONNECTION_SCP));
		setScriptApi(XMLUtil.getAttribute(elem, ATT_SCRIPT_API, false));
		// An empty or absent certificateId becomes null, and getConfiguration writes the attribute
		// only when it is non-null, so a round trip keeps it absent.
		String cert = elem.getAttribute(ATT_CERTIFICATE_ID);
		setCertificateId(cert != null && cert.length() > 0 ? cert : null);

		useEncrypt = readPassword(elem);
	}

	@Override
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		// A null address or user is written as an empty string and a null connection type as SCP,
		// so reading the element back never yields null for them.
		elem.setAttribute("classKey", TelnetAccount.class.getName());
		elem.setAttribute(ATT_NET_ADD, netaddress != null ? netaddress : "");
		elem.setAttribute(ATT_PORT, String.valueOf(port));
		elem.setAttribute(ATT_USER_NAME, user != null ? user : "");
		elem.setAttribute(ATT_IS_SSH, String.valueOf(isSsh));
		elem.setAttribute(ATT_TYPE_OF_CONNECTION, typeOfConnection != null ? typeOfConnection : CONNECTION_SCP);
		elem.setAttribute(ATT_SCRIPT_API, String.valueOf(scriptApi));
		if (certificateId != null)
			elem.setAttribute(ATT_CERTIFICATE_ID, certificateId);

		writePassword(elem);
		return elem;
	}

	@Override
	public String getType() {
		return TYPE_SSH;
	}

	@Override
	public String getTypeForDisplay() {
		// getType is always ssh; only this display name follows isSsh.
		return isSsh ? "SSH" : "Telnet";
	}

	@Override
	public boolean isVerifiable() {
		return true;
	}

	/**
	 * The policy of conf/general/ssh/defaultAccountPolicy.xml (re-read when it changes); without
	 * that file, no limit on connections and pools that close when idle for 5 minutes.
	 */
	@Override
	public AccountPolicy getDefaultAccountPolicy() {
		// The class lock covers the static cache, so concurrent callers never build it twice for
		// one file time.
		synchronized (TelnetAccount.class) {
			File f = new File(TelnetAccountPolicy.DEFAULT_TELNET_ACCOUNT_POLICY_PATH);
			// For example, with the cache built at time 5000, a file touched to 6000 triggers a
			// rebuild; deleting the file gives 0, which also differs and restores the built-in
			// values.
			long time = f.exists() ? f.lastModified() : 0;
			if (defaultPolicy == null || time != defaultPolicyTime) {
				// The built-in values are set first, and the file's configuration is applied to
				// the same object afterwards.
				TelnetAccountPolicy policy = new TelnetAccountPolicy();
				policy.setDefault(true);
				policy.setMaxConnections(-1);
				policy.setMaxSessionsPerConnection(-1);
				policy.setPoolTimeoutInterval(300000);
				policy.setSessionTimeoutInterval(-1);
				if (f.exists()) {
					try {
						Document doc = XMLUtil.parseXML(f.getAbsolutePath());
						// The first account policy element inside the root is used, otherwise the
						// root itself.
						Element e = doc != null ? XMLUtil.getElementByTagName(doc.getDocumentElement(), AccountPolicy.ACCOUNT_POLICY_TAG) : null;
						if (e == null && doc != null)
							e = doc.getDocumentElement();
						if (e != null)
							policy.setConfiguration(e);
					} catch (Exception e) {
						// A parse failure keeps the built-in values and still caches them with
						// this time, so the file is not retried until it changes.
						log.error("Failed to read the default ssh account policy " + f, e);
					}
				}
				defaultPolicy = policy;
				defaultPolicyTime = time;
			}
			return defaultPolicy;
		}
	}

	@Override
	public boolean hasSameSettings(Account acc) {
		// Only port, address, user and password are compared; other account kinds fall back to the
		// superclass check.
		if (acc instanceof TelnetAccount) {
			TelnetAccount other = (TelnetAccount) acc;
			return port == other.getPort() && equal(netaddress, other.getNetAddress()) && equal(user, other.getUserName())
					&& equal(password, other.getPassword());
		}
		return super.hasSameSettings(acc);
	}

	/**
	 * Null-safe: two nulls are equal, while a null and a string are not.
	 */
	protected static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}
}
