/*
 * Holds the identity and settings of a login account for a media and round-trips them through XML.
 * setConfiguration reads attributes from an Account element plus an optional nested AccountPolicy
 * element, and getConfiguration writes the same attributes back. Subclasses supply the type names
 * and may override the password and host accessors; readPassword and writePassword give them a
 * shared way to store the Password attribute, either as is or encrypted depending on mode.
 * Permissions are not stored on the object but looked up in the site-wide metadata by the Account
 * tag and the id.
 */
package zalmerio.eye.media;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.XmlCofingFile;
import zalmerio.eye.ModuleMemberPermissions;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

/**
 * typically used for medias that requires a set of login credentials
 *
 */
public abstract class Account implements XmlCofingFile,Cloneable{
	public static final String ATT_ID = "id";
	public static final String ATT_NAME = "name";
	public static final String ATT_DESC = "description";
	public static final String ACCOUNT_TAG = "Account";
	public static final String ATT_MEDIA_CLASS = "mediaClass";
	public static final String ATT_IS_EDITABLE = "isEditable";
	public static final String ATT_IS_SYSTEM_ACCOUNT = "isSystemAccount";
	public static final String ATT_ADMIN_EMAIL = "adminEmail";
	public static final String ATT_ENABLED = "enabled";
	
	/**
	 * Controls how writePassword stores the password: 1 stores it as is, 2 stores none, and the
	 * default 0, like any other value, stores it encrypted.
	 */
	protected int mode = 0; 
	protected String accountName = "";
	protected String id=null;
	protected String description = "";
	protected String mediaClass=null;
	protected boolean isEditable = true;
	protected boolean isSystemAccount = false;
	
	/**
	 * Null means no policy was configured, so getAccountPolicy falls back to
	 * getDefaultAccountPolicy.
	 */
	protected AccountPolicy accountPolicy = null;
	protected String adminEmail = null;	
	protected boolean enabled = true;
	
	public String getAccountName() {
		return accountName;
	}
	
	public String getId() {
		return id;
	}
	
	public void setAccountName(String _name) {
		accountName =_name;
	}

	public void setId(String _id) {
		id =_id;
	}
	
	public void setDescription(String _desc) {
		description =_desc;
	}
	
	public String getDescription() {
		return description;
	}
	
	public String getMediaClass() {
		return mediaClass;
	}

	public void setMediaClass(String mediaClass) {
		this.mediaClass = mediaClass;
	}

	public boolean isEditable() {
		return isEditable;
	}
	
	public boolean isSystemAccount() {
		return isSystemAccount;
	}
	
	public void setConfiguration(Element elem)
	{
		if(elem==null)
			return;
		// DOM getAttribute returns an empty string for a missing attribute, so a missing id or
		// name becomes "" rather than null.
		setId(elem.getAttribute(ATT_ID));
		setAccountName(elem.getAttribute(ATT_NAME));
		setDescription(XMLUtil.getAttribute(elem, ATT_DESC, ""));
		
		String mediaClassAttr = elem.getAttribute(ATT_MEDIA_CLASS);
		// A blank or missing mediaClass attribute leaves any previously set mediaClass unchanged
		// instead of clearing it.
		if(mediaClassAttr != null && mediaClassAttr.trim().length()>0)
			setMediaClass(mediaClassAttr);
		
		// Missing flags take these defaults: editable true, system account false, and enabled true
		// (read below).
		isEditable = XMLUtil.getAttribute(elem, ATT_IS_EDITABLE, true);
		isSystemAccount = XMLUtil.getAttribute(elem, ATT_IS_SYSTEM_ACCOUNT, false);

		adminEmail = XMLUtil.getAttribute(elem, ATT_ADMIN_EMAIL, null);
		enabled = XMLUtil.getAttribute(elem, ATT_ENABLED, true);
		
		Element accountPolicyElement = XMLUtil.getElementByTagName(elem, AccountPolicy.ACCOUNT_POLICY_TAG);
		// The policy is replaced only when the nested element exists and Configurator builds an
		// instance from it; otherwise the previous policy is kept.
		if(accountPolicyElement != null){
			Object obj = Configurator.createInstance(accountPolicyElement);
			if(obj != null){
				accountPolicy = (AccountPolicy)obj;
				accountPolicy.setConfiguration(accountPolicyElement);
			}
		}
	
	}
	
