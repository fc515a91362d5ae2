/*
 * Turns the site's applications (meta data entries) with their modules and logs into tree
 * descriptions for the browser, either as JavaScript `addNode` statements or as an XML document of
 * `item` elements. The JavaScript builders group members under one node per meta data, then walk
 * module nesting recursively, building each node key by appending the child index to the parent
 * key. The XML builder hands module and log rendering to a `ModuleMemberRenderer` that is primed
 * with the selected members. An extra "other" node gathers members not linked to any meta data.
 * `getFilterForLog` separately turns a problem query's time range and search terms into a
 * transient filter collection.
 */
package zalmerio.eye.site.problem;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.Module;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterField;
import zalmerio.eye.data.filters.StringFilter;
import zalmerio.eye.menu.MenuUtil;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.ui.tree.ModuleMemberRenderer;
import zalmerio.eye.util.XMLUtil;

public class ProblemViewHelper 
{
	/**
	 * Static and mutable, so it is shared by every caller; when false, `renderChildsNodeDiv` emits
	 * no "other" node for members without meta data.
	 */
	public static boolean showOther = true;
	
    public static String getTreeDiv(UserContext userContext, Set members, boolean addTypeToId, String treeName, boolean disable)
    {
        return "";
    }  
    
    /**
     * Emits one Application node per system meta data, holding its linked modules and logs, then
     * an "other" node holding members not linked to any meta data. Each meta data's members are
     * gathered into a throwaway `Module` so the shared recursive walker can render them.
     */
    protected static void addChildsNodeDiv(StringBuffer buffer, String parentKey,UserContext userContext,Set members, boolean addTypeToId,String treeName)
    {
    	MetaDataManager metaDataMgr =	SiteManagment.getInstance().getMetaDataMgr();
	    MetaData[] metaDatas = metaDataMgr.getAllSystemMetaDatas(userContext);
	    
	    MetaData child = null;
	    int i;
	    for(i = 0; i< metaDatas.length;i++)
	    {
	    	child = metaDatas[i];
	        String key = child.getId(); 
	        
	        // Keys nest by index: with parentKey "node", the third meta data gets "node_2", and
	        // its first child later gets "node_2_0".
	        String treeKey = parentKey+"_"+i;  
	        
	        // The key "node" stands for the top level, so nodes under it attach to the tree's
	        // root.
	        String parentNode = parentKey.equals("node") ? "tree.root" : parentKey;
	        String type = addTypeToId ? "Application-" : ""; 
	        String extraText = "";
	        String desc = "";
	        // With `addTypeToId`, members ids carry a type prefix, so meta data "m1" is selected
	        // only if members contains "Application-m1".
	        boolean selected = members == null ? false :
	        addTypeToId ? (members.contains(type+key)) :  (members.contains(key));
	        
	        // Module and log ids linked to this meta data; either array may be null, which the
	        // loops below treat as empty.
	        String[] modules = metaDataMgr.getXplgObjectIdsByMetaDataAndType(key, "Module");
	        Module temp = new Module();
	        String[] logs = metaDataMgr.getXplgObjectIdsByMetaDataAndType(key, "Log");
	        String chkKey = "Application";
	        
	    	// Writes a statement such as `var node_0 =
	    	// tree.addNode(tree.root,"Application","Application-m1","Name","",'',false,false,false);`;
	    	// the name goes through `jsEscape` because it sits inside a double-quoted literal.
	    	buffer.append("\nvar "+treeKey+" = " + treeName +".addNode(" + parentNode +
	                        ",\"" + chkKey +"\",\""+type+key +"\""
	                        + ",\"" + jsEscape(child.getName()) +"\",\"" + desc +"\"" 
	                        + ",'" + extraText +"'," + selected + ",false,false);");	        
	        
	        Module mod =null;
	    	for(int j = 0;modules != null && j< modules.length;j++)
	        {
	        	try
	        	{
	            mod = SiteManagment.getInstance().getModuleFromId(modules[j]);
	        	}
	        	catch(Exception e)
	        	{}
	        	if(mod != null)
	                temp.addMember(mod);
	        }
	        ModuleMember log = null;
	        for(int j = 0;logs != null && j< logs.length;j++)
	        {
	        	try
	        	{
	            log = SiteManagment.getInstance().getModuleMember(logs[j]);
	        	}
	        	catch(Exception e)
	        	{}
	        	if(log != null)
	        		temp.addMember(log);
	        }
	        // No link is created here, and no whitelist maps are passed, so every child of each
	        // collected module is emitted.
	        addChildsNodeDiv(temp,buffer,treeKey,userContext,members,addTypeToId,treeName,false,null);
	    }
	    //add members not associated to a meta data 
	    
	    String key = "other";  
	    // After the loop, i equals the number of meta data entries, so "other" takes the next
	    // sibling index, e.g. "node_3" after three applications.
	    String treeKey = parentKey+"_"+i;  
        
        String parentNode = parentKey.equals("node") ? "tree.root" : parentKey;
        
        String chkKey = "Application";
        
        String type = addTypeToId ? "Application-" : ""; 
        String extraText = "";
        String desc = ""; 
        
        boolean selected = members == null ? false :
        addTypeToId ? (members.contains(type+key)) :  (members.contains(key));
        
    	buffer.append("\nvar "+treeKey+" = " + treeName +".addNode(" + parentNode +
                        ",\"" + chkKey +"\",\""+type+key +"\""
                        + ",\"other\",\"" + desc +"\"" 
                        + ",'" + extraText +"'," + selected + ",false,false);");       
        
	HashMap logs = new HashMap();     
	HashMap modules = new HashMap();    
        
    // Fills both maps with modules and logs that have no meta data; their keys act as the
    // whitelist for the walk below.
    metaDataMgr.getNonAssociatedModuleMembers(null,modules,logs,false);
        
    Module temp = null;
   	try
   	{
    	// The walk starts at the module with id "rootModule", and only whitelisted descendants are
    	// written out.
    	temp = SiteManagment.getInstance().getModuleFromId("rootModule");
   	}
   	catch(Exception e)
   	{}
    addChildsNodeDiv(temp,buffer,treeKey,userContext,members,addTypeToId,treeName,false,null,modules,logs);

    }   
    
