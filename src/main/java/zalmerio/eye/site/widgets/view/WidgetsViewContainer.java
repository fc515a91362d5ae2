/*
 * Base widgets container that reads nothing from its element and writes an empty WidgetsContainer
 * element. Its classKey is the runtime class name, which WidgetsView uses to recreate the
 * container.
 */
package zalmerio.eye.site.widgets.view;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.site.UserContext;

public class WidgetsViewContainer
{
  public static final String WIDGETS_CONTAINER_ELE = "WidgetsContainer";
  
  public WidgetsViewContainer() {}
  
  public void setConfiguration(Element elem, UserContext userContext) {}
  
  public Element getConfiguration(Document doc)
  {
    Element elem = doc.createElement("WidgetsContainer");
    elem.setAttribute("classKey", getClass().getName());
    return elem;
  }
}
