/*
 * Builds a named popup menu from an XML element and writes it back out as XML. It keeps only the
 * items that pass the license, build-type, visibility and permission checks. setConfiguration
 * reads the id and width attributes and sends each child element through addConfigurationItem,
 * which filters every configured item. addItem, getItem and removeItem then edit the same items
 * list by item id. mergePopup works on a clone of this menu whose items are each cloned, and
 * combines item arrays recursively, descending into groups whose ids match.
 */
package zalmerio.eye.menu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.SiteManagment;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.security.ZalmerioLicenseManager;
import zalmerio.eye.site.UserEnvironment;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

public class PopupMenu implements Cloneable {
  public static String POPUP_MENU_TAG = "PopupMenu";
  public static String ID_ATT         = "id";
  public static String MENU_WIDTH_ATT = "menuWidth";
  
  /**
   * Holds MenuItem objects in display order; getItems returns this live list, so changes a caller
   * makes to it change the menu.
   */
  protected ArrayList items     = new ArrayList();
  protected String    popupId   = "";
  /**
   * -1 is kept when the attribute is absent, and getConfiguration then writes it out as "-1".
   */
  protected int       menuWidth = -1;
  
  public List getItems() {
    return items;
  }
  
  public String getPopupId() {
    return popupId;
  }
  
  public int getMenuWidth() {
    return menuWidth;
  }
  
  /**
   * Only the id and the width are replaced; items already in the list are kept, so each call
   * appends to them.
   */
  public void setConfiguration(Element e, UserSecurity user, UserEnvironment env) {
    popupId = XMLUtil.getAttribute(e, ID_ATT, "");
    menuWidth = XMLUtil.getAttribute(e, MENU_WIDTH_ATT, -1);
    
    List list = XMLUtil.getChildsElements(e);
    
    for (int i = 0; i < list.size(); i++) {
      Element elem = (Element) list.get(i);
      MenuItem item = null;
      // A MenuGroup element is added as a single item, with its children staying nested inside it.
      if (elem.getTagName().equals(MenuGroup.MENU_GROUP_TAG)) {
        MenuGroup group = new MenuGroup();
        group.setConfiguration(elem, user, env);
        item = group;
        addConfigurationItem(item, user);
      } else if (elem.getTagName().equals(MenuItem.MENU_ITEM_TAG)) {
        item = new MenuItem();
        
        // classKey names a MenuItem subclass for Configurator; if no instance comes back, the
        // plain MenuItem created above is used.
        String classKey = elem.getAttribute("classKey");
        if (classKey != null && classKey.length() > 0) {
          MenuItem newItem = (MenuItem) Configurator.createInstance(classKey);
          if (newItem != null) {
            item = newItem;
          }
        }
        
        item.setConfiguration(elem, user, env);
        
        // A group created through classKey is flattened: each of its children goes through the
        // filter on its own, and the group itself is not added.
        if (item instanceof MenuGroup) {
          MenuGroup group = (MenuGroup) item;
          MenuItem[] items = group.getItems();
          if (items != null) {
            for (int j = 0; j < items.length; j++) {
              MenuItem menuItem = items[j];
              addConfigurationItem(menuItem, user);
            }
          }
        } else {
          addConfigurationItem(item, user);
        }
      }
    }
  }
  
  protected void addConfigurationItem(MenuItem item, UserSecurity user) {
    if (item != null) {
      // Bit 1 is always set and bit 2 is added only when a user is given, so the mask is 1 without
      // a user and 3 with one; isComponentVisible decides from this mask.
      long mask = 1;
      mask |= user == null ? 0 : 2;
      if (item.componentVerify != null) {//  check component license
        if (!SiteManagment.getInstance().getZalmerioManagment().isComponentLicenseValid(item.componentVerify)) {
          // An item whose component license is invalid is dropped, except in demo mode when the
          // item is marked disable-in-demo, in which case it goes on to the next checks.
          if (!ZalmerioLicenseManager.getInstance().isDemo() || !item.isDisableInDemo()) {
            return;
          }
        }
      }
      if (item.buildType != null) {
        if (!SiteManagment.getInstance().isUsingBuildType(item.buildType)) {
          return;
        }
      }
      if (item.isComponentVisible(mask)) {
        // With a null user the permission check is skipped, so only the license, build type and
        // visibility filter the item.
        if (user == null || user.isHavePermission(item.getActionId())) {
          items.add(item);
        }
      }
    }
  }
  
  public Element getConfiguration(Document doc) {
    Element elem = doc.createElement(POPUP_MENU_TAG);
    elem.setAttribute(ID_ATT, popupId);
    elem.setAttribute(MENU_WIDTH_ATT, String.valueOf(menuWidth));
    // Items whose getConfiguration returns null are left out of the output element.
    for (int i = 0; i < items.size(); i++) {
      MenuItem item = (MenuItem) items.get(i);
      Element e = item.getConfiguration(doc);
      if (e != null) {
        elem.appendChild(e);
      }
    }
    return elem;
  }
  
