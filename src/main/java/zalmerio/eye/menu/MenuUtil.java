/*
 * Builds the MenuData for each kind of tree node: a link to the node's page, open and closed
 * icons, slide menu id "0" and, for most, a popup key. The popup key is a string of single-quoted,
 * comma-separated arguments: a menu name, then the node id and sometimes a flag. The menu name
 * takes a "root" or "Secured" variant where the node calls for it. Icon paths live in mutable
 * static fields that every factory reads at call time, so reloadImageSettings changes the icons of
 * all MenuData built afterwards.
 */
package zalmerio.eye.menu;

import java.util.HashSet;
import java.util.Properties;

import zalmerio.config.Configuration;
import zalmerio.eye.ModuleFilterMember;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.ZalmerioNode;
import zalmerio.eye.cloud.XplgNode;
import zalmerio.eye.site.UserSearch;

public class MenuUtil {
    /**
     * These defaults stand until reloadImageSettings replaces some of them from the UI properties.
     */
    public static String imageFolderOpen = "images/tree/moduleopen.gif";
    public static String imageFolderClose = "images/tree/moduleclosed.gif";
    public static String imageDoc = "images/tree/logicon.gif";
    public static String imageMergeDoc = "images/tree/mergelogicon.gif";

    public static String imageCloudOpen = "images/tree/cloudopen.gif";
    public static String imageCloudClose = "images/tree/cloudclosed.gif";
    public static String imageCloudRootOpen = "images/tree/cloudrootopen.gif";
    public static String imageCloudRootClose = "images/tree/cloudrootclosed.gif";
    
    public static String imageSearchRootClose = "images/tree/searchresult.gif";
    public static String imageSearchRootOpen = "images/tree/searchresult.gif";    

    
    public static String imageFilterClose = "images/tree/filter.gif";
    public static String imageFilterOpen = "images/tree/filter.gif";

    public static String imageVerifierOpen = "images/tree/verifieropen.gif";
    public static String imageVerifierClose = "images/tree/verifierclosed.gif";

    public static String imageSnapshotOpen = "images/tree/app.gif";    
    
    public static String imageFolderCloseWidth = "12";
    public static String imageFolderCloseHeight = "11";

    public static String imageFolderOpenWidth = "13";
    public static String imageFolderOpenHeight = "11";
    
    public static String imageDocWidth = "8";
    public static String imageDocHeight = "9";
    
    public MenuUtil() {
    }

    public static MenuData getMenuDataForModule(ModuleMember member, boolean isSecured) {
        // Delegates with isStorage false.
        return getMenuDataForModule(member, isSecured, false);
    }

    public static MenuData getMenuDataForModule(ModuleMember member, boolean isSecured, boolean isStorage) {
        MenuData md = new MenuData();
        md.setImageClose(MenuUtil.imageFolderClose);
        md.setImageOpen(MenuUtil.imageFolderOpen);

        md.setSlideMenuId("0");

        String popupKey = "moduleMenu";

        // Members whose id is among the site's root ids use the root module menu.
        HashSet roots = SiteManagment.getInstance().getRootsIds();
        if (roots.contains(member.getId())) {
            popupKey = "rootModuleMenu";
        }

        if (isSecured) {
            popupKey += "Secured";
        }
        
        String memberId = member.getId();

        // A root member "m1" with isSecured true gives "'rootModuleMenuSecured','m1'"; a plain
        // unsecured member "m2" gives "'moduleMenu','m2'".
        md.setPopupKey("'" + popupKey + "','" + memberId + "'");

        // Module nodes get no link, and in this class only they get this extra data.
        md.setExtData("openItem");
        return md;
    }

    public static MenuData getMenuDataForLog(ModuleMember member, boolean isSecured) {
        return getMenuDataForLog(member, isSecured, false);
    }

    public static MenuData getMenuDataForLog(ModuleMember member, boolean isSecured, boolean isStorage) {
        MenuData md = new MenuData();
        
        String memberId = member.getId();

        md.setLink("loggers/logviewAction.jsp?logid=" + memberId);
        // Merge logs get the merge icon; any other type, or none, gets the plain log icon.
        if (member.getLogType() != null && member.getLogType().equals("MergeLog")) {
            md.setImageClose(MenuUtil.imageMergeDoc);
            md.setImageOpen(MenuUtil.imageMergeDoc);
        } else {
            md.setImageClose(MenuUtil.imageDoc);
            md.setImageOpen(MenuUtil.imageDoc);
        }
        

        md.setSlideMenuId("0");

        String noCollection = "";
        // The third popup argument is "noCollection" when the log type is null or "MergeLog", and
        // empty otherwise. A secured merge log "L7" gives "'logMenuSecured','L7','noCollection'",
        // while an unsecured typed non-merge log gives "'logMenu','L7',''".
        if (member.getLogType() == null || member.getLogType().equals("MergeLog")) {
            noCollection = "noCollection";
        }
        
        md.setPopupKey("'logMenu" + (isSecured ? "Secured" : "") + "','" + memberId + "','" + noCollection + "'");
        
        
        return md;
    }

    /**
     * Special (derrivetive) menu data for filter tree menu.
     */
    public static MenuData getMenuDataForFilter(String logId, ModuleFilterMember mfm) {
        MenuData md = new MenuData();
        // Opens the log view with this filter's id applied; the popup is always the plain log menu
        // of the log, never the secured one.
        md.setLink("loggers/logview.jsp?logid=" + logId + "&filters=" + mfm.getFilterId());
        md.setImageClose(MenuUtil.imageFilterClose);
        md.setImageOpen(MenuUtil.imageFilterOpen);

        md.setSlideMenuId("0");

        md.setPopupKey("'logMenu','" + logId + "'");
        return md;
    }