    /**
     * Convenience overload that walks without whitelists, so every descendant is emitted.
     */
    private static void addChildsNodeDiv(ModuleMember node, StringBuffer buffer, String parentKey,UserContext userContext,Set members, boolean addTypeToId,String treeName,boolean createLink,String baseDir)
    {
    	addChildsNodeDiv(node,buffer,parentKey,userContext,members,addTypeToId,treeName, createLink, baseDir, null, null);
    }    
    
    /**
     * Writes one `addNode` statement per child of `node` and recurses depth first, so a parent's
     * statement always precedes its children's. When `modules` or `logs` is non-null, a child
     * whose id is not a key of the matching map is skipped together with its whole subtree.
     */
    private static void addChildsNodeDiv(ModuleMember node, StringBuffer buffer, String parentKey,UserContext userContext,Set members, boolean addTypeToId,String treeName,boolean createLink, String baseDir,HashMap modules,HashMap logs)
    {	
        Module mod= null;
	
        // Non-`Module` nodes of type "Module" are resolved through the site manager; anything else
        // is a leaf and ends the recursion.
        if(node instanceof Module)
            mod= (Module)node;
        else if(node.getType().equals("Module"))
		{
			try
			{
            	mod= SiteManagment.getInstance().getModuleFromId(node.getId());
			}
			catch(Exception e)
			{return;}
		}
        else
            return;	//doesn't have any sub module members

        List children = mod.getModuleMembers();
        
        for(int i=0; i<children.size(); i++)
        {
            ModuleMember child= (ModuleMember) children.get(i);
            String key = child.getId();
            
            // A skipped child still uses up its index, so sibling keys can have gaps such as
            // "node_0_0" and "node_0_2".
            String treeKey =  parentKey+"_"+i;
            
            String parentNode = parentKey.equals("node") ? "tree.root" : parentKey;
            // The prefix comes from the child's own type, e.g. "Log-" or "Module-", matching how
            // `updateRendrerMembers` splits ids.
            String type = addTypeToId ? (child.getType()+"-"): ""; 
            String extraText = "";
            String link = "";
            
            String chkKey = "logs";
            
            if(child.getType().equals("Module"))
            {
            	chkKey = "modules";
            	
            	// With a whitelist present, modules outside it are dropped along with everything
            	// beneath them.
            	if(modules != null &&  modules.get(key) == null)
            		continue;
            }
            else
            {
            	if(logs != null && logs.get(key) == null)
            		continue;
            	
            	// With links on, a log node points to the diagnostics result page for that log id,
            	// and its id loses the type prefix, so selection checks use the bare id.
            	if(createLink)
            	{
            		link = baseDir +"diagnostics/diagnosticsLogResultAction.jsp?logid=" +key;
            		type = "";
            	}
            }
            
            boolean selected = members == null ? false :
            addTypeToId ? (members.contains(type+key)) :  (members.contains(key));

            // Unlike application nodes, this statement passes a tenth argument carrying the link,
            // which is empty when no link was made.
            buffer.append("\nvar "+treeKey+" = " + treeName +".addNode(" + parentNode +
                        ",\"" + chkKey +"\",\""+type+key +"\""
                        + ",\"" + jsEscape(child.getName()) +"\",\"" + jsEscape(child.getDescription()) +"\"" 
                        + ",'" + extraText +"'," + selected + ",false,false,'"+link+"');");       
            
            // Recurses with this child's key as the new parent key; for a log the call returns at
            // once.
            addChildsNodeDiv(child,buffer,treeKey,userContext,members,addTypeToId,treeName,createLink, baseDir, modules, logs);
        }
    }
    
