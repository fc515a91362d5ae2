/*
 * Base for gadget data handlers, and owner of the request path. getWidgetData builds a handler
 * request from the gadget request and returns an error response if it is null or has validation
 * messages. It then asks getWidgetUIData for the result and turns cancellation, missing data and
 * result errors into error responses. getWidgetUIData serves a cached result that is still valid,
 * or builds a new one with createWidgetUIData, times it, stores it in the shared cache when
 * allowed, and adds links. getWidgetDataHandler finds and instantiates the concrete handler class
 * for a gadget type by reflection, remembering each lookup in a static map. A separate lock lets
 * another thread wait for a response delivered through responseReady, or for cancellation.
 */
package zalmerio.eye.site.widgets.data.handler;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.search.common.SearchDataRepository;
import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.site.widgets.ZalmeRioWidgetsManager;
import zalmerio.eye.site.widgets.data.WidgetDataRequest;
import zalmerio.eye.site.widgets.data.WidgetsDataCache;
import zalmerio.eye.site.widgets.data.WidgetsDataHelper;
import zalmerio.eye.site.widgets.data.ui.UIDataResult;
import zalmerio.eye.site.widgets.data.ui.WidgetDataResponse;
import zalmerio.eye.site.widgets.gadgets.GadgetsHelper;
import zalmerio.eye.util.DateUtil;

/**
 * 
 * WidgetDataHandler
 *
 * Gets the data of one gadget type: builds the handler request from the gadget's preferences
 * (createWidgetDataHandlerRequest), validates it, creates the UI data (createWidgetUIData, from
 * the cache when the cached result is still valid) and adds its links.
 * 
 * The handler of a gadget type "someType" is the class SomeTypeWidgetDataHandler of one of the
 * handler packages (search, log, report, analytics); a new handler is created for each request.
 * 
 */
public abstract class WidgetDataHandler implements WidgetDataHandlerListener
{
	/**
	 * The logger is named after the concrete handler class.
	 */
	protected Logger log = Logger.getLogger(getClass());
	
	public static final String PARAM_XPLG_SEARCH_QUERY = "xplg_searchQuery";
	public static final String PARAM_XPLG_MAX_NUM_OF_RECORDS = "xplg_maxNumOfRecords";
	public static final String PARAM_XPLG_COLUMN_NAMES = "xplg_columnNames";
	public static final String PARAM_BASE_DIRECTORY = "baseDirectory";
	public static final String PARAM_DATA_GROUP = "dataGroup";
	public static final String PARAM_USE_CACHE = "useCache";
	/**
	 * The record limit used when a gadget does not give one.
	 */
	public static final int DEFAULT_MAX_NUM_OF_RECORDS = 100;
	
	public static final String SEARCH_QUERY_PARSE_RESPONSE_KEY = "searchQueryParseResponse";
	/**
	 * Put in place of a search query whose saved search does not exist, before "title:message"
	 */
	public static final String SAVED_SEARCH_DOES_NOT_EXISTS_ERROR_PREFIX = "XPLG_ERROR:";
	
	/**
	 * The ways the data of a gadget is shown
	 */
	public static final int RESPONSE_TYPE_TABLE = 1;
	public static final int RESPONSE_TYPE_BAR_CHART = 2;
	public static final int RESPONSE_TYPE_LINE_CHART = 3;
	public static final int RESPONSE_TYPE_PIE_CHART = 4;
	public static final int RESPONSE_TYPE_EVENTS = 5;
	
	/**
	 * The packages searched for the handler of a gadget type
	 */
	protected static final String[] HANDLER_PACKAGES = {"search", "log", "report", "analytics"};
	
	/**
	 * Gadget type to handler class (null value: no handler for that type)
	 */
	protected static HashMap handlersClasses = new HashMap();
	
	/**
	 * Set through cancel or setCancel, possibly from another thread. getWidgetData and
	 * getWidgetUIData poll it after the data is built, and waitForResponse polls it while waiting.
	 */
	protected boolean cancel = false;
	
	/**
	 * The result types the handler shows (a mask), 0 for any
	 */
	protected int allowedResultType = 0;
	
	/**
	 * readyResponse and responseReady are read and written only while holding responseLock.
	 */
	protected WidgetDataResponse readyResponse = null;
	protected boolean responseReady = false;
	protected Object responseLock = new Object();
	
