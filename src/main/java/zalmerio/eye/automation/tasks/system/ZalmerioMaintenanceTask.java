/*
 * Periodic housekeeping task. On the master node it purges the configuration temp folders, deletes
 * old dashboard alerts and checks the license. On the first run only, and only if that node is the
 * master, it also initialises the default Windows syslog configuration. On every node it purges
 * site temp folders with shorter windows, deletes aged verifier property files and removes syslog
 * logs on Windows. It also prints executing jobs at info level, refreshes the dashboard cache and,
 * during a configured hour, revalidates the license and audits the result. Age checks compare file
 * modification times against the current time in milliseconds.
 */
package zalmerio.eye.automation.tasks.system;

import com.zalmerio.logcollection.collection.adapters.services.syslog.SyslogsManager;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashSet;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.alerts.LicenseAlert;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.reports.health.ui.DashboardAlertsManager;
import zalmerio.eye.reports.health.ui.DashboardDataManager;
import zalmerio.eye.scheduler.ZalmeRioScheduleFactory;
import zalmerio.eye.scheduler.XpoQuartzSchedMgr;
import zalmerio.eye.search.SearchHistoryManager;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.verifiers.VerifierManager;
import zalmerio.tools.ZalmerioSystemInfo;

public class ZalmerioMaintenanceTask extends XpoTask
{

	static Logger log = Logger.getLogger(ZalmerioMaintenanceTask.class);
	static Logger evtlog = Logger.getLogger("events");
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000, which fits in int arithmetic before widening to long.
	 */
	final static long DAY = (1000 * 60 * 60 * 24);
	final static long HOUR = (1000 * 60 * 60);
	/**
	 * This value is read once, when the class is loaded, and defaults to one day when the property
	 * is absent.
	 */
	public static final long VERIFIER_PROP_TIME_TO_KEEP = Configuration.getInstance().
			getPropertiesManager().getPropertyAsLong("verifiers.timeToKeepSentProps", DAY);

	
	public final static String TYPE_MAINTENANCE = "zalmerioMaintenance";

	static Class classType = null;

	/**
	 * The flag is static, so it is shared by every instance in this class loader, not kept per
	 * task.
	 */
	private static boolean firstTime = true;
	
	public ZalmerioMaintenanceTask()
	{
		super();
		setType(TYPE_MAINTENANCE);
	}

	public void setConfiguration(Element elem)
	{
		super.setConfiguration(elem);
	}

	public Element getConfiguration(Document doc)
	{
		Element elem = super.getConfiguration(doc);
		elem.setAttribute("classKey", getClass().getName());
		return elem;
	}

