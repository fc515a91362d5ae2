/*
 * Holds one portal gadget's settings, which are read from and written back to a "Gadget" XML
 * element. It also builds the data request and the parameter string used to render the gadget.
 * Callers set the user context, call setConfiguration, then call init. init derives the gadget
 * type from the spec URL, parses userPrefs into Properties, and asks the matching
 * WidgetDataHandler for a handler request and its data logs. getGadgetParameters joins id, the
 * resolved spec URL, title, width, user prefs and raw data into one key:value string. It can
 * optionally escape prefs that the gadget spec flags with replaceSpecialChars.
 */
package zalmerio.eye.site.widgets.view.portal;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import zalmerio.eye.site.SiteUtil;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.widgets.ZalmeRioWidgetsManager;
import zalmerio.eye.site.widgets.data.WidgetDataRequest;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandler;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandlerRequest;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class PortalGadget {

	public static final String PORTAL_GADGET_ELE 		 	= "Gadget";		
	public static final String ID_ATT 					 	= "id";
	public static final String SPEC_URL_ATT 			 	= "specUrl";
	public static final String TITLE_ATT 				 	= "title";
	public static final String WIDTH_ATT 				 	= "width";
	public static final String CAN_BE_DISPLAYED_ATT 		= "canBeDisplayed";
	
	public static final String USER_PREF_ELE 				= "UserPrefs";
	public static final String DATA_ELE 					= "Data";
	
	/**
	 * Defaults are empty strings and canBeDisplayed true, the same defaults setConfiguration
	 * passes when reading attributes.
	 */
	protected String id 			 = "";
	protected String specUrl 	     = "";
	protected String title 			 = "";
	protected String width 			 = "";
	protected boolean canBeDisplayed = true;
	protected String userPrefs 		 = "";
	protected String data 			 = "";
	
	/**
	 * Assigned by init only when a handler exists for the gadget type; the assigned value may
	 * itself be null.
	 */
	protected WidgetDataHandlerRequest widgetDataHandlerRequest = null;
	protected UserContext userContext;
	/**
	 * Raw Set of data logs from the handler; it stays null unless init obtains a non-null handler
	 * request.
	 */
	protected Set gadgetLogs = null;
	
	public PortalGadget() {
	}
	
	/**
	 * Reads specUrl, userPrefs and userContext, so it must run after setConfiguration and
	 * setUserContext. It does nothing when the spec URL yields no type or userPrefs is empty.
	 */
	public void init(){
		// 1) get widget type , e.g. search, top_sources,...etc
		// 2) get widget data handler
		// 3) create widget data handler request
		// 4) get gadget logs if any
		
		String gadgetType   = getGadgetType();
		
		if(gadgetType != null && userPrefs != null && userPrefs.length() > 0){
			WidgetDataHandler widgetDataHandler = WidgetDataHandler.getWidgetDataHandler(gadgetType);
			if(widgetDataHandler != null){
				WidgetDataRequest widgetDataRequest 	   = getWidgetDataRequest();
				WidgetDataHandlerRequest widgetDataHandlerRequest = widgetDataHandler.createWidgetDataHandlerRequest(widgetDataRequest);
				// The field is overwritten with whatever the handler returns, but gadgetLogs
				// changes only when that request is non-null.
				this.widgetDataHandlerRequest = widgetDataHandlerRequest;
				
				if(widgetDataHandlerRequest != null){
					Set dataLogs = widgetDataHandler.getDataLogs(widgetDataHandlerRequest);
					setGadgetLogs(dataLogs);
				}	
			}					
		}			
	}
	
	/**
	 * Builds a new request on each call, reparsing the current userPrefs into params.
	 */
	public WidgetDataRequest getWidgetDataRequest(){
		WidgetDataRequest widgetDataRequest = new WidgetDataRequest();
		widgetDataRequest.setGadgetType(getGadgetType());
		widgetDataRequest.setUserContext(userContext);
		widgetDataRequest.setParams(getUserPrefsAsProperties(this.userPrefs));
		
		return widgetDataRequest;
	}
	
	// A simple conversion that works for our case , however , this is not perfect 
	protected Properties getUserPrefsAsProperties(String userPrefs){
	
		Properties properties = new Properties();
		// Example: {max:{value:"10"},sort:{value:"asc"}} yields max=10 and sort=asc. The outer "{"
		// is skipped because a key cannot contain "{", and the final "}" is left unmatched. Values
		// must not contain "}" or the entry is not parsed as written. A repeated key keeps its
		// last value.
		Pattern p = Pattern.compile("([^\\{]+):\\{value:\"([^\\}]*)\"\\},?");
		Matcher m = p.matcher(userPrefs);
		while(m.find()){
			String key 	 = m.group(1);
			String value = m.group(2);
			properties.setProperty(key, value);
		}
		return properties;
	}	
	
	/**
	 * Attributes are read with "" and true as defaults. UserPrefs and Data keep their current
	 * values when the child element or its character data is absent.
	 */
	public void setConfiguration(Element elem){
		setId(XMLUtil.getAttribute(elem, ID_ATT, ""));
		setSpecUrl(XMLUtil.getAttribute(elem, SPEC_URL_ATT, ""));
		setTitle(XMLUtil.getAttribute(elem, TITLE_ATT, ""));
		setWidth(XMLUtil.getAttribute(elem, WIDTH_ATT, ""));
		setCanBeDisplayed(XMLUtil.getAttribute(elem, CAN_BE_DISPLAYED_ATT, true));
				
		Element e = XMLUtil.getFirstElementByTagName(elem, USER_PREF_ELE);
		if(e != null){
			String cdata = XMLUtil.getElementData(e);
			if(cdata != null){
				setUserPrefs(cdata);
			}
		}
		
		e = XMLUtil.getFirstElementByTagName(elem, DATA_ELE);
		if(e != null){
			String cdata = XMLUtil.getElementData(e);
			if(cdata != null){
				setData(cdata);
			}
		}
	}
	
	/**
	 * Inverse of setConfiguration: writes the attributes and stores userPrefs and data verbatim as
	 * CDATA children. A Data element is always written, even when empty, because setData turns
	 * null into "".
	 */
	public Element getConfiguration(Document doc){
		Element elem = doc.createElement(PORTAL_GADGET_ELE);
		
		elem.setAttribute(ID_ATT, getId());
		elem.setAttribute(SPEC_URL_ATT, getSpecUrl());
		elem.setAttribute(TITLE_ATT, getTitle());		
		elem.setAttribute(WIDTH_ATT, getWidth());
		elem.setAttribute(CAN_BE_DISPLAYED_ATT, String.valueOf(isCanBeDisplayed()));				
		
		if(getUserPrefs() != null){
			Element e = doc.createElement(USER_PREF_ELE);
			
			Node n = doc.createCDATASection(getUserPrefs());
			if(n != null){
				e.appendChild(n);	
			}
			
			elem.appendChild(e);
		}
		
		if(getData() != null){
			Element e = doc.createElement(DATA_ELE);
			
			Node n = doc.createCDATASection(getData());
			if(n != null){
				e.appendChild(n);	
			}
			
			elem.appendChild(e);			
		}

		return elem;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getSpecUrl() {
		return specUrl;
	}

	public void setSpecUrl(String specUrl) {
		this.specUrl = specUrl;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getWidth() {
		return width;
	}

	public void setWidth(String width) {
		this.width = width;
	}

	public boolean isCanBeDisplayed() {
		return canBeDisplayed;
	}

	public void setCanBeDisplayed(boolean canBeDisplayed) {
		this.canBeDisplayed = canBeDisplayed;
	}

	public String getUserPrefs() {
		return userPrefs;
	}

	public void setUserPrefs(String userPrefs) {
		this.userPrefs = userPrefs;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		// Converting null to "" keeps getData non-null for getConfiguration and
		// getGadgetParameters.
		if(data == null){
			data = "";
		}
		this.data = data;
	}

	public UserContext getUserContext() {
		return userContext;
	}

	public void setUserContext(UserContext userContext) {
		this.userContext = userContext;
	}	
	
	public Set getGadgetLogs() {
		return gadgetLogs;
	}

	public void setGadgetLogs(Set gadgetLogs) {
		this.gadgetLogs = gadgetLogs;
	}

	public String getGadgetParameters(HttpServletRequest request){
		return getGadgetParameters(request, false);
	}
	
	/**
	 * Example: id g1, title Search and a relative specUrl give id:"g1",specUrl:"<app
	 * root>portal/gadgets/search.xml",title:"Search". Width and userPrefs are added only when
	 * non-empty. id, title and the URL are inserted without escaping.
	 */
	public String getGadgetParameters(HttpServletRequest request, boolean handleSpecialChars) {
		String url = getSpecUrl();
		
		if(request != null){
			String baseUrl = SiteUtil.getApplicationRoot(request, false);
			// Only URLs not starting with "http" get the application root prefix, so http and
			// https URLs pass through unchanged.
			if(baseUrl != null && !url.startsWith("http")){
				url = baseUrl + url;
			}			
		}
				
		StringBuffer buffer = new StringBuffer();
		buffer.append("id:\"").append(getId()).append("\"");
		buffer.append(",specUrl:\"").append(url).append("\"");
		buffer.append(",title:\"").append(getTitle()).append("\"");
		
		if(getWidth() != null && getWidth().length() > 0){
			buffer.append(",width:\"").append(getWidth()).append("\"");
		}
		
		if(getUserPrefs() != null && getUserPrefs().length() > 0){
			String userPrefs = getUserPrefs();
			if(handleSpecialChars){
				userPrefs = getUserPrefsWithSpecialChars(request, userPrefs);
			}
			// Appended without added braces, so the stored prefs must already be a full object
			// such as {max:{value:"10"}}.
			buffer.append(",userPrefs:").append(userPrefs);
		}
		
		if(getData() != null && getData().length() > 0){
			// Data is appended raw after a comma, so it must already be in key:value form.
			buffer.append(",").append(getData());
		}
		return buffer.toString();
	}

	// A workaround for escaping some special chars
	protected String getUserPrefsWithSpecialChars(HttpServletRequest request, String userPrefs) {
		StringBuffer tmp = new StringBuffer();
		
		HashSet replaceSpecialCharsPrefNames = new HashSet();
		
		Element elem = ZalmeRioWidgetsManager.getIntsance().getGadgetSpec(request, getSpecUrl());			
		if(elem != null){
			List list = XMLUtil.getChildsElementsByTagName(elem, "UserPref");
			for(int i=0; i<list.size(); i++){
				Element e = (Element)list.get(i);
				String name = XMLUtil.getAttribute(e, "name", "");
				boolean replaceSpecialChars = XMLUtil.getAttribute(e, "replaceSpecialChars", false);	
				if(replaceSpecialChars){
					replaceSpecialCharsPrefNames.add(name);
				}
			}
			
			Properties properties = getUserPrefsAsProperties(userPrefs);
			Iterator it = properties.entrySet().iterator();
			Map.Entry entry = null;
			String key   = null;
			String value = null;
			while(it.hasNext()){
				entry = (Map.Entry)it.next();
				key = (String)entry.getKey();
				value = (String)entry.getValue();
				
				if(replaceSpecialCharsPrefNames.contains(key)){
					value = ZalmerioUtil.replaceAll(value, "\\", "\\\\");
					value = ZalmerioUtil.replaceAll(value, "\"", "\\\"");
				}
				
				if(tmp.length() > 0){
					tmp.append(",");
				}
				tmp.append(key).append(":{").append("value:\"").append(value).append("\"}");					
			}
			// Wraps the rebuilt entries in braces to match the stored shape; an empty property set
			// gives "{}".
			tmp.insert(0, "{");
			tmp.append("}");						
		}
		else{
			tmp.append(userPrefs);
		}
		return tmp.toString();
	}

	/**
	 * Example: "/site/portal/gadgets/top_sources.xml" gives "top_sources". Everything after the
	 * first "portal/gadgets/" is kept, so "a/b.xml" gives "a/b". A URL without the marker or
	 * without a ".xml" ending gives null.
	 */
	public String getGadgetType(){
		String gadgetType  = null;
		
		if(specUrl != null && specUrl.length() > 0 && specUrl.indexOf("portal/gadgets/") >= 0){
			int index = specUrl.indexOf("portal/gadgets/");
			String name = specUrl.substring(index + "portal/gadgets/".length());
			if(name.endsWith(".xml")){
				name = name.substring(0, name.length()-4);
				gadgetType = name;
			}
		}
		return gadgetType;
	}

	public WidgetDataHandlerRequest getWidgetDataHandlerRequest() {
		return widgetDataHandlerRequest;
	}

	public void setWidgetDataHandlerRequest(
			WidgetDataHandlerRequest widgetDataHandlerRequest) {
		this.widgetDataHandlerRequest = widgetDataHandlerRequest;
	}	
	
}
