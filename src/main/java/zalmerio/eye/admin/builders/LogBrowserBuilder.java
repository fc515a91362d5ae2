/*
 * Holds the LogBrowsingManager that a concrete builder fills in. The constructor gives every
 * builder a fresh, empty manager, and subclasses populate it in updateBuilder. saveLogBrowser
 * hands a manager to the site's admin instance to register it under a module. The remaining hooks
 * return neutral defaults that subclasses may override.
 */
package zalmerio.eye.admin.builders;

import org.apache.log4j.Logger;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.Module;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.common.JobStatus;

/**
 * Base of the log builders: a builder takes a log's settings, builds the LogBrowsingManager from
 * them in updateBuilder(), and can read the settings back from an existing manager. Builders are
 * made by LogBrowserBuilderFactory from a type key.
 */
public abstract class LogBrowserBuilder {

	protected static final Logger log = Logger.getLogger(LogBrowserBuilder.class);

	protected LogBrowsingManager logBrowser;

	public LogBrowserBuilder() {
		logBrowser = new LogBrowsingManager();
	}

	/**
	 * Builds the log from the builder's settings.
	 */
	public abstract void updateBuilder() throws ZalmerioBuilderException;

	/**
	 * Reads the builder's settings back from the current log; nothing by default.
	 */
	public void updateFromLogBrowserManager() {
	}

	public LogBrowsingManager getLogBrowserManager() {
		return logBrowser;
	}

	public void setLogBrowserManager(LogBrowsingManager logBrowser) {
		this.logBrowser = logBrowser;
	}

	/**
	 * Adds the log to the module; false for a null log or a failed save.
	 */
	public boolean saveLogBrowser(LogBrowsingManager lbm, Module module) throws Exception {
		// A null manager is refused before the site is touched.
		if (lbm == null) {
			return false;
		}
		try {
			SiteManagment.getAdminInstance().addLogBrowser(lbm, module);
			return true;
		} catch (Exception e) {
			log.error("Failed to save log " + lbm.getName(), e);
		}
		return false;
	}

	/**
	 * No job is tracked by default, so callers get null and must allow for it.
	 */
	public JobStatus getJobStatus() {
		return null;
	}

	public boolean isLogCanBeUsed() {
		return true;
	}

	public void doFinished() {
	}
}