    /**
     * Groups the given logs by the meta data each one belongs to and renders the groups as a
     * linked tree. A log linked to several meta data appears under each of them; a log whose
     * lookup returns null goes under "other". A log whose lookup returns an empty set lands in no
     * group and is not shown.
     */
    public static String getTreeDivForDiagnosticsResultLogs(UserContext userContext,ModuleMember[] members, boolean addTypeToId,String treeName, boolean disable, String baseDir)
    {
	    HashSet meta_data_set;
	    MetaData md;
	    HashMap map = new HashMap();
	    List list;
	    MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
	    String mdId;
	    
	    for(int i=0; i<members.length; i++)
	    {
	    	meta_data_set = metaDataMgr.getMetaDatasByXplgObject("Log",members[i].getId(),true);
	    	
	    	if(meta_data_set != null)
	    	{
	    		Iterator it = meta_data_set.iterator();
	    		
	    		while(it.hasNext())
	    		{
	    			md = (MetaData)it.next();
	    			mdId = md.getId();
	    			list = (List)map.get(mdId);
	    			if(list == null)
	    			{
	    				list = new LinkedList();
	    				map.put(mdId,list);
	    			}
	    			list.add(members[i]);
	    		}
	    	}
	    	else
	    	{
	    		list = (List)map.get("other");
	    		if(list == null)
	    		{
	    			list = new LinkedList();
	    			map.put("other",list);
	    		}
    			list.add(members[i]);
	    	}
	    }
	    
	    // The map goes from meta data id (or "other") to the list of logs grouped under that id.
	    return addChildsNodeDiv2(userContext, map, addTypeToId,treeName,baseDir);
    }
    
