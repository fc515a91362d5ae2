/*
 * Loads a search-portal definition from an XML file into a singleton and uses it to serve a user
 * search page. getInstance rebuilds the instance when the file watcher reports a change, and the
 * constructor runs load, which parses the file and lets setConfiguration fill the fields. The
 * configured display-item tree renders HTML through two text templates and is flattened into a
 * sorted list. Submitted parameters are matched against that list to form a request.
 * createSearchPortalLogBrowserManager passes the request through searchLbms,
 * getLbmIdsFromApplications and searchLogs to pick indexed logs. It then returns one log browsing
 * manager, or a temporary merged one, with date and column filters added by updateFilter.
 * createSnapshot copies the records such a manager yields into a new snapshot.
 */
package zalmerio.eye.site.portal;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.Configuration;
import zalmerio.config.DefaultColorConfig;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.Module;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.builders.BuildersColumnsInfo;
import zalmerio.eye.admin.builders.MergedLogBrowserBuilder;
import zalmerio.eye.admin.builders.ZalmerioBuilderException;
import zalmerio.eye.admin.helpers.DateFilterHelper;
import zalmerio.eye.admin.helpers.MergeAdminHelper;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterField;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.filters.MultiFilter;
import zalmerio.eye.data.filters.StringFilter;
import zalmerio.eye.data.index.IndexedObject;
import zalmerio.eye.data.index.SearchEngineManager;
import zalmerio.eye.data.index.adapters.IndexAdapter;
import zalmerio.eye.data.index.adapters.defaultadapter.LogSearchResult;
import zalmerio.eye.data.index.adapters.defaultadapter.LogSearchResults;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.data.transform.TransformationFactory;
import zalmerio.eye.data.util.MergeDescriptor;
import zalmerio.eye.data.util.MergeIndexing;
import zalmerio.eye.merge.MergeCustomizationManager;
import zalmerio.eye.merge.MergedLogBrowserManager;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.UserEnvironment;
import zalmerio.eye.site.UserSearch;
import zalmerio.eye.snapshot.Snapshot;
import zalmerio.eye.snapshot.SnapshotManager;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.FileWatcher;
import zalmerio.eye.util.ModuleMembersUtil;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.ui.html.Constraints;
import zalmerio.eye.util.ui.html.CssItem;
import zalmerio.eye.util.ui.html.HtmlDisplayItem;
import zalmerio.eye.util.ui.html.HtmlDisplayItemContainer;
import zalmerio.eye.util.ui.html.HtmlDisplayItemRepresentation;
import zalmerio.eye.util.ui.html.HtmlDisplayItemRepresentationRequest;
import zalmerio.eye.util.ui.html.HtmlSelect;
import zalmerio.eye.util.ui.html.ScriptItem;

public class UserPortalManager {

	/**
	 * Absolute path of the portal XML; loadSearchEngineManager checks that it exists and the
	 * watcher below tracks its changes.
	 */
	public static final String PORTAL_DEFINITON_FILE = Configuration.ZALMERIO_ROOT_PATH + "conf/ui/portal/userPortal.xml";

	/**
	 * Template for the main selection area; each "[HTML]" in it is replaced with the main
	 * selection item's markup.
	 */
	public static final String MAIN_SELECTION_TEMPLATE_FILE = Configuration.ZALMERIO_ROOT_PATH + "conf/ui/portal/userPortalMainSelectionTemplate.txt";

	/**
	 * Template for the portal body; each "[HTML]" in it is replaced with the root display item's
	 * markup.
	 */
	public static final String PORTAL_TEMPLATE_FILE = Configuration.ZALMERIO_ROOT_PATH + "conf/ui/portal/userPortalTemplate.txt";

	public static final String PORTAL_TAG = "Portal";

	public static final String HOME_PAGE_ATT = "homePage";

	public static final String LEFT_PANEL_ATT = "leftPanel";

	public static final String EXPORT_TO_ATT = "exportTo";

	public static final String SCRIPT_ITEMS_TAG = "ScriptItems";

	public static final String CSS_ITEMS_TAG = "CssItems";

	public static final String MAIN_SELECTION_ITEM_TAG = "MainSelectionItem";

	/**
	 * Placeholder token that setPlaceHolders replaces on every template line, at every position
	 * where it occurs.
	 */
	public static final String HTML = "[HTML]";

	/**
	 * Read once when the class is initialized, with a default of 10, so a change to the property
	 * needs a new class load to take effect.
	 */
	protected static final int maxNumberOfLogsToMerge = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("ui.userPortal.maxNumberOfLogsToMerge", 10);

	protected static final boolean allowMultipleResults = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("ui.userPortal.allowMultipleResults", false);

	/**
	 * Input date pattern from properties; the default is "MM/dd/yyyy HH:mm:ss".
	 */
	protected static final String dateFormat = Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormat", "MM/dd/yyyy HH:mm:ss");

	/**
	 * Singleton instance, replaced as a whole by getInstance when the definition file changes.
	 */
	private static UserPortalManager current = null;

	protected String homePage = null;

	protected String leftPanelPage = null;

	/**
	 * Export type, which setConfiguration resets to CSV when the exportTo attribute is absent.
	 */
	protected Integer exportTo = TransformationFactory.TRAN_TYPE_CSV;

	/**
	 * Configured prototype; the render methods clone it before update so that one request's state
	 * never reaches the shared copy.
	 */
	protected HtmlDisplayItem mainSelectionItem;

	/**
	 * Root of the display-item tree; getAllDisplayItems flattens it and the HTML methods clone it.
	 */
	protected HtmlDisplayItem displayItem;