	public Element getConfiguration(Document doc)
	{
		Element elem = doc.createElement(ACCOUNT_TAG);
		elem.setAttribute(ATT_ID, getId());
		elem.setAttribute(ATT_NAME, getAccountName());
		
		if(getDescription()!=null)
			elem.setAttribute(ATT_DESC, getDescription());
		
		if(mediaClass != null)
			elem.setAttribute(ATT_MEDIA_CLASS, getMediaClass());
		
		elem.setAttribute(ATT_IS_EDITABLE, String.valueOf(isEditable()));
		elem.setAttribute(ATT_IS_SYSTEM_ACCOUNT, String.valueOf(isSystemAccount()));
		
		if(adminEmail != null)
			elem.setAttribute(ATT_ADMIN_EMAIL, adminEmail);
		
		elem.setAttribute(ATT_ENABLED, String.valueOf(isEnabled()));
		
		// Only an explicitly set policy is written, never the one from getDefaultAccountPolicy, so
		// reading the XML back leaves accountPolicy null again.
		if(accountPolicy != null){
			Element accountPolicyElement = accountPolicy.getConfiguration(doc);
			if(accountPolicyElement != null)
				elem.appendChild(accountPolicyElement);
		}
		return elem;
	}
	
	/**
	 * Name used in displays as a description for humans
	 * @return
	 */
	public abstract String getTypeForDisplay();
	
	/**
	 * used as a distinct type for this account kind
	 * @return
	 */
	public abstract String getType();
	
	/**
	 * whether this account kind can be verified (can connect for example)
	 * @return
	 */
	public boolean isVerifiable(){
		return false;
	}
	
	public String getPassword()
	{
		return null;
	}
	
	public void setPassword(String password){}
	
	public void setMode(int mode){
		this.mode = mode;
	}
	
	public int getMode() {
		return mode;
	}
	
	public String getHost()
	{
		return null;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#clone()
	 */
	@Override
	public Object clone() throws CloneNotSupportedException{
		// Object.clone makes a shallow copy, so the clone shares the same AccountPolicy instance
		// with this account.
		return super.clone();
		
	}

	public ModuleMemberPermissions getPermissions() {
		
		MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
		// The metadata is looked up by the Account tag and this account's id; when none is found,
		// the method returns null rather than empty permissions.
		MetaData metaData = metaDataMgr.getMergedMetaDataByXplgObjectAndType(ACCOUNT_TAG, id, true, false);
		if(metaData != null){
			return metaData.getPermissions();
		}
		return null;
	}

	public boolean hasSameSettings(Account acc) {
		
		// The result is true only for a non-null account that equals this one, so it depends on
		// how equals is defined for the concrete class.
		if(acc != null && acc.equals(this)){
			return true;
		}
		return false;
	}
	
	public AccountPolicy getAccountPolicy() {
		if(accountPolicy == null){
			return getDefaultAccountPolicy();
		}
		return accountPolicy;
	}

	public void setAccountPolicy(AccountPolicy accountPolicy) {
		this.accountPolicy = accountPolicy;
	}

	public AccountPolicy getDefaultAccountPolicy() {
		return null;
	}

	public String getAdminEmail() {
		return adminEmail;
	}

	public void setAdminEmail(String adminEmail) {
		this.adminEmail = adminEmail;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Sets the password of the Password attribute, decrypted when the useEncrypt attribute says it
	 * was stored encrypted (text that cannot be decrypted is kept as the password).
	 * @return whether the element said the password was encrypted
	 */
	protected boolean readPassword(Element elem) {
		// A missing useEncrypt attribute counts as false, so the Password text is taken as is.
		boolean encrypted = XMLUtil.getAttribute(elem, "useEncrypt", false);
		String passwd = elem.getAttribute("Password");
		// An empty password skips decryption. If decryption throws, passwd still holds the hex
		// text, and that text becomes the password.
		if (encrypted && passwd.length() > 0) {
			try {
				passwd = zalmerio.eye.util.crypto.CryptoUtil.decryptFromHex(passwd);
			} catch (Exception e) {
				org.apache.log4j.Logger.getLogger(getClass()).error("Failed to decrypt password - ", e);
			}
		}
		setPassword(passwd);
		return encrypted;
	}

	/**
	 * Writes the password as the mode says: mode 2 stores none, mode 1 stores it as is, any other
	 * mode encrypted; useEncrypt tells which.
	 */
	protected void writePassword(Element elem) {
		String passwd = "";
		// For example, mode 0 writes useEncrypt true with hex text, mode 1 writes false with the
		// plain password, and mode 2 writes false with an empty password.
		boolean encrypted = mode != 1 && mode != 2;
		if (mode != 2 && getPassword() != null) {
			passwd = getPassword();
			if (mode != 1) {
				try {
					passwd = zalmerio.eye.util.crypto.CryptoUtil.encryptToHex(getPassword());
				} catch (Exception e) {
					// If encryption fails, passwd still holds the plain password, and the flag is
					// cleared so that readPassword does not try to decrypt it.
					encrypted = false;
					org.apache.log4j.Logger.getLogger(getClass()).error("Failed to encrypt password", e);
				}
			}
		}
		elem.setAttribute("useEncrypt", String.valueOf(encrypted));
		elem.setAttribute("Password", passwd);
	}
}
