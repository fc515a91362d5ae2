/*
 * Base view policy that allows every request and keeps no settings. Its XML form records only the
 * runtime class name as classKey, which ZalmeRioWidgetView uses to recreate the policy.
 */
package zalmerio.eye.site.widgets.view;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WidgetViewPolicy
{
  public static final String WIDGET_VIEW_ELE = "ViewPolicy";
  
  public WidgetViewPolicy() {}
  
  public boolean isAllowToView(HttpServletRequest request)
  {
    return true;
  }
  
  public void setConfiguration(Element elem) {}
  
  public Element getConfiguration(Document doc)
  {
    Element elem = doc.createElement("ViewPolicy");
    elem.setAttribute("classKey", getClass().getName());
    return elem;
  }
}