	protected Constraints constraints;

	/**
	 * Script items from the XML; setConfiguration appends to this list, so each configuration pass
	 * adds its items again.
	 */
	protected List scripts = new LinkedList();

	protected List css = new LinkedList();

	/**
	 * Watches the definition file; getInstance asks it whether a rebuild is due, and loading
	 * records the new state.
	 */
	protected FileWatcher watcher = new FileWatcher(PORTAL_DEFINITON_FILE);

	/**
	 * True only after the file existed and was parsed without an exception.
	 */
	protected boolean usePortalExists = false;

	private UserPortalManager() {
		// Loading happens in the constructor, so an instance is configured (or left at defaults
		// after a failed load) before getInstance publishes it.
		load();
	}

	public static UserPortalManager getInstance() {

		// The first check passes false and runs without the lock. Inside the lock the check is
		// repeated with true, so only the locked path asks the watcher to record the change, and a
		// second thread that waited sees no change and reuses the fresh instance.
		if (current == null || current.needToLoad(false)) {
			synchronized (UserPortalManager.class) {
				if (current == null || current.needToLoad(true)) {
					current = new UserPortalManager();
				}
			}
		}

		return current;
	}

	protected boolean needToLoad(boolean updateLastChanged) {
		// The flag is handed to the watcher unchanged; getInstance uses false for the unlocked
		// check and true for the locked one.
		return watcher.isFileChanged(updateLastChanged);
	}

	public void load() {
		loadSearchEngineManager(new File(PORTAL_DEFINITON_FILE));
	}

	/**
	 * A missing file sets usePortalExists to false and leaves every field at its default. Any
	 * parse or configuration failure is only logged, and the watcher stamp and usePortalExists are
	 * then left untouched, because both updates come after setConfiguration.
	 */
	public void loadSearchEngineManager(File source) {
		try {
			if (!source.exists()) {
				setUsePortalExists(false);
				return;
			}

			Document doc = XMLUtil.parseXML(source.getAbsolutePath());
			NodeList nl = doc.getElementsByTagName(PORTAL_TAG);
			// Only the first Portal element is used; any later ones are ignored.
			setConfiguration((Element) nl.item(0));
			// The watcher is updated only after a successful configuration, so a failed load is
			// retried on the next getInstance call if the watcher still reports a change.
			watcher.updateLastChanged();
			setUsePortalExists(true);
		} catch (Exception e) {
			log.error("Failed to load search engine manager");
		}
	}

	/**
	 * Fills the fields from the Portal element. Constraints, the main selection item and the root
	 * display item are set only when their elements exist, so on a reused instance the earlier
	 * values would remain. Script items are appended, not replaced.
	 */
	public void setConfiguration(Element elem) {
		setHomePage(XMLUtil.getAttribute(elem, HOME_PAGE_ATT, null));
		setLeftPanelPage(XMLUtil.getAttribute(elem, LEFT_PANEL_ATT, null));

		// -1 means the attribute is absent; for example, exportTo="2" stores 2, and an absent
		// attribute falls back to CSV.
		int exportTo = XMLUtil.getAttribute(elem, EXPORT_TO_ATT, -1);
		if (exportTo != -1) {
			setExportTo(new Integer(exportTo));
		} else {
			setExportTo(TransformationFactory.TRAN_TYPE_CSV);
		}

		Element constraintsElem = XMLUtil.getFirstElementByTagName(elem, "Constraints");
		if (constraintsElem != null) {
			Constraints constraints = new Constraints();
			constraints.setConfiguration(constraintsElem);
			setConstraints(constraints);
		}

		Element scriptItemsElement = XMLUtil.getFirstElementByTagName(elem, SCRIPT_ITEMS_TAG);
		if (scriptItemsElement != null) {
			List scriptElements = XMLUtil.getChildsElementsByTagName(scriptItemsElement, "ScriptItem");
			if (scriptElements != null) {
				for (int i = 0; i < scriptElements.size(); i++) {
					Element e = (Element) scriptElements.get(i);
					ScriptItem si = new ScriptItem();
					si.setConfiguration(e);
					addScriptItem(si);
				}
			}
		}

		Element mainSelectionItemElement = XMLUtil.getFirstElementByTagName(elem, MAIN_SELECTION_ITEM_TAG);
		if (mainSelectionItemElement != null) {
			Element e = XMLUtil.getElementByTagName(mainSelectionItemElement, "HtmlDisplayItem");
			if (e != null) {
				// The item class is built reflectively from the element. Objects that are not an
				// HtmlDisplayItem are dropped without a log entry.
				Object o = Configurator.createInstance(e);
				if (o instanceof HtmlDisplayItem) {
					HtmlDisplayItem mainSelectionItem = (HtmlDisplayItem) o;
					mainSelectionItem.setConfiguration(e);
					setMainSelectionItem(mainSelectionItem);
				}
			}
		}

		// The first HtmlDisplayItem element found under Portal becomes the root of the portal
		// tree.
		Element containerElement = XMLUtil.getFirstElementByTagName(elem, "HtmlDisplayItem");
		if (containerElement != null) {
			Object o = Configurator.createInstance(containerElement);
			if (o instanceof HtmlDisplayItem) {
				HtmlDisplayItem container = (HtmlDisplayItem) o;
				container.setConfiguration(containerElement);
				setDisplayItem(container);
			}
		}
	}

