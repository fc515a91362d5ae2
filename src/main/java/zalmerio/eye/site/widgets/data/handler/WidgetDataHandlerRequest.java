/*
 * Carries one widget data request to a data handler: which gadget or data group it is for, the
 * user context, named parameters, a time filter and flags for caching and data generation. The
 * constructor fills the identity, user context, time-window parameters and force flag from a
 * WidgetDataRequest. Handlers then add parameters, marking which ones take part in getKey. getKey
 * builds a string from the data group or gadget type, the owner name and the sorted key
 * parameters, so requests that differ only in parameter order or value case get the same key.
 * clone copies the collections so a copy can gain parameters, ids or messages without changing the
 * original.
 */
package zalmerio.eye.site.widgets.data.handler;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.entities.ZalmerioUser;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.widgets.data.WidgetDataRequest;

public class WidgetDataHandlerRequest implements Cloneable,Serializable
{
	private static final long serialVersionUID = -795908713502639802L;
	protected String gadgetId;
	protected String gadgetType;
	protected Properties params;
	/**
	 * Names of the params whose values enter getKey; a param added with useParamForKey false is
	 * stored in params but left out of the key.
	 */
	protected HashSet keyParams;
	protected DateFilter timeFilter;
	
	/**
	 * Transient, so it is not serialized and getKey and toString omit the owner on a deserialized
	 * instance.
	 */
	protected transient UserContext userContext;
	
	protected List gadgetIds;
	protected String dataGroup;
	
	/**
	 * Transient: field initializers do not run on deserialization, so this is null on a
	 * deserialized instance until setExtData is called.
	 */
	protected transient HashMap extData = new HashMap();
	
	protected String baseDirectory;
	protected String errorTitle;
	
	protected ArrayList validationMessages = new ArrayList();
	
	protected boolean useCache = true ; 
	protected boolean forceDataGeneration = false;
	protected boolean checkRepositoryChange = false;
	
	protected boolean saveResultToCache = true;
	
	/**
	 * Set in milliseconds when the object is built; clone keeps the original's time.
	 */
	protected long requestTime = System.currentTimeMillis();
	
	protected String dataDirectoryName = null;
	protected boolean waitIfRunning = false;
	
	public static final String PARAM_XPLG_TIME_AMOUNT = "xplg_timeAmount";
	public static final String PARAM_XPLG_TIME_UNIT = "xplg_timeUnit";
	public static final String PARAM_FORCE_DATA_GENERATION= "forceDataGeneration";
	
	protected static final Logger log = Logger.getLogger(WidgetDataHandlerRequest.class);
	
	///////////////////////////////////////////////////// CONSTRUCTOR //////////////////////////
	public WidgetDataHandlerRequest ()
	{
		// Both collections must exist before any addParam call, which is why the other constructor
		// starts with this().
		params = new Properties();
		keyParams = new HashSet();
	}
	
	public WidgetDataHandlerRequest (WidgetDataRequest widgetDataRequest)
	{
		this();
		if(widgetDataRequest != null)
		{
			gadgetId = widgetDataRequest.getGadgetId(); 
			gadgetType = widgetDataRequest.getGadgetType();
			userContext = widgetDataRequest.getUserContext();
			{
				String xplgTimeAmount = widgetDataRequest.getParam(PARAM_XPLG_TIME_AMOUNT);
				String xplgTimeUnit = widgetDataRequest.getParam(PARAM_XPLG_TIME_UNIT);
				// Both time values must be non-empty; if only one is given, neither is copied.
				// Both are added as key params, so different time windows give different keys.
				if(xplgTimeAmount!=null && xplgTimeAmount.length()>0)
					if(xplgTimeUnit!=null && xplgTimeUnit.length()>0)
					{
						addParam(PARAM_XPLG_TIME_AMOUNT,xplgTimeAmount);
						addParam(PARAM_XPLG_TIME_UNIT,xplgTimeUnit);
						
					}
			}
			String forceDataGenerationStr = widgetDataRequest.getParam(PARAM_FORCE_DATA_GENERATION);
			// Only the exact lower-case string "true" turns this on; "TRUE", "yes" or a missing
			// param leave it false.
			boolean forceDataGeneration = forceDataGenerationStr!=null && forceDataGenerationStr.equals("true");
			this.forceDataGeneration = forceDataGeneration;
			
		}
		
	}
	
	////////////////////////////////////////// PUBLIC METHODS /////////////////////////
	
