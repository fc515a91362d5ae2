/*
 * Derives an application name and an application group name from a string using two configurable
 * regular expressions, taking each one's first capture group as the result. It also holds fixed
 * application and group names, and all four values round-trip through the attributes of a
 * ScanConfApplications element.
 */
package zalmerio.eye.automation.tasks.scan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class ScanConfApplications {
	
	public static final String SCAN_CONF_APPLICATIONS_TAG = "ScanConfApplications";
	public static final String APPLICATION_NAME_PATTERN_ATT = "applicationNamePattern";
	public static final String APPLICATION_GROUP_NAME_PATTERN_ATT = "applicationGroupNamePattern";
	public static final String APPLICATION_NAME_ATT = "applicationName";
	public static final String APPLICATION_GROUP_NAME_ATT = "applicationGroupName";
	
	protected static final Logger log = Logger.getLogger(ScanConfApplications.class);
	
	protected String applicationNamePattern;
	protected String applicationGroupNamePattern;
	
	protected String applicationName;
	protected String applicationGroupName;
	
	
	/**
	 * Returns the first capture group of the name pattern's first match anywhere in name; for
	 * example, pattern app-(\w+) on server-app-billing.log gives billing. Returns null when the
	 * pattern or name is null, the pattern has no group, nothing matches or the pattern fails to
	 * compile.
	 */
	public String getApplicationFromName(String name) {
		String appNamePattern = getApplicationNamePattern();
		
		if (appNamePattern == null || name == null)
			return null;
		
		try {
			// The pattern is compiled anew on each call, so a change made through the setter takes
			// effect immediately.
			Pattern p = Pattern.compile(appNamePattern);
			Matcher m = p.matcher(name);
			
			// find searches anywhere in name rather than matching the whole string, and groupCount
			// guards group(1) against patterns without a capture group.
			if (m.find() &&  m.groupCount()>0) 
				return m.group(1);			
			
		} catch (Throwable t) {return null;}
		
		return null;
	}
	
	
	/**
	 * Works like getApplicationFromName but with the group name pattern.
	 */
	public String getApplicationGroupFromName(String name) {
		String appGroupNamePattern = getApplicationGroupNamePattern();
		
		if (appGroupNamePattern == null || name == null)
			return null;
		
		try {
			Pattern p = Pattern.compile(appGroupNamePattern);
			Matcher m = p.matcher(name);
			
			if (m.find() &&  m.groupCount()>0) 
				return m.group(1);			
			
		} catch (Throwable t) {return null;}
		
		return null;
	}
	
	
	public void setConfiguration(Element elem) {
		
		// The fallback passed here is null, matching getConfiguration, which writes only non-null
		// values.
		setApplicationNamePattern(XMLUtil.getAttribute(elem,APPLICATION_NAME_PATTERN_ATT,null));
		setApplicationGroupNamePattern(XMLUtil.getAttribute(elem,APPLICATION_GROUP_NAME_PATTERN_ATT,null));

		setApplicationName(XMLUtil.getAttribute(elem,APPLICATION_NAME_ATT,null));
		setApplicationGroupName(XMLUtil.getAttribute(elem,APPLICATION_GROUP_NAME_ATT,null));
		
		
	}

	public Element getConfiguration(Document doc) {

        Element elem = doc.createElement(SCAN_CONF_APPLICATIONS_TAG);

        if (applicationNamePattern != null) 
        	elem.setAttribute(APPLICATION_NAME_PATTERN_ATT, applicationNamePattern);
  
        if (applicationGroupNamePattern != null) 
        	elem.setAttribute(APPLICATION_GROUP_NAME_PATTERN_ATT, applicationGroupNamePattern);

        if (applicationName != null) 
        	elem.setAttribute(APPLICATION_NAME_ATT, applicationName);  
        
        if (applicationGroupName  != null) 
        	elem.setAttribute(APPLICATION_GROUP_NAME_ATT, applicationGroupName);          


        return elem;

	}

	public String getApplicationNamePattern() {
		return applicationNamePattern;
	}


	public void setApplicationNamePattern(String applicationNamePattern) {
		this.applicationNamePattern = applicationNamePattern;
	}


	public String getApplicationGroupNamePattern() {
		return applicationGroupNamePattern;
	}


	public void setApplicationGroupNamePattern(String applicationGroupNamePattern) {
		this.applicationGroupNamePattern = applicationGroupNamePattern;
	}


	public String getApplicationName() {
		return applicationName;
	}


	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}


	public String getApplicationGroupName() {
		return applicationGroupName;
	}


	public void setApplicationGroupName(String applicationGroupName) {
		this.applicationGroupName = applicationGroupName;
	}

}