	/**
	 * Builds a request from servlet parameters. Each flattened item is cloned before its value is
	 * set, so the configured tree is never written to. An item is added only when a parameter with
	 * its name has a non-empty value. For example, host=web1 yields a clone valued "web1", while
	 * host= or a missing host yields nothing.
	 */
	public UserPortalLbmRequest createDisplayItemRequest(HttpServletRequest request) {
		// 1) get all display items
		// 2) find their values from the request
		// 3) create new request
		List displayItems = getAllDisplayItems();
		UserPortalLbmRequest displayItemRequest = new UserPortalLbmRequest();

		// The user context travels with the request and is later used for log visibility and the
		// search itself.
		displayItemRequest.setUserContext(UserEnvironment.getUserContext(request));

		for (int i = 0; i < displayItems.size(); i++) {
			HtmlDisplayItem item = (HtmlDisplayItem) displayItems.get(i);

			item = (HtmlDisplayItem) item.clone();
			String name = item.getName();

			if (name != null) {
				String value = request.getParameter(name);
				if (value != null && value.length() > 0) {
					item.setValue(value);
					displayItemRequest.addHtmlDisplayItem(item);
				}
			}
		}

		return displayItemRequest;
	}

	/**
	 * Returns the toString form of the request built from the servlet parameters;
	 * createDisplayItemRequest always returns a new object here.
	 */
	public String getRequestAsString(HttpServletRequest request) {

		UserPortalLbmRequest displayItemRequest = createDisplayItemRequest(request);

		StringBuilder reqStr;
		if (displayItemRequest != null) {
			reqStr = new StringBuilder(displayItemRequest.toString());
			return reqStr.toString();
		} else {
			return null;
		}
	}

	/**
	 * Same as the servlet variant, but reads a parameter map of String arrays as the servlet API
	 * returns it. Only the first value of each name is used; for example, app={"a","b"} gives the
	 * item the value "a".
	 */
	public UserPortalLbmRequest createDisplayItemRequest(Map parameterMap, UserContext userContext) {
		// 1) get all display items
		// 2) find their values from the request
		// 3) create new request
		List displayItems = getAllDisplayItems();
		UserPortalLbmRequest displayItemRequest = new UserPortalLbmRequest();

		displayItemRequest.setUserContext(userContext);

		for (int i = 0; i < displayItems.size(); i++) {
			HtmlDisplayItem item = (HtmlDisplayItem) displayItems.get(i);

			item = (HtmlDisplayItem) item.clone();
			String name = item.getName();

			if (name != null) {
				String[] values = (String[]) parameterMap.get(name);
				if (values != null && values.length > 0) {
					String value = values[0];
					if (value != null && value.length() > 0) {
						item.setValue(value);
						displayItemRequest.addHtmlDisplayItem(item);
					}
				}
			}
		}

		return displayItemRequest;
	}

	protected void addScriptItem(ScriptItem scriptItem) {
		scripts.add(scriptItem);
	}

	/**
	 * Copies the configured list first, so the scripts of the display items are appended to the
	 * copy and never to the field. Duplicates are kept.
	 */
	public ScriptItem[] getAllScriptItems() {
		List scripts = new LinkedList(this.scripts);
		addScriptsFromDisplayItems(scripts);

		return (ScriptItem[]) scripts.toArray(new ScriptItem[scripts.size()]);
	}

	protected void addCssItem(CssItem cssItem) {
		css.add(cssItem);
	}

	/**
	 * Built the same way as getAllScriptItems: configured CSS first, then the CSS of each
	 * flattened display item, all in a fresh list.
	 */
	public CssItem[] getAllCssItems() {
		List css = new LinkedList(this.css);
		addCssFromDisplayItems(css);
		return (CssItem[]) css.toArray(new CssItem[css.size()]);
	}

	/**
	 * Re-flattens and re-clones the tree on every call, then orders the leaves with
	 * htmlDisplayItemComp. The result is an empty list, not null, when no root item is configured.
	 */
	protected List getAllDisplayItems() {
		List displayItemNames = new LinkedList();

		if (displayItem != null) {
			addToDisplayItems(this.displayItem, displayItemNames);
		}

		if (displayItemNames != null) {
			Collections.sort(displayItemNames, HtmlDisplayItem.htmlDisplayItemComp);
		}

		return displayItemNames;
	}

	/**
	 * Walks the tree depth first. Containers are replaced by their children, except HtmlSelect,
	 * which is added whole as one leaf. Every added element is a clone.
	 */
	protected void addToDisplayItems(HtmlDisplayItem item, List list) {
		if (item instanceof HtmlDisplayItemContainer) {
			HtmlDisplayItemContainer container = (HtmlDisplayItemContainer) item;
			if (!(container instanceof HtmlSelect)) {
				HtmlDisplayItem[] items = container.getDisplayItemsArray();
				for (int i = 0; i < items.length; i++) {
					addToDisplayItems(items[i], list);
				}
			} else {
				list.add(item.clone());
			}
		} else {
			list.add(item.clone());
		}
	}

	/**
	 * Appends the script items of each flattened item in sorted order, after whatever the list
	 * already holds.
	 */
	protected void addScriptsFromDisplayItems(List list) {
		List displayItems = getAllDisplayItems();
		if (displayItems == null)
			return;
		for (int i = 0; i < displayItems.size(); i++) {
			HtmlDisplayItem displayItem = (HtmlDisplayItem) displayItems.get(i);
			List scripts = displayItem.getScripts();
			if (scripts != null) {
				for (int j = 0; j < scripts.size(); j++) {
					ScriptItem scriptItem = (ScriptItem) scripts.get(j);
					list.add(scriptItem);
				}
			}
		}
	}

