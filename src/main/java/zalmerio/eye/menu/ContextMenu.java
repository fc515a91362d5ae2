/*
 * Holds the popup (context) menus kept in an XML file under conf/menus/context/ and turns them
 * into JavaScript that builds jsDOMenu objects. Callers set the file with setFileName or
 * setFilePath. loadPopups then parses it and savePopups writes the current popups back inside a
 * ContextMenu root element. getPopupsScript walks every non-empty popup, and getPopUpForItems
 * recurses through menu groups to emit nested submenus. getLink wraps each item link in a
 * searchText call unless it is already a javascript link.
 */
package zalmerio.eye.menu;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.UserEnvironment;
import zalmerio.eye.util.XMLUtil;

/**
 * Represents context menu information
 */
public class ContextMenu {

    protected Logger log = Logger.getLogger(getClass());
    public static String CONTEXT_DIR_PATH = Configuration.ZALMERIO_ROOT_PATH + "conf/menus/context/";
    protected PopupMenues popupMenues = null;
    protected String filePath;


    /**
     * Neither constructor sets filePath; it stays null until setFilePath or setFileName is called.
     */
    public ContextMenu(String file){

    }

    public ContextMenu(){

    }

    /**
     * load popup menus from file
     * @param env user environment
     */
    protected void loadPopups(UserEnvironment env){
        UserContext context = (env == null ? null : env.getUserContext());
        UserSecurity user = (context == null ? null : context.getUser());
        // popupMenues is replaced before the early returns, so a null path, missing file, unparsed
        // document or absent popups element each leave an empty set rather than the previous one.
        popupMenues = new PopupMenues();
        if (filePath == null)
            return;
        File f = new File(filePath);
        if (!f.exists())
            return;
        try{
            Document doc = XMLUtil.parseXML(filePath);
            if (doc == null)
                return;
            Element e = XMLUtil.getElementByTagName(doc.getDocumentElement(), PopupMenues.POPUP_MENUES_TAG);
            if (e == null)
                return;
            // user is null when no environment or context was given.
            popupMenues.setConfiguration(e, user);
        } catch (Exception e){
            log.error("Failed to load popups", e);
        }
    }

    /**
     * Saves popups ot file
     */
    public void savePopups(){
        // Nothing is written when popups were never loaded or set.
        if (popupMenues == null)
            return;
        try{
            Document doc = XMLUtil.buildXml();
            Element e = popupMenues.getConfiguration(doc);
            Element elem = doc.createElement("ContextMenu");
            if (e != null){
                elem.appendChild(e);
            }
            doc.appendChild(elem);
            // With a null filePath the File constructor throws NullPointerException, which the
            // catch below logs.
            XMLUtil.saveXml(doc, new File(filePath));
        } catch (Exception e){
            log.error("Failed ot save popups", e);
        }

    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /**
     * Setts context menu file
     * @param name context menu xml file name
     */
    public void setFileName(String name){
        if (name == null)
            return;
        // For example, name "search" gives CONTEXT_DIR_PATH + "search.xml"; a null name leaves the
        // current path unchanged.
        setFilePath(CONTEXT_DIR_PATH + name + ".xml");
    }

    /**
     * Returns js with info for popup menus creation
     * @return js with info for popup menus creation
     */
    public String getPopupsScript(){
        StringBuffer buffer = new StringBuffer();

        PopupMenu[] popups = popupMenues == null ? new PopupMenu[0] : popupMenues.getPopups();
        // -1 stands for "no default" when nothing is loaded; any non-positive default becomes 150,
        // and a popup with width 0 then takes that default.
        int defMenuWidth = popupMenues == null ? -1: popupMenues.getDefaultMenuWidth();
        if (defMenuWidth <= 0)
            defMenuWidth = 150;
        
        for (int i = 0; i < popups.length; i++){
            List items = popups[i].getItems();
            // Empty popups produce no script variable at all.
            if (items.size() == 0)
                continue;

            int menuWidth = popups[i].getMenuWidth();
            if (menuWidth <= 0)
                menuWidth = defMenuWidth;

            buffer.append(getPopUpForItems((MenuItem[])items.toArray(new MenuItem[items.size()]), popups[i].getPopupId(), menuWidth));
        }
        return buffer.toString();
    }

    /**
     * Returns menu for menu items with specifie id and menu width
     * @param items menu items
     * @param id  menu id
     * @param menuWidth menu width
     * @return menu for menu items with specifie id and menu width
     */
    protected String getPopUpForItems(MenuItem[] items, String id, int menuWidth){
        // Emits, for id "p1" and width 150, "p1 = new jsDOMenu(150,"","absolute");" followed by a
        // with(p1){...} block of addMenuItem calls. After that come the submenus of any groups
        // among the items.
        List groupsList = new ArrayList();
        StringBuffer buffer = new StringBuffer();
        buffer.append(id);
        buffer.append(" = new jsDOMenu(").append(menuWidth).append(",\"\",\"absolute\");\n");
        buffer.append("with(").append(id).append("){\n");
        for (int j = 0; j < items.length; j++){
            MenuItem item = items[j];
            buffer.append("addMenuItem(new menuItem(\"").append(item.name).append("\", \"")
                    .append(item.id).append("\", \"")
                    .append(getLink(item))
                    .append("\"));\n");
            // Groups are collected here so their submenus are written only after the parent's with
            // block has been closed.
            if (item instanceof MenuGroup)
                groupsList.add(item);
        }
        buffer.append("}\n");

        for (int j = 0; j < groupsList.size(); j++){
            MenuGroup group = (MenuGroup)groupsList.get(j);
            MenuItem[] groupItems = group.getAllItems();
            if (groupItems.length != 0){
                // Submenu ids chain the path, so group "g2" inside "p1" becomes "p1_g2", and a
                // group "g3" inside that becomes "p1_g2_g3".
                String groupId = id + "_" + group.id;
                // The submenu variable is emitted before the setSubMenu call that refers to it; a
                // group with no items still appears as an entry but gets no submenu.
                buffer.append(getPopUpForItems(groupItems, groupId, menuWidth));
                buffer.append(id).append(".items.").append(group.id).append(".setSubMenu(")
                        .append(groupId).append(");");
            }
        }
        buffer.append("\n");
        return buffer.toString();
    }

    /**
     * Return link whet clicked on contect popup item
     * @api
     * @param item item
     * @return link whet clicked on contect popup item
     */
    protected String getLink(MenuItem item){
        String result = "";
        String link = item.link;
        // A link starting with "javascript" is used as is; otherwise link "foo" with a null target
        // becomes javascript:searchText('foo','').
        if (link.startsWith("javascript")){
            result = link;
        } else {
            result = "javascript:searchText('" + link +
        		    "','" + (item.target == null ? "" : item.target) + "')";
        }
        return result;
    }

    public PopupMenues getPopupMenues() {
        return popupMenues;
    }

    public void setPopupMenues(PopupMenues popupMenues) {
        this.popupMenues = popupMenues;
    }
}
