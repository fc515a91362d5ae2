/*
 * Keeps the widget and dashboard catalogue for the site, loaded from XML files under the widgets
 * configuration folder, and serves it to request handlers. A single lazily built instance first
 * loads widgets from the system then the user component folders, then dashboards from the system
 * then the user layout folders, and only then builds the data manager from those dashboards.
 * Widgets are held by id and dashboards by a "type;id" key, and a reload replaces a whole map at
 * once. Per-user lookups try the user's own environment folder, then the user layout or component
 * folder, then the system one, and every candidate path must stay inside its base folder.
 */
package zalmerio.eye.site.widgets;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.security.ZalmerioSecurityManager;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.UserContextManager;
import zalmerio.eye.site.UserEnvironment;
import zalmerio.eye.site.widgets.actions.WidgetActionExecuter;
import zalmerio.eye.site.widgets.data.WidgetsDataCache;
import zalmerio.eye.site.widgets.data.WidgetsDataManager;
import zalmerio.eye.site.widgets.gadgets.GadgetSpecData;
import zalmerio.eye.site.widgets.view.WidgetLayout;
import zalmerio.eye.site.widgets.view.WidgetsView;
import zalmerio.eye.site.widgets.view.WidgetsViewLayout;
import zalmerio.eye.util.FileWatcher;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * Constructed only through getIntsance, since the constructor is private; the two maps are the
 * shared state that every lookup reads.
 */
public class ZalmeRioWidgetsManager {

	protected static final Logger log =Logger.getLogger(ZalmeRioWidgetsManager.class);
	/**
	 * The single instance, assigned inside getIntsance before its data manager is attached.
	 */
	private static ZalmeRioWidgetsManager current = null;

	/**
	 * Spec URLs look like "portal/gadgets/<widgetId>.xml"; getGadgetSpec strips this prefix and
	 * the ".xml" suffix to find the gadget folder.
	 */
	public static final String GADGET_SPEC_URL_PREFIX = "portal/gadgets/";

	public static final String WIDGETS_PATH = Configuration.ZALMERIO_ROOT_PATH+"conf/ui/widgets";

	/**
	 * Widget folders here are flagged as system widgets; each holds a widget.xml and may hold a
	 * gadget.xml.
	 */
	public File WIDGETS_SYSTEM_PATH = new File(ZalmeRioWidgetsManager.WIDGETS_PATH + "/components/system").getAbsoluteFile();

	public File WIDGETS_USER_PATH = new File(ZalmeRioWidgetsManager.WIDGETS_PATH + "/components/user").getAbsoluteFile();

	public File DASHBOARDS_SYSTEM_PATH = new File(ZalmeRioWidgetsManager.WIDGETS_PATH + "/layout/system").getAbsoluteFile();

	/**
	 * New dashboards saved by updateWidgetsView go under this folder, in a subfolder named after
	 * the view type.
	 */
	public File DASHBOARDS_USER_PATH = new File(ZalmeRioWidgetsManager.WIDGETS_PATH + "/layout/user").getAbsoluteFile();

	/**
	 * One watcher per folder; checkForUpdate asks them whether anything changed and reloads
	 * widgets when either widget watcher reports a change.
	 */
	protected FileWatcher systemWidgetsWatcher = new FileWatcher(WIDGETS_SYSTEM_PATH);
	protected FileWatcher userWidgetsWatcher = new FileWatcher(WIDGETS_USER_PATH);
	protected FileWatcher systemDashboardsWatcher = new FileWatcher(DASHBOARDS_SYSTEM_PATH);
	protected FileWatcher userDashboardsWatcher = new FileWatcher(DASHBOARDS_USER_PATH);

	/**
	 * Maps widget id to ZalmeRioWidget; when a system and a user widget share an id, the user one
	 * wins because it is loaded second.
	 */
	protected HashMap widgets = new HashMap();

	/**
	 * Maps "viewType;id" (see getDashboardUniqueId) to WidgetsView, covering the home and portal
	 * views from both layout folders.
	 */
	protected HashMap dashboards = new HashMap();

	/**
	 * Starts at -1 so the first getAllDashboardsList call past the interval reloads; it is only
	 * set when a layout folder exists, so with neither folder present every call reloads.
	 */
	protected long lastDashboardsCheck = -1;

	/**
	 * Milliseconds between dashboard reloads in getAllDashboardsList, 5000 unless the
	 * widgets.reloadInterval property sets it.
	 */
	protected long reloadInterval = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("widgets.reloadInterval",5000);

	/**
	 * When true, getAllDashboardsList refreshes each view's user context instead of reloading
	 * dashboards from disk.
	 */
	protected boolean useUserContextManager = false;

	private WidgetsDataManager widgetsDataManager;
	
