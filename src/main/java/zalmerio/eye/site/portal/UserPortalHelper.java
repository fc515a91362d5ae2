/*
 * Builds the HTML error table for missing mandatory search criteria and formats dates for display.
 * The date patterns are read once from configuration when the class loads, each with a default.
 * transformDateToString picks the pattern with or without milliseconds for each value.
 * getErrorMessageFromMissingCriteria reads the lists held by
 * UserPortalLbmRequest.MissingMandatoryItemsAndGroups.
 */
package zalmerio.eye.site.portal;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import zalmerio.config.Configuration;
import zalmerio.eye.util.ui.html.HtmlDisplayItem;

/**
 * Helper class for the user portal.
 *
 */
public class UserPortalHelper
{
	/**
	 * Read once at class load; when the property is absent the pattern is "MM/dd/yyyy HH:mm:ss".
	 */
	public static final String dateFormatStr = Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormat", "MM/dd/yyyy HH:mm:ss");
	
	public static final SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatStr);

	public static final String millisecondsSeperator = Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormatMillisecondsSeperator", ".");
	
	/**
	 * Millisecond variant of the base pattern; with both defaults it is "MM/dd/yyyy HH:mm:ss.SSS".
	 */
	public static final String dateFormatMS = dateFormatStr + millisecondsSeperator + "SSS";

	
	/**
	 * Transforms missing mandatory items and groups into a formatted html error string
	 * @param missing actual and missing mandatory items and groups info
	 */
    public static String getErrorMessageFromMissingCriteria(UserPortalLbmRequest.MissingMandatoryItemsAndGroups missing)
    {
    	StringBuffer sb = new StringBuffer();
    	String sep = ", ";
    	
    	// A null argument yields an empty string, while any non-null argument yields at least the
    	// table tags, even when both lists are empty.
    	if(missing != null){
    		sb.append("<table class=\"ERRORMESSAGE_LIGHT\">");
    		List missingItems = missing.getMissingItems();
    		if(missingItems != null && missingItems.size() > 0){
    			StringBuffer itemsList = new StringBuffer();
    			sb.append("<tr><td>- Following fields are mandatory: </td></tr>");
    			for(int i=0; i< missingItems.size(); i++){
    				HtmlDisplayItem displayItem = (HtmlDisplayItem)missingItems.get(i);
		    		// The separator goes only between entries, so items A, B and C give "A, B, C"
		    		// with no trailing comma.
		    		if(itemsList.length() > 0){
		    			itemsList.append(sep);
		    		}
		    		itemsList.append(displayItem.getDisplayText());
    			}
    			sb.append("<tr><td style=\"padding-left:10px\">" + itemsList.toString() + "</td></tr>");
    		}
    		List missingGroups = missing.getMissingGroups();
    		HashMap groupItems = missing.getGroupItems();
    		if(missingGroups != null && missingGroups.size() > 0){
    			for(int i=0; i<missingGroups.size(); i++){
        			// The header row is written once per missing group; a group with no entry in
        			// groupItems still gets its header but no list row.
        			sb.append("<tr><td>- At least one of the following fields should be set: </td></tr>");
    				String group = (String)missingGroups.get(i);
    				List items = (List)groupItems.get(group);
    				if(items != null){
		    			StringBuffer itemsList = new StringBuffer();
			    		for(int j=0; j<items.size(); j++){
				    		HtmlDisplayItem displayItem = (HtmlDisplayItem)items.get(j);
			    			if(itemsList.length() > 0){
			    				itemsList.append(", ");
			    			}
			    			itemsList.append(displayItem.getDisplayText());
			    		}  
			    		sb.append("<tr><td style=\"padding-left:10px\">" + itemsList.toString() + "</td></tr>");
    				}
    			}
    		}
    		sb.append("</table>");
    	}
    		
    	return sb.toString();
    }
    
    /**
     * Transforms a date object into a formatted date string that can be used for display purposes. 
     */
    public static String transformDateToString(Date d)
    {
    	// A zero offset leaves the date unshifted.
    	return transformDateToString(d, 0);
	}
    
    /**
     * Shifts the date by timeDiff milliseconds, which may be negative, then formats it; a null
     * date returns null.
     */
    public static String transformDateToString(Date d, long timeDiff){
    	if(d == null){
    		return null;
    	}
    	
    	if(timeDiff != 0){
			long time = d.getTime();
			// The clone keeps setTime from changing the caller's Date.
			d = (Date)d.clone();
			d.setTime(time + timeDiff);
		}
    	
    	String format = "";
    	// determine if the format returned should use milisecond or not
    	if(d.getTime() % 1000 == 0){
    		format = dateFormatStr;
    	}
    	else{
    		format = dateFormatMS;
    	}
    	
    	// A new formatter is built on each call, so no formatter state is shared between calls.
    	return new SimpleDateFormat(format).format(d);
    }
}
