/*
 * Bugzilla connection settings added to the base issue-tracking configuration. Three attributes
 * are read from and written to the same XML element the base class handles. An empty or missing
 * XML-RPC path or view-issue path falls back to a built-in default. The XML-RPC endpoint is the
 * server URL followed by the XML-RPC path.
 */
package zalmerio.eye.issuetracking.bugzilla;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.issuetracking.IssueTrackingConfiguration;

public class BugzillaIssueTrackingConfiguration extends IssueTrackingConfiguration
{
  /**
   * Defaults returned by the getters when the stored value is null or empty; the view path carries
   * an [ISSUE_ID] token.
   */
  protected String DEFAULT_XML_RPC_URL_QUERY = "/xmlrpc.cgi";
  protected String DEFAULT_VIEW_ISSUE_URL_QUERY = "/show_bug.cgi?id=[ISSUE_ID]&GoAheadAndLogIn=1";
  protected static final String SERVER_URL_ATT = "serverUrl";
  protected static final String XML_RPC_URL_QUERY_ATT = "xmlRpcUrlQuery";
  protected static final String VIEW_ISSUE_URL_QUERY_ATT = "viewIssueUrlQuery";
  protected String serverUrl;
  protected String xmlRpcUrlQuery;
  protected String viewIssueUrlQuery;
  
  public void setConfiguration(Element elem)
  {
    // A null element is ignored; an absent attribute reads as an empty string under DOM, so the
    // getters fall back to the defaults.
    if (elem != null)
    {
      super.setConfiguration(elem);
      setServerUrl(elem.getAttribute("serverUrl"));
      setXmlRpcUrlQuery(elem.getAttribute("xmlRpcUrlQuery"));
      setViewIssueUrlQuery(elem.getAttribute("viewIssueUrlQuery"));
    }
  }
  
  public Element getConfiguration(Document doc)
  {
    Element elem = super.getConfiguration(doc);
    if (elem != null)
    {
      // Values go through the getters, so a saved element holds the default paths explicitly when
      // none were set.
      elem.setAttribute("serverUrl", getServerUrl());
      elem.setAttribute("xmlRpcUrlQuery", getXmlRpcUrlQuery());
      elem.setAttribute("viewIssueUrlQuery", getViewIssueUrlQuery());
    }
    return elem;
  }
  
  public String getServerUrl()
  {
    return this.serverUrl;
  }
  
  public void setServerUrl(String serverUrl)
  {
    this.serverUrl = serverUrl;
  }
  
  public boolean hasServerUrl()
  {
    // True only for a non-null, non-empty server URL.
    if ((this.serverUrl != null) && (this.serverUrl.length() > 0)) {
      return true;
    }
    return false;
  }
  
  public String getFullServerUrl()
  {
    return this.serverUrl + getXmlRpcUrlQuery();
  }
  
  public String getServerUrlForDisplay()
  {
    // Only null shows as "N/A"; an empty URL is shown as an empty string.
    return this.serverUrl == null ? "N/A" : this.serverUrl;
  }
  
  public String getXmlRpcUrlQuery()
  {
    return (this.xmlRpcUrlQuery == null) || (this.xmlRpcUrlQuery.length() == 0) ? this.DEFAULT_XML_RPC_URL_QUERY : this.xmlRpcUrlQuery;
  }
  
  public void setXmlRpcUrlQuery(String xmlRpcUrlQuery)
  {
    this.xmlRpcUrlQuery = xmlRpcUrlQuery;
  }
  
  public String getViewIssueUrlQuery()
  {
    return (this.viewIssueUrlQuery == null) || (this.viewIssueUrlQuery.length() == 0) ? this.DEFAULT_VIEW_ISSUE_URL_QUERY : this.viewIssueUrlQuery;
  }
  
  public void setViewIssueUrlQuery(String viewIssueUrlQuery)
  {
    this.viewIssueUrlQuery = viewIssueUrlQuery;
  }
}