	private ZalmeRioWidgetsManager(){}

	/**
	 * Builds the instance in a fixed order: widgets, then dashboards, then the data manager, which
	 * is given the dashboards already loaded. Because loadDashboards has just set
	 * lastDashboardsCheck, the getAllDashboards call here does not trigger a second load.
	 */
	public static synchronized ZalmeRioWidgetsManager getIntsance(){
		if(current == null){
			synchronized (ZalmeRioWidgetsManager.class) {
				if(current == null){
					current = new ZalmeRioWidgetsManager();
					current.loadWidgets();
					current.loadDashboards();
					WidgetsDataManager widgetsDataManager = new WidgetsDataManager(current.getAllDashboards());
					current.widgetsDataManager = widgetsDataManager;
				}
			}
		}
		return current;
	}

	/**
	 * Array form of getAllDashboardsList, so it can also reload dashboards or refresh user
	 * contexts as a side effect.
	 */
	public WidgetsView[]  getAllDashboards(){
		List widgetsViewList = getAllDashboardsList();
		if(widgetsViewList != null){
			return (WidgetsView[])widgetsViewList.toArray(new WidgetsView[widgetsViewList.size()]);
		}
		return new WidgetsView[0];
	}

	/**
	 * Returns a new list on every call, so callers may remove entries from it without touching the
	 * dashboards map.
	 */
	public List  getAllDashboardsList(){
		List widgetsViewList = new ArrayList();
		if(dashboards != null){
			// In this mode a view whose stored context differs from the one the context manager
			// now holds for the same user name is given the current context and re-initialised;
			// the files on disk are not rechecked.
			if(useUserContextManager){
				Iterator it = dashboards.values().iterator();
				UserContextManager userContextMgr = UserContextManager.getInstance();
				while(it.hasNext()){
					WidgetsView widgetsView = (WidgetsView)it.next();
					UserContext userContext = widgetsView.getUserContext();
					if(userContext != null){
						String userName = userContext.getUser().getUser().getName();
						UserContext serUserContext =  userContextMgr.getUserContext(userName);
						if(serUserContext != null && serUserContext != userContext && ! UserContext.userContextsEquals(userContext, serUserContext)){
							widgetsView.setUserContext(serUserContext);
							widgetsView.init();
						}
					}
					widgetsViewList.add(widgetsView);
				}
				return widgetsViewList;
			}
			// Example: with the default 5000 ms interval and the last check 6000 ms ago,
			// dashboards are reloaded before the list is built; at 4000 ms the cached map is used.
			if(System.currentTimeMillis() - lastDashboardsCheck > reloadInterval){
				loadDashboards();
			}
			widgetsViewList.addAll(dashboards.values());
		}
		return widgetsViewList;
	}

	/**
	 * Builds into a fresh map and swaps the field at the end, so a reader sees either the old or
	 * the new widget set, never a partial one.
	 */
	protected synchronized void loadWidgets(){
		HashMap newWidgets = new HashMap();
		loadWidgets(newWidgets,WIDGETS_SYSTEM_PATH,true);
		loadWidgets(newWidgets,WIDGETS_USER_PATH,false);
		widgets = newWidgets;
	}

	/**
	 * Each direct subfolder of dir is one widget; plain files are skipped, and subfolders without
	 * a parsable widget.xml are left out.
	 */
	protected void loadWidgets(HashMap map,File dir,boolean isSystem){
		if(!dir.exists()){
			return;
		}
		File[] files = dir.listFiles();
		if(files != null){
			for (int i = 0; i < files.length; i++) {
				File widgetDir = files[i];
				if(! widgetDir.isDirectory()){
					continue;
				}
				ZalmeRioWidget widget = loadWidget(widgetDir);
				if(widget != null){
					widget.setSystem(isSystem);
					map.put(widget.getId(), widget);
				}
			}
		}
	}

	/**
	 * Returns null when widget.xml is missing, does not parse to a document, or any step throws;
	 * the failure is logged and loading carries on with the other folders.
	 */
	protected ZalmeRioWidget loadWidget(File widgetDir){
		File f = (new File(widgetDir,"widget.xml").getAbsoluteFile());
		ZalmeRioWidget result = null;
		try {
			if (f.exists()) {
				Document doc = XMLUtil.parseXML(f.getAbsolutePath());
				if(doc != null) {
					Element elem = doc.getDocumentElement();
					if (elem != null) {
						result = new ZalmeRioWidget();
						result.setWidgetFile(f);
						result.setConfiguration(elem);
					}
				}
			}
		} catch (Exception e) {
			log.error("Failed to load widget " + f, e);
			result = null;
		}
		return result;
	}

	public ZalmeRioWidget getWidget(String id){
		return  (ZalmeRioWidget)widgets.get(id);
	}