	/**
	 * CSS counterpart of addScriptsFromDisplayItems, also in sorted item order.
	 */
	protected void addCssFromDisplayItems(List list) {
		List displayItems = getAllDisplayItems();
		if (displayItems == null)
			return;
		for (int i = 0; i < displayItems.size(); i++) {
			HtmlDisplayItem displayItem = (HtmlDisplayItem) displayItems.get(i);
			List css = displayItem.getCss();
			if (css != null) {
				for (int j = 0; j < css.size(); j++) {
					CssItem cssItem = (CssItem) css.get(j);
					list.add(cssItem);
				}
			}
		}
	}

	/**
	 * When the item is missing, hidden for this request, or has no representation, the template is
	 * still rendered with an empty string in place of "[HTML]".
	 */
	public String getMainSelectionItemHtml(HtmlDisplayItemRepresentationRequest request) {
		String html = "";
		HtmlDisplayItem displayItem = getMainSelectionItem();
		if (displayItem != null && displayItem.shouldDisplay(request)) {
			displayItem = (HtmlDisplayItem) displayItem.clone();

			// Updating the clone keeps request-specific state out of the shared prototype.
			displayItem.update(request);

			HtmlDisplayItemRepresentation htmlRep = displayItem.representItem(request);
			if (htmlRep != null) {
				html = htmlRep.getHtml();
			}
		}
		return getHtmlFromTemplate(MAIN_SELECTION_TEMPLATE_FILE, html);
	}

	public String getDisplayItemHtml() {
		// A null request is passed to update and representItem of the root item.
		return getDisplayItemHtml(null);
	}

	public String getDisplayItemHtml(HtmlDisplayItemRepresentationRequest request) {
		String html = "";
		HtmlDisplayItem displayItem = getDisplayItem();

		if (displayItem != null) {
			displayItem = (HtmlDisplayItem) displayItem.clone();
			displayItem.update(request);
			HtmlDisplayItemRepresentation htmlRepresenation = displayItem.representItem(request);
			if (htmlRepresenation != null) {
				html = htmlRepresenation.getHtml();
			}
		}

		return getHtmlFromTemplate(PORTAL_TEMPLATE_FILE, html);
	}

