/*
 * Models one dashboard view: its identity attributes, owner, permissions and widgets container,
 * read from and written to a WidgetsView XML element. setBasicConfiguration must run before
 * setContainerConfiguration, because choosing and configuring the container needs the type and the
 * owner's user context that the basic step sets. init then passes that context to each portal
 * gadget. Visibility and edit checks combine owner identity, per-user flags and a test that the
 * viewer can reach every log the gadgets use.
 */
package zalmerio.eye.site.widgets.view;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.ClassResourceManager;
import zalmerio.eye.ModuleMemberPermissions;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.entities.ZalmerioUser;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.security.ZalmerioSecurityManager;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.UserContextManager;
import zalmerio.eye.site.widgets.ZalmeRioWidgetsManager;
import zalmerio.eye.site.widgets.view.portal.PortalGadget;
import zalmerio.eye.site.widgets.view.portal.PortalWidgetsViewContainer;
import zalmerio.eye.util.XMLUtil;

public class WidgetsView
{
  public static final String WIDGETS_VIEW_ELE = "WidgetsView";
  
  public static final String ID_ATT = "id";
  public static final String NAME_ATT = "name";
  public static final String DESC_ATT = "desc";
  public static final String TYPE_ATT = "type";
  public static final String TEMPLATE_KEY_ATT = "templateKey";
  public static final String OWNER_ATT = "owner";
  public static final String OWNER_DISPLAY_ATT = "ownerDisplay";
  public static final String HOME_VIEW_TYPE = "home";
  public static final String PORTAL_VIEW_TYPE = "portal";
  protected static final Logger log = Logger.getLogger(WidgetsView.class);
  
  /**
   * Starts null. The gadget-based methods below act only when it is a PortalWidgetsViewContainer.
   */
  protected WidgetsViewContainer container = null;
  
  protected String type = "";
  protected String id = "";
  protected String name = "";
  protected String desc = "";
  
  protected File file = null;
  protected String templateKey = "";
  protected String owner = null;
  protected String ownerDisplay = null;
  
  /**
   * Context of the owner, looked up from the owner attribute during configuration or set directly.
   * init passes it to gadgets, and isVisible and isEditable compare viewers against it.
   */
  protected UserContext userContext;
  protected ModuleMemberPermissions permissions;
  
  /**
   * Stays -1 until setLastModified stores a value.
   */
  protected long lastModified = -1L;
  
  public WidgetsView() {}
  
  public void setConfiguration(Element elem)
  {
    setBasicConfiguration(elem);
    setContainerConfiguration(elem);
  }
  

  public void setBasicConfiguration(Element elem)
  {
    setId(XMLUtil.getAttribute(elem, "id", ""));
    setName(XMLUtil.getAttribute(elem, "name", ""));
    setDesc(XMLUtil.getAttribute(elem, "desc", ""));
    setType(XMLUtil.getAttribute(elem, "type", ""));
    setTemplateKey(XMLUtil.getAttribute(elem, "templateKey", ""));
    // The owner attributes default to null rather than empty, so a view with no owner gets no user
    // context and the owner shortcut in isVisible and isEditable never applies.
    setOwner(XMLUtil.getAttribute(elem, "owner", null));
    setOwnerDisplay(XMLUtil.getAttribute(elem, "ownerDisplay", null));
    

    if (owner != null)
    {
      userContext = UserContextManager.getInstance().getUserContext(owner);
    }
    

    // Without this element the field keeps its earlier value, and getPermissions may then fall
    // back to metadata.
    Element permElem = XMLUtil.getFirstElementByTagName(elem, "ModuleMemberPermissions");
    if (permElem != null)
    {
      permissions = new ModuleMemberPermissions();
      permissions.setConfiguration(permElem);
    }
  }
  
