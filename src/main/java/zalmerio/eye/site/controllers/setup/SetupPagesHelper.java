/*
 * Loads a menu group describing log definitions from an XML file under the configured root path.
 * It takes the first LogsDefinition element in the document and builds a MenuGroup, configured for
 * the given user, from that element's first menu-group child.
 */
package zalmerio.eye.site.controllers.setup;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.Configuration;
import zalmerio.eye.menu.MenuGroup;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.util.XMLUtil;

public class SetupPagesHelper {
	static Logger log = Logger.getLogger(SetupPagesHelper.class);

	public static final String LOGS_DEFINITION_ELE = "LogsDefinition";

	public static MenuGroup loadLogsDefinitionMemebers(String file, UserSecurity user) {
		MenuGroup result=null;
		
		try {
			// The file argument is appended to the root path with no separator added, so it must
			// carry any leading separator itself.
			Document doc = XMLUtil.parseXML(Configuration.ZALMERIO_ROOT_PATH + file);
			NodeList nl = doc.getElementsByTagName(LOGS_DEFINITION_ELE);
			// item(0) is null when the document has no LogsDefinition element, and the null check
			// then leaves the result null.
			Element elem = (Element) nl.item(0);
			if (elem != null) {
				Element ie = XMLUtil.getFirstElementByTagName(elem, MenuGroup.MENU_GROUP_TAG);
				if (ie != null) {					
					result = new MenuGroup();
					result.setConfiguration(ie,user);
				}
			}

		} catch (Exception e) {
			// Parse and configuration errors are logged and swallowed, so callers get null instead
			// of an exception.
			log.error("Failed to load LogsDefinitionMemebers from " + file, e);
		}
		return result;		
	}
}
