/*
 * Builds the navigation tree of tree nodes for modules and logs, taking the module hierarchy from
 * SiteManagment. The element entry point copies the storage and hide-if-empty flags onto the
 * instance, picks the matching root module and user context, then hands off to the breadth-first
 * module walk. That walk expands only the root and the module ids kept in a set shared through the
 * environment's global attributes, and marks other nodes with a has-children flag so they can be
 * expanded later. A separate entry point builds one log node with its filters as child nodes,
 * sorted by name and optionally tagged with risk weights. Because both paths read the instance
 * flags, a loader reused across calls keeps whatever the last element or setter left.
 */
package zalmerio.eye.menu;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

import omega.ui.models.tree.ODefaultMutableTreeNode;
import omega.ui.models.tree.OMutableTreeNode;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.Module;
import zalmerio.eye.ModuleFilterMember;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.computation.conf.ComputationConfiguration;
import zalmerio.eye.computation.conf.HealthConfig;
import zalmerio.eye.computation.impl.FilterComputationDefUnit;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.menu.ver.ModulesUpgrade;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.UserEnvironment;
import zalmerio.eye.util.XMLUtil;

public class ModulesMenuLoader implements MutableCreator{
	
	static Logger log = Logger.getLogger(ModulesMenuLoader.class);
	
	/**
	 * Attribute names read from the menu element; FILTER_KEY_DATA is the key of an environment
	 * temp attribute.
	 */
	public final String IS_STORAGE_ATT = "isStorage";
	public final String HIDE_IF_EMPTY_ATT = "hideIfEmpty";
	public final String FILTER_KEY_DATA = "filterKeyData";
	
	/**
	 * Set from the environment on each element-based build; when env is null it keeps the value
	 * from the previous call.
	 */
	protected String filterFocusData = null;
	
	/**
	 * Read once at class load from "includeFiltersInModuleTree", which defaults to "true"; only
	 * the exact string "true" turns filters on.
	 */
	private static boolean showFiltersDefault = true;
	
	static{
		String propertyValue =  Configuration.getInstance().getPropertiesManager().getProperty("lazyTree");
		propertyValue = Configuration.getInstance().getPropertiesManager().getProperty("includeFiltersInModuleTree", "true");
		showFiltersDefault = propertyValue != null && propertyValue.equals("true");
	}
	
	public static final String TREE_MODULES = "treeModules";
	/**
	 * Each instance starts from the class-wide default and can be changed through setShowFilters.
	 */
	protected boolean showFilters = showFiltersDefault;
	protected boolean showRootFilter = true;
	protected boolean showFiltersRisk = false;
	protected boolean isStorage = false;
	protected boolean hideIfEmpty = false;
	/**
	 * While false, a member with id "syslogsModule" is left out of the tree.
	 */
	protected boolean showSyslogsRootFolder = false;
	
	/**
	 * Element attributes overwrite the instance flags on every call. A missing root module gives
	 * null, and an IOException from the lookup is logged and also gives null.
	 */
	public OMutableTreeNode creatMutableNodeFromElement(Element elem, UserSecurity user, UserEnvironment env){
		setStorage(XMLUtil.getAttribute(elem, IS_STORAGE_ATT, false));
		setHideIfEmpty(XMLUtil.getAttribute(elem, HIDE_IF_EMPTY_ATT, false));
		SiteManagment mgmt = SiteManagment.getInstance();
		try{

			Module mod = null;
			if(isStorage()){
				mod = mgmt.getModuleFromId("rootModule_STORAGE");
			}else{
				mod = mgmt.getModuleFromId("rootModule");
			}
			if(mod == null){
				return null;
			}
			UserContext userContext ;
			// With an environment, its user context is used and the user argument is ignored;
			// without one, a fresh context is made for the given user.
			if(env != null){
				filterFocusData = (String)env.getTempAttribute(FILTER_KEY_DATA);
				userContext = env.getUserContext();
			}else{
				userContext = new UserContext();
				userContext.setUser(user);
			}
			return creatMutableNodeFromModule(mod, userContext, env);
		}catch(IOException e){
			log.error("Failed to get root module", e);
			return null;
		}
	}
	
