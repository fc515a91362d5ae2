/*
 * Tracks one user's screen layout: which slides (panels) are open and, per application id, the
 * page and selected tab last used. Slide ids live in a set of open ids, so opening adds an id and
 * closing removes it; updateDefaultOpenSlides adds the configured default ids. Per-application
 * state is kept in AppViewContext entries that getAppViewContext creates on demand.
 */
package zalmerio.eye.site;

import java.util.HashMap;
import java.util.HashSet;

import zalmerio.config.Configuration;

/**
 * Provides current context of user view state: what panels of screen are opened and closed... 
 */
public class ViewContext {
	
    /**
     * Comma-separated slide ids read once at class load; the default opens the modules, workspaces
     * and log location slides.
     */
    protected static final String defaultsSlidesOpen = Configuration.getInstance().getPropertiesManager().getProperty("view.slidesOpen","rootModule,workspaces,logLocation");
	
	public static final String MODULES_SLIDE_ID = "rootModule";
	
	public static final String VERIFIERS_SLIDE_ID = "rootVerifier";
	
	public static final String ENTERPRISE_SLIDE_ID = "rootEnterprise";
	
	public static final String USER_SEARCH_SLIDE_ID = "UserSearch";
	
	public static final String WORKSPACES_SLIDE_ID = "rootWorkspace";
	
	public static final String LOG_FIND_ID = "logFind";
	
	public static final String LOG_TOOLS_ID = "logTools";
	
    public static final String LOG_LOCATION_ID = "logLocation";

    public static final String LOG_FILTERS_ID = "logFilters";

    public static final String TRANSACTION_DETECTION_THRESHOLDS_ID = "transactionDetectionSlides";

	/**
	 * Set of string slides id. 
	 */
	public HashSet mainSlidesOpen = new HashSet();
	
    /**
     * Maps an application id to its AppViewContext.
     */
    public HashMap usedAppPage = new HashMap();
    
    public String managementWidth;
    
    
    public ViewContext() {
        
    }
    
	public void setSlideOpen(String slideId) {
		// A null id is ignored; adding an id that is already open changes nothing.
		if(slideId!=null) mainSlidesOpen.add(slideId);
	}
	
	public void setSlideClose(String slideId) {
		if(slideId!=null) mainSlidesOpen.remove(slideId);
	}
	
	public void updateSlideOpen(String slideId, boolean isOpen) {
		if(isOpen) setSlideOpen(slideId);
		else setSlideClose(slideId);
	}

	
    public void updateDefaultOpenSlides() {
    	// Only adds ids and never closes others; entries are not trimmed, so a space after a comma
    	// becomes part of the id.
    	String[] slides = defaultsSlidesOpen.split(",");
    	for(int i=0; i<slides.length; i++) {
    		this.setSlideOpen(slides[i]);
    	}
    }
	
	public boolean isSlideOpen(String slideId) {
		if(slideId!=null && mainSlidesOpen.contains(slideId)) return true;
		return false;
	}
	
    public void setUsePage(String appId, String page) {
        // Null or empty app ids or pages are ignored, leaving any earlier page in place.
        if(appId==null || appId.length()<=0 || page==null || page.length()<=0)
            return;
        AppViewContext appContext = getAppViewContext(appId, true);
        appContext.page = page;
    }
    
    public void removeUsePage(String appId) {
        AppViewContext appContext = getAppViewContext(appId, true);
        appContext.page = null;
    }
    
    public String getUsePage(String appId) {
        if(appId==null) return null;
        // Reading creates an empty entry for an unknown application, so getters also grow the map.
        AppViewContext appContext = getAppViewContext(appId, true);
        return appContext.page;
    }
    
    public void setSelectedTab(String appId, String selTabId) {
        if(appId==null || appId.length()<=0) return; 
        AppViewContext appContext = getAppViewContext(appId, true);
        appContext.selectedTab = selTabId;
    }
    
    public String getSelectedTab(String appId) {
        if(appId==null) return null;
        AppViewContext appContext = getAppViewContext(appId, true);
        return appContext.selectedTab;
    }
    
    /**
     * Returns null for a null id, and null for an unknown id unless create is true, in which case
     * a new empty entry is stored and returned.
     */
    public AppViewContext getAppViewContext(String appId, boolean create) {
        if(appId==null) return null;
        AppViewContext appContext = (AppViewContext)this.usedAppPage.get(appId);
        if(create && appContext==null) {
            appContext = new AppViewContext();
            usedAppPage.put(appId, appContext);
        }
        return appContext;
    }
    
    
}
