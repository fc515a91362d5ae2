/*
 * Runs one-time setup on a background thread. init starts a single thread, which proceeds only for
 * a valid demo license when no indicator file exists under conf/general. The indicator file is
 * written first, then local applications are detected and those without metadata are selected.
 * Configuration and a system-health dashboard over recent days are created next, while index and
 * report creation are started on a further thread. Progress goes to the audit log and to a shared
 * status object that the getters read for display.
 */
package zalmerio.eye.site;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.wizards.common.WizardInfo;
import zalmerio.eye.admin.wizards.common.WizardManager;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.common.Status;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.security.ZalmerioLicenseManager;
import zalmerio.eye.site.startup.StartupApplication;
import zalmerio.eye.site.startup.StartupViewHelper;
import zalmerio.eye.site.startup.StartupViewHelperStatus;
import zalmerio.eye.system.ZalmeRioSystemMnager;
import zalmerio.eye.util.CPULimitation;

/**
 * Class handles first time actions (detection)
 */
public class FirstTimeActionsManager implements Runnable {
	
	/**
	 * A value of zero or less turns useCpuLimit off.
	 */
	private final double CPU_LIMIT = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("firstTimeActions.cpuLimit", 30);

	/**
	 * This and the next two limits are passed to the helper only when positive; otherwise the
	 * helper keeps its own setting.
	 */
	private final double DASHBOARD_CPU_LIMIT = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("firstTimeActions.dashboard.cpuLimit", 80);
	
	private final double INDEX_CPU_LIMIT = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("firstTimeActions.index.cpuLimit", 75);
	
	private final double REPORTS_CPU_LIMIT = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("firstTimeActions.reports.cpuLimit", 20);
	
	private final String FIRST_TIME_ACTIONS_INDICATOR_FILE = "firstTimeActions.log";
	
	/**
	 * Stored negated so it can be added to a calendar directly: the default 30 becomes -30,
	 * placing the dashboard start 30 days back.
	 */
	private final int DEFAULT_DASHBOARD_DAYS = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("wizard.defaultDashboardDays", 30) * -1;
	
	private static FirstTimeActionsManager current = new FirstTimeActionsManager();
	
	private static Logger log = Logger.getLogger(FirstTimeActionsManager.class);
	
	/**
	 * Guards init so that at most one background thread is ever started.
	 */
	private boolean started = false;
	
	/**
	 * True only while executeFirstTimeActions is working; it stays false when the checks skip the
	 * actions.
	 */
	private boolean running = false;
	
	/**
	 * Shared with the StartupViewHelper, which updates it while the getters below read it.
	 */
	private StartupViewHelperStatus status = new StartupViewHelperStatus();
	
	private String firstTimeActionsIndicatorFilePath = Configuration.ZALMERIO_ROOT_PATH + "conf/general";
	
	private File firstTimeActionsIndicatorFile = new File(firstTimeActionsIndicatorFilePath, FIRST_TIME_ACTIONS_INDICATOR_FILE);
	
	private boolean useCpuLimit = (CPU_LIMIT > 0);
	private CPULimitation cpuLimit;

	private FirstTimeActionsManager() {
		
	}

	/**
	 * Return the current instance of the first time actions manager
	 * 
	 * @return 
	 */
	public synchronized static FirstTimeActionsManager getInstance() {
		return current;
	}
	
	/**
	 * Initialize the FirstTimeAction manager. If in demo and indicator file does not exist,
	 * then execute the first time actions; if not then do nothing.
	 */
	public synchronized void init() {
		// Later calls do nothing, even after the thread has finished.
		if(!started) {
			started = true;
			Thread t = new Thread(this);
			t.start();
		}
	}
	
	/**
	 * Override of Runnable, executed by the background thread for the manager
	 */
	public void run() {
		if(shouldExecuteFirstTimeActions()) {
			running = true;
			executeFirstTimeActions();
		}
	}
	
	/**
	 * Check if first time action should be executed
	 * @return
	 */
	private boolean shouldExecuteFirstTimeActions() {
		boolean shouldExecuteFirstTimeActions = false;
		boolean isDemo = ZalmerioLicenseManager.getInstance().isDemo();
		
		// All three must hold: demo license, no indicator file yet, and a valid license.
		if(isDemo && !firstTimeActionsIndicatorFile.exists() && SiteManagment.getInstance().getZalmerioManagment().isLicenseValid()) {
			shouldExecuteFirstTimeActions = true;
		}
		return shouldExecuteFirstTimeActions;
	}
	
	/**
	 * Actual invoker of the first time actions. It executes all first time
	 * actions as well as write a first time indicator file.
	 * It also writes progress entries into the audit log.
	 */
	private void executeFirstTimeActions() {
		// Errors are logged rather than thrown, so the start and finish audit entries are written
		// either way.
		AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, null, "WIZARDS", "first time execution", 
				"WIZARDS", "Started executing first time actions");
		try {
			// Create the first time indicator file
			writeFirstTimeActionsIndicatorFile();
			AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, null, "WIZARDS", "first time execution", 
					"WIZARDS", "Wrote first time actions indicator file");
			
