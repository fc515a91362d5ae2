/*
 * Holds one switch, whether online monitoring runs, read from a fixed XML path. It also remembers
 * that file's modification time, so a caller can poll checkForUpdate and, on a change, pass the
 * reparsed root element to setConfiguration again.
 */
package zalmerio.logic.config;

import java.io.File;

import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.util.XMLUtil;

/**
 * The run settings of the logic module (file xpologic.xml under the logic folder): whether the
 * online monitoring runs. The file is read again when it changes.
 */
public class XpoLogicConf {

	public static final String xpoconfFile = Configuration.ZALMERIO_ROOT_PATH + "conf/logic/xpologic.xml";

	public static final String ONLINE_ELE = "Online";
	public static final String ACTIVE_ATT = "active";
	public static final String ONLINE_ATT = "online";

	protected boolean onlineActive = false;
	protected long lastModified = 0;

	/**
	 * Online is active when the root element's "online" attribute, or the "active" attribute of an
	 * Online element, is true.
	 */
	public void setConfiguration(Element elem) {
		// The time is taken before parsing, so later checks compare against the file as it was
		// when read. A null element still counts as read and turns online off.
		lastModified = new File(xpoconfFile).lastModified();
		if (elem == null) {
			onlineActive = false;
			return;
		}
		boolean active = XMLUtil.getAttribute(elem, ONLINE_ATT, false);
		Element online = XMLUtil.getFirstElementByTagName(elem, ONLINE_ELE);
		if (online != null) {
			// The Online element wins over the root: root online="true" with <Online
			// active="false"/> gives false. An Online element without active keeps the root's
			// value.
			active = XMLUtil.getAttribute(online, ACTIVE_ATT, active);
		}
		onlineActive = active;
	}

	/**
	 * @return true when the file changed since it was read
	 */
	public boolean checkForUpdate() {
		return new File(xpoconfFile).lastModified() != lastModified;
	}

	public boolean isOnlineActive() {
		return onlineActive;
	}

	public void setOnlineActive(boolean onlineActive) {
		this.onlineActive = onlineActive;
	}
}