    /**
     * Turns the grouping map into JavaScript for one Application node per known meta data id,
     * sorted by name, with that group's logs beneath it. Ids that are null or not found are
     * skipped.
     */
    protected static String addChildsNodeDiv2(UserContext userContext,HashMap appsAndLogs, boolean addTypeToId,String treeName,String baseDir)
    {
	    String mdId = null;
	    MetaData child= null;
	    // A synthetic meta data stands in for the "other" key, because no stored meta data has
	    // that id.
	    MetaData other = new MetaData();
	    other.setId("other");
	    other.setName("other");
	
	    List metaDatasList = new LinkedList();
	    
	    MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
	            
	    Iterator it = appsAndLogs.keySet().iterator();
	            
	    while(it.hasNext())
	    {
	    	mdId = (String)it.next();
	    	if(mdId == null)
	    		continue;
			if(mdId.equals("other"))
				child = other;
			else
				child = metaDataMgr.getMetaData(mdId);
	        if(child == null)
	           	continue;
	        else
	        	metaDatasList.add(child);
	    }
	     // Names are compared without regard to case; compare returns 1 whenever the first name is
	     // "other", which pushes that node toward the end.
	     Collections.sort(metaDatasList, new Comparator() 
	     {
	        public int compare(Object o1, Object o2) 
	        {
	          MetaData md1 = (MetaData) o1;
	          MetaData md2 = (MetaData) o2;
	          
	          if(md1.getName().equals("other"))
	        	  	return 1;
	          
	          return md1.getName().toLowerCase().compareTo(md2.getName().toLowerCase());
	        }
	    });

	    StringBuffer buffer= new StringBuffer();
	    
	    for(int i=0; i<metaDatasList.size(); i++)
	    {
	        child= (MetaData) metaDatasList.get(i);
	        String key = child.getId(); 
	        // Top-level keys are numbered by sorted position: "node_0", "node_1", and so on.
	        String treeKey = "node_"+i;  
	            
	        String type = addTypeToId ? "Application-" : ""; 
	        String extraText = "";
	        String desc = "";

	        String chkKey = "Application";
	    		
	        // Application nodes here are never selected, and they attach directly to the tree's
	        // root object instead of going through the "node" key.
	        buffer.append("\nvar "+treeKey+" = " + treeName +".addNode(" + treeName +".root"+
	                        ",\"" + chkKey +"\",\""+type+key +"\""
	                        + ",\"" + jsEscape(child.getName()) +"\",\"" + desc +"\"" 
	                        + ",'" + extraText +"',false,false,false);");
	           
	        // A throwaway module collects this group's logs so the recursive walker can emit them
	        // as children.
	        Module temp = new Module();
	        
	        List logs = (List)appsAndLogs.get(child.getId());
	        ModuleMember log = null;
	        for(int j = 0;logs != null && j< logs.size();j++)
	        {
	        	try
	        	{
	        		log = (ModuleMember)logs.get(j);
	        	}
	        	catch(Exception e)
	        	{}
	        	if(log != null)
	            temp.addMember(log);
	        }
	        // Passes null members, so no log is selected; links are on and `baseDir` prefixes each
	        // diagnostics link.
	        addChildsNodeDiv(temp,buffer,treeKey,userContext,null,addTypeToId,treeName, true, baseDir);
	    }

	    return buffer.toString();
    }
    /**
     * Returns null when the query is null, or when it has neither a time filter nor search terms.
     * Otherwise the collection holds at most one date filter and one string filter.
     */
    public static FilterCollection getFilterForLog(ProblemViewQuery query,LogBrowsingManager lbm)
	{
    	if(query == null)
    	{
    		return null;
    	}
    	
    	DateFilter timeFilter  = query.getTimeFilter();
    	FilterCollection col = null;
    	DateFilter d = null;
    	
    	if(timeFilter != null)
    	{
    		col = new FilterCollection();
    		
    		// The query's date range is copied into a new filter, so the column and indexing
    		// settings made below do not touch the query's own filter.
    		d = new DateFilter();
    		d.setMinDate(timeFilter.getMinDate());
    		d.setMaxDate(timeFilter.getMaxDate());
    		col.addFilter(d);
    	}
    	
    	StringFilter strFilter = null;
    	
    	List searchList  = query.getSearchList();
    	if(searchList != null && searchList.size()  > 0)
    	{
    		if(col == null)
    			col = new FilterCollection();
    		strFilter = new StringFilter();
    		
    		FilterField field = null;
    		
    		// Several terms become one alternation pattern: ["err","fail"] gives "(err)|(fail)",
    		// and the third `FilterField` argument is true only in this case.
    		if(searchList.size()  != 1)	// Dont make OR filter if only 1 filter
	    	{
    			StringBuffer buffer = new StringBuffer();
    			String str;
    			for(int i =0; i < searchList.size(); i++)
    			{
    				str = (String)searchList.get(i);
    				if(i > 0)
    					buffer.append("|");
    				buffer.append("(").append(str).append(")");
    			}
    			field = new FilterField(buffer.toString(),false,true);
    			strFilter.addField(field);
	    	}
    		else
    		{
    			String str = (String)searchList.get(0);
    			// A single term is passed as written, with the third flag false.
    			field = new FilterField(str,false,false);
    			strFilter.addField(field);
    		}
    			
	    	col.addFilter(strFilter);
    	}
    	// The collection is marked transient and given a fixed name.
    	if(col != null)
    	{
	    	col.setTransientFilter(true);
	    	col.setName("Problem Merge Filter");
	    	
	    	// Date column and indexing come from the browsing manager's record mask, so they are
	    	// set only when a manager is given.
	    	if(d != null && lbm != null)
	    	{
	    		d.setColIndex(lbm.getRecordMask().getDateColumnIndex());
	    		d.setIndexing(lbm.getRecordMask());
	    	}
	    	
	    	if(strFilter != null && lbm !=  null)
	    	{
	    		strFilter.setIndexing(lbm.getRecordMask());
	    	}
	    		
    	}
    	return col;
	}
    