	public ZalmeRioWidget[] getUserWidgets(HttpServletRequest request,String layoutKey){
		UserContext context = UserEnvironment.getUserContext(request);
		String user = (context != null && context.getUser() != null && context.getUser().getUser() != null) ? context.getUser().getUser().getName() : "noSecurity";
		File f = (new File(Configuration.ZALMERIO_ROOT_PATH + "conf/usersEnv/" + user + "/" + layoutKey + ".xml").getAbsoluteFile());
		// The canonical path must stay inside the user's folder; a key such as "../x" that
		// resolves outside it returns an empty result instead of trying the next folder.
		if (! isInsideFolder(new File(Configuration.ZALMERIO_ROOT_PATH + "conf/usersEnv/" + user), f)) {
			return new ZalmeRioWidget[0];
		}
		// Fallback order: the user's own file, then layout/user, then layout/system; the first
		// existing file is used.
		if (! f.exists()) {
			f = (new File(WIDGETS_PATH+"/layout/user/" + layoutKey + ".xml").getAbsoluteFile());
			if (! isInsideFolder(DASHBOARDS_USER_PATH, f)) {
				return new ZalmeRioWidget[0];
			}
		}
		if (! f.exists()) {
			f = (new File(WIDGETS_PATH+"/layout/system/" + layoutKey + ".xml").getAbsoluteFile());
			if (! isInsideFolder(DASHBOARDS_SYSTEM_PATH, f)) {
				return new ZalmeRioWidget[0];
			}
		}
		if (! f.exists()) {
			return new ZalmeRioWidget[0];
		}
		WidgetsViewLayout layout = new WidgetsViewLayout();
		layout.setKey(layoutKey);
		// A parse failure is only logged, so the method goes on with the layout as set so far.
		try {
			Document doc = XMLUtil.parseXML(f.getAbsolutePath());
			if(doc != null) {
				Element e = doc.getDocumentElement();
				if (e != null) {
					layout.setConfiguration(e);
				}
			}
		} catch (Exception e) {
			log.error("Failed to load widgets view layout", e);
		}
		ArrayList result = new ArrayList();
		WidgetLayout[] layouts = layout.getWidgetsLayout();
		for (int i = 0; i < layouts.length; i++) {
			WidgetLayout widgetLayout = layouts[i];
			ZalmeRioWidget widget = getWidget(widgetLayout.getWidgetId());
			// A widget is kept when it has no view, no policy, or a policy that allows this
			// request; ids with no loaded widget are dropped.
			if(widget!= null && (widget.getView() == null || widget.getView().getPolicy() == null || widget.getView().getPolicy().isAllowToView(request)))
				result.add(widget);
		}
		return (ZalmeRioWidget[])result.toArray(new ZalmeRioWidget[result.size()]);
	}

	/**
	 * Looks for <gadgetName>/gadget.xml in the user's environment folder, then components/user,
	 * then components/system. Returns null when none exists or a candidate resolves outside its
	 * base folder.
	 */
	public File getUserGadgetFile(HttpServletRequest request,String gadgetName){
		UserContext context = UserEnvironment.getUserContext(request);
		String user = (context != null && context.getUser() != null && context.getUser().getUser() != null) ? context.getUser().getUser().getName() : "noSecurity";
		File f = (new File(Configuration.ZALMERIO_ROOT_PATH + "conf/usersEnv/" + user + "/" + gadgetName + "/gadget.xml").getAbsoluteFile());
		if (! isInsideFolder(new File(Configuration.ZALMERIO_ROOT_PATH + "conf/usersEnv/" + user), f)) {
			return null;
		}
		if (! f.exists()) {
			f = (new File(WIDGETS_PATH+"/components/user/" + gadgetName + "/gadget.xml").getAbsoluteFile());
			if (! isInsideFolder(WIDGETS_USER_PATH, f)) {
				return null;
			}
		}
		if (! f.exists()) {
			f = (new File(WIDGETS_PATH+"/components/system/" + gadgetName + "/gadget.xml").getAbsoluteFile());
			if (! isInsideFolder(WIDGETS_SYSTEM_PATH, f)) {
				return null;
			}
		}
		if (! f.exists()) {
			return null;
		}

		return f;
	}

	/**
	 * Lists one spec URL per loaded widget whose folder holds a gadget.xml, sorted alphabetically;
	 * for a widget with id "chart" the entry is "portal/gadgets/chart.xml".
	 */
	public String[] getGadgetSpecUrls(HttpServletRequest request){
		ArrayList list = new ArrayList();
		Collection col  = widgets.values();
		ZalmeRioWidget[] widgets = (ZalmeRioWidget[])col.toArray(new ZalmeRioWidget[col.size()]);
		for (int i = 0; i < widgets.length; i++) {
			ZalmeRioWidget zalmeRioWidget = widgets[i];
			File f = zalmeRioWidget.getWidgetDirectory();
			if(f != null && new File(f,"gadget.xml").getAbsoluteFile().exists()){
				list.add(GADGET_SPEC_URL_PREFIX + zalmeRioWidget.getId() + ".xml");
			}
		}
		String[] result = (String[])list.toArray(new String[list.size()]);
		if(result.length>1){
			Arrays.sort(result);
		}
		return result;
	}

