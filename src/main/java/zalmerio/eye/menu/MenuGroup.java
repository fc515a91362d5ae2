/*
 * A menu group is a menu item that holds children loaded from its XML element. Nested groups,
 * plain items, click groups and click items all go into one items list, in that order, while help
 * and quick-start entries go into separate lists. Loading filters children by component license,
 * build type, demo mode, visibility mask and user permission. Plain and click items also take the
 * group's component id, build type and image when theirs are empty. The accessors then split the
 * shared items list by getType, id lookup recurses through nested groups, and clone copies the
 * three lists and clones each entry of items.
 */
package zalmerio.eye.menu;

import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.security.ZalmerioLicenseManager;
import zalmerio.eye.site.UserEnvironment;
import zalmerio.eye.util.XMLUtil;

/**
 * Represents menu group
 *
 */
public class MenuGroup extends MenuItem{

    public static String MENU_GROUP_TAG = "MenuGroup";
    public static String MENU_HELP_TAG = "MenuHelp";
    public static String MENU_QUICK_START_TAG = "MenuQuickStart";
    public static String CLICK_MENU_GROUP_TAG = "ClickMenuGroup";
    /**
     * Mixes MenuItem and its subclasses in load order; getItems and getClickItems separate them by
     * getType.
     */
    public LinkedList items = new LinkedList();
    /**
     * Help and quick-start entries are kept apart from items and are saved under MenuHelp and
     * MenuQuickStart elements.
     */
    public LinkedList helpItems = new LinkedList();
    public LinkedList quickStartHelpItems = new LinkedList();

    /**
     * Loades group configuration from DOM element.
     * @param e element containig menu group data
     * @param user corrent logged in user
     */

    public void setConfiguration(Element e, UserSecurity user) {
        // Delegates with a null environment.
        setConfiguration(e, user, null);
    }

