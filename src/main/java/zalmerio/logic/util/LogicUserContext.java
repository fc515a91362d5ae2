/*
 * Decides whether a user may see or change a workspace, data session or transaction paradigm. Each
 * public check first handles null input, then passes the object's permissions to isVisible or
 * isEditable. Those two grant access when the object has no permissions and otherwise defer to the
 * UserContext. Only the transaction visibility overload with a data session id can borrow another
 * object's permissions.
 */
package zalmerio.logic.util;

import zalmerio.eye.ModuleMemberPermissions;
import zalmerio.eye.site.UserContext;
import zalmerio.logic.transaction.data.TransactionParadigm;
import zalmerio.logic.ui.ctrl.CtrlMgr;
import zalmerio.logic.ui.ctrl.DataSession;
import zalmerio.logic.ui.ctrl.Workspace;

/**
 * Tells what a user may see and change of the logic objects, from the permissions of each object.
 * A null user context may do anything.
 */
public class LogicUserContext {

	public static boolean isWorkspaceVisible(UserContext userContext, Workspace workspace) {
		// One return covers both null cases: a null workspace is never visible, and a null user
		// context sees any non-null workspace.
		if (userContext == null || workspace == null) {
			return workspace != null;
		}
		return isVisible(userContext, workspace.getPermissions());
	}

	public static boolean isWorkspaceEditable(UserContext userContext, Workspace workspace) {
		if (userContext == null || workspace == null) {
			return workspace != null;
		}
		return isEditable(userContext, workspace.getPermissions());
	}

	public static boolean isDataSessionVisible(UserContext userContext, DataSession dataSession) {
		if (userContext == null || dataSession == null) {
			return dataSession != null;
		}
		return isVisible(userContext, dataSession.getPermissions());
	}

	public static boolean isDataSessionEditable(UserContext userContext, DataSession dataSession) {
		if (userContext == null || dataSession == null) {
			return dataSession != null;
		}
		return isEditable(userContext, dataSession.getPermissions());
	}

	public static boolean isTransactionVisible(UserContext userContext, TransactionParadigm tran) {
		if (userContext == null || tran == null) {
			return tran != null;
		}
		return isVisible(userContext, tran.getTransactionPermissions());
	}

	/**
	 * A transaction without permissions of its own is visible as its data session is, when one is
	 * given.
	 */
	public static boolean isTransactionVisible(UserContext userContext, TransactionParadigm tran, String dataSessionId) {
		if (userContext == null || tran == null) {
			return tran != null;
		}
		ModuleMemberPermissions permissions = tran.getTransactionPermissions();
		// The data session is used only when the transaction has no permissions at all. A
		// transaction with permissions of its own is judged by them even when a session id is
		// given.
		if (permissions == null && dataSessionId != null) {
			DataSession ds = CtrlMgr.getInstance().getDataSessionById(dataSessionId);
			// When no data session has that id, the check falls through to isVisible with null
			// permissions, which grants access.
			if (ds != null) {
				return isDataSessionVisible(userContext, ds);
			}
		}
		return isVisible(userContext, permissions);
	}

	public static boolean isTransactionEditable(UserContext userContext, TransactionParadigm tran) {
		if (userContext == null || tran == null) {
			return tran != null;
		}
		// Unlike visibility, editing never falls back to a data session's permissions.
		return isEditable(userContext, tran.getTransactionPermissions());
	}

	/**
	 * An object without permissions is open to all.
	 */
	protected static boolean isVisible(UserContext userContext, ModuleMemberPermissions permissions) {
		// The user context is asked only when the object has permissions.
		return permissions == null || userContext.isVisible(permissions);
	}

	protected static boolean isEditable(UserContext userContext, ModuleMemberPermissions permissions) {
		return permissions == null || userContext.isEditable(permissions);
	}
}