	/**
	 * Returns a new handler of the given gadget type, null when there is none
	 * 
	 * @param gadgetType
	 * @return
	 */
	public static WidgetDataHandler getWidgetDataHandler(String gadgetType)
	{
		// A null or empty type returns null before the class map is touched.
		if (gadgetType == null || gadgetType.length() == 0)
		{
			return null;
		}
		Class cls = null;
		// The class map is shared by all handlers, so lookup and caching happen under its lock;
		// instances are created outside the lock.
		synchronized (handlersClasses)
		{
			// Uses containsKey rather than get, because a stored null records a type known to have
			// no handler, so the packages are not searched again.
			if (handlersClasses.containsKey(gadgetType))
			{
				cls = (Class)handlersClasses.get(gadgetType);
			}
			else
			{
				// Only the first letter is upper-cased. For example, the type 'logSearch' gives
				// LogSearchWidgetDataHandler, which is looked up in the search, log, report and
				// analytics subpackages of this package, in that order.
				String name = Character.toUpperCase(gadgetType.charAt(0)) + gadgetType.substring(1) + "WidgetDataHandler";
				for (int i = 0; cls == null && i < HANDLER_PACKAGES.length; i++)
				{
					try
					{
						Class c = Class.forName(WidgetDataHandler.class.getPackage().getName() + "." + HANDLER_PACKAGES[i] + "." + name);
						// A class that is found but is not a concrete subclass is skipped, and the
						// next package is tried.
						if (WidgetDataHandler.class.isAssignableFrom(c) && !java.lang.reflect.Modifier.isAbstract(c.getModifiers()))
						{
							cls = c;
						}
					}
					catch (ClassNotFoundException e)
					{
					}
				}
				// Caches the outcome, including null when no package had a usable class.
				handlersClasses.put(gadgetType, cls);
			}
		}
		if (cls == null)
		{
			return null;
		}
		try
		{
			// Creates a new instance on every call through the no-argument constructor; a failure
			// is logged and gives null.
			return (WidgetDataHandler)cls.newInstance();
		}
		catch (Exception e)
		{
			Logger.getLogger(WidgetDataHandler.class).error("Failed to create widget data handler for gadget type " + gadgetType, e);
			return null;
		}
	}
	
	/**
	 * Creates the handler request of the gadget's data request
	 */
	public abstract WidgetDataHandlerRequest createWidgetDataHandlerRequest(WidgetDataRequest widgetDataRequest);
	
	/**
	 * Creates the UI data of the request
	 */
	protected abstract UIDataResult createWidgetUIData(WidgetDataHandlerRequest widgetDataHandlerRequest);
	
	/**
	 * Returns the way the data of the request is shown (RESPONSE_TYPE_*)
	 */
	protected int getWidgetDataResponseType(WidgetDataHandlerRequest widgetDataHandlerRequest)
	{
		// Subclasses override this to choose a chart or events view; the default is a table.
		return RESPONSE_TYPE_TABLE;
	}
	
	/**
	 * Adds the links of the result (the handler has none by default)
	 */
	protected void populateResultLinks(WidgetDataHandlerRequest widgetDataHandlerRequest, UIDataResult uiDataResult)
	{
	}
	
	/**
	 * Returns the ids of the logs the gadget data comes from, null when unknown
	 */
	public Set getDataLogs(WidgetDataHandlerRequest widgetDataHandlerRequest)
	{
		return null;
	}
	
	/**
	 * Returns the validation messages of the gadget preferences, null or empty when valid. The
	 * messages added while the request was created are returned here.
	 */
	public List validateWidgetPrefs(WidgetDataHandlerRequest widgetDataHandlerRequest)
	{
		// The messages collected while the request was built are copied into a new list, so
		// callers cannot change the request's own list; an empty list becomes null.
		List messages = widgetDataHandlerRequest.getValidationMessages();
		if (messages == null || messages.size() == 0)
		{
			return null;
		}
		return new ArrayList(messages);
	}
	