    /**
     * Renders the tree with no application id appended and without the whole tree.
     */
    public static String getTreeXML(UserContext userContext,Set members, boolean addTypeToId)
    {
    	return getTreeXML(userContext, members, addTypeToId, false, false);
    }
	
    /**
     *  Builds the XML tree of the applications with their modules and logs.
     *  Returns null if the tree cannot be built.
     */
    public static String getTreeXML(UserContext userContext,Set members, boolean addTypeToId, boolean appendAppId, boolean createWholeTree)
    {
	    Document doc;
	    Element elem;
	    try {
	    	// Any failure while building or serializing the document, including failures from the
	    	// renderer, makes the method return null.
	    	doc = XMLUtil.buildXml();
			elem = doc.createElement("tree");
			elem.setAttribute("id", "0");
	    	renderChildsNodeDiv(userContext,members,addTypeToId,doc,elem,appendAppId, createWholeTree);
			return XMLUtil.getXml(elem,true);
		}
        catch(Exception e)
        {return null;
        }
    }
    /**
     * Appends one `item` per meta data to `parent`, holding that meta data's top-level modules and
     * the logs not already under them, followed by an optional "other" item. An item is attached
     * only if at least one child rendered.
     */
    @SuppressWarnings("unchecked")
	protected static void renderChildsNodeDiv(UserContext userContext,Set members, boolean addTypeToId,Document doc, Element parent, boolean appendAppId, boolean createWholeTree)
    {
        ModuleMemberRenderer renderer = new ModuleMemberRenderer();
        renderer.setUserContext(userContext);
        renderer.setCreateWholeTree(createWholeTree);
        // Primes the renderer with the selected modules and logs parsed from `members` before any
        // node is rendered.
        updateRendrerMembers(renderer,members);

	    MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
	    MetaData[] metaDatas = metaDataMgr.getAllSystemMetaDatas(userContext);
	    
	    MetaData child = null;
	    
	    String closeImg = MenuUtil.imageFolderClose;
	    String openImg = MenuUtil.imageFolderOpen;
	    
	    Element elem = null;
	    for(int i = 0; i< metaDatas.length;i++)
	    {
	    	boolean append = 	false;
	    	child = metaDatas[i];
	    	String name = child.getName(); 
	        String type = "Application"; 
	        String mdId = child.getId();
	       
	        // Tells the renderer which meta data id the following members belong to.
	        renderer.setExtIdToAppend(mdId);
            
            String widgetId = child.getId();
	        
            if(addTypeToId && type != null && type.length() > 0)
        			widgetId = type +"-"+widgetId;
            // Double quotes become single quotes, and a null name becomes empty.
            name = name == null ? "" : name.replaceAll("\"","'");
			// Doubles each backslash: the regex matches one backslash and the replacement writes
			// two, so "a\b" becomes "a\\b".
			name = name.replaceAll ("\\\\","\\\\\\\\");
			elem = doc.createElement("item");
	        elem.setAttribute("text", name);
	        elem.setAttribute("id", widgetId);
	        elem.setAttribute("im0", closeImg);
	        elem.setAttribute("im1", openImg);
	        elem.setAttribute("im2",closeImg);
	        
	        String[] modules = metaDataMgr.getXplgObjectIdsByMetaDataAndType(child.getId(), "Module");
	        // Keeps only modules with no listed ancestor, so a nested module is not rendered a
	        // second time inside its parent.
	        modules = updateModules(modules);
	        String[] logs = metaDataMgr.getXplgObjectIdsByMetaDataAndType(child.getId(), "Log");
	        // Drops logs that already sit under a kept module; `modules` must be filtered first so
	        // the ancestor check uses the top-level set.
	        logs = updateLogs(modules,logs);
	        HashSet usedModules = new HashSet();
           
	        Module mod =null;
	    	for(int j = 0;modules != null && j < modules.length; j++)
	        {
	        	try
	        	{
	        		mod = SiteManagment.getInstance().getModuleFromId(modules[j]);
	        	}
	        	catch(Exception e)
	        	{}
	        	if(mod != null)
	        	{
	        		// The renderer may return null, for instance for a member it skips; such
	        		// members add nothing and do not count toward `append`.
	        		Element e = renderer.renderModuleMember(mod,doc,false,null,mdId);
	        		if(e != null)
	        		{
	        			elem.appendChild(e);
	        			append = true;
	        			usedModules.add(mod.getId());
	        		}
	        	}
	        }
	        ModuleMember log = null;
	        for(int j = 0;logs != null && j< logs.length;j++)
	        {
	        	try
	        	{
	        		log = SiteManagment.getInstance().getModuleMember(logs[j]);
	        	}
	        	catch(Exception e)
	        	{}
	        	if(log != null)
	        	{
	        		Element e = renderer.renderModuleMember(log,doc,false,null,mdId);
	        		if(e != null)
	        		{
	        			elem.appendChild(e);
	        			append = true;
	        		}
	        	}
	        }
	        if(append)
	        {
	        	elem.setAttribute("child","1");
				parent.appendChild(elem);
	        }
	    }
	    //add members not associated to a meta data 
	    if(showOther)
	    {
	    	boolean append = false;
	    	// Built the same way as a meta data item, but with a fixed text and id and members
	    	// drawn from the non-associated maps.
	    	elem = doc.createElement("item");
	    	elem.setAttribute("text", "other");
	        elem.setAttribute("id", "Application-other");
			elem.setAttribute("im0", closeImg);
	        elem.setAttribute("im1", openImg);
	        elem.setAttribute("im2",closeImg);
	        elem.setAttribute("child","1");
	        
			HashMap logsMap = new HashMap();     
			HashMap modulesMap = new HashMap();    
        
			metaDataMgr.getNonAssociatedModuleMembers(null,modulesMap,logsMap,false);
			// Map keys are the ids; their order follows the HashMap and is not defined.
			String[] modules = (String[])modulesMap.keySet().toArray(new String[modulesMap.size()]);
	        String[] logs= (String[])logsMap.keySet().toArray(new String[logsMap.size()]);
	    	HashSet usedModules = new HashSet();
	        Module mod =null;
	    	for(int j = 0;modules != null && j< modules.length;j++)
	        {
	        	try
	        	{
	        		mod = SiteManagment.getInstance().getModuleFromId(modules[j]);
	        	}
	        	catch(Exception e)
	        	{}
	        	if(mod != null)
	        	{
	        		Element e = renderer.renderModuleMember(mod,doc,false,null,"other");
	        		if(e !=  null)
	        		{
	        			elem.appendChild(e);
	        			append = true;
	        			usedModules.add(mod.getId());
	        		}
	        	}
	        }
	        ModuleMember log = null;
	        for(int j = 0;logs != null && j< logs.length;j++)
	        {
	        	try
	        	{
	        		log = SiteManagment.getInstance().getModuleMember(logs[j]);
	        	}
	        	catch(Exception e)
	        	{}
	        	if(log != null)
	        	{
	        		Element e = renderer.renderModuleMember(log,doc,false,null,"other");
	        		if(e != null)
	        		{
	        			elem.appendChild(e);
	        			append = true;
	        		}
	        	}
	        }
	        if(append)
	        {
	        	elem.setAttribute("child","1");
				parent.appendChild(elem);
	        }
	    }
    }    
    
