/*
 * Holds one user portal search: the user context, the display items whose request parameters were
 * filled in, the time filters, any missing mandatory criteria and an optional interval string.
 * createDisplayItemRequest builds it from a servlet request, and toString and getSummary render
 * the chosen items as name=value text. When neither filter is set, getSummary also builds a
 * display time filter from the parameter map and stores it, so later calls reuse it.
 * MissingMandatoryItemsAndGroups carries the lists that UserPortalHelper turns into an error
 * table.
 */
package zalmerio.eye.site.portal;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

import zalmerio.eye.admin.helpers.DateFilterHelper;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.UserEnvironment;
import zalmerio.eye.util.ui.html.HtmlDisplayItem;

/**
 * User portal request object that is used to store info about the search request.
 *
 */
public class UserPortalLbmRequest
{
	/**
	 * User context
	 */
	protected UserContext userContext;

	/**
	 * HtmlDisplayItem entries in the order they were added; both summaries print them in that
	 * order.
	 */
	protected List htmlDisplayItems = new LinkedList();

	/**
	 * search/filter date time
	 */
	protected DateFilter timeFilter;

	/**
	 * Fallback that getSummary uses when timeFilter is null; getSummary also fills it in itself.
	 */
	protected DateFilter displayTimeFilter;

	protected MissingMandatoryItemsAndGroups missingSearchCriteria;
	
	/**
	 * Set only by getSummary on the newer date-parameter path; otherwise it stays null.
	 */
	protected String timeIntervalStr = null;

	protected static final Logger log = Logger.getLogger(UserPortalLbmRequest.class);

	/**
	 * Creates a filter request based on the existing request and display items 
	 */
	public static UserPortalLbmRequest createDisplayItemRequest(HttpServletRequest request, List displayItems)
	{
		UserPortalLbmRequest displayItemRequest = new UserPortalLbmRequest();

		displayItemRequest.setUserContext(UserEnvironment.getUserContext(request));

		// Only items whose request parameter is present and non-empty are kept; the item object
		// itself is added, and the parameter value is not copied into it here.
		for(int i=0; i< displayItems.size(); i++){

			HtmlDisplayItem item = (HtmlDisplayItem)displayItems.get(i);

			String name = item.getName();

			String value = request.getParameter(name);
			
			if(value != null && value.length() > 0){
    			displayItemRequest.addHtmlDisplayItem(item);
			}
		}
			
		return displayItemRequest;
	}

	/**
	 * @return string representing the filter.
	 */
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		HtmlDisplayItem displayItem = null;
		for(int i=0; i< htmlDisplayItems.size(); i++){
			displayItem = (HtmlDisplayItem)htmlDisplayItems.get(i);
    		String name = displayItem.getDisplayText();
    		String value = displayItem.getValue();
			// Skips items with an empty or null name or value, or the value "NONE"; for example
			// two kept items give "Name=Bob Type=A".
			if(name != null && value != null && name.length() > 0 && value.length() > 0 && !value.equals("NONE")){
				if(sb.length() > 0){
					sb.append(" ");
				}
				sb.append(name + "=" + value);
			}
		}