	/**
	 * Runs the gadget data request: creates the handler request, validates it and gets its UI
	 * data. The response holds the UIDataResult as its data object, or the error messages.
	 * 
	 * @param widgetDataRequest
	 * @return
	 */
	public WidgetDataResponse getWidgetData(WidgetDataRequest widgetDataRequest)
	{
		WidgetDataResponse response = new WidgetDataResponse();
		// The gadget id and timestamp are set first, so every error response still identifies its
		// gadget.
		response.setGadgetId(widgetDataRequest.getGadgetId());
		response.setTimestamp(System.currentTimeMillis());
		
		WidgetDataHandlerRequest widgetDataHandlerRequest = createWidgetDataHandlerRequest(widgetDataRequest);
		// A null handler request means the preferences could not be turned into a request.
		if (widgetDataHandlerRequest == null)
		{
			response.setStatus(WidgetDataResponse.STATUS_ERROR);
			response.addErrorMessage("Invalid gadget preferences");
			return response;
		}
		
		// Every validation message is reported, and no data is built while any exist.
		List messages = validateWidgetPrefs(widgetDataHandlerRequest);
		if (messages != null && messages.size() > 0)
		{
			response.setStatus(WidgetDataResponse.STATUS_ERROR);
			for (int i = 0; i < messages.size(); i++)
			{
				response.addErrorMessage(String.valueOf(messages.get(i)));
			}
			return response;
		}
		
		UIDataResult result = getWidgetUIData(widgetDataHandlerRequest);
		// Cancellation is checked before the result, so a cancelled run reports Cancelled even
		// when a result came back.
		if (isCancel())
		{
			response.setStatus(WidgetDataResponse.STATUS_ERROR);
			response.addErrorMessage("Cancelled");
			return response;
		}
		if (result == null)
		{
			response.setStatus(WidgetDataResponse.STATUS_ERROR);
			response.addErrorMessage("No data");
			return response;
		}
		// A result with an error is still attached as the data object, so the client receives both
		// the error and whatever the result holds.
		if (result.isError())
		{
			response.setStatus(WidgetDataResponse.STATUS_ERROR);
			response.addErrorMessage(result.getErrorMessage());
		}
		else
		{
			response.setStatus(WidgetDataResponse.STATUS_OK);
		}
		response.setDataObject(result);
		response.setGeneralLinkWrapper(result.getGeneralLinkWrapper());
		return response;
	}
	
	/**
	 * Returns the UI data of the request with its links: the cached result while it is valid,
	 * otherwise a newly created one, which is then cached
	 * 
	 * @param widgetDataHandlerRequest
	 * @return
	 */
	public UIDataResult getWidgetUIData(WidgetDataHandlerRequest widgetDataHandlerRequest)
	{
		// A null cache means caching is off, either globally or for this request.
		WidgetsDataCache cache = getWidgetsDataCache(widgetDataHandlerRequest);
		String key = widgetDataHandlerRequest.getKey();
		
		// The cache is skipped when the request forces regeneration, or when the helper judges the
		// last result time expired for this request.
		if (cache != null && !widgetDataHandlerRequest.isForceDataGeneration() 
				&& !WidgetsDataHelper.cachedDataExpired(cache.getResultTime(key), widgetDataHandlerRequest))
		{
			UIDataResult cached = cache.getResult(key);
			// A valid time with no stored result falls through to building new data.
			if (cached != null)
			{
				// Links are added again each time the result is served, using this request, and
				// the same cached object is changed and returned to every caller.
				cached.setUseCachedResult(true);
				populateResultLinks(widgetDataHandlerRequest, cached);
				return cached;
			}
		}
		
		long requestTime = widgetDataHandlerRequest.getRequestTime();
		long start = System.currentTimeMillis();
		if (cache != null)
		{
			// The request time is recorded before the build, so it is already stored while the
			// result is being created.
			cache.setRequestTime(key, requestTime);
		}
		
		UIDataResult result = createWidgetUIData(widgetDataHandlerRequest);
		// A null or cancelled result is returned without timing, caching or links.
		if (result == null || isCancel())
		{
			return result;
		}
		long end = System.currentTimeMillis();
		result.setRequestTimestamp(requestTime);
		result.setRunningTime(end - start);
		// The result time is set to the end of the build when the result asks for it or has none.
		// For example, a build that starts at 9,200 ms and ends at 10,000 gets a running time of
		// 800 and, if unset, a result time of 10,000.
		if (result.isNeedToUpdateResultTimestamp() || result.getResultTimestamp() <= 0)
		{
			result.setResultTimestamp(end);
		}
		
		// Only results without errors are cached, and only when both the result and the request
		// allow it.
		if (cache != null && !result.isError() && result.isSaveToCache() && widgetDataHandlerRequest.isSaveResultToCache())
		{
			cache.addResult(key, result, end - start);
		}
		
		populateResultLinks(widgetDataHandlerRequest, result);
		return result;
	}
	
