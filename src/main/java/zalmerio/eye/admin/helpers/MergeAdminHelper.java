package zalmerio.eye.admin.helpers;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.config.DefaultColorConfig;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.Module;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.builders.BuildersColumnsInfo;
import zalmerio.eye.admin.builders.MergedLogBrowserBuilder;
import zalmerio.eye.data.util.MergeDescriptor;
import zalmerio.eye.data.util.MergeIndexing;
import zalmerio.eye.merge.MergeBrowsingInfo;
import zalmerio.eye.merge.MergeCustomizationManager;
import zalmerio.eye.merge.MergedLogBrowserManager;
import zalmerio.eye.merge.MultiLogBrowsingDataSource;

/**
 * Static helpers that read and rewrite the merge settings held by a merged log browser: indexing
 * descriptors, log ids and per-log colors.
 */
public class MergeAdminHelper
{
	
	protected static Logger log = Logger.getLogger(MergeAdminHelper.class);
    
    /**
     * Return MergeIndexing object corresponding to merge log browser index data source 
     * @param manager
     * @return
     */
    public static MergeIndexing getMergeIndexing(MergedLogBrowserManager manager)
    {
    	// The cast assumes the linear data source of a merged manager is a
    	// MultiLogBrowsingDataSource; any other type throws ClassCastException.
    	MultiLogBrowsingDataSource ds = (MultiLogBrowsingDataSource)manager.getLinearDataBuilder().getLinearDataSource();
    	if(ds!=null)
    	{
    		return ds.getMergeIndexing();
    	}
    	// With no data source the caller gets a fresh empty indexing that is attached to nothing,
    	// so changes made to it are not kept.
    	return new MergeIndexing();
    }
    
    /**
     * Set MergeIndexing object corresponding to given merge log browser index data source 
     * @param manager
     * @param mergeIndexing
     */
    
    public static void setMergeIndexing(MergedLogBrowserManager manager, MergeIndexing mergeIndexing)
    {
    	MultiLogBrowsingDataSource ds = (MultiLogBrowsingDataSource)manager.getLinearDataBuilder().getLinearDataSource();
    	if(ds!=null)
    	{
    		// Does nothing when the manager has no data source yet.
    		ds.setMergeColumns(mergeIndexing);
    	}
    }
    
	/**
	 * Set new log ids to data source of log browsing manager and to all elements that have info about old logs ids.
	 * Replace old ids with new.
	 * @param manager
	 * @param logIdsMap
	 */
	
