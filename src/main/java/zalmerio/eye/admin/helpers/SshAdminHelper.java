/*
 * Static helpers that find the SSH multi-file data source behind a log browsing manager and read
 * its account, plus storage of a temp directory per log id in the user's history. getSshDataSource
 * looks at the manager's own data source first, then one level inside an XML element wrapper, and
 * returns null if neither is an SSH source; getAccount builds on it and passes that null on. The
 * temp-dir methods hand off to the UserHistory taken from the given environment.
 */
package zalmerio.eye.admin.helpers;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.data.log.files.SshMediaMultiFilesDataSource;
import zalmerio.eye.data.source.DataSource;
import zalmerio.eye.data.xml.XMLElementDataSource;
import zalmerio.eye.media.Account;
import zalmerio.eye.site.UserEnvironment;
import zalmerio.eye.site.UserHistory;

public class SshAdminHelper 
{
   
   public static final String TEMP_DIRS = "TempDirs";
   
   
   /**
    * Return SshDatasours from given log browsing manager if possible.
    * @param manager
    * @return
    */
   
   public static final SshMediaMultiFilesDataSource getSshDataSource(LogBrowsingManager manager)
   {
	   // The manager must be non-null, since its data builder is read before any check.
	   DataSource ds = manager.getLinearDataBuilder().getDataSource();
	   if(ds!=null&&(ds instanceof SshMediaMultiFilesDataSource))
	   {
		   return (SshMediaMultiFilesDataSource)ds;
	   }
	   else if(ds!=null&&(ds instanceof XMLElementDataSource))
	   {
		   // Only one level of wrapping is opened, so an XML wrapper around another wrapper yields
		   // null.
		   DataSource dsx = ((XMLElementDataSource)ds).getDataSource();
		   if(dsx!=null&&(dsx instanceof SshMediaMultiFilesDataSource))
		   {
			   return (SshMediaMultiFilesDataSource)dsx;
		   }
	   }
	   return null;
   }
   
   
   /**
    * Refresh interval is not available; always returns -1.
    * @param manager
    * @return
    */
   public static long getIntervalRefresh(LogBrowsingManager manager, boolean transformToMinute)
   {
	   return -1;
   }
   
   /**
    * Return account of given browsing manger if possible
    * @param manager
    * @return
    */
   
   public static Account getAccount(LogBrowsingManager manager)
   {
	   SshMediaMultiFilesDataSource ds = getSshDataSource(manager);
	   if(ds!=null)
	   {
		   return ds.getAccount();
	   }
	   return null;
   }   
   
   
   /**
    * The env must be non-null; the value is keyed by logId in its history and read back by
    * getTempDirFromEnv with the same id.
    */
   public static void setTempDirInEnv(UserEnvironment env, String logId, String tempDir)
   {
	  UserHistory hist = env.getHist();
	  hist.setTempDirInEnv(logId, tempDir);
   }
   public static String getTempDirFromEnv(UserEnvironment env, String logId)
   {
	   UserHistory hist = env.getHist();
	   return hist.getTempDirFromEnv(logId);
   }
   
}
