/*
 * State shared by the threads of a multi-path scan: the logs an earlier scan already made, and one
 * node tree that every thread's result is merged into. mergeNode and getRootNode are synchronized
 * so that concurrent merges into the tree stay ordered.
 */
package zalmerio.eye.admin.wizards.common.scanner;

import java.util.HashSet;

import zalmerio.eye.admin.wizards.common.WizardNode;
import zalmerio.eye.util.resource.ResourceConsumptionInfo;

/**
 * What the threads of a multi-path scan share: the logs an earlier scan of these paths already
 * made (not to be made again) and the node tree the scans found, merged into one root so the logs
 * are created once for all paths.
 */
public class WizardScannerConsumptionInfo extends ResourceConsumptionInfo {

	protected HashSet currentWizardLogs = new HashSet();
	protected WizardNode rootNode;

	/**
	 * Adds a scan's tree to the shared one (the first becomes the shared root).
	 */
	public synchronized void mergeNode(WizardNode node) {
		if (node == null) {
			return;
		}
		if (rootNode == null) {
			// The first tree is kept as the root itself, so later merges change that same node
			// object.
			rootNode = node;
		} else {
			rootNode.merge(node);
		}
	}

	public synchronized WizardNode getRootNode() {
		return rootNode;
	}

	public HashSet getCurrentWizardLogs() {
		return currentWizardLogs;
	}

	public void setCurrentWizardLogs(HashSet currentWizardLogs) {
		// A null set is replaced with an empty one, so getCurrentWizardLogs never returns null
		// after this setter runs.
		this.currentWizardLogs = currentWizardLogs != null ? currentWizardLogs : new HashSet();
	}
}
