/*
 * Holds the identity, address, credentials and communication settings of one remote node, and maps
 * them to and from an "XplgNode" XML element. getConfiguration writes the password encrypted to
 * hex only when auto-login is on, and setConfiguration decrypts it unless mode is 1, so the mode
 * must be set before loading. createZalmeRioClientCommunication turns these settings into a client
 * from the communication factory, and getPermissions reads the node's merged metadata.
 */
package zalmerio.eye.cloud;

import java.util.Properties;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.common.messaging.ZalmeRioClientCommunication;
import zalmerio.common.messaging.ZalmeRioClientCommunicationFactory;
import zalmerio.common.messaging.ZalmeRioMessagingException;
import zalmerio.config.XmlCofingFile;
import zalmerio.eye.ModuleMemberPermissions;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.menu.MenuData;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.crypto.CryptoUtil;

public class XplgNode implements XmlCofingFile {
	protected static Logger log = Logger.getLogger(XplgNode.class);
	public static final String XPLG_TAG = "XplgNode";
	public static final String XPLG_ID_ATT = "id";
	public static final String XPLG_NAME_ATT = "name";
	public static final String XPLG_DESC_ATT = "description";
	public static final String XPLG_USER_ATT = "UserName";
	public static final String XPLG_PWD_ATT = "Password";
	public static final String XPLG_HOST_ATT = "host";
	public static final String XPLG_PORT_ATT = "port";
	public static final String XPLG_CONTEXT_ATT = "context";
	public static final String XPLG_SSLPORT_ATT = "ssport";
	public static final String XPLG_TYPE_ATT = "contype";
	public static final String XPLG_AUTOLOG_ATT = "autologin";
	public static final String XPLG_COMM_TYPE_ATT = "commType";
	public static final String XPLG_COMM_PARAMS_ATT = "commParams";
	
	/**
	 * Default value of contype, which is used as the protocol when node URLs and client settings
	 * are built.
	 */
	public static final String XPLG_HTTP = "HTTP";

	protected String id;
	protected String name;
	protected String description;
	protected String userName;
	protected String password;
	protected String host;
	protected String port;
	protected String context;
	protected String sslport;
	protected String contype = XPLG_HTTP;
	protected boolean isAutoLogin;
	/**
	 * Only mode 1 changes behavior in this class: setConfiguration then keeps the stored password
	 * as it is, without decrypting it.
	 */
	protected int mode = 0;
	/**
	 * Communication type given to the client factory. Only the exact value "http" gets host, port,
	 * context and protocol added in createZalmeRioClientCommunication.
	 */
	protected String commType = "http";
	/**
	 * Extra client settings, saved as one string attribute and parsed back by ZalmerioUtil with
	 * ";".
	 */
	protected Properties commParams = new Properties();
	
	/**
	 * Set for nodes that CloudUtil.convertRemoteNode builds from remote accounts.
	 */
	protected  boolean isTransient = false;
	
	/**
	 * Optional menu data, written as a child element of the configuration.
	 */
	protected MenuData menudata = null;


	public XplgNode() {
	}

	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(XPLG_TAG);
		elem.setAttribute(XPLG_ID_ATT, getId());
		elem.setAttribute(XPLG_NAME_ATT, getName());
		elem.setAttribute(XPLG_DESC_ATT, getDescription());
		elem.setAttribute(XPLG_USER_ATT, getUserName());

		String passwd = getPassword();

		// With auto-login the password is written encrypted to hex. Without it the attribute is
		// written empty, so no password is saved.
		if (isAutoLogin()) {
			if (passwd != null) {
				try {
					String result = CryptoUtil.encryptToHex(passwd);
					if (result != null)
						passwd = result;
				} catch (Exception e) {
					log.error("Failed to encrypt password", e);
				}
			}
		} else
			passwd = "";

		// A null password becomes an empty attribute, which happens when auto-login is on and no
		// password was set.
		if (passwd == null)
			passwd = "";
		elem.setAttribute(XPLG_PWD_ATT, passwd);

