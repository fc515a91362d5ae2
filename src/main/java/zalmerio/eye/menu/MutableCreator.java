package zalmerio.eye.menu;

import omega.ui.models.tree.OMutableTreeNode;

import org.w3c.dom.Element;

import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.site.UserEnvironment;

/**
 * 
 * MutableCreator
 *
 * A loader named by a menu tree element that creates the tree node (and its children) of that element
 * 
 * 
 */
public interface MutableCreator
{
	/**
	 * Creates the tree node of the given menu element for the given user
	 * 
	 * @param elem
	 * @param user
	 * @return
	 */
	public OMutableTreeNode creatMutableNodeFromElement(Element elem, UserSecurity user);
	
	/**
	 * Creates the tree node of the given menu element for the given user and user environment
	 * 
	 * @param elem
	 * @param user
	 * @param env
	 * @return
	 */
	public OMutableTreeNode creatMutableNodeFromElement(Element elem, UserSecurity user, UserEnvironment env);
}
