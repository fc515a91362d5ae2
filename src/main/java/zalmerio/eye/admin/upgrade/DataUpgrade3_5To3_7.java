/*
 * Migrates a 3.5 installation's XML configuration under Configuration.ZALMERIO_ROOT_PATH to the
 * 3.7 layout. It first zips conf into a timestamped backup folder, then edits files under conf and
 * reports/saved in place. Each step parses its files with XMLUtil, changes the DOM and saves; a
 * step that throws logs the error and the next step still runs. The steps share instance fields:
 * cloud node ids that became accounts, host-to-account ids, ids of removed scheduler entries and
 * tasks, and old report ids mapped to the reports split from them. The last two steps read those
 * fields to repair references in configuration images and metadata, so they must run on the same
 * instance after the others.
 */
package zalmerio.eye.admin.upgrade;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.pack.ArchiveService;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.XMLUtil;

/**
 * Only the logger is static. Every collection below only grows and is never cleared, so one
 * instance carries the state of one run, and a second doUpgrade on the same object would start
 * with the ids from the first.
 */
public class DataUpgrade3_5To3_7 {

	private static Logger log = Logger.getLogger(DataUpgrade3_5To3_7.class);

	/**
	 * Evaluated once, when the instance is constructed. The conf zip and every per-report backup
	 * copy of one run therefore land in the same timestamped folder, and runs started in different
	 * milliseconds get different folders.
	 */
	public final String BACKUP_FOLDER_PATH = Configuration.ZALMERIO_ROOT_PATH + "temp/patches/backup/upgrade3.5To3.7_" + System.currentTimeMillis() + '/';

	/**
	 * Per-report backups go to <report id>/conf/report.xml and verifier.xml under this folder,
	 * mirroring the conf folder inside each saved report.
	 */
	public final String REPORTS_BACKUP_FOLDER_PATH = BACKUP_FOLDER_PATH + "reports/";

	// store accounts id of the converted cloud's xpologs
	protected HashSet remoteZalmerioAccountIds = new HashSet();
	/**
	 * Keyed by the host attribute of each converted cloud node. updateRemoteLogsAccounts uses it
	 * to point a log's RemoteZalmerio at the account made from the same host instead of adding a
	 * second account.
	 */
	protected HashMap remoteZalmerioToAccountId = new HashMap();

	/**
	 * JobDetails ids of ScheduleOp entries taken out of scheduler.xml, whether they were moved
	 * into tasks, verifiers or reports. updateConfigurationImages and updateMetadatas drop
	 * Scheduler references whose id is in this set.
	 */
	protected Set deletedSchedulers = new HashSet();

	/**
	 * Ids of ReportTask xpoTasks that getReportToSchedulerMap removed from xpotasks.xml. Their
	 * schedules now live inside the report definitions, so references to these tasks are dropped
	 * later.
	 */
	protected Set deletedTasks = new HashSet();

	/**
	 * Maps the id attribute of each aggregation report that was split to a List of the
	 * Aggregation_ ids created from it. The old report folder is deleted, so later steps replace
	 * each reference to the old id with one reference per new id.
	 */
	protected HashMap oldReportIdToNewReportIdsList = new HashMap();

	public DataUpgrade3_5To3_7() {
	}

	/**
	 * Order matters. The backup runs before anything is touched. updateEnterpriseToAccounts fills
	 * remoteZalmerioToAccountId, which updateRemoteLogsAccounts reads. updateTasksWithScheduler
	 * leaves report schedules in scheduler.xml so updateReports can still find them.
	 * updateConfigurationImages and updateMetadatas come last because they read the id sets the
	 * earlier steps fill.
	 */
	public void doUpgrade() {
		// Each step catches and logs its own exceptions, so the finished entry below is written
		// even when some steps failed; it does not mean every step succeeded.
		AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, null, "CONFIGURATION", "upgrade 3.5 to 3.7", "WIZARDS", "started upgrade from 3.5 to 3.7");

		createBackupZip();

		updateEnterpriseToAccounts();
		updateRemoteLogsAccounts();

		updateTasksWithScheduler();
        // Runs after updateTasksWithScheduler, so a ScheduleOp already moved into an
        // ExportModuleTask or DownloadFileTask is removed together with that task.
        deleteObsoleteTasks();

		// Re-reads scheduler.xml from disk as the task step saved it, and saves it again through
		// getVerifierToSchedulerMap.
		updateVerifiersWithScheduler();

		// Inside this step getReportToSchedulerMap removes the report schedules that the task step
		// left in scheduler.xml, and the ReportTask tasks themselves.
		updateReports();

		updateConfigurationImages();

		updateMetadatas();

		AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, null, "CONFIGURATION", "upgrade 3.5 to 3.7", "WIZARDS", "finished upgrade from 3.5 to 3.7");
	}

	/**
	 * Zips the whole conf tree into BACKUP_FOLDER_PATH. With no conf folder nothing is created. A
	 * failure here is only logged, and the upgrade then goes on without a backup.
	 */
	protected void createBackupZip() {
		File confDir = new File(Configuration.ZALMERIO_ROOT_PATH + "conf");
		if (!confDir.exists())
			return;

		try {
			File backupFolder = new File(BACKUP_FOLDER_PATH);
			if (!backupFolder.exists())
				backupFolder.mkdirs();

			ArchiveService archiveService = new ArchiveService(BACKUP_FOLDER_PATH, "ZalmeRioCenter3.5ConfBackup");
			archiveService.createArchive();
			archiveService.addAllFromDirectory(confDir, confDir.getParentFile(), true);
			archiveService.closeArchive();
		} catch (Exception e) {
			log.error("Failed to create backup zip file", e);
		}
	}

	/**
	 * Turns each XplgNode child of the cloud.xml root into an Account element appended to
	 * addressBook.xml, with classKey RemoteXplgAccount. Attributes are renamed: host to hostName,
	 * commType to conType, port to httpPort, UserName to userName, Password to pwd, autologin to
	 * isAutoLoging. A missing attribute becomes an empty string. Without cloud.xml, or when it has
	 * no nodes, no file is changed.
	 */
	protected void updateEnterpriseToAccounts() {
		try {
			File cloudFile = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/cloud/cloud.xml").getAbsoluteFile();
			if (!cloudFile.exists())
				return;

			File accountsFile = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/general/addressBook.xml").getAbsoluteFile();

			// A cloud.xml that yields no document or no root element ends the step with no file
			// changed and the id collections still empty.
			Document doc = XMLUtil.parseXML(cloudFile.getAbsolutePath());
			if (doc == null)
				return;
			Element cloudElem = doc.getDocumentElement();
			if (cloudElem == null)
				return;

			List list = XMLUtil.getChildsElementsByTagName(cloudElem, "XplgNode");
			if (list.size() > 0) {
				// addressBook.xml is parsed only when there is at least one node to convert. From
				// here on any exception goes to the catch block, and nothing is written before the
				// loop finishes.
				doc = XMLUtil.parseXML(accountsFile.getAbsolutePath());
				Element accountsElem = doc.getDocumentElement();
				if (accountsElem == null)
					return;

				Element elem = null;
				Element accElem = null;
				String host = null;
				String accountId = null;
				for (int i = 0; i < list.size(); i++) {
					elem = (Element) list.get(i);
					accElem = doc.createElement("Account");
					// The cloud node id becomes the account id. That is why configuration images
					// and metadata can match XplgNode ids against remoteZalmerioAccountIds.
					accountId = XMLUtil.getAttribute(elem, "id", "");
					accElem.setAttribute("id", accountId);
					accElem.setAttribute("name", XMLUtil.getAttribute(elem, "name", ""));
					accElem.setAttribute("description", XMLUtil.getAttribute(elem, "description", ""));
					accElem.setAttribute("classKey", "zalmerio.eye.media.remote.RemoteXplgAccount");
					host = XMLUtil.getAttribute(elem, "host", "");
					accElem.setAttribute("hostName", host);
					accElem.setAttribute("conType", XMLUtil.getAttribute(elem, "commType", ""));
					accElem.setAttribute("httpPort", XMLUtil.getAttribute(elem, "port", ""));
					accElem.setAttribute("context", XMLUtil.getAttribute(elem, "context", ""));
					accElem.setAttribute("userName", XMLUtil.getAttribute(elem, "UserName", ""));
					accElem.setAttribute("pwd", XMLUtil.getAttribute(elem, "Password", ""));
					accElem.setAttribute("isAutoLoging", XMLUtil.getAttribute(elem, "autologin", ""));
					accountsElem.appendChild(accElem);

					// store account id
					remoteZalmerioAccountIds.add(accountId);
					// The later node wins when two nodes share a host: its id replaces the earlier
					// one, while both ids stay in remoteZalmerioAccountIds.
					remoteZalmerioToAccountId.put(host, accountId);
				}

				// The accounts are written only when cloud.xml was deleted. If deletion fails,
				// addressBook.xml stays as it was, but both id collections have already been
				// filled and later steps still read them.
				if (cloudFile.delete()) {
					XMLUtil.saveXml(doc, accountsFile);
				}
			}
		} catch (Exception e) {
			log.error("Failed to upgrade cloud to remote accounts", e);
		}
	}

	/**
	 * Gives each top-level .xml file in conf/logsconf that holds a RemoteZalmerio element a
	 * remoteAccountId attribute. The id is looked up first among the accounts made from cloud
	 * nodes, then among accounts this call already created for the same host. If neither has it, a
	 * new Account is built from the element's attributes. The address book is parsed lazily for
	 * the first new account and saved once at the end, and only if an account was added.
	 */
	protected void updateRemoteLogsAccounts() {
		try {
			File logsConfFolder = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/logsconf").getAbsoluteFile();
			if (!logsConfFolder.exists())
				return;

			File accountsFile = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/general/addressBook.xml").getAbsoluteFile();

			Document accountsDoc = null;
			Element accountsElem = null;
			Element accountElem = null;
			File[] logConfFiles = logsConfFolder.listFiles();

			File logConfFile = null;
			// Local to this call, so log files that name the same unknown host share one new
			// account. For example, a.xml and b.xml both with host h1, which is not in
			// remoteZalmerioToAccountId, produce one Account, and both files get its id.
			HashMap hostToNewAccountId = new HashMap();

			boolean foundAccount = false;
			String accountId = null;
			String host = null;
			Document doc = null;
			Element zalmerioElem = null;
			List list = null;

			Element remoteZalmerioElem = null;
			boolean addedAccount = false;
			// Subfolders and names not ending in .xml are skipped; nested folders are not
			// searched.
			for (int i = 0; i < logConfFiles.length; i++) {
				logConfFile = logConfFiles[i];
				if (logConfFile.isDirectory() || !logConfFile.getName().endsWith(".xml"))
					continue;

				doc = XMLUtil.parseXML(logConfFile.getAbsolutePath());
				if (doc == null)
					continue;
				zalmerioElem = doc.getDocumentElement();
				if (zalmerioElem == null)
					continue;

				list = XMLUtil.getElementsByTagName(zalmerioElem, "RemoteZalmerio");
				if (list.size() > 0) {

					// Only the first RemoteZalmerio element in each file is converted.
					remoteZalmerioElem = (Element) list.get(0);
					host = remoteZalmerioElem.getAttribute("host");
					// DOM getAttribute returns an empty string, not null, for a missing attribute,
					// so an element without host goes on to the lookups with the empty string as
					// its key.
					if (host == null)
						continue;
					// Accounts made from cloud nodes take priority. An empty id counts as not
					// found, which leads to the per-call map and then to a new account.
					accountId = (String) remoteZalmerioToAccountId.get(host);
					if ((accountId == null) || (accountId.length() == 0)) {
						accountId = (String) hostToNewAccountId.get(host);
					}

					foundAccount = ((accountId != null) && (accountId.length() > 0));
					if (!foundAccount) {
						if (accountsDoc == null) {
							// Parsed only once, for the first host that needs a new account. Later
							// new accounts are appended to the same in-memory document, which is
							// saved after the loop.
							accountsDoc = XMLUtil.parseXML(accountsFile.getAbsolutePath());
							accountsElem = accountsDoc.getDocumentElement();
						}

						accountElem = accountsDoc.createElement("Account");
						// The new id is the current time in milliseconds. The 20 ms sleep after
						// the account is added makes the next new account in this loop get a
						// different id.
						accountId = String.valueOf(System.currentTimeMillis());
						accountElem.setAttribute("id", accountId);
						accountElem.setAttribute("name", host);
						accountElem.setAttribute("description", XMLUtil.getAttribute(remoteZalmerioElem, "description", ""));
						accountElem.setAttribute("classKey", "zalmerio.eye.media.remote.RemoteXplgAccount");
						accountElem.setAttribute("hostName", XMLUtil.getAttribute(remoteZalmerioElem, "host", ""));
						accountElem.setAttribute("conType", XMLUtil.getAttribute(remoteZalmerioElem, "protocol", ""));
						accountElem.setAttribute("httpPort", XMLUtil.getAttribute(remoteZalmerioElem, "port", ""));
						accountElem.setAttribute("context", XMLUtil.getAttribute(remoteZalmerioElem, "context", ""));
						accountElem.setAttribute("userName", XMLUtil.getAttribute(remoteZalmerioElem, "userName", ""));
						accountElem.setAttribute("pwd", XMLUtil.getAttribute(remoteZalmerioElem, "passwd", ""));
						accountElem.setAttribute("isAutoLoging", XMLUtil.getAttribute(remoteZalmerioElem, "autologin", ""));
						accountsElem.appendChild(accountElem);

						addedAccount = true;

						hostToNewAccountId.put(host, accountId);
						Thread.sleep(20);
					}

					// Every log file with a RemoteZalmerio is rewritten with its account id, whether
					// the account was found or created.
					remoteZalmerioElem.setAttribute("remoteAccountId", accountId);
					// Each log file is saved as soon as it is rewritten, while addressBook.xml is
					// saved only once after the loop.
					XMLUtil.saveXml(doc, logConfFile);
				}
			}

			// accountsDoc is set whenever addedAccount is true. The second test only guards the
			// save.
			if (addedAccount && (accountsDoc != null)) {
				XMLUtil.saveXml(accountsDoc, accountsFile);
			}
		} catch (Exception e) {
			log.error("Failed to upgrade cloud to remote accounts", e);
		}
	}

	/**
	 * Moves each ScheduleOp in scheduler.xml whose JobTag is an ActionJob for a non-report task in
	 * xpotasks.xml into that xpoTask element, marked external=true, turning a simple trigger into
	 * a cron trigger on the way. Both files are saved only when both have entries. If anything
	 * throws, the tasks file is overwritten with a second parse taken before any edit;
	 * scheduler.xml gets no such restore.
	 */
	protected void updateTasksWithScheduler() {
		File tasksFile = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/automation/xpotasks.xml").getAbsoluteFile();
		File schedulerFile = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/automation/scheduler.xml").getAbsoluteFile();

		if (!tasksFile.exists()) {
			log.error(tasksFile.getAbsolutePath() + " does not exist, cannot update tasks with scheduler");
			return;
		}

		if (!schedulerFile.exists()) {
			log.error(schedulerFile.getAbsolutePath() + " does not exist, cannot update tasks with scheduler");
			return;
		}

		Document tasksDoc = null;
		Document tasksDocBackup = null;
		try {
			tasksDoc = XMLUtil.parseXML(tasksFile.getAbsolutePath());
			// A second, unedited parse of the same file. The catch block writes it back if the
			// edits fail.
			tasksDocBackup = XMLUtil.parseXML(tasksFile.getAbsolutePath());
			if (tasksDoc == null)
				return;

			Element xpoTaskManagerElem = tasksDoc.getDocumentElement();
			if (xpoTaskManagerElem == null)
				return;

			List tasksList = XMLUtil.getChildsElementsByTagName(xpoTaskManagerElem, "xpoTask");
			if (tasksList.size() > 0) {
				Document schedulersDoc = XMLUtil.parseXML(schedulerFile.getAbsolutePath());
				Element schedulerElem = schedulersDoc.getDocumentElement();
				if (schedulerElem == null)
					return;
				List schedulersList = XMLUtil.getChildsElementsByTagName(schedulerElem, "ScheduleOp");
				if (schedulersList.size() > 0) {
					// Index of tasks by id. When two tasks share an id, the later one takes the
					// entry.
					HashMap tasksMap = new HashMap();
					Element xpoTaskElem = null;
					String taskId = null;

					for (int i = 0; i < tasksList.size(); i++) {
						xpoTaskElem = (Element) tasksList.get(i);
						taskId = xpoTaskElem.getAttribute("id");
						if ((taskId != null) && (taskId.length() > 0)) {
							tasksMap.put(taskId, xpoTaskElem);
						}
					}

					Element scheduleOpElem = null;
					Element jobDetailsElem = null;
					Element jobTagElem = null;
					String jobDetailsId = null;
					String jobTagClassKey = null;
					for (int i = 0; i < schedulersList.size(); i++) {
						scheduleOpElem = (Element) schedulersList.get(i);
						jobDetailsElem = XMLUtil.getElementByTagName(scheduleOpElem, "JobDetails");
						if (jobDetailsElem == null)
							continue;
						jobDetailsId = jobDetailsElem.getAttribute("id");
						jobTagElem = XMLUtil.getElementByTagName(scheduleOpElem, "JobTag");
						if (jobTagElem == null)
							continue;
						jobTagClassKey = jobTagElem.getAttribute("classKey");
						// Only ActionJob schedules are tied to tasks. VerifierJob schedules are
						// left for updateVerifiersWithScheduler.
						if ((jobTagClassKey == null) || !jobTagClassKey.equals("zalmerio.eye.scheduler.ActionJob"))
							continue;
						taskId = jobTagElem.getAttribute("actionId");
						if ((taskId == null) || (taskId.length() == 0))
							continue;
						xpoTaskElem = (Element) tasksMap.get(taskId);
						if (xpoTaskElem == null)
							continue;
						String taskClassKey = xpoTaskElem.getAttribute("classKey");
						if ((taskClassKey == null) || (taskClassKey.length() == 0))
							continue;
						// Report task schedules stay in scheduler.xml here;
						// getReportToSchedulerMap later takes them and embeds them in the report
						// definitions.
						if (taskClassKey.equals("zalmerio.eye.automation.tasks.reports.ReportTask"))
							continue;
						// A schedule without a Trigger is left in scheduler.xml, and its id is not
						// recorded.
						Element triggerElement = XMLUtil.getElementByTagName(scheduleOpElem, "Trigger");
						if (triggerElement == null)
							continue;
						String triggerClassKey = triggerElement.getAttribute("classKey");
						// The helper always returns a clone with the cron classKey. If
						// repeatInterval does not parse, that clone has no cronexp and still keeps
						// repeatCount and repeatInterval, and it replaces the simple trigger all
						// the same.
						if (triggerClassKey != null) {
							if (triggerClassKey.equals("zalmerio.eye.scheduler.XpoSimpleTrigger")) {
								Element cronTriggerElement = getCronTriggerElementFromSimpleTriggerElement(triggerElement);
								if (cronTriggerElement != null) {
									// The swap happens in the scheduler document before import, so
									// the copy placed in the task already carries the cron
									// trigger.
									scheduleOpElem.replaceChild(cronTriggerElement, triggerElement);
								}
							}
						}
						scheduleOpElem.setAttribute("external", "true");
						// A node cannot be appended to another document, so importNode makes a
						// deep copy owned by the tasks document. The original is then removed from
						// the scheduler tree.
						Element imported = (Element) tasksDoc.importNode(scheduleOpElem, true);
						xpoTaskElem.appendChild(imported);
						schedulerElem.removeChild(scheduleOpElem);
						// Only a non-empty JobDetails id is recorded; an entry without one is
						// still moved and removed.
						if ((jobDetailsId != null) && (jobDetailsId.length() > 0)) {
							deletedSchedulers.add(jobDetailsId);
						}
					}
					// The tasks file is saved before the scheduler file. Both are written even
					// when no schedule matched a task.
					XMLUtil.saveXml(tasksDoc, tasksFile);
					XMLUtil.saveXml(schedulersDoc, schedulerFile);
				}
			}
		} catch (Exception e) {
			log.error("Failed to update tasks with scheduler, saving old tasks file", e);
			try {
				if (tasksDocBackup != null)
					XMLUtil.saveXml(tasksDocBackup, tasksFile);
			} catch (Exception e1) {
				log.error("Failed to save old tasks file", e1);
			}
		}
	}

    /**
     * Removes each ExportModuleTask and DownloadFileTask xpoTask from xpotasks.xml. The file is
     * saved whenever it has any xpoTask, even if none was removed.
     */
    protected void deleteObsoleteTasks() {
        File tasksFile = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/automation/xpotasks.xml").getAbsoluteFile();

        if (!tasksFile.exists()) {
            log.error(tasksFile.getAbsolutePath() + " does not exist, cannot delete obsolete tasks");
            return;
        }

        Document tasksDoc = null;
        try {
            tasksDoc = XMLUtil.parseXML(tasksFile.getAbsolutePath());
            if (tasksDoc == null)
                return;

            Element xpoTaskManagerElem = tasksDoc.getDocumentElement();
            if (xpoTaskManagerElem == null)
                return;

            List tasksList = XMLUtil.getChildsElementsByTagName(xpoTaskManagerElem, "xpoTask");
            if (tasksList.size() > 0) {
                Element xpoTaskElem = null;
                for (int i = 0; i < tasksList.size(); i++) {
                    xpoTaskElem = (Element) tasksList.get(i);
                    if (xpoTaskElem == null)
                        continue;
                    String taskClassKey = xpoTaskElem.getAttribute("classKey");
                    // A missing classKey comes back as an empty string, which matches neither
                    // name, so the task stays.
                    if (taskClassKey == null)
                        continue;
                    if (taskClassKey.equals("zalmerio.eye.automation.tasks.export.ExportModuleTask") || taskClassKey.equals("zalmerio.eye.automation.tasks.download.DownloadFileTask")) {
                        xpoTaskManagerElem.removeChild(xpoTaskElem);
                    }
                }
                XMLUtil.saveXml(tasksDoc, tasksFile);
            }
        } catch (Exception e) {
            log.error("Failed to update delete obsolete tasks", e);
        }
    }

	/**
	 * Moves each VerifierJob schedule from scheduler.xml into the Verifier element of the matching
	 * file in conf/verifiers, as an external ScheduleOp. A schedule on rootVerifier is never
	 * attached to rootVerifier itself. Instead, each verifier that has no schedule of its own and
	 * is not a child of another verifier gets a renamed clone of it. Only verifier files that
	 * receive a schedule are saved.
	 */
	protected void updateVerifiersWithScheduler() {
		File verifiersFolder = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/verifiers/").getAbsoluteFile();
		File schedulerFile = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/automation/scheduler.xml").getAbsoluteFile();

		if (!verifiersFolder.exists()) {
			log.error(verifiersFolder.getAbsolutePath() + " does not exist, cannot update verifiers with scheduler");
			return;
		}

		if (!schedulerFile.exists()) {
			log.error(schedulerFile.getAbsolutePath() + " does not exist, cannot update verifiers with scheduler");
			return;
		}

		try {
			// Collected before the schedules are taken, so the inherited root schedule goes only
			// to verifiers at the top of the tree and not to verifiers nested under another one.
			HashSet nonRootVerifierChildren = getNonRootVerifierChildren();

			// This call also removes the verifier schedules from scheduler.xml and saves that
			// file, so they are gone from it even if the loop below fails.
			HashMap verifierToSchedulerMap = getVerifierToSchedulerMap();

			if (verifierToSchedulerMap.size() > 0) {
				// iterate over all verifiers
				File[] verifiers = verifiersFolder.listFiles();
				File verifierFile = null;
				Document verifierDoc = null;
				Element zalmerioElem = null;
				Element verifierElem = null;
				String verifierId = null;
				Element scheduleOpElem = null;
				// Taken out of the map so it serves only as a template. It is cloned for each
				// verifier and never attached itself.
				Element rootVerifierScheduleOpElem = (Element) verifierToSchedulerMap.remove("rootVerifier");

				for (int i = 0; i < verifiers.length; i++) {
					verifierFile = verifiers[i];
					// Every entry in the folder is parsed, with no filter on name or type. Entries
					// that give no document, no root or no Verifier element are skipped.
					verifierDoc = XMLUtil.parseXML(verifierFile.getAbsolutePath());
					if (verifierDoc == null)
						continue;

					zalmerioElem = verifierDoc.getDocumentElement();
					if (zalmerioElem == null)
						continue;

					verifierElem = XMLUtil.getFirstElementByTagName(zalmerioElem, "Verifier");
					if (verifierElem == null)
						continue;

					verifierId = verifierElem.getAttribute("id");
					// rootVerifier's own file never receives a schedule, neither its own nor a
					// clone.
					if ((verifierId == null) || (verifierId.length() == 0) || verifierId.equals("rootVerifier"))
						continue;

					// Removing the entry means a verifier's own schedule is attached at most once,
					// even if two files carry the same id.
					scheduleOpElem = (Element) verifierToSchedulerMap.remove(verifierId);
					// Example: there is a root schedule, verifier A lists B in a VerifierRef, and
					// neither A nor B has a schedule of its own. A gets a clone of the root
					// schedule; B gets nothing, because it is a child.
					if ((scheduleOpElem == null) && (rootVerifierScheduleOpElem != null) && !nonRootVerifierChildren.contains(verifierId)) {
						// A deep clone gives each verifier its own copy. Its JobDetails id, JobTag
						// verifierId and trigger name and jobName are then set to the verifier id.
						scheduleOpElem = (Element) rootVerifierScheduleOpElem.cloneNode(true);
						Element clonedJobDetailsElem = XMLUtil.getElementByTagName(scheduleOpElem, "JobDetails");
						if (clonedJobDetailsElem != null)
							clonedJobDetailsElem.setAttribute("id", verifierId);
						Element clonedJobTagElem = XMLUtil.getElementByTagName(scheduleOpElem, "JobTag");
						if (clonedJobTagElem != null)
							clonedJobTagElem.setAttribute("verifierId", verifierId);
						Element clonedTriggerElem = XMLUtil.getElementByTagName(scheduleOpElem, "Trigger");
						if (clonedTriggerElem != null) {
							clonedTriggerElem.setAttribute("name", verifierId);
							clonedTriggerElem.setAttribute("jobName", verifierId);
						}
					}

					if (scheduleOpElem == null)
						continue;

					Element triggerElement = XMLUtil.getElementByTagName(scheduleOpElem, "Trigger");
					if (triggerElement == null)
						continue;
					String triggerClassKey = triggerElement.getAttribute("classKey");
					if (triggerClassKey != null) {
						if (triggerClassKey.equals("zalmerio.eye.scheduler.XpoSimpleTrigger")) {
							Element cronTriggerElement = getCronTriggerElementFromSimpleTriggerElement(triggerElement);
							if (cronTriggerElement != null) {
								scheduleOpElem.replaceChild(cronTriggerElement, triggerElement);
							}
						}
					}

					// The ScheduleOp is imported into the verifier document, because the element
					// belongs to the scheduler document or to the root template's document.
					scheduleOpElem.setAttribute("external", "true");
					Element imported = (Element) verifierDoc.importNode(scheduleOpElem, true);
					verifierElem.appendChild(imported);

					XMLUtil.saveXml(verifierDoc, verifierFile);
				}
			}
		} catch (Exception e) {
			log.error("Failed to update verifiers with scheduler", e);
		}
	}

	/**
	 * Returns the ids named by VerifierRef children of each verifier other than rootVerifier,
	 * which are the verifiers nested under a non-root verifier. References made by rootVerifier
	 * are not counted, so its direct children count as top level.
	 */
	private HashSet getNonRootVerifierChildren() {
		HashSet nonRootVerifierChildren = new HashSet();

		File verifiersFolder = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/verifiers/").getAbsoluteFile();
		File[] verifiers = verifiersFolder.listFiles();
		File verifierFile = null;
		Document verifierDoc = null;
		Element zalmerioElem = null;
		Element verifierElem = null;
		String verifierId = null;
		for (int i = 0; i < verifiers.length; i++) {
			verifierFile = verifiers[i];
			verifierDoc = XMLUtil.parseXML(verifierFile.getAbsolutePath());
			if (verifierDoc == null)
				continue;

			zalmerioElem = verifierDoc.getDocumentElement();
			if (zalmerioElem == null)
				continue;

			verifierElem = XMLUtil.getFirstElementByTagName(zalmerioElem, "Verifier");
			if (verifierElem == null)
				continue;

			verifierId = verifierElem.getAttribute("id");
			if ((verifierId == null) || (verifierId.length() == 0) || verifierId.equals("rootVerifier"))
				continue;

			List verifierRefsList = XMLUtil.getChildsElementsByTagName(verifierElem, "VerifierRef");

			Element verifierRefElem = null;
			String id = null;
			if (verifierRefsList.size() > 0) {
				for (int j = 0; j < verifierRefsList.size(); j++) {
					verifierRefElem = (Element) verifierRefsList.get(j);
					id = verifierRefElem.getAttribute("id");
					if (id == null || id.length() == 0)
						continue;
					nonRootVerifierChildren.add(id);
				}
			}
		}

		return nonRootVerifierChildren;
	}

	/**
	 * Collects ScheduleOp entries whose JobTag is a VerifierJob, keyed by verifierId. It removes
	 * them from scheduler.xml, records their JobDetails ids, and saves the file when at least one
	 * was found. Returns null only when scheduler.xml is missing. When two entries share a
	 * verifierId, the later one stays in the map, but both are removed from the file.
	 */
	private HashMap getVerifierToSchedulerMap() {
		File schedulerFile = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/automation/scheduler.xml").getAbsoluteFile();
		if (!schedulerFile.exists())
			return null;
		HashMap verifierToSchedulerMap = new HashMap();
		try {
			Document schedulersDoc = XMLUtil.parseXML(schedulerFile.getAbsolutePath());
			Element schedulerElem = schedulersDoc.getDocumentElement();
			if (schedulerElem == null)
				return verifierToSchedulerMap;
			List schedulersList = XMLUtil.getChildsElementsByTagName(schedulerElem, "ScheduleOp");
			if (schedulersList.size() > 0) {
				Element scheduleOpElem = null;
				Element jobDetailsElem = null;
				Element jobTagElem = null;
				String jobDetailsId = null;
				String jobTagClassKey = null;

				for (int i = 0; i < schedulersList.size(); i++) {
					scheduleOpElem = (Element) schedulersList.get(i);
					jobDetailsElem = XMLUtil.getElementByTagName(scheduleOpElem, "JobDetails");
					if (jobDetailsElem == null)
						continue;
					jobDetailsId = jobDetailsElem.getAttribute("id");
					jobTagElem = XMLUtil.getElementByTagName(scheduleOpElem, "JobTag");
					if (jobTagElem == null)
						continue;
					jobTagClassKey = jobTagElem.getAttribute("classKey");
					if ((jobTagClassKey == null) || !jobTagClassKey.equals("zalmerio.eye.scheduler.VerifierJob"))
						continue;
					String verifierId = jobTagElem.getAttribute("verifierId");
					if ((verifierId == null) || (verifierId.length() == 0))
						continue;
					verifierToSchedulerMap.put(verifierId, scheduleOpElem);
					schedulerElem.removeChild(scheduleOpElem);
					if ((jobDetailsId != null) && (jobDetailsId.length() > 0)) {
						deletedSchedulers.add(jobDetailsId);
					}
				}
				if (verifierToSchedulerMap.size() > 0) {
					XMLUtil.saveXml(schedulersDoc, schedulerFile);
				}
			}
		} catch (Exception e) {
			log.error("Failed to get verifier to scheduler map", e);
		}
		return verifierToSchedulerMap;
	}

	/**
	 * Handles each folder in reports/saved that has conf/report.xml. It backs up report.xml and
	 * verifier.xml, embeds the report's former schedule as an external ScheduleOp with a
	 * ReportJob, and turns the verifier's mail tasks into one xpoTask that mails the report. It
	 * then checks whether the SubReport aggregates more than one log. Such a report is split into
	 * one new report per log, each with its own folder and copied data, and the old folder is
	 * deleted. Any other report is saved in place.
	 */
	protected void updateReports() {
		File reportsFolder = new File(Configuration.ZALMERIO_ROOT_PATH + "reports/saved").getAbsoluteFile();
		if (!reportsFolder.exists()) {
			log.error(reportsFolder.getAbsolutePath() + " does not exist, cannot update reports");
			return;
		}

		try {
			// Also removes ReportTask tasks and the ActionJob schedules from xpotasks.xml and
			// scheduler.xml. It returns null when either file is missing, and then no schedule is
			// embedded in any report.
			HashMap reportToSchedulerMap = getReportToSchedulerMap();

			// Built lazily, on the first report that has a verifier, and reused for the rest of
			// the loop.
			HashMap taskIdToEmailAddress = null;

            File[] reports = reportsFolder.listFiles();
            File reportFolder = null;
            File reportFile = null;
            File reportBackupFolder = null;
            File reportBackupFile = null;
            File reportVerifierFile = null;
            File reportVerifierBackupFile = null;
            Document reportDoc = null;
            String reportId = null;
            String reportJobClass = null;

            Element reportElem = null;
            Element clonedReportElement = null;
            Element subReportElem = null;
            Element clonedSubReportElem = null;
            Element reportTaskJobElement = null;
            boolean hasVerifier = false;
            HashSet emailAddressesSet = null;
            StringBuffer emailAddressesBuffer = null;
            HashMap logIdToClonedSubReportElement = null;
            HashMap logIdToClonedSubReportGeneratorElement = null;
            HashMap caseIdToLogId = null;

            List reportTasksList = null;
            Element reportTaskElem = null;
            Element aggregationConfElem = null;
            String caseId = null;
            String classKey = null;
            String logId = null;
            String triggerClassKey = null;
            Element clonedReportTaskElement = null;
            Element subReportGeneratorElem = null;
            Element clonedSubReportGeneratorElem = null;
            Element reportGeneratorElem = null;
            Element clonedReportGeneratorElem = null;
            Element scheduleOpElem = null;
            String newSchedulerId = null;
            Element jobDetailsElem = null;
            Element triggerElement = null;
            Element clonedScheduledOpElem = null;
            Document newReportDoc = null;
            Element imported = null;
            File newReportFolder = null;
            File newReportConfFolder = null;
            File newReportDataFolder = null;
            File newReportFile = null;
            File oldReportDataFolder = null;
            List casesList = null;
            Element caseElem = null;
            Element clonedCaseElem = null;
            int numberOfLogs = 0;
            Element cronTriggerElement = null;
            Element xpoTaskElement = null;

            for (int i = 0; i < reports.length; i++) {
                reportFolder = reports[i];
                if (!reportFolder.isDirectory())
                    continue;

				// The folder name is used only for the backup path. It is replaced below by the id
				// attribute from report.xml, which keys the schedule lookup and the record of
				// split reports.
				reportId = reportFolder.getName();

				// find report definition file
				reportFile = new File(reportFolder, "conf/report.xml");
				if (!reportFile.exists())
					continue;

				// create backup copy of the report file
				reportBackupFolder = new File(REPORTS_BACKUP_FOLDER_PATH + reportId + "/conf/");
				if (!reportBackupFolder.exists())
					reportBackupFolder.mkdirs();
				reportBackupFile = new File(reportBackupFolder + "/report.xml");
				try {
					FileUtil.copy(reportFile, reportBackupFile, true);
				} catch (Exception e) {
					log.error("Failed to create a backup copy of report " + reportId, e);
					// A report whose backup copy fails is skipped and left unchanged. The same
					// holds below for a failed verifier backup.
					continue;
				}

				// check if the report has a verifier
				reportVerifierFile = new File(reportFolder, "conf/verifier.xml");
				hasVerifier = reportVerifierFile.exists();
				if (hasVerifier) {
					if (taskIdToEmailAddress == null)
						taskIdToEmailAddress = getTaskIdToEmailAddressMap();

					// create backup copy of the report verifier file
					reportVerifierBackupFile = new File(reportBackupFolder + "/verifier.xml");
					try {
						FileUtil.copy(reportVerifierFile, reportVerifierBackupFile, true);
					} catch (Exception e) {
						log.error("Failed to create a backup copy of report verifier " + reportId, e);
						continue;
					}
				}

				// A report.xml that does not parse is skipped after its backups were made, and its
				// verifier.xml is kept.
				reportDoc = XMLUtil.parseXML(reportFile.getAbsolutePath());
				if (reportDoc == null)
					continue;

				reportElem = reportDoc.getDocumentElement();

				if (reportElem == null)
					continue;

				reportId = reportElem.getAttribute("id");
				if ((reportId == null) || (reportId.length() == 0))
					continue;

				// get report scheduler
				if (reportToSchedulerMap != null) {
					scheduleOpElem = (Element) reportToSchedulerMap.get(reportId);
					if (scheduleOpElem != null)
						scheduleOpElem = (Element) scheduleOpElem.cloneNode(true);
					if ((scheduleOpElem != null) && (scheduleOpElem != null)) {

						jobDetailsElem = XMLUtil.getElementByTagName(scheduleOpElem, "JobDetails");
						if (jobDetailsElem != null) {
							reportJobClass = jobDetailsElem.getAttribute("jobClass");
							// JobDetails is replaced by a copy whose jobClass is ReportJob, whose
							// id is the report id and whose type is report. Its nested JobTag gets
							// classKey ReportJob and reportId, and loses actionId.
							if ((reportJobClass != null) && reportJobClass.equals("zalmerio.eye.scheduler.ActionJob")) {
								reportTaskJobElement = getReportJobElementFromActionJobElement(reportId, jobDetailsElem);
								if (reportTaskJobElement != null) {
									scheduleOpElem.replaceChild(reportTaskJobElement, jobDetailsElem);
								}
							}

							triggerElement = XMLUtil.getElementByTagName(scheduleOpElem, "Trigger");
							if (triggerElement != null) {
								triggerClassKey = triggerElement.getAttribute("classKey");
								if (triggerClassKey != null) {
									if (triggerClassKey.equals("zalmerio.eye.scheduler.XpoSimpleTrigger")) {
										cronTriggerElement = getCronTriggerElementFromSimpleTriggerElement(triggerElement);
										if (cronTriggerElement != null) {
											// Unlike task and verifier schedules, a converted
											// report trigger also gets jobName set to the report
											// id.
											cronTriggerElement.setAttribute("jobName", reportId);
											scheduleOpElem.replaceChild(cronTriggerElement, triggerElement);
										}
									}
								}

								// The schedule is attached only when it has a Trigger; without one
								// the report gets no ScheduleOp.
								scheduleOpElem.setAttribute("external", "true");
								imported = (Element) reportDoc.importNode(scheduleOpElem, true);
								reportElem.appendChild(imported);
							}
						}
					}
				}

				if (hasVerifier) {
					// Addresses from success and fail tasks are merged into one set, so an address
					// used by both is listed once.
					emailAddressesSet = getEmailAddressesFromVerifier(reportVerifierFile, taskIdToEmailAddress);
					emailAddressesBuffer = new StringBuffer();
					// Joins the addresses with ';' between them, in HashSet iteration order, which
					// is not fixed. For example, the set {A, B} gives "A;B" or "B;A".
					Iterator it = emailAddressesSet.iterator();
					int counter = 0;
					while (it.hasNext()) {
						if (counter > 0)
							emailAddressesBuffer.append(';');
						emailAddressesBuffer.append(it.next());
						counter++;
					}

					// No xpoTask is added when no address was found. The verifier file is deleted
					// in either case, since its backup already exists.
					if (counter > 0) {
						xpoTaskElement = getReportXpoTaskElement(reportDoc, emailAddressesBuffer.toString());
						if (xpoTaskElement != null) {
							reportElem.appendChild(xpoTaskElement);
						}
					}

					// delete verifier since its not needed any more
					FileUtil.deleteFile(reportVerifierFile, true, null, false);
				}

				// Reset for each report, because these hold the grouping by log for the current
				// report only.
				numberOfLogs = 0;
				logIdToClonedSubReportElement = new HashMap();
				logIdToClonedSubReportGeneratorElement = new HashMap();
				caseIdToLogId = new HashMap();

				// check if aggregation report, which is actually grouping several reports setups into a single report
				subReportElem = XMLUtil.getElementByTagName(reportElem, "SubReport");
				clonedSubReportElem = null;
				if (subReportElem != null) {
					subReportGeneratorElem = XMLUtil.getElementByTagName(subReportElem, "SubReportGenerator");
					clonedSubReportGeneratorElem = null;
					if (subReportGeneratorElem != null) {
						reportTasksList = XMLUtil.getChildsElementsByTagName(subReportGeneratorElem, "ReportTask");
						// A SubReportGenerator with one ReportTask or none is never split, so such
						// a report is saved in place.
						if (reportTasksList.size() > 1) {
							// group the report tasks by the log they aggregate
							for (int j = 0; j < reportTasksList.size(); j++) {
								reportTaskElem = (Element) reportTasksList.get(j);
								caseId = reportTaskElem.getAttribute("caseId");
								if ((caseId != null) && (caseId.length() > 0)) {
									aggregationConfElem = XMLUtil.getElementByTagName(reportTaskElem, "AggregationConf");
									if (aggregationConfElem != null) {
										classKey = aggregationConfElem.getAttribute("builderClass");
										// Only tasks whose AggregationConf uses
										// LogAggregationConfBuilder and names a non-empty logId
										// are grouped. Other tasks are not copied into any per-log
										// SubReport.
										if ((classKey != null) && (classKey.length() > 0) && classKey.equals("zalmerio.eye.data.aggregate.admin.LogAggregationConfBuilder")) {
											// report task already set as aggregatable
											logId = aggregationConfElem.getAttribute("logId");
											if ((logId != null) && (logId.length() > 0)) {
												if (logIdToClonedSubReportElement.get(logId) == null) {
													// Shallow clones keep the SubReport and
													// SubReportGenerator attributes but start empty.
													// They then receive only this log's tasks and cases.
													clonedSubReportElem = (Element) subReportElem.cloneNode(false);
													logIdToClonedSubReportElement.put(logId, clonedSubReportElem);

													clonedSubReportGeneratorElem = (Element) subReportGeneratorElem.cloneNode(false);
													logIdToClonedSubReportGeneratorElement.put(logId, clonedSubReportGeneratorElem);
													clonedSubReportElem.appendChild(clonedSubReportGeneratorElem);

													// Counts distinct logIds. Example: tasks on logs L1,
													// L1 and L2 give 2, so the report is split into two
													// reports, the L1 one holding two tasks.
													numberOfLogs++;
												}

												clonedSubReportGeneratorElem = (Element) logIdToClonedSubReportGeneratorElement.get(logId);

												clonedReportTaskElement = (Element) reportTaskElem.cloneNode(true);
												clonedSubReportGeneratorElem.appendChild(clonedReportTaskElement);

												// Records which log each case id belongs to, so that
												// matching Case elements can be copied into that
												// log's SubReport below.
												caseIdToLogId.put(caseId, logId);
											}
										}
									}
								}
							}
						}
					}

					// Each Case child of the original SubReport is deep-copied into the SubReport
					// of the log its id maps to. Cases without a mapping appear in no split
					// report.
					casesList = XMLUtil.getChildsElementsByTagName(subReportElem, "Case");
					if (casesList.size() > 0) {
						caseElem = null;
						caseId = null;
						logId = null;
						for (int j = 0; j < casesList.size(); j++) {
							caseElem = (Element) casesList.get(j);
							caseId = caseElem.getAttribute("id");
							if ((caseId != null) && (caseId.length() > 0)) {
								logId = (String) caseIdToLogId.get(caseId);
								if ((logId != null) && (logId.length() > 0)) {
									clonedSubReportElem = (Element) logIdToClonedSubReportElement.get(logId);
									if (clonedSubReportElem != null) {
										clonedCaseElem = (Element) caseElem.cloneNode(true);
										clonedSubReportElem.appendChild(clonedCaseElem);
									}
								}
							}
						}
					}
				}

				// if aggregation report, generate reports for each log
				if (numberOfLogs > 1) {
					Iterator it = logIdToClonedSubReportElement.entrySet().iterator();
					Map.Entry entry = null;
					String newReportId = null;
					String newReportName = null;
					while (it.hasNext()) {
						entry = (Map.Entry) it.next();
						logId = (String) entry.getKey();
						clonedSubReportElem = (Element) entry.getValue();

						// Each new report starts from a deep clone of the whole report, including
						// the schedule and mail task attached above.
						clonedReportElement = (Element) reportElem.cloneNode(true);

						// change id and name of the cloned report element
						newReportId = "Aggregation_" + System.currentTimeMillis();
						clonedReportElement.setAttribute("id", newReportId);
						newReportName = clonedReportElement.getAttribute("name");
						if (newReportName != null) {
							// Example: a report named Sales split for log L2 becomes "Sales (L2)".
							// A missing name comes back as an empty string, giving " (L2)".
							newReportName = newReportName + " (" + logId + ")";
							clonedReportElement.setAttribute("name", newReportName);
						}

						// replace subreport
						subReportElem = XMLUtil.getElementByTagName(clonedReportElement, "SubReport");
						clonedReportElement.replaceChild(clonedSubReportElem, subReportElem);

						// clear jobs from report generator elements
						reportGeneratorElem = XMLUtil.getElementByTagName(clonedReportElement, "ReportGenerator");
						if (reportGeneratorElem != null) {
							// Replaced by an empty shallow copy, so the split report's
							// ReportGenerator keeps its attributes but none of its children.
							clonedReportGeneratorElem = (Element) reportGeneratorElem.cloneNode(false);
							clonedReportElement.replaceChild(clonedReportGeneratorElem, reportGeneratorElem);
						}

						// change report scheduler job id
						scheduleOpElem = XMLUtil.getElementByTagName(clonedReportElement, "ScheduleOp");
						if (scheduleOpElem != null) {
							// One fresh time-based id serves as the JobDetails id and as the
							// trigger's name and jobName. JobTag's reportId is rewritten only if
							// present, which holds for schedules converted from an ActionJob
							// above.
							newSchedulerId = Long.toString(System.currentTimeMillis());
							jobDetailsElem = XMLUtil.getElementByTagName(scheduleOpElem, "JobDetails");
							if (jobDetailsElem != null) {

								jobDetailsElem.setAttribute("id", newSchedulerId);
							}
							Element jobTagElem = XMLUtil.getElementByTagName(scheduleOpElem, "JobTag");
							if ((jobTagElem != null) && jobTagElem.hasAttribute("reportId"))
								jobTagElem.setAttribute("reportId", newReportId);
							triggerElement = XMLUtil.getElementByTagName(scheduleOpElem, "Trigger");
							if (triggerElement != null) {
								triggerElement.setAttribute("name", newSchedulerId);
								triggerElement.setAttribute("jobName", newSchedulerId);
							}

							clonedScheduledOpElem = (Element) scheduleOpElem.cloneNode(true);
							clonedReportElement.replaceChild(clonedScheduledOpElem, scheduleOpElem);
						}

						// create folder for new generated report
						newReportFolder = new File(reportsFolder, newReportId);
						if (!newReportFolder.exists())
							newReportFolder.mkdirs();

						// create conf folder and save report definition file
						newReportDoc = XMLUtil.buildXml();
						imported = (Element) newReportDoc.importNode(clonedReportElement, true);
						newReportDoc.appendChild(imported);
						newReportConfFolder = new File(newReportFolder, "conf");
						if (!newReportConfFolder.exists())
							newReportConfFolder.mkdirs();

						// create data folder and copy old report data
						newReportDataFolder = new File(newReportFolder, "data");
						if (!newReportDataFolder.exists())
							newReportDataFolder.mkdirs();

						newReportFile = new File(newReportConfFolder, "report.xml");
						XMLUtil.saveXml(newReportDoc, newReportFile);

						oldReportDataFolder = new File(reportFolder, "data");
						if (oldReportDataFolder.exists()) {
							// Each split report gets a full copy of the old report's data folder,
							// so data is duplicated once per log.
							FileUtil.copyDir(oldReportDataFolder, newReportDataFolder, true);
						}

						// Recorded under the report's id attribute, which is the id that
						// configuration images and metadata refer to.
						List newReportIdsList = (List) oldReportIdToNewReportIdsList.get(reportId);
						if (newReportIdsList == null) {
							newReportIdsList = new ArrayList();
							oldReportIdToNewReportIdsList.put(reportId, newReportIdsList);
						}
						newReportIdsList.add(newReportId);

						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
						}
					}

					// delete report folder, since we created new reports from this report
					FileUtil.deleteFile(reportFolder, true, null, true);
					continue;
				}

				// Reports that were not split are written back with any schedule and mail task
				// added above.
				XMLUtil.saveXml(reportDoc, reportFile);
			}
		} catch (Exception e) {
			log.error("Failed to update reports", e);
		}
	}

	/**
	 * Takes every ActionJob ScheduleOp out of scheduler.xml, keyed by actionId. Then, for each
	 * ReportTask xpoTask, it maps the ids of its Report children to that task's schedule and
	 * removes the task. Files change only when at least one ActionJob schedule was found. The
	 * ActionJob schedules left at this point include the report task schedules that
	 * updateTasksWithScheduler skipped.
	 */
	private HashMap getReportToSchedulerMap() {
		File tasksFile = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/automation/xpotasks.xml").getAbsoluteFile();
		File schedulerFile = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/automation/scheduler.xml").getAbsoluteFile();

		if (!tasksFile.exists() || !schedulerFile.exists())
			return null;

		HashMap reportToSchedulerMap = new HashMap();
		Document tasksDoc = null;
		try {
			tasksDoc = XMLUtil.parseXML(tasksFile.getAbsolutePath());
			if (tasksDoc == null)
				return reportToSchedulerMap;

			Element xpoTaskManagerElem = tasksDoc.getDocumentElement();
			if (xpoTaskManagerElem == null)
				return reportToSchedulerMap;

			HashMap schedulersMap = new HashMap();
			Element scheduleOpElem = null;
			List tasksList = XMLUtil.getChildsElementsByTagName(xpoTaskManagerElem, "xpoTask");
			if (tasksList.size() > 0) {
				Document schedulersDoc = XMLUtil.parseXML(schedulerFile.getAbsolutePath());
				Element schedulerElem = schedulersDoc.getDocumentElement();
				if (schedulerElem == null)
					return reportToSchedulerMap;
				List schedulersList = XMLUtil.getChildsElementsByTagName(schedulerElem, "ScheduleOp");
				if (schedulersList.size() > 0) {
					Element jobDetailsElem = null;
					Element jobTagElem = null;
					String jobDetailsId = null;
					String jobTagClassKey = null;
					String taskId = null;

					for (int i = 0; i < schedulersList.size(); i++) {
						scheduleOpElem = (Element) schedulersList.get(i);
						jobDetailsElem = XMLUtil.getElementByTagName(scheduleOpElem, "JobDetails");
						if (jobDetailsElem == null)
							continue;
						jobDetailsId = jobDetailsElem.getAttribute("id");
						jobTagElem = XMLUtil.getElementByTagName(scheduleOpElem, "JobTag");
						if (jobTagElem == null)
							continue;
						jobTagClassKey = jobTagElem.getAttribute("classKey");
						if ((jobTagClassKey == null) || (jobTagClassKey.length() == 0) || !jobTagClassKey.equals("zalmerio.eye.scheduler.ActionJob"))
							continue;
						taskId = jobTagElem.getAttribute("actionId");
						if ((taskId == null) || (taskId.length() == 0))
							continue;

						schedulersMap.put(taskId, scheduleOpElem);
						// Removed even if no report task claims it; its JobDetails id still goes
						// into deletedSchedulers.
						schedulerElem.removeChild(scheduleOpElem);
						if ((jobDetailsId != null) && (jobDetailsId.length() > 0)) {
							deletedSchedulers.add(jobDetailsId);
						}
					}
				}

				if (schedulersMap.size() > 0) {
					Element xpoTaskElem = null;
					String taskId = null;
					String taskClassKey = null;
					for (int i = 0; i < tasksList.size(); i++) {
						xpoTaskElem = (Element) tasksList.get(i);

						taskId = xpoTaskElem.getAttribute("id");
						if ((taskId == null) || (taskId.length() == 0))
							continue;
						taskClassKey = xpoTaskElem.getAttribute("classKey");
						if ((taskClassKey == null) || (taskClassKey.length() == 0) || !taskClassKey.equals("zalmerio.eye.automation.tasks.reports.ReportTask"))
							continue;
						// A task with several Report children shares one ScheduleOp among them;
						// updateReports clones it for each report.
						scheduleOpElem = (Element) schedulersMap.get(taskId);
						if (scheduleOpElem != null) {
							List reportsList = XMLUtil.getChildsElementsByTagName(xpoTaskElem, "Report");

							Element reportElem = null;
							String reportId = null;
							if (reportsList.size() > 0) {
								for (int j = 0; j < reportsList.size(); j++) {
									reportElem = (Element) reportsList.get(j);
									reportId = reportElem.getAttribute("id");
									if ((reportId != null) && (reportId.length() > 0)) {
										reportToSchedulerMap.put(reportId, scheduleOpElem);
									}
								}
							}
						}

						// Once any ActionJob schedule was found, every ReportTask is removed, with
						// or without a schedule, and its id is recorded.
						xpoTaskManagerElem.removeChild(xpoTaskElem);
						if ((taskId != null) && (taskId.length() > 0)) {
							deletedTasks.add(taskId);
						}
					}

					XMLUtil.saveXml(tasksDoc, tasksFile);
					XMLUtil.saveXml(schedulersDoc, schedulerFile);
				}
			}
		} catch (Exception e) {
			log.error("Failed to get report to scheduler map", e);
		}
		return reportToSchedulerMap;
	}

	/**
	 * Returns a deep copy of JobDetails retargeted at the report. The original is left untouched,
	 * so the caller can swap the copy in with replaceChild.
	 */
	private Element getReportJobElementFromActionJobElement(String reportId, Element actionJobElement) {
		Element reportJobElement = (Element) actionJobElement.cloneNode(true);
		reportJobElement.setAttribute("jobClass", "zalmerio.eye.reports.ReportJob");
		reportJobElement.setAttribute("id", reportId);
		reportJobElement.setAttribute("type", "report");
		Element jobTagElement = XMLUtil.getElementByTagName(reportJobElement, "JobTag");
		if (jobTagElement != null) {
			jobTagElement.setAttribute("classKey", "zalmerio.eye.reports.ReportJob");
			jobTagElement.setAttribute("reportId", reportId);
			jobTagElement.removeAttribute("actionId");
		}

		return reportJobElement;
	}

	/**
	 * Returns a deep copy with classKey XpoCronTrigger. cronexp is added, and repeatCount and
	 * repeatInterval removed, only when the interval converts; otherwise the copy keeps its
	 * simple-trigger attributes under the cron classKey. The result is never null.
	 */
	private Element getCronTriggerElementFromSimpleTriggerElement(Element simpleTriggerElement) {
		Element cronTriggerElement = (Element) simpleTriggerElement.cloneNode(true);
		try {
			cronTriggerElement.setAttribute("classKey", "zalmerio.eye.scheduler.XpoCronTrigger");
			String repeatIntervalStr = cronTriggerElement.getAttribute("repeatInterval");
			String cronExpression = getCronExpressionFromRepeatInterval(repeatIntervalStr);
			if (cronExpression != null) {
				cronTriggerElement.setAttribute("cronexp", cronExpression);

				cronTriggerElement.removeAttribute("repeatCount");
				cronTriggerElement.removeAttribute("repeatInterval");
			}
		} catch (Exception e) {
			log.error("Failed to get cron trigger element from simple trigger element", e);
		}
		return cronTriggerElement;
	}

	/**
	 * Turns a millisecond interval into a seven-field cron string (seconds, minutes, hours, day of
	 * month, month, day of week, year). The comparisons are strict and division truncates. 7200000
	 * gives "0 0 0/2 * * ? *". Exactly 3600000 gives "0 0 0/1 * * ? *", and a day or more becomes a
	 * day-of-month step.
	 * 5400000 becomes every hour, 90000 every minute, and 30000 gives "0/30 * * * * ? *". Anything
	 * below 1000 gives a seconds step of 0. A value that is not a number is logged and null is
	 * returned.
	 */
	private String getCronExpressionFromRepeatInterval(String repeatIntervalStr) {
		// Units in milliseconds. More examples: 172800000 is two days, so dayUnit is 2 and the
		// result is "0 0 0 1/2 * ? *"; 130000 gives minuteUnit 2 and "0 0/2 * * * ? *".
		final long SECOND = 1000;
		final long MINUTE = 60 * SECOND;
		final long HOUR = 60 * MINUTE;
		final long DAY = 24 * HOUR;
		String cronExpression = null;

		try {
			// A missing repeatInterval reads as an empty string, which fails to parse here and
			// yields null.
			long repeatInterval = Long.parseLong(repeatIntervalStr);
			if (repeatInterval >= DAY) {
				long dayUnit = repeatInterval / DAY;
				cronExpression = "0 0 0 1/" + dayUnit + " * ? *";
			} else if (repeatInterval >= HOUR) {
				long hourUnit = repeatInterval / HOUR;
				cronExpression = "0 0 0/" + hourUnit + " * * ? *";
			} else if (repeatInterval >= MINUTE) {
				long minuteUnit = repeatInterval / MINUTE;
				cronExpression = "0 0/" + minuteUnit + " * * * ? *";
			} else {
				long secondsUnit = repeatInterval / SECOND;
				cronExpression = "0/" + secondsUnit + " * * * * ? *";
			}
		} catch (Exception e) {
			log.error("Failed to get cron expression from repeat interval " + repeatIntervalStr, e);
		}

		return cronExpression;
	}

	/**
	 * Works in two passes. The first maps MailAccount ids in addressBook.xml to their MailAddress;
	 * the second maps each MailTask in xpotasks.xml to the address of the account named by its
	 * MailAccountToId. Returns an empty map when either file is missing, no mail account has an
	 * address, or parsing fails. updateReports calls it after getReportToSchedulerMap, so it reads
	 * xpotasks.xml as that call left it.
	 */
	private HashMap getTaskIdToEmailAddressMap() {
		HashMap taskIdToEmailAddress = new HashMap();
		File tasksFile = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/automation/xpotasks.xml").getAbsoluteFile();
		File accountsFile = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/general/addressBook.xml").getAbsoluteFile();

		if (!tasksFile.exists() || !accountsFile.exists())
			return taskIdToEmailAddress;

		Document tasksDoc = null;
		Document accountsDoc = null;
		HashMap accountIdToEmailAddress = new HashMap();
		try {
			accountsDoc = XMLUtil.parseXML(accountsFile.getAbsolutePath());
			if (accountsDoc != null) {
				Element addressBookElem = accountsDoc.getDocumentElement();
				if (addressBookElem != null) {
					List accountsList = XMLUtil.getChildsElementsByTagName(addressBookElem, "Account");
					if (accountsList.size() > 0) {
						Element accountElem = null;
						String classKey = null;
						for (int i = 0; i < accountsList.size(); i++) {
							accountElem = (Element) accountsList.get(i);

							classKey = accountElem.getAttribute("classKey");
							if ((classKey == null) || (classKey.length() == 0) || !classKey.equals("zalmerio.eye.media.mail.MailAccount"))
								continue;

							String accountId = accountElem.getAttribute("id");

							String emailAddress = accountElem.getAttribute("MailAddress");

							if ((accountId != null) && (accountId.length() > 0) && (emailAddress != null) && (emailAddress.length() > 0)) {
								accountIdToEmailAddress.put(accountId, emailAddress);
							}
						}
					}
				}
			}

			if (accountIdToEmailAddress.size() > 0) {
				tasksDoc = XMLUtil.parseXML(tasksFile.getAbsolutePath());

				if (tasksDoc != null) {
					Element xpoTaskManagerElem = tasksDoc.getDocumentElement();
					if (xpoTaskManagerElem != null) {
						List xpoTasksList = XMLUtil.getChildsElementsByTagName(xpoTaskManagerElem, "xpoTask");
						if (xpoTasksList != null) {
							Element xpoTaskElem = null;
							String taskId = null;
							String classKey = null;
							for (int i = 0; i < xpoTasksList.size(); i++) {
								xpoTaskElem = (Element) xpoTasksList.get(i);
								taskId = xpoTaskElem.getAttribute("id");
								classKey = xpoTaskElem.getAttribute("classKey");
								// Only MailTask entries with an id count; other task kinds never
								// supply an address.
								if ((taskId == null) || (taskId.length() == 0) || (classKey == null) || (classKey.length() == 0) || !classKey.equals("zalmerio.eye.automation.tasks.mail.MailTask"))
									continue;

								String mailAccountToId = xpoTaskElem.getAttribute("MailAccountToId");

								if ((mailAccountToId != null) && (mailAccountToId.length() > 0)) {
									String emailAddress = (String) accountIdToEmailAddress.get(mailAccountToId);
									if ((emailAddress != null) && (emailAddress.length() > 0)) {
										taskIdToEmailAddress.put(taskId, emailAddress);
									}
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			log.error("Failed to get task id to email address map", e);
		}

		return taskIdToEmailAddress;
	}

	/**
	 * Looks at SuccesTasks and FailTasks only when the verifier has a Listener element, and
	 * collects the addresses of their Task entries. Task ids without a known mail task add
	 * nothing, so the set can be empty.
	 */
	private HashSet getEmailAddressesFromVerifier(File verifierFile, HashMap taskIdToEmailAddress) {
		HashSet emailAddressesSet = new HashSet();

		Document verifierDoc = XMLUtil.parseXML(verifierFile.getAbsolutePath());
		if (verifierDoc != null) {
			Element verifierElem = verifierDoc.getDocumentElement();
			Element listenerElem = XMLUtil.getElementByTagName(verifierElem, "Listener");
			if (listenerElem != null) {
				Element succesTasksElem = XMLUtil.getElementByTagName(verifierElem, "SuccesTasks");
				if (succesTasksElem != null) {
					List tasksList = XMLUtil.getChildsElementsByTagName(succesTasksElem, "Task");
					if (tasksList.size() > 0) {
						emailAddressesSet.addAll(getEmailAddressesFromTasks(tasksList, taskIdToEmailAddress));
					}
				}

				Element failTasksElem = XMLUtil.getElementByTagName(verifierElem, "FailTasks");
				if (failTasksElem != null) {
					List tasksList = XMLUtil.getChildsElementsByTagName(failTasksElem, "Task");
					if (tasksList.size() > 0) {
						emailAddressesSet.addAll(getEmailAddressesFromTasks(tasksList, taskIdToEmailAddress));
					}
				}
			}
		}
		return emailAddressesSet;
	}

	/**
	 * Reads each Task's taskId attribute, not id, and keeps only ids that map to an address. The
	 * set removes duplicates within one list.
	 */
	private HashSet getEmailAddressesFromTasks(List tasksList, HashMap taskIdToEmailAddress) {
		HashSet emailAddressesSet = new HashSet();
		Element taskElem = null;
		String taskId = null;
		String emailAddress = null;
		for (int i = 0; i < tasksList.size(); i++) {
			taskElem = (Element) tasksList.get(i);
			taskId = taskElem.getAttribute("taskId");
			if ((taskId != null) && (taskId.length() > 0)) {
				emailAddress = (String) taskIdToEmailAddress.get(taskId);
				if (emailAddress != null) {
					emailAddressesSet.add(emailAddress);
				}
			}
		}

		return emailAddressesSet;
	}

	/**
	 * Builds an xpoTask in the report document with empty id, name and description and state 1. It
	 * sends from systemAddress with subject [REPORT_NAME]. Here MailAccountToId carries the
	 * ';'-joined address string built by updateReports.
	 */
	private Element getReportXpoTaskElement(Document doc, String emailAddress) {
		Element xpoTaskElem = doc.createElement("xpoTask");
		xpoTaskElem.setAttribute("id", "");
		xpoTaskElem.setAttribute("name", "");
		xpoTaskElem.setAttribute("description", "");
		xpoTaskElem.setAttribute("component", "");
		xpoTaskElem.setAttribute("showAudit", "true");
		xpoTaskElem.setAttribute("masterOnly", "false");
		xpoTaskElem.setAttribute("state", "1");
		xpoTaskElem.setAttribute("classKey", "zalmerio.eye.automation.tasks.mail.MailTask");
		xpoTaskElem.setAttribute("MailAccountToId", emailAddress);
		xpoTaskElem.setAttribute("MailAccountFromId", "systemAddress");
		xpoTaskElem.setAttribute("MailSubject", "[REPORT_NAME]");
		xpoTaskElem.setAttribute("MailBody", "");
		xpoTaskElem.setAttribute("DataFormat", "");
		return xpoTaskElem;
	}

	/**
	 * For each ConfigurationImage it makes three kinds of change. It adds an Account reference,
	 * with overrideAccount false, for each XplgNode under XplgCloud whose id became an account. It
	 * drops Scheduler and Task entries whose ids were removed. It replaces each split report's
	 * Report entry with one entry per new report. The file is saved even when nothing changed; on
	 * any exception, a second parse taken before editing is written back.
	 */
	protected void updateConfigurationImages() {
		File configurationImagesFile = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/general/configurationImages.xml").getAbsoluteFile();

		if (!configurationImagesFile.exists())
			return;

		Document configurationImagesDoc = null;
		Document configurationImagesDocBackup = null;
		try {
			configurationImagesDoc = XMLUtil.parseXML(configurationImagesFile.getAbsolutePath());
			configurationImagesDocBackup = XMLUtil.parseXML(configurationImagesFile.getAbsolutePath());
			if (configurationImagesDoc == null)
				return;

			Element configurationImagesElem = configurationImagesDoc.getDocumentElement();
			// With no root element the document is written back unchanged and nothing else
			// happens.
			if (configurationImagesElem == null) {
				XMLUtil.saveXml(configurationImagesDoc, configurationImagesFile);
				return;
			}

			List configurationImagesList = XMLUtil.getChildsElementsByTagName(configurationImagesElem, "ConfigurationImage");
			if (configurationImagesList.size() > 0) {
				Element configurationImageElem = null;
				for (int i = 0; i < configurationImagesList.size(); i++) {
					configurationImageElem = (Element) configurationImagesList.get(i);

					// update accounts
					if (remoteZalmerioAccountIds.size() > 0) {
						Element xplgCloudElem = XMLUtil.getFirstElementByTagName(configurationImageElem, "XplgCloud");
						if (xplgCloudElem != null) {
							List xplgNodesList = XMLUtil.getChildsElementsByTagName(xplgCloudElem, "XplgNode");
							if (xplgNodesList.size() > 0) {
								Element accountsElem = XMLUtil.getElementByTagName(configurationImageElem, "Accounts");
								if (accountsElem != null) {
									Element xplgNodeElem = null;
									String xplgNodeId = null;
									Element accountElem = null;
									for (int j = 0; j < xplgNodesList.size(); j++) {
										xplgNodeElem = (Element) xplgNodesList.get(j);
										xplgNodeId = xplgNodeElem.getAttribute("id");
										// The XplgNode entry is left in place; the new Account
										// reference goes into the image's Accounts element.
										if ((xplgNodeId != null) && (xplgNodeId.length() > 0) && remoteZalmerioAccountIds.contains(xplgNodeId)) {
											accountElem = configurationImagesDoc.createElement("Account");
											accountElem.setAttribute("id", xplgNodeId);
											accountElem.setAttribute("overrideAccount", "false");
											accountsElem.appendChild(accountElem);
										}
									}
								}
							}
						}
					}

					// update schedulers
					if (deletedSchedulers.size() > 0) {
						Element schedulersElem = XMLUtil.getElementByTagName(configurationImageElem, "Schedulers");
						if (schedulersElem != null) {
							List schedulersList = XMLUtil.getChildsElementsByTagName(schedulersElem, "Scheduler");
							if (schedulersList.size() > 0) {
								Element schedulerElem = null;
								String schedulerId = null;
								for (int j = 0; j < schedulersList.size(); j++) {
									schedulerElem = (Element) schedulersList.get(j);
									schedulerId = schedulerElem.getAttribute("id");
									if ((schedulerId != null) && (schedulerId.length() > 0) && deletedSchedulers.contains(schedulerId)) {
										schedulersElem.removeChild(schedulerElem);
									}
								}
							}
						}
					}

					// update tasks
					if (deletedTasks.size() > 0) {
						Element tasksElem = XMLUtil.getElementByTagName(configurationImageElem, "Tasks");
						if (tasksElem != null) {
							List tasksList = XMLUtil.getChildsElementsByTagName(tasksElem, "Task");
							if (tasksList.size() > 0) {
								Element taskElem = null;
								String taskId = null;
								for (int j = 0; j < tasksList.size(); j++) {
									taskElem = (Element) tasksList.get(j);
									taskId = taskElem.getAttribute("id");
									if ((taskId != null) && (taskId.length() > 0) && deletedTasks.contains(taskId)) {
										tasksElem.removeChild(taskElem);
									}
								}
							}
						}
					}

					// update reports
					if (oldReportIdToNewReportIdsList.size() > 0) {
						Element reportsElem = XMLUtil.getElementByTagName(configurationImageElem, "Reports");
						if (reportsElem != null) {
							List reportList = XMLUtil.getChildsElementsByTagName(reportsElem, "Report");
							if (reportList.size() > 0) {
								Element reportElem = null;
								String reportId = null;
								for (int j = 0; j < reportList.size(); j++) {
									reportElem = (Element) reportList.get(j);
									reportId = reportElem.getAttribute("id");
									// Example: Report R split into Aggregation_t1 and
									// Aggregation_t2 is removed, and two Report entries with those
									// ids are appended to Reports.
									if ((reportId != null) && (reportId.length() > 0) && oldReportIdToNewReportIdsList.containsKey(reportId)) {
										reportsElem.removeChild(reportElem);
										List newReportIdsList = (List) oldReportIdToNewReportIdsList.get(reportId);
										if (newReportIdsList != null) {
											String newReportId = null;
											for (int k = 0; k < newReportIdsList.size(); k++) {
												newReportId = (String) newReportIdsList.get(k);
												reportElem = configurationImagesDoc.createElement("Report");
												reportElem.setAttribute("id", newReportId);
												reportsElem.appendChild(reportElem);
											}
										}
									}
								}
							}
						}
					}
				}
			}
			XMLUtil.saveXml(configurationImagesDoc, configurationImagesFile);
		} catch (Exception e) {
			log.error("Failed to update configuration images, saving old configuration images file", e);
			try {
				if (configurationImagesDocBackup != null)
					XMLUtil.saveXml(configurationImagesDocBackup, configurationImagesFile);
			} catch (Exception e1) {
				log.error("Failed to save old configuration images file", e1);
			}
		}
	}

	/**
	 * Applies the same id changes to the XplgObject children of each MetaData entry. XplgNode
	 * objects that became accounts gain an Account object, objects for removed schedulers and
	 * tasks are dropped, and split reports are replaced by their new ids. Saving, and restoring
	 * the unedited parse on failure, work as in updateConfigurationImages.
	 */
	protected void updateMetadatas() {
		File metadatasFile = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/metadata/xplgMetaDataRepository.xml").getAbsoluteFile();

		if (!metadatasFile.exists())
			return;

		Document metadatasDoc = null;
		Document metadatasDocBackup = null;
		try {
			metadatasDoc = XMLUtil.parseXML(metadatasFile.getAbsolutePath());
			metadatasDocBackup = XMLUtil.parseXML(metadatasFile.getAbsolutePath());
			if (metadatasDoc == null)
				return;

			Element metadataMappingElem = metadatasDoc.getDocumentElement();
			if (metadataMappingElem == null) {
				XMLUtil.saveXml(metadatasDoc, metadatasFile);
				return;
			}

			List metadatasList = XMLUtil.getChildsElementsByTagName(metadataMappingElem, "MetaData");

			if (metadatasList.size() > 0) {
				Element metadataElem = null;
				for (int i = 0; i < metadatasList.size(); i++) {
					metadataElem = (Element) metadatasList.get(i);

					List xplgObjectsList = XMLUtil.getChildsElementsByTagName(metadataElem, "XplgObject");

					if (xplgObjectsList.size() > 0) {
						Element xplgObjectElem = null;
						String xplgObjectType = null;
						String xplgObjectId = null;
						for (int j = 0; j < xplgObjectsList.size(); j++) {
							xplgObjectElem = (Element) xplgObjectsList.get(j);
							// A missing type comes back as an empty string, so such an object
							// matches no branch and stays.
							xplgObjectType = xplgObjectElem.getAttribute("type");
							xplgObjectId = xplgObjectElem.getAttribute("id");

							// update accounts
							if (xplgObjectType.equals("XplgNode")) {
								if ((remoteZalmerioAccountIds.size() > 0) && remoteZalmerioAccountIds.contains(xplgObjectId)) {
									// The XplgNode object is kept; a new Account object with the
									// same id is appended to the same MetaData element.
									xplgObjectElem = metadatasDoc.createElement("XplgObject");
									xplgObjectElem.setAttribute("type", "Account");
									xplgObjectElem.setAttribute("id", xplgObjectId);
									metadataElem.appendChild(xplgObjectElem);
								}
							}

							else if (xplgObjectType.equals("Scheduler")) {
								if ((deletedSchedulers.size() > 0) && deletedSchedulers.contains(xplgObjectId)) {
									metadataElem.removeChild(xplgObjectElem);
								}
							}

							else if (xplgObjectType.equals("Task")) {
								if ((deletedTasks.size() > 0) && deletedTasks.contains(xplgObjectId)) {
									metadataElem.removeChild(xplgObjectElem);
								}
							}

							else if (xplgObjectType.equals("Report")) {
								if ((oldReportIdToNewReportIdsList.size() > 0) && oldReportIdToNewReportIdsList.containsKey(xplgObjectId)) {
									// The old Report object is removed, and one Report object per
									// split id is appended to the same MetaData element.
									metadataElem.removeChild(xplgObjectElem);
									List newReportIdsList = (List) oldReportIdToNewReportIdsList.get(xplgObjectId);
									if (newReportIdsList != null) {
										String newReportId = null;
										for (int k = 0; k < newReportIdsList.size(); k++) {
											newReportId = (String) newReportIdsList.get(k);
											xplgObjectElem = metadatasDoc.createElement("XplgObject");
											xplgObjectElem.setAttribute("type", "Report");
											xplgObjectElem.setAttribute("id", newReportId);
											metadataElem.appendChild(xplgObjectElem);
										}
									}
								}
							}
						}
					}
				}
			}
			XMLUtil.saveXml(metadatasDoc, metadatasFile);
		} catch (Exception e) {
			log.error("Failed to update metadatas, saving old metadatas file", e);
			try {
				if (metadatasDocBackup != null)
					XMLUtil.saveXml(metadatasDocBackup, metadatasFile);
			} catch (Exception e1) {
				log.error("Failed to save old metadatas file", e1);
			}
		}
	}

	/**
	 * Runs the whole upgrade against Configuration.ZALMERIO_ROOT_PATH.
	 */
	public static void main(String args[]) {
		// A fresh instance, so the id collections start empty and the backup folder gets this
		// run's timestamp.
		DataUpgrade3_5To3_7 upgrader = new DataUpgrade3_5To3_7();
		upgrader.doUpgrade();
	}
}