	public Object clone()
	{
		WidgetDataHandlerRequest result = null;
		try
		{
			// super.clone copies every field by reference, including userContext; the lines below
			// replace the mutable collections and the time filter with copies.
			result = (WidgetDataHandlerRequest) super.clone();
			if(result != null)
			{
				// addGadgetId creates a LinkedList, and this cast relies on that; a list of
				// another type set through setGadgetIds makes it throw, and the catch then returns
				// null.
				result.gadgetIds = gadgetIds == null ? null : (List) ((LinkedList) gadgetIds).clone();
				result.keyParams = keyParams == null ? null : (HashSet) keyParams.clone();
				result.params = params == null ? null : (Properties) params.clone();
				result.extData = extData == null ? null : (HashMap) extData.clone();
				result.timeFilter = timeFilter == null ? null : (DateFilter) timeFilter.clone();
				result.validationMessages = validationMessages == null ? null : (ArrayList) validationMessages.clone();
			}
		}
		catch(Exception e)
		{
			// On any failure the error is logged and the method returns null rather than throwing.
			log.error("Failed to clone request " + getKey(),e);
		}
		return result;
	}
	
	
	public String getGadgetId()
	{
		return gadgetId;
	}
	public void setGadgetId(String gadgetId)
	{
		this.gadgetId = gadgetId;
	}
	public String getGadgetType()
	{
		return gadgetType;
	}
	public void setGadgetType(String gadgetType)
	{
		this.gadgetType = gadgetType;
	}
	public Properties getParams()
	{
		return params;
	}
	public String getParam(String key)
	{
	
		return params.getProperty(key);
	}
	
	public void setParams(Properties params)
	{
		this.params = params;
	}
	
	public void addParam(String key,String value)
	{
		addParam(key, value, true);
	}
	
	/**
	 * A later call with the same key overwrites the value. The HashSet keeps each key name once,
	 * and a key already marked for the key stays marked even if this call passes false.
	 */
	public void addParam(String key,String value,boolean useParamForKey)
	{
		params.setProperty(key, value);
		if(useParamForKey)
			keyParams.add(key);		
	}
	
	public void addParam(String key,int value)
	{
		addParam(key, value, true);	
	}
	
	public void addParam(String key,int value,boolean useParamForKey)
	{
		// The int is stored as its decimal string, so addParam("n", 5) and addParam("n", "5") give
		// the same key.
		params.setProperty(key, String.valueOf(value));		
		if(useParamForKey)
			keyParams.add(key);
	}
	
	
	public DateFilter getTimeFilter()
	{
		return timeFilter;
	}
	public void setTimeFilter(DateFilter timeFilter)
	{
		this.timeFilter = timeFilter;
	}
	
	
	public UserContext getUserContext()
	{
		return userContext;
	}
	public void setUserContext(UserContext userContext)
	{
		this.userContext = userContext;
	}
	
	// Data group 
	public String getDataGroup()
	{
		return dataGroup;
	}
	public void setDataGroup(String dataGroup)
	{
		this.dataGroup = dataGroup;
	}
	
		
	/**
	 * Builds the key from three parts in order. Example: no data group, gadgetType "chart", owner
	 * "u1", key params xplg_timeUnit="Hours" and xplg_timeAmount="24" give
	 * "gadgetType:chart,gadgetOwner:u1,xplg_timeAmount:24,xplg_timeUnit:hours". A non-empty data
	 * group replaces the gadget type, and a null gadget type is appended as "null".
	 */
	public String getKey()
	{
		StringBuffer buffer = new StringBuffer();
		
		if(dataGroup != null && dataGroup.length()>0)
		{
			buffer.append("dataGroup:");
			buffer.append(dataGroup);
		}
		else
		{
			buffer.append("gadgetType:");
			buffer.append(gadgetType);
		}
		
		// add the gadget owner name
		if(userContext != null)
		{
			UserSecurity user = userContext.getUser();
			if(user != null)
			{
				ZalmerioUser zalmerioUser = user.getUser();
				if(zalmerioUser != null)
				{
					// The buffer already holds the data group or gadget type prefix, so the comma
					// is always added.
					if(buffer.length() > 0)
						buffer.append(",");
					buffer.append("gadgetOwner:" );
					buffer.append(zalmerioUser.getName());
				}
			}
		}
		
		// key params sorted by name, values lower-cased
		List paramsList = new ArrayList();
		Iterator it = keyParams.iterator();
		String key = null;
		String value = null;
		
		while(it.hasNext())
		{
			key = (String)it.next();
			// Each key param must still have a value in params, because the value is lower-cased
			// here.
			value = params.getProperty(key);
			paramsList.add(key + ":" + value.toLowerCase());
		}
		
		// HashSet iteration order is not fixed, so sorting the "name:value" strings keeps the key
		// the same whatever order params were added in.
		Collections.sort(paramsList);
		
		// add all params to key
		for(int i=0;i<paramsList.size();i++)
		{
			buffer.append(",");
			buffer.append(paramsList.get(i));
		}
		
		return buffer.toString();
	}
	