  /**
   * The first item with the same non-null id is replaced at its position; an item with a null id
   * never matches and is always appended.
   */
  public void addItem(MenuItem item) {
    for (int i = 0; i < items.size(); i++) {
      MenuItem obj = (MenuItem) items.get(i);
      if (obj.id != null && item.id != null) {
        if (obj.id.equals(item.id)) {
          items.set(i, item);
          return;
        }
      }
    }
    
    items.add(item);
  }
  
  public MenuItem getItem(String itemId) {
    if (itemId == null) {
      return null;
    }
    
    for (int i = 0; i < items.size(); i++) {
      MenuItem obj = (MenuItem) items.get(i);
      if (obj.id != null && obj.id.equals(itemId)) {
        return obj;
      }
    }
    
    return null;
  }
  
  public void removeItem(String itemId) {
    if (itemId == null) {
      return;
    }
    
    for (int i = 0; i < items.size(); i++) {
      MenuItem obj = (MenuItem) items.get(i);
      if (obj.id != null && obj.id.equals(itemId)) {
        items.remove(i);
        return;
      }
    }
  }
  
  /**
   * Returns null when cloning fails; with a null popup the result is an unchanged clone.
   */
  public PopupMenu mergePopup(PopupMenu popup, boolean override, boolean addSep) {
    PopupMenu result = (PopupMenu) clone();
    if (result == null) {
      return null;
    }
    
    if (popup != null) {
      // The lists are turned into arrays for the array merge, and the result is wrapped in a new
      // ArrayList.
      result.items = new ArrayList(Arrays.asList(mergePopup((MenuItem[]) result.items.toArray(new MenuItem[result.items.size()]),
          (MenuItem[]) popup.items.toArray(new MenuItem[popup.items.size()]), override, addSep)));
    }
    
    return result;
  }
  
  /**
   * Source items keep their order, and target items with new ids are appended after them, preceded
   * by one separator when addSep is set. Example: source [a,b] and target [b,c] with addSep give
   * [a,b,-,c]; with override, target b also replaces source b at index 1.
   */
  public MenuItem[] mergePopup(MenuItem[] source, MenuItem[] target, boolean override, boolean addSep) {
    LinkedList list = new LinkedList();
    HashMap map = new HashMap();
    for (int i = 0; i < source.length; i++) {
      list.add(source[i]);
      // If the source repeats an id, the later item wins in the map, so override replaces only
      // that one.
      map.put(source[i].id, source[i]);
    }
    boolean doSep = addSep;
    for (int i = 0; i < target.length; i++) {
      if (map.containsKey(target[i].id)) {
        // The matching source item is cast to MenuGroup, so both sides must be groups; their
        // children are merged in place into the source group.
        if (target[i] instanceof MenuGroup) {
          MenuGroup sourceGroup = (MenuGroup) map.get(target[i].id);
          MenuGroup targetGroup = (MenuGroup) target[i];
          // addSep is passed on unchanged, so each nested group merge can insert its own
          // separator.
          sourceGroup.items = new LinkedList(Arrays.asList(mergePopup((MenuItem[]) sourceGroup.items.toArray(new MenuItem[sourceGroup.items.size()]),
              (MenuItem[]) targetGroup.items.toArray(new MenuItem[targetGroup.items.size()]), override, addSep)));
        } else {
          if (override) {
            int index = list.indexOf(map.get(target[i].id));
            if (index >= 0) {
              list.set(index, target[i]);
              map.put(target[i].id, target[i]);
            }
          }
        }
      } else {
        // doSep is cleared after the first new item, so each call adds at most one separator.
        if (doSep) {
          list.add(createSepItem());
          doSep = false;
        }
        list.add(target[i]);
      }
    }
    
    return (MenuItem[]) list.toArray(new MenuItem[list.size()]);
  }
  
  /**
   * Each item is cloned as well, so the items in the copy are separate objects from the ones in
   * this menu. Any exception is swallowed: the result is null if super.clone failed, and otherwise
   * whatever was built before the failure.
   */
  public Object clone() {
    PopupMenu result = null;
    try {
      result = (PopupMenu) super.clone();
      result.items = (ArrayList) this.items.clone();
      for (int i = 0; i < result.items.size(); i++) {
        MenuItem item = (MenuItem) result.items.get(i);
        result.items.set(i, item.clone());
      }
      return result;
    } catch (Exception e) {
    }
    return result;
  }
  
  /**
   * Every separator has the id "", so in mergePopup a separator in the target matches one already
   * in the source and is not appended again; under override it replaces that one instead.
   */
  public static MenuItem createSepItem() {
    MenuItem result = new MenuItem();
    result.name = "-";
    result.id = "";
    return result;
  }
  
  public void setPopupId(String popupId) {
    this.popupId = popupId;
  }
  
  public void setMenuWidth(int menuWidth) {
    this.menuWidth = menuWidth;
  }
}
