package zalmerio.eye.admin.helpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.log.external.IntervalDataSource;
import zalmerio.eye.data.log.external.PumperManager;
import zalmerio.eye.data.log.external.TimedPumperManager;
import zalmerio.eye.data.log.files.MultiFileLocationInfo;
import zalmerio.eye.data.source.DataSource;
import zalmerio.eye.data.util.FileFilterConfiguration;
import zalmerio.eye.data.util.LogFileFilter;
import zalmerio.eye.data.util.NameExpression;
import zalmerio.eye.data.xml.XMLElementDataSource;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.Media;
import zalmerio.eye.site.UserEnvironment;
import zalmerio.eye.site.UserHistory;
import zalmerio.eye.util.FileUtil;

/**
 * Static accessors that reach from a LogBrowsingManager to its IntervalDataSource and pumper. When
 * the log is not interval based, or the pumper is not timed, they return neutral defaults: null,
 * "", -1, false or an empty list.
 */
public class IntervalAdminHelper
{
	
	/**
	 * Key for temp dir in environment
	 */
	static public final String TEMP_DIRS = "TempDirs";

	protected static Logger log = Logger.getLogger(IntervalAdminHelper.class);

	/**
	 * Returns IntervalDataSource from the given LogBrowsingManager 
	 * @param manager
	 * @return
	 */
	public static final IntervalDataSource getIntervalDataSource(LogBrowsingManager manager)
	{
		// Only one level of XMLElementDataSource wrapping is unwrapped.
		DataSource ds = manager.getLinearDataBuilder().getDataSource();
		if (ds!=null && ds instanceof IntervalDataSource)
		{
			return (IntervalDataSource)ds;
		}
		else if (ds!=null && ds instanceof XMLElementDataSource)
		{
			DataSource dsx = ((XMLElementDataSource)ds).getDataSource();
			if (dsx!=null && dsx instanceof IntervalDataSource)
			{
				 return (IntervalDataSource)dsx;
			}
		}
		return null;
	}
	
	/**
	 * Returns log refresh interval in milliseconds or minutes
	 * @param manager
	 * @param transformToMinute
	 * @return
	 */
	public static long getIntervalRefresh(LogBrowsingManager manager, boolean transformToMinute)
	{
		IntervalDataSource ds = getIntervalDataSource(manager);
		if (ds!=null)
		{
			PumperManager pumper = ds.getPumperManager();
			if (pumper instanceof TimedPumperManager)
			{
				long result = ((TimedPumperManager)pumper).getInterval();
				// Minutes are truncated. For example, 90000 ms gives 1 and 30000 ms gives 0. Zero
				// or negative intervals are returned unconverted.
				if (result>0 && transformToMinute)
				{
					result = ((result/1000)/60);
				}
				return result;
			}
		}
		return -1;
	}
	
	/**
	 * Returns source location of interval data source
	 * @param manager
	 * @return
	 */
	public static String getSourceLocation(LogBrowsingManager manager)
	{
		IntervalDataSource ds = getIntervalDataSource(manager);
		if (ds!=null)
		{
			PumperManager pumper = ds.getPumperManager();
			if (pumper instanceof TimedPumperManager)
			{
				return ((TimedPumperManager)pumper).getSourceLocation();
			}
		}
		return "";
	}
	
	/**
	 * Returns source dir location list of interval data source
	 * @param manager
	 * @return
	 */
	public static ArrayList getSourceDirLocationList(LogBrowsingManager manager)
	{
		IntervalDataSource ds = getIntervalDataSource(manager);
		if (ds!=null)
		{
			PumperManager pumper = ds.getPumperManager();
			if (pumper instanceof TimedPumperManager)
			{
				// The pumper's list is returned as is. getNexprList returns a separate list
				// instead.
				return ((TimedPumperManager)pumper).getSourceDirLocationList();
			}
		}
		return new ArrayList();
	}
	
	/**
	 * Set source dir location list of interval data source
	 * @param manager
	 * @param directoryList
	 */
	public static void setSourceDirLocationList(LogBrowsingManager manager, ArrayList directoryList)
	{
		IntervalDataSource ds = getIntervalDataSource(manager);
		if (ds!=null)
		{
			PumperManager pumper = ds.getPumperManager();
			if (pumper instanceof TimedPumperManager)
			{
				((TimedPumperManager)pumper).setSourceDirLocationList(directoryList);
			}
		}
	}
	
	/**
	 * Returns a copy of the source dir location list
	 * @param manager
	 * @return
	 */
	public static ArrayList getNexprList(LogBrowsingManager manager)
	{
		// The copy is shallow, so the elements are shared with the pumper's list.
		ArrayList nexprList = new ArrayList(); 
		IntervalDataSource ds = getIntervalDataSource(manager);
		if (ds!=null)
		{
			PumperManager pumper = ds.getPumperManager();
			if (pumper instanceof TimedPumperManager)
			{				
				ArrayList locationList = ((TimedPumperManager)pumper).getSourceDirLocationList();	
				if(locationList == null || locationList.size() == 0)				
				{
					return nexprList;
				}
				for(int i=0; locationList!=null && i<locationList.size();i++)
				{
					nexprList.add(i,locationList.get(i));
				}				
				return nexprList;
			}
		}
		return nexprList;
	}
	
