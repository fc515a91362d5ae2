/*
 * Builds one application component from its XML element. setConfiguration reads the attributes and
 * turns each MenuGroup child into a MenuGroup, which it keeps or drops based on user permission
 * and demo licensing. It also resolves the top menu source to a file path. getTopMenu builds the
 * ComponentMenu from that path only on first use, so setConfiguration must run first. Whether the
 * component is allowed at all is decided by the license component set, looked up by the
 * component's id.
 */
package zalmerio.eye.managment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.menu.ComponentMenu;
import zalmerio.eye.menu.MenuGroup;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.security.ZalmerioLicenseManager;
import zalmerio.eye.util.XMLUtil;

public class ApplicationComponent {
    protected Logger log = Logger.getLogger(getClass());
    public static String APP_COMP_TAG = "ApplicationComponent";
    public static String TOP_MENU_TAG = "TopMenu";

    public static final String CLASS_ATT = "classKey";
    public static final String NAME_ATT = "name";
    public static final String ID_ATT = "id";
    public static final String IS_VISIBLE_ATT = "isVisible";
    public static final String SRC_ATT = "src";
    public static final String MAIN_PAGE_ATT = "mainPage";
    public static final String COMP_IMAGE = "compImage";
    public static final String SELECTED_COMP_IMAGE = "selectedCompImage";
    public static final String COMP_DISABLED_IMAGE = "compDisabledImg";


    protected String name = "";
    protected String id = "";
    protected boolean isVisible = true;
    protected ComponentMenu topMenu;

    protected String menuPath = null;
    protected String mainPage;
    protected String compImage;
    protected String selectedCompImage;
    protected String compDisabledImg;
    /**
     * Holds the MenuGroup objects kept by setConfiguration; getMenuGroupList hands out this same
     * list, not a copy.
     */
    protected ArrayList menues = new ArrayList();

    public Element getConfiguration(Document doc){
        return null;
    }

    public void setConfiguration(Element elem, UserSecurity user) {
        name = elem.getAttribute(NAME_ATT);
        id = elem.getAttribute(ID_ATT);
        // Visibility starts from the attribute, defaulting to true, and the group loop below can
        // still turn it off.
        this.isVisible = XMLUtil.getAttribute(elem, IS_VISIBLE_ATT, true);

        List groupElems = XMLUtil.getChildsElementsByTagName(elem, MenuGroup.MENU_GROUP_TAG);

        Element groupElem = null;
        MenuGroup group = null;
        // Clearing first means a repeated setConfiguration replaces the groups rather than adding
        // to them.
        menues.clear();
        for(int i=0; i<groupElems.size(); ++i) {
            groupElem = (Element)groupElems.get(i);
            group = new MenuGroup();
            group.setConfiguration(groupElem, user);
            // With no user every group counts as permitted; with a user, the group's action id
            // decides.
            boolean groupPerm = (user == null) && true;
            if(user != null){
                groupPerm = user.isHavePermission(group.getActionId());
            }
            // In demo mode, groups marked disableInDemo are skipped entirely and do not affect
            // visibility; outside demo mode every group is checked.
            if (!ZalmerioLicenseManager.getInstance().isDemo() || !group.isDisableInDemo()) {
                // A group is kept if the user may use it or it has items; otherwise the group is
                // dropped and the whole component is hidden, so one unpermitted empty group among
                // three makes isVisible false.
                if (groupPerm || group.items.size() > 0) {
                    menues.add(group);
                } else {
                    this.isVisible = false;
                }
            }
        }

        Element menuElem = XMLUtil.getElementByTagName(elem, TOP_MENU_TAG);
        // Both are reset so that a component reconfigured without a TopMenu element has no stale
        // menu, and getTopMenu rebuilds from the new path.
        menuPath = null;
        topMenu = null;

        if(menuElem != null){
            // The src path is relative to the ZalmeRio root. When the file is missing, the relative
            // value is kept and only an error is logged.
            menuPath = XMLUtil.getAttribute(menuElem, SRC_ATT, null);
            File f = new File(Configuration.ZALMERIO_ROOT_PATH + menuPath);
            if(f.exists()){
                menuPath = f.getAbsolutePath();
            } else{
                log.error("Application menu path doesn't exists - " + f.getAbsolutePath());
            }
        }

        mainPage = XMLUtil.getAttribute(elem, MAIN_PAGE_ATT, null);
        compImage = XMLUtil.getAttribute(elem, COMP_IMAGE, null);
        selectedCompImage = XMLUtil.getAttribute(elem, SELECTED_COMP_IMAGE, null);
        compDisabledImg = XMLUtil.getAttribute(elem, COMP_DISABLED_IMAGE, null);
    }

    public List getMenuGroupList(UserSecurity user){
        return menues;
    }

    public boolean isValid(UserSecurity user){
        return SiteManagment.getInstance().getZalmerioManagment().isComponentLicenseValid(getId());
    }

    public String getId() {
        return id;
    }
    /**
     * @return Returns the name.
     */
    public String getName() {
        return name;
    }

    public boolean isVisible() {
        return isVisible;
    }

    public ComponentMenu getTopMenu() {
        // menuPath may be null, relative or absolute depending on what setConfiguration found; the
        // first menu built is kept until setConfiguration runs again.
        if(topMenu == null){
            topMenu = new ComponentMenu(menuPath);
        }

        return topMenu;
    }

    public String getMainPage() {
        return mainPage;
    }

    public String getCompDisabledImg() {
        return compDisabledImg;
    }

    public String getCompImage() {
        return compImage;
    }

    public String getSelectedCompImage() {
        return selectedCompImage;
    }
}