	public void execute()
	{
		// fTime keeps the value from before clearing, so only the first execution in this class's
		// lifetime sees true, whatever the node role.
		boolean fTime = firstTime;
		if(firstTime)
			firstTime = false;
		if(Configuration.getInstance().isMaster())
		{
			deleteTempFiles(Configuration.ZALMERIO_TEMP_PATH);
			deleteTempFiles(Configuration.ZALMERIO_TEMP_PATH+"unziped"+File.separator);
			if(fTime)
				updateWinSyslogDefaultRule();
			DashboardAlertsManager.getInstance().deleteOldAlerts();
			LicenseAlert.getInstance().checkLicense();
		}
		// 3000000 ms is 50 minutes for image and widget temp files; 300000 ms on the export folder
		// below is 5 minutes.
		deleteTempFiles(Configuration.ZALMERIO_SITE_ROOT+"temp/images", 3000000L);
		deleteTempFiles(Configuration.ZALMERIO_SITE_ROOT+"temp/" + "widgets", 3000000L);
		deleteTempFiles(Configuration.ZALMERIO_SITE_ROOT+"temp/reports/export",  300000L);
		deleteOldVerifierProps(VERIFIER_PROP_TIME_TO_KEEP);
		removeSyslogLogs();
		if (log.isInfoEnabled())
			printXpoJobInformation();
		DashboardDataManager.getInstance().checkForupdateCache();
		SearchHistoryManager.getInstance0();
		
		// HOUR_OF_DAY is 0 to 23 in the JVM's default zone, and the property defaults to 0, the
		// midnight hour. Every execution that falls within that hour revalidates, for example four
		// times if the task runs every 15 minutes.
		int hourOfDay = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		int licenseValidationHour = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("licenseValidationHour", 0);		
		if(hourOfDay == licenseValidationHour)
		{
			SiteManagment.getInstance().getZalmerioManagment().updateProperties();
			AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(),
					"CHANGE", "validate license", "CONFIGURATION", "validate license result is "+
							SiteManagment.getInstance().getZalmerioManagment().isLicenseValid());
		}
	}

	protected void deleteTempFiles(final String _dir)
	{
		deleteTempFiles(_dir,DAY);
	}
	
	/**
	 * There are three passes. First, data_ subdirectories are removed under deleteDataDirectory's
	 * own one-day rule, which ignores timeToKeep. Second, plain files older than timeToKeep are
	 * deleted. Third, entries under "patches" and "email" are cleared. Those two names are
	 * appended without a separator, so they are children of _dir only when _dir ends with one.
	 */
	protected void deleteTempFiles(final String _dir, final long timeToKeep)
	{
		String dir = _dir;
	
		File mdir = new File(dir);
		File[] files = mdir.listFiles( new FileFilter(){
		    public boolean accept(File file) {
		      if (file.isDirectory() && file.getName().startsWith("data_"))
		        return true;
		      return false;
		    }
		  } );
		
		// listFiles returns null when the path is not a readable directory, and then this pass is
		// skipped.
		if(files != null)
		{
			for(int i=0;i<files.length;i++)
			{
				deleteDataDirectory(files[i]);
			}
		}
		
		final long now = System.currentTimeMillis();
		File[] filesToDelete = mdir.listFiles( new FileFilter(){
		    public boolean accept(File file) {
		      	// The age check is strict: a file exactly timeToKeep old stays.
		      	if (file.isFile() && now - file.lastModified() > timeToKeep )
		        	return true;
		      	return false;
		    }
		  } );
		  
		if (filesToDelete != null)
		{
			for(int i=0;i<filesToDelete.length;i++)
			{
				// A failed delete is only logged, and the remaining files are still tried.
				if(!filesToDelete[i].delete())
				{
					log.error("Failed to delete file "+filesToDelete[i]);
				}				
			}		
		}
		HashSet set = new HashSet();
		// Entries named "backup" inside patches are never removed by age.
		set.add("backup");
		deleteUnusedDirectories(new File(dir + "patches"), timeToKeep,set);
		deleteUnusedDirectories(new File(dir + "email"), timeToKeep);
	}
	
	private void deleteUnusedDirectories(File dir, long period)
	{
		deleteUnusedDirectories(dir, period,null);
	}
	
	/**
	 * The period applies to each direct entry's own modification time, file or directory. An
	 * IOException from FileUtil.deleteFile is swallowed, so one entry that cannot be deleted does
	 * not stop the rest.
	 */
	private void deleteUnusedDirectories(File dir, long period, final HashSet ignoreFiles)
	{
		final long now = System.currentTimeMillis();
		File[] filesToDelete = dir.listFiles(new FileFilter() {
			
			@Override
			public boolean accept(File file) {
				// A null ignore set means no entry is exempt.
				if(ignoreFiles!=null && ignoreFiles.contains(file.getName()) )
					return false;
				if ( now - file.lastModified() > period)
					return true;
				return false;
			}
		});
		if (filesToDelete != null)
		{
			for(int i=0;i<filesToDelete.length;i++)
			{				
				try
				{
					FileUtil.deleteFile(filesToDelete[i]);
				}
				catch (IOException e)
				{
				}
			}
		}
	}
	
	/**
	 * Two conditions must both hold for deletion: the directory itself is older than a day, and
	 * isDirectoryNeedsToDelete finds nothing in it modified within a day.
	 */
	private void deleteDataDirectory(File dir)
	{
		final long now = System.currentTimeMillis();
		if(now - dir.lastModified() <=  DAY)
			return ;

		File[] files = dir.listFiles();
		// A directory whose listing fails is kept here, although the recursive check treats an
		// unreadable directory as deletable.
		if(files == null)
			return ;
		boolean needsDelete = isDirectoryNeedsToDelete(now, dir);
		if(needsDelete)
		{
			try
			{
				FileUtil.deleteFile(dir);
			}
			catch (IOException e)
			{
			}			
		}
	
	}
	
	/**
	 * The check recurses and returns false as soon as any entry at any depth was modified within
	 * DAY. A subdirectory is checked both for its contents and for its own time. Example: data_x
	 * last changed two days ago, holding a file changed three hours ago, gives false and is kept.
	 */
	protected boolean isDirectoryNeedsToDelete(final long now, File dir)
	{
		File[] files = dir.listFiles();
		if(files == null)
			return true;		
		for(int i=0;i<files.length;i++)
		{
			if(files[i].isDirectory())
			{
				if(!isDirectoryNeedsToDelete(now, files[i]))
					return false;
			}
			if(now - files[i].lastModified() <=  DAY)
				return false;
		}
		return true;
		
	}

	/**
	 * Every subfolder of the verifiers temp directory is scanned for a props folder, and files
	 * older than timeToKeep are deleted from it. An audit entry is written whenever that listing
	 * succeeds, even when it found nothing to delete.
	 */
	private void deleteOldVerifierProps(final long timeToKeep)
	{
		File tmpVerifierDir = new File(VerifierManager.VERIFIERS_TEMP_DIR);
		File[] dirs = tmpVerifierDir.listFiles();
		if (dirs == null || dirs.length == 0)
			return;
		File propsDir = null;
		final long now = System.currentTimeMillis();
		for (int i = 0; i < dirs.length; i++)
		{
			// Each folder has its own try, so an error in one is logged and the others are still
			// processed.
			try
			{

				if (dirs[i].isDirectory())
				{
					propsDir = new File(dirs[i], "props");
					if (propsDir.exists()) {
						File[] filesToDelete = propsDir
								.listFiles(new FileFilter() {
									public boolean accept(File file) {
										if (file.isFile() && now - file.lastModified() > timeToKeep)
											return true;
										return false;
									}
								});
						if (filesToDelete != null) {
							for (int j = 0; j < filesToDelete.length; j++) {
								if (!filesToDelete[j].delete()) {
									log.error("failed to remove verifier properties "
											+ dirs[i].getName());
								}
								
							}
							AuditManager.getInstance()
							.write(AuditConstants.BASIC_AUDIT_LEVEL,
									SystemUserConext
											.getSystemUserContext(),
									"CHANGE",
									"execute task",
									"TASKS",
									"maintenance - removed monitor properties for " + dirs[i].getName());

						}
					}
				}
			} catch (Exception e) {
				log.error("failed to remove verifier properties "
						+ dirs[i].getName(), e);
			}
		}
	}
	
	protected void printXpoJobInformation()
	{
		// The cast requires the scheduling manager to be an XpoQuartzSchedMgr; any other type
		// throws ClassCastException here.
		XpoQuartzSchedMgr schedMgr = (XpoQuartzSchedMgr)ZalmeRioScheduleFactory.getSchdulingManager();
		schedMgr.printCurrentlyExecutingJobs();
	}
	
	protected void updateWinSyslogDefaultRule()
	{
		// The default syslog configuration is initialised only on Windows; on other systems this
		// method does nothing.
		if(ZalmerioSystemInfo.isWindows())
		{
			SyslogsManager.getInstance().initDefaultWindowsSyslogConfiguration();
		}
	}
	
	protected void removeSyslogLogs()
	{
		// As with the default rule, syslog logs are removed only on Windows.
		if(ZalmerioSystemInfo.isWindows())
		{
			SyslogsManager.getInstance().removeSyslogsLogs();
		}		
	}
}
