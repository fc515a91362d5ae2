/*
 * Holds an ordered array of WidgetLayout entries built from, and written back to, a
 * WidgetsViewLayout element, plus a key that starts as default.
 */
package zalmerio.eye.site.widgets.view;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class WidgetsViewLayout
{
  public static final String WIDGETS_LAYOUT_ELE = "WidgetsViewLayout";
  
  public static final String DEFAULT_KEY = "default";
  
  protected WidgetLayout[] widgetsLayout = null;
  
  protected String key = "default";
  
  public WidgetsViewLayout() {}
  
  public void setConfiguration(Element elem)
  {
    // A null child list gives an empty array. Otherwise each WidgetLayout child gets a slot, e.g.
    // three children fill entries 0 to 2 in list order. Earlier entries are replaced, not merged.
    List list = XMLUtil.getChildsElementsByTagName(elem, "WidgetLayout");
    widgetsLayout = (list == null ? new WidgetLayout[0] : new WidgetLayout[list.size()]);
    for (int i = 0; i < widgetsLayout.length; i++)
    {
      widgetsLayout[i] = new WidgetLayout();
      widgetsLayout[i].setConfiguration((Element)list.get(i));
    }
  }
  

  public Element getConfiguration(Document doc)
  {
    // An unconfigured layout yields an empty element. The key is never written, so it is not kept
    // through a round trip in XML.
    Element elem = doc.createElement("WidgetsViewLayout");
    
    if (widgetsLayout != null)
    {
      for (int i = 0; i < widgetsLayout.length; i++)
      {
        Element e = widgetsLayout[i].getConfiguration(doc);
        if (e != null)
        {
          elem.appendChild(e);
        }
      }
    }
    
    return elem;
  }
  
  public WidgetLayout[] getWidgetsLayout()
  {
    return widgetsLayout;
  }
  
  public void setWidgetsLayout(WidgetLayout[] widgetsLayout)
  {
    this.widgetsLayout = widgetsLayout;
  }
  


  public String getKey()
  {
    return key;
  }
  
  public void setKey(String key)
  {
    this.key = key;
  }
}
