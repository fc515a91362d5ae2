/*
 * Represents a module, shown as a folder, in a wizard tree. On configuration it loads the site
 * module with the node's id, or makes a new module from the node's name and description.
 * updateNodeData saves this node when it is selected, then its children. Unless the node saves by
 * update, it then pushes the module to the site administrator and removes a child module that
 * ended with no members. updateCurrentData attaches the module to the first selected parent module
 * and can reuse a same-named existing module. It can also tag the module with the wizard's
 * metadata or with the node's application metadata.
 */
package zalmerio.eye.admin.wizards.common.nodes;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.w3c.dom.Element;

import zalmerio.eye.Module;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteAdministrator;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.wizards.common.WizardNode;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;

public class WizardModuleNode extends WizardNode {

  public static final String WIZARD_MODULE_NODE_TYPE = "WizardModule";
  
  protected boolean overrideExistingModule = false;
  
  protected void setCurrentConfiguration(Element elem) {
    super.setCurrentConfiguration(elem);
    Module mod = null;
    String id = getID();
    if(id != null && id.trim().length() > 0) {
      try {
        // A lookup failure is printed and falls through to building a new module.
        mod = SiteManagment.getInstance().getModuleFromId(id);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    if(mod == null) {
      mod = new Module();
      mod.setName(getName());
      mod.setDescription(getDescription());
    }
    setValue(mod);
  }
  // Overriden methods
  public void updateNodeData() throws Exception {
    updateNodeData(null);
  }
  
  public void updateNodeData(HashMap cache) throws Exception {
    // This node's own data is saved before its children's, and tagged applications are updated
    // only for a node directly under the "ROOT" node.
    if(isSelected) {
      updateCurrentData();
      
      if(getParent() != null && getParent().getID() != null &&
         getParent().getID().equals("ROOT"))
        updateTaggedApplications();
    }
    updateAllChildsData(cache);
      
    if(!isSaveByUpdate()) {
      SiteAdministrator admin = SiteManagment.getAdminInstance();
      Module mod = (Module)getValue();
      WizardNode parent = getParent();
      Module parentMod = (parent != null)?((Module)parent.getValue()):null;
      
      // A module with no parent module is updated without a user context.
      if(parentMod == null) admin.updateModule(mod, null);
      else {
        // A child module left with no members is removed from its parent instead of being saved.
        List children = mod.getModuleMembers();
        if(children == null || children.size() == 0)
          admin.removeModule(mod, parentMod, wizardInfo.getUserContext(), false, false, false);
        else
          admin.updateModule(mod, parentMod, wizardInfo.getUserContext(), false, false, false);
      }
    }
  }
  protected void updateCurrentData(HashMap cache) throws Exception {
    updateCurrentData();
  }
  protected void updateCurrentData() throws Exception {
    if(isInternal()) return;
    SiteAdministrator admin = SiteManagment.getAdminInstance();
    Module mod = (Module)getValue();
    if(mod == null) {
      mod = new Module();
      mod.setName(getName());
      setValue(mod);
    }
    String name = mod.getName();
    
    // Names ending in ".x" have their last word replaced by the metadata version: "App 2.x" with
    // version "2.5" becomes "App 2.5"; a name with no space becomes just the version, since
    // lastIndexOf gives -1.
    if(name.endsWith(".x") && wizardInfo != null && wizardInfo.getMetaData() != null) {
      int index = name.lastIndexOf(" ");
      name = name.substring(0, index+1)+wizardInfo.getMetaData().getVersion();
      mod.setName(name);
    }

    WizardNode parentNode = getFirstSelectedParent();

    if(parentNode != null && parentNode instanceof WizardModuleNode) {
      Module modParent = (Module)parentNode.getValue();
      // The parent is reloaded from the site only when saving by update; otherwise the wizard's
      // in-memory parent is changed.
      if(modParent != null && isSaveByUpdate())
        modParent = SiteManagment.getInstance().getModuleFromId(modParent.getId());
      if(mod != null && modParent != null) {
        if(status != null) status.setCurrentStatus("Update data for "+name+" folder.");
        boolean addModule = true;
        
        // With override on, an existing member module of the same name is loaded and cloned,
        // becomes the value and is not added again.
        if(isOverrideExistingModule()) {
          ModuleMember mm = modParent.getMemberByNameAndType(mod.getName(), "Module");
          if(mm != null) {
            mod = SiteManagment.getInstance().getModuleFromId(mm.getId());
            if(mod != null) {
              addModule = false;
              mod = (Module)mod.clone();
              setValue(mod);
            }
          }
        }
        
        if(addModule) {
          // Save-by-update adds through the administrator; otherwise only a module without an id
          // gets one and is linked to the parent in memory, and updateNodeData saves it later.
          if(isSaveByUpdate()) admin.addModule(mod, modParent, wizardInfo.getUserContext());
          else {
            if(mod.getId() == null || mod.getId().length() == 0) {
              id = admin.updateModuleId(mod);
              modParent.addMember(mod);
            }
          }
          setNewObjectId(mod.getId());
          // The wizard metadata is tagged on this module only when the parent module does not
          // already carry it.
          if(wizardInfo != null && isAddToMetaData()) {
            MetaData metaData = wizardInfo.getMetaData();
            if(metaData != null) {
              MetaDataManager mdMgr = SiteManagment.getInstance().getMetaDataMgr();
              Thread.sleep(10);
              HashSet parentMetaDatas = mdMgr.getMetaDatasByXplgObject("Module", modParent.getId());
              if(parentMetaDatas == null || !parentMetaDatas.contains(metaData))
                mdMgr.addXplgObjMetaData("Module", mod.getId(), metaData.getId(), true); 
            }
          }
          // If the user specified a metadata it should be tagged with the node    
          String appId = getApplicationId();
          // The node's application metadata follows the same rule: it is tagged only when found
          // and not already on the parent.
          if(appId != null && appId.length() > 0) {
            MetaDataManager mdMgr = SiteManagment.getInstance().getMetaDataMgr();
            MetaData metaData = mdMgr.getMetaData(appId);
            if(metaData != null) {
              Thread.sleep(10);
              HashSet parentMetaDatas = mdMgr.getMetaDatasByXplgObject("Module", modParent.getId());
              if(parentMetaDatas == null || !parentMetaDatas.contains(metaData))
                mdMgr.addXplgObjMetaData("Module", mod.getId(), metaData.getId(), true);
            }            
          }
        }
      }
    }
    // The module is recorded as created whenever it is non-null, even when no parent module was
    // found.
    if(mod != null) wizardInfo.addCreatedModule(mod);
  }
  public String getType() {
    return WIZARD_MODULE_NODE_TYPE;
  }

  public boolean isOverrideExistingModule() {
    return overrideExistingModule;
  }
  public void setOverrideExistingModule(boolean overrideExistingModule) {
    this.overrideExistingModule = overrideExistingModule;
  }
}