	public static void updateLogIds(MergedLogBrowserManager manager, HashMap logIdsMap)
	{
		
		MultiLogBrowsingDataSource ds = (MultiLogBrowsingDataSource)manager.getLinearDataBuilder().getLinearDataSource();
		MergeBrowsingInfo info = ds.getMergeBrowsingInfo();
		// The id arrays are edited in place, so the change reaches the holder of the array without
		// a setter. Ids absent from logIdsMap stay as they are.
		String[] ids = info.getLogBrowsingIds();
		for(int i=0;i<ids.length;i++)
		{
			String newId = (String)logIdsMap.get(ids[i]);
			if(newId!=null) ids[i]=newId;
		}
		// The manager keeps its own browsing info apart from the data source's, and both must be
		// renamed so they agree.
		info = manager.getMergeBrowserInfo();
		ids = info.getLogBrowsingIds();
		for(int i=0;i<ids.length;i++)
		{
			String newId = (String)logIdsMap.get(ids[i]);
			if(newId!=null) ids[i]=newId;
		}
		
		MergeIndexing mergeIndexing = getMergeIndexing(manager);
		for(int i=0;i<mergeIndexing.getDescriptorCount();i++)
		{
			MergeDescriptor descriptor = mergeIndexing.getDescriptorAt(i);
			HashMap logIdToSingle = descriptor.logIdToSingle;
			if(logIdToSingle!=null)
			{
			    // A new map is built rather than re-keying the old one while iterating its key
			    // set. Renamed entries get a new SingleLogDescriptor with the same index; the
			    // others are reused as they are.
			    HashMap newLogIdToSingle = new HashMap();
			    for(Iterator it = logIdToSingle.keySet().iterator();it.hasNext();)
			    {
			    	String logId = (String)it.next();
			    	MergeDescriptor.SingleLogDescriptor sing = (MergeDescriptor.SingleLogDescriptor)logIdToSingle.get(logId);
			    	String newLogId = (String)logIdsMap.get(logId);
			    	if(newLogId!=null) 
			    	{
			    		MergeDescriptor.SingleLogDescriptor newSing = descriptor.new SingleLogDescriptor(newLogId,sing.getIndex());
			    		newLogIdToSingle.put(newLogId,newSing);
			    	}
			    	else
			    	{
			    		newLogIdToSingle.put(logId,sing);
			    	}
			    }
			    descriptor.logIdToSingle = newLogIdToSingle;
			}
		}
		
		MergeCustomizationManager custMgr = (MergeCustomizationManager) manager.getCustomizationManager();
		HashMap logIdToColor = custMgr.getLogsColorMap();
		HashMap newLogIdToColor = new HashMap();
		// Each color keeps its value under the new id; e.g. {a: red} with map {a: b} becomes {b:
		// red}. If two old ids map to one new id, the one iterated last wins.
		for(Iterator it = logIdToColor.keySet().iterator();it.hasNext();)
		{
			String logId = (String)it.next();
			String color = (String)logIdToColor.get(logId);
			String newLogId = (String)logIdsMap.get(logId);
			if(newLogId!=null) 
			{
				newLogIdToColor.put(newLogId,color);
			}
			else 
		    {
			   newLogIdToColor.put(logId,color);
			}
		}
		custMgr.setLogsColorMap(newLogIdToColor);
	}
    
	 /**
     * Return ids and names of logs used by this log browsing manager
     * @param lbm
     * @throws Exception
     */
   
   public static HashMap getLogsNames(MergedLogBrowserManager lbm) throws Exception
   {
	   // Never returns null: a null manager or a null browser list gives an empty map, and null
	   // entries in the list are skipped.
	   HashMap logsMap = new HashMap();
       if(lbm!=null)
       {
	         LogBrowsingManager[] mergedLogs = lbm.getLogBrowsers();
	         if(mergedLogs!=null)
	         {
	            for(int i=0;i<mergedLogs.length;i++)
	            {
	              if(mergedLogs[i]!=null)
	              {
	                 logsMap.put(mergedLogs[i].getId(),mergedLogs[i].getName());
	              }
	            }
	         }
	         else
	         {
	            return logsMap;
	         } 
       }
       else
       {
          return logsMap;
       }

      return logsMap;
   }
   
   /**
    * Fill mods Map with ids and names of modules (and their parents) containing members with ids given in logs Map. 
    * @param modules
    * @param mods
    * @param logs
    */
   public static void getModulesFromLogs(Module[] modules,HashMap mods, HashMap logs)
   {
       // A null mods map means there is nothing to fill, so the modules are not walked.
       if(mods==null) return;
   
       for(int i=0;i<modules.length;i++)
       {
           getModulesFromLogs(modules[i],mods,logs);
       }
   }
   
   /**
    * Fill mods Map with id and name of module containing members with ids given in logs Map. 
    * @param mod
    * @param mods
    * @param logs
    */
   
