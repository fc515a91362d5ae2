/*
 * Holds the FTP connection timeout, which starts at 20000, and maps it to and from the
 * connectionTimeout attribute of a FtpConfiguration element.
 */
package zalmerio.config;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Controls FTP configuration
 */
public class FtpConfig implements XmlCofingFile {
	
	/* conf file tags and attributes */
	public static final String FTP_CONF_TAG = "FtpConfiguration";
	public static final String CONNECTION_TIMEOUT_ATT = "connectionTimeout";
	public static final long DEFAULT_TIMEOUT = 20000;
	
	/* ftp variables */
	public long connectionTimeout = DEFAULT_TIMEOUT;
	Logger log = Logger.getLogger(FtpConfig.class);

	/* (non-Javadoc)
	 * @see zalmerio.config.XmlCofingFile#setConfiguration(org.w3c.dom.Element)
	 */
	public void setConfiguration(Element elem) {
		NodeList list = elem.getElementsByTagName(FTP_CONF_TAG);
		// A missing section is not an error: the current timeout, initially DEFAULT_TIMEOUT, is
		// kept.
		if((list == null) || (list.getLength() <= 0)) {
			return;
		}
		Element cone = (Element)list.item(0);
		String time = cone.getAttribute(CONNECTION_TIMEOUT_ATT);
		try {
			// A missing or non-numeric attribute makes parseLong throw; the error is logged and
			// the earlier value stays.
			setConnectionTimeout(Long.parseLong(time));
		} catch (Exception e) {
			log.error("Couldnt parse time conneciton attribute - check general.xml file");
		}
	}

	/* (non-Javadoc)
	 * @see zalmerio.config.XmlCofingFile#getConfiguration(org.w3c.dom.Document)
	 */
	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(FTP_CONF_TAG);
		// Written as a plain decimal string so setConfiguration can parse it back.
		elem.setAttribute(CONNECTION_TIMEOUT_ATT,String.valueOf(getConnectionTimeout()));
		return elem;
	}

	/**
	 * @return the connectionTimeout
	 */
	public long getConnectionTimeout() {
		return connectionTimeout;
	}

	/**
	 * @param _timeout the connectionTimeout to set
	 */
	public void setConnectionTimeout(long _timeout) {
		this.connectionTimeout = _timeout;
	}
}
