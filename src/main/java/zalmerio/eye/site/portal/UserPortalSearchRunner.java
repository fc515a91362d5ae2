/*
 * Runs one search request from the user portal and turns its result into a viewable log, a
 * snapshot or an export. run first calls createSearchPortalLogBrowserManager. That method turns
 * the submitted parameters into a UserPortalLbmRequest with createDisplayItemRequest, finds the
 * matching indexed logs with searchLbms, and opens either the single log or a temporary merged log
 * over all of them. It then attaches the date and column filters through updateFilter and checks
 * that at least one record passes. The executionStatus and executionMessage fields report progress
 * and outcome to the caller, and cancel can stop work while run is in progress by setting status
 * 2, which the long steps poll through isCanceled.
 */
package zalmerio.eye.site.portal;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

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
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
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
import zalmerio.eye.data.transform.Transformer;
import zalmerio.eye.data.util.MergeDescriptor;
import zalmerio.eye.data.util.MergeIndexing;
import zalmerio.eye.merge.MergeCustomizationManager;
import zalmerio.eye.merge.MergedLogBrowserManager;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.pack.ExportFlow;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.UserSearch;
import zalmerio.eye.snapshot.Snapshot;
import zalmerio.eye.snapshot.SnapshotManager;
import zalmerio.eye.util.ModuleMembersUtil;
import zalmerio.eye.util.search.FilterTermsConverter;
import zalmerio.eye.util.search.SearchTerm;
import zalmerio.eye.util.ui.html.HtmlDisplayItem;

public class UserPortalSearchRunner {

	/**
	 * Action names compared in run; NA_ACTION only replaces a null action in the reported message.
	 */
	public static final String NA_ACTION = "NA";
	public static final String VIEW_ACTION = "view";
	public static final String CREATE_SNAPSHOT_ACTION = "createSnapshot";
	public static final String EXPORT_ACTION = "export";
	
	/**
	 * Session attribute key under which a viewed result stays available; run also uses it as the
	 * message text for the view action.
	 */
	public static final String USER_PORTAL_CURRENT_LOG = "USER_PORTAL_CURRENT_LOG";
	
	protected String id;
	/**
	 * Template HtmlDisplayItem objects describing the search form; createDisplayItemRequest clones
	 * each one before setting a value, so this list is never changed.
	 */
	protected List displayItems;
	protected String action = VIEW_ACTION;
	protected LogBrowsingManager lbm;
	/**
	 * Request parameters in servlet form, each name mapped to a String array of which only the
	 * first element is read.
	 */
	protected Map parameterMap;
	protected UserContext userContext;
	protected JobStatus jobStatus;
	/**
	 * 1 is set when run starts and 2 by cancel; run sets 3 on the success paths and 4 together
	 * with a failure message.
	 */
	protected int executionStatus = 0;
	/**
	 * Written at the end of run as "action;detail", for example "view;USER_PORTAL_CURRENT_LOG" or
	 * "export;" followed by the zip file name.
	 */
	protected String executionMessage = null;
	protected HttpSession session;
	
	/**
	 * Computed once in the constructor; createSearchPortalLogBrowserManager passes its negation to
	 * setMaskData, so masking is on unless the user holds this permission.
	 */
	boolean showMaskedData = false;
	
	protected static final Logger log = Logger.getLogger(UserPortalSearchRunner.class);
	
	public UserPortalSearchRunner() {
	}
	
	public UserPortalSearchRunner(String id) {
		this.id = id;
	}
	
	public UserPortalSearchRunner(String id, List displayItems, String action, Map parameterMap, 
		UserContext userContext, HttpSession session, JobStatus jobStatus) {
		this.id = id;
		this.displayItems = displayItems;
		this.action = action;
		this.parameterMap = parameterMap;
		this.userContext = userContext;
		this.session = session;
		this.jobStatus = jobStatus;
		
		showMaskedData = isHavePermission(userContext, "showMaskedData");
	}
	
