/*
 * Builds a menu group from an XML file at construction. It takes the root when that is the group
 * element, otherwise the first group element under it, and configures itself from that element.
 */
package zalmerio.eye.menu;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

/**
 * The top menu of an application component, read from the menu file of the component: the first
 * MenuGroup element of the file (or its root when the root is the group).
 */
public class ComponentMenu extends MenuGroup {

    protected String menuPath = null;

    /**
     * Loads the component menu from the given file; a null or unreadable path gives an empty menu.
     * @param menuPath
     */
    public ComponentMenu(String menuPath) {
        // The path is kept even when nothing loads; an empty string or a file with no group
        // element also leaves the menu empty.
        this.menuPath = menuPath;
        if (menuPath == null || menuPath.length() == 0) {
            return;
        }
        Document doc = XMLUtil.parseXML(menuPath);
        if (doc == null) {
            return;
        }
        Element root = doc.getDocumentElement();
        Element e = root.getTagName().equals(MENU_GROUP_TAG) ? root : XMLUtil.getFirstElementByTagName(root, MENU_GROUP_TAG);
        if (e != null) {
            setConfiguration(e, null);
        }
    }

    public String getMenuPath() {
        return menuPath;
    }
}
