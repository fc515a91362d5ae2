/*
 * Describes how one widget is rendered: a load page, global and inner JS and CSS sources, and a
 * view policy, all read from and rebuilt as a WidgetView element. The policy class comes from the
 * ViewPolicy classKey, with the allow-all WidgetViewPolicy as fallback. getHTMLFile reads
 * file-backed pages from the directory of the widget given to setWidget, so that widget must be
 * set before the call.
 */
package zalmerio.eye.site.widgets.view;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.ClassResourceManager;
import zalmerio.eye.site.widgets.ZalmeRioWidget;
import zalmerio.eye.util.XMLUtil;

public class ZalmeRioWidgetView
{
  protected Logger log = Logger.getLogger(getClass());
  
  public static final String WIDGET_VIEW_ELE = "WidgetView";
  public static final String LOAD_PAGE_ELE = "LoadPage";
  public static final String ACTION_PAGE_ELE = "ActionPage";
  public static final String GLOBAL_SOURCES_ELE = "GlobalSources";
  public static final String INNER_SOURCES_ELE = "InnerSources";
  public static final String JS_ELE = "JS";
  public static final String CSS_ELE = "CSS";
  
  protected ZalmeRioWidget widget = null;
  
  protected String loadPage = "";
  
  /**
   * The global lists hold the entries found under GlobalSources and the plain lists those under
   * InnerSources. Each keeps non-empty page strings in the order the elements are returned.
   */
  protected ArrayList globalJsList = new ArrayList();
  
  protected ArrayList globalCssList = new ArrayList();
  
  protected ArrayList jsList = new ArrayList();
  
  protected ArrayList cssList = new ArrayList();
  
  protected WidgetViewPolicy policy = null;
  
  public ZalmeRioWidgetView() {}
  
  /**
   * Appends to the existing source lists instead of clearing them, so calling it twice adds the
   * same entries again.
   */
  public void setConfiguration(Element elem)
  {
    setLoadPage(getPageFromElement(elem, "LoadPage"));
    
    Element globalElement = XMLUtil.getFirstElementByTagName(elem, "GlobalSources");
    if (globalElement != null)
    {
      addSources(globalElement, "JS", globalJsList);
      addSources(globalElement, "CSS", globalCssList);
    }
    
    Element innerElement = XMLUtil.getFirstElementByTagName(elem, "InnerSources");
    if (innerElement != null)
    {
      addSources(innerElement, "JS", jsList);
      addSources(innerElement, "CSS", cssList);
    }
    

    Element policyElement = XMLUtil.getFirstElementByTagName(elem, "ViewPolicy");
    if (policyElement != null)
    {
      String classKey = XMLUtil.getAttribute(policyElement, "classKey", null);
      if ((classKey != null) && (classKey.length() > 0))
      {
        policy = ((WidgetViewPolicy)ClassResourceManager.createObject(classKey));
        
        if (policy != null)
        {
          policy.setConfiguration(policyElement);
        }
      }
    }
    
    // After this step policy is never null. The allow-all base class is used when no class could
    // be created and no policy was set before.
    if (policy == null)
    {
      policy = new WidgetViewPolicy();
    }
  }
  
  public Element getConfiguration(Document doc)
  {
    Element elem = doc.createElement("WidgetView");
    
    appendPage(doc, elem, "LoadPage", getLoadPage());
    
    // GlobalSources and InnerSources are always written, even with empty lists, so the output
    // shape does not depend on content.
    Element globalElement = doc.createElement("GlobalSources");
    for (int i = 0; i < globalJsList.size(); i++)
    {
      String page = (String)globalJsList.get(i);
      appendPage(doc, globalElement, "JS", page);
    }
    for (int i = 0; i < globalCssList.size(); i++)
    {
      String page = (String)globalCssList.get(i);
      appendPage(doc, globalElement, "CSS", page);
    }
    elem.appendChild(globalElement);
    
    Element innerElement = doc.createElement("InnerSources");
    for (int i = 0; i < jsList.size(); i++)
    {
      String page = (String)jsList.get(i);
      appendPage(doc, innerElement, "JS", page);
    }
    for (int i = 0; i < cssList.size(); i++)
    {
      String page = (String)cssList.get(i);
      appendPage(doc, innerElement, "CSS", page);
    }
    elem.appendChild(innerElement);
    

    if (policy != null)
    {
      Element policyElem = policy.getConfiguration(doc);
      if (policyElem != null)
      {
        elem.appendChild(policyElem);
      }
    }
    
    return elem;
  }
  