	/**
	 * Returns source dir location for interval data source
	 * @param manager
	 * @return
	 */
	public static String getSourceDirLocation(LogBrowsingManager manager)
	{
		IntervalDataSource ds = getIntervalDataSource(manager);
		if (ds!=null)
		{
			PumperManager pumper = ds.getPumperManager();
			if (pumper instanceof TimedPumperManager)
			{
				return ((TimedPumperManager)pumper).getSourceDirLocation();
			}
		}
		return "";
	}
	
	/**
	 * Set source dir location of interval data source
	 * @param manager
	 * @param directory
	 */
	public static void setSourceDirLocation(LogBrowsingManager manager, String directory)
	{
		IntervalDataSource ds = getIntervalDataSource(manager);
		if (ds!=null)
		{
			PumperManager pumper = ds.getPumperManager();
			if (pumper instanceof TimedPumperManager)
			{
				((TimedPumperManager)pumper).setSourceDirLocation(directory);
			}
		}
	}
	
	/**
	 * Returns account for this datasource
	 * @param manager
	 * @return
	 */
	public static Account getAccount(LogBrowsingManager manager)
	{
		IntervalDataSource ds = getIntervalDataSource(manager);
		if (ds!=null)
		{
			PumperManager pumper = ds.getPumperManager();
			// Unlike the location accessors, this works for any pumper type, not only timed ones.
			return pumper.getAccount();
		}
		return null;
	}
	
	/**
	 * Returns media for this datasource
	 * @param manager
	 * @return
	 */
	public static Media getMedia(LogBrowsingManager manager)
	{
		IntervalDataSource ds = getIntervalDataSource(manager);
		if (ds!=null)
		{
			PumperManager pumper = ds.getPumperManager();
			return pumper.getMedia();
		}
		return null;
	}
	