	/**
	 * Turns each gadget spec URL into a GadgetSpecData built from the spec's ModulePrefs
	 * attributes, leaving out gadgets that are hidden, tied only to invalid components, or need a
	 * permission the user lacks. A gadget whose spec fails to parse is logged and skipped without
	 * stopping the others.
	 */
	public GadgetSpecData[] getGadgetSpecDatas(HttpServletRequest request){
		List gadgetSpecDatasList = new ArrayList();
		SiteManagment mgmt =SiteManagment.getInstance();
		String[] gadgetNames = getGadgetSpecUrls(request);
		if(gadgetNames != null){
			for (int i = 0; i < gadgetNames.length; i++) {
				try {
					Element elem = getGadgetSpec(request,gadgetNames[i]);
					if(elem != null){
						elem = XMLUtil.getFirstElementByTagName(elem, "ModulePrefs");
						if(elem != null){
							String id = gadgetNames[i];
							String name = XMLUtil.getAttribute(elem, "title", "");
							String description = XMLUtil.getAttribute(elem, "description", "");
							String gadgetType = XMLUtil.getAttribute(elem, "gadgetType", null);
							// Missing or empty gadgetType becomes "default".
							if(gadgetType == null || gadgetType.length() == 0){
								gadgetType = "default";
							}
							String gadgetImageType = XMLUtil.getAttribute(elem, "gadgetImageType", null);
							if(gadgetImageType == null || gadgetImageType.length() == 0){
								gadgetImageType = "default";
							}else{
								// A named image type is kept only when a matching .gif exists
								// under the site's add-gadget image folder; otherwise "default" is
								// used.
								File imageFile = (new File(Configuration.ZALMERIO_SITE_ROOT + "images/widgets/dashboard/header/addgadget/"+gadgetImageType+".gif").getAbsoluteFile());
								if(!imageFile.exists()){
									gadgetImageType = "default";
								}
							}
							
							int position = XMLUtil.getAttribute(elem,"position", 500); //default position 500
							boolean showInDashboards = XMLUtil.getAttribute(elem,"showInDashboards", true); //default is show this gadget

							if(showInDashboards){

								// A comma-separated list such as "a,b" keeps the gadget when any
								// one id is valid; an empty attribute skips the check.
								String component = XMLUtil.getAttribute(elem, "component", null);
								if (component != null) {
									String[] compIdsArr = component.split(",");
									if (component.length() > 0 && compIdsArr != null && compIdsArr.length>0) {
										boolean componentOk = false;
										//check every component that in component list at last one is valid
										//if not at last one is valid hide this gadget
										for (int k = 0; k < compIdsArr.length; k++) {
											String compId = compIdsArr[k];
											componentOk = mgmt.getZalmerioManagment().isComponentValid(compId);
											if(componentOk){
												break;
											}
										}
										if(!componentOk){
											// Skips to the next gadget because no listed component
											// is valid.
											continue;
										}
									}
								}

								// The permission check runs only with security enabled and only
								// when the spec names a secureActionId and the request has a user
								// context; a context with no user is let through.
								if(ZalmerioSecurityManager.getInstance().isEnabled()){
									String secureActionId = XMLUtil.getAttribute(elem,"secureActionId",null);
									UserContext context = UserEnvironment.getUserContext(request);
									if(context != null && secureActionId != null && secureActionId.length() > 0){
										UserSecurity user = context.getUser();
										if(user != null && ! user.isHavePermission(secureActionId)){
											continue;
										}
									}
								}
								
								GadgetSpecData specData = new GadgetSpecData();
								specData.setId(id);
								specData.setName(name);
								specData.setDescription(description);
								specData.setGadgetType(gadgetType);
								specData.setImageName(gadgetImageType);
								specData.setPosition(position);
								specData.setComponent(component);
								gadgetSpecDatasList.add(specData);
							}
						}
					}
				} catch (Exception e) {
					log.error("Failed to parse gadget spec " +gadgetNames[i], e);
				}
			}
		}
		// Final order comes from GadgetSpecData's comparator, not from the URL order used while
		// building.
		if(gadgetSpecDatasList.size() > 1){
			Collections.sort(gadgetSpecDatasList,GadgetSpecData.GADGET_SPEC_DATA_COMPARATOR);
		}
		return (GadgetSpecData[])gadgetSpecDatasList.toArray(new GadgetSpecData[gadgetSpecDatasList.size()]);
	}

