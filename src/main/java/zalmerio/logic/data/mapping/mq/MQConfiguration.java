/*
 * Holds the settings needed to open an IBM MQ queue and round-trips them through an
 * MQConfiguration XML element. Reading accepts that element or a parent holding it. Every
 * attribute falls back to the value already held, so defaults and earlier settings survive a
 * partial element. Writing always emits the numeric and boolean settings, but skips string
 * settings that are null.
 */
package zalmerio.logic.data.mapping.mq;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

/**
 * How to reach an IBM MQ queue: queue manager and queue names, the coded character set of the
 * messages, the user, and for a client (TCP) connection the host, port and channel.
 */
public class MQConfiguration implements Cloneable {

	public static final String MQ_CONFIGURATION_ELE = "MQConfiguration";
	public static final String QUEUE_MANAGER_ATT = "queueManager";
	public static final String QUEUE_ATT = "queue";
	public static final String CCSID_ATT = "ccsid";
	public static final String USER_ATT = "user";
	public static final String PASSWORD_ATT = "password";
	public static final String TCP_ATT = "tcp";
	public static final String HOST_ATT = "host";
	public static final String PORT_ATT = "port";
	public static final String CHANNEL_ATT = "channel";

	protected String queueManagerName;
	protected String queueName;
	/**
	 * Used when the ccsid attribute is absent.
	 */
	protected int ccsid = 1208;
	/**
	 * user and password start empty, not null, so they are always written. The names, host and
	 * channel start null and are omitted until set.
	 */
	protected String user = "";
	protected String password = "";
	protected boolean tcp = false;
	protected String host;
	/**
	 * Used when the port attribute is absent.
	 */
	protected int port = 1414;
	protected String channelName;

	/**
	 * Reads the MQConfiguration element, which may be the given element or a child of it.
	 */
	public void setConfiguration(Element elem) {
		Element e = elem;
		// If the element is not MQConfiguration and has no such child, the attributes are read
		// from the given element itself.
		if (!MQ_CONFIGURATION_ELE.equals(elem.getTagName())) {
			Element child = XMLUtil.getFirstElementByTagName(elem, MQ_CONFIGURATION_ELE);
			if (child != null) {
				e = child;
			}
		}
		// Each read defaults to the current field. Reading <MQConfiguration queue="Q2"/> into an
		// object holding queueManager "QM1" keeps "QM1" and changes only the queue.
		queueManagerName = XMLUtil.getAttribute(e, QUEUE_MANAGER_ATT, queueManagerName);
		queueName = XMLUtil.getAttribute(e, QUEUE_ATT, queueName);
		ccsid = XMLUtil.getAttribute(e, CCSID_ATT, ccsid);
		user = XMLUtil.getAttribute(e, USER_ATT, user);
		password = XMLUtil.getAttribute(e, PASSWORD_ATT, password);
		tcp = XMLUtil.getAttribute(e, TCP_ATT, tcp);
		host = XMLUtil.getAttribute(e, HOST_ATT, host);
		port = XMLUtil.getAttribute(e, PORT_ATT, port);
		channelName = XMLUtil.getAttribute(e, CHANNEL_ATT, channelName);
	}

	public Element getConfiguration(Document doc) {
		Element e = doc.createElement(MQ_CONFIGURATION_ELE);
		setAttribute(e, QUEUE_MANAGER_ATT, queueManagerName);
		setAttribute(e, QUEUE_ATT, queueName);
		// ccsid, tcp and port are always present in the output; the defaults give ccsid="1208",
		// tcp="false" and port="1414".
		e.setAttribute(CCSID_ATT, String.valueOf(ccsid));
		setAttribute(e, USER_ATT, user);
		setAttribute(e, PASSWORD_ATT, password);
		e.setAttribute(TCP_ATT, String.valueOf(tcp));
		setAttribute(e, HOST_ATT, host);
		e.setAttribute(PORT_ATT, String.valueOf(port));
		setAttribute(e, CHANNEL_ATT, channelName);
		return e;
	}

	/**
	 * Skips null values only; an empty string is still written as an empty attribute.
	 */
	protected void setAttribute(Element e, String name, String value) {
		if (value != null) {
			e.setAttribute(name, value);
		}
	}

	public String getQueueManagerName() {
		return queueManagerName;
	}

	public void setQueueManagerName(String queueManagerName) {
		this.queueManagerName = queueManagerName;
	}

	public String getQueueName() {
		return queueName;
	}

	public void setQueueName(String queueName) {
		this.queueName = queueName;
	}

	public int getCcsid() {
		return ccsid;
	}

	public void setCcsid(int ccsid) {
		this.ccsid = ccsid;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean isTcp() {
		return tcp;
	}

	public void setTcp(boolean tcp) {
		this.tcp = tcp;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getChannelName() {
		return channelName;
	}

	public void setChannelName(String channelName) {
		this.channelName = channelName;
	}
}
