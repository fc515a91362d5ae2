/*
 * Holds the popup menus read from one XML element, together with a default menu width.
 * setConfiguration clears and rebuilds the list, passing the user and environment to each
 * PopupMenu so that its items are filtered. addPopup, removePopupMenu and getPopupById find popups
 * by id, and getConfiguration writes the list back as XML.
 */
package zalmerio.eye.menu;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.site.UserEnvironment;
import zalmerio.eye.util.XMLUtil;

public class PopupMenues implements Cloneable {
  public static String POPUP_MENUES_TAG   = "PopupMenues";
  public static String DEF_MENU_WIDTH_ATT = "defaultMenuWidth";
  
  /**
   * PopupMenu objects, in the order of the XML or of addPopup calls.
   */
  protected ArrayList popups       = new ArrayList();
  protected int       defMenuWidth = -1;
  
  public PopupMenu[] getPopups() {
    return (PopupMenu[]) popups.toArray(new PopupMenu[popups.size()]);
  }
  
  public void removePopupMenu(String popupId) {
    // With a null popupId the loop never runs, and only the first popup with a matching id is
    // removed.
    for (int i = 0; popupId != null && i < popups.size(); i++) {
      PopupMenu popMenu = (PopupMenu) popups.get(i);
      if (popMenu.getPopupId() != null
          && popMenu.getPopupId().equals(popupId)) {
        popups.remove(i);
        return;
      }
    }
  }
  
  /**
   * The local array is a copy of the list and hides the field; a null popupId never matches, so
   * the method returns null.
   */
  public PopupMenu getPopupById(String popupId) {
    PopupMenu[] popups = getPopups();
    
    for (int i = 0; i < popups.length; i++) {
      if (popups[i].popupId != null &&
          popups[i].popupId.equals(popupId)) {
        return popups[i];
      }
    }
    
    return null;
  }
  
  public void addPopup(PopupMenu menu) {
    // A menu with a null id is always appended; otherwise it replaces the first popup with the
    // same id, at that popup's position.
    for (int i = 0; menu.getPopupId() != null && i < popups.size(); i++) {
      PopupMenu popMenu = (PopupMenu) popups.get(i);
      if (popMenu.getPopupId() != null
          && popMenu.getPopupId().equals(menu.getPopupId())) {
        popups.set(i, menu);
        return;
      }
    }
    
    popups.add(menu);
  }
  
  public int getDefaultMenuWidth() {
    return defMenuWidth;
  }
  
  /**
   * Passes a null environment down to every PopupMenu.
   */
  public void setConfiguration(Element e, UserSecurity user) {
    setConfiguration(e, user, null);
  }
  
  public void setConfiguration(Element e, UserSecurity user, UserEnvironment env) {
    popups.clear();
    defMenuWidth = XMLUtil.getAttribute(e, DEF_MENU_WIDTH_ATT, -1);
    // Only PopupMenu children are read; other child elements are ignored.
    List list = XMLUtil.getChildsElementsByTagName(e, PopupMenu.POPUP_MENU_TAG);
    Element ie = null;
    PopupMenu popup = null;
    for (int i = 0; i < list.size(); i++) {
      ie = (Element) list.get(i);
      popup = new PopupMenu();
      popup.setConfiguration(ie, user, env);
      popups.add(popup);
    }
  }
  
  public Element getConfiguration(Document doc) {
    Element elem = doc.createElement(POPUP_MENUES_TAG);
    elem.setAttribute(DEF_MENU_WIDTH_ATT, String.valueOf(defMenuWidth));
    for (int i = 0; i < popups.size(); i++) {
      PopupMenu popup = (PopupMenu) popups.get(i);
      Element e = popup.getConfiguration(doc);
      if (e != null) {
        elem.appendChild(e);
      }
    }
    return elem;
  }
  
  /**
   * The list is copied but the PopupMenu objects in it are shared with the original; exceptions
   * are swallowed and give null.
   */
  public Object clone() {
    PopupMenues result = null;
    try {
      result = (PopupMenues) super.clone();
      result.popups = (ArrayList) this.popups.clone();
    } catch (Exception e) {
    }
    return result;
  }
}
