package zalmerio.eye.site.ui.tree;

import java.util.HashMap;
import java.util.List;

import zalmerio.eye.Module;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.helpers.SearchEngineAdminHelper;
import zalmerio.eye.data.index.IndexedObject;
import zalmerio.eye.data.index.adapters.IndexAdapter;
import zalmerio.eye.data.index.adapters.IndexInformation;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.DateUtil;

public class SearchEngineModuleMemberRenderer extends ModuleMemberRenderer {

	protected boolean usingIndex;
	protected boolean textIndexed;
	protected boolean all;
	protected boolean searchEngineManagement;
	protected boolean showIndexingInfo;

	protected IndexAdapter indexer;

	/**
	 * Caches module id to Boolean check result for this instance. Entries are never removed, so
	 * each module is checked at most once per renderer.
	 */
	protected HashMap indexedModules = new HashMap();

	public SearchEngineModuleMemberRenderer(){}

	/**
	 * Creates an instance.
	 */
	public SearchEngineModuleMemberRenderer (Module mod, UserContext userContext, HashMap modules, HashMap logs,
			boolean addTypeToId,boolean disable, boolean treeNodeExists ){
		super(mod,userContext,modules,logs,addTypeToId,disable, treeNodeExists);
	}


	/**
	 * Returns extra text that will be shown
	 * next to member name on tree. This implementation
	 * returns the indexing state of the member.
	 */
	@Override
	protected String getExtraText(ModuleMember member){
		String extraText = null;

		// Without showIndexingInfo or an indexer, or with no matching state, the result is null
		// and no suffix is shown.
		if (showIndexingInfo && indexer != null){
			IndexInformation info = indexer.getIndexInformation(new IndexedObject(member.getId()));
			if (info != null){
				// When several flags are set, in progress wins over indexed, and indexed over
				// interrupted.
				if (info.isInProgress()){
					extraText = "In Progress";
				}
				else if (info.isIndexed()){
					// The last-indexed time uses this fixed pattern, not the configured
					// htmlInputDateFormat.
					extraText = new StringBuilder().append("Indexed (").append(DateUtil.formatDate(info.getLastIndexed(),"MM/dd/yyyy HH:mm:ss")).append(")").toString();
				}else if (info.isInterrupted()){
					extraText = "Interrupted";
				}
			}
		}

		// The returned text is an HTML fragment. It is wrapped only when there is text to show.
		if (extraText != null && extraText.length() > 0){
			extraText = new StringBuilder().append("<span class=\"SMALLTEXT\"> &nbsp; - &nbsp; <b>").append(extraText).append("</b></span>").toString();
		}

		return extraText;
	}

	/**
	 * Checks member for showing according to member type and index state.
	 *
	 *
	 * @param member  <code>ModuleMember</code> instance, that will be mapped to tree node.
	 * @param mdId    id of module member will be shown
	 * @param extId   not used by this implementation
	 * @return <code>true</code> if member will be shown
	 */
	@Override
	protected boolean checkMember(ModuleMember member, String mdId, String extId){
		if (member == null){
			return false;
		}
		if (!super.checkMember(member,mdId,extType)){
			return false;
		}

		// Log members are checked on every call and never cached.
		if ( member.getType() != null && member.getType().equals("Log") ){

			return SearchEngineAdminHelper.checkLogIndex(member,userContext,usingIndex,textIndexed);
		}

		Module mod = null;
		try {
			// A failure to resolve the module is logged and, like a null module, hides the member.
			mod = getModule(member);
		}catch (Exception e){
			log.error("Failed to get module from member " + member.getName(), e);
		}
		if (mod == null){
			return false;
		}

		boolean result;

		if (indexedModules.containsKey(mod.getId())){
			result = (Boolean)indexedModules.get(mod.getId());
		}
		else {
			result = SearchEngineAdminHelper.checkModuleIndex(mod,userContext,usingIndex,textIndexed);
			indexedModules.put(mod.getId(), result);
		}

		return result;
	}


	 /**
	  * @return Returns the all.
	  */
	 public boolean isAll() {
			return all;
	 }
 	 /**
	  * @param all The all to set.
	  */
	 public void setAll(boolean all) {
		 this.all = all;
	 }

	/**
	 * @return Returns the indexer.
	 */
	public IndexAdapter getIndexer() {
		return indexer;
	}
	/**
	 * @param indexer The indexer to set.
	 */
	public void setIndexer(IndexAdapter indexer) {
		this.indexer = indexer;
	}

