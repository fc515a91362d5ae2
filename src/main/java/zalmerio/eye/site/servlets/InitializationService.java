/*
 * Prepares the site on startup and stops background services on shutdown. On init it checks
 * whether the configured site root's temp folder accepts a new file. If the root is missing or
 * that folder is not writable, it moves the site root to the container's temp directory and copies
 * static assets there from the deployed war. It then restarts site management and runs the
 * first-time actions. On destroy it stops Quartz schedulers and the jobs manager, reports the
 * shutdown to site management and flags the remaining workers to stop.
 */
package zalmerio.eye.site.servlets;

import java.io.File;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Collection;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import org.apache.log4j.Logger;
import org.quartz.Scheduler;
import org.quartz.impl.StdSchedulerFactory;

import zalmerio.config.Configuration;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.jobs.ZalmeRioJobsManager;
import zalmerio.eye.media.auth.win.WinAuthenticationMedia;
import zalmerio.eye.media.telsh.TelShMediaPoolManager;
import zalmerio.eye.site.FirstTimeActionsManager;
import zalmerio.eye.system.ZalmeRioClusterFileUpdaterTask;
import zalmerio.eye.system.ZalmeRioSystemActivityDumper;

public class InitializationService extends HttpServlet {
	protected Logger log = Logger.getLogger(InitializationService.class);

	/**
	 * Gives access to site management.
	 */
	private SiteManagment mgmt;

	private static final long serialVersionUID = -8775303148306837124L;

	/**
	 * Falls back to the container temp directory as site root when the site root
	 * is missing or its temp folder is not writable, then runs first-time actions.
	 */
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
	    // Writability is tested by creating and deleting a throwaway file, and any exception,
	    // including a missing folder, marks the temp folder unusable.
	    File temp = new File(Configuration.ZALMERIO_SITE_ROOT, "temp");
	    boolean canWriteTemp = true;
	    try {
			File f = File.createTempFile("write", ".test", temp);
			try {
				f.delete();
			} catch (Exception e) {
			}
	    }
		catch (Exception e) {
			canWriteTemp = false;
		}
		if (!(new File(Configuration.ZALMERIO_SITE_ROOT)).exists() ||
				!canWriteTemp) {
			// This standard servlet context attribute holds the container's private temp
			// directory; if it is absent or missing on disk the configured root stays unchanged.
			File tmpDir = (File)config.getServletContext().getAttribute("javax.servlet.context.tempdir");
			if (tmpDir != null && tmpDir.exists()) {
				// The root is stored with a trailing slash, e.g. /tmp/ctx becomes /tmp/ctx/.
				Configuration.ZALMERIO_SITE_ROOT = tmpDir.getAbsolutePath() + "/";
				File tDir = new File(tmpDir, "temp/images");
				if (!tDir.exists()) {
					tDir.mkdirs();
				}
				extractImages(tmpDir);
			}
		}
		this.mgmt = SiteManagment.getInstance();
		mgmt.startAgain();
		
		FirstTimeActionsManager firstTimeActionsManager = FirstTimeActionsManager.getInstance();
		firstTimeActionsManager.init();
	}
	
	/**
	 * Locates the war through the class path URL of license.lic and copies the image and css
	 * folders out of it. It returns early when the resource is missing, when its path has no
	 * classes segment, or when the part before classes is an existing directory, meaning the
	 * application runs unpacked.
	 */
	protected void extractImages(File siteRootFile) {
		File imagesDir = siteRootFile;
		if (!imagesDir.exists()) return;
		URL url = Configuration.class.getClassLoader().getResource("license.lic");
		String path = null;
		
		if (url != null) {
			try {
				// Decoding turns escapes such as %20 back into real characters so the path can be
				// used as a file path; on failure the raw path is kept.
				path = URLDecoder.decode(url.getPath(), "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
				path = url.getPath();
			}
			int index = path == null ? -1 : path.indexOf("classes");
			if (index > -1) {
				path = path.substring(0, index);
				File f = new File(path);
				if (f.exists() && f.isDirectory()) {
					return;
				}
			} else {
				return;
			}
			
			int index1 = path.indexOf(".war");
			if (index1 >= 0) {
				
				// Adding 4, the length of .war, keeps the extension: /srv/app.war!/WEB-INF/ yields
				// /srv/app.war.
				File warFile = new File(path.substring(0, index1 + 4));
				if (warFile.exists()) {
					try {
						Configuration.extractWarToLocation(
								imagesDir, 
								warFile, 
								new String[] {"images", "logic/images", "css", "logic/css"}, 
								null
						);
					} catch (Exception e) {
						log.error("Failed to extract images from war", e);
					}
				}
			}
			
		}
	}
	
	public void destroy() {
		try {
		    // Only schedulers whose names start with xplg, ignoring case, are shut down here; an
		    // exception in this block is printed and skips the rest of it, but not the cleanup
		    // below.
		    Collection col = new StdSchedulerFactory().getAllSchedulers();
		    Scheduler[] scheds = (Scheduler[])col.toArray(new Scheduler[col.size()]);
			for (int i=0; i < scheds.length; i++) {
				Scheduler scheduler = scheds[i];
				if (scheduler != null) {
					String instanceName = scheduler.getSchedulerName();
					if (instanceName != null && instanceName.toLowerCase().startsWith("xplg")) {
						if (scheduler != null && !scheduler.isShutdown()) {
							scheduler.shutdown();
						}
						
					}
				}
			}
		    
		    if (StdSchedulerFactory.getDefaultScheduler() != null && !StdSchedulerFactory.getDefaultScheduler().isShutdown()) {
		    	StdSchedulerFactory.getDefaultScheduler().shutdown();
		    }
		    
		    
		    ZalmeRioJobsManager.getInstance().dispose();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
		// The remaining workers are only flagged to stop, and this method does not wait for them
		// to end.
		mgmt.fireApplicationShutdown();
		
		if (WinAuthenticationMedia.cleanerThread != null) {
			WinAuthenticationMedia.cleanerThread.setStopped(true);
		}
		
		TelShMediaPoolManager.destroy();
		ZalmeRioSystemActivityDumper dumper = SiteManagment.getInstance().getSystemActivityDumper();
		
		if (dumper != null) {
			dumper.setCancel(true);
		}
		
		ZalmeRioClusterFileUpdaterTask clusterFileUpdaterTask = SiteManagment.getInstance().getClusterFileUpdaterTask();
		if (clusterFileUpdaterTask != null) {
			clusterFileUpdaterTask.setCancel(true);
		}
		super.destroy();
	}
	
	
	private void shutdownScheduler(String schedulerId) {
    	Properties prop = new Properties();
    	prop.put("org.quartz.scheduler.instanceName", schedulerId);
    	prop.put("org.quartz.scheduler.instanceId", schedulerId);
    	prop.put("org.quartz.threadPool.class", "org.quartz.simpl.SimpleThreadPool");
		try {
			StdSchedulerFactory schedFact = new StdSchedulerFactory(prop);
			Scheduler scheduler = schedFact.getScheduler();
			if (scheduler != null && !scheduler.isShutdown()) {
				scheduler.getTriggerGroupNames();
				scheduler.shutdown();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}


}
