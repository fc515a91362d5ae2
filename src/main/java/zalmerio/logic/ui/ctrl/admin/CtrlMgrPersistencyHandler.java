/*
 * Declares the storage operations for the control manager's workspaces, data sessions, session
 * runtimes, transactions and transaction filters, each implemented by a subclass for its medium.
 * The concrete methods build DOM descriptors. getWorkspacesDescriptor puts a "Workspaces" and a
 * "DataSessions" element under "CtrlMgr", getDataSessionDescriptor writes one session with its
 * time rule, permissions and transaction ids, and getPermissionsElement lists edit, view and
 * execute members for either kind. Every element is created from the given Document, which must be
 * the one it is appended to.
 */
package zalmerio.logic.ui.ctrl.admin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.ModuleMemberPermissions;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.logic.brain.admin.xml.filters.XMLDataFilterBuilder;
import zalmerio.logic.exe.LogicExecutionPolicy;
import zalmerio.logic.ui.ctrl.DataSession;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;
import zalmerio.logic.ui.ctrl.Workspace;

/**
 * Where the control manager keeps its workspaces, data sessions (projects), their runtimes and the
 * transactions of each. The descriptors written here are the ones the XML handler reads back.
 */
public abstract class CtrlMgrPersistencyHandler {

	/**
	 * Logger named after the concrete subclass, since getClass is resolved at runtime.
	 */
	protected Logger log = Logger.getLogger(getClass());

	public abstract void setConfiguration(Element elem);

	public abstract Workspace[] getWorkspaces();

	public abstract String addWorkspace(Workspace wspace);

	public abstract boolean saveWorkspace(Workspace wspace);

	public abstract boolean removeWorkspace(String workspaceId);

	public abstract DataSession[] getDataSessionsByWorkspace(String workspaceId);

	public abstract String addDataSession(DataSession dses);

	public abstract boolean moveDataSession(String sessionId, String currentWspaceId, String targetWspaceId);

	public abstract boolean addSessionToWorkspace(String sessionId, String workspaceId);

	public abstract boolean removeSessionToWorkspace(String sessionId, String workspaceId);

	public abstract boolean saveDataSession(DataSession dses);

	public abstract boolean removeDataSession(String sessionId);

	public abstract String addRuntimeDataSession(DataSessionRuntime dsr);

	public abstract boolean saveRuntimeDataSession(DataSessionRuntime dsr);

	public abstract boolean removeRuntimeDataSession(String dsrId);

	public abstract String[] getTransactionIdsForSessionRuntime(String sessionRuntimeId);

	public abstract boolean addTransactionToSessionRuntime(String sessionRunId, String transRunId);

	public abstract boolean deleteTransactionFromSessionRuntime(String sessionRunId, String transRunId);

	public abstract boolean deleteAllTransactionFromSessionRuntime(String sessionRunId);

	public abstract boolean deleteAllTransactionFromSessionRuntimeByTime(String sessionRunId, long timeToKeep);

	public abstract String[] getTransactionParadigmForSessionPradigm(String sessionParadigmId);

	public abstract String[] getSessionParadigmIdsForTransactionParadigm(String transactionParadigmId);

	public abstract String[] getTransactionParadigmForSessionRuntime(String sessionRuntimeId);

	public abstract boolean addTransactionToSessionParadigm(String sessionPdgmId, String transPdgmId);

	public abstract boolean deleteTransactionFromSessionParadigm(String sessionPdgmId, String transPdgmId);

	public abstract boolean deleteAllTransactionsFromSessionParadigm(String sessionPdgmId);

	public abstract ArrayList getDataSessionRuntimeForSessionPgm(String sessionDsPdgmId);

	public abstract boolean persistencyMediumOk();

	public abstract void saveTransactionSessionFilter(String transParadigmId, String sessionId, FilterManager filterMan);

	public abstract boolean sessionRuntimeExists(String sessionRuntimeId);

	public abstract FilterManager getTransactionSessionFilter(String transParadigmId, String sessionId);

	public abstract void reset();

	/**
	 * @return the runtimes read again from the medium, not from a cache
	 */
	public abstract ArrayList getUpdatedDataSessionRuntimeForSessionPgm(String sessionDsPdgmId);

	public abstract DataSession[] getUpdatedDataSessionsByWorkspace(String workspaceId);

	public abstract Workspace[] getUpdatedWorkspaces();

	/**
	 * The workspaces and the data sessions in one element, as the XML handler reads them from a
	 * descriptor: a "Workspaces" and a "DataSessions" child. A session not knowing its workspace
	 * gets the one listing it.
	 */
	public Element getWorkspacesDescriptor(Document doc, Workspace[] workspaces, DataSession[] dataSessions) {
		// Null arrays count as empty and give empty "Workspaces" and "DataSessions" children.
		Element elem = doc.createElement("CtrlMgr");
		Element wsElem = doc.createElement("Workspaces");
		for (int i = 0; workspaces != null && i < workspaces.length; i++) {
			Element e = getWorkspaceDescriptor(doc, workspaces[i], dataSessions);
			if (e != null) {
				wsElem.appendChild(e);
			}
		}
		elem.appendChild(wsElem);
		Element dsElem = doc.createElement("DataSessions");
		for (int i = 0; dataSessions != null && i < dataSessions.length; i++) {
			String parentId = dataSessions[i].getParentWorkspaceId();
			// Only sessions without their own parent id are searched for, and the first workspace
			// whose session id list contains the session wins. If workspace A lists s1 and
			// workspace B lists s1 and s2, s1 gets A and s2 gets B.
			for (int j = 0; parentId == null && workspaces != null && j < workspaces.length; j++) {
				if (Arrays.asList(workspaces[j].getSessIdLst()).contains(dataSessions[i].getId())) {
					parentId = workspaces[j].getId();
				}
			}
			Element e = getDataSessionDescriptor(doc, dataSessions[i]);
			if (e != null) {
				if (parentId != null) {
					// Sets the found parent on sessions that did not carry one; a session that did
					// carry one gets the same value again.
					e.setAttribute("parentWorkspaceId", parentId);
				}
				dsElem.appendChild(e);
			}
		}
		elem.appendChild(dsElem);
		return elem;
	}

