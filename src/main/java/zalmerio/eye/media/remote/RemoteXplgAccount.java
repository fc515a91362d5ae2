/*
 * Stores the connection settings of a remote server as plain strings and maps them to and from XML
 * attributes after the base Account attributes. Port and context are kept as text and are not
 * checked here. The password lives in pwd, which backs both getPwd/setPwd and the inherited
 * getPassword/setPassword overrides. It is read and written through the base
 * readPassword/writePassword helpers rather than as a direct attribute.
 */
package zalmerio.eye.media.remote;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.media.Account;
import zalmerio.eye.util.XMLUtil;

/**
 * Another Zalmerio server (a node of the cloud): host, HTTP port, web context, connection type and
 * the user that logs in to it.
 */
public class RemoteXplgAccount extends Account {
	static Logger log = Logger.getLogger(RemoteXplgAccount.class);

	public static final String TYPE_REMOTE = "remote";
	public static final String ATT_HOST = "host";
	public static final String ATT_PORT = "port";
	public static final String ATT_CONTEXT = "context";
	public static final String ATT_CON_TYPE = "contype";
	public static final String ATT_USER_NAME = "UserName";
	public static final String ATT_PWD = "Password";
	public static final String USE_ENCRYPT_PWD = "useEncrypt";

	protected String hostName = null;
	protected String httpPort = null;
	protected String context = null;
	/**
	 * Defaults to HTTP, and both reading and writing fall back to HTTP when the value is missing
	 * or null.
	 */
	protected String conType = "HTTP";
	protected String userName = null;
	protected String pwd = null;

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public String getHttpPort() {
		return httpPort;
	}

	public void setHttpPort(String httpPort) {
		this.httpPort = httpPort;
	}

	public String getContext() {
		return context;
	}

	public void setContext(String context) {
		this.context = context;
	}

	public String getConType() {
		return conType;
	}

	public void setConType(String conType) {
		this.conType = conType;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPwd() {
		return pwd;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	/**
	 * Routes the base password accessors to pwd, so base-class password handling and getPwd/setPwd
	 * share one field.
	 */
	@Override
	public String getPassword() {
		return pwd;
	}

	@Override
	public void setPassword(String password) {
		this.pwd = password;
	}

	@Override
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		setHostName(elem.getAttribute(ATT_HOST));
		setHttpPort(elem.getAttribute(ATT_PORT));
		setContext(elem.getAttribute(ATT_CONTEXT));
		// Unlike the other attributes, the connection type is read with an explicit HTTP default,
		// so a missing attribute never yields an empty type.
		setConType(XMLUtil.getAttribute(elem, ATT_CON_TYPE, "HTTP"));
		setUserName(elem.getAttribute(ATT_USER_NAME));
		// The password goes through the base class's readPassword helper instead of a plain
		// getAttribute call.
		readPassword(elem);
	}

	@Override
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		elem.setAttribute("classKey", RemoteXplgAccount.class.getName());
		elem.setAttribute(ATT_HOST, hostName != null ? hostName : "");
		elem.setAttribute(ATT_PORT, httpPort != null ? httpPort : "");
		elem.setAttribute(ATT_CONTEXT, context != null ? context : "");
		elem.setAttribute(ATT_CON_TYPE, conType != null ? conType : "HTTP");
		elem.setAttribute(ATT_USER_NAME, userName != null ? userName : "");
		// Writing mirrors reading: the base class's writePassword stores the password on the
		// element.
		writePassword(elem);
		return elem;
	}

	@Override
	public String getType() {
		return TYPE_REMOTE;
	}

	@Override
	public String getTypeForDisplay() {
		return "Remote Server";
	}
}
