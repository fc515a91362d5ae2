/*
 * Holds the management area settings read from a ComponentManagement element: the management page,
 * a logo image key and the path of the management menu. That path is resolved against the ZalmeRio
 * root when the file exists. getMenuManager builds the MenuManager from that path on first use and
 * keeps it until setConfiguration runs again.
 */
package zalmerio.eye.managment;

import java.io.File;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.menu.MenuManager;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.util.XMLUtil;

public class ComponentManagement {
    protected Logger log = Logger.getLogger(getClass());
    public static String COMP_MANAGE_TAG = "ComponentManagement";

    public static final String MNG_PAGE_ATT = "managementPage";
    public static final String SRC_ATT = "src";
    public static final String LOGO_IMG_KEY_ATT = "logoImageKey";


    protected String managementPage;
    protected MenuManager managementMenu;

    protected String managePath = null;
    protected String logoImageKey = null;

    /**
     * Resolves the management menu source relative to the ZalmeRio root. When the file is missing,
     * the relative path is kept and an error is logged.
     */
    public void setConfiguration(Element elem, UserSecurity user) {
        managePath = null;
        // Dropping the old menu here makes the next getMenuManager call build from the newly read
        // path.
        managementMenu = null;

        if(elem != null){
            managePath = XMLUtil.getAttribute(elem, SRC_ATT, null);
            File f = new File(Configuration.ZALMERIO_ROOT_PATH + managePath);
            if(f.exists()){
                managePath = f.getAbsolutePath();
            } else{
                log.error("Zalmerio Application management menu path doesn't exists - " + f.getAbsolutePath());
            }
        }

        managementPage = XMLUtil.getAttribute(elem, MNG_PAGE_ATT, null);
        logoImageKey = XMLUtil.getAttribute(elem, LOGO_IMG_KEY_ATT, null);
    }

    public String getManagementPage() {
        return managementPage;
    }

    public MenuManager getMenuManager() {
        // managePath is null when no element was given, and stays relative when the file was
        // missing.
        if(managementMenu == null){
            managementMenu = new MenuManager(managePath);
        }

        return managementMenu;
    }

    public String getLogoImageKey() {
        return logoImageKey;
    }
}
