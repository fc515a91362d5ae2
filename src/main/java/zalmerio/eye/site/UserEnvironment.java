/*
 * Holds per-session state for one web user, stored in the HTTP session under USER_ENV_PARAMETER
 * and fetched or created through getUserEnvironment. Two attribute maps hold values: temp
 * attributes are removed on read by default, while global ones stay until removed, and the current
 * wizard controller lives in the global map. Helpers such as the history, searches, view context
 * and main view model are transient and created lazily on first use, so they come back empty after
 * the session is serialized. The static request-based helpers getUserContext and getUserProp build
 * their objects once per environment from the request and cache them.
 */
package zalmerio.eye.site;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

import zalmerio.eye.SiteManagment;
import zalmerio.eye.issuetracking.IssueTracking;
import zalmerio.eye.managment.ApplicationComponent;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.security.WebSecurityManager;
import zalmerio.eye.site.controllers.SiteWizardController;
import zalmerio.eye.site.main.MainViewModel;
import zalmerio.eye.system.MessageTip;
import zalmerio.eye.system.ZalmeRioSystemMnager;

/**
 * -------------------------------------------------
 * | UserEnvironment class represents user history |
 * | session temporary user data                   |
 * |                                               |
 * -------------------------------------------------
 *
 */

public class UserEnvironment implements Serializable {
    final static long serialVersionUID = 8650140143925858L;
    public final static String USER_ENV_PARAMETER = "UserEnvironment";
    protected transient ProgressRunner progressRunner;
    /**
     * Not transient, so it is serialized with the session, and its values must then be
     * Serializable for that to succeed.
     */
    protected HashMap tempAttributes = new HashMap();
    protected HashMap globalAttributes = new HashMap();

    /**
     * Transient helpers are null after deserialization, so their getters recreate them on demand
     * instead of relying only on these initializers.
     */
    protected transient UserHistory hist = new UserHistory();
    protected transient SearchValuesMgr searchMgr = new SearchValuesMgr();
    protected transient UserSearches searches = new UserSearches();
    protected transient ApplicationComponent selectedComponent;
    protected transient UserContext userContext;
    protected transient MainViewModel mainViewModel;
    protected transient ViewContext viewContext;
    /**
     * Set to the creation time in milliseconds by the constructor and not changed afterwards.
     */
    protected long wizardWindowId;
    protected UserEnvironment mainEnv;
    protected transient UserProperties userProp = null;
    /**
     * Filled lazily from the system configuration by getNextTip and shortened as tips are handed
     * out.
     */
    protected List userTips = null;
    protected transient IssueTracking issueTracking = null;
    protected static final Logger log = Logger.getLogger(UserEnvironment.class);

        /**
         * Returns the user environment stored in the session, creating it if needed
         *
         * @param request Http request
         * @return instance of user environment object
         */
    public static UserEnvironment getUserEnvironment(HttpServletRequest request) {
        // Without a request there is nowhere to store the environment, so a fresh, unstored one is
        // returned.
        if(request == null) return createUserEnvironment();
        // getSession(false) never creates a session; without one the returned environment is not
        // stored, so anything set on it is lost after the call.
        HttpSession session = request.getSession(false);
        if(session != null) {
            UserEnvironment result = (UserEnvironment) session.
                                     getAttribute(USER_ENV_PARAMETER);
            // First access in this session: create and store it so later requests see the same
            // instance.
            if(result == null) {
                result = createUserEnvironment();
                session.setAttribute(USER_ENV_PARAMETER, result);
            }
            return result;
        } else {
            return createUserEnvironment();
        }
    }

    protected static UserEnvironment createUserEnvironment() {
        return new UserEnvironment();
    }


    public void clear() {
      clearTempAttributes();
    }

    public void clearTempAttributes() {
      tempAttributes.clear();
    }

    /**
     * Reads remove the entry by default, so a value is consumed once: after
     * setTempAttribute("msg", "x"), the first getTempAttribute("msg") gives "x" and a second gives
     * null.
     */
    public Object getTempAttribute(String key) {
      return getTempAttribute(key, true);
    }
    public Object getTempAttribute(String key, boolean doRemove) {
      Object result = tempAttributes.get(key);
      if (doRemove) removeTempAttribute(key);
      return result;

    }
    public void setTempAttribute(String key, Object value) {
      tempAttributes.put(key, value);
    }
    public void removeTempAttribute(String key) {
      tempAttributes.remove(key);
    }

