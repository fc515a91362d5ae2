/*
 * Builds an "Enterprise" tree node for the left menu, with one child per cloud node returned by
 * the cloud manager, sorted by name. The three-argument creator first works out a user context. It
 * returns null when a known user lacks the "enterprise" permission or when there are no cloud
 * nodes. Otherwise it fills the root from the root cloud menu data. Each child takes its link,
 * images and popup key from the node's own menu data, or from MenuUtil defaults when it has none.
 */
package zalmerio.eye.menu;

import omega.ui.models.tree.ODefaultMutableTreeNode;
import omega.ui.models.tree.OMutableTreeNode;

import org.w3c.dom.Element;

import zalmerio.eye.SiteManagment;
import zalmerio.eye.cloud.CloudMgr;
import zalmerio.eye.cloud.CloudUtil;
import zalmerio.eye.cloud.XplgNode;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.UserEnvironment;

public class CloudMenuLoader implements MutableCreator{

    /**
     * @see zalmerio.eye.menu.MutableCreator creatMutableNodeFromElement(Element elem, UserSecurity user, UserEnvironment env)
     */
    public OMutableTreeNode creatMutableNodeFromElement(Element elem, UserSecurity user, UserEnvironment env){
        // Without an environment, a fresh context holding only the passed user is built, so the
        // permission check and the node lookup still get a context.
        UserContext userContext;
        if (env != null){
            userContext = env.getUserContext();
        } else{
            userContext = new UserContext();
            userContext.setUser(user);
        }
        // A null context or null user skips this check, so only a known user without "enterprise"
        // is turned away here.
        if (userContext != null && userContext.getUser() != null && !userContext.getUser().isHavePermission("enterprise")){
            return null;
        }
        CloudMgr mgr = SiteManagment.getInstance().getCloudMgr();
        XplgNode[] nodes = mgr.getAllXplgNodes(userContext);
        // Returning null rather than an empty "Enterprise" node means the menu gets no entry at
        // all when no cloud nodes exist.
        if (nodes == null || nodes.length == 0){
            return null;
        }

        MenuData md = MenuUtil.getMenuDataForRootCloudNode();
        ODefaultMutableTreeNode mnode = new ODefaultMutableTreeNode("Enterprise",md.getLink(),md.getSlideMenuId(),"rootEnterprise",md.getImageOpen(),md.getImageClose(),md.getPopupKey());
        
        // Sorting happens before the children are added, so they appear in name order under the
        // root.
        nodes = CloudUtil.sortArrayByName(nodes);
        for (int i = 0; i < nodes.length; i++){
            ODefaultMutableTreeNode n = createFromXplgNode(nodes[i]);
            mnode.add(n);
        }

        return mnode;
    }

    /**
     * @see zalmerio.eye.menu.MutableCreator#creatMutableNodeFromElement(org.w3c.dom.Element, zalmerio.eye.security.UserSecurity)
     */
    @Override
    public OMutableTreeNode creatMutableNodeFromElement(Element elem, UserSecurity user) {
        // Passing a null environment makes the other overload build a context from the user alone.
        return creatMutableNodeFromElement(elem, user, null);
    }

    /**
     * Creates left menu mutable node for specified xplog node
     * @param node
     * @return created node
     */
    protected ODefaultMutableTreeNode createFromXplgNode(XplgNode node){
        ODefaultMutableTreeNode mnode = null;

        MenuData md = node.getMenuData();
        String link = null;
        String imageOpen = null;
        String imageClose = null;

        // Nodes without their own menu data fall back to defaults derived from the node.
        if (md == null){
            md = MenuUtil.getMenuDataForCloudNode(node);
        }

        link = md.getLink();
        imageOpen =  md.getImageOpen();
        imageClose = md.getImageClose();

        // The child gets an empty slide menu id and uses the cloud node id as its tree id.
        mnode = new ODefaultMutableTreeNode(node.getName(), link, "", node.getId(), imageOpen, imageClose, md.getPopupKey());
        return mnode;
    }

}