    //What modules to keep. Only keep the root modules.
    private static String[] updateModules(String[] mods)
    {
    	// A null list passes through as null, which the caller's loop treats as empty.
    	if(mods == null)
	    	return null;
        // Keying by resolved id collapses duplicates; ids that fail to resolve or resolve to null
        // are dropped.
        HashMap map = new HashMap();
        String id;
        Module mod;
        for(int i = 0; i < mods.length; i++)
        {
        	try
        	{
        		mod = SiteManagment.getInstance().getModuleFromId(mods[i]);
        		if(mod != null)
        		{
        			id = mod.getId();
        			map.put(id,mod);
        		}
        	}
        	catch(Exception e)
        	{}
        }
        
        HashSet modsToKeep = new HashSet();
        
        Iterator it = map.keySet().iterator();
        while(it.hasNext())
        {
        	Module temp = null;
        	String modid = (String)it.next();
        	boolean keepModule = true;
        	// Climbs parents until one is in the set or the chain ends. For [A, B] where A is B's
        	// parent, B meets A and is dropped, while A reaches the top and is kept. The loop ends
        	// only when `getParentModule` returns null, so the module hierarchy must have no
        	// cycles.
        	while(true)
        	{
        		String tempId = temp == null ? modid : temp.getId();
        		temp = getParentModule(tempId);
        		if(temp == null)
        		{
        			if(keepModule)
        				modsToKeep.add(modid);
        			break;
        		}
        		if(map.containsKey(temp.getId()))
        		{
        			keepModule = false;
        			break;
        		}
        	}
        }
        
        
        // Built from a HashSet, so the returned order is not defined.
        return (String[])modsToKeep.toArray(new String[modsToKeep.size()]);
    }
    
