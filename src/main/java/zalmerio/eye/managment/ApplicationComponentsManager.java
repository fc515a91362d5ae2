/*
 * Loads the application components listed in conf/general/applicationComponents.xml under the
 * ZalmeRio root. Each ApplicationComponent element's classKey names the class to create, and the
 * instance configures itself for the given user. Only components whose id is in the license
 * component set are kept. The file is parsed again on every call, so the visible list and lookups
 * by id each reflect its current contents. isComponentExists differs: it builds an id set once and
 * keeps it for the life of the manager.
 */
package zalmerio.eye.managment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.ClassResourceManager;
import zalmerio.config.Configuration;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.util.XMLUtil;

public class ApplicationComponentsManager {
    protected static Logger log = Logger.getLogger(ApplicationComponentsManager.class);
    public static String COMPS_TAG = "Components";

    protected HashSet components;
    public String filePath = Configuration.ZALMERIO_ROOT_PATH + "conf/general/applicationComponents.xml";

	/**
	 * Gets the visible application components. This method differs from 
	 * {@link ApplicationComponentsManager#getApplicationComponents(UserSecurity)} method
	 * in that only comps that are visible are returned.
	 * 
	 * @param user the user that active the method.
	 * @return the result list.
	 */
	public List getVisibleApplicationComponents(UserSecurity user) {
		List lst = getApplicationComponents(user);
		ArrayList result = new ArrayList();
		for (int i = 0; i < lst.size(); i++) {
			ApplicationComponent c = (ApplicationComponent) lst.get(i);
			if (c.isVisible())
				result.add(c);
		}
		return result;
	}

    /**
     * Any failure to read or parse the file is logged and, like a missing Components element,
     * yields an empty list rather than an exception.
     */
    public List getApplicationComponents(UserSecurity user){
        try {
            Document doc = XMLUtil.parseXML(filePath);
            if(doc != null) {
                Element elem = XMLUtil.getElementByTagName(doc.getDocumentElement(), COMPS_TAG);
                if(elem != null) {
                    return getApplicationComponents(elem, user);
                }
            }
        } catch (Exception e) {
            log.error("Failed to get application components from " + filePath, e);
        }

        return new ArrayList();
    }

    protected List getApplicationComponents(Element elem, UserSecurity user) {
        ArrayList comps = new ArrayList();
        List list = XMLUtil.getChildsElementsByTagName(elem, ApplicationComponent.APP_COMP_TAG);
        ZalmerioManagment mgmt = SiteManagment.getInstance().getZalmerioManagment();
        for(int i=0; i<list.size(); ++i) {
            Element e = (Element)list.get(i);
            String classKey = e.getAttribute(ApplicationComponent.CLASS_ATT);
            // A classKey that creates nothing is logged and skipped, and the remaining elements
            // are still processed.
            ApplicationComponent comp = (ApplicationComponent) ClassResourceManager.createObject(classKey);
            if(comp != null){
                comp.setConfiguration(e, user);

                if(comp.getId() != null && mgmt.isComponentLicenseValid(comp.getId())) {
                    comps.add(comp);
                }
            } else {
                log.error("Failed to load comp for element " + e);
            }
        }

        return comps;
    }

    public ApplicationComponent getApplicationComponent(UserSecurity user, String compId, boolean returnDefault){
        List list = getApplicationComponents(user);
        ApplicationComponent comp = null;
        ApplicationComponent defaultComp = null;
        for (int i = 0; i < list.size(); i++) {
            comp = (ApplicationComponent) list.get(i);
            // An exact id match returns at once; otherwise the first component that passes isValid
            // is remembered. With ids A, B, C where only B is valid, asking for C returns C and
            // asking for X returns B. A null compId yields that first valid component, or null if
            // none is valid.
            if(compId != null && comp.getId().equals(compId))
                return comp;
            if(defaultComp == null && comp.isValid(user)) {
                defaultComp = comp;
            }
        }

        return defaultComp;
    }
    
    public boolean isComponentExists(String compId){
        if(compId == null) return false;

        if(components == null) {
            synchronized(this) {
                if(components == null) {
                    // fill a local set first so other threads never see a partly built one
                    HashSet ids = new HashSet();
                    // The set is built with a null user, so every menu group counts as permitted
                    // and the set follows licensing rather than any one user.
                    List list = getApplicationComponents(null);
                    ApplicationComponent component = null;
                    for(int i=0; i<list.size(); ++i){
                        component = (ApplicationComponent)list.get(i);
                        ids.add(component.getId());
                    }
                    components = ids;
                }
            }
        }

        return components.contains(compId);
    }
}