  /**
   * A null page writes nothing, an empty page writes an empty tag, and any other page is stored as
   * CDATA so markup inside it stays unescaped.
   */
  protected void appendPage(Document doc, Element elem, String tagName, String page)
  {
    if (page == null) {
      return;
    }
    Element e = page.length() == 0 ? doc.createElement(tagName) : XMLUtil.createCDataElementValue(doc, tagName, page);
    
    if (e != null)
    {
      elem.appendChild(e);
    }
  }
  
  /**
   * Entries with empty or missing text are skipped, so blank JS or CSS entries never reach the
   * list.
   */
  protected void addSources(Element elem, String tagName, List list)
  {
    List sourcesList = XMLUtil.getChildsElementsByTagName(elem, tagName);
    if (sourcesList == null) { return;
    }
    for (int i = 0; i < sourcesList.size(); i++)
    {
      Element e = (Element)sourcesList.get(i);
      String page = getPageFromElement(e);
      
      if ((page != null) && (page.length() > 0))
      {
        list.add(page);
      }
    }
  }
  

  protected String getPageFromElement(Element elem, String tagName)
  {
    Element e = XMLUtil.getFirstElementByTagName(elem, tagName);
    return XMLUtil.getElementData(e);
  }
  
  /**
   * Maps a null element or missing text to an empty string, which addSources then drops.
   */
  protected String getPageFromElement(Element elem)
  {
    String result = elem == null ? null : XMLUtil.getElementData(elem);
    return result == null ? "" : result;
  }
  
  public ZalmeRioWidget getWidget()
  {
    return widget;
  }
  
  public void setWidget(ZalmeRioWidget widget)
  {
    this.widget = widget;
  }
  
  public String getLoadPage()
  {
    return loadPage;
  }
  
  public void setLoadPage(String loadPage)
  {
    this.loadPage = loadPage;
  }
  
  public ArrayList getGlobalJsList()
  {
    return globalJsList;
  }
  
  public void setGlobalJsList(ArrayList globalJsList)
  {
    this.globalJsList = globalJsList;
  }
  
  public ArrayList getGlobalCssList()
  {
    return globalCssList;
  }
  
  public void setGlobalCssList(ArrayList globalCssList)
  {
    this.globalCssList = globalCssList;
  }
  
  public ArrayList getJsList()
  {
    return jsList;
  }
  
  public void setJsList(ArrayList jsList)
  {
    this.jsList = jsList;
  }
  
  public ArrayList getCssList()
  {
    return cssList;
  }
  
  public void setCssList(ArrayList cssList)
  {
    this.cssList = cssList;
  }
  
  public WidgetViewPolicy getPolicy()
  {
    return policy;
  }
  
  public void setPolicy(WidgetViewPolicy policy)
  {
    this.policy = policy;
  }
  

  /**
   * Reads only pages that start with file:, resolved against the widget directory, and adds a
   * newline after each line. For example, file:help.html reads help.html under that directory. Any
   * other page, or a missing file, returns an empty string, and a read failure returns the lines
   * read so far.
   */
  public String getHTMLFile(String page)
  {
    StringBuffer buffer = new StringBuffer();
    
    if (page.startsWith("file:"))
    {
      page = page.substring("file:".length());
      File f = new File(widget.getWidgetDirectory(), page).getAbsoluteFile();
      if (f.exists())
      {
        // The reader decodes with the platform default charset.
        BufferedReader in = null;
        try
        {
          in = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
          String line = null;
          while ((line = in.readLine()) != null)
          {
            buffer.append(line).append("\n");
          }
        }
        catch (Exception e)
        {
          log.error("Failed to read html file " + f, e);
        }
        finally {
          // A failure while closing is ignored, so the content already read is still returned.
          if (in != null)
          {
            try
            {
              in.close();
            }
            catch (IOException e) {}
          }
          
        }
        

      }
      

    }
    

    return buffer.toString();
  }
}