   public static  void getModulesFromLogs(Module mod, HashMap mods, HashMap logs)
   {
       List mem  = mod.getModuleMembers();
       ModuleMember[] members = null;
       members = (ModuleMember[])mem.toArray(new ModuleMember[mem.size()]);
      
       Module current = null;
       for(int i=0;i<members.length;i++)
       {
           if(members[i].getId()==null) continue;
           // Members of type "Module" are resolved and searched recursively; any other member is
           // treated as a log and matched by id against logs.
           if(members[i].getType().equals("Module"))
           {
               try{
            	  current = SiteManagment.getInstance().getModuleFromId(members[i].getId());
               }
               catch(Exception e)
               {
              	  // A lookup failure stops the scan of this module, leaving in mods whatever was
              	  // found so far.
              	  return;
               }
               if(current==null) continue;
       
               getModulesFromLogs(current,mods,logs);
           }
           else
           {
               if(logs!=null&&logs.containsKey(members[i].getId()))
               {  
            	   // On a matching log the module and its ancestors are added; the scan of this
            	   // module goes on so that later sub-modules are still searched.
            	   mods.put(mod.getId(),mod.getName());
            	   try
            	   {
            		   Module parentModule = SiteManagment.getInstance().getParentModule(mod.getId());
		               
		               // The walk up stops at the root or at the first ancestor already in mods,
		               // so a chain shared by several modules is not walked twice.
		               while(parentModule!=null&&!mods.containsKey(parentModule.getId()))
		               {
		            	   mods.put(parentModule.getId(),parentModule.getName());
		            	   parentModule = SiteManagment.getInstance().getParentModule(parentModule.getId());
		               }
            	   }catch(Exception e)
            	   {
            		   return;
            	   }
	               continue;
               }
           }
       }
   }
   
    /**
     * Create a merge log browsing manager on the basis of logs with IDs given in Array logIds.
     * @param logIds
     * @param logname
     * @param desc
     * @param id
     * @return
     */
    
    public static MergedLogBrowserManager getMergeLogsFromLogs(String[] logIds, String logname, String desc, String id)
    {
        MergedLogBrowserBuilder builder = new MergedLogBrowserBuilder();
        // A null or empty name falls back to a default, while for the description only null is
        // replaced and an empty one is kept.
        if(logname==null||logname.length()==0)
        {
          logname = "Merge log"; 
        }
        builder.setName(logname);
        if(desc==null)
        {
          desc = "Merge log";
        }
        builder.setLogDescription(desc);
        builder.setTimeZoneId("default");
        builder.setLogsToMergeIds(logIds);
        try
        {
            builder.updateBuilder();
        }
        catch(Exception e)
        {
            log.error("Failed to update merge log",e);
            // Returns null when the builder cannot be updated, so callers must check the result.
            return null;
        }
        MergedLogBrowserManager mlbm = builder.getMergeLogBrowser();
        // The automatic record mask defines the merged columns; its descriptors are copied into a
        // new array set on the data source's indexing.
        BuildersColumnsInfo info = builder.initAutomaticMergeRecordMask();
        mlbm.setRecordMask(info.getRecordMask());
        MergeIndexing indexing = getMergeIndexing(mlbm); 
        
        int size = info.getMergeIndexing().getDescriptorCount();
        MergeDescriptor[] mds = new MergeDescriptor[size];
        for(int i=0;i<mds.length;i++)
        {
           mds[i] = info.getMergeIndexing().getDescriptorAt(i);
        }
        indexing.setDescriptors(mds);
        MergeCustomizationManager mcm = builder.initCustomizationManager(info.getRecordMask());
        mlbm.setCustomizationManager(mcm);
        
        DefaultColorConfig defc = Configuration.getInstance().getDefColorMgr();
        String[] mc = defc.getDefMergeBgColors();
        // Colors follow the manager's own order of log ids, not the order of the ids passed in.
        logIds = mlbm.getLogBrowsersIds();
        // Only the smaller of the color and log counts is colored; e.g. with 5 colors and 8 logs,
        // the last 3 logs get no default color.
        int number = (mc.length<=logIds.length)?mc.length:logIds.length; 
        for(int i=0;i<number;i++)
        {  
           mcm.setLogColor(logIds[i],mc[i]);
        }
        
        mlbm.updateLegend();
        
        String charset = mlbm.getLogBrowsersCharset();
        mlbm.setCharset(charset);
        
        mlbm.setID(id);
        
        mlbm.setTemporary(true);
        return mlbm;
    }
}