	/**
	 * Returns false only when both a context and a user are present and the user lacks the
	 * permission; a null context or a null user yields true.
	 */
	protected boolean isHavePermission(UserContext userContext, String permission) {
		if (userContext != null && (userContext.getUser() != null)
				&& !userContext.getUser().isHavePermission(permission)) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Expects parameterMap, displayItems and, for the view action, a session to be set beforehand.
	 * Every path ends by setting the status and message, and the log browser is disposed in the
	 * finally block unless it was handed to the session.
	 */
	public void run() {
		setExecutionStatus(1);
		String msg = null;
		int execStatus = 0;
		// A null result means no logs matched, no record passed the filters, a step failed or the
		// job was canceled; all of these lead to the "No data found" branch below.
		lbm = createSearchPortalLogBrowserManager();
		boolean disposeLbm = true;
		try {
			if (lbm != null && (action != null)) {
				if (action.equals(VIEW_ACTION)) {
					//put in session
					getSession().setAttribute(USER_PORTAL_CURRENT_LOG, lbm);
					msg = USER_PORTAL_CURRENT_LOG;
					execStatus = 3;
					disposeLbm = false;
				} else if (action.equals(CREATE_SNAPSHOT_ACTION)) {
					// createSnapshot reads from the lbm field, which the assignment above has
					// already set.
					Snapshot snapshot = createSnapshot();			
					if (snapshot != null) {
						msg = snapshot.getId();
						execStatus = 3;
					} else {
						execStatus = 4;
						msg = "Could not create snapshot";
					}
				} else if (action.equals(EXPORT_ACTION)) {
					//get export to
					Integer exportTo = UserPortalManager.getInstance().getExportTo();
					if (exportTo != null) {
						Transformer trans = TransformationFactory.getTransformaerByType(exportTo);
						if (trans == null) {
							execStatus = 4;
							msg = "Could not export log";							
						} else {
							try {
								ExportFlow flow = new ExportFlow();
								flow.setLogBrowsingManager(lbm);
								flow.setTransformer(trans);
								File zipFile = flow.execute();
								execStatus = 3;
								msg = zipFile.getName();
							} catch (Exception e) {
								execStatus = 4;
								msg = "Could not export log";
							}
						}
					}
				}
			} else {
				execStatus = 4;
				msg = "No data found according to search criteria";
			}
					
			// This local shadows the field and holds the same value, with null replaced by
			// NA_ACTION so the message always has an action part.
			String action = getAction();
			if (action == null) {
				action = NA_ACTION;
			}
			setExecutionStatus(execStatus);
			setExecutionMessage(action + ";" + msg);

		} finally {
			// Clearing the field here also keeps a later cancel call from disposing a browser that
			// is already disposed or now owned by the session.
			if ((lbm != null) && disposeLbm) {
				lbm.dispose();
			}
			lbm = null;
		}
		
	}
	
	/**
	 * Returns the opened log browser, or null when nothing was found or a step failed. The time
	 * spent is audited in every case. The merged branch waits for isCanceled only once, just
	 * before the builder does its work, and the search itself is skipped once the job is canceled.
	 */
	public LogBrowsingManager createSearchPortalLogBrowserManager() {
		long start = System.currentTimeMillis();
		UserPortalLbmRequest displayItemRequest = createDisplayItemRequest(parameterMap, userContext);
		
		// The summary is computed before the search so that every audit line below can name the
		// query.
		String userSearchSummary = displayItemRequest != null ? displayItemRequest.getSummary(null) : "";
		
		if (jobStatus != null) {
			jobStatus.setCurrentStatus("Searching index for query parameters");
		}
		String[] lbmIds = searchLbms(displayItemRequest);
		LogBrowsingManager lbm = null;
		
		long end = System.currentTimeMillis();
		
		// Two or more ids lead to a merged view and exactly one opens that log directly; null or
		// empty goes to the audit-only branch at the end.
		if ((lbmIds != null) && (lbmIds.length != 0)) {
			if (lbmIds.length != 1) {
				AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, 
					userContext, "CHANGE", "execute user search", 
					"USER_PORTAL_SEARCH", lbmIds.length + " logs found for search " + userSearchSummary +
						" (" + (end - start) + " ms)");
				
				MergedLogBrowserBuilder builder = new MergedLogBrowserBuilder();
				// The fixed id makes each new merged result share one identity; with
				// allowMultipleResults the current time is appended, giving distinct ids such as
				// searchPortalResultlbm followed by the millisecond count.
				String id = "searchPortalResultlbm";
				boolean allowMultipleResults = UserPortalManager.allowMultipleResults;
				if (allowMultipleResults) {
					id += System.currentTimeMillis();
				}
				
				builder.setID(id);
				builder.setName("Search Portal Result");
				builder.setLogDescription("");
				builder.setTimeZoneId("default");
				builder.setLogsToMergeIds(lbmIds);
				// A common charset is set only when every log that reports one agrees; see
				// getCharset.
				String cs = getCharset(lbmIds);
				if (cs != null) {
					builder.setCharset(cs);
				}
				if (isCanceled()) {
					return null;
				}
				if (jobStatus != null) {
					jobStatus.setCurrentStatus("Preparing logs");
				}
				try {
					// A builder failure is only logged, and the steps below still read the merge
					// browser from the builder.
					builder.updateBuilder();
				} catch (ZalmerioBuilderException e) {
					log.error("Failed to create merged log browser manager", e);
				}
				MergedLogBrowserManager mergeLbm = builder.getMergeLogBrowser();
				
				// The automatic record mask and the merge descriptors come from the same
				// BuildersColumnsInfo. The descriptors are copied one by one into the merge
				// browser's own MergeIndexing so that its indexing matches the mask set just
				// above.
				BuildersColumnsInfo info = builder.initAutomaticMergeRecordMask();
				mergeLbm.setRecordMask(info.getRecordMask());
				MergeIndexing indexing = MergeAdminHelper.getMergeIndexing(mergeLbm);				
				int size = info.getMergeIndexing().getDescriptorCount();				
				MergeDescriptor[] mds = new MergeDescriptor[size];
				for (int i = 0; i < mds.length; i++) {
					mds[i] = info.getMergeIndexing().getDescriptorAt(i);
				}				
				indexing.setDescriptors(mds);
				
				MergeCustomizationManager mcm = builder.initCustomizationManager(info.getRecordMask());
				mergeLbm.setCustomizationManager(mcm);
				
				DefaultColorConfig defc = Configuration.getInstance().getDefColorMgr();

				// Default background colors are given to the merged logs by position, up to the
				// shorter of the two arrays; with 3 colors and 5 logs only the first 3 logs get a
				// color.
				String[] mc = defc.getDefMergeBgColors();
				String[] logIds = mergeLbm.getLogBrowsersIds();
				int number =  mc.length <= logIds.length ? mc.length : logIds.length;
				for (int i = 0; i < number; i++) {
					mcm.setLogColor(logIds[i], mc[i]);
				}
				
				mergeLbm.updateLegend();
				// Marks the merged browser as temporary, since it exists only for this search
				// result.
				mergeLbm.setTemporary(true);
				
				lbm = mergeLbm;
			} else {
				// A single match opens that log directly; a failure to open it ends the whole
				// request with null.
				String lbmId = lbmIds[0];
				try {
					lbm = SiteManagment.getInstance().getLogBrowserManager(lbmId);
				} catch (Exception e) {
					log.error("Failed to create log browsing manager from " +  lbmId, e);
					return null;
				}
				AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, 
					userContext, "CHANGE", "execute user search", 
					"USER_PORTAL_SEARCH", "1 log found for search " + userSearchSummary +
						" (" + (end - start) + " ms)");

			}

			if (lbm != null) {
				lbm.setMaskData(!showMaskedData);
			}
			
			DateFilter dateFilter = null;
			try {
				// An optional "prefix" parameter namespaces the date fields. With prefix "p1_",
				// the fixed-range format is chosen when "p1_userPortalMaxTimeStr" is present;
				// otherwise the older format is parsed against the log's real record mask.
				String[] prefixArr = (String[])parameterMap.get("prefix");
				String prefix = (prefixArr != null) && (prefixArr.length > 0) ? prefixArr[0] : null;
				if (prefix == null) {
					prefix = "";
				}
				boolean isOldHtmlDate = parameterMap.get(prefix + "userPortalMaxTimeStr") == null;
				if (isOldHtmlDate) {
					dateFilter = DateFilterHelper.createDateFilter(parameterMap, null, lbm.getRecordMask());
				} else {
					dateFilter = DateFilterHelper.createFixedDateFilter(parameterMap);					
				}				
				// This replaces the provisional filter built in createDisplayItemRequest with one
				// based on the opened log, and updateFilter reads it next.
				displayItemRequest.setTimeFilter(dateFilter);				
			} catch (Exception e) {
				log.error("Failed to create date filter from " + parameterMap.toString(), e);
				return null;
			}
			// Filters must be in place before the probe below, since the probe only counts records
			// that pass them.
			updateFilter(displayItemRequest, lbm);
			if ((lbm != null) && (!isCanceled())) {
				// The proxy is switched off only for the one-row probe and then restored.
				boolean useProxy = lbm.isUsingProxy();
				if (useProxy) {
					lbm.setUsingProxy(false);
				}
				if (jobStatus != null) {
					jobStatus.setCurrentStatus("Searching logs");
				}
				// Only one row is fetched, to learn whether any record passes the filters; an
				// empty or null model makes the method return null, so run reports "No data
				// found".
				RecordsMaskTableModel model = lbm.getFirstEntries(1);
				end = System.currentTimeMillis();
				AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, 
					userContext, "CHANGE", "execute user search", 
					"USER_PORTAL_SEARCH", "Total search time for search " + userSearchSummary + 
					" (" + (end - start) + " ms)");
				if (useProxy) {
					lbm.setUsingProxy(true);
				}
				if ((model == null) || (model.getRowCount() == 0)) {
					return null;
				}
			}
			