	/**
	 * Returns the cache of the widgets data, null when not used for the request
	 */
	protected WidgetsDataCache getWidgetsDataCache(WidgetDataHandlerRequest widgetDataHandlerRequest)
	{
		// Both the global widgets.useCache switch and the request's own flag must allow caching.
		if (!WidgetsDataCache.USE_CACHE || !widgetDataHandlerRequest.isUseCache())
		{
			return null;
		}
		return ZalmeRioWidgetsManager.getIntsance().getWidgetsDataCache();
	}
	
	/**
	 * Sets the repository of the request's cached search data (under the gadgets data folder)
	 * and returns the cached UI data of the request, null when none.
	 * 
	 * @param request
	 * @param widgetDataHandlerRequest
	 * @return
	 */
	protected UIDataResult updateCacheRepository(SearchDataRequest request, WidgetDataHandlerRequest widgetDataHandlerRequest)
	{
		WidgetsDataCache cache = getWidgetsDataCache(widgetDataHandlerRequest);
		if (cache == null)
		{
			return null;
		}
		// The folder name is derived from the key once and stored on the request, so later calls
		// reuse it.
		String dataDirectoryName = widgetDataHandlerRequest.getDataDirectoryName();
		if (dataDirectoryName == null || dataDirectoryName.length() == 0)
		{
			dataDirectoryName = cache.getDataDirectoryName(widgetDataHandlerRequest.getKey());
			widgetDataHandlerRequest.setDataDirectoryName(dataDirectoryName);
		}
		File dir = new File(WidgetsDataHelper.getRequestDataFullPath(dataDirectoryName));
		// Creates the folder and any missing parents before the repository is opened on it.
		dir.mkdirs();
		SearchDataRepository repository = new SearchDataRepository(dir);
		request.setRepository(repository);
		// Requests that check for repository changes run in the gadgets job mode; all others run
		// in the UI mode.
		request.setExecuteMode(widgetDataHandlerRequest.isCheckRepositoryChange() ? SearchDataRequest.EXECUTE_MODE_GADGETS_JOB : SearchDataRequest.EXECUTE_MODE_GADGETS_UI);
		// The cached result is returned without any expiry check; the caller decides whether it is
		// still valid.
		return cache.getResult(widgetDataHandlerRequest.getKey());
	}
	
	/**
	 * Copies the basic gadget preferences to the handler request: base directory, data group and
	 * the use of the cache
	 */
	protected void updateBasicWidgetDataHandlerRequest(WidgetDataRequest widgetDataRequest, WidgetDataHandlerRequest widgetDataHandlerRequest)
	{
		String baseDirectory = widgetDataRequest.getParam(PARAM_BASE_DIRECTORY);
		// An empty base directory is still copied, unlike the data group, which must be non-empty.
		if (baseDirectory != null)
		{
			widgetDataHandlerRequest.setBaseDirectory(baseDirectory);
		}
		String dataGroup = widgetDataRequest.getParam(PARAM_DATA_GROUP);
		if (dataGroup != null && dataGroup.length() > 0)
		{
			widgetDataHandlerRequest.setDataGroup(dataGroup);
		}
		String useCache = widgetDataRequest.getParam(PARAM_USE_CACHE);
		// Only the text false, in any case, turns caching off; any other value leaves the
		// request's setting alone.
		if (useCache != null && useCache.equalsIgnoreCase("false"))
		{
			widgetDataHandlerRequest.setUseCache(false);
		}
	}
	
	/**
	 * Sets the time filter of the handler request from the gadget's time amount and unit; an
	 * invalid time range is a validation message
	 */
	protected void updateTimeFilter(WidgetDataRequest widgetDataRequest, WidgetDataHandlerRequest widgetDataHandlerRequest)
	{
		try
		{
			// Any exception while building the filter becomes a validation message, so
			// getWidgetData later returns it as an error instead of failing.
			DateFilter timeFilter = GadgetsHelper.getDateFilter(widgetDataRequest);
			// A null filter leaves the request's time filter unchanged.
			if (timeFilter != null)
			{
				widgetDataHandlerRequest.setTimeFilter(timeFilter);
			}
		}
		catch (Exception e)
		{
			widgetDataHandlerRequest.addValidationMessage("Invalid time range");
		}
	}
	