	/**
	 * Walks modules breadth-first: the modules list works as a queue that grows while it is
	 * iterated, and idToNode maps each queued module id to the node already inserted for it. Any
	 * exception ends in a placeholder root node instead of an error.
	 */
	public OMutableTreeNode creatMutableNodeFromModule(Module mod, UserContext userContext,UserEnvironment env){
		
		// The opened-module set is kept per environment under a separate key for storage trees and
		// created empty on first use, so later builds see the same instance; with no environment
		// it stays null and every reachable module is expanded.
		HashSet treeModules = env != null? (HashSet)env.getGlobalAttribute(isStorage()? TREE_MODULES+"_STORAGE" : TREE_MODULES): null;
		if(env != null && treeModules == null){
			treeModules = new HashSet();
			env.setGlobalAttribute(isStorage()? TREE_MODULES+"_STORAGE" : TREE_MODULES, treeModules);
		}
		try{
			SiteManagment mgmt = SiteManagment.getInstance();
			
			// The upgrade runs before any members are read, so the walk sees upgraded data.
			checkForUpgrade(mod);
			
		   	Hashtable idToNode = new Hashtable();
		   	
		   	MenuUtil.reloadImageSettings();
	   	
		   	// A node counts as secured only when a user context exists and it reports the member
		   	// as not editable; a null context yields unsecured nodes.
		   	ODefaultMutableTreeNode root = createFromModuleMember(mod, userContext != null && ! userContext.isModuleMemberEditable(mod.getId()));
		   	idToNode.put(mod.getId(), root);
		   	
		   	
		   	List nodes = null;
		   	
		   	LinkedList modules = new LinkedList();
		   	modules.add(mod);
		   	
		   	ODefaultMutableTreeNode parent = null;
		   	ODefaultMutableTreeNode child = null;
		   	Module cmod = null;
		   	ModuleMember memb = null;
		   	String cmodId = null;
		   	
		   	String rootModuleId = isStorage()? "rootModule_STORAGE" : "rootModule";
		   	
		   	// The size is re-read on each pass, so modules appended below are visited too; for
		   	// example, a root with a sub-module A queues A at index 1 and visits it on the next
		   	// pass.
		   	for(int i=0; i < modules.size(); i++){
		   		cmod = (Module) modules.get(i);
		   		if(cmod == null){
		   			continue;
		   		}
		   		
		   		cmodId = cmod.getId();
		   		// The lookup always finds a node, because the root is mapped before the loop and
		   		// each queued module is mapped in the same step that appends it.
		   		parent = (ODefaultMutableTreeNode)idToNode.get(cmodId);
		   		
		   		// only the root and the modules opened in the tree get their members loaded
		   		if(!cmodId.equals(rootModuleId) && treeModules != null && ! treeModules.contains(cmodId)){
		   			continue;
		   		}

		   		parent.setCheckedForChildren(true);
		   		parent.setIsOpen(true);
		   		
		   		// Only a non-empty member list sets the flag, even if every entry is later skipped
		   		// as null or as the syslogs folder.
		   		nodes = cmod.getModuleMembers(userContext);
		   		if(nodes != null && nodes.size()> 0){
		   			parent.setHasChildren(true);
		   		}
		   		
		   		
		   		if(nodes == null){
		   			continue;
		   		}
		   		
		   		for(int t=0; t < nodes.size(); t++){
		   			memb = (ModuleMember) nodes.get(t);
		   			if(memb == null){
		   				continue;
		   			}
		   			String membId = memb.getId();
		   			child = createFromModuleMember(memb, userContext != null && !userContext.isModuleMemberEditable(memb.getId()));
		   			if(!showSyslogsRootFolder && memb.getId().equals("syslogsModule")){
		   				continue;
		   			}
		   			parent.insert(child, parent.getChildCount());
		   			// A Module-type member whose module cannot be found stays in the tree as a
		   			// leaf and is not queued.
		   			if(memb.getType().equals("Module")){
		   				Module module = mgmt.getModuleFromId(memb.getId());
		   				if(log.isDebugEnabled() && module == null){
		   					log.debug(new StringBuilder("No Module member was found for parent - ").append(parent.getId()).append(", the member ID - ").append(memb.getId()).toString());
		   				}
		   				if(module != null){
		   					// This check reads the child module's members without the user
		   					// context, unlike the expansion step.
		   					List list = module.getModuleMembers();
		   					if(list != null && list.size() > 0){
		   						child.setHasChildren(true);
		   					}
		   					modules.add(module);
		   					idToNode.put(membId, child);
		   				}
		   			}else if(showFilters){
		   				try{
			   				List fl = memb.getFilters();
			   				if(fl != null && fl.size() > 0){
			   					child.setHasChildren(true);
			   				}
		   				}catch(Exception e){};
		   			}
		   			
		   		}
		   		
		   	}
		   	
		   	// The flag reflects only whether the root module returned members for this user
		   	// context.
		   	if(! root.hasChildren() && isHideIfEmpty()){
		   		root.setIsVisible(false);
		   	}
		   	

			return root;
	
	   	}catch(Exception e){
	   		e.printStackTrace();
	   		// The fallback node always uses the id "rootModule", even when building a storage
	   		// tree.
	   		return new ODefaultMutableTreeNode("modules", "logEyePortal.jsp", "", "rootModule", MenuUtil.imageFolderOpen, MenuUtil.imageFolderClose, "");
	   	}
	}
	
	
	/**
	 * With no environment there is no opened-module set, so the whole reachable tree is expanded.
	 */
	public OMutableTreeNode creatMutableNodeFromElement(Element elem, UserSecurity user){
		return	creatMutableNodeFromElement(elem, user,  null);
	}
	