	public void addGadgetId(String gadgetId)
	{
		// The list is created on first use; getGadgetIds returns null until an id has been added
		// or a list set.
		if(gadgetIds == null)
			gadgetIds = new LinkedList();
		gadgetIds.add(gadgetId);
	}
	public List getGadgetIds()
	{
		return gadgetIds;
	}
	public void setGadgetIds(List gadgetIds)
	{
		this.gadgetIds = gadgetIds;
	}
	
	public long getRequestTime()
	{
		return requestTime;
	}
	public void setRequestTime(long requestTime)
	{
		this.requestTime = requestTime;
	}
	
	public String getDataDirectoryName()
	{
		return dataDirectoryName;
	}
	public void setDataDirectoryName(String dataDirectoryName)
	{
		this.dataDirectoryName = dataDirectoryName;
	}
	
	public boolean isWaitIfRunning()
	{
		return waitIfRunning;
	}
	public void setWaitIfRunning(boolean waitIfRunning)
	{
		this.waitIfRunning = waitIfRunning;
	}
	
	public HashMap getExtData()
	{
		return extData;
	}
	public Object getExtData(String key)
	{
		return extData.get(key);
	}
	public void setExtData(HashMap extData)
	{
		this.extData = extData;
	}
	public void addExtData(Object key,Object value)
	{
		extData.put(key,value);
	}

		
	public String getBaseDirectory()
	{
		return baseDirectory;
	}
	public void setBaseDirectory(String baseDirectory)
	{
		this.baseDirectory = baseDirectory;
	}
	
	public String getErrorTitle()
	{
		return errorTitle;
	}
	public void setErrorTitle(String errorTitle)
	{
		this.errorTitle = errorTitle;
	}
	
	public List getValidationMessages()
	{
		return validationMessages;
	}
	public void setValidationMessages(ArrayList validationMessages)
	{
		this.validationMessages = validationMessages;
	}
	public void addValidationMessage(String message)
	{
		validationMessages.add(message);
	}
	
	public boolean isUseCache()
	{
		return useCache;
	}
	public void setUseCache(boolean useCache)
	{
		this.useCache = useCache;
	}
	
	public boolean isForceDataGeneration()
	{
		return forceDataGeneration;
	}
	public void setForceDataGeneration(boolean forceDataGeneration)
	{
		this.forceDataGeneration = forceDataGeneration;
	}
	
	public boolean isCheckRepositoryChange()
	{
		return checkRepositoryChange;
	}
	public void setCheckRepositoryChange(boolean checkRepositoryChange)
	{
		this.checkRepositoryChange = checkRepositoryChange;
	}
	
	/**
	 * Lists identity, params, filter, owner, ids and two flags; other fields are not included.
	 */
	public String toString()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append("[");
		buffer.append("gadgetId=");
		buffer.append(gadgetId);
		buffer.append(", gadgetType=");
		buffer.append(gadgetType);
		buffer.append(", params=");
		buffer.append(params);
		buffer.append(", keyParams=");
		buffer.append(keyParams);
		buffer.append(", timeFilter=");
		buffer.append(timeFilter);
		if(userContext != null && userContext.getUser() != null && userContext.getUser().getUser() != null)
		{
			buffer.append(", user=");
			buffer.append(userContext.getUser().getUser().getName());
		}
		buffer.append(", gadgetIds=");
		buffer.append(gadgetIds);
		buffer.append(", useCache=");
		buffer.append(useCache);
		buffer.append(", forceDataGeneration=");
		buffer.append(forceDataGeneration);
		buffer.append("]");
		return buffer.toString();
	}
	
	public boolean isSaveResultToCache() {
		return saveResultToCache;
	}
	public void setSaveResultToCache(boolean saveResultToCache) {
		this.saveResultToCache = saveResultToCache;
	}
	
	
}