		elem.setAttribute(XPLG_HOST_ATT, getHost());
		elem.setAttribute(XPLG_PORT_ATT, getPort());
		elem.setAttribute(XPLG_CONTEXT_ATT, getContext());
		elem.setAttribute(XPLG_SSLPORT_ATT, getSslport());
		if (getContype() != null)
			elem.setAttribute(XPLG_TYPE_ATT, getContype());
		elem.setAttribute(XPLG_AUTOLOG_ATT, String.valueOf(isAutoLogin()));
		if (menudata != null) {
			Element e = menudata.getConfiguration(doc);
			elem.appendChild(e);
		}
		elem.setAttribute(XPLG_COMM_TYPE_ATT, getCommType());
		elem.setAttribute(XPLG_COMM_PARAMS_ATT, ZalmerioUtil.getStringFromProperties(getCommParams()));
		return elem;
	}


	public void setConfiguration(Element elem) {
		setId(elem.getAttribute(XPLG_ID_ATT));
		setName(elem.getAttribute(XPLG_NAME_ATT));
		setDescription(elem.getAttribute(XPLG_DESC_ATT));
		setUserName(elem.getAttribute(XPLG_USER_ATT));
		String passwd = elem.getAttribute(XPLG_PWD_ATT);
		// A blank password is stored as read. When decryption fails, the error is logged and the
		// text read from the attribute is kept.
		if (passwd != null && passwd.trim().length() > 0) {
			try {
				// in mode 1 the password is kept as stored
				if (mode != 1)
					passwd = CryptoUtil.decryptFromHex(passwd);
			} catch (Exception e) {
				log.error("Failed to decrypt password - ", e);
			}
		}
		setPassword(passwd);
		setHost(elem.getAttribute(XPLG_HOST_ATT));
		setPort(elem.getAttribute(XPLG_PORT_ATT));
		setContext(elem.getAttribute(XPLG_CONTEXT_ATT));
		setSslport(elem.getAttribute(XPLG_SSLPORT_ATT));
		setContype(elem.getAttribute(XPLG_TYPE_ATT));
		String isAutoupdateStr = elem.getAttribute(XPLG_AUTOLOG_ATT);
		// Only the exact text "true" enables auto-login, so a missing attribute or "TRUE" leaves
		// it off.
		setAutoLogin(isAutoupdateStr != null && isAutoupdateStr.equals("true"));
		NodeList list = elem.getElementsByTagName("MemberMenuData");
		// Only the first MemberMenuData element is read, into the existing menu data object, which
		// must already have been set through setMenuData.
		if (list.getLength() > 0) {
			Element e = (Element) list.item(0);
			menudata.setConfiguration(e);
		}
		// Missing communication attributes fall back to "http" and to empty parameters.
		setCommType(XMLUtil.getAttribute(elem, XPLG_COMM_TYPE_ATT, "http"));
		setCommParams(XMLUtil.getAttribute(elem, XPLG_COMM_PARAMS_ATT, ""));
	}

	public MenuData getMenuData() {
		return menudata;
	}

	public void setMenuData(MenuData men) {
		this.menudata = men;
	}

	public String getContype() {
		return contype;
	}

	public void setContype(String contype) {
		// A null type is ignored and the current value, initially "HTTP", is kept.
		if (contype != null)
			this.contype = contype;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getSslport() {
		return sslport;
	}

	public void setSslport(String sslport) {
		this.sslport = sslport;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String pword) {
		this.password = pword;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String usrName) {
		this.userName = usrName;
	}

	public boolean isAutoLogin() {
		return isAutoLogin;
	}

	public void setAutoLogin(boolean isAutoLogin) {
		this.isAutoLogin = isAutoLogin;
	}

	public String getContext() {
		return context;
	}

	public void setContext(String context) {
		this.context = context;
	}

	public Properties getCommParams() {
		return commParams;
	}

	public void setCommParams(String commParams) {
		// Null or empty text gives an empty Properties object, so this call never leaves the
		// parameters null.
		if(commParams == null || commParams.length() ==0)
			setCommParams(new Properties());
		else
			setCommParams(ZalmerioUtil.getPropertiesFromString(commParams, ";",false));
	}
	
	public void setCommParams(Properties commParams) {
		this.commParams = commParams;
	}

	public String getCommType() {
		return commType;
	}

	public void setCommType(String commType) {
		this.commType = commType;
	}
	
	public ZalmeRioClientCommunication createZalmeRioClientCommunication(){
		ZalmeRioClientCommunication comm = null;
		
		try {
			Properties prop = getCommParams();

			if(commType.equals("http")){
				// The node's parameters become the defaults of a new Properties object. The
				// address keys set below therefore override them without changing commParams
				// itself.
				prop = new Properties(prop);
				if (getHost() != null)
					prop.setProperty("host", getHost());
				if (getPort() != null)
					prop.setProperty("port", getPort());
				if (getContext() != null)
					prop.setProperty("context", getContext());
				prop.setProperty("protocol", getContype());
			}
			
			// A factory failure is logged and null is returned, so callers must handle a null
			// client.
			comm = ZalmeRioClientCommunicationFactory.createZalmeRioClientCommunication(getCommType(), prop);
			// Credentials are given to the client only when auto-login is on.
			if(isAutoLogin()){
				comm.setUser(getUserName());
				comm.setPassword(getPassword());
			}
		} catch (ZalmeRioMessagingException e) {
			log.error("Failed to create communication");
		}
		
		return comm;
	}
	
	public ModuleMemberPermissions getPermissions(){
		MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
		// Looks up the merged metadata for the type "XplgNode" and this node's id. Returns null
		// when there is none.
		MetaData metaData = metaDataMgr.getMergedMetaDataByXplgObjectAndType("XplgNode", id, true, false);
		if(metaData != null)
			return metaData.getPermissions();
		else
			return null;
	}


	public int getMode() {
		return mode;
	}


	public void setMode(int mode) {
		this.mode = mode;
	}


	public boolean isTransient() {
		return isTransient;
	}


	public void setTransient(boolean isTransient) {
		this.isTransient = isTransient;
	}
}
