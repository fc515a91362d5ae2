/*
 * Answers meta data lookups for an object given by a type string and an id. The type picks the
 * object source and the CtrlMgr method that gathers the meta data.
 */
package zalmerio.logic.util;

import java.util.HashSet;

import zalmerio.eye.logic.LogicMetaDataManager;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.transaction.data.TransactionParadigm;
import zalmerio.logic.ui.ctrl.CtrlMgr;
import zalmerio.logic.ui.ctrl.DataSession;
import zalmerio.logic.ui.ctrl.Workspace;

/**
 * The meta data of workspaces, data sessions and transaction paradigms as the control manager
 * gathers them.
 */
public class LogicMetaDataManagerImpl implements LogicMetaDataManager {

	public HashSet getMetaDatasByXplgObject(String type, String id, boolean searchInAncestors, boolean searchInDescendants) {
		CtrlMgr ctrl = CtrlMgr.getInstance();
		// Type strings are matched exactly, case included. An unknown type, or an id that finds no
		// object, gives null rather than an empty set.
		if ("Workspace".equals(type)) {
			Workspace ws = ctrl.getWorkspaceById(id);
			return ws == null ? null : ctrl.getWorkspaceMetaData(ws, searchInAncestors, searchInDescendants);
		}
		if ("DataSession".equals(type)) {
			DataSession ds = ctrl.getDataSessionById(id);
			return ds == null ? null : ctrl.getDataSessionMetaData(ds, searchInAncestors, searchInDescendants);
		}
		if ("TransactionParadigm".equals(type)) {
			// Paradigms are found in BrainConfigurationRepository instead of CtrlMgr, and the
			// searchInDescendants flag is not passed on for them.
			TransactionParadigm tran = BrainConfigurationRepository.getRepository().getTransactionParadigmById(id);
			return tran == null ? null : ctrl.getTransactionParadigmMetaData(tran, searchInAncestors);
		}
		return null;
	}
}