  public void setContainerConfiguration(Element elem)
  {
    // With no WidgetsContainer element nothing changes, and any existing container is kept.
    Element containerElem = XMLUtil.getFirstElementByTagName(elem, "WidgetsContainer");
    if (containerElem != null)
    {
      String classKey = XMLUtil.getAttribute(containerElem, "classKey", "");
      if ((classKey != null) && (classKey.length() > 0))
      {
        // A null from createObject clears the container, which the portal fallback below can then
        // fill.
        container = ((WidgetsViewContainer)ClassResourceManager.createObject(classKey));
      }
      

      // Relies on type being set already, so a portal view with no usable classKey still gets a
      // PortalWidgetsViewContainer, while other types keep a null container.
      if ((container == null) && (type.equals("portal")))
      {
        container = new PortalWidgetsViewContainer();
      }
      
      if (container != null)
      {

        container.setConfiguration(containerElem, userContext);
      }
    }
  }
  

  /**
   * Null attributes are omitted. ownerDisplay is written through its getter, so a view that has
   * only an owner, e.g. owner admin, writes ownerDisplay admin.
   */
  public Element getConfiguration(Document doc)
  {
    Element elem = doc.createElement("WidgetsView");
    if (getId() != null)
    {
      elem.setAttribute("id", getId());
    }
    if (getName() != null)
    {
      elem.setAttribute("name", getName());
    }
    if (getDesc() != null)
    {
      elem.setAttribute("desc", getDesc());
    }
    if (getType() != null)
    {
      elem.setAttribute("type", getType());
    }
    if (getTemplateKey() != null)
    {
      elem.setAttribute("templateKey", getTemplateKey());
    }
    if (getOwner() != null)
    {
      elem.setAttribute("owner", getOwner());
    }
    if (getOwnerDisplay() != null)
    {
      elem.setAttribute("ownerDisplay", getOwnerDisplay());
    }
    
    // Writing the XML also stores the owner's context as a side effect, so each save persists it.
    if (userContext != null)
    {
      UserContextManager.getInstance().storeUserContext(userContext);
    }
    

    if (permissions != null)
    {
      Element e = permissions.getConfiguration(doc);
      if (e != null)
      {
        elem.appendChild(e);
      }
    }
    
    if (container != null)
    {
      Element e = container.getConfiguration(doc);
      if (e != null)
        elem.appendChild(e);
    }
    return elem;
  }
  
  /**
   * Acts only on portal containers. Each gadget receives the view's user context before its own
   * init, so this must follow configuration. Other containers are left untouched.
   */
  public void init()
  {
    if ((container instanceof PortalWidgetsViewContainer))
    {

      PortalWidgetsViewContainer currentPortalContainer = (PortalWidgetsViewContainer)container;
      PortalGadget[] gadgets = currentPortalContainer.getAllGadgets();
      for (int i = 0; i < gadgets.length; i++)
      {
        gadgets[i].setUserContext(userContext);
        gadgets[i].init();
      }
      
      return;
    }
  }
  

  public WidgetsViewContainer getContainer()
  {
    return container;
  }
  
  public void setContainer(WidgetsViewContainer container)
  {
    this.container = container;
  }
  
  public String getType()
  {
    return type;
  }
  
  public void setType(String type)
  {
    this.type = type;
  }
  
  public String getId()
  {
    return id;
  }
  
  public void setId(String id)
  {
    this.id = id;
  }
  
  public String getName()
  {
    return name;
  }
  
  public void setName(String name)
  {
    this.name = name;
  }
  
  public String getDesc()
  {
    return desc;
  }
  
  public void setDesc(String desc)
  {
    this.desc = desc;
  }
  

  public File getFile()
  {
    return file;
  }
  

  public void setFile(File file)
  {
    this.file = file;
  }
  


  public String getTemplateKey()
  {
    return templateKey;
  }
  

  public void setTemplateKey(String templateKey)
  {
    this.templateKey = templateKey;
  }
  



  public String getOwner()
  {
    return owner;
  }
  



  public void setOwner(String owner)
  {
    this.owner = owner;
  }
  



  /**
   * Falls back to owner when the display name is null or empty, e.g. ownerDisplay "" with owner
   * admin returns admin.
   */
  public String getOwnerDisplay()
  {
    if ((ownerDisplay != null) && (ownerDisplay.length() > 0)) {
      return ownerDisplay;
    }
    return owner;
  }
  



  public void setOwnerDisplay(String ownerDisplay)
  {
    this.ownerDisplay = ownerDisplay;
  }
  