    public static MenuData getMenuDataForModFilter(String logId) {
        MenuData md = new MenuData();
        // Same as the filter form but with an empty filters parameter, so the view opens with no
        // filter id.
        md.setLink("loggers/logview.jsp?logid=" + logId + "&filters=");
        md.setImageClose(MenuUtil.imageFilterClose);
        md.setImageOpen(MenuUtil.imageFilterOpen);

        md.setSlideMenuId("0");

        md.setPopupKey("'logMenu','" + logId + "'");
        return md;
    }

    public static MenuData getMenuDataForVerifier(ZalmerioNode node, boolean isSecured) {
        MenuData md = new MenuData();
        md.setLink("monitor/monitorsView.jsp?MONITOR_ID=" + node.getId());
        md.setImageClose(MenuUtil.imageVerifierClose);
        md.setImageOpen(MenuUtil.imageVerifierOpen);

        md.setSlideMenuId("0");
        
        String popupKey = "verifierMenu";

        // The verifier whose id is exactly "rootVerifier" uses the root menu; the Secured suffix
        // is added after that choice, as for modules.
        if (node.getId().equals("rootVerifier")) {
            popupKey = "rootVerifierMenu";
        }
        
        if (isSecured) {
            popupKey += "Secured";
        }

        md.setPopupKey("'" + popupKey + "','" + node.getId() + "'");
        
        return md;
    }

    public static MenuData getMenuDataForCloudNode(XplgNode node) {
        MenuData md = new MenuData();
        md.setLink("cloud/cloudAction.jsp?NODE_ID=" + node.getId());
        md.setImageClose(MenuUtil.imageCloudClose);
        md.setImageOpen(MenuUtil.imageCloudOpen);

        md.setSlideMenuId("0");

        md.setPopupKey("'cloudMenu','" + node.getId() + "'");

        return md;
    }

    public static MenuData getMenuDataForRootCloudNode() {
        MenuData md = new MenuData();
        md.setLink("cloud/cloud.jsp");
        md.setImageClose(MenuUtil.imageCloudRootClose);
        md.setImageOpen(MenuUtil.imageCloudRootOpen);

        md.setSlideMenuId("0");

        // The root cloud node has no id, so its second popup argument is empty.
        md.setPopupKey("'rootCloudMenu',''");

        return md;
    }
    
    public static MenuData getMenuDataForSnapshotNode(ZalmerioNode node) {
        MenuData md = new MenuData();
        md.setLink("snapshot/snapshotView.jsp?SNAPSHOT_ID=" + node.getId());
        md.setImageClose(MenuUtil.imageSnapshotOpen);
        md.setImageOpen(MenuUtil.imageSnapshotOpen);

        md.setSlideMenuId("0");

        md.setPopupKey("'snapshotMenu','" + node.getId() + "'");
        
        // The tooltip is set only for a non-empty description; otherwise MenuData keeps whatever
        // default it has.
        if (node.getDescription() != null && node.getDescription().length() > 0) {
            md.setTooltip(node.getDescription());
        }

        return md;
    }
    
    public static MenuData getMenuDataForRootSnapshotNode() {
        MenuData md = new MenuData();
        // The snapshot root gets an empty link and, unlike the other factories, no popup key.
        md.setLink("");
        md.setImageClose(MenuUtil.imageSnapshotOpen);
        md.setImageOpen(MenuUtil.imageSnapshotOpen);

        md.setSlideMenuId("0");

        return md;
    }    
    
    public static MenuData getMenuDataForSearchNode(UserSearch node) {
        MenuData md = new MenuData();
        md.setLink("search/search.jsp?SEARCH_ID=" + node.getId());
        md.setImageClose(MenuUtil.imageSearchRootClose);
        md.setImageOpen(MenuUtil.imageSearchRootOpen);

        md.setSlideMenuId("0");

        // Each search node opens search.jsp with its own id; the root search node uses the same
        // page without an id and the "rootSearchMenu" key with an empty second argument.
        md.setPopupKey("'searchMenu','" + node.getId() + "'");
        
        return md;
    }
    
    public static MenuData getMenuDataForRootSearchNode() {
        MenuData md = new MenuData();
        md.setLink("search/search.jsp");
        md.setImageClose(MenuUtil.imageSearchRootClose);
        md.setImageOpen(MenuUtil.imageSearchRootOpen);

        md.setSlideMenuId("0");

        md.setPopupKey("'rootSearchMenu',''");
        
        return md;
    }    
    

    public static void reloadImageSettings() {
        // Replaces seven icon paths. Properties.getProperty returns null for a missing key, so an
        // absent key leaves that field null. The merge, filter, verifier, search and snapshot
        // icons and the size strings keep their defaults.
        Properties prop = Configuration.getInstance().getUIData();

        MenuUtil.imageFolderOpen = prop.getProperty("tree.module.open.image");
        MenuUtil.imageFolderClose = prop.getProperty("tree.module.close.image");
        MenuUtil.imageCloudOpen = prop.getProperty("tree.cloud.open.image");
        MenuUtil.imageCloudClose = prop.getProperty("tree.cloud.close.image");
        MenuUtil.imageCloudRootClose = prop.getProperty("tree.cloudroot.close.image");
        MenuUtil.imageCloudRootOpen = prop.getProperty("tree.cloudroot.open.image");
        MenuUtil.imageDoc = prop.getProperty("tree.log.image");
    }
}
