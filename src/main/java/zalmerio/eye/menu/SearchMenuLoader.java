/*
 * Builds a "Search History" tree node whose children are the saved searches of the user's
 * environment. The root's link, images and popup key come from MenuUtil. Without an environment
 * the root is returned with no children.
 */
package zalmerio.eye.menu;

import omega.ui.models.tree.ODefaultMutableTreeNode;
import omega.ui.models.tree.OMutableTreeNode;

import org.w3c.dom.Element;

import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.site.UserEnvironment;
import zalmerio.eye.site.UserSearch;
import zalmerio.eye.site.UserSearches;

public class SearchMenuLoader
    implements MutableCreator {

  public OMutableTreeNode creatMutableNodeFromElement(Element elem, UserSecurity user) {
    return creatMutableNodeFromElement(elem, user, null);
  }

  /**
   * The root node's id is "rootSearchResults"; elem and user are not read here.
   */
  public OMutableTreeNode creatMutableNodeFromElement(Element elem, UserSecurity user, UserEnvironment env) {
    MenuData md = MenuUtil.getMenuDataForRootSearchNode();
    ODefaultMutableTreeNode mnode = new ODefaultMutableTreeNode("Search History", md.getLink(), md.getSlideMenuId(), "rootSearchResults", md.getImageOpen(), md.getImageClose(), md.getPopupKey());

    if (env != null) {
      UserSearches searches = env.getUserSearches();
      // Each saved search becomes one child node, in the order returned by getAllUserSearches.
      UserSearch[] nodes = searches.getAllUserSearches();
      for (int i = 0; i < nodes.length; i++) {
        ODefaultMutableTreeNode n = createFromUserSearch(nodes[i]);
        mnode.add(n);
      }
      return mnode;
    }
    else {
      return mnode;
    }
  }

  /**
   * Uses the MenuData stored on the search when there is one, and otherwise MenuUtil's default for
   * search nodes. The child node gets an empty slide menu id and uses the search id as its node
   * id.
   */
  protected ODefaultMutableTreeNode createFromUserSearch(UserSearch node) {
    ODefaultMutableTreeNode mnode = null;
    MenuData md = node.getMenuData();
    String link = null;
    String imageOpen = null;
    String imageClose = null;

    if (md == null) {
      md = MenuUtil.getMenuDataForSearchNode(node);
    }

    link = md.getLink();
    imageOpen = md.getImageOpen();
    imageClose = md.getImageClose();

    mnode = new ODefaultMutableTreeNode(node.getName(), link, "", node.getId(), imageOpen, imageClose, md.getPopupKey());
    return mnode;
  }
}