			this.lbm = lbm;
			
			return lbm;
		} else {
			AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, 
				userContext, "CHANGE", "execute user search", 
				"USER_PORTAL_SEARCH", "No logs found for search " + userSearchSummary +
					" (" + (end - start) + " ms)");
		}
		
		return null;
	}

	/**
	 * Returns the charset that all readable logs share, or null when two logs disagree. Logs that
	 * fail to load or report no charset are ignored; for example UTF-8, none and UTF-8 give UTF-8,
	 * while UTF-8 and ISO-8859-1 give null.
	 */
	protected String getCharset(String[] lbmIds) {
		String charset = null;
		SiteManagment mgmt = SiteManagment.getInstance();
		for (int i = 0; i < lbmIds.length; i++) {
			try {
				LogBrowsingManager lbm = mgmt.getLogBrowserManager(lbmIds[i], true);
				if (lbm != null) {
					String cs = lbm.getCharset();
					if (cs != null) {
						if (charset == null) {
							charset = cs;
						} else if (!charset.equals(cs)) {
							return null;
						}
					}
				}
			} catch (Exception e) {
				log.error("Failed to load lbm " + lbmIds[i], e);
			}
		}
		return charset;
	}
	
	/**
	 * Turns the submitted parameters into a request holding a clone of each used display item. It
	 * also records which mandatory items and mandatory groups were left empty. With a null
	 * parameterMap it returns an empty request without a user context. Items whose name is null
	 * are ignored.
	 */
	public UserPortalLbmRequest createDisplayItemRequest(Map parameterMap, UserContext userContext) {
		MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
		UserPortalLbmRequest displayItemRequest = new UserPortalLbmRequest();
		if (parameterMap == null) {
			return displayItemRequest;
		}

		displayItemRequest.setUserContext(userContext);
		
		String value = null;
		
		HashMap mandatoryGroups = new HashMap();
		HashMap mandatoryGroupItems = new HashMap();
		List missingMandatoryItems = new LinkedList();
		
		// value is declared outside the loop, so the mandatory checks below read whatever the
		// current iteration assigned to it.
		for (int i = 0; i < displayItems.size(); i++) {
			HtmlDisplayItem item = (HtmlDisplayItem)displayItems.get(i);
			item = (HtmlDisplayItem)item.clone();
			
			String name = item.getName();
			String type = item.getType();
			String zalmerioType = item.getZalmerioType();
			if (name != null) {
				String[] values = (String[])parameterMap.get(name);
				if ((values != null) && (values.length > 0)) {
					value = values[0];
					// Only Column and Application items are added to the request; other kinds with
					// a submitted value still take part in the mandatory checks.
					if ((zalmerioType != null) && 
							(zalmerioType.equals("Column") ||
							 zalmerioType.equals("Application"))) {
						// A select set to "NONE" counts as no choice and is neither added nor
						// treated as filled.
						if (item.getType().equals("select") && value.equals("NONE")) {
							value = null;
						}
						if ((value != null) && (value.length() > 0)) {
							// An application may be submitted by id or by name; when no metadata
							// has that id but one has that name, the value is replaced by that
							// metadata's id.
							if (zalmerioType.equals("Application")) {
								MetaData md = metaDataMgr.getMetaData(value);
								if (md == null) {
									md = metaDataMgr.getMetaDataByName(value);
									if (md != null) {
										value = md.getId();
									}
								}
							}
							item.setValue(value);
							displayItemRequest.addHtmlDisplayItem(item);
						}
					}
				} else {
					// items without a submitted value are only considered when they are time items
					if (!type.equals("time")) {
						continue;
					}
					// No log is known yet, so a placeholder mask with the date in column 0 is used
					// just to parse the submitted range.
					RecordMask mask = new RecordMask();
					mask.setDateColumnIndex(0);
					try {
						String[] prefixArr = (String[])parameterMap.get("prefix");
						String prefix = (prefixArr != null) && (prefixArr.length > 0) ? prefixArr[0] : null;
						if (prefix == null) {
							prefix = "";
						}
						boolean isOldHtmlDate = parameterMap.get(prefix + "userPortalMaxTimeStr") == null;
						DateFilter dateFilter = null;
						if (isOldHtmlDate) {
							dateFilter = DateFilterHelper.createDateFilter(parameterMap, null, mask);
						} else {
							dateFilter = DateFilterHelper.createFixedDateFilter(parameterMap);
							
							// The interval text is stored only for the fixed-range format.
							String[] timeIntervalArr = (String[])(parameterMap.get(prefix + "timeInterval"));
							String timeInterval = (timeIntervalArr != null) && (timeIntervalArr.length > 0) ?
									timeIntervalArr[0] :
									null;
							displayItemRequest.setTimeIntervalStr(timeInterval);
							
						}

						displayItemRequest.setDisplayTimeFilter(dateFilter);
						
						// The time item counts as filled when the parsed filter yields a summary;
						// a parse failure is logged and value keeps its previous content.
						if (dateFilter != null) {
							value = dateFilter.getSummary(false);
						}else {
							value = null;
						}
					} catch (Exception e) {
						log.error("Failed to create date filter", e);
					}
				}
				
				// A mandatory item is listed as missing when its value is null or empty.
				if (item.isMandatory()) {
					if ((value == null) || (value.length() == 0)) {
						missingMandatoryItems.add(item);
					}
				} else if (item.isGroupMandatory()) {
					String group = item.getMandatoryGroup();
					String groupValue = (String)mandatoryGroups.get(group);
					if ((groupValue == null) || (groupValue.length() <= 0)) {
						mandatoryGroups.put(group, value);
						List groupItems = (LinkedList)mandatoryGroupItems.get(group);
						if (groupItems == null) {
							groupItems = new LinkedList();
							mandatoryGroupItems.put(group, groupItems);
						}
						groupItems.add(item);
					}
				}
			}
		}

		// A group is missing only when none of its items supplied a value.
		List missingMandatoryGroups = new LinkedList();
		Iterator it = mandatoryGroups.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry)it.next();
			String group = (String)entry.getKey();
			String groupValue = (String)entry.getValue();
			if ((groupValue == null) || (groupValue.length() == 0)) {
				missingMandatoryGroups.add(group);
			}
		}
		
		UserPortalLbmRequest.MissingMandatoryItemsAndGroups missingSearchCriteria = new UserPortalLbmRequest.MissingMandatoryItemsAndGroups(missingMandatoryItems,
							missingMandatoryGroups, mandatoryGroupItems);

		displayItemRequest.setMissingSearchCriteria(missingSearchCriteria);
		return displayItemRequest;
	}
	
	
	
	/**
	 * Returns the ids of indexed logs that match the request, capped at maxNumberOfLogsToMerge, or
	 * null when there is no request, no items, no candidate logs or no search results.
	 */
	public String[] searchLbms(UserPortalLbmRequest request) {
		String[] result = (String[])null;
		if (request != null) {
			UserContext userContext = request.getUserContext();
			HtmlDisplayItem[] displayItems = request.getHtmlDisplayItemsArr();
			if (displayItems != null) {
				StringBuffer sb = new StringBuffer();
				HashSet applications = new HashSet();
				for (int i = 0; i < displayItems.length; i++) {
					String value = displayItems[i].getValue();
					String zalmerioType = displayItems[i].getZalmerioType();
					String zalmerioSubType = displayItems[i].getZalmerioSubType();
					
					if ((value != null) && (value.length() > 0) &&
							(zalmerioType != null)) {
						// Column values other than date columns are joined into one query; the
						// values "error" and "404" become "(error) AND (404)".
						if (zalmerioType.equals("Column") &&
							(zalmerioSubType == null || !zalmerioSubType.equals("date"))) {
							if (sb.length() > 0) {
								sb.append(" AND ");
							}
							sb.append("(" + value + ")");
						} else if (zalmerioType.equals("Application") &&
								(value != null) && (value.length() > 0) && !value.equals("noValue")) {
							applications.add(value);
						}
					}
				}
				// An empty application set means every indexed log the user can see.
				String[] lbmIds = getLbmIdsFromApplications(userContext, applications);
				if (lbmIds != null) {
					// The date filter is taken in this order: the request's time filter, then its
					// display filter, then a new parse of the parameters using the placeholder
					// mask.
					DateFilter dateFilter = request.getTimeFilter();
					if (dateFilter == null) {
						dateFilter = request.getDisplayTimeFilter();
					}
					if ((dateFilter == null) && (parameterMap != null)) {
						RecordMask mask = new RecordMask();
						mask.setDateColumnIndex(0);
						try {
							dateFilter = DateFilterHelper.createDateFilter(parameterMap, null, mask);
						} catch (Exception e) {
							log.error("Failed to create date filter", e);
						}
					}
					LogSearchResults logSearchResults = searchLogs(lbmIds, sb.toString(), dateFilter, userContext);
					if (logSearchResults != null) {
						int maxResults = UserPortalManager.maxNumberOfLogsToMerge;
						List searchResults = logSearchResults.getAllResults();
						if (searchResults != null) {
							List list = new LinkedList();
							for (int i = 0; i < searchResults.size(); i++) {
								// -1 means no limit; with a limit of 5, only the first 5 results
								// in the returned order are kept.
								if ((maxResults != -1) && (i == maxResults)) {
									break;
								}
								LogSearchResult logSearchResult = (LogSearchResult)searchResults.get(i);
								list.add(logSearchResult.getLogId());
							}
							result = (String[])list.toArray(new String[list.size()]);
						}
					}					
				}
			}
		}

	
		return result;
	}
	/**
	 * Resolves application ids to log ids. Every visibility check shares one modulePermissions
	 * map.
	 */
	protected String[] getLbmIdsFromApplications(UserContext userContext, HashSet applications) {
		String[] result = (String[])null;
		IndexAdapter indexer = SearchEngineManager.getInstance().getDefaultIndexAdapter();
		HashMap modulePermissions = new HashMap();
		// With no applications, every log that uses indexing, is visible to the user, may be
		// indexed and is indexed becomes a candidate. Any exception is logged and leaves the
		// result null.
		if ((applications == null) || applications.isEmpty()) {
			try {
				ModuleMember[] allLogBrowsers = SiteManagment.getInstance().getAllLogBrowsersIds(userContext, false);
				if (allLogBrowsers != null) {
					LinkedList list = new LinkedList();
					for (int i = 0; i < allLogBrowsers.length; i++) {
						String id = allLogBrowsers[i].getId();
						if (allLogBrowsers[i].isUseIndexing() &&
							(userContext == null || userContext.isModuleMemberVisible(id, modulePermissions)) && 
							indexer.isIndexedAllowed(new IndexedObject(id)) &&
								indexer.isIndexed(new IndexedObject(id))) {
								list.add(id);
						}
					}
					result = (String[])list.toArray(new String[list.size()]);					
				}
			} catch (Exception e) {
				log.error("Failed to get all log browser ids from applications " + applications, e);
			}
		} else {
			// For each application, logs come from two sources: the deep members of modules tagged
			// with it, and logs tagged with it directly. lbmIdsSet removes duplicates while list
			// keeps the order in which ids were found.
			MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
			Iterator it = applications.iterator();
			HashSet lbmIdsSet = new HashSet();
			LinkedList list = new LinkedList();
			SiteManagment mgmt = SiteManagment.getInstance();
			UserSecurity user = userContext != null ? userContext.getUser() : null;
			while (it.hasNext()) {
				String appId = (String)it.next();
				String[] modules = metaDataMgr.getXplgObjectIdsByMetaDataAndType(appId, 
					"Module");
				
				if (modules != null) {
					for (int i = 0; i < modules.length; i++) {
						try {
							Module module = mgmt.getModuleFromId(modules[i]);
							if (module != null) {
								List allMembers = module.getDeepModuleMembers(user);
								if (allMembers != null) {
									for (int j = 0; j < allMembers.size(); j++) {
										ModuleMember mm = (ModuleMember)allMembers.get(j);
										String id = mm.getId();
										// Module members must be logs, must not be listed yet, and
										// must pass the same indexing and visibility checks as in
										// the branch above; an IOException for one module is
										// logged and the next module is tried.
										if ((mm.getType().equals("Log")) &&
												!lbmIdsSet.contains(id) && mm.isUseIndexing() &&
												(userContext == null || userContext.isModuleMemberVisible(id, modulePermissions)) &&
												indexer.isIndexedAllowed(new IndexedObject(id)) &&
												indexer.isIndexed(new IndexedObject(id))) {
											lbmIdsSet.add(id);
											list.add(id);
										}
									}
								}
							}
						} catch (IOException e) {
							log.error("Failed to get module from id " + modules[i], e);
						}
					}
				}
				// The module list and the directly tagged logs are passed through
				// ModuleMembersUtil before being merged.
				modules = ModuleMembersUtil.updateModules(modules, true);
					
				String[] logs = metaDataMgr.getXplgObjectIdsByMetaDataAndType(appId, 
						"Log");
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
			result = (String[])list.toArray(new String[list.size()]);
		}
		
		return result;
	}
	
	/**
	 * Runs an indexed, whole-word, all-words search over the given logs. When a date filter exists
	 * it searches a second time, only over the logs that matched, with the date range added. If
	 * the first pass finds nothing, the date pass is skipped and the first results are returned.
	 */
	protected LogSearchResults searchLogs(String[] lbmIds, String searchTerm, DateFilter dateFilter, UserContext userContext) {
		UserSearch userSearch = new UserSearch();
		userSearch.setSearchString(searchTerm);
		userSearch.setUserContext(userContext);
		userSearch.setLogs(lbmIds);
		userSearch.setOnlyIndexed(true);
		userSearch.setFindAllWords(true);
		userSearch.setMatchWholeWordsOnly(true);
		userSearch.setSearchMode(1);
		userSearch.setUseQueryFilterParser(true);
		userSearch.updateSourcesToQueries();
		userSearch.doSearch();
		LogSearchResults results = (LogSearchResults)userSearch.getResults(); 
		
		if ((results != null) && (dateFilter != null)) {
			List list = results.getAllResults();
			List resultLbmIdsList = new LinkedList();
			for (int i = 0; i < list.size(); i++) {
				LogSearchResult r = (LogSearchResult)list.get(i);
				resultLbmIdsList.add(r.getLogId());
			}
			if (resultLbmIdsList.size() > 0) {
				lbmIds = (String[])resultLbmIdsList.toArray(new String[resultLbmIdsList.size()]);
				userSearch.setLogs(lbmIds);
				
				// updateMinTime is called before the filter is turned into a search term so that
				// the bound in the term is current; a null term leaves the first-pass results.
				dateFilter.updateMinTime();
				SearchTerm dateFilterSearchTerm = dateFilter.getFilterEntriesAsSearchTerm();
				if (dateFilterSearchTerm != null) {
					userSearch.setDateSearch(dateFilterSearchTerm);
					userSearch.doSearch();
					results = (LogSearchResults)userSearch.getResults();
				}				
			}
		}
		return results;
	}
	
	/**
	 * Adds the request's filters to the log browser's FilterManager. A copy of the time filter
	 * bound to this log's date column is built, and its missing end time becomes the current time.
	 * Each string or number column becomes one collection, and all of them are combined with AND.
	 * Expects a non-null lbm and the time filter set by the caller.
	 */
	public void updateFilter(UserPortalLbmRequest request, LogBrowsingManager lbm) {
		RecordMask recordMask = lbm.getRecordMask();
		
		DateFilter timeFilter = request.getTimeFilter();
		
		FilterCollection dateFc = null;
		DateFilter d = null;
		if (timeFilter != null) {
			timeFilter.updateMinTime();
			dateFc = new FilterCollection();
			dateFc.setName("searchPortalDateFilter");
			d = new DateFilter();
			d.setMinDate(timeFilter.getMinDate());
			d.setMaxDate(timeFilter.getMaxDate() != null ? timeFilter.getMaxDate() : new Date());
			
			d.setIndexing(lbm.getRecordMask());
			d.setColInd(recordMask.getDateColumnIndex());
			dateFc.addFilter(d);
			dateFc.setSearchEngineResultsOnly(true);
		}

		FilterManager filterManager = lbm.getFilterManager();

		HtmlDisplayItem[] displayItems = request.getHtmlDisplayItemsArr();
		if ((displayItems != null) && (displayItems.length > 0)) {
			List filterCollections = new LinkedList();
			
			// The MultiFilter refers to collections by id, which is why each collection is also
			// registered with the filter manager below before its id is added.
			MultiFilter mf = new MultiFilter();
			mf.setBooleanOpAsAND();
			mf.setFman(filterManager);
			
			for (int i = 0; i < displayItems.length; i++) {
				String name = displayItems[i].getName();
				String zalmerioType = displayItems[i].getZalmerioType();
				String zalmerioSubType = displayItems[i].getZalmerioSubType();
				String value = displayItems[i].getValue();
				// One submitted value may hold several terms, and each term becomes its own
				// StringFilter within the column's collection.
				String[] values = FilterTermsConverter.getFormattedTermAsStrings(value);
				if ((zalmerioType != null) && zalmerioType.equals("Column") &&
						(zalmerioSubType != null) &&
								(zalmerioSubType.equals("string") || zalmerioSubType.equals("number"))) {
					FilterCollection filterCollection = new FilterCollection();
					filterCollection.setName(name);
					int colIndex = -1;
					// When the item filters on a column, the filter is limited to the index of the
					// mask column found by subtype and name; when no such column exists it stays
					// at -1 and the filter applies to all columns.
					if (((zalmerioSubType != null) && (displayItems[i].isFilterOnColumn()))) {
						MaskColumn maskColumn = new MaskColumn(zalmerioSubType);
						maskColumn.setName(name);
						maskColumn = recordMask.getColumnByColumn(maskColumn);
						if (maskColumn != null) {
							colIndex = recordMask.getColumnIndex(maskColumn);
						}
					}
					
					for (int j = 0; j < values.length; j++) {
						// A term containing "|" is matched as a regular expression, so "a|b"
						// matches either word.
						boolean regExp = values[j].indexOf("|") > -1;
						FilterField ff = new FilterField(values[j], false, regExp);
						StringFilter stringFilter = new StringFilter();
						stringFilter.setIndexing(recordMask);
						if (colIndex != -1) {
							stringFilter.setForColumns(new int[] {colIndex});
						}
						ff.setMatchWholeWords(true);
						stringFilter.addField(ff);
						// When the mask ignores some column indexes, its list of index columns
						// replaces any column set above.
						if (lbm.getRecordMask().isUseIgnoreColIndex()) {
							stringFilter.setForColumns(lbm.getRecordMask().getUseIndexColumns());
						}
						
						filterCollection.addFilter(stringFilter);
					}
					
					filterCollection.setSearchEngineResultsOnly(true);
					filterCollections.add(filterCollection);
					lbm.getFilterManager().addFilterCollection(filterCollection);
						
					mf.addFilteCollection(filterCollection.getId());
				}
			}
			FilterCollection fc = null;
			if (!filterCollections.isEmpty()) {
				// A single column collection is used as it is; several are wrapped in a new
				// collection holding the AND MultiFilter.
				if (filterCollections.size() == 1) {
					fc = (FilterCollection)filterCollections.get(0);
				} else  {
					fc = new FilterCollection();				
					fc.addFilter(mf);
				}
				fc.setName("Search portal filter");
				fc.setTransientFilter(true);
				fc.setSearchEngineResultsOnly(true);
				
				// The date copy is added to the final collection so that the columns and the time
				// range apply together.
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
	 * Copies every record the current lbm yields into a new snapshot. It requires run or the
	 * caller to have set lbm and parameterMap, and returns null when the snapshot manager refuses
	 * to add it.
	 */
	public Snapshot createSnapshot() {
		UserSecurity userSecurity = userContext != null ? userContext.getUser() : null;
		String user = userSecurity != null ? userSecurity.getUser().getDisplayName() : null;
		if (user == null) {
			user = "User";
		}
		
		// The default name joins the user's display name, or "User", with the month abbreviation
		// and day of the month.
		String dFormat = "MMM dd"; 
		String date = dFormat != null ? new SimpleDateFormat(dFormat).format(new Date()) : null;
		
		String[] nameArr = (String[])parameterMap.get("userPortalSnapshotName");
		String name = ((nameArr != null) && (nameArr.length > 0)) ? nameArr[0] : null; 
		
		if ((name == null) || (name.length() == 0)) {
			name = user + " search" + (date != null ? " from " + date : "");
		}
		
		String[] descriptionArr = (String[])parameterMap.get("description");
		String description = (descriptionArr != null) && (descriptionArr.length > 0) ? descriptionArr[0] : null;
		if (description == null) {
			description = "";
		}
		
		SnapshotManager smgr = SnapshotManager.getInstance();
		Snapshot snapshot = new Snapshot();
		snapshot.setName(name);
		
		// The id is unique only to the millisecond.
		String id = "userPortalSnapshot" + System.currentTimeMillis();
		snapshot.setId(id);
		snapshot.setDescription(description);
		snapshot.setCreatedTime(System.currentTimeMillis());
		
		snapshot = smgr.addSnapshot(snapshot, userContext);
		if (snapshot == null) {
			return null;
		}

		// The proxy is switched off and original data is included while copying; both settings are
		// restored after the loop.
		boolean useProxy = lbm.isUsingProxy();
		if (useProxy) {
			lbm.setUsingProxy(false);
		}
		boolean addOriginalDataToResult = lbm.isAddOrigDataToResult();
		if (!addOriginalDataToResult) {
			lbm.setAddOrigDataToResult(true);
		}

		// Records are read in pages of 100: getFirstEntries starts the read and getNewEntries
		// continues it. The loop stops on an empty page, a null model or cancel.
		int size = 100;
		RecordsMaskTableModel model = lbm.getFirstEntries(size);
		int addedRecords = 0;
		int failedRecords = 0;
		Exception lastException = null;
		while ((!isCanceled()) && (model != null) && (model.getRowCount() > 0)) {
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
						failedRecords++;
						lastException = e;
					}
				}
			}
			model = lbm.getNewEntries(size);
		}
		if (failedRecords > 0) {
			log.error("Failed to enter " + failedRecords + " to snapshot", lastException);
		}
		smgr.updateActiveSnapshotInfo(snapshot.getId(), userContext);
		
		if (useProxy) {
			lbm.setUsingProxy(true);
		}
		if (!addOriginalDataToResult) {
			lbm.setAddOrigDataToResult(false);
		}
		
		return snapshot;
	}
	
	/**
	 * Sets status 2, which run, createSnapshot and createSearchPortalLogBrowserManager poll
	 * through isCanceled, then stops and disposes the current log browser.
	 */
	public void cancel() {
		setExecutionStatus(2);
		if (lbm != null) {
			lbm.cancelOperation();
			lbm.dispose();
			lbm = null;
		}
	}
	
	/**
	 * True only while the status is 2, so a later setExecutionStatus call with another value
	 * clears the cancel.
	 */
	public boolean isCanceled() {
		if (getExecutionStatus() == 2) {
			return true;
		}
		return false;
	}

	public List getDisplayItems() {
		return displayItems;
	}

	public void setDisplayItems(List displayItems) {
		this.displayItems = displayItems;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public LogBrowsingManager getLbm() {
		return lbm;
	}

	public void setLbm(LogBrowsingManager lbm) {
		this.lbm = lbm;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public JobStatus getJobStatus() {
		return jobStatus;
	}

	public void setJobStatus(JobStatus jobStatus) {
		this.jobStatus = jobStatus;
	}

	public Map getParameterMap() {
		return parameterMap;
	}

	public void setParameterMap(Map parameterMap) {
		this.parameterMap = parameterMap;
	}

	public UserContext getUserContext() {
		return userContext;
	}

	public void setUserContext(UserContext userContext) {
		this.userContext = userContext;
	}

	public int getExecutionStatus() {
		return executionStatus;
	}

	public void setExecutionStatus(int executionStatus) {
		this.executionStatus = executionStatus;
	}

	public String getExecutionMessage() {
		return executionMessage;
	}

	public void setExecutionMessage(String executionMessage) {
		this.executionMessage = executionMessage;
	}

	public HttpSession getSession() {
		return session;
	}

	public void setSession(HttpSession session) {
		this.session = session;
	}
	
}