    public void clearGlobalAttributes() {
      globalAttributes.clear();
    }
    public Object getGlobalAttribute(String key) {
      return globalAttributes.get(key);

    }
    public void setGlobalAttribute(String key, Object value) {
      globalAttributes.put(key, value);
    }
    public void removeGlobalAttribute(String key) {
      globalAttributes.remove(key);
    }

    /**
     * Getter for link ProgressRunner
     *
     * @return progressRunner
     */
    public ProgressRunner getProgressRunner() {
        return progressRunner;
    }

    /**
     * Setter for link ProgressRunner
     *
     * @param progressRunner new progress runner
     */
    public void setProgressRunner(ProgressRunner progressRunner) {
        this.progressRunner = progressRunner;
    }

    public void removeProgressRunner() {
        setProgressRunner(null);
    }

    /**
     * Recreated here when null, as after the session is deserialized, since the field is
     * transient.
     */
    public UserHistory getHist() {
        if(hist == null) {
            hist = new UserHistory();
        }
        return hist;
    }

    public void setHist(UserHistory hist) {
        this.hist = hist;
    }

    public SearchValuesMgr getSearchValuesMgr() {
        if(searchMgr == null) {
            searchMgr = new SearchValuesMgr();
        }
        return searchMgr;
    }

    public UserSearches getUserSearches() {
        if(searches == null) {
            searches = new UserSearches();
        }
        return searches;
    }

    public void setUserSearches(UserSearches searches) {
        this.searches = searches;
    }

    /**
     * With nothing selected, asks the components manager with a null id for the user's default
     * component and caches it; once a component is cached, the user argument is ignored.
     */
    public ApplicationComponent getSelectedComponent(UserSecurity user) {
        if(selectedComponent == null) {
            selectedComponent = SiteManagment.getInstance().
               getApplicationComponentsManager().
                    getApplicationComponent(user, null, true);
        }
        return selectedComponent;
    }

    public void setSelectedComponent(UserSecurity user, String selectedComponentId) {
        // A null or empty id clears the selection, so the next getSelectedComponent resolves the
        // default again.
        if(selectedComponentId == null || selectedComponentId.length() == 0) {
            selectedComponent = null;
        } else {
            selectedComponent = SiteManagment.getInstance().
                getApplicationComponentsManager().
                    getApplicationComponent(user, selectedComponentId, true);
        }
    }


    /**
     * The controller is kept in the global attribute map under CURRENT_CONTROLLER, so it persists
     * across requests and is also reachable through the global attribute methods.
     */
    public void setSiteWizardController(SiteWizardController controller) {
        if(controller == null) {
            this.removeGlobalAttribute("CURRENT_CONTROLLER");
        } else {
            this.setGlobalAttribute("CURRENT_CONTROLLER", controller);
        }
    }

    public SiteWizardController getSiteWizardController() {
        return(SiteWizardController) this.
            getGlobalAttribute("CURRENT_CONTROLLER");
    }

    public void removeSiteWizardController() {
        this.removeGlobalAttribute("CURRENT_CONTROLLER");
    }

    /**
     * Builds the context once per environment from the user given by WebSecurityManager, the
     * session id (null with no session), the remote address and the host. Without a session the
     * environment is new on each call, so the context is rebuilt every time.
     */
    public static UserContext getUserContext(HttpServletRequest request) {
        UserEnvironment env = getUserEnvironment(request);
        if(env.userContext == null) {
            env.userContext = new UserContext();
            env.userContext.setUser(WebSecurityManager.getInstance().
                getUserSecurity(request));
            HttpSession session = request.getSession(false);
            String sessionId = session != null ? session.getId() : null;
            String address = request.getRemoteAddr();
            String host = request.getRemoteHost();
            if(host == null || host.length() == 0) {
                host = request.getRemoteHost();
            }
            env.userContext.setSessionId(sessionId);
            env.userContext.setClientIp(address);
            env.userContext.setHostName(host);
        }
        return env.userContext;
    }

