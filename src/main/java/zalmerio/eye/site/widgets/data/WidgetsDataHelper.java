/*
 * Static helpers for widget data requests. createWidgetDataRequest turns an HTTP request into a
 * WidgetDataRequest, possibly replacing the given user context with the one owned by the gadget's
 * view. getAllPortalGadgetsRequests gathers handler requests from every portal dashboard gadget
 * and keeps only those that shouldExecuteRequest lets through. That check combines the data
 * cache's request, result and average running times with the configured frequency, expiration and
 * latency, delegating to cachedDataExpired and checkDataRunningTime. Requests sharing a key are
 * merged, so one query serves every gadget that needs it.
 */
package zalmerio.eye.site.widgets.data;

import java.io.File;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import zalmerio.config.Configuration;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.widgets.ZalmeRioWidgetsConfiguration;
import zalmerio.eye.site.widgets.ZalmeRioWidgetsManager;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandlerRequest;
import zalmerio.eye.site.widgets.gadgets.GadgetsHelper;
import zalmerio.eye.site.widgets.view.WidgetsView;
import zalmerio.eye.site.widgets.view.WidgetsViewContainer;
import zalmerio.eye.site.widgets.view.portal.PortalGadget;
import zalmerio.eye.site.widgets.view.portal.PortalWidgetsViewContainer;

public class WidgetsDataHelper {

	public static final String LOCK_FILE_NAME = "widgetData.lck";

	public static final String IN_PROCESS_FILE_NAME = "running";

	// create WidgetDataRequest from http request
	public static WidgetDataRequest createWidgetDataRequest(HttpServletRequest request, UserContext userContext) {
		WidgetDataRequest widgetDataRequest = new WidgetDataRequest();

		// The text before the last underscore names the widgets view: "sales_view_3" gives view id
		// "sales_view". If that view has its own user context, it replaces the one passed in.
		String gadgetId = request.getParameter("xplg_gadgetId");
		if ((gadgetId != null) && (gadgetId.length() > 0)) {
			widgetDataRequest.setGadgetId(gadgetId);
			int index = gadgetId.lastIndexOf("_");
			if (index != -1) {
				String widgetsViewId = gadgetId.substring(0, index);
				ZalmeRioWidgetsManager mgr = ZalmeRioWidgetsManager.getIntsance();
				WidgetsView view = mgr.getDefaultWidgetsView(widgetsViewId);
				if ((view != null) && (view.getUserContext() != null)) {
					userContext = view.getUserContext();
				}
			}
		}
		
		String gadgetType = request.getParameter("gadgetType");
		if ((gadgetType != null) && (gadgetType.length() > 0)) {
			widgetDataRequest.setGadgetType(gadgetType);
		}

		String parameterName = null;
		// Every HTTP parameter is copied into params, including xplg_gadgetId and gadgetType. For
		// a multi-valued parameter, getParameter gives only the first value.
		Enumeration e = request.getParameterNames();
		while (e.hasMoreElements()) {
			parameterName = (String) e.nextElement();
			widgetDataRequest.addParam(parameterName,
					request.getParameter(parameterName));
		}
		
		// Set after the lookup above, so it holds the view's context when one was found.
		widgetDataRequest.setUserContext(userContext);
		
		return widgetDataRequest;
	}

	
	/**
	 * Builds one handler request per distinct key across all portal dashboards. Each eligible
	 * gadget request is cloned, then given the forceDataGeneration flag, repository-change
	 * checking, the shared request time and a date filter. When two gadgets produce the same key,
	 * the first clone stays in the list and the second gadget's id is added to it. With no
	 * dashboards the result is an empty list.
	 */
	public static List getAllPortalGadgetsRequests(boolean forceDataGeneration) {
		WidgetsView[] dashboards = ZalmeRioWidgetsManager.getIntsance()
				.getAllDashboards();
		List requestsList = new LinkedList();
		HashSet requestsKeys = new HashSet();
		HashMap requestsMap = new HashMap();
		// One timestamp for the whole pass, so every request built here carries the same request
		// time.
		long requestTime = System.currentTimeMillis();
		if (dashboards != null) {
			WidgetsViewContainer container = null;
			WidgetsDataCache cache = ZalmeRioWidgetsManager.getIntsance().getWidgetsDataCache();
			for (int i = 0; i < dashboards.length; i++) {
				container = dashboards[i].getContainer();
				if (container instanceof PortalWidgetsViewContainer) {
					PortalWidgetsViewContainer portalContainerCast = (PortalWidgetsViewContainer) container;
					PortalGadget[] gadgets = portalContainerCast
							.getAllGadgets();
					if (gadgets != null) {
						WidgetDataHandlerRequest widgetDataHandlerRequest = null;
						DateFilter timeFilter = null;
						String requestKey = null;
						WidgetDataHandlerRequest tmp = null;
						for (int j = 0; j < gadgets.length; j++) {
							widgetDataHandlerRequest = gadgets[j].getWidgetDataHandlerRequest();
							if ((widgetDataHandlerRequest != null) && shouldExecuteRequest(cache, widgetDataHandlerRequest)) {
								widgetDataHandlerRequest = (WidgetDataHandlerRequest)widgetDataHandlerRequest.clone();
								
								widgetDataHandlerRequest.setForceDataGeneration(forceDataGeneration);
								widgetDataHandlerRequest.setCheckRepositoryChange(true);
								widgetDataHandlerRequest.setRequestTime(requestTime);
								
								// The filter is computed from the clone after its flags are set,
								// and the key is read after the filter is attached, so the key
								// comes from the fully configured request.
								timeFilter = GadgetsHelper.getDateFilter(widgetDataHandlerRequest);
								widgetDataHandlerRequest.setTimeFilter(timeFilter);
								requestKey = widgetDataHandlerRequest.getKey();
								// requestsKeys and requestsMap hold the same keys; the map lets a
								// later gadget with a duplicate key attach its id to the request
								// already queued.
								if (!requestsKeys.contains(requestKey)) {
									requestsList.add(widgetDataHandlerRequest);
									requestsKeys.add(requestKey);
									requestsMap.put(requestKey, widgetDataHandlerRequest);
									widgetDataHandlerRequest.addGadgetId(gadgets[j].getId());
								} else {
									tmp = (WidgetDataHandlerRequest)requestsMap.get(requestKey);
									if (tmp != null) {
										tmp.addGadgetId(gadgets[j].getId());
									}
								}
								
							}
						}
					}
				}
			}
			return requestsList;
		}
		return requestsList;
	}
	
	
	/**
	 * Requests that skip the cache, or that carry validation messages, are never run here. If the
	 * configured frequency or the cached request time is -1, the request runs. Once at least
	 * frequency minus latency has passed since the last request, checkDataRunningTime decides.
	 * Before that, the request still runs if its cached result has expired.
	 */
	protected static boolean shouldExecuteRequest(WidgetsDataCache cache, WidgetDataHandlerRequest widgetDataHandlerRequest) {
		if (!widgetDataHandlerRequest.isUseCache()) return false;

		List validationMessages = widgetDataHandlerRequest.getValidationMessages();
		if ((validationMessages != null) && (validationMessages.size() > 0)) return false;
		
		ZalmeRioWidgetsConfiguration widgetsConf = ZalmeRioWidgetsConfiguration.getInstance();
		
		long executionFrequency = widgetsConf.getQueryExecutionFrequency(widgetDataHandlerRequest);
		
		long latency = widgetsConf.getExecutionTimesLatency();

		long requestTime = ((cache != null) ? cache.getRequestTime(widgetDataHandlerRequest.getKey()) : -1);
		long resultTime = ((cache != null) ? cache.getResultTime(widgetDataHandlerRequest.getKey()) : -1);
		long avgRunningTime = ((cache != null) ? cache.getAvgRunningTime(widgetDataHandlerRequest.getKey()) : -1);
		
		// Example: frequency 60000 ms and latency 5000 ms. A request made 50000 ms ago fails 50000
		// >= 55000, so expiration decides; at 56000 ms ago, the running-time check decides.
		if ((executionFrequency != -1) && (requestTime != -1)) {
			long currTime = System.currentTimeMillis();
			boolean execute = currTime - requestTime >= executionFrequency - latency;
			
			if (!execute) {
				execute = cachedDataExpired(resultTime, widgetDataHandlerRequest);
			} else {
				execute = checkDataRunningTime(resultTime, avgRunningTime);
			}
			return execute;
		} else {
			return true;
		}
	}
	
