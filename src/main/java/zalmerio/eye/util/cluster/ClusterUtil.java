/*
 * Records cluster activities on disk as empty marker files, with one folder per activity type
 * under the cluster activity path and one file per id inside it. Saving creates the folder and
 * file when they are absent, listing returns the file names in a type's folder, and removing
 * deletes one marker. The file system is the only state the three methods share, so they agree
 * only through this path layout.
 */
package zalmerio.eye.util.cluster;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;

public class ClusterUtil
{    
    public static final Logger log = Logger.getLogger(ClusterUtil.class);
    
    public static final String CLUSTER_CONF_PATH = Configuration.ZALMERIO_ROOT_PATH + "conf/general/cluster/"; 
    /**
     * Markers live at CLUSTER_ACTIVITY_PATH + type + "/" + id; for example, type "sync" and id
     * "42" give the file activity/sync/42 under the cluster conf path.
     */
    public static final String CLUSTER_ACTIVITY_PATH = CLUSTER_CONF_PATH + "activity/"; 
    
    public static void saveClsuterActivity(String type, String id)
    {
        File acivityFolder = new File(CLUSTER_ACTIVITY_PATH, type);
        // The folder is created only when it is missing; a failed mkdirs is logged, and the method
        // still goes on to the file step.
        if(!acivityFolder.exists() && !acivityFolder.mkdirs())
        {
            log.error("Failed to save cluster activity, type="+type+", id="+id);
        }
        
        File activityFile = new File(acivityFolder, id);
        // An existing marker is left untouched, so saving the same id twice still leaves one file.
        if(!activityFile.exists())
        {
            try
            {
                activityFile.createNewFile();    
            } 
            catch (IOException e)
            {
                log.error("Failed to save cluster activity, type="+type+", id="+id, e);
            }
        }
    }
    
    public static String[] getClusterActivities(String type)
    {
    	List clusterActivities = new ArrayList();
    	File acivityFolder = new File(CLUSTER_ACTIVITY_PATH, type);
        // A missing type folder yields an empty array, not null.
        if(acivityFolder.exists())
        {
        	File[] activities = acivityFolder.listFiles();
        	for (int i = 0; i < activities.length; i++)
			{
        		clusterActivities.add(activities[i].getName());
			}
        }
        
        // Names come back in whatever order listFiles returns them, with no sorting.
        return (String[])clusterActivities.toArray(new String[clusterActivities.size()]);
    }
    
    public static void removeClusterActivity(String type, String id)
    {
        File acivityFolder = new File(CLUSTER_ACTIVITY_PATH, type);
        if(acivityFolder.exists())
        {
	        File activityFile = new File(acivityFolder, id);
	        // A missing file is not treated as an error; only a failed delete of an existing file
	        // is logged.
	        if(activityFile.exists() && !activityFile.delete())
	        {
	            log.error("Failed to remove cluster activity, type="+type+", id="+id);
	        }
        }
    }
}