	/**
	 * A member without its own link gets menu data from MenuUtil, chosen by type and by the
	 * secured and storage flags. Any type other than "Module" becomes a "Log" node, and the two
	 * root ids get fixed display names.
	 */
	public ODefaultMutableTreeNode createFromModuleMember(ModuleMember member, boolean isSecured){
		ODefaultMutableTreeNode mnode = null;		
		MenuData md = member.getMenuData();
		if(md == null){
			md = new MenuData();
		}
		if(md.getLink() == null || md.getLink().equals("")){
		   	if (member.getType().equals("Module")){
		  	    md = MenuUtil.getMenuDataForModule(member, isSecured, isStorage());
		   	}else{
		   		md = MenuUtil.getMenuDataForLog(member, isSecured, isStorage());
		   	}
		}
		
		String mmId =member.getId();
		mnode = new ODefaultMutableTreeNode(member.getName(), md.getLink(), "", mmId, md.getImageOpen(), md.getImageClose(), md.getPopupKey());
	   	if (member.getType().equals("Module")){
	   		mnode.setType("Module");
	   	}else{
	   		mnode.setType("Log");
	   	}

		if(md.getExtData() != null){
			mnode.setExtData(md.getExtData());
		}
		if(member.getId().equals("rootModule")){
			mnode.setName("Folders and Logs");
		}else if(member.getId().equals("rootModule_STORAGE")){
			mnode.setName("Storage");
		}
		
		return mnode;
	}
	
	/**
	 * Any version other than "2.0", compared ignoring case, including a null version, sends the
	 * module to ModulesUpgrade on every build.
	 */
	public void checkForUpgrade(Module mod){
		if(mod == null)return;
		if(mod.getVersion() == null || !mod.getVersion().equalsIgnoreCase("2.0")){
			new ModulesUpgrade().updateAll(mod);
		}
	}
	
	
	 /**
	  * Uses the bare filter id as node id, while filter nodes built under a log use
	  * "logId#filterId".
	  */
	 public ODefaultMutableTreeNode createFromFilterMember(String logId, ModuleFilterMember filter){
	  	ODefaultMutableTreeNode mnode = null;
	  	   	
	   	MenuData md = MenuUtil.getMenuDataForFilter(logId, filter);

	 	mnode = new ODefaultMutableTreeNode(filter.getFilterName(),md.getLink(), "", filter.getFilterId(), md.getImageOpen(), md.getImageClose(), md.getPopupKey());
	 	mnode.setType("Filter");
	   	return mnode;
	}
	 