	/**
	 * @return Returns the searchEngineManagement.
	 */
	public boolean isSearchEngineManagement() {
		return searchEngineManagement;
	}
	/**
	 * @param searchEngineManagement The searchEngineManagement to set.
	 */
	public void setSearchEngineManagement(boolean searchEngineManagement) {
		this.searchEngineManagement = searchEngineManagement;
	}
	/**
	 * @return Returns the showIndexingInfo.
	 */
	public boolean isShowIndexingInfo() {
		return showIndexingInfo;
	}
	/**
	 * @param showIndexingInfo The showIndexingInfo to set.
	 */
	public void setShowIndexingInfo(boolean showIndexingInfo) {
		this.showIndexingInfo = showIndexingInfo;
	}

	 /**
	  * @return Returns the textIndexed.
	  */
	 public boolean isTextIndexed() {
			return textIndexed;
	 }
 	 /**
	  * @param textIndexed The textIndexed to set.
	  */
	 public void setTextIndexed(boolean textIndexed) {
		 this.textIndexed = textIndexed;
	 }
	 /**
	  * @return Returns the usingIndex.
	  */
	 public boolean isUsingIndex() {
			return usingIndex;
	 }
 	 /**
	  * @param usingIndex The usingIndex to set.
	  */
	 public void setUsingIndex(boolean usingIndex) {
		 this.usingIndex = usingIndex;
	 }

	 /**
	  * Fills the given maps with the indexing state of all modules under the site roots.
	  *
	  * @param selectedModules receives modules whose indexed members are all indexed
	  * @param modules receives modules that are only partly indexed
	  */
	 public static void updateModulesMap(HashMap selectedModules, HashMap modules, UserContext userContext) {
		    SiteManagment mgmt = SiteManagment.getInstance();
		    // Each root's return value is dropped. A fully indexed root is never put in
		    // selectedModules, but a partly indexed root still goes into modules.
		    Module[] roots = mgmt.getRoots();
		    if (roots != null) {
		        Module root = null;
		        for (int i = 0; i < roots.length; i++) {
		            root = roots[i];
		            isModuleUseIndexing(mgmt, root, selectedModules, modules);
		        }
		    }
	 }

	 /**
	  * Returns 0 if Module not contains member(s) with indexing ON,
	  * returns 1 if Module contains member(s) with indexing ON and all child's with indexing ON,
	  * returns 2 if Module contains member(s) with indexing ON but some of them with indexing OFF
	  *
	  * @param mgmt SiteManagment
	  * @param module Module
	  * @return int
	  */
	 public static int isModuleUseIndexing(SiteManagment mgmt, Module module, HashMap selectedModules, HashMap modules) {
		 // The member list and every member's type must be non-null. An empty list returns 0.
		 List members = module.getModuleMembers();
	     int count = 0;
	     int invalidTypesCount = 0;
	     int result = -1;
	     ModuleMember member = null;
	     for (int i = 0; i < members.size(); i++) {
	    	 member = (ModuleMember)members.get(i);
	    	 if (member.getType().equals("Log")) {
	    		 String logType = member.getLogType();
	    		 // These log types are taken out of the total, so they never make a module
	    		 // partial. With two indexed logs and one MergeLog, 2 + 1 is not below 3, so the
	    		 // result is 1.
	    		 if (logType == null || logType.equals("MergeLog") || logType.equals("PROXY_LOG_TYPE") || logType.equals("ONLINE_DB_CACHE_LOG_TYPE")) {
	    			 invalidTypesCount++;
	    		 }
	    		 else {
	    			 // Some members stay out of count: logs with indexing off, members of other
	    			 // types, and child modules that return 0 or fail to resolve. If any member is
	    			 // indexed, such members make the module partial.
	    			 if (member.isUseIndexing()) count++;
	    		 }
	    	 }
	    	 else if(member.getType().equals("Module")) {
	    		 try {
	    			 Module mod = mgmt.getModuleFromId(member.getId());
	    			 if (mod != null) {
	    		           int childResult = isModuleUseIndexing(mgmt, mod, selectedModules, modules);
		    		       if (childResult == 1) {
		    		    	   count++;
		    		    	   // A fully indexed child is recorded in selectedModules under its
		    		    	   // member id, as both key and value.
		    		    	   selectedModules.put(member.getId(), member.getId());
		    		       }
		    		       else if (childResult == 2) {
		    		    	   // A single partly indexed child makes this module partial, whatever
		    		    	   // the counts.
		    		    	   result = childResult;
		    		       }
	    			 }
	    		 }
	    		 catch(Exception e) {
	    			 log.error("Failed to get module " + member.getId(), e);
	    		 }
	    	 }
	     }
	     if ((count > 0 && (count + invalidTypesCount) < members.size()) || result == 2) {
	    	 modules.put(module.getId(), module.getId());
	    	 return 2;
	     }
	     else {
		     // A module with no indexed member returns 0, including one whose members are all
		     // excluded log types.
		     if (count == 0) {
		    	 return 0;
		     }
		     else {
		    	 return 1;
		     }
	     }
	 }

}