    /**
     * Drops the cached context so the next getUserContext call rebuilds it from the request; an
     * already built mainViewModel or userProp is not rebuilt.
     */
    public static void removeUserContext(HttpServletRequest request) {
        UserEnvironment env = getUserEnvironment(request);
        env.userContext = null;
    }

    public UserContext getUserContext() {
        return userContext;
    }

    public void setUserContext(UserContext context) {
        this.userContext = context;
    }

    /**
     * Synchronized so concurrent requests of one session create a single model; the model receives
     * the userContext present at creation, and later changes to userContext are not passed to it.
     */
    public synchronized MainViewModel getMainViewModel() {
        if(mainViewModel == null) {
            mainViewModel = new MainViewModel();
            mainViewModel.setUserContext(userContext);
        }
        return mainViewModel;
    }

    public void setMainViewModel(MainViewModel mainViewModel) {
        this.mainViewModel = mainViewModel;
    }

    public ViewContext getViewContext() {
        if(viewContext == null) {
            viewContext = createViewContext();
        }
        return viewContext;
    }

    /**
     * Protected hook; each new context starts with its default open slides set.
     */
    protected ViewContext createViewContext() {
        ViewContext result = new ViewContext();
        result.updateDefaultOpenSlides();
        return result;
    }

    public void setViewContext(ViewContext viewContext) {
        this.viewContext = viewContext;
    }

    /**
     * Pages are kept per selected component id; the field is read directly without resolving a
     * default, so with no component selected the call does nothing.
     */
    public void setUsePage(String page) {
        ViewContext context = getViewContext();
        if(selectedComponent != null) {
            context.setUsePage(selectedComponent.getId(), page);
        }
    }

    /**
     * Returns null while no component is selected.
     */
    public String getUsePage() {
        ViewContext context = getViewContext();
        if(selectedComponent != null) {
            return context.getUsePage(selectedComponent.getId());
        }
        return null;
    }

    /**
     * With no selected component, a fresh AppViewContext is returned that is not kept in the view
     * context, so changes to it are lost.
     */
    public AppViewContext getAppViewContext() {
        ViewContext context = getViewContext();
        if(selectedComponent != null) {
            return context.getAppViewContext(selectedComponent.getId(), true);
        }
        return new AppViewContext();
    }

    public long getWizardWindowId() {
        return wizardWindowId;
    }

    public UserEnvironment() {
        wizardWindowId = System.currentTimeMillis();
    }

    /**
     * Built once per environment from the request's user context and cached; the user's properties
     * file is loaded at that moment.
     */
    public static UserProperties getUserProp(HttpServletRequest request) {
        UserEnvironment env = getUserEnvironment(request);
        if(env.userProp == null) {
            env.userProp = new UserProperties(getUserContext(request));
        }
        return env.userProp;
    }

    /**
     * Gives out each tip at most once per environment: the first tip whose exclude pattern is
     * absent or does not match currentPage is removed from userTips and returned, and a null page
     * accepts the first tip. Example: with tips A (pattern "admin.*") and B (no pattern) and page
     * "admin/home", A is skipped and B returned, leaving [A].
     */
    public MessageTip getNextTip(String currentPage) {
        if(userTips == null) {
            // Loaded only on the first call; later calls keep using and shortening the same list.
            userTips = ZalmeRioSystemMnager.getInstance().getConfig().getTipsList();
        }
        MessageTip result = null;
        if(userTips != null) {
            for(int i = 0; i < userTips.size(); i++) {
                result = (MessageTip) userTips.get(i);
                if(currentPage == null
                    || result.getExcludePagePattern() == null
                    || !result.getExcludePagePattern().matcher(currentPage).matches()) {
                    userTips.remove(i);
                    return result;
                } else {
                    // Reset so that a non-matching last tip is not returned; null means no tip
                    // fits.
                    result = null;
                }
            }
        }
        return result;
    }


    public IssueTracking getIssueTracking() {
        return issueTracking;
    }

    public void setIssueTracking(IssueTracking issueTracking) {
        this.issueTracking = issueTracking;
    }
}