    @Override
    public void setConfiguration(Element e, UserSecurity user, UserEnvironment env) {
        // The group's own fields must be read first, because the loops below copy
        // this.componentId, this.buildType and this.image into children that leave them empty.
        super.setConfiguration(e);
        Element ie = null;
        MenuGroup ig = null;
        List ilist = XMLUtil.getChildsElementsByTagName(e, MENU_GROUP_TAG);
        //load menu groups
        for (int i = 0; i < ilist.size(); i++) {
            ie = (Element) ilist.get(i);
            ig = new MenuGroup();
            // The child group is loaded fully, recursively, before the check below, so its
            // filtered item count is known when deciding whether to keep it.
            ig.setConfiguration(ie, user, env);
            // A nested group is kept only when its component license is valid (or none is set),
            // its build type is in use (or none is set), and it is not disabled in demo mode. It
            // must also have at least one surviving item unless it forces display, so a group
            // whose items were all filtered out is dropped.
            if ((ig.componentId == null || SiteManagment.getInstance().getZalmerioManagment().isComponentLicenseValid(ig.componentId)) &&
                    (ig.buildType == null || SiteManagment.getInstance().isUsingBuildType(ig.buildType))&&
                    !(ZalmerioLicenseManager.getInstance().isDemo() && ig.isDisableInDemo())&&
                    (ig.items.size() > 0 || ig.isForceDisplay())) {
                // Only kept groups get this group as parent; clone relies on a non-null parent to
                // repoint it to the copy.
                ig.parent = this;
                items.add(ig);
            }
        }
        ilist = XMLUtil.getChildsElementsByTagName(e, MENU_ITEM_TAG);
        //load menu items
        MenuItem it = null;
        int n = ilist.size();
        for (int i = 0; i < n; i++) {
            ie = (Element) ilist.get(i);
            it = new MenuItem();
            it.setConfiguration(ie);
            // visibility mask: 1 = visible, 2 = user logged in, 4 = not running as war
            long mask = 1L;
            // For example, a logged-in user on a war deployment gives 1|2|0 = 3, and an anonymous
            // visitor outside a war gives 1|0|4 = 5.
            mask = mask | (user == null ? 0L : 2L);
            mask = mask | (Configuration.isWar() ? 0L : 4L);
            // With a null user the permission test is skipped, so anonymous visibility rests on
            // the mask and license checks alone.
            if ((it.componentVerify == null || SiteManagment.getInstance().getZalmerioManagment().isComponentLicenseValid(it.componentVerify)) &&
                (it.componentId == null || SiteManagment.getInstance().getZalmerioManagment().isComponentLicenseValid(it.componentId)) &&
                (it.buildType == null || SiteManagment.getInstance().isUsingBuildType(it.buildType)) &&
                !(ZalmerioLicenseManager.getInstance().isDemo() && it.isDisableInDemo())&&
                it.isComponentVisible(mask)&&
                (user == null ||  user.isHavePermission(it.getActionId()))) {

                // Empty values count as missing, so both null and "" inherit the group's value.
                if (it.componentId == null || it.componentId.length() == 0)
                    it.componentId = this.componentId;
                if (it.buildType == null || it.buildType.length() == 0)
                    it.buildType = this.buildType;
                if (it.image == null || it.image.length() == 0) {
                    it.image = this.image;
                }
                items.add(it);
            }
        }

        //load help items
        Element mhe = XMLUtil.getFirstElementByTagName(e, MENU_HELP_TAG);
        // Only the first MenuHelp element is read, and its entries are added without any license,
        // mask or permission filtering.
        if (mhe != null) {
            ilist = XMLUtil.getChildsElementsByTagName(mhe,MenuHelpItem.MENU_HELP_ITEM_TAG);
            //load menu items
            MenuHelpItem hit = null;
            n = ilist.size();
            for (int i = 0; i < n; i++) {
                ie = (Element)ilist.get(i);
                hit = new MenuHelpItem();
                hit.setConfiguration(ie);
                helpItems.add(hit);
            }
        }
        //load quickstart help items
        Element qhe = XMLUtil.getFirstElementByTagName(e, MENU_QUICK_START_TAG);
        if (qhe != null) {
            ilist = XMLUtil.getChildsElementsByTagName(qhe,MenuQuickStartItem.MENU_QUICK_START_ITEM_TAG);
            //load menu items
            MenuQuickStartItem hit = null;
            n = ilist.size();
            for (int i = 0; i < n; i++) {
                ie = (Element)ilist.get(i);
                hit = new MenuQuickStartItem();
                hit.setConfiguration(ie);
                quickStartHelpItems.add(hit);
            }
        }

        //load click menu groups
        ClickMenuGroup cmg = null;
        // Click groups are kept only when they end up with items and are not disabled in demo
        // mode; no license or build type test and no parent link are applied here.
        ilist = XMLUtil.getChildsElementsByTagName(e, CLICK_MENU_GROUP_TAG);
        for (int i = 0; i < ilist.size(); i++) {
            ie = (Element) ilist.get(i);
            cmg = new ClickMenuGroup();
            cmg.setConfiguration(ie, user, env);
            if (cmg.items.size() > 0 && !(ZalmerioLicenseManager.getInstance().isDemo() && cmg.isDisableInDemo())) {
                items.add(cmg);
            }
        }

        //load click menu items
        ilist = XMLUtil.getChildsElementsByTagName(e, ClickMenuItem.CLICK_MENU_ITEM_TAG);
        //load menu items
        ClickMenuItem cmit = null;
        n = ilist.size();
        for (int i = 0; i < n; i++) {
            ie = (Element) ilist.get(i);
            cmit = new ClickMenuItem();
            cmit.setConfiguration(ie);
            long mask = 1L;
            mask = mask | (user == null ? 0L : 2L);
            mask = mask | (Configuration.isWar() ? 0L : 4L);
            // Click items are checked only for componentVerify, the visibility mask and
            // permission, not for componentId, build type or demo mode.
            if ((cmit.componentVerify == null || SiteManagment.getInstance().getZalmerioManagment().isComponentLicenseValid(cmit.componentVerify)) &&
                cmit.isComponentVisible(mask)&&
                (user == null ||  user.isHavePermission(cmit.getActionId()))) {

                if (cmit.componentId == null || cmit.componentId.length() == 0)
                    cmit.componentId = this.componentId;
                if (cmit.buildType == null || cmit.buildType.length() == 0)
                    cmit.buildType = this.buildType;
                if (cmit.image == null || cmit.image.length() == 0) {
                    cmit.image = this.image;
                }
                items.add(cmit);
            }
        }

    }

    /**
     * @see zalmerio.eye.menu.MenuItem#updateConfiguration(org.w3c.dom.Document, org.w3c.dom.Element)
     */
    @Override
    public void updateConfiguration(Document doc, Element elem){
        // Saves the group's own attributes first, then each child in items order. Help and
        // quick-start sections are written only when non-empty.
        super.updateConfiguration(doc, elem);
        for (int i = 0; i < items.size(); i++) {
            MenuItem item = (MenuItem) items.get(i);
            Element e = item.getConfiguration(doc);
            if (e != null)
                elem.appendChild(e);
        }
        if(helpItems.size() > 0) {
            Element e = doc.createElement(MENU_HELP_TAG);
            for (int i = 0; i < helpItems.size(); i++) {
                MenuItem item = (MenuItem) helpItems.get(i);
                Element child = item.getConfiguration(doc);
                if (child != null)
                    e.appendChild(child);
            }
            elem.appendChild(e);
        }
        if(quickStartHelpItems.size() > 0) {
            Element e = doc.createElement(MENU_QUICK_START_TAG);
            for (int i = 0; i < quickStartHelpItems.size(); i++) {
                MenuItem item = (MenuItem) quickStartHelpItems.get(i);
                Element child = item.getConfiguration(doc);
                if (child != null)
                    e.appendChild(child);
            }
            elem.appendChild(e);
        }
    }