    //Only keep the logs that are not under one of the given modules.
    private static String[] updateLogs(String[] mods, String[] logs)
    {
    	// With no modules to check against, the logs are returned unchanged, including a null
    	// array.
    	if(mods == null || logs == null)
    		return logs;
    	HashMap map = new HashMap();
        String id;
         Module mod;
         for(int i = 0; i < mods.length; i++)
         {
         	try
         	{
         		mod = SiteManagment.getInstance().getModuleFromId(mods[i]);
         		if(mod != null)
         		{
         			id = mod.getId();
         			map.put(id,mod);
         		}
         	}
         	catch(Exception e)
         	{}
         }
         HashSet logsToKeep = new HashSet();
        
         // Unlike `updateModules`, this loop climbs the whole parent chain even after finding a
         // listed ancestor; the label is used to move on to the next log once the top is reached.
         logsLoop:
         for(int i = 0 ;i < logs.length;i++)
         {
        	 Module temp = null;
        	 String logid = logs[i];
        	 boolean keepLog = true;
        	 while(true)
        	 {
        		 String tempId = temp == null ? logid : temp.getId();
        		 temp = getParentModule(tempId);
        		 if(temp == null)
        		 {
        			 if(keepLog)
        				 logsToKeep.add(logid);
        			 continue logsLoop;
        		 }
        		 // A log is dropped if any ancestor is among the given modules, e.g. a log under
        		 // module C under kept module A.
        		 if(map.containsKey(temp.getId()))
        			 keepLog = false;
        	 }
         }
         
         return (String[])logsToKeep.toArray(new String[logsToKeep.size()]);
    }
    