	/**
	 * Returns true if the given log uses an interval data source
	 * @param manager
	 * @return
	 */
	public static boolean isDownloadFiles(LogBrowsingManager manager)
	{
		IntervalDataSource ds = getIntervalDataSource(manager);
		if (ds!=null)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Returns true if auto update is set
	 * @param manager
	 * @return
	 */
	public static boolean isAutoUpdate(LogBrowsingManager manager)
	{
		IntervalDataSource ds = getIntervalDataSource(manager);
		if (ds!=null)
		{
			return ds.isAutoUpdate();
		}
		return false;
	}	
	
	/**
	 * Sets temp dir into environment according to logid.
	 * @param env
	 * @param logId
	 * @param tempDir
	 */
	public static void setTempDirInEnv(UserEnvironment env, String logId, String tempDir)
	{
		UserHistory hist = env.getHist();
		
		hist.setTempDirInEnv(logId, tempDir);		
	}
	
	
	/**
	 * Returns tempdir from environment
	 * @param env
	 * @param logId
	 * @return temp dir if any, or null
	 */
	public static String getTempDirFromEnv(UserEnvironment env, String logId)
	{
		UserHistory hist = env.getHist();
				
		return hist.getTempDirFromEnv(logId);
	}
	
	/**
	 * Returns interval log pumper status for given log
	 * @param manager
	 * @return
	 */
	public static String getStatus(LogBrowsingManager manager)
	{
		// Gives the first line of the pumper's status file. It returns null when there is no file,
		// the file is empty or reading fails.
		IntervalDataSource ds = getIntervalDataSource(manager);
		File statusFile = null;
		
		if (ds!=null)
		{
			PumperManager pumper = ds.getPumperManager();		
			if (pumper!=null)
			{
				statusFile = pumper.getStatusFile();

			}
		}
		
		String result = null;
		
		if (statusFile==null)
		{
			return result;
		}

		BufferedReader br = null;

		try
		{
			br = new BufferedReader(new InputStreamReader(new FileInputStream(statusFile)));
			result = br.readLine();
			
		}
		catch(Exception e)
		{
		}
		finally
		{
			try
			{
				// Any failure here is swallowed, including when the file was never opened.
				br.close();
			}
			catch(Exception e)
			{
				
			}	
		}
		return result;		
	}	
	
	/**
	 * Updates locations for the updated interval log browser
	 * @param oldLbm
	 * @param newLbm
	 */
	public static void updateLocationsChanges(LogBrowsingManager oldLbm, LogBrowsingManager newLbm)
	{
		if(oldLbm == null || newLbm == null)
		{
			return;
		}
		//Getting old arrayList
		ArrayList oldDirList = getSourceDirLocationList(oldLbm);
		ArrayList oldLocationList = LogAdminHelper.getLogLocations(oldLbm);		
		HashMap oldFullPaths = new HashMap();
		
		ArrayList newDirList = getSourceDirLocationList(newLbm);
		ArrayList newLocationList = LogAdminHelper.getLogLocations(newLbm);		
		HashMap newFullPaths = new HashMap();
		
		MultiFileLocationInfo locationInfo = null;
		List patternList = null;
		// Lists are paired by index, so a list is skipped entirely when the directory and location
		// counts differ.
		for(int i=0;oldDirList!=null && i<oldDirList.size() && (oldDirList.size() == oldLocationList.size());i++)
		{
			locationInfo = (MultiFileLocationInfo)oldLocationList.get(i);
			patternList = locationInfo.getNexpr().getPatternList();	
			String patternStr = "";
			for(int j=0; patternList !=null && j<patternList.size();j++)
			{
				patternStr += (String)patternList.get(j);
			}
			oldFullPaths.put((String)oldDirList.get(i)+patternStr, locationInfo.getNexpr().getDirectory());
		}
		
		for(int i=0;newDirList!=null && i<newDirList.size() && (newDirList.size() == newLocationList.size());i++)
		{
			locationInfo = (MultiFileLocationInfo)newLocationList.get(i);
			patternList = locationInfo.getNexpr().getPatternList();	
			String patternStr = "";
			for(int j=0; patternList !=null && j<patternList.size();j++)
			{
				patternStr += (String)patternList.get(j);
			}
			newFullPaths.put((String)newDirList.get(i) + patternStr, locationInfo.getNexpr().getDirectory());
		}
			
		
		
		//Checking the diffrences in changes 
		//if it is due to delete 			
		String newLocationDir="";
		String oldLocationDir ="";
		HashSet tempDirs = new HashSet();
		Iterator it = oldFullPaths.keySet().iterator();
		while(it.hasNext())
		{
			String oldPath = (String)it.next();
			if(!newFullPaths.containsKey(oldPath))
			{	
				String targetPathToDel =(String)oldFullPaths.get(oldPath);
				File f = new File(targetPathToDel);					
				if(f.exists())				
				{						
					try
					{
						// Deletion failures are ignored, and the remaining paths are still
						// processed.
						FileUtil.deleteFile(f);
					}
					catch(IOException e)
					{
					}
				}
			}
			else
			{
				String newTargetPath = (String)newFullPaths.get(oldPath);
				newLocationDir = "";
				String oldTargetPath =(String)oldFullPaths.get(oldPath);
				oldLocationDir = "";
				if(newTargetPath!=null && newTargetPath.length()>0)
				{	
					int indx= newTargetPath.lastIndexOf("/");
					if(indx!=-1)
					{
						newLocationDir = newTargetPath.substring(indx+1,newTargetPath.length());
					}				
				}
				
				if(oldTargetPath!=null && oldTargetPath.length()>0)
				{
					int indx= oldTargetPath.lastIndexOf("/");
					if(indx!=-1)
					{
						oldLocationDir = oldTargetPath.substring(indx+1,oldTargetPath.length());		
					}					
				}
				
				File f = new File(oldTargetPath);
				// Renames go through a temporary "_" prefix first. For example, ".../Location2"
				// becomes ".../_Location1", and the second pass turns it into ".../Location1".
				// This way a target can take a name another old target still holds.
				String tmpDir = "_";
				tmpDir = tmpDir.concat(newLocationDir);				
				oldTargetPath = oldTargetPath.substring(0, oldTargetPath.lastIndexOf("/")+1).concat(tmpDir);
				File newFile = new File(oldTargetPath);
				f.renameTo(newFile);					
				tempDirs.add(oldTargetPath);
			}
		}
		// This runs only after every rename above, so the temporary names never collide with names
		// still in use. Only paths containing "_Location" get the prefix removed.
		Iterator iter = tempDirs.iterator();
		while(iter.hasNext())
		{
			String path = (String)iter.next();
			File f = new File(path);
			if(f.exists())
			{
				path = path.replaceAll("_Location","Location");
				f.renameTo(new File(path));
			}
		}			
	}
	
	/**
	 * Sets a FileFilter in the pumper that accepts files modified since the given time.
	 * The size parameter is not used.
	 * @param ds
	 * @param lastModified
	 * @param size
	 */
	public static void setFileFilter(IntervalDataSource ds, long lastModified, long size)
	{
		if (ds!=null)
		{
			PumperManager pumper = ds.getPumperManager();	
			NameExpression nexp = new NameExpression();
			FileFilterConfiguration fileFilterConfiguration = new FileFilterConfiguration();				
			DateFilter dateFilter = new DateFilter();
								
			// lastModified is milliseconds since the epoch. Files older than this are filtered
			// out.
			dateFilter.setMinDate(new Date(lastModified));				
			
			fileFilterConfiguration.setDateFilter(dateFilter);
			
			// An empty NameExpression is passed, so only the date limits selection. Any filter
			// already set on the pumper is replaced.
			LogFileFilter logFileFilter = new LogFileFilter(nexp,fileFilterConfiguration);				

			pumper.setFileFilter(logFileFilter); 
		}		
	}
}
