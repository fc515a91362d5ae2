/*
 * Builds a "Snapshots" tree node listing the snapshots that SnapshotManager returns for the user's
 * context, each as a child with its name, id and description. When there are no snapshots it
 * returns null, so the caller gets no node at all rather than an empty root.
 */
package zalmerio.eye.menu;

import omega.ui.models.tree.ODefaultMutableTreeNode;
import omega.ui.models.tree.OMutableTreeNode;

import org.w3c.dom.Element;

import zalmerio.eye.ZalmerioNode;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.UserEnvironment;
import zalmerio.eye.snapshot.Snapshot;
import zalmerio.eye.snapshot.SnapshotManager;

public class SnapshotMenuLoader
    implements MutableCreator {

  public OMutableTreeNode creatMutableNodeFromElement(Element elem, UserSecurity user) {
    return creatMutableNodeFromElement(elem, user, null);
  }

  public OMutableTreeNode creatMutableNodeFromElement(Element elem, UserSecurity user, UserEnvironment env) {
    UserContext userContext;
    // Uses the environment's context when there is one; otherwise a new UserContext is created
    // that carries only the user.
    if (env != null) {
      userContext = env.getUserContext();
    }
    else {
      userContext = new UserContext();
      userContext.setUser(user);
    }

    SnapshotManager smgr = SnapshotManager.getInstance();

    Snapshot[] nodes = smgr.getSnapshots(userContext);
    // Returns null both for a null result and for an empty array.
    if (nodes == null || nodes.length == 0) {
      return null;
    }
    MenuData md = MenuUtil.getMenuDataForRootSnapshotNode();
    ODefaultMutableTreeNode mnode = new ODefaultMutableTreeNode("Snapshots", md.getLink(), md.getSlideMenuId(), "rootSnapshot", md.getImageOpen(), md.getImageClose(), md.getPopupKey());

    for (int i = 0; i < nodes.length; i++) {
      ODefaultMutableTreeNode n = createFromXplgNode(nodes[i]);
      mnode.add(n);
    }

    return mnode;
  }

  /**
   * Each Snapshot is passed in as a ZalmerioNode. Its MenuData comes from MenuUtil, and the child
   * node has an empty slide menu id and the snapshot's id and description.
   */
  protected ODefaultMutableTreeNode createFromXplgNode(ZalmerioNode node) {
    ODefaultMutableTreeNode mnode = null;
    MenuData md = MenuUtil.getMenuDataForSnapshotNode(node);
    String link = null;
    String imageOpen = null;
    String imageClose = null;

    link = md.getLink();
    imageOpen = md.getImageOpen();
    imageClose = md.getImageClose();

    mnode = new ODefaultMutableTreeNode(node.getName(), link, "", node.getId(), imageOpen, imageClose, md.getPopupKey());
    mnode.setDescription(node.getDescription());
    return mnode;
  }
}