		return sb.toString();
	}
	
	/**
	 * Creates string representing the filter.
	 */
	public String getSummary(Map parameterMap)
	{
		StringBuffer sb = new StringBuffer();
		
		HtmlDisplayItem displayItem = null;
		for(int i=0; i< htmlDisplayItems.size(); i++){
			displayItem = (HtmlDisplayItem)htmlDisplayItems.get(i);
    		String name = displayItem.getDisplayText();
    		String value = displayItem.getValue();
			// Same filtering as toString, but entries are joined with ", ".
			if(name != null && value != null && name.length() > 0 && value.length() > 0 && !value.equals("NONE")){
				if(sb.length() > 0){
					sb.append(", ");
				}
				sb.append(name + "=" + value);
			}
		}
		
		DateFilter df = getTimeFilter();
		
		// An explicit timeFilter takes precedence over displayTimeFilter.
		if(df == null){
			df = getDisplayTimeFilter();
		}
		
		// check to see if dateFilter hasn't been created yet
		if(df == null && parameterMap != null){
			// create filter from request
			RecordMask mask = new RecordMask();
			// Column 0 is passed as the mask's date column.
			mask.setDateColumnIndex(0);
			
			try{
				String[] prefixArr = (String[])parameterMap.get("prefix");
				// A missing prefix parameter becomes "", so keys are looked up unprefixed; prefix
				// "a_" would look up "a_userPortalMaxTimeStr".
				String prefix = (prefixArr != null && prefixArr.length > 0 ? prefixArr[0] : null);
				if(prefix == null){
					prefix = "";
				}
				
				// The presence of this key chooses between the two builders; when it is absent,
				// the older createDateFilter path with the mask is used.
				boolean isOldHtmlDate = parameterMap.get(prefix + "userPortalMaxTimeStr") == null;
				
				if(isOldHtmlDate){
					df = DateFilterHelper.createDateFilter(parameterMap, null, mask);
				}
				else{
					df = DateFilterHelper.createFixedDateFilter(parameterMap);
					
					// check to see if interval was set
					String[] timeIntervalArr = (String[])parameterMap.get(prefix + "timeInterval");
					String timeInterval = (timeIntervalArr != null && timeIntervalArr.length > 0 ? timeIntervalArr[0] : null);

					// save for later use
					setTimeIntervalStr(timeInterval);
				}
			}
			catch(Exception e){
				// Failures are logged and not rethrown, so the item summary is still returned.
				log.error("Failed to create date filter", e);
			}
			
			// Stored even when null, so a later call with a parameter map tries to build the
			// filter again.
			setDisplayTimeFilter(df);
		}

		if(df != null){
			// When no item was printed, the result begins with ", time frame:".
			sb.append(", time frame: " + df.getSummary(true));
		}

		return sb.toString();
	}
	
	/**
	 * Checks to see if no fields have been set.
	 * @return is search criteria empty
	 */
	public boolean isEmpty()
	{
		// Only display items count; a time filter alone still leaves the request empty.
		if(htmlDisplayItems.size() == 0){
			return true;
		}
		return false;
	}
	
	/**
	 * Inner class to store missing mandatory items and items groups
	 */
	public static class MissingMandatoryItemsAndGroups
	{
		/**
		 * HtmlDisplayItem entries for mandatory single fields that were not set.
		 */
		List missingItems;

		/**
		 * Group names, used as keys into groupItems.
		 */
		List missingGroups;
		
		/**
		 * Maps each group name to its list of HtmlDisplayItem entries.
		 */
		HashMap groupItems;

		public MissingMandatoryItemsAndGroups(List missingItems, List missingGroups, HashMap groupItems)
		{
			super();
			this.missingItems = missingItems;
			this.missingGroups = missingGroups;
			this.groupItems = groupItems;
		}
		
		/**
		 * Determines if any of the mandatory groups or items are missing
		 * @return true - if there are missing items or groups
		 */
		public boolean hasMissingData()
		{
			// Null lists count as empty, and groupItems is not consulted.
			if((missingItems != null && missingItems.size() > 0) || (missingGroups != null && missingGroups.size() > 0)){
				return true;
			}
			
			return false;
		}

		public List getMissingItems()
		{
			return missingItems;
		}

		public void setMissingItems(List missingItems)
		{
			this.missingItems = missingItems;
		}

		public List getMissingGroups()
		{
			return missingGroups;
		}

		public void setMissingGroups(List missingGroups)
		{
			this.missingGroups = missingGroups;
		}

		public HashMap getGroupItems()
		{
			return groupItems;
		}

		public void setGroupItems(HashMap groupItems)
		{
			this.groupItems = groupItems;
		}
	}
	
	public void addHtmlDisplayItem(HtmlDisplayItem displayItem)
	{
		htmlDisplayItems.add(displayItem);
	}

	public UserContext getUserContext()
	{
		return userContext;
	}

	public void setUserContext(UserContext userContext)
	{
		this.userContext = userContext;
	}

	public HtmlDisplayItem[] getHtmlDisplayItemsArr()
	{
		// Returns a new array, so changing it does not alter the list.
		return (HtmlDisplayItem[])htmlDisplayItems.toArray(new HtmlDisplayItem[htmlDisplayItems.size()]);
	}
	
	public List getHtmlDisplayItems()
	{
		// Returns the live list, so a caller's changes affect this request.
		return htmlDisplayItems;
	}

	public void setHtmlDisplayItems(List htmlDisplayItems)
	{
		// The list must not be null, since isEmpty and both summaries call size() on it.
		this.htmlDisplayItems = htmlDisplayItems;
	}

	public DateFilter getTimeFilter()
	{
		return timeFilter;
	}

	public void setTimeFilter(DateFilter timeFilter)
	{
		this.timeFilter = timeFilter;
	}

	public DateFilter getDisplayTimeFilter()
	{
		return displayTimeFilter;
	}

	public void setDisplayTimeFilter(DateFilter displayTimeFilter)
	{
		this.displayTimeFilter = displayTimeFilter;
	}

	public MissingMandatoryItemsAndGroups getMissingSearchCriteria()
	{
		return missingSearchCriteria;
	}

	public void setMissingSearchCriteria(MissingMandatoryItemsAndGroups missingSearchCriteria)
	{
		this.missingSearchCriteria = missingSearchCriteria;
	}

	public String getTimeIntervalStr()
	{
		return timeIntervalStr;
	}

	public void setTimeIntervalStr(String timeIntervalStr)
	{
		this.timeIntervalStr = timeIntervalStr;
	}
}