			// Execute automatic wizard
			executeAutomaticDetectionWizard();
			AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, null, "WIZARDS", "first time execution", 
					"WIZARDS", "Executed local applications detection and generation");
		} catch (Exception e) {
			log.error("An error occured while executing first time actions", e);
		} 
		finally {
			// Cleared as soon as this method's steps end, while index and report creation may
			// still be running on their own thread.
			running = false;
		}
		AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, null, "WIZARDS", "first time execution", 
				"WIZARDS", "Finished executing first time actions");
	}
	
	/**
	 * Write the first time indicator file.
	 * @throws IOException 
	 */
	private void writeFirstTimeActionsIndicatorFile() throws IOException {
		// Only the file's existence is checked later; its text is informational.
		FileOutputStream fos = new FileOutputStream(firstTimeActionsIndicatorFile);
		fos.write("First time actions executed".getBytes());
	}
	
	/**
	 * Automatically execute the automatic detection wizard...
	 * 
	 * @throws Exception
	 */
	private void executeAutomaticDetectionWizard() throws Exception {
		SiteManagment mgmt = SiteManagment.getInstance();
	    WizardManager wmg = mgmt.getWizardManager(null);
	    WizardInfo[] wizards = wmg.getStartupWizards(null);
	    final StartupViewHelper helper = new StartupViewHelper(null);
	    helper.setStartupViewHelperStatus(status);
	    
	    if (DASHBOARD_CPU_LIMIT > 0) {
	    	helper.setDashboardCpuLimit(DASHBOARD_CPU_LIMIT);
	    }
	    
	    if (INDEX_CPU_LIMIT > 0) {
	    	helper.setIndexCpuLimit(INDEX_CPU_LIMIT);
	    }
	    
	    if (REPORTS_CPU_LIMIT > 0) {
	    	helper.setReportsCpuLimit(REPORTS_CPU_LIMIT);
	    }
	    
	    helper.detectLocalApps(null, wizards);
	    ArrayList apps = helper.getLocalApps();
	    int numberOfSelectedLocalApps = 0;
	    StartupApplication app = null;
	    StringBuffer appNames = new StringBuffer();
	    // Apps that already have metadata are deselected; the selected ones are counted and their
	    // names joined, e.g. "A, B".
	    for(int i = 0; i < apps.size(); i++) {
	    	app = (StartupApplication)apps.get(i);
	    	if (!helper.isAppMetaDataExists(app, null)) {
	    		app.setSelected(true);
			    numberOfSelectedLocalApps++;
	    		if (appNames.length() > 0) {
					appNames.append(", ");
				}
	    		appNames.append(app.getName());
		    } else {
		    	app.setSelected(false);
		    }
		    
		}
	    helper.setNumberOfSelectedLocalApps(numberOfSelectedLocalApps);
	    helper.createConf(null);
	    // Each system message is added only when at least one app was selected.
	    if (appNames.length() > 0) {
	    	ZalmeRioSystemMnager.getInstance().getSystemMessages().addSystemMessage(
	    			ZalmeRioSystemMnager.getInstance().getConfig().getSystemMessage("appDetected", 
	    			new String[] {"APPS_NAME"}, new String[] {appNames.toString()}, null));
	    }
	    
	    FilterCollection col = new FilterCollection();
		col.setId("dashboardTimeFilterFc");
		col.setName("Date Filter");
		DateFilter dateFilter = new DateFilter();
	    // The filter spans from now minus the configured days up to now; with the default, the
	    // minimum date is 30 days before the maximum.
	    Calendar calendar = Calendar.getInstance();
        dateFilter.setMaxDate(calendar.getTime());
        calendar.add(Calendar.DAY_OF_MONTH, DEFAULT_DASHBOARD_DAYS); 
        dateFilter.setMinDate(calendar.getTime());
        col.addFilter(dateFilter);
		helper.setFilterCollection(col);
	    
	    helper.createSystemHealth(null);
	    if (appNames.length() > 0) {
	    	ZalmeRioSystemMnager.getInstance().getSystemMessages().addSystemMessage(
	    			ZalmeRioSystemMnager.getInstance().getConfig().getSystemMessage("dashboardReady", 
	    					new String[]{"APPS_NAME"}, new String[] {appNames.toString()}, null));
	    }
	    
	    // Index creation runs before report creation on this thread, and the method returns
	    // without waiting, so the reportsAvailable message is added right after the thread starts.
	    Thread thread = new Thread() {
			public void run() {
				helper.createIndex(null, true);
				helper.createReports(null, true);
			}
		};
		thread.start();
			
		if (appNames.length() > 0) {
			ZalmeRioSystemMnager.getInstance().getSystemMessages().addSystemMessage(ZalmeRioSystemMnager.getInstance().getConfig().
					getSystemMessage("reportsAvailable", new String[]{"APPS_NAME"}, new String[] {appNames.toString()}, null));
		}
	}
	
	/**
	 * Return true if the background job detection thread is still running.
	 * @return
	 */
	public boolean isRunning() {
		return this.running;
	}
	
	/**
	 * Return an array of all executed job statuses.
	 * @return
	 */
	public String[] getAllStatuses() {
		return status.getAllStatus();
	}
	
	/**
	 * Returns null unless the current status is a JobStatus.
	 */
	public String getStatusPercent() {
		String result = null;
		Status currentStatus = status.getCurrentStatusObject();
		
		if (currentStatus instanceof JobStatus) {
			JobStatus jobStat = (JobStatus) currentStatus;
			result = String.valueOf(jobStat.getPrecentPosition());
		}
		return result;
	}
	
	/**
	 * Returns null when no status has been recorded yet.
	 */
	public String getCurrentStatus() {
		String result = null;
		
		Status currentStatus = status.getCurrentStatusObject();
		
		if (currentStatus != null) {
			result = currentStatus.getCurrentStatus();
		}
		return result;
	}
}