    /**
     * @see zalmerio.eye.menu.MenuItem#getTagName()
     */
    @Override
    protected String getTagName(){
        return MENU_GROUP_TAG;
    }

    /**
     * Returns all group menu items
     * @return all group menu items
     */
    public MenuItem[] getAllItems(){
        // Returns every kind of child, click entries included; ContextMenu uses this when building
        // submenus.
        return (MenuItem[])items.toArray(new MenuItem[items.size()]);
    }

    /**
     * Returns menu items and menu groups
     * @return menu items and menu groups
     */
    public MenuItem[] getItems(){
        // Keeps only entries typed "MenuItem" or "MenuGroup", so click items and click groups are
        // left out.
        if (items == null)
            return null;
        List result = new LinkedList();
        for (int i = 0; i < items.size(); i++){
            MenuItem item = (MenuItem)items.get(i);
            if (item.getType().equals("MenuItem") ||
                    item.getType().equals("MenuGroup")){
                result.add(item);
            }
        }
        return (MenuItem[])result.toArray(new MenuItem[result.size()]);
    }

    /**
     * Returns number of menu items
     * @return number of menu items
     */
    public int getNumberOfMenuItems(){
        // Counts leaf entries typed "MenuItem" recursively; groups themselves and click entries
        // add nothing. For example, two items plus a subgroup holding three items gives 5.
        if (items == null)
            return 0;
        int result = 0;
        for (int i = 0; i < items.size(); i++){
            MenuItem item = (MenuItem)items.get(i);
            if (item.getType().equals("MenuItem")){
                result += 1;
            } else if (item.getType().equals("MenuGroup")){
                result += ((MenuGroup)item).getNumberOfMenuItems();
            }
        }
        return result;
    }


    public MenuHelpItem[] getHelpItems(){
        return (MenuHelpItem[])helpItems.toArray(new MenuHelpItem[helpItems.size()]);
    }

    public MenuQuickStartItem[] getQuickStartHelpItems(){
        return (MenuQuickStartItem[])quickStartHelpItems.toArray(new MenuQuickStartItem[quickStartHelpItems.size()]);
    }


    /**
     * Returns click menu itemd and click menu groups
     * @return click menu itemd and click menu groups
     */
    public MenuItem[] getClickItems(){
        if (items == null)
            return null;
        List result = new LinkedList();

        for (int i = 0; i < items.size(); i++){
            MenuItem item = (MenuItem)items.get(i);
            if (item.getType().equals("ClickMenuItem") ||
                  item.getType().equals("ClickMenuGroup") ){
                result.add(item);
            }
        }
        return (MenuItem[])result.toArray(new MenuItem[result.size()]);
    }

    /**
     * Returns menu item with specified id
     * @param id menu item id
     * @return menu item with specified id
     */
    public MenuItem getMenuItemById(String id){
        // Depth-first: the group matches on its own id, and each nested group is searched before
        // later siblings. The loop stops once a result is found.
        if (this.id.equals(id))
            return this;
        if (items == null || items.size() == 0)
            return null;
        MenuItem result = null;
        for (int i = 0; result == null && i < items.size(); i++){
            MenuItem item = (MenuItem)items.get(i);
            if (item instanceof MenuGroup)
                result = ((MenuGroup)item).getMenuItemById(id);
            else if (item.id.equals(id)){
                return item;
            }
        }
        return result;
    }

    /**
     * @see zalmerio.eye.menu.MenuItem#getType()
     */
    @Override
    public String getType(){
        return "MenuGroup";
    }

    /**
     * @see java.lang.Object#clone()
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        // super.clone is shallow, so the lists are replaced by copies. Help and quick-start
        // entries stay shared with the original, while entries of items are cloned one by one.
        MenuGroup result = (MenuGroup)super.clone();
        result.items = (LinkedList)items.clone();
        result.helpItems = (LinkedList)helpItems.clone();
        result.quickStartHelpItems = (LinkedList)quickStartHelpItems.clone();
        for (int i = 0; i < result.items.size(); i++){
            MenuItem item = (MenuItem)result.items.get(i);
            item = (MenuItem)item.clone();
            result.items.set(i, item);
            // Only children that had a parent are repointed to the copy; plain items loaded here
            // keep a null parent.
            if (item.parent != null)
                item.parent = result;
        }
        return result;
    }


    /**
     * Adds new MenuItem to this goup; checks if MenuItem with the same id exists & replaces it.
     *
     * @param item
     */
    public void addItem(MenuItem item) {
        // An item with a matching id replaces the old one in place, keeping its position. An item
        // with a null id, or no match, is appended at the end.
        for(int i=0; i<items.size(); ++i) {
            MenuItem obj = (MenuItem)items.get(i);
            if (obj.id !=null && item.id != null && obj.id.equals(item.id)) {
                items.set(i, item);
                return;
            }
        }
        items.add(item);

    }
}
