/*
 * Holds where and how to send SNMP traps and maps the settings to and from XML attributes after
 * the base Account ones. Attributes are read with the same defaults as the field initializers, so
 * a missing attribute gives port 162, udp, version 2, community public, 2 retries and a 1500
 * timeout. SNMPMedia reads protocol, version, community, retries and timeout when it opens a
 * transport and builds each trap.
 */
package zalmerio.eye.media.snmp;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.media.Account;
import zalmerio.eye.util.XMLUtil;

/**
 * An SNMP trap receiver (manager): host, port, transport protocol (udp or tcp), the SNMP version of
 * the traps (1 or 2 for v2c) and the default community, with the retries and timeout of a send.
 */
public class SNMPAccount extends Account {
	public static final String TYPE_SNMP = "snmp";

	public static final String ATT_HOST = "host";
	public static final String ATT_PORT = "port";
	public static final String ATT_PROTOCOL = "protocol";
	public static final String ATT_VERSION = "version";
	public static final String ATT_COMMUNITY = "community";
	public static final String ATT_RETRIES = "retries";
	public static final String ATT_TIMEOUT = "timeout";

	public static final String PROTOCOL_UDP = "udp";
	public static final String PROTOCOL_TCP = "tcp";

	protected String netAddress = null;
	/**
	 * 162 is the standard SNMP trap port.
	 */
	protected int port = 162;
	protected String protocol = PROTOCOL_UDP;
	/**
	 * SNMPMedia sends any value other than 1 as v2c, so 3 or 0 also produce v2c traps.
	 */
	protected int version = 2;
	protected String community = "public";
	protected int retries = 2;
	/**
	 * Passed to the snmp4j target's setTimeout, which counts milliseconds.
	 */
	protected long timeout = 1500;

	public String getNetAddress() {
		return netAddress;
	}

	public void setNetAddress(String netAddress) {
		this.netAddress = netAddress;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	/**
	 * @return 1 for SNMP v1 traps, 2 for SNMP v2c traps
	 */
	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public String getCommunity() {
		return community;
	}

	public void setCommunity(String community) {
		this.community = community;
	}

	public int getRetries() {
		return retries;
	}

	public void setRetries(int retries) {
		this.retries = retries;
	}

	public long getTimeout() {
		return timeout;
	}

	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	@Override
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		// The host is read without a default, so a missing attribute gives the empty string that
		// DOM getAttribute returns.
		setNetAddress(elem.getAttribute(ATT_HOST));
		setPort(XMLUtil.getAttribute(elem, ATT_PORT, 162));
		setProtocol(XMLUtil.getAttribute(elem, ATT_PROTOCOL, PROTOCOL_UDP));
		setVersion(XMLUtil.getAttribute(elem, ATT_VERSION, 2));
		setCommunity(XMLUtil.getAttribute(elem, ATT_COMMUNITY, "public"));
		setRetries(XMLUtil.getAttribute(elem, ATT_RETRIES, 2));
		setTimeout(XMLUtil.getAttribute(elem, ATT_TIMEOUT, 1500));
	}

	@Override
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		elem.setAttribute("classKey", SNMPAccount.class.getName());
		// Only host and community get a null guard here, while the numeric fields are always
		// written as their decimal text.
		elem.setAttribute(ATT_HOST, netAddress != null ? netAddress : "");
		elem.setAttribute(ATT_PORT, String.valueOf(port));
		elem.setAttribute(ATT_PROTOCOL, protocol);
		elem.setAttribute(ATT_VERSION, String.valueOf(version));
		elem.setAttribute(ATT_COMMUNITY, community != null ? community : "");
		elem.setAttribute(ATT_RETRIES, String.valueOf(retries));
		elem.setAttribute(ATT_TIMEOUT, String.valueOf(timeout));
		return elem;
	}

	@Override
	public String getType() {
		return TYPE_SNMP;
	}

	@Override
	public String getTypeForDisplay() {
		return "SNMP";
	}
}
