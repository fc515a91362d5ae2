/*
 * Gathers Windows event-viewer wizard settings, validates them, and passes them to a pluggable
 * helper that builds the wizard nodes to create: the hosts, the application, security and system
 * event flags, whether to add a host-name module, and a root directory. The helper is created in
 * setConfiguration from the first "WizardWinEvent" element, and doNext and prepareExportData
 * depend on it. doNext replaces the children of this control's data node with the helper's nodes.
 * updateFromQuery sets a single host with every event category enabled.
 */
package zalmerio.eye.admin.wizards.common.controlers;

import java.util.List;

import org.w3c.dom.Element;

import zalmerio.eye.admin.helpers.WinEventAdminHelper;
import zalmerio.eye.admin.wizards.common.WizardNode;
import zalmerio.eye.admin.wizards.common.WizardUtil;
import zalmerio.eye.admin.wizards.common.WizardViewControl;
import zalmerio.eye.admin.wizards.common.app.ApplicationWizardExecutionQuery;
import zalmerio.eye.admin.wizards.common.winevent.WizardWinEventHelper;

public class WizardWinEventViewControl extends WizardViewControl {

  public final static String WIZARD_WIN_EVENT_ELE = "WizardWinEvent";
  
  protected String[] hosts;
  protected boolean applicationEvents;
  protected boolean systemEvents;
  protected boolean securityEvents;  
  protected WizardWinEventHelper helper;
  
  /**
   * Defaults to true; updateFromQuery turns it off when the query names a host.
   */
  protected boolean includeHostNameModule = true;
  protected String actualRootDir;
  
  protected void setConfiguration(Element elem) {
    super.setConfiguration(elem);
    WizardNode node = getData();
    if(node != null) node.setWizardInfo(wizardInfo);
    
    // Only the first matching element is used; without one no helper is created.
    Element e = WizardUtil.getFirstElementByTagName(elem, WIZARD_WIN_EVENT_ELE);
    if(e != null) initHelper(e);
  }
  protected void initHelper(Element elem) {
    // The helper class comes from the element's "class" attribute and is loaded through the
    // wizard's class loader; a class that is not a WizardWinEventHelper fails the cast.
    helper = (WizardWinEventHelper)WizardUtil.createWizardBuilder(elem.getAttribute("class"), wizardInfo.getClassLoader());
    helper.setConfiguration(elem, wizardInfo);
  }
  public boolean doNext() {
    // Clearing first makes the error model reflect only this attempt.
    clearErrorModel();
    try {
      if(!doValidation()) return false;
      // Every setting is pushed before configure(), which builds the nodes from them.
      helper.setHosts(getHosts());
      helper.setApplicationEvents(isApplicationEvents());
      helper.setSecurityEvents(isSecurityEvents());
      helper.setSystemEvents(isSystemEvents());
      helper.setIncludeHostNameModule(isIncludeHostNameModule());
      helper.setActualRootDir(getActualRootDir());
      
      helper.configure();
      List list = helper.getWizardNodes();
      
      WizardNode node = getData();
      // Old children are dropped so repeated runs replace the node list rather than append to it.
      node.clearChilds();
      for(int i = 0; i < list.size(); i++)
        node.addChild((WizardNode)list.get(i));
      return true;
    } catch (Exception e) {
      errorModel.addError("Configuration wizard encountered building problems:");
      errorModel.addError(e.getMessage());
      System.out.println("e = "+e);
      e.printStackTrace();
      return false;
    }
  }
  public void setHosts(String[] hosts) {
    this.hosts = hosts;
  }
  public String[] getHosts() {
    return hosts;
  }
  protected boolean doValidation() {
    boolean result = super.doValidation();
    // A null and an empty host array both fail; the second message is added only when the wizard
    // mode is not 1.
    if(hosts == null || hosts.length == 0) {
      errorModel.addError("No hosts were selected");
      if(wizardInfo.getWizardMode() != 1) {
        errorModel.addError("Please choose at least one host");
      }
      result = false;
    } else if(!WinEventAdminHelper.isWindowsEventCanBeUsed()) {
      errorModel.addError("Cannot setup windows event viewer");
      result = false;
    }
    return result;
  }
  
  /**
   * Export builds the same node tree as pressing Next.
   */
  protected boolean prepareExportData() {
    return doNext();
  }
  
  public boolean isApplicationEvents() {
    return applicationEvents;
  }
  public void setApplicationEvents(boolean applicationEvents) {
    this.applicationEvents = applicationEvents;
  }
  public boolean isSecurityEvents() {
    return securityEvents;
  }
  public void setSecurityEvents(boolean securityEvents) {
    this.securityEvents = securityEvents;
  }
  public boolean isSystemEvents() {
    return systemEvents;
  }
  public void setSystemEvents(boolean systemEvents) {
    this.systemEvents = systemEvents;
  }
  public boolean isIncludeHostNameModule() {
    return includeHostNameModule;
  }
  public void setIncludeHostNameModule(boolean includeHostNameModule) {
    this.includeHostNameModule = includeHostNameModule;
  }
  public String getActualRootDir() {
    return actualRootDir;
  }
  public void setActualRootDir(String actualRootDir) {
    this.actualRootDir = actualRootDir;
  }
  
  public void updateFromQuery(ApplicationWizardExecutionQuery query) {
    super.updateFromQuery(query);
    // A query without a host leaves all current settings unchanged.
    if(query.getHost() != null) {
      setHosts(new String[] {query.getHost()});
      setApplicationEvents(true);
      setSecurityEvents(true);
      setSystemEvents(true);
      setIncludeHostNameModule(false);
      setActualRootDir(query.getAppRoot());
    }
  }

}