  public UserContext getUserContext()
  {
    return userContext;
  }
  



  /**
   * Also copies the user's name and display name into owner and ownerDisplay when the context has
   * a user. A null context or null user changes only this field and leaves the owner as it was.
   */
  public void setUserContext(UserContext userContext)
  {
    this.userContext = userContext;
    if (userContext != null)
    {
      UserSecurity user = userContext.getUser();
      if (user != null)
      {
        ZalmerioUser zalmerioUser = user.getUser();
        if (zalmerioUser != null)
        {
          setOwner(zalmerioUser.getName());
          setOwnerDisplay(zalmerioUser.getDisplayName());
        }
      }
    }
  }
  


  protected UserContext loadUserContext()
  {
    return null;
  }
  


  /**
   * Moves the current gadgets into the container of the portal template newTemplateId and adopts
   * that container and key. Returns false only when an exception is thrown. A missing template, a
   * non-portal current container or an empty gadget array changes nothing and still returns true.
   */
  public boolean changeLayout(HttpServletRequest request, String newTemplateId)
  {
    try
    {
      WidgetsView newView = ZalmeRioWidgetsManager.getIntsance().getWidgetsTemplateView(request, "portal", newTemplateId);
      
      WidgetsViewContainer container = getContainer();
      if ((newView != null) && (container != null) && ((container instanceof PortalWidgetsViewContainer)))
      {
        PortalWidgetsViewContainer currentPortalContainer = (PortalWidgetsViewContainer)container;
        // The template's container is cast without a type check, so a template whose container is
        // not a portal container fails in the cast and the catch returns false.
        PortalWidgetsViewContainer newPortalContainer = (PortalWidgetsViewContainer)newView.getContainer();
        

        PortalGadget[] currentGadgets = currentPortalContainer.getAllGadgets();
        
        if ((currentGadgets != null) && (currentGadgets.length > 0))
        {

          for (int i = 0; i < currentGadgets.length; i++)
          {
            newPortalContainer.addPortalGadget(currentGadgets[i]);
          }
          
          setContainer(newPortalContainer);
          setTemplateKey(newTemplateId);
          
          return true;
        }
      }
    }
    catch (Exception e)
    {
      log.error("Failed to change template key to " + newTemplateId + " of view " + id, e);
      return false;
    }
    
    return true;
  }
  








  /**
   * A null viewer is allowed. The owner, matched by user name through userContextsNamesEquals,
   * always sees the view. Anyone else needs the per-view visible flag for this id and access to
   * every log the gadgets use.
   */
  public boolean isVisible(UserContext userContext)
  {
    boolean result = true;
    
    if (userContext == null) {
      return result;
    }
    
    UserContext ownerUserContext = getUserContext();
    if ((ownerUserContext != null) && 
      (UserContext.userContextsNamesEquals(userContext, ownerUserContext))) {
      return true;
    }
    
    result = userContext.isWidgetsViewVisible(getId());
    if (result) {
      result = logsMatch(userContext);
    }
    return result;
  }
  

  /**
   * Makes the same decision as isVisible, but uses the editable flag instead of the visible one.
   */
  public boolean isEditable(UserContext userContext)
  {
    boolean result = true;
    
    if (userContext == null) {
      return result;
    }
    
    UserContext ownerUserContext = getUserContext();
    if ((ownerUserContext != null) && 
      (UserContext.userContextsNamesEquals(userContext, ownerUserContext))) {
      return true;
    }
    
    result = userContext.isWidgetsViewEditable(getId());
    if (result) {
      result = logsMatch(userContext);
    }
    return result;
  }
  