	/**
	 * The user watcher is called before the || so both widget watchers are always queried, even
	 * when the system one already reported a change. The dashboard watchers are queried too, and
	 * the data cache is then checked against the current dashboards, which may themselves reload
	 * on the interval.
	 */
	public synchronized void checkForUpdate(){
		boolean result = systemWidgetsWatcher.isFileChanged(true);
		result = userWidgetsWatcher.isFileChanged(true) || result;
		if(result){
			loadWidgets();
		}
		result = systemDashboardsWatcher.isFileChanged(true);
		result = userDashboardsWatcher.isFileChanged(true) || result;

		WidgetsDataCache cache = getWidgetsDataCache();
		if (cache != null) {
			cache.checkForChanged(getAllDashboards());
		}
	}

	/**
	 * Returns null when no widget has this id.
	 */
	public WidgetActionExecuter createActionExecuter(String widgetId){
		return createActionExecuter(getWidget(widgetId));
	}

	/**
	 * The executer is initialised before it is returned, so callers get it ready to use.
	 */
	public WidgetActionExecuter createActionExecuter(ZalmeRioWidget widget){
		if(widget == null){
			return null;
		}
		WidgetActionExecuter result = null;
		if(widget != null){
			result = new WidgetActionExecuter(widget);
			result.init();
		}
		return result;
	}

	/**
	 * System dashboards load first, so a user dashboard with the same type and id replaces the
	 * system one in the new map.
	 */
	protected synchronized void loadDashboards(){
		HashMap newDashboards = new HashMap();
		loadDashboards(newDashboards,DASHBOARDS_SYSTEM_PATH);
		loadDashboards(newDashboards,DASHBOARDS_USER_PATH);
		dashboards = newDashboards;
	}

	/**
	 * Reads the "home" and "portal" view-type subfolders of dir and records the time of this
	 * check.
	 */
	protected void loadDashboards(HashMap map,File dir){
		if(!dir.exists()){
			return;
		}
		loadDashboards(map,dir,"home");
		loadDashboards(map,dir,"portal");
		lastDashboardsCheck = System.currentTimeMillis();
	}

