/*
 * Propagates configuration changes to the subsystems that cache them. Nothing happens within ten
 * seconds of the configuration start time. After that, the task first checks for a master-node
 * change. On a change it raises an emailed alert, writes an audit entry, reinitialises the
 * schedulers and log collection, and may run upgrade actions; without one it only checks the
 * scheduler files. Cluster-only managers and general managers are then told to check for updates.
 * A single catch covers the whole sequence, so an exception at any step skips the remaining steps
 * until the next run.
 */
package zalmerio.eye.automation.tasks.system;

import com.zalmerio.logcollection.LogCollectionManager;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.ModuleMemberChecker;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.global.custom.GlobalCustomization;
import zalmerio.eye.admin.global.filters.GlobalFilters;
import zalmerio.eye.admin.upgrade.UpgradeActions;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.automation.tasks.XpoTaskManager;
import zalmerio.eye.computation.conf.ComputationConfiguration;
import zalmerio.eye.data.index.SearchEngineManager;
import zalmerio.eye.data.util.functions.ZalmeRioFunctionManager;
import zalmerio.eye.issuetracking.IssueTrackingManager;
import zalmerio.eye.jaas.base.ZalmerioRealm;
import zalmerio.eye.reports.ReportsManager;
import zalmerio.eye.reports.health.ui.DashboardDataManager;
import zalmerio.eye.scheduler.SchedulingMgr;
import zalmerio.eye.scheduler.ZalmeRioScheduleFactory;
import zalmerio.eye.search.SearchHistoryManager;
import zalmerio.eye.security.ZalmerioSecurityManager;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.site.TelShActivityManager;
import zalmerio.eye.site.widgets.ZalmeRioWidgetsConfiguration;
import zalmerio.eye.site.widgets.ZalmeRioWidgetsManager;
import zalmerio.eye.system.SystemAlert;
import zalmerio.eye.system.SystemAlertsManager;
import zalmerio.eye.util.hosts.HostsManager;
import zalmerio.eye.verifiers.VerifierManager;

public class ZalmeRioConfigurationChanged extends XpoTask {

	static Logger log = Logger.getLogger(ZalmeRioConfigurationChanged.class);

	static Class classType = null;

	public ZalmeRioConfigurationChanged() {
		super();
	}

	public void execute() {
		try {
			// The window is 10000 ms; with a start time of T, a run at T + 5000 returns at once
			// and a run at T + 12000 proceeds.
			if (System.currentTimeMillis() - Configuration.getInstance().getStartedTime() < 10000)
				return;
			Configuration.getInstance().isConfigurationChanged(true);
			SchedulingMgr schedMgr = ZalmeRioScheduleFactory.getSchdulingManager();
			// When true, this flag makes the cluster block skip the report, verifier, task and
			// collection-unit change checks, because their schedulers were just reinitialised.
			boolean masterUpdated = false;
			if (Configuration.getInstance().checkForUpdateMaster()) {
				String subject = "ZalmeRio Center master node change alert";
				String body = "Master node of ZalmeRio Center has changed to "
						+ Configuration.getMachineNameUid() + ".\n";
				body += "Please verify that all ZalmeRio Center cluster nodes are running as expected";
				// The alert message and the audit detail both record whether this node is now the
				// master.
				SystemAlert alert = new SystemAlert(
						0,
						"CONFIGURATION",
						"updated master, is master: "
								+ Configuration.getInstance().isMaster());
				// SystemAlertEmail is an inner class, so it must be created through the alert
				// instance it belongs to.
				SystemAlert.SystemAlertEmail alertEmail = alert.new SystemAlertEmail();
				alertEmail.setSubject(subject);
				alertEmail.setBody(body);
				alert.setAlertEmail(alertEmail);
				SystemAlertsManager.getInstance().addAlert(alert);
				AuditManager.getInstance().write(
						10,
						SystemUserConext.getSystemUserContext(),
						"VIEW", "zalmerio configuration changed",
						"CONFIGURATION",
						"updated master, is master: "
								+ Configuration.getInstance().isMaster());
				// The main scheduler is reloaded before the report, verifier and task schedulers
				// are reinitialised and log collection is re-initialised.
				schedMgr.loadScheduler(true);
				ReportsManager.getInstance().initReportsScheduler();
				VerifierManager.getInstance().initVerifiersScheduler();
				XpoTaskManager.getInstance().initTasksScheduler();
				LogCollectionManager.getInstance().reInit();

				// Upgrade actions run only when the site management reports it is valid to be
				// active.
				if (SiteManagment.getInstance().getZalmerioManagment().isValidToBeActive()) {
					UpgradeActions upgradeActions = new UpgradeActions();
					upgradeActions.doUpgradeActions(true);
				}
				masterUpdated = true;
			} else
				schedMgr.checkForFileChanged(true);

			ZalmerioRealm realm = ZalmerioSecurityManager.getInstance().getZalmerioRealm();
			// When no realm is configured, the realm check is skipped.
			if (realm != null)
				realm.isRealmChanged(true);
			// These managers are refreshed only when the configuration runs as a cluster.
			if (Configuration.getInstance().isCluster()) {
				GlobalCustomization.getInstance().checkForUpdate(true);
				GlobalFilters.getInstance().checkForUpdate(true);
				IssueTrackingManager.getInstance().checkForUpdate();
				ComputationConfiguration.getInstance().checkForUpdate();
				ZalmeRioFunctionManager.getInstance().checkForChanged();
				ZalmeRioWidgetsManager.getIntsance().checkForUpdate();
				DashboardDataManager.getInstance().checkForUpdate();
				SearchHistoryManager.getInstance().checkForUpdate();
				if (!masterUpdated) {
					ReportsManager.getInstance().checkForChanged();
					VerifierManager.getInstance().checkForChanged();
					XpoTaskManager.getInstance().checkForChanged();
					LogCollectionManager.getInstance()
							.getCollectionUnitsManager().checkForChanged();
				}
				SearchEngineManager.getInstance().checkForUpdate();
			}

			// The checks from here on run on every node, clustered or not, and after the master
			// handling above.
			ModuleMemberChecker.getInstance().checkForUpdate();
			SiteManagment.getInstance().getMetaDataMgr().checkForUpdate();
			SiteManagment.getInstance().getModuleMemberManager().checkForUpdate();
			Configuration.getInstance().getPropertiesManager().checkForChanged();
			TelShActivityManager.getInstance().checkForChanged();
			HostsManager.getInstance().checkForUpdate();
			ZalmeRioWidgetsConfiguration.getInstance().checkForUpdate();
		} catch (Exception e) {
			log.error("Failed to check for conf changed", e);
		}
	}

	@Override
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		// The class literal is used, so a subclass would still record this class's name.
		elem.setAttribute("classKey", ZalmeRioConfigurationChanged.class
				.getName());
		return elem;
	}
}
