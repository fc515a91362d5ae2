/*
 * Turns request parameters into a LogBrowsingManager with filters applied.
 * createParametersMapFromRequest flattens servlet-style parameter arrays into plain values.
 * crateLog reads those values, resolves which log to open (by id, by name, or by merging several
 * logs), and reuses the manager held by an open tab when asked. It then selects an active filter
 * collection by name or id. When a date filter or search query is present, it registers a new
 * transient filter collection.
 */
package zalmerio.eye.site.helpers;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.helpers.DateFilterHelper;
import zalmerio.eye.admin.helpers.MergeAdminHelper;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.filters.QueryFilter;
import zalmerio.eye.logview.LogViewTab;
import zalmerio.eye.site.main.MainViewModel;
import zalmerio.eye.site.main.MainViewTabModel;

public class SiteLogHelper {

	// Flattens request parameter arrays: empty arrays become "", single-value arrays become the value
	public static Map createParametersMapFromRequest(Map parameters) {
		HashMap result = new HashMap();
		for (Iterator iterator = parameters.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry entry = (Map.Entry) iterator.next();
			Object val = entry.getValue();
			// Arrays with two or more values are kept as arrays, and non-array values are copied
			// as they are; for example {a:[], b:["x"], c:["x","y"]} becomes {a:"", b:"x",
			// c:["x","y"]}.
			if (val instanceof String[]) {
				String [] arr = (String[]) val;
				if (arr.length == 0) {
					val = "";
				} else if (arr.length == 1) {
					val = arr[0];
				}
			}
			
			result.put(entry.getKey(), val);
		}
		return result;
	}
		
	public static LogBrowsingManager crateLog(LogCreationRequest request) throws Exception {		
		
		LogBrowsingManager lbm = null;
		Map parameters = request.getParameters();
		if (parameters == null) {
			parameters = new HashMap();
		}
		
		// Every value read here is cast to String, so the map is expected to be flattened already
		// by createParametersMapFromRequest.
		String lbmId = (String) parameters.get("logId");
		String lbmName = (String) parameters.get("logName");

		String searchQuery = (String) parameters.get("searchQuery");
		String logFilterName = (String) parameters.get("logFilterName");
		String filterId = (String) parameters.get("filterId");
		String filterName = (String) parameters.get("filterName");
		String opdirect = (String) parameters.get("opdirect");
		
		if (opdirect == null || opdirect.length() == 0) {
			opdirect = "START";
		}
		
		String zoomInKey = (String) parameters.get("zoomInKey");
		if (zoomInKey == null) {
			zoomInKey = "";
		}

		// Resolve comma separated log names to their ids when no id was given
		if ((lbmId == null || lbmId.length() == 0) && (lbmName != null && lbmName.length() > 0)) {
			StringBuffer buffer = new StringBuffer();
			String[] LogsToMerge = lbmName.split(",");
			for (int i = 0; i < LogsToMerge.length; i++) {
				ModuleMember mem = SiteManagment.getInstance().getModuleMemberByName(LogsToMerge[i]);				
				// Names with no matching module member are skipped, so "A,B" with only B known
				// yields B's id, and no match at all yields an empty id and a null result.
				if (mem != null) {
					if (buffer.length() > 0) {
						buffer.append(",");
					}
					buffer.append(mem.getId());
				}
			}
			lbmId = buffer.toString();
		}
		
		if (lbmId != null && lbmId.length() > 0) {

			String[] LogsToMerge = lbmId.split(",");
			// Several ids produce a merged log whose id is made unique with the current time;
			// lbmId is then replaced by the merged log's id.
			if (LogsToMerge.length > 1) {
				lbm = MergeAdminHelper.getMergeLogsFromLogs(LogsToMerge, "External Log View", "Merge filter log", "externalLogView" + System.currentTimeMillis());
				if (lbm != null) {
					lbmId = lbm.getId();
				}				
			} else {
				// A single id first tries the manager of an open LogViewTab whose data id matches,
				// and only when the request asks for it and carries an environment; otherwise it
				// falls back to the site-wide lookup.
				if (request.isLoadFromTabModel() && request.getEnv() != null) {
					MainViewModel mainViewModel = request.getEnv().getMainViewModel();
					MainViewTabModel tab = mainViewModel.getOnlineTabByDataId(lbmId);
					if (tab != null &&  tab instanceof LogViewTab) {
						LogViewTab lt = (LogViewTab) tab;
						lbm = lt.getLbm();
					}
				}

				if (lbm == null) {
					lbm = SiteManagment.getInstance().getLogBrowserManager(lbmId);
				}
			}
		}
		
	
		

		if (lbm != null) {
			FilterManager fMgr = lbm.getFilterManager();

			// The filter name is matched case-insensitively against the collection names, and the
			// first match wins.
			String activeFilter = "";
			if (filterName != null && filterName.length() > 0) {
				List list = fMgr.getFilterCollections();
				if (list != null) {
					for (int i = 0; i < list.size(); i++) {
						FilterCollection col = (FilterCollection) list.get(i);
						if (filterName.equalsIgnoreCase(col.getName())) {
							activeFilter = col.getId();
							break;
						}
					}
				}
			}

			// filterId is used only when filterName is absent or matched no collection.
			if (activeFilter.length() == 0) {
				if (filterId != null && filterId.length() > 0) {
					activeFilter = filterId;
				}
			}

			DateFilter df = DateFilterHelper.createDataFilter(parameters, lbm);

			// A date filter or a non-empty search query means a new transient collection is built
			// instead of simply switching the active filter.
			if (df != null || (searchQuery != null && searchQuery.length() > 0)) {
				FilterCollection fc = new FilterCollection();
				if (activeFilter.length() > 0) {
					FilterCollection tmpFc = fMgr.getFilterCollectionById(activeFilter);
					if (tmpFc != null) {
						// The active collection is cloned so that the date and query filters added
						// below do not change the stored original; an unknown id falls back to an
						// empty collection.
						fc = (FilterCollection) tmpFc.clone();
					}
				}

				// An empty or missing logFilterName falls back to "external filter".
				fc.setName(logFilterName != null && logFilterName.length() != 0 ? logFilterName : "external filter");
				fc.setTransientFilter(true);
				if (df != null) {
					fc.addFilter(df);
				}
				if (searchQuery != null && searchQuery.length() > 0) {
					QueryFilter qf = new QueryFilter(searchQuery, lbm.getRecordMask());
					if (qf != null) {
						fc.addFilter(qf);
					}
				}

				fMgr.addFilterCollection(fc);
				activeFilter = fc.getId();
			} else {
				// With no extra filters, only the active filter id is switched, and only when a
				// name or id resolved to one.
				if (activeFilter.length() > 0) {
					fMgr.setActiveFilterId(activeFilter);
				}
			}

		}
		// The result is null when no log id could be resolved or no manager exists for it.
		return lbm;
	}
}
