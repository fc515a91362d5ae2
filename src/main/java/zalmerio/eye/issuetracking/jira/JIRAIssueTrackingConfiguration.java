/*
 * Holds the JIRA web-service settings and copies them to and from an XML element's attributes, on
 * top of the base configuration. The getters for port name, service query and view-issue query
 * fall back to fixed defaults when the stored value is null or empty. The full service address
 * joins the base URL with the query.
 */
package zalmerio.eye.issuetracking.jira;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.issuetracking.IssueTrackingConfiguration;

public class JIRAIssueTrackingConfiguration extends IssueTrackingConfiguration {
	
	/**
	 * These defaults are plain instance fields, used by the getters whenever the matching field is
	 * null or empty.
	 */
	protected String DEFAULT_PORT_NAME = "JirasoapserviceV2";
	protected String DEFAULT_WEB_SERVICE_URL_QUERY = "/rpc/soap/jirasoapservice-v2";
	protected String DEFAULT_VIEW_ISSUE_URL_QUERY = "/browse/[ISSUE_ID]";
	
	protected static final String PORT_NAME_ATT  = "portName";
	protected static final String WEB_SERVICE_URL_ATT  = "webServiceUrl";
	protected static final String WEB_SERVICE_URL_QUERY_ATT  = "webServiceUrlQuery";
	protected static final String VIEW_ISSUE_URL_QUERY_ATT  = "viewIssueUrlQuery";

	protected String portName;
	protected String webServiceUrl;
	protected String webServiceUrlQuery;
	protected String viewIssueUrlQuery;

	@Override
	public void setConfiguration(Element elem) {
		// A null element leaves every field unchanged, and the base class is not called.
		if (elem == null) {
			return;
		}
		
		super.setConfiguration(elem);

		// DOM getAttribute returns an empty string for an absent attribute, so missing settings
		// are stored as empty and the getters below supply the defaults.
		setPortName(elem.getAttribute(PORT_NAME_ATT));
		setWebServiceUrl(elem.getAttribute(WEB_SERVICE_URL_ATT));
		setWebServiceUrlQuery(elem.getAttribute(WEB_SERVICE_URL_QUERY_ATT));
		setViewIssueUrlQuery(elem.getAttribute(VIEW_ISSUE_URL_QUERY_ATT));

	}
	
	@Override
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		
		if (elem == null) {
			return null;
		}		
		
		// The three defaulted values are written through their getters, so unset ones are saved as
		// their defaults rather than as empty attributes.
		elem.setAttribute(PORT_NAME_ATT, getPortName());
		elem.setAttribute(WEB_SERVICE_URL_ATT, getWebServiceUrl());
		elem.setAttribute(WEB_SERVICE_URL_QUERY_ATT, getWebServiceUrlQuery());
		elem.setAttribute(VIEW_ISSUE_URL_QUERY_ATT, getViewIssueUrlQuery());
		
		return elem;
	}
	
	public String getPortName() {
		return (portName == null ||  portName.length() == 0 ? DEFAULT_PORT_NAME : portName);
	}
	
	public void setPortName(String portName) {
		this.portName = portName;
	}

	public String getWebServiceUrl() {
		return webServiceUrl;
	}
	
	public void setWebServiceUrl(String webServiceUrl) {
		this.webServiceUrl = webServiceUrl;
	}
	
	public boolean hasWebServiceUrl() {
		if (webServiceUrl == null || webServiceUrl.length() <= 0) {
			return false;
		}
		
		return true;
	}
	
	public String getFullWebServiceUrl() {
		// No default applies to the base part: a webServiceUrl of "X" with no query set gives
		// "X/rpc/soap/jirasoapservice-v2".
		return webServiceUrl + getWebServiceUrlQuery();
	}
	
	public String getWebServiceUrlForDisplay() {
		// Only null maps to "N/A"; an empty string is returned as is.
		return (webServiceUrl == null ? "N/A" : webServiceUrl);
	}
	

	
	public String getWebServiceUrlQuery() {
		return (webServiceUrlQuery == null || webServiceUrlQuery.length() == 0 ? DEFAULT_WEB_SERVICE_URL_QUERY : webServiceUrlQuery);
	}
	
	public void setWebServiceUrlQuery(String webServiceUrlQuery) {
		this.webServiceUrlQuery = webServiceUrlQuery;
	}

	
	
	public String getViewIssueUrlQuery() {
		return (viewIssueUrlQuery == null || viewIssueUrlQuery.length() == 0 ? DEFAULT_VIEW_ISSUE_URL_QUERY : viewIssueUrlQuery);
	}
	
	public void setViewIssueUrlQuery(String viewIssueUrlQuery) {
		this.viewIssueUrlQuery = viewIssueUrlQuery;
	}


}
