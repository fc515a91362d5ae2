/*
 * Supplies a fixed "Home" tree node linking to common/homeRedirect.jsp, with the home icon for
 * both images. The element, user and environment are not consulted, and a new node is built on
 * each call.
 */
package zalmerio.eye.menu;

import omega.ui.models.tree.ODefaultMutableTreeNode;
import omega.ui.models.tree.OMutableTreeNode;

import org.w3c.dom.Element;

import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.site.UserEnvironment;

public class HomeLoader implements MutableCreator{

    /**
     * @see zalmerio.eye.menu.MutableCreator#creatMutableNodeFromElement(org.w3c.dom.Element, zalmerio.eye.security.UserSecurity)
     */
    public OMutableTreeNode creatMutableNodeFromElement(Element elem, UserSecurity user){
        return new ODefaultMutableTreeNode("Home", "common/homeRedirect.jsp", "_", "4", "images/tree/home.gif", "images/tree/home.gif", "");
    }

    /**
     * @see zalmerio.eye.menu.MutableCreator creatMutableNodeFromElement(Element elem, UserSecurity user, UserEnvironment env)
     */
    @Override
    public OMutableTreeNode creatMutableNodeFromElement(Element elem, UserSecurity user, UserEnvironment env) {
        // The environment is dropped; both overloads give the same node.
        return creatMutableNodeFromElement(elem, user);
    }

}
