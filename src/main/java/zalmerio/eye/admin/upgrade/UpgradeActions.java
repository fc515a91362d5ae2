/*
 * Stores, in a properties file, the actions an upgrade leaves pending, and carries them out later.
 * writeUpgradeActionsFile merges new actions into those already on disk and rewrites the whole
 * file. doUpgradeActions reads the file; when "index" is true it queues every indexing task and
 * writes an audit entry, then it may delete the file. A missing or unreadable file counts as no
 * pending actions.
 */
package zalmerio.eye.admin.upgrade;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.automation.TasksExecutionManager;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.automation.tasks.XpoTaskManager;
import zalmerio.eye.automation.tasks.indexing.IndexingTask;

/**
 * Actions an upgrade leaves for the running product, kept in conf/upgradeActions.properties until
 * they are done; for example "index=true" after an upgrade emptied the index: the indexing tasks
 * then run at once to build it again.
 */
public class UpgradeActions {

	protected static final Logger log = Logger.getLogger(UpgradeActions.class);

	public static final String UPGRADE_ACTIONS_FILE_NAME = "upgradeActions.properties";

	public static final String INDEX_ACTION = "index";

	public static File getUpgradeActionsFile() {
		// Built by string concatenation, so the root path has to end with a separator: a root R
		// gives R + "conf/upgradeActions.properties".
		return new File(Configuration.ZALMERIO_ROOT_PATH + "conf/" + UPGRADE_ACTIONS_FILE_NAME);
	}

	/**
	 * Adds the actions to the pending ones.
	 */
	public static synchronized void writeUpgradeActionsFile(Properties actions) {
		File file = getUpgradeActionsFile();
		// Pending actions are read first so that a write adds to them; a new value for an existing
		// key replaces it, for example pending index=false plus new index=true leaves index=true.
		Properties prop = readUpgradeActions();
		prop.putAll(actions);
		OutputStream out = null;
		try {
			// Creates the conf directory when it is missing, so the first write does not fail.
			file.getParentFile().mkdirs();
			out = new FileOutputStream(file);
			prop.store(out, "pending upgrade actions");
		} catch (Exception e) {
			log.error("Failed to write upgrade actions file " + file, e);
		} finally {
			try {
				if (out != null)
					out.close();
			} catch (Exception e) {
			}
		}
	}

	protected static Properties readUpgradeActions() {
		Properties prop = new Properties();
		File file = getUpgradeActionsFile();
		// No file gives empty properties, which doUpgradeActions reads as nothing to do.
		if (!file.exists()) {
			return prop;
		}
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			prop.load(in);
		} catch (Exception e) {
			log.error("Failed to read upgrade actions file " + file, e);
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (Exception e) {
			}
		}
		return prop;
	}

	/**
	 * Runs the pending actions; with removeWhenDone the file of the actions is removed after them,
	 * so they run once. Returns the number of actions run.
	 */
	public int doUpgradeActions(boolean removeWhenDone) {
		Properties prop = readUpgradeActions();
		int done = 0;
		// Compared without case; a missing key or any other value runs nothing. The audit entry is
		// written after the tasks are queued.
		if ("true".equalsIgnoreCase(prop.getProperty(INDEX_ACTION))) {
			done += runIndexingTasks();
			AuditManager.getInstance().writeSystem(AuditConstants.BASIC_AUDIT_LEVEL, null, "CHANGE", "upgrade actions", "UPGRADE", "rebuilding logs index");
		}
		// The file is removed whether or not the index action ran, so any other pending key goes
		// with it; without removeWhenDone the same actions run again on the next call.
		if (removeWhenDone && getUpgradeActionsFile().exists()) {
			// A failed delete is only logged, so the actions will run again next time.
			if (!getUpgradeActionsFile().delete()) {
				log.error("Failed to remove upgrade actions file " + getUpgradeActionsFile());
			}
		}
		// Counts queued indexing tasks, not actions: index=true with three indexing tasks returns
		// 3, with none returns 0, although the audit entry is still written.
		return done;
	}

	/**
	 * Queues every indexing task for execution; returns how many.
	 */
	protected int runIndexingTasks() {
		int count = 0;
		List tasks = XpoTaskManager.getInstance().getAllXpoTasks();
		for (int i = 0; tasks != null && i < tasks.size(); i++) {
			XpoTask task = (XpoTask) tasks.get(i);
			if (task instanceof IndexingTask) {
				// Tasks are only handed to the execution manager; this method does not wait for
				// them.
				TasksExecutionManager.getInstance().addTaskToExecution(task);
				count++;
			}
		}
		return count;
	}
}