	/**
	 * Reads the template line by line, replaces the placeholder, and joins the lines with "\n"
	 * without a trailing newline. For example, "a", "[HTML]", "b" with "<x/>" gives "a\n<x/>\nb".
	 * A missing file returns "". A read failure is logged and the text read so far is returned.
	 */
	protected String getHtmlFromTemplate(String templateFileStr, String html) {
		File templateFile = new File(templateFileStr);
		if (!templateFile.exists()) {
			return "";
		}

		BufferedReader br = null;
		StringBuffer sb = new StringBuffer();
		try {
			// The file is decoded with the platform default charset.
			br = new BufferedReader(new InputStreamReader(new FileInputStream(templateFile)));

			String line = null;
			while ((line = br.readLine()) != null) {
				line = setPlaceHolders(line, html);
				// The newline is added only when the buffer is non-empty, so blank lines at the
				// start of the template produce no output.
				if (sb.length() > 0) {
					sb.append("\n");
				}
				sb.append(line);
			}
		} catch (Exception e) {
			log.error("Failed to create html date from file " + templateFile, e);
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					// do nothing
				}
			}
		}
		return sb.toString();
	}

	/**
	 * A null html leaves the line unchanged; otherwise every occurrence of "[HTML]" is replaced.
	 */
	protected String setPlaceHolders(String line, String html) {
		if (line != null && html != null) {
			line = ZalmerioUtil.replaceAll(line, HTML, html);
		}
		return line;
	}

	/**
	 * Wraps the inline scripts of all flattened items in one script element, skipping items that
	 * return null. Returns null when there are no items, but returns an empty script element when
	 * every item returns null.
	 */
	public String getDisplayItemInlineScripts(String baseDirectory) {

		List allItems = getAllDisplayItems();

		if (allItems != null && allItems.size() > 0) {
			StringBuffer sb = new StringBuffer("<script>");
			String inlineScript = null;
			for (int i = 0; i < allItems.size(); i++) {
				inlineScript = ((HtmlDisplayItem) allItems.get(i)).getInlineScript(baseDirectory);
				if (inlineScript != null) {
					sb.append("\n" + inlineScript);
				}
			}

			sb.append("</script>");
			return sb.toString();
		}

		return null;

	}

	public LogBrowsingManager createSearchPortalLogBrowserManager(HttpServletRequest request, JobStatus jobStatus) {
		// The servlet's parameter map already holds a String array per name, which the map-based
		// overload expects.
		Map parameterMap = request.getParameterMap();
		UserContext userContext = UserEnvironment.getUserContext(request);
		return createSearchPortalLogBrowserManager(parameterMap, userContext, jobStatus);
	}

	/**
	 * Returns null when no log matches, the single log cannot be loaded, or a one-entry probe
	 * finds no rows. When several logs match, it builds and returns a temporary merged manager.
	 */
	public LogBrowsingManager createSearchPortalLogBrowserManager(Map parameterMap, UserContext userContext, JobStatus jobStatus) {
		// get request
		// search lbm's, if more than 1, create merged log

		UserPortalLbmRequest displayItemRequest = createDisplayItemRequest(parameterMap, userContext);

		if (jobStatus != null) {
			jobStatus.setCurrentStatus("Searching index for query parameters");
		}
		// Yields ids in search-result order; the count decides between one manager and a merged
		// one.
		String[] lbmIds = searchLbms(displayItemRequest);

		LogBrowsingManager lbm = null;

		// check if more than 1 lbm found
		if (lbmIds == null || lbmIds.length == 0) {
			// no lbm found
			return null;
		} else if (lbmIds.length == 1) {
			// only one found
			try {
				// A single match reuses the site's existing manager for that id.
				lbm = SiteManagment.getInstance().getLogBrowserManager(lbmIds[0]);
			} catch (Exception e) {
				log.error("Failed to create log browsing manager from " + lbmIds[0], e);
				return null;
			}
		} else {
			// more than 1 found, need to create merge lbm

			MergedLogBrowserBuilder builder = new MergedLogBrowserBuilder();
			// The builder merges every matched id under a fixed name, an empty description and the
			// default time zone.
			builder.setName("Search Portal Merge Logs");
			builder.setLogDescription("");
			builder.setTimeZoneId("default");
			builder.setLogsToMergeIds(lbmIds);

			try {
				// A builder failure is only logged, and the steps below still use whatever the
				// builder holds.
				builder.updateBuilder();
			} catch (ZalmerioBuilderException e) {
				log.error("Failed to create merged log browser manager", e);
			}

			MergedLogBrowserManager mergeLbm = builder.getMergeLogBrowser();
			BuildersColumnsInfo info = builder.initAutomaticMergeRecordMask();
			mergeLbm.setRecordMask(info.getRecordMask());
			MergeIndexing indexing = MergeAdminHelper.getMergeIndexing(mergeLbm);

			// The descriptors of the automatic mask are copied one by one into an array for the
			// merge indexing of the new manager.
			int size = info.getMergeIndexing().getDescriptorCount();
			MergeDescriptor[] mds = new MergeDescriptor[size];
			for (int i = 0; i < mds.length; i++) {
				mds[i] = info.getMergeIndexing().getDescriptorAt(i);
			}
			indexing.setDescriptors(mds);
			MergeCustomizationManager mcm = builder.initCustomizationManager(info.getRecordMask());
			mergeLbm.setCustomizationManager(mcm);

			// set log legend colors
			DefaultColorConfig defc = Configuration.getInstance().getDefColorMgr();
			String[] mc = defc.getDefMergeBgColors();

			String[] logIds = mergeLbm.getLogBrowsersIds();
			// Colors are assigned pairwise up to the shorter list. With 3 default colors and 5
			// logs, only the first 3 logs get a color.
			int number = (mc.length <= logIds.length) ? mc.length : logIds.length;

			for (int i = 0; i < number; i++) {
				mcm.setLogColor(logIds[i], mc[i]);
			}
			mergeLbm.updateLegend();

			// The merged manager is marked temporary because it is built per search.
			mergeLbm.setTemporary(true);
			lbm = mergeLbm;
		}

		// update date filter
		DateFilter dateFilter = null;

		try {
			// The prefix selects which date parameters belong to this form; a missing prefix
			// becomes "".
			String[] prefixArr = (String[]) parameterMap.get("prefix");
			String prefix = (prefixArr != null && prefixArr.length > 0 ? prefixArr[0] : null);

			if (prefix == null) {
				prefix = "";
			}

			// With prefix "p1_", the key "p1_userPortalMaxTimeStr" is checked. Its absence selects
			// the date filter built from the record mask; its presence selects the fixed date
			// filter.
			boolean isOldHtmlDate = (parameterMap.get(prefix + "userPortalMaxTimeStr") == null);

			if (isOldHtmlDate) {
				dateFilter = DateFilterHelper.createDateFilter(parameterMap, null, lbm.getRecordMask());
			} else {
				dateFilter = DateFilterHelper.createFixedDateFilter(parameterMap);
			}
			displayItemRequest.setTimeFilter(dateFilter);

		} catch (Exception e) {
			log.error("Failed to create date filter from " + parameterMap.toString(), e);
		}

		// update lbm filter
		updateFilter(displayItemRequest, lbm);

		// check that search returns some results
		if (lbm != null) {
			// The proxy is turned off only for the one-row probe and restored right after it, so
			// the manager returned keeps its earlier proxy setting.
			boolean useProxy = lbm.isUsingProxy();
			if (useProxy) {
				lbm.setUsingProxy(false);
			}

			if (jobStatus != null) {
				jobStatus.setCurrentStatus("Searching logs");
			}

			RecordsMaskTableModel model = lbm.getFirstEntries(1);

			if (useProxy) {
				lbm.setUsingProxy(true);
			}
			if (model == null || model.getRowCount() == 0) {
				return null;
			}
		}
		return lbm;
	}

	/**
	 * Collects the free-text terms and application ids from the filled items. It narrows the
	 * candidate logs by application, then keeps only the logs the index search returns. Returns
	 * null when the request has no items, no candidate ids exist or the search gives no results.
	 */
	public String[] searchLbms(UserPortalLbmRequest request) {
		String[] result = null;
		if (request != null) {
			UserContext userContext = request.getUserContext();

			HtmlDisplayItem[] displayItems = request.getHtmlDisplayItemsArr();
			if (displayItems != null) {

				StringBuffer sb = new StringBuffer();
				HashSet columns = new HashSet();
				HashSet applications = new HashSet();

				for (int i = 0; i < displayItems.length; i++) {
					String value = displayItems[i].getValue();
					String zalmerioType = displayItems[i].getZalmerioType();
					String zalmerioSubType = displayItems[i].getZalmerioSubType();

					if (value != null && value.length() > 0 && zalmerioType != null) {
						// Column items other than subtype "date" contribute their value as a
						// search term. Dates are applied later as a filter, not as text.
						if (zalmerioType.equals("Column") && (zalmerioSubType == null || !zalmerioSubType.equals("date"))) {
							columns.add(value);
							if (sb.length() > 0) {
								sb.append(" ");
							}
							// Terms are joined with single spaces in sorted item order. For
							// example, host=web1 then level=ERROR gives "web1 ERROR".
							sb.append(value);
						} else if (zalmerioType.equals("Application")) {
							// "noValue" works as the "no application chosen" choice and is not
							// added to the set.
							if (value != null && value.length() > 0 && !value.equals("noValue")) {
								applications.add(value);
							}
						}
					}
				}

				String[] lbmIds = getLbmIdsFromApplications(userContext, applications);

				if (lbmIds != null) {

					LogSearchResults logSearchResults = searchLogs(lbmIds, sb.toString(), userContext);

					if (logSearchResults != null) {
						List searchResults = logSearchResults.getAllResults();
						if (searchResults != null) {
							List list = new LinkedList();
							for (int i = 0; i < searchResults.size(); i++) {
								LogSearchResult logSearchResult = (LogSearchResult) searchResults.get(i);
								list.add(logSearchResult.getLogId());
							}
							result = (String[]) list.toArray(new String[list.size()]);
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * With applications, it gathers log ids tagged with each application, through its modules and
	 * directly, keeping first-seen order and no duplicates. Without applications, it takes all log
	 * browsers of the site. Module members and site-wide logs must use indexing, be visible to the
	 * user, and be both allowed and indexed by the default adapter.
	 */
	protected String[] getLbmIdsFromApplications(UserContext userContext, HashSet applications) {
		String[] result = null;
		IndexAdapter indexer = SearchEngineManager.getInstance().getDefaultIndexAdapter();
		// Passed to every visibility check within this call.
		HashMap modulePermissions = new HashMap();
		if (applications != null && !applications.isEmpty()) {

			MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
			Iterator it = applications.iterator();
			HashSet lbmIdsSet = new HashSet();
			LinkedList list = new LinkedList();
			SiteManagment mgmt = SiteManagment.getInstance();

			UserSecurity user = (userContext != null ? userContext.getUser() : null);

			while (it.hasNext()) {
				String appId = (String) it.next();

				// update modules full tree
				String[] modules = metaDataMgr.getXplgObjectIdsByMetaDataAndType(appId, "Module");
				if (modules != null) {
					for (int i = 0; i < modules.length; i++) {
						try {
							// An IOException for one module is logged and the loop moves on to the
							// next module.
							Module module = mgmt.getModuleFromId(modules[i]);
							if (module != null) {
								List allMembers = module.getDeepModuleMembers(user);
								if (allMembers != null) {
									for (int j = 0; j < allMembers.size(); j++) {
										ModuleMember mm = (ModuleMember) allMembers.get(j);
										String id = mm.getId();
										// A member is kept only when it is of type "Log", not
										// already collected and uses indexing. The set keeps the
										// order list free of duplicates.
										if (mm.getType().equals("Log") && !lbmIdsSet.contains(id) && mm.isUseIndexing()) {

											if (userContext == null || userContext.isModuleMemberVisible(id, modulePermissions)) {
												// check if the lbm should be
												// indexed or not
												if (indexer.isIndexedAllowed(new IndexedObject(id)) && indexer.isIndexed(new IndexedObject(id))) {
													lbmIdsSet.add(id);
													list.add(id);
												}
											}
										}
									}
								}
							}
						} catch (IOException e) {
							log.error("Failed to get module from id " + modules[i], e);
						}
					}
				}

				modules = ModuleMembersUtil.updateModules(modules, true);

				// get logs
				String[] logs = metaDataMgr.getXplgObjectIdsByMetaDataAndType(appId, "Log");
				// Logs tagged directly with the application are adjusted against the module list.
				// They are then added with only the duplicate check of this method.
				logs = ModuleMembersUtil.updateLogs(modules, logs, true);

				if (logs != null) {
					for (int i = 0; i < logs.length; i++) {
						if (!lbmIdsSet.contains(logs[i])) {
							lbmIdsSet.add(logs[i]);
							list.add(logs[i]);
						}
					}
				}
			}
			result = (String[]) list.toArray(new String[list.size()]);
		} else {
			try {
				// Without applications, any failure is logged and the result stays null.
				ModuleMember[] allLogBrowsers = SiteManagment.getInstance().getAllLogBrowsersIds(userContext, false);
				if (allLogBrowsers != null) {
					LinkedList list = new LinkedList();
					for (int i = 0; i < allLogBrowsers.length; i++) {
						String id = allLogBrowsers[i].getId();
						if (allLogBrowsers[i].isUseIndexing()) {
							if (userContext == null || userContext.isModuleMemberVisible(id, modulePermissions)) {
								// check if the lbm should be indexed or not
								if (indexer.isIndexedAllowed(new IndexedObject(id)) && indexer.isIndexed(new IndexedObject(id))) {
									list.add(id);
								}
							}
						}
					}
					result = (String[]) list.toArray(new String[list.size()]);
				}
			} catch (Exception e) {
				log.error("Failed to get all log browser ids from applications " + applications, e);
			}
		}
		return result;
	}

	/**
	 * Runs a whole-word search over indexed data only, limited to the given logs. updateSearchTerm
	 * is called after all the settings and before doSearch.
	 */
	protected LogSearchResults searchLogs(String[] lbmIds, String searchTerm, UserContext userContext) {
		UserSearch userSearch = new UserSearch();
		userSearch.setSearchString(searchTerm);
		userSearch.setUserContext(userContext);
		userSearch.setLogs(lbmIds);
		userSearch.setOnlyIndexed(true);
		userSearch.setMatchWholeWordsOnly(true);
		userSearch.updateSearchTerm();
		userSearch.doSearch();
		return (LogSearchResults) userSearch.getResults();
	}

	/**
	 * Adds the portal's filters to the manager's filter manager. The manager must not be null.
	 * Each string or number column item gets its own collection. The collections are combined by
	 * AND in a MultiFilter, and the time window is attached to the combined collection, or added
	 * alone when there are no column filters.
	 */
	public void updateFilter(UserPortalLbmRequest request, LogBrowsingManager lbm) {
		RecordMask recordMask = lbm.getRecordMask();

		DateFilter timeFilter = request.getTimeFilter();
		FilterCollection dateFc = null;
		DateFilter d = null;

		if (timeFilter != null) {
			// The request's filter is normalized first. Its bounds are then copied into a new
			// filter bound to this manager's indexing and date column.
			timeFilter.updateMinTime();
			// create date filter collection
			dateFc = new FilterCollection();
			dateFc.setName("searchPortalDateFilter");
			d = new DateFilter();
			d.setMinDate(timeFilter.getMinDate());
			d.setMaxDate(timeFilter.getMaxDate());
			d.setIndexing(lbm.getRecordMask());
			d.setColInd(recordMask.getDateColumnIndex());
			dateFc.addFilter(d);
			dateFc.setSearchEngineResultsOnly(true);
		}
		FilterManager filterManager = lbm.getFilterManager();
		HtmlDisplayItem[] displayItems = request.getHtmlDisplayItemsArr();

		if (displayItems != null && displayItems.length > 0) {
			List filterCollections = new LinkedList();

			MultiFilter mf = new MultiFilter();
			mf.setBooleanOpAsAND();
			mf.setFman(filterManager);
			for (int i = 0; i < displayItems.length; i++) {
				String name = displayItems[i].getName();
				String zalmerioType = displayItems[i].getZalmerioType();
				String zalmerioSubType = displayItems[i].getZalmerioSubType();
				String value = displayItems[i].getValue();

				// Only Column items of subtype "string" or "number" become filters; all other
				// items are skipped.
				if (zalmerioType == null || !zalmerioType.equals("Column")) {
					continue;
				}

				if (zalmerioSubType == null || (!zalmerioSubType.equals("string") && !zalmerioSubType.equals("number"))) {
					continue;
				}

				// create filter
				FilterCollection filterCollection = new FilterCollection();
				filterCollection.setName(name);

				// get column; if none matches, filter only on search engine results
				int colIndex = -1;

				if (zalmerioSubType != null) {
					if (displayItems[i].isFilterOnColumn()) {
						// The column is looked up by subtype and name only when the item asks to
						// filter on a column. Otherwise colIndex stays -1 and the string filter is
						// not limited to any column.
						MaskColumn maskColumn = new MaskColumn(zalmerioSubType);
						maskColumn.setName(name);
						maskColumn = recordMask.getColumnByColumn(maskColumn);
						if (maskColumn != null) {
							colIndex = recordMask.getColumnIndex(maskColumn);
						}
					}
				}
				FilterField ff = new FilterField(value, false, false);
				StringFilter stringFilter = new StringFilter();
				if (colIndex != -1) {
					stringFilter.setForColumns(new int[] { colIndex });
				}
				ff.setMatchWholeWords(true);
				stringFilter.addField(ff);
				filterCollection.addFilter(stringFilter);
				filterCollection.setSearchEngineResultsOnly(true);
				filterCollections.add(filterCollection);
				// Each collection is registered before its id is added to the MultiFilter, so the
				// AND combination can refer to it through the filter manager.
				lbm.getFilterManager().addFilterCollection(filterCollection);
				mf.addFilteCollection(filterCollection.getId());
			}

			FilterCollection fc = null;

			// With one collection, that collection itself becomes the portal filter; with several,
			// a new collection holds the MultiFilter that ANDs them. With none, the date filter
			// is added alone.
			if (!filterCollections.isEmpty()) {
				if (filterCollections.size() == 1) {
					fc = (FilterCollection) filterCollections.get(0);
				} else {
					fc = new FilterCollection();
					fc.addFilter(mf);
				}

				fc.setName("Search portal filter");
				fc.setTransientFilter(true);
				fc.setSearchEngineResultsOnly(true);

				// Attaching the date filter here makes the time window part of the same combined
				// filter. For example, host and level filters give two collections ANDed by mf,
				// plus the date filter, in one collection.
				if (d != null) {
					fc.addFilter(d);
				}
				filterManager.addFilterCollection(fc);
			} else if (dateFc != null) {
				filterManager.addFilterCollection(dateFc);
			}
		} else if (dateFc != null) {
			filterManager.addFilterCollection(dateFc);
		}

	}

	/**
	 * Returns true when no constraints are configured. Otherwise it checks them against a request
	 * that holds only the user context.
	 */
	public boolean checkConstraints(UserContext userContext) {
		Constraints constraints = getConstraints();
		if (constraints != null) {
			HtmlDisplayItemRepresentationRequest request = new HtmlDisplayItemRepresentationRequest();
			request.setUserContext(userContext);
			return constraints.checkConstraints(request);
		}
		return true;
	}

	/**
	 * Registers a new snapshot, then pages through the manager's entries 100 at a time and adds
	 * each record to it. The default name is the user's display name, or "User", followed by "
	 * search from " and the month and day in "MMM dd" format. Returns null without touching the
	 * manager when registration fails.
	 */
	public Snapshot createSnapshot(LogBrowsingManager lbm, HttpServletRequest request, JobStatus jobStatus) {

		UserContext userContext = UserEnvironment.getUserContext(request);
		UserSecurity userSecurity = (userContext != null ? userContext.getUser() : null);
		String user = (userSecurity != null ? userSecurity.getUser().getDisplayName() : null);

		if (user == null) {
			user = "User";
		}

		String dFormat = "MMM dd";
		String date = (dFormat != null ? new SimpleDateFormat(dFormat).format(new Date()) : null);

		String name = request.getParameter("name");
		if (name == null || name.length() == 0) {
			name = user + " search" + (date != null ? " from " + date : "");
		}

		String description = request.getParameter("description");
		if (description == null) {
			description = "";
		}

		SnapshotManager smgr = SnapshotManager.getInstance();
		Snapshot snapshot = new Snapshot();
		snapshot.setName(name);
		snapshot.setDescription(description);

		snapshot = smgr.addSnapshot(snapshot, userContext);
		if (snapshot == null) {
			return null;
		}

		boolean useProxy = lbm.isUsingProxy();
		if (useProxy) {
			lbm.setUsingProxy(false);
		}
		// The proxy is turned off and original data is turned on for the copy. Each flag is put
		// back at the end only if this method changed it.
		boolean addOriginalDataToResult = lbm.isAddOrigDataToResult();
		if (!addOriginalDataToResult) {
			lbm.setAddOrigDataToResult(true);
		}

		int maxRownNumber = 100;
		RecordsMaskTableModel model = lbm.getFirstEntries(maxRownNumber);

		int addedRecords = 0;
		int failedRecords = 0;
		Exception lastException = null;
		// Paging ends when getNewEntries returns null or an empty model.
		while (model != null && model.getRowCount() > 0) {
			for (int i = 0; i < model.getRowCount(); i++) {
				Record rec = model.getRecordAt(i);
				if (rec != null) {
					try {
						snapshot.addToSnapshot(lbm, rec);
						addedRecords++;
						if (jobStatus != null) {
							jobStatus.setCurrentStatus("Added " + addedRecords + " records to snapshot " + name);
						}
					} catch (Exception e) {
						// A failing record does not stop the copy. Failures are counted, and only
						// the last exception is logged once at the end.
						failedRecords++;
						lastException = e;
					}
				}
			}
			model = lbm.getNewEntries(maxRownNumber);
		}

		if (failedRecords > 0) {
			log.error("Failed to enter " + failedRecords + " to snapshot", lastException);
		}
		// Runs once after all records are added, with the id of the snapshot the manager returned.
		smgr.updateActiveSnapshotInfo(snapshot.getId(), userContext);

		if (useProxy) {
			lbm.setUsingProxy(true);
		}
		if (!addOriginalDataToResult) {
			lbm.setAddOrigDataToResult(false);
		}

		return snapshot;
	}

	public UserPortalSearchRunner createRunner(HttpServletRequest request, String action, JobStatus jobStatus) {
		// The id is the current time in milliseconds, so two runners created in the same
		// millisecond get the same id.
		String id = String.valueOf(System.currentTimeMillis());
		UserContext userContext = UserEnvironment.getUserContext(request);
		Map parameterMap = request.getParameterMap();

		if (parameterMap != null) {
			HashMap map = new HashMap();
			// Copies the servlet's parameter map, which is read-only, into a map the runner owns
			// beyond this request.
			map.putAll(parameterMap);
			parameterMap = map;
		}
		HttpSession session = request.getSession();
		return new UserPortalSearchRunner(id, getAllDisplayItems(), action, parameterMap, userContext, session, jobStatus);
	}

	public String getHomePage() {
		return homePage;
	}

	public void setHomePage(String homePage) {
		this.homePage = homePage;
	}

	public String getLeftPanelPage() {
		return leftPanelPage;
	}

	public void setLeftPanelPage(String leftPanelPage) {
		this.leftPanelPage = leftPanelPage;
	}

	public Integer getExportTo() {
		return exportTo;
	}

	/**
	 * setConfiguration sets this to the exportTo attribute, or to CSV when the attribute is
	 * absent.
	 */
	public void setExportTo(Integer exportTo) {
		this.exportTo = exportTo;
	}

	public HtmlDisplayItem getDisplayItem() {
		return displayItem;
	}

	public void setDisplayItem(HtmlDisplayItem displayItem) {
		this.displayItem = displayItem;
	}

	public HtmlDisplayItem getMainSelectionItem() {
		return mainSelectionItem;
	}

	public void setMainSelectionItem(HtmlDisplayItem mainSelectionItem) {
		this.mainSelectionItem = mainSelectionItem;
	}

	public boolean isUsePortalExists() {
		return usePortalExists;
	}

	/**
	 * Written by loadSearchEngineManager: false when the file is missing, true after a successful
	 * configuration.
	 */
	public void setUsePortalExists(boolean usePortalExists) {
		this.usePortalExists = usePortalExists;
	}

	public Constraints getConstraints() {
		return constraints;
	}

	public void setConstraints(Constraints constraints) {
		this.constraints = constraints;
	}

	protected static final Logger log = Logger.getLogger(UserPortalManager.class);

	/**
	 * Loads the singleton and prints the root display item's HTML using a null request.
	 */
	public static void main(String[] args) {
		UserPortalManager portalMgr = UserPortalManager.getInstance();
		HtmlDisplayItem container = portalMgr.getDisplayItem();

		if (container != null) {
			System.out.println(container.representItem(null).getHtml());
		}
	}
}