    /**
     * Escapes a value for use inside a quoted JavaScript string literal.
     */
    private static String jsEscape(String s)
    {
    	// `String.valueOf` turns null into the text "null" rather than failing.
    	String str = String.valueOf(s);
    	StringBuffer sb = new StringBuffer(str.length());
    	for(int i = 0; i < str.length(); i++)
    	{
    		char c = str.charAt(i);
    		switch(c)
    		{
    			case '\\': sb.append("\\\\"); break;
    			case '"': sb.append("\\\""); break;
    			case '\'': sb.append("\\'"); break;
    			case '\n': sb.append("\\n"); break;
    			case '\r': sb.append("\\r"); break;
    			// Angle brackets and ampersands become unicode escapes, so the literal holds no
    			// raw characters that an enclosing HTML page would read as markup; U+2028 and
    			// U+2029 are escaped because they end a line in JavaScript source.
    			case '<': sb.append("\\u003c"); break;
    			case '>': sb.append("\\u003e"); break;
    			case '&': sb.append("\\u0026"); break;
    			case '\u2028': sb.append("\\u2028"); break;
    			case '\u2029': sb.append("\\u2029"); break;
    			default: sb.append(c);
    		}
    	}
    	return sb.toString();
    }
    
    /**
     * Returns null both for a module with no parent and for a failed lookup, and either one ends
     * the ancestor walks above.
     */
    private static Module getParentModule(String id)
    {
    	try
    	{
    	return SiteManagment.getInstance().getParentModule(id);
    	}
    	catch(Exception e)
    	{}
    	return null;
    }
    /**
     * Splits each selected id at its first dash into type and id: "Log-abc-1" gives type "Log" and
     * id "abc-1". Only Log and Module entries are passed on, so Application entries and ids with
     * no dash or only a trailing dash are ignored.
     */
    public  static void updateRendrerMembers(ModuleMemberRenderer renderer, Set members)
    {
    	// With no renderer or no members, the renderer is left unchanged.
    	if(renderer == null || members == null)
    		return;
    	
    	Iterator it = members.iterator();
    	
    	HashMap modules = new HashMap();
    	HashMap logs = new HashMap();
    	
    	while(it.hasNext())
    	{
    		String s = (String)it.next();
    		int index =  s.indexOf("-");
    		
    		if(index != -1 && index != s.length()-1)
    		{
    			String type = s.substring(0,index);
    			String id = s.substring(index+1);
    			if(type.equals("Log"))
    			{
    				logs.put(id,id);
    			}
    			else if(type.equals("Module"))
    			{
    				modules.put(id,id);
    			}
    		}
    	}
    	
    	// The module map goes through `addModuleMemberParents` before the renderer receives it.
    	ModuleMemberRenderer.addModuleMemberParents(modules, null);
    	
    	renderer.setModules(modules); 
    	renderer.setLogs(logs);
    }
}
