/*
 * Loads quick-menu groups from an XML file (by default under Configuration.ZALMERIO_ROOT_PATH),
 * keeping only the groups that are non-empty and allowed in the current license mode. It also
 * indexes each kept group and every item nested in it by id. load must run before getRoot and
 * getMenuItemById return anything.
 */
package zalmerio.eye.menu;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.Configuration;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.security.ZalmerioLicenseManager;
import zalmerio.eye.util.XMLUtil;

public class QuickMenuManager {
  
  public final String         QUICK_MENUS_TAG = "QuickMenus";
  protected String            filePath        = Configuration.ZALMERIO_ROOT_PATH + "conf/menus/quickMenus.xml";
  
  List                        menuGroups;
  
  HashMap                     menuItemsMap    = new HashMap();
  
  /**
   * Set to true only after a load completes; a later failed load does not reset it.
   */
  private boolean             loaded          = false;
  
  public MenuItem getMenuItemById(String id) {
    return (MenuItem) menuItemsMap.get(id);
  }
  
  public void load(UserSecurity user) {
    load(filePath, user);
  }
  
  public void load(String file, UserSecurity user) {
    // The map is reset before parsing, so a failed load leaves an empty index while menuGroups
    // keeps its earlier value.
    menuItemsMap = new HashMap();
    try {
      Document doc = XMLUtil.parseXML(file);
      NodeList nl = doc.getElementsByTagName(QUICK_MENUS_TAG);
      // Only the first QuickMenus element is used; without one the method returns with loaded
      // unchanged.
      Element elem = (Element) nl.item(0);
      if (elem == null) {
        return;
      }
      menuGroups = new LinkedList();
      List ilist = XMLUtil.getChildsElementsByTagName(elem, MenuGroup.MENU_GROUP_TAG);
      Element ie = null;
      MenuGroup ig = null;
      for (int i = 0; i < ilist.size(); i++) {
        ie = (Element) ilist.get(i);
        ig = new MenuGroup();
        ig.setConfiguration(ie, user);
        if (ig.items.size() > 0) {//  to not show empty menu !
          // In demo mode a group marked disable-in-demo is neither listed nor indexed.
          if (!ZalmerioLicenseManager.getInstance().isDemo() || !ig.isDisableInDemo()) {//  hide if IsDisableInDemo for demo version of zalmeRio
            menuGroups.add(ig);
            updateHashMap(ig);
          }
        }
      }
      loaded = true;
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  /**
   * The root is the first kept group only; the other groups can be reached only through
   * getMenuItemById.
   */
  public MenuItem getRoot() {
    if (menuGroups == null || menuGroups.size() < 1) {
      return null;
    }
    
    return (MenuGroup) menuGroups.get(0);
  }
  
  /**
   * Recurses through nested groups; when ids repeat, the item put last wins, and a null id becomes
   * a null key.
   */
  private void updateHashMap(MenuGroup menuGroup) {
    if (menuGroup == null) {
      return;
    }
    
    menuItemsMap.put(menuGroup.id, menuGroup);
    MenuItem[] items = menuGroup.getItems();
    
    for (int i = 0; i < items.length; i++) {
      MenuItem item = items[i];
      menuItemsMap.put(item.id, item);
      if (item instanceof MenuGroup) {
        updateHashMap((MenuGroup) item);
      }
    }
  }
  
  public boolean isLoaded() {
    return loaded;
  }
  
}
