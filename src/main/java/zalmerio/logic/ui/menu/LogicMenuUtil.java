/*
 * Builds the MenuData for each kind of node in the logic navigation tree: the page link with the
 * node id as a query parameter, the open and closed icons, slide menu id "0" and a popup key. The
 * popup key is a string of single-quoted, comma-separated arguments, a menu name and then the node
 * id, so a secured workspace with id 7 gets 'workspaceMenuSecured','7'. Workspace, session and
 * runtime nodes whose id is "0" get no popup key.
 */
package zalmerio.logic.ui.menu;

import zalmerio.eye.menu.MenuData;
import zalmerio.logic.transaction.data.TransactionParadigm;
import zalmerio.logic.ui.ctrl.DataSession;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;
import zalmerio.logic.ui.ctrl.Workspace;

public class LogicMenuUtil {
    


  /**
   * Icon paths are public and mutable, so changing one affects every MenuData built afterwards.
   * All four workspace icons share one image.
   */
  public static String imageWorkspaceRootClose = "images/tree/workspace.gif";
  public static String imageWorkspaceRootOpen = "images/tree/workspace.gif";
  public static String imageWorkspaceClose = "images/tree/workspace.gif";
  public static String imageWorkspaceOpen = "images/tree/workspace.gif";
  public static String imageProjectClose = "images/tree/project.gif";
  public static String imageProjectOpen = "images/tree/project.gif";
  public static String imageProjectRuntime = "images/tree/projectruntime.gif";

  public static MenuData getMenuDataForWorkspaceNode(Workspace node, boolean isSecured) {
    MenuData md = new MenuData();
    md.setLink("logic/admin/session/sessionsListView.jsp?workspaceId=" + node.getId());
    md.setImageClose(imageWorkspaceClose);
    md.setImageOpen(imageWorkspaceOpen);
    md.setSlideMenuId("0");
    if (!node.getId().equals("0")) {
      String popupKey = "workspaceMenu";
      // Secured users get a separate popup menu whose name is the base name plus "Secured".
      if (isSecured) {
        popupKey = popupKey + "Secured";
      }
      md.setPopupKey("'" + popupKey + "','" + node.getId() + "'");
    }
    return md;
  }

  public static MenuData getMenuDataForRootWorkspaceNode() {
    MenuData md = new MenuData();
    md.setLink("logic/admin/workspace/workspacesListView.jsp");
    md.setImageClose(imageWorkspaceRootClose);
    md.setImageOpen(imageWorkspaceRootOpen);
    md.setSlideMenuId("0");
    String popupKey = "rootWorkspaceMenu";
    // The root has no id, so its second popup argument is an empty quoted string.
    md.setPopupKey("'" + popupKey + "',''");

    return md;
  }


  public static MenuData getMenuDataForSessionNode(DataSession node, boolean isSecured) {
    MenuData md = new MenuData();
    md.setLink("logic/admin/session/sessionView.jsp?sessionId=" + node.getId());
    md.setImageClose(imageProjectClose);
    md.setImageOpen(imageProjectOpen);
    md.setSlideMenuId("0");
    if (!node.getId().equals("0")) {
      String popupKey = "sessionMenu";
      if (isSecured) {
        popupKey = popupKey + "Secured";
      }

      md.setPopupKey("'" + popupKey + "','" + node.getId() + "'");
    }
    return md;
  }



  public static MenuData getMenuDataForSessionRuntimeNode(DataSessionRuntime node) {
    MenuData md = new MenuData();
    md.setLink("logic/online/sessionViewAction.jsp?sessionRuntimeId=" + node.getId());
    md.setImageClose(imageProjectRuntime);
    md.setImageOpen(imageProjectRuntime);
    md.setSlideMenuId("0");
    // Runtime nodes use a single popup menu whatever the user's security.
    if (!node.getId().equals("0")) {
      md.setPopupKey("'sessionRuntimeMenu','" + node.getId() + "'");
    }
    return md;
  }


  public static MenuData getMenuDataForTransactionNode(TransactionParadigm node) {
    MenuData md = new MenuData();
    md.setLink("logic/online/TransView.jsp?tranId=" + node.getId());
    // Transaction nodes reuse the workspace root icons.
    md.setImageClose(imageWorkspaceRootClose);
    md.setImageOpen(imageWorkspaceRootOpen);
    md.setSlideMenuId("0");
    md.setPopupKey("'transactionMenu','" + node.getId() + "'");
    return md;
  }

  /**
   * Links to the transaction log view for one paradigm. Unlike getMenuDataForTransactionNode it
   * sets no popup key, so the node has no popup menu.
   */
  public static MenuData getOLAPMenuDataForTransactionNode(TransactionParadigm node) {
    MenuData md = new MenuData();
    md.setLink("logic/online/translogviewAction.jsp?transParadigmId=" + node.getId());
    md.setImageClose(imageWorkspaceRootClose);
    md.setImageOpen(imageWorkspaceRootOpen);
    md.setSlideMenuId("0");
    return md;
  }



  public static MenuData getMenuDataForRootTransactionNode() {
    MenuData md = new MenuData();
    md.setLink("logic/online/TransTypeView.jsp");
    md.setImageClose(imageWorkspaceRootClose);
    md.setImageOpen(imageWorkspaceRootOpen);
    md.setSlideMenuId("0");
    md.setPopupKey("'rootTRansactionMenu',''");
    return md;
  }



}
