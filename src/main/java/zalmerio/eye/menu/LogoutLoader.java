/*
 * Supplies a fixed "Logout" tree node linking to security/auth/logoutAction.jsp, but only when a
 * user is given. With a null user it returns null, so no logout entry appears for anonymous
 * visitors.
 */
package zalmerio.eye.menu;

import omega.ui.models.tree.ODefaultMutableTreeNode;
import omega.ui.models.tree.OMutableTreeNode;

import org.w3c.dom.Element;

import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.site.UserEnvironment;

public class LogoutLoader implements MutableCreator{

    /**
     * @see zalmerio.eye.menu.MutableCreator#creatMutableNodeFromElement(org.w3c.dom.Element, zalmerio.eye.security.UserSecurity)
     */
    public OMutableTreeNode creatMutableNodeFromElement(Element elem, UserSecurity user){
        if (user == null)
            return null;

        return new ODefaultMutableTreeNode("Logout", "security/auth/logoutAction.jsp", "_", "3", "images/tree/helpopen.gif", "images/tree/helpopen.gif", "");
    }

    /**
     * @see zalmerio.eye.menu.MutableCreator creatMutableNodeFromElement(Element elem, UserSecurity user, UserEnvironment env)
     */
    @Override
    public OMutableTreeNode creatMutableNodeFromElement(Element elem, UserSecurity user, UserEnvironment env) {
        // The environment is dropped, so only the user decides whether the node exists.
        return creatMutableNodeFromElement(elem, user);
    }

}
