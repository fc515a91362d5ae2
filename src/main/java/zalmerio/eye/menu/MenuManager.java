/*
 * Builds the menu tree model and the popup menus from one XML file. The shared instance from
 * getInstance loads both at construction. Each getTreeMenuModel call rebuilds everything through
 * loadAll with the given user and environment, replacing the model and the popup menus. loadPopups
 * parses the file a second time to read the popup section.
 */
package zalmerio.eye.menu;

import java.util.HashSet;
import java.util.Properties;

import omega.ui.models.tree.ODefaultMutableTreeNode;
import omega.ui.models.tree.ODefaultTreeModel;
import omega.ui.models.tree.OTreeModel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.Module;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.site.UserEnvironment;
import zalmerio.eye.util.XMLUtil;

public class MenuManager {
    
    private static MenuManager cur;
        
    private OMenuLoader keeper = null;
    private ODefaultTreeModel model = null;
    private Properties prop = null;
    private PopupMenues popupMenues = null;

    /**
     * The default file sits under the configured root path; this initializer runs before the
     * constructor, which may replace the value.
     */
    protected String filePath = Configuration.ZALMERIO_ROOT_PATH+"conf/menus/tree.xml";    
    
    /**
     * loadAll hands this set to each new OMenuLoader, so it must be set before a getTreeMenuModel
     * call to take effect; the shared instance's first load runs while it is still null.
     */
    private HashSet nodeIds = null;

    private MenuManager() {
        loadAll(null);
    }

    /**
     * Loads only the popup menus; the tree model stays null until a getTreeMenuModel call.
     */
    public MenuManager(String filePath) {
        if (filePath != null && filePath.length() > 0) {
            this.filePath = filePath;
        }
        
        loadPopups(null, null);
    }


    private void loadAll(UserSecurity user) {
        loadAll(user, null);
    }

    private void loadAll(UserSecurity user, UserEnvironment env) {
        prop = new Properties();
        prop.setProperty("tree.root.file", filePath);
        keeper = new OMenuLoader(prop);
        keeper.setNodeIds(nodeIds);
        // This placeholder root reaches the loader through the model; the model that load returns
        // then replaces the field.
        ODefaultMutableTreeNode root = new ODefaultMutableTreeNode("_", "_", "_", "_", "_", "_", "");
        model = new ODefaultTreeModel(root);
        keeper.setModel(model);
        model = (ODefaultTreeModel) keeper.load(user, env);   
        loadPopups(user, env);
    }
    
    protected void loadPopups(UserSecurity user, UserEnvironment env) {
        // A fresh, unconfigured PopupMenues is kept when the file cannot be parsed or has no popup
        // section.
        popupMenues = new PopupMenues();
        Document doc = XMLUtil.parseXML(filePath);
        if (doc != null) {
            Element e = XMLUtil.getElementByTagName(doc.getDocumentElement(), PopupMenues.POPUP_MENUES_TAG);
            if (e != null) {
                popupMenues.setConfiguration(e, user, env);
            }
        }
    }    

    public synchronized static MenuManager getInstance() {
        if (cur == null) {
            cur = new MenuManager();
        }
        return cur;
    }

    public synchronized OTreeModel getTreeMenuModel() {
        // Rebuilds from the file on every call, without a user.
        loadAll(null);
        return model;
    }

    public synchronized OTreeModel getTreeMenuModel(UserSecurity user) {
        loadAll(user);
        return model;
    }

    public synchronized OTreeModel getTreeMenuModel(UserSecurity user, UserEnvironment env) {
        loadAll(user, env);
        return model;
    }

    public boolean addModuleToMenu(Module mod, Module parent) {
        return true;
    }

    public boolean updateModuleInMenu(Module mod, Module parent) {
        return true;
    }

    public boolean addLogToMenu(LogBrowsingManager lbm, Module parent) {
        return true;
    }

    public boolean removeLogFromMenu(LogBrowsingManager lbm, Module parent) {
        return true;
    }

    public boolean removeLogFromMenu(String lbmid, Module parent) {
        return true;
    }

    public boolean removeModuleFromMenu(Module mod, Module parent) {
        return true;
    }

    public PopupMenues getPopupMenues() {
        return popupMenues;
    }


    /**
     * @return the nodeIds
     */
    public HashSet getNodeIds() {
        return nodeIds;
    }

    /**
     * @param nodeIds the nodeIds to set
     */
    public void setNodeIds(HashSet nodeIds) {
        this.nodeIds = nodeIds;
    }
    
}