	/**
	 * Copies the column names the gadget shows (not part of the request key)
	 */
	protected void updateColumnNames(WidgetDataRequest widgetDataRequest, WidgetDataHandlerRequest widgetDataHandlerRequest)
	{
		String columnNames = widgetDataRequest.getParam(PARAM_XPLG_COLUMN_NAMES);
		if (columnNames != null && columnNames.length() > 0)
		{
			// The false argument keeps the names out of the request key, so changing only the
			// columns reuses the same cached result.
			widgetDataHandlerRequest.addParam(PARAM_XPLG_COLUMN_NAMES, columnNames, false);
		}
	}
	
	/**
	 * Returns {start, end, step} of the time filter; {-1, -1, -1} without one
	 */
	protected long[] getStartEndTimes(DateFilter timeFilter)
	{
		// -1 in all three slots means there is no complete time range; both dates must be present.
		long[] result = {-1, -1, -1};
		if (timeFilter != null)
		{
			Date minDate = timeFilter.getMinDate();
			Date maxDate = timeFilter.getMaxDate();
			if (minDate != null && maxDate != null)
			{
				result[0] = minDate.getTime();
				result[1] = maxDate.getTime();
				result[2] = DateUtil.getSteps(result[0], result[1]);
			}
		}
		return result;
	}
	
	/**
	 * "line" is a line chart, anything else a bar chart
	 */
	protected int getWidgetDataResponseTypeByOverTimeGraphType(String graphType)
	{
		// Case is ignored; null, or any value other than line, gives a bar chart.
		return (graphType != null && graphType.equalsIgnoreCase("line")) ? RESPONSE_TYPE_LINE_CHART : RESPONSE_TYPE_BAR_CHART;
	}
	
	/**
	 * "pie" is a pie chart, "line" a line chart, "table" a table, anything else a bar chart
	 */
	protected int getWidgetDataResponseTypeByDataGraphType(String graphType)
	{
		// Checked in the order pie, line, table; null or unknown values fall back to a bar chart.
		if (graphType != null)
		{
			if (graphType.equalsIgnoreCase("pie"))
				return RESPONSE_TYPE_PIE_CHART;
			if (graphType.equalsIgnoreCase("line"))
				return RESPONSE_TYPE_LINE_CHART;
			if (graphType.equalsIgnoreCase("table"))
				return RESPONSE_TYPE_TABLE;
		}
		return RESPONSE_TYPE_BAR_CHART;
	}
	
	/**
	 * "events" is the events list, anything else a table
	 */
	protected int getWidgetDataResponseTypeByViewType(String viewType)
	{
		return (viewType != null && viewType.equalsIgnoreCase("events")) ? RESPONSE_TYPE_EVENTS : RESPONSE_TYPE_TABLE;
	}
	
	/**
	 * Waits until the response of the running request with the same key is ready (see
	 * responseReady) or the handler is cancelled
	 */
	public WidgetDataResponse waitForResponse()
	{
		// wait releases the lock during each one-second pause, so responseReady and setCancel can
		// take the lock and wake this thread.
		synchronized (responseLock)
		{
			while (!responseReady && !cancel)
			{
				try
				{
					// The timeout makes the loop recheck both flags at least once a second, even
					// if a notify is missed.
					responseLock.wait(1000);
				}
				catch (InterruptedException e)
				{
					// An interrupt ends the wait; the response returned may then still be null.
					break;
				}
			}
			// Returns null when the wait ended through cancellation before any response arrived.
			return readyResponse;
		}
	}
	
	public void responseReady(WidgetDataHanlderResponseReadyEvent event)
	{
		synchronized (responseLock)
		{
			// The response is stored before the flag is raised, both under the lock, so a waiter
			// that sees the flag also sees the response.
			readyResponse = event.getResponse();
			responseReady = true;
			responseLock.notifyAll();
		}
	}
	
	/**
	 * Cancels the handler's run (and any wait for a response)
	 */
	public void cancel()
	{
		setCancel(true);
	}
	
	public boolean isCancel()
	{
		return cancel;
	}
	
	public void setCancel(boolean cancel)
	{
		// The flag is written before the notify, so woken waiters see it and leave their loop;
		// clearing the flag does not notify.
		this.cancel = cancel;
		if (cancel)
		{
			synchronized (responseLock)
			{
				responseLock.notifyAll();
			}
		}
	}
	
	public int getAllowedResultType()
	{
		return allowedResultType;
	}
	
	public void setAllowedResultType(int allowedResultType)
	{
		this.allowedResultType = allowedResultType;
	}
}