	/**
	 * Only plain files in the view-type folder are read. A file is parsed when no view is cached
	 * under its file name or the file is newer than the cached view, and the parsed view is stored
	 * under its type and its own id.
	 */
	protected void loadDashboards(HashMap map,File dir,String viewType) {
		dir = new File(dir, viewType);
		if (!dir.exists()) {
			return;
		}
		File[] files = dir.listFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				File dashboardFile = files[i];
				if (dashboardFile.isDirectory()) {
					continue;
				}
				WidgetsView cachedView = getWidgetsView(viewType, dashboardFile.getName());
				if (cachedView == null || cachedView.getLastModified() < dashboardFile.lastModified()) {
					WidgetsView view = getWidgetsView(dashboardFile);
					if (view != null) {
						String key = getDashboardUniqueId(viewType, view.getId());
						map.put(key, view);
					}
				}
			}
		}
	}

	/**
	 * Default views are the ones of the "portal" type.
	 */
	public WidgetsView getDefaultWidgetsView(String id){
		return getWidgetsView("portal",id);
	}

	public WidgetsView getWidgetsView(String viewType,String id){
		return getWidgetsView(null,viewType,id);
	}

	/**
	 * The request is not used; the lookup is by the "viewType;id" key alone.
	 */
	public WidgetsView getWidgetsView(HttpServletRequest request,String viewType,String id){
		String dashboardName = getDashboardUniqueId(viewType, id);
		return (WidgetsView)dashboards.get(dashboardName);
	}

	/**
	 * Example: view type "portal" and id "sales" give the key "portal;sales".
	 */
	protected String getDashboardUniqueId(String viewType, String id){
		return viewType+";"+id;
	}

	/**
	 * Writes the view's configuration as a new XML document to view.getFile(), then stores the
	 * view in the dashboards map under its type and id. Metadata of type "Widget" is added only
	 * for a key not already in the map and only when the view has a user context. Errors are
	 * logged and not rethrown.
	 */
	protected void updateWidgetsView(WidgetsView view) throws Exception{
		File f = view.getFile();
		try {
			Document doc = XMLUtil.buildXml();
			if(doc != null){
				Element elem = view.getConfiguration(doc);
				if(elem != null){
					doc.appendChild(elem);
					XMLUtil.saveXml(doc, f);
					String dashboardUniqueId = getDashboardUniqueId(view.getType(), view.getId());
					boolean isNew = ! dashboards.containsKey(dashboardUniqueId);
					dashboards.put(dashboardUniqueId, view);

					if(isNew && view.getUserContext() != null){
						//add meta data object for new object
						MetaDataManager mdMgr = SiteManagment.getInstance().getMetaDataMgr();
						mdMgr.addXplgObjMetaData("Widget", view.getId(), view.getUserContext(), true, true);
					}
				}
			}

		} catch (Exception e) {
			log.error("Failed to updateWidgetsView " + f,e);
		}
	}

	/**
	 * A view without an id gets one built from its name plus "_" and the current millisecond
	 * count, and loses any old file so it is saved as a new file. The 1 ms sleep, with the method
	 * synchronized, keeps two saves in a row from getting the same timestamp.
	 */
	public synchronized void updateWidgetsView(HttpServletRequest request,WidgetsView view) throws Exception{
		if(view.getId() == null || view.getId().length()==0){
			Thread.sleep(1);//sleep for assure uniqueness of id
			view.setId(ZalmerioUtil.replaceSpecialCharectersFromId(view.getName())+"_"+System.currentTimeMillis());
			view.setFile(null);
		}
		// New files go to layout/user/<type>/<id>.xml, creating the folders first so the save does
		// not fail on a missing parent.
		if(view.getFile() == null){
			File f = (new File(WIDGETS_PATH+"/layout/user/" + view.getType() + "/"+ view.getId() + ".xml").getAbsoluteFile());
			if(!f.getParentFile().exists()){
				f.getParentFile().mkdirs();
			}
			view.setFile(f);
		}
		updateWidgetsView(view);
	}

	public synchronized void removeWidgetsView(HttpServletRequest request, String viewType,String id) throws Exception{
		UserContext context = UserEnvironment.getUserContext(request);
		removeWidgetsView(context, viewType, id);
	}

	/**
	 * Deletes the first existing file in the order user environment, layout/user, layout/system.
	 * The map entry, the data cache entry and the metadata are removed only when the delete
	 * succeeds.
	 */
	public synchronized void removeWidgetsView(UserContext context, String viewType,String id) throws Exception{
		String user = (context != null && context.getUser() != null && context.getUser().getUser() != null) ? context.getUser().getUser().getName() : "noSecurity";
		File f = (new File(Configuration.ZALMERIO_ROOT_PATH + "conf/usersEnv/" + user + "/" + viewType + "/" + id + ".xml").getAbsoluteFile());
		// Stops without deleting when a candidate path resolves outside its base folder.
		if(!isInsideFolder(new File(Configuration.ZALMERIO_ROOT_PATH + "conf/usersEnv/" + user), f)){
			return;
		}
		if(!f.exists()){
			f = (new File(WIDGETS_PATH+"/layout/user/" + viewType + "/"+ id + ".xml").getAbsoluteFile());
			if(!isInsideFolder(DASHBOARDS_USER_PATH, f)){
				return;
			}
		}
		if(!f.exists()){
			f = (new File(WIDGETS_PATH+"/layout/system/" + viewType + "/"+ id + ".xml").getAbsoluteFile());
			if(!isInsideFolder(DASHBOARDS_SYSTEM_PATH, f)){
				return;
			}
		}
		if(!f.exists()){
			return;
		}

		boolean deleted = f.delete();
		if(deleted){
			WidgetsView view  = (WidgetsView)dashboards.remove(getDashboardUniqueId(viewType,id));
			WidgetsDataCache cache = getWidgetsDataCache();
			if (cache != null) {
				cache.removeDashboard(view);
			}
			//remove widget meta data object from manager
			if(context != null){
				MetaDataManager mdMgr = SiteManagment.getInstance().getMetaDataMgr();
				mdMgr.removeXplgObjectMetaData("Widget", id, context, true);
			}
		}
	}

	/**
	 * Parses one dashboard file into a view and records the file's modification time, which
	 * loadDashboards compares on later reloads. Returns null, with the error logged, when parsing
	 * fails.
	 */
	public WidgetsView  getWidgetsView(File widgetsViewFile){
		WidgetsView result  = null;
		try {
			Document doc = XMLUtil.parseXML(widgetsViewFile.getAbsolutePath());
			if(doc!= null){
				Element e = doc.getDocumentElement();
				if(e != null){
					result = new WidgetsView();
					result.setConfiguration(e);
					result.setFile(widgetsViewFile);
					result.setLastModified(widgetsViewFile.lastModified());
				}
			}
		} catch (Exception e) {
			log.error("Failed to load widgets view for file " + widgetsViewFile, e);
		}
		return result;
	}

	public WidgetsView[]  getWidgetsViewList(HttpServletRequest request,String viewType){
		UserContext context = UserEnvironment.getUserContext(request);
		return getWidgetsViewList(context, viewType);
	}
	
	/**
	 * Starts from a fresh list, so dashboards the context cannot see are removed in place, walking
	 * backwards so removals do not shift the indexes still to visit. Names are then compared
	 * case-insensitively, so "alpha" sorts before "Beta".
	 */
	public WidgetsView[]  getWidgetsViewList(UserContext context ,String viewType){
		List widgetsViewList = getAllDashboardsList();
		WidgetsView view = null;
		for (int i = widgetsViewList.size()-1; i >=0 ; i--) {
			view = (WidgetsView)widgetsViewList.get(i);
			if(! view.isVisible(context)){
				widgetsViewList.remove(i);
			}
		}
		if(widgetsViewList.size() > 1){
			Collections.sort(widgetsViewList,new Comparator() {
				public int compare(Object o1, Object o2) {
					WidgetsView view0 = (WidgetsView)o1;
					WidgetsView view1 = (WidgetsView)o2;
					return view0.getName().toLowerCase().compareTo(view1.getName().toLowerCase());
				}
			});
		}
		return (WidgetsView[])widgetsViewList.toArray(new WidgetsView[widgetsViewList.size()]);
	}

	/**
	 * Reads the template <id>.xml from the templates subfolder of viewType, trying the user
	 * environment, then layout/user, then layout/system. Returns null when none exists or a path
	 * resolves outside its base folder.
	 */
	public WidgetsView  getWidgetsTemplateView(HttpServletRequest request, String viewType,String id){
		UserContext context = UserEnvironment.getUserContext(request);
		String user = (context != null && context.getUser() != null && context.getUser().getUser() != null) ? context.getUser().getUser().getName() : "noSecurity";
		File f = (new File(Configuration.ZALMERIO_ROOT_PATH + "conf/usersEnv/" + user + "/" + viewType + "/templates/" + id + ".xml").getAbsoluteFile());
		if(!isInsideFolder(new File(Configuration.ZALMERIO_ROOT_PATH + "conf/usersEnv/" + user), f)){
			return null;
		}
		if(!f.exists()){
			f = (new File(WIDGETS_PATH+"/layout/user/" + viewType + "/templates/"+ id + ".xml").getAbsoluteFile());
			if(!isInsideFolder(DASHBOARDS_USER_PATH, f)){
				return null;
			}
		}
		if(!f.exists()){
			f = (new File(WIDGETS_PATH+"/layout/system/" + viewType + "/templates/"+ id + ".xml").getAbsoluteFile());
			if(!isInsideFolder(DASHBOARDS_SYSTEM_PATH, f)){
				return null;
			}
		}

		if( !f.exists() ){
			return null;
		}

		return getWidgetsView(f);
	}

	/**
	 * Merges templates from the three folders by view id; the first folder to supply an id wins,
	 * so a user template hides a system template with the same id. The result is sorted by name
	 * with case-sensitive comparison.
	 */
	public WidgetsView[]  getWidgetsViewTemplatesList(HttpServletRequest request,String viewType){
		UserContext context = UserEnvironment.getUserContext(request);
		String user = (context != null && context.getUser() != null && context.getUser().getUser() != null) ? context.getUser().getUser().getName() : "noSecurity";
		HashMap result = new HashMap();
		ArrayList list = getWidgetsViewList(context,(new File(Configuration.ZALMERIO_ROOT_PATH + "conf/usersEnv/" + user +"/" + viewType + "/templates").getAbsoluteFile()));
		WidgetsView view = null;
		for (int i = 0; i < list.size(); i++) {
			view  = (WidgetsView)list.get(i);
			if(!result.containsKey(view.getId())){
				result.put(view.getId(), view);
			}
		}
		list = getWidgetsViewList(context,(new File(WIDGETS_PATH+"/layout/user/" + viewType + "/templates").getAbsoluteFile()));
		for (int i = 0; i < list.size(); i++) {
			view  = (WidgetsView)list.get(i);
			if(!result.containsKey(view.getId())){
				result.put(view.getId(), view);
			}
		}

		list = getWidgetsViewList(context,(new File(WIDGETS_PATH+"/layout/system/" + viewType + "/templates").getAbsoluteFile()));
		for (int i = 0; i < list.size(); i++) {
			view  = (WidgetsView)list.get(i);
			if(!result.containsKey(view.getId())){
				result.put(view.getId(), view);
			}
		}

		Collection col = result.values();
		WidgetsView[] views = (WidgetsView[])col.toArray(new WidgetsView[col.size()]);
		if(views.length > 1){
			Arrays.sort(views,new Comparator() {
				public int compare(Object o1, Object o2) {
					WidgetsView view0 = (WidgetsView)o1;
					WidgetsView view1 = (WidgetsView)o2;
					return view0.getName().compareTo(view1.getName());
				}
			});
		}
		return views;
	}

	/**
	 * Parses every .xml file directly in dir into a view, skipping files that fail to parse; a
	 * missing folder gives an empty list.
	 */
	protected ArrayList getWidgetsViewList(UserContext context ,File dir){
		ArrayList list = new ArrayList();
		if(!dir.exists()){
			return list;
		}
		File[] files = dir.listFiles();
		if(files != null){
			for (int i = 0; i < files.length; i++) {
				File file = files[i];
				if(file.isFile() && file.getName().endsWith(".xml")){
					WidgetsView view  = getWidgetsView(file);
					if(view != null){
						list.add(view);
					}
				}
			}
		}
		return list;
	}

	/**
	 * The reverse of getWidgetsViewList: keeps only dashboards the context cannot see, and leaves
	 * them unsorted.
	 */
	public List  getComplementaryDashboardsList(UserContext context, String viewType){
		List widgetsViewList = getAllDashboardsList();
		WidgetsView view = null;
		for (int i = widgetsViewList.size()-1; i >=0 ; i--) {
			view = (WidgetsView)widgetsViewList.get(i);
			if(view.isVisible(context)){
				widgetsViewList.remove(i);
			}
		}
		return widgetsViewList;
	}

	/**
	 * Works only on "portal" views. The changed view is saved only when changeLayout reports
	 * success, and a save error is logged while the method still returns true.
	 */
	public boolean changeViewLayout(HttpServletRequest request,String viewId,String newTemplateId){
		boolean result = false;
		WidgetsView view  = getWidgetsView(request, "portal", viewId);
		if(view != null){
			result = view.changeLayout(request, newTemplateId);
			if(result){
				try {
					updateWidgetsView(view);
				} catch (Exception e) {
					log.error("Failed to update view " + viewId + " after changing layout to " +newTemplateId, e);
				}
			}
		}
		return result;
	}

	/**
	 * Spec URLs containing the gadget prefix are served from local gadget.xml files:
	 * "portal/gadgets/chart.xml" becomes the name "chart" and goes through getUserGadgetFile. Any
	 * other non-empty string is opened as a URL and parsed. Returns null when nothing is found or
	 * parsing fails.
	 */
	public Element getGadgetSpec(HttpServletRequest request,String specUrl){
		Element elem = null;
		if(specUrl != null && specUrl.length() > 0 && specUrl.indexOf(ZalmeRioWidgetsManager.GADGET_SPEC_URL_PREFIX) >= 0){
			int index = specUrl.indexOf(ZalmeRioWidgetsManager.GADGET_SPEC_URL_PREFIX);
			String name = specUrl.substring(index + ZalmeRioWidgetsManager.GADGET_SPEC_URL_PREFIX.length());
			// Without the ".xml" suffix no file is looked up and null is returned.
			if(name.endsWith(".xml")){
				name = name.substring(0 ,name.length()-4);
				File f = getUserGadgetFile(request, name);
				if( f != null && f.getAbsoluteFile().exists()){
					try {
						Document doc = XMLUtil.parseXML(f.getAbsolutePath());
						if(doc != null){
							elem = doc.getDocumentElement();
						}
					} catch (Exception e) {
						log.error("Failed to parse spec url file administration " + f, e);
					}
				}
			}
		}else if (specUrl != null && specUrl.length() > 0){
			InputStream in = null;
			try {
				URL url = new URL(specUrl);
				in = url.openStream();
				if(in != null){
					Document doc = XMLUtil.parseXML(in);
					if(doc != null){
						elem = doc.getDocumentElement();
					}
				}
			} catch (Exception e) {
				log.error("Failed to parse spec url administration " + specUrl, e);
			}finally{
				// The stream is closed even when parsing throws; a failure while closing is
				// ignored.
				if(in != null){
					try {
						in.close();
					} catch (Exception e) {
						/*ignore*/
					}
				}
			}
		}
		return elem;
	}

	/**
	 * @return the widgetsDataManager
	 */
	public WidgetsDataManager getWidgetsDataManager() {
		return widgetsDataManager;
	}

	/**
	 * Returns null until getIntsance has attached the data manager, so callers check for null
	 * before using the cache.
	 */
	public WidgetsDataCache getWidgetsDataCache(){
		if (widgetsDataManager != null) {
			return widgetsDataManager.getWidgetsDataCache();
		}
		return null;
	}

	/**
	 * Compares canonical paths, with "." and ".." segments resolved, against the base path plus a
	 * trailing separator. The separator stops a sibling such as "userX" from matching base "user".
	 * Any IOException counts as outside.
	 */
	private static boolean isInsideFolder(File base, File f){
		try {
			String basePath = base.getCanonicalPath();
			if(!basePath.endsWith(File.separator)){
				basePath = basePath + File.separator;
			}
			return f.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}
}