	protected Element getWorkspaceDescriptor(Document doc, Workspace ws, DataSession[] dataSessions) {
		Element elem = doc.createElement("Workspace");
		// Only the workspace's own id, name, description and permissions are written; its sessions
		// go under "DataSessions" and point back through parentWorkspaceId.
		elem.setAttribute("id", ws.getId());
		elem.setAttribute("name", ws.getName());
		if (ws.getDescription() != null) {
			elem.setAttribute("description", ws.getDescription());
		}
		if (ws.getPermissions() != null) {
			elem.appendChild(getPermissionsElement(doc, ws.getId(), ws.getPermissions()));
		}
		return elem;
	}

	/**
	 * Unlike getWorkspacesDescriptor, this looks up no parent, so only sessions that know their
	 * workspace carry one.
	 */
	public Element getDataSessionsDescriptor(Document doc, DataSession[] dataSessions) {
		Element elem = doc.createElement("DataSessions");
		for (int i = 0; dataSessions != null && i < dataSessions.length; i++) {
			Element e = getDataSessionDescriptor(doc, dataSessions[i]);
			if (e != null) {
				elem.appendChild(e);
			}
		}
		return elem;
	}

	/**
	 * The data session with its time range rule (as the active collection of a filter manager),
	 * its permissions and the ids of its transaction paradigms.
	 */
	protected Element getDataSessionDescriptor(Document doc, DataSession ds) {
		Element elem = doc.createElement("DataSession");
		elem.setAttribute("id", ds.getId());
		elem.setAttribute("name", ds.getName());
		if (ds.getDescription() != null) {
			elem.setAttribute("description", ds.getDescription());
		}
		if (ds.getCronExp() != null) {
			elem.setAttribute("cronExp", ds.getCronExp());
		}
		// Always written, zero included, since the value is a primitive.
		elem.setAttribute("hoursToKeep", String.valueOf(ds.getHoursToKeep()));
		if (ds.getParentWorkspaceId() != null) {
			elem.setAttribute("parentWorkspaceId", ds.getParentWorkspaceId());
		}
		LogicExecutionPolicy policy = ds.getLogicExePolicy();
		// Without an execution policy or a start/end rule, no filter element is written.
		FilterCollection rule = policy == null ? null : policy.getCombineStartEndRule();
		if (rule != null) {
			// The rule is wrapped in a fresh FilterManager as its only and active collection, so
			// XMLDataFilterBuilder can write it in its filter manager format.
			FilterManager filterMan = new FilterManager();
			filterMan.addFilterCollection(rule);
			filterMan.setActiveFilterId(rule.getId());
			Element e = new XMLDataFilterBuilder().getElementForFilterManager(doc, filterMan);
			if (e != null) {
				elem.appendChild(e);
			}
		}
		if (ds.getPermissions() != null) {
			elem.appendChild(getPermissionsElement(doc, ds.getId(), ds.getPermissions()));
		}
		String[] trans = ds.getTransParadigmIds();
		// A null id array writes no element, while an empty array writes an empty
		// "DataSessionTransactions".
		if (trans != null) {
			Element transElem = doc.createElement("DataSessionTransactions");
			for (int i = 0; i < trans.length; i++) {
				Element e = doc.createElement("DataSessionTransaction");
				e.setAttribute("id", trans[i]);
				transElem.appendChild(e);
			}
			elem.appendChild(transElem);
		}
		return elem;
	}

	/**
	 * One "Permission" entry (permission type and entity name) for each member allowed to edit,
	 * view or execute the object of the given id.
	 */
	protected Element getPermissionsElement(Document doc, String id, ModuleMemberPermissions perms) {
		Element elem = doc.createElement("Permissions");
		// A null id leaves the attribute out, but the entries are still written.
		if (id != null) {
			elem.setAttribute("id", id);
		}
		addPermissions(doc, elem, ModuleMemberPermissions.EDIT_TYPE, perms.getEditMembers());
		addPermissions(doc, elem, ModuleMemberPermissions.VIEW_TYPE, perms.getViewMembers());
		addPermissions(doc, elem, ModuleMemberPermissions.EXECUTE_TYPE, perms.getExecuteMembers());
		return elem;
	}

	protected void addPermissions(Document doc, Element elem, String type, Collection members) {
		// A null collection writes nothing for that type. Each member is written through
		// String.valueOf, so a null member becomes "null".
		for (Iterator iter = members == null ? null : members.iterator(); iter != null && iter.hasNext();) {
			Element e = doc.createElement("Permission");
			e.setAttribute("permissionType", type);
			e.setAttribute("entityName", String.valueOf(iter.next()));
			elem.appendChild(e);
		}
	}
}
