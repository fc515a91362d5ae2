/*
 * Builds a DateFilter for a widget's relative time range from the xplg_timeUnit and
 * xplg_timeAmount parameters, read from a servlet request, a WidgetDataHandlerRequest or a
 * WidgetDataRequest. The servlet and handler-request variants pass both strings to the string
 * overload, which logs any failure and returns null. The WidgetDataRequest variant also rejects
 * empty or non-positive amounts and rethrows failures. In every path the filter runs from the date
 * DateUtil returns for the negated amount up to the current time, with MS_TO_ROUND as its rounding
 * setting.
 */
package zalmerio.eye.site.widgets.gadgets;

import java.util.Calendar;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.site.widgets.data.WidgetDataRequest;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandlerRequest;
import zalmerio.eye.util.DateUtil;

public class GadgetsHelper {
	
	private static final Logger log = Logger.getLogger(GadgetsHelper.class);	
	
    /**
     * Read once when the class loads, from widgets.portal.msToRound with a default of 300000 ms;
     * later changes to the property are not seen by this constant.
     */
    public static final long MS_TO_ROUND = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("widgets.portal.msToRound",300000);//5 minutes
    
    public static DateFilter getDateFilter(HttpServletRequest request){
    	String timeUnit = request.getParameter("xplg_timeUnit");
    	String timeAmountStr = request.getParameter("xplg_timeAmount");
    	return getDateFilter(timeUnit,timeAmountStr);     	
    }
    
    public static DateFilter getDateFilter(WidgetDataHandlerRequest widgetDataHandlerRequest){
    	String timeUnit = widgetDataHandlerRequest.getParam("xplg_timeUnit");
    	String timeAmountStr = widgetDataHandlerRequest.getParam("xplg_timeAmount");
    	return getDateFilter(timeUnit,timeAmountStr);     	
    }    
    
    /**
     * Returns null when either parameter is missing, when the amount is not an integer, or when
     * DateUtil returns no date. Exceptions are logged and never thrown. Any integer amount is
     * accepted here, including zero or negative.
     */
    public static DateFilter getDateFilter(String timeUnit, String timeAmountStr){
    	DateFilter dateFilter = null;
        if(timeUnit!=null && timeAmountStr!=null){
        	try{
	            int timeAmount = Integer.parseInt(timeAmountStr);
	            // The amount is negated before DateUtil receives it, so "3" is passed as -3.
	            timeAmount = timeAmount * -1;
	            Date gadgetMinDate = DateUtil.getGadgetMinDate(timeUnit,timeAmount);
	            if(gadgetMinDate!=null){
	            	dateFilter = new DateFilter();
		            dateFilter.setRoundMilliseconds(MS_TO_ROUND);
		            // updateMinTime is called last, after the rounding setting and both bounds are
		            // in place, so it works on their final values.
		            dateFilter.setFloorMaxDate(false);
		            dateFilter.setMinDate(gadgetMinDate);
		            // The upper bound is the current time at the moment of the call.
		            dateFilter.setMaxDate(Calendar.getInstance().getTime());
		            dateFilter.updateMinTime();	            	
	            }
        	}catch(Exception e){
        		log.error("Failed to get date filter, timeUnit="+timeUnit+", timeAmount="+timeAmountStr,e);
        	}
        }
        return dateFilter; 
    }   
    
    public static DateFilter getDateFilter(WidgetDataRequest widgetDataRequest) throws Exception{
    	DateFilter dateFilter = null;
    	String timeUnit = widgetDataRequest.getParam("xplg_timeUnit");
    	String timeAmountStr = widgetDataRequest.getParam("xplg_timeAmount");
        // Unlike the string overload, an empty amount is treated as absent, and null is returned
        // without parsing.
        if(timeUnit!=null && timeAmountStr!=null && timeAmountStr.length()>0){
        	try{
	            int timeAmount = Integer.parseInt(timeAmountStr);
	            
	            // Zero and negative amounts are rejected. The IllegalArgumentException is caught
	            // below, logged and rethrown, just like a parse failure.
	            if(timeAmount<1){
	            	throw new IllegalArgumentException("Invalid time range");
	            }
	            
	            timeAmount = timeAmount * -1;
	            Date gadgetMinDate = DateUtil.getGadgetMinDate(timeUnit,timeAmount);
	            if(gadgetMinDate!=null){
	            	dateFilter = new DateFilter();
		            dateFilter.setRoundMilliseconds(MS_TO_ROUND);
		            dateFilter.setFloorMaxDate(false);
		            dateFilter.setMinDate(gadgetMinDate);
		            dateFilter.setMaxDate(Calendar.getInstance().getTime());
		            dateFilter.updateMinTime();	            	
	            }
        	}catch(Exception e){
        		log.error("Failed to get date filter, timeUnit="+timeUnit+", timeAmount="+timeAmountStr,e);
        		// Rethrown so the caller gets the failure rather than a null filter.
        		throw e;
        	}
        }
        return dateFilter; 
    }    
}