  /**
   * Skips the log check, returning true, when there is no context, or when the security manager is
   * disabled and the include-members set is null or empty. Otherwise the user's log browser ids
   * must contain every gadget log id. For example, a user with {1,2,3} matches gadgets using {1,3}
   * but not {4}. A view whose gadgets use no logs matches, because containsAll of an empty set is
   * true.
   */
  protected boolean logsMatch(UserContext userContext)
  {
    if ((userContext == null) || 
      ((!ZalmerioSecurityManager.getInstance().isEnabled()) && (
      (userContext.getIncludeMembersSet() == null) || (userContext.getIncludeMembersSet().isEmpty())))) {
      return true;
    }
    
    boolean isVisibleByLogs = false;
    
    try
    {
      Set userLogIdsSet = SiteManagment.getInstance().getAllLogBrowsersIdsSet(userContext, false);
      
      Set dashboardLogIdsSet = getAllGadgetsLogIds();
      
      isVisibleByLogs = userLogIdsSet.containsAll(dashboardLogIdsSet);
    }
    catch (Exception e)
    {
      // Any failure is logged and denies access, since isVisibleByLogs stays false.
      log.error("An error occured while checking if logs match", e);
    }
    
    return isVisibleByLogs;
  }
  


  /**
   * Union of all gadget log ids, with duplicates merged by the set. Gadgets whose log set is null
   * are skipped. A missing or non-portal container gives an empty set.
   */
  protected Set getAllGadgetsLogIds()
  {
    Set allGadgetsLogIds = new HashSet();
    if ((container != null) && ((container instanceof PortalWidgetsViewContainer)))
    {
      PortalWidgetsViewContainer currentPortalContainer = (PortalWidgetsViewContainer)container;
      PortalGadget[] gadgets = currentPortalContainer.getAllGadgets();
      Set currentGadgetLogs = null;
      
      for (int i = 0; i < gadgets.length; i++)
      {
        currentGadgetLogs = gadgets[i].getGadgetLogs();
        if (currentGadgetLogs != null)
        {
          allGadgetsLogIds.addAll(currentGadgetLogs);
        }
      }
      
      return allGadgetsLogIds;
    }
    
    return allGadgetsLogIds;
  }
  
  public void setPermissions(ModuleMemberPermissions permissions)
  {
    this.permissions = permissions;
  }
  


  /**
   * Explicit permissions win and are marked as not coming from metadata; the flag is set on the
   * stored object itself. Otherwise permissions come from the metadata for this view's type and id
   * and are marked as metadata-based, or the result is null when none are found.
   */
  public ModuleMemberPermissions getPermissions()
  {
    ModuleMemberPermissions result = permissions;
    if (result != null)
    {
      result.setUsingMetaDataPermissions(false);
      return result;
    }
    
    MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
    String t = type;
    // Any type containing verifier in any letter case is looked up as Verifier, e.g. logVerifier
    // or VERIFIER-x.
    if (t.toLowerCase().indexOf("Verifier".toLowerCase()) != -1) {
      t = "Verifier";
    }
    HashSet mds = metaDataMgr.getMetaDatasByXplgObjectAndType(t, id, true, false);
    if (mds != null)
    {
      result = getMetaDatasPermissions(metaDataMgr, mds);
      if (result != null)
      {
        result.setUsingMetaDataPermissions(true);
      }
    }
    
    return result;
  }
  

  /**
   * Tries the merged metadata of the given set first. If that has no permissions, it moves to the
   * parents of the set and repeats recursively, so the nearest ancestor level that has permissions
   * wins. The climb stops once a level yields permissions or the parent set is null or empty.
   */
  protected ModuleMemberPermissions getMetaDatasPermissions(MetaDataManager metaDataMgr, HashSet mds)
  {
    if (mds == null) {
      return null;
    }
    
    ModuleMemberPermissions result = null;
    

    MetaData merged = metaDataMgr.mergeMetaDatas(mds);
    if (merged != null)
    {
      result = merged.getPermissions();
    }
    
    if (result != null) return result;
    HashSet parents = mds;
    

    // Climb up the meta data parents until permissions are found
    while ((result == null) && (parents != null) && (parents.size() > 0))
    {
      if (result == null)
      {
        parents = metaDataMgr.getMetaDatasParents(parents, false, true, null);
        
        result = getMetaDatasPermissions(metaDataMgr, parents);
      }
    }
    
    return result;
  }
  


  public long getLastModified()
  {
    return lastModified;
  }
  
  public void setLastModified(long lastModified)
  {
    this.lastModified = lastModified;
  }
}