	/**
	 * Data counts as expired unless both the result time and the configured expiration period are
	 * known. Latency lengthens the period: with expiration 60000 and latency 5000, a 64000 ms old
	 * result is fresh and a 65000 ms old one has expired.
	 */
	public static boolean cachedDataExpired(long resultTime, WidgetDataHandlerRequest widgetDataHandlerRequest) {
		ZalmeRioWidgetsConfiguration widgetsConf = ZalmeRioWidgetsConfiguration.getInstance();
		boolean cachedDataExpired = true;

		long latency = widgetsConf.getExecutionTimesLatency();
		
		if (resultTime != -1) {
			long expirationPeriod = widgetsConf.getQueryExpirationPeriod(widgetDataHandlerRequest);
			if (expirationPeriod != -1) {
				cachedDataExpired = ((System.currentTimeMillis() - resultTime) >= (expirationPeriod + latency));
			}
		}
		
		return cachedDataExpired;
	}
	
	/**
	 * If (avgRunningTime / timeFromLastExecution) <= minRunningTimeToFrequencyRatio then return true
	 * @param lastResultTime time of the last result, -1 if unknown
	 * @param avgRunningTime average running time, -1 if unknown
	 * @return true if either time is unknown or the ratio is within the configured limit
	 */
	public static boolean checkDataRunningTime(long lastResultTime, long avgRunningTime) {
		// An unknown time (-1) never holds execution back.
		if ((lastResultTime == -1) || (avgRunningTime == -1)) return true;
		
		long timeFromLastExecution = System.currentTimeMillis() - lastResultTime;
		double minRunningTimeToFrequencyRatio = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("widget.data.minRunningTimeToFrequencyRatio", 0.5);	
		
		// Example with the default ratio 0.5 and an average run of 10000 ms: 30000 ms after the
		// last result the ratio is 0.33, so it runs; 15000 ms after, it is 0.67, so it does not.
		// At zero elapsed time the division gives Infinity, or NaN when the average is also 0, and
		// both compare false.
		if ((((double)avgRunningTime) / timeFromLastExecution) <= minRunningTimeToFrequencyRatio) {
			return true;
		}
		return false;
	}

	public static String getRequestDataFullPath(String requestDataDirectoryName) {
		// Resolves the directory name under GADGETS_DATA_PATH and returns the absolute path.
		return new File(WidgetsDataManager.GADGETS_DATA_PATH, requestDataDirectoryName).getAbsolutePath();
	}

}