	/**
	 * Builds a log node and, when filters are shown, its filter children. If the log member cannot
	 * be found, building the node fails and the outer catch returns null.
	 */
	public OMutableTreeNode createMutableNodeFromLog(LogBrowsingManager lbm, UserContext  userContext, UserEnvironment env) {
		HashSet treeModules = env != null? (HashSet)env.getGlobalAttribute(isStorage()? TREE_MODULES+"_STORAGE" : TREE_MODULES): null;
		if(env != null && treeModules == null){
			treeModules = new HashSet();
			env.setGlobalAttribute(isStorage()? TREE_MODULES+"_STORAGE" : TREE_MODULES, treeModules);
		}
		try{
	  		String empty = "";
	  		SiteManagment mgmt = SiteManagment.getInstance();
	  		
	  		MenuUtil.reloadImageSettings();
	  		ModuleMember logMember = mgmt.getModuleMember(lbm.getId());
	        ODefaultMutableTreeNode root = createFromModuleMember(logMember, userContext != null && !userContext.isModuleMemberEditable(lbm.getId()));
	        
	  		// With filters hidden, the bare log node is returned.
	  		if(showFilters){
	  			root.setCheckedForChildren(true);
	  			root.setIsOpen(true);
	  			try{
	  		   		List fl = logMember.getFilters();
	  		   		if(fl != null && fl.size() > 0){
	  		   			// Sorts the returned filter list in place by filter name, with null
	  		   			// entries placed first.
	  		   			Collections.sort(fl, new Comparator(){
	  					   	public int compare(Object o1, Object o2){
	  					   		if(o1 == null){
	  					   			return -1;
	  					   		}
	  					   		if(o2 == null){
	  					   			return 1;
	  					   		}
	  					   		ModuleFilterMember mfm1 = (ModuleFilterMember)o1;
	  					   		ModuleFilterMember mfm2 = (ModuleFilterMember)o2;
	  					   		return mfm1.getFilterName().compareTo(mfm2.getFilterName());
	  					   	}		   	
	  					});	
	  		   			MenuData fdat = MenuUtil.getMenuDataForModFilter(logMember.getId());
	  		   			ODefaultMutableTreeNode fl1 = null;
	  		   			// With the grouping node, filters hang under "Filters" whose id is the log
	  		   			// id plus "f", e.g. "L1f"; otherwise they attach directly to the log node.
	  		   			if(showRootFilter){
		  					fl1 = new ODefaultMutableTreeNode("Filters", fdat.getLink(), "",  root.getId()+"f", fdat.getImageOpen(), fdat.getImageClose(), fdat.getPopupKey());
		  		   			root.insert(fl1, root.getChildCount());
	  		   			}else{
	  		   				fl1 = root;
	  		   			}
	  					ODefaultMutableTreeNode fcnode = null;
	  			   		ModuleFilterMember mfm ;
	  			   		FilterComputationDefUnit[] compArr;
	  			   		FilterComputationDefUnit defUnit ;
	  			   		HealthConfig healthConfig;
	  					for(int j=0; j < fl.size(); j++){
	  						mfm = (ModuleFilterMember)fl.get(j);
	  				   		String desc = "";
	  				   		// Each def unit with a health config adds "type - weight"; for units a
	  				   		// weighted 3 and b weighted 1, a filter "Errors" is shown as "Errors
	  				   		// (a - 3, b - 1)".
	  				   		if(showFiltersRisk){
		  				   		FilterCollection fc = lbm.getFilterManager().getFilterCollectionById(mfm.getFilterId());
		  				   		if(fc != null){
		  				   			compArr = fc.getDefUnits();
		  				   			if(compArr != null){
		  				   				for(int k=0; k < compArr.length; k++){
		  				   					defUnit = compArr[k];
		  				   					if(defUnit == null){
		  				   						continue;
		  				   					}
		  				   					healthConfig = ComputationConfiguration.getInstance().getHealthConfig(defUnit.getType());
		  				   					if(healthConfig == null){
		  				   						continue;
		  				   					}
		  				   					desc += defUnit.getType();
		  				   					desc += " - ";
		  				   					desc += defUnit.getWeight();
		  				   					if(k < compArr.length -1){
		  				   						desc += ", ";
		  				   					}
		  				   				}
		  				   				if(desc != null && desc.length() > 0){
		  				   					desc = " (" + desc + ")";
		  				   				}
		  				   			}
		  				   		}
	  				   		}
	  						MenuData fcd = MenuUtil.getMenuDataForFilter(logMember.getId(), mfm);
	  						String filterName = mfm.getFilterName()+(desc != null && desc.length() > 0? desc : "");
	  				 		// The id joins log id and filter id, e.g. "L1#7", so filter ids stay
	  				 		// distinct across logs.
	  				 		fcnode = new ODefaultMutableTreeNode(filterName, fcd.getLink(), empty, logMember.getId()+"#"+mfm.getFilterId(), fcd.getImageOpen(), fcd.getImageClose(), empty);
	  				 		fcnode.setType("Filter");
	  			   			fl1.insert(fcnode, fl1.getChildCount());
	  					}
	  					
	  		   			return root;
	  		   		}
	  		   	}catch(Throwable e){
	  			   	log.error("Failed to create node from log", e);
	  		   	}
	              
	  		}
	      	return root;
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}


	public boolean isShowFilters() {
		return showFilters;
	}
	public void setShowFilters(boolean showFilters) {
		this.showFilters = showFilters;
	}
	public boolean isShowFiltersRisk() {
		return showFiltersRisk;
	}
	public void setShowFiltersRisk(boolean showFiltersRisk) {
		this.showFiltersRisk = showFiltersRisk;
	}
	public boolean isShowRootFilter() {
		return showRootFilter;
	}

	public void setShowRootFilter(boolean showRootFilter) {
		this.showRootFilter = showRootFilter;
	}

	public boolean isStorage() {
		return isStorage;
	}

	public void setStorage(boolean isStorage) {
		this.isStorage = isStorage;
	}

	public boolean isHideIfEmpty() {
		return hideIfEmpty;
	}

	public void setHideIfEmpty(boolean hideIfEmpty) {
		this.hideIfEmpty = hideIfEmpty;
	}
}
