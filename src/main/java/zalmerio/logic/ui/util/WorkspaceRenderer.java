/*
 * Builds XML for a tree widget from a three-level hierarchy: a root workspace holding workspaces,
 * workspaces holding data sessions (projects), and projects holding transaction paradigms.
 * getRootTreeXML renders the whole tree from rootWorkspace. getWorkspaceTreeXML and
 * getProjectTreeXML render only the children of currWorkspace or currProject. Workspaces and
 * projects get child items only when their id is in a selected or open map. Rendering a workspace
 * or project overwrites currWorkspace or currProject, and transaction ids are built from
 * currProject, so the order of render calls and setters matters.
 */
package zalmerio.logic.ui.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.ConfigMgr;
import zalmerio.logic.transaction.data.TransactionParadigm;
import zalmerio.logic.ui.ctrl.CtrlMgr;
import zalmerio.logic.ui.ctrl.DataSession;
import zalmerio.logic.ui.ctrl.RootWorkspace;
import zalmerio.logic.ui.ctrl.Workspace;
import zalmerio.logic.ui.menu.LogicMenuUtil;

/**
 * Class to render RootWorkspace, Workspace and it's members to xml in XTree format
 */

public class WorkspaceRenderer {

	/**
	 * Tag and attribute names written into the XML; every item gets the closed image in im0 and
	 * im2 and the open image in im1.
	 */
	public static final String XTREE_TAG = "tree";
	public static final String XTREE_ITEM_TAG = "item";
	public static final String USER_DATA_TAG = "userdata";

	public static final String ID_ATT = "id";
	public static final String TEXT_ATT = "text";
	public static final String TOOLTIP_ATT = "tooltip";
	public static final String IMAGE0_ATT = "im0";
	public static final String IMAGE1_ATT = "im1";
	public static final String IMAGE2_ATT = "im2";
	public static final String STYLE_ATT = "style";
	public static final String OPEN_ATT = "open";
	public static final String CALL_ATT = "call";
	public static final String CHILD_ATT = "child";
	public static final String NAME_ATT = "name";
	public static final String CHECKED_ATT = "checked";
	public static final String RADIO_ATT = "radio";
	public static final String NO_CHECKBOX_ATT = "nocheckbox";
	public static final String DISABLED_ATT = "disabled";

	UserContext userContext;

	RootWorkspace rootWorkspace;
	Workspace currWorkspace;
	DataSession currProject;
	
	
	/**
	 * These maps are read only through containsKey with a node's raw id, never its type-prefixed
	 * widget id. selectedProjTransactions maps a project id to a further map keyed by transaction
	 * id.
	 */
	HashMap selectedWorkspaces;
	HashMap selectedProjects;
	HashMap selectedTransactions;
	HashMap openWorkspaces;
	HashMap openProjects;
	HashMap selectedProjTransactions;

	boolean addParentIdToNodeId = false;
	/**
	 * Becomes the id attribute of the outer tree element in getRootTreeXML.
	 */
	String treeRootId;

	/**
	 * projectSelectOnly removes checkboxes from the root and workspaces; tranSelectOnly removes
	 * them from projects as well. showTransactions false stops projects listing transactions;
	 * showMonitorWS false drops any workspace whose id is "0".
	 */
	protected boolean projectSelectOnly = false;
	protected boolean tranSelectOnly = false;
	protected boolean showTransactions = true;
	protected boolean showMonitorWS = true;
	
	
	protected static Logger log = Logger.getLogger(WorkspaceRenderer.class);

	/**
	 * The open maps start null, meaning nothing is expanded unless selected; rootWorkspace still
	 * has to be set through setRootWorkspace.
	 */
	public WorkspaceRenderer(
		UserContext userContext,
		HashMap selectedWorkspaces,
		HashMap selectedProjects,
		HashMap selectedTransactions,
		String treeRootId) {

		this.userContext = userContext;
		this.selectedWorkspaces = selectedWorkspaces;
		this.selectedProjects = selectedProjects;
		this.selectedTransactions = selectedTransactions;
		this.treeRootId = treeRootId;
		this.currWorkspace = null;
		this.currProject = null;
	}

	/**
	 * Returns null when no root is set or when building the XML throws; the exception is logged.
	 */
	public String getRootTreeXML() {
		if (rootWorkspace == null)
			return null;

		Document doc = null;
		Element elem = null;
		try {
			doc = XMLUtil.buildXml();
			elem = doc.createElement(XTREE_TAG);
			elem.setAttribute(ID_ATT, treeRootId);
			// This walks down through getWorkspaceElem and getProjectElem, so afterwards
			// currWorkspace and currProject hold the last workspace and project rendered.
			Element e = renderWorkspaceMember(doc);
			if (e != null)
				elem.appendChild(e);

			return XMLUtil.getXml(elem, true);

		} catch (Exception e) {
			log.error("Failed to create tree xml", e);
			return null;
		}
	}

	/**
	 * Produces a bare tree element holding every project of currWorkspace, with no item for the
	 * workspace itself.
	 */
	public String getWorkspaceTreeXML() {
		if (currWorkspace == null)
			return null;

		Document doc = null;
		try {
			doc = XMLUtil.buildXml();
			Element e = renderProjectMember(doc);
			if (e != null)
				return XMLUtil.getXml(e, true);
		} catch (Exception e) {
			log.error("Failed to get get workspace tree xml", e);
		}

		return null;
	}

	/**
	 * Same pattern one level lower: a bare tree element holding every transaction of currProject.
	 */
	public String getProjectTreeXML() {
		if (currProject == null)
			return null;

		Document doc = null;
		try {
			doc = XMLUtil.buildXml();
			Element e = renderTransactionMember(doc);
			if (e != null)
				return XMLUtil.getXml(e, true);
		} catch (Exception e) {
			log.error("Failed to get project tree xml", e);
		}

		return null;
	}

	/**
	 * The root item is always marked open when it has members, whatever the selection maps hold.
	 */
	public Element renderWorkspaceMember(Document doc) {
		if (rootWorkspace == null)
			return null;

		String name = rootWorkspace.getName();
		String type = rootWorkspace.getType();

		String closeImg = LogicMenuUtil.imageWorkspaceRootClose;
		String openImg = LogicMenuUtil.imageWorkspaceRootOpen;
		String widgetId = rootWorkspace.getId();

		// With type "ws" and id "7" the widget id becomes "ws-7"; an empty or null type leaves the
		// raw id.
		if (type != null && type.length() > 0) {
			widgetId = type + "-" + widgetId;
		}

		// Double quotes turn into single quotes, and each backslash is then doubled, for example
		// one backslash in a name becomes two.
		name = name == null ? "" : name.replaceAll("\"", "'");
		name = name.replaceAll("\\\\", "\\\\\\\\");

		Element elem = null;
		elem = doc.createElement(XTREE_ITEM_TAG);
		elem.setAttribute(TEXT_ATT, name);
		elem.setAttribute(ID_ATT, widgetId);
		elem.setAttribute(IMAGE0_ATT, closeImg);
		elem.setAttribute(IMAGE1_ATT, openImg);
		elem.setAttribute(IMAGE2_ATT, closeImg);

		List workspaces = rootWorkspace.getMembers();
		if (workspaces != null && workspaces.size() > 0) {
			// In either select-only mode the root item shows no checkbox.
			if(tranSelectOnly || projectSelectOnly) {
				elem.setAttribute(NO_CHECKBOX_ATT, "1");
			}
			elem.setAttribute(CHILD_ATT, "1");
			elem.setAttribute(OPEN_ATT, "true");

			for (int i = 0; i < workspaces.size(); i++) {
				Workspace ws = (Workspace) workspaces.get(i);
				// Workspace "0" is left out unless showMonitorWS is set; getId() must return
				// non-null here because equals is called on it.
				if(!ws.getId().equals("0") || showMonitorWS) {
					Element childElem = getWorkspaceElem(doc, ws);
					if (childElem != null)
						elem.appendChild(childElem);
				}
			}
		}

		return elem;
	}

	/**
	 * Sets currWorkspace even when the workspace ends up with no child items.
	 */
	protected Element getWorkspaceElem(Document doc, Workspace workspace) {
		if (workspace == null)
			return null;

		currWorkspace = workspace;

		String name = workspace.getName();
		String type = workspace.getType();

		String closeImg = LogicMenuUtil.imageWorkspaceClose;
		String openImg = LogicMenuUtil.imageWorkspaceOpen;
		String widgetId = workspace.getId();

		if (type != null && type.length() > 0) {
			widgetId = type + '-' + widgetId;
		}

		name = name == null ? "" : name.replaceAll("\"", "'");
		name = name.replaceAll("\\\\", "\\\\\\\\");

		Element elem = null;

		elem = doc.createElement(XTREE_ITEM_TAG);
		elem.setAttribute(TEXT_ATT, name);
		elem.setAttribute(ID_ATT, widgetId);
		elem.setAttribute(IMAGE0_ATT, closeImg);
		elem.setAttribute(IMAGE1_ATT, openImg);
		elem.setAttribute(IMAGE2_ATT, closeImg);

		if(tranSelectOnly || projectSelectOnly) {
			elem.setAttribute(NO_CHECKBOX_ATT, "1");
		}

		// getMembers() must return a list here, since size() is called without a null check.
		if (workspace.getMembers().size() > 0) {
			elem.setAttribute(CHILD_ATT, "1");
			// Projects are rendered only when the workspace's raw id is in selectedWorkspaces or
			// openWorkspaces; otherwise child=1 is the only sign it has members.
			if ( 
					(selectedWorkspaces != null && selectedWorkspaces.containsKey(workspace.getId())) ||
					(openWorkspaces != null && openWorkspaces.containsKey(workspace.getId()))					
				) {
				elem.setAttribute(OPEN_ATT, "true");

				// Only a selected workspace, not a merely open one, is checked, and this happens
				// only when it has members.
				if (
						selectedWorkspaces != null && selectedWorkspaces.containsKey(workspace.getId()) 					
					) {
					elem.setAttribute(CHECKED_ATT, "true");
				}

				List projects = workspace.getMembers();
				DataSession project = null;
				Element e = null;
				for (int i = 0; i < projects.size(); i++) {
					project = (DataSession) projects.get(i);
					if(project != null) {
						e = getProjectElem(doc, project);
					}
					if (e != null)
						elem.appendChild(e);
				}
			}
		}

		return elem;
	}

	/**
	 * Unlike getWorkspaceElem, renders every project of currWorkspace whatever its selected or
	 * open state. Each getProjectElem call moves currProject along.
	 */
	public Element renderProjectMember(Document doc) {
		if (currWorkspace == null)
			return null;

		String type = currWorkspace.getType();
		String widgetId = currWorkspace.getId();
		
		if (type != null && type.length() > 0) {
			widgetId = type + '-' + widgetId;
		}

		Element elem = null;
		elem = doc.createElement(XTREE_TAG);
		elem.setAttribute(ID_ATT, widgetId);

		List projects = currWorkspace.getMembers();
		if (projects != null) {
			for (int i = 0; i < projects.size(); i++) {
				Element childElem = getProjectElem(doc, (DataSession) projects.get(i));
				if (childElem != null)
					elem.appendChild(childElem);
			}
		}

		return elem;
	}

	/**
	 * currProject is set first so that getTransactionElem, called below for this project's
	 * members, builds ids and per-project selections from it.
	 */
	protected Element getProjectElem(Document doc, DataSession project) {
		if (project == null)
			return null;

		currProject = project;

		String name = project.getName();
		String type = project.getType();

		String closeImg = LogicMenuUtil.imageProjectClose;
		String openImg = LogicMenuUtil.imageProjectOpen;
		String widgetId = project.getId();

		if (type != null && type.length() > 0) {
			widgetId = type + '-' + widgetId;
		}

		name = name == null ? "" : name.replaceAll("\"", "'");
		name = name.replaceAll("\\\\", "\\\\\\\\");

		Element elem = null;
		elem = doc.createElement(XTREE_ITEM_TAG);
		elem.setAttribute(TEXT_ATT, name);
		elem.setAttribute(ID_ATT, widgetId);
		elem.setAttribute(IMAGE0_ATT, closeImg);
		elem.setAttribute(IMAGE1_ATT, openImg);
		elem.setAttribute(IMAGE2_ATT, closeImg);

		// With showTransactions off, a project is shown as a leaf without child=1.
		if(project.getMembers().size() > 0 && isShowTransactions()) {
			// tranSelectOnly removes the project checkbox; projectSelectOnly keeps it.
			if(tranSelectOnly) {
				elem.setAttribute(NO_CHECKBOX_ATT, "1");
			}
			elem.setAttribute(CHILD_ATT, "1");
			// Expanded and filled with transactions only when selected or open, the same rule as
			// workspaces.
			if(         
					(selectedProjects != null && selectedProjects.containsKey(project.getId())) ||
					(openProjects != null && openProjects.containsKey(project.getId()))
					)
			{
				elem.setAttribute(OPEN_ATT, "true");

				List transactions = project.getMembers();
				Element e = null;
				if(transactions != null) {
					for(int i = 0; i < transactions.size(); i++) {
						e = getTransactionElem(doc, (TransactionParadigm)transactions.get(i));
						if(e != null) elem.appendChild(e);
					}
				}
			}
		}

		// Unlike workspaces, a selected project is checked even with no members or with
		// transactions hidden.
		if(         
				(selectedProjects != null && selectedProjects.containsKey(project.getId())) 			
		)
		{
			elem.setAttribute(CHECKED_ATT, "true");
		}

		return elem;
	}

	/**
	 * Renders the transactions of the current project as a tree element.
	 * 
	 * @param doc
	 *            Root document element
	 */
	public Element renderTransactionMember(Document doc) {
		// Null until setProject is called or a getProjectElem call has run.
		if (currProject == null)
			return null;

		String type = currProject.getType();
		String widgetId = currProject.getId();
		if (type != null && type.length() > 0) {
			widgetId = type + '-' + widgetId;
		}

		Element elem = null;
		elem = doc.createElement(XTREE_TAG);
		elem.setAttribute(ID_ATT, widgetId);

		List transactions = currProject.getMembers();
		if (transactions != null) {
			for (int i = 0; i < transactions.size(); i++) {
				Element childElem = getTransactionElem(doc, (TransactionParadigm) transactions.get(i));
				if (childElem != null)
					elem.appendChild(childElem);
			}
		}

		return elem;
	}

	/**
	 * Builds a leaf item: transactions never get child or open attributes.
	 */
	protected Element getTransactionElem(Document doc, TransactionParadigm transaction) {
		if (transaction == null)
			return null;

		String name = transaction.getName();
		String type = transaction.getType();

		// One runtime image serves for closed, open and leaf states.
		String closeImg = LogicMenuUtil.imageProjectRuntime;
		String openImg = LogicMenuUtil.imageProjectRuntime;
		String widgetId = transaction.getId();

		HashMap currProjTransactions = null;
		// With a current project the id is type-projectId@transactionId: type "tr", project "5",
		// transaction "9" gives "tr-5@9". The same transaction under two projects therefore gets
		// two ids. Without a current project the raw id is used with no type prefix.
		if (currProject != null) {
			widgetId = currProject.getId() + "@" + widgetId;
			if (type != null && type.length() > 0) {
				widgetId = type + '-' + widgetId;
			}
			if (selectedProjTransactions != null) {
				// The value stored for the project id must be a HashMap keyed by transaction id,
				// because of this cast.
				currProjTransactions = (HashMap) selectedProjTransactions.get(currProject.getId());
			}
		}

		name = name == null ? "" : name.replaceAll("\"", "'");
		name = name.replaceAll("\\\\", "\\\\\\\\");

		Element elem = null;
		elem = doc.createElement(XTREE_ITEM_TAG);
		elem.setAttribute(TEXT_ATT, name);
		elem.setAttribute(ID_ATT, widgetId);
		elem.setAttribute(IMAGE0_ATT, closeImg);
		elem.setAttribute(IMAGE1_ATT, openImg);
		elem.setAttribute(IMAGE2_ATT, closeImg);

		// Checked when the transaction id is selected globally or within the current project.
		if( 
				(selectedTransactions != null && selectedTransactions.containsKey(transaction.getId())) 			||
				(currProjTransactions != null && currProjTransactions.containsKey(transaction.getId()))
		)
		{
			elem.setAttribute(CHECKED_ATT, "true");
		}

		return elem;
	}

	/**
	 * Adds each transaction paradigm id of the project to the map, as both key and value. An
	 * unknown project leaves the map unchanged. An exception is logged and ends the loop, keeping
	 * ids already added.
	 */
	public static void addAllProjectChildren(String projectid, HashMap transactions) {
		try {
			CtrlMgr ctrlMgr = ConfigMgr.getInstance().getCtrlMgr();
			DataSession project = ctrlMgr.getDataSessionById(projectid);
			if (project == null)
				return;
			String[] members = ctrlMgr.getTransactionParadigmForSessionPradigm(project.getId());
			for (int i = 0; i < members.length; i++) {
				transactions.put(members[i], members[i]);
			}
		} catch (Exception e) {
			log.error("Failed to add all children for project " + projectid, e);
		}
	}

	/**
	 * Adds each project id of the workspace to projects, and each new project's transactions to
	 * transactions.
	 */
	public static void addAllWorkspaceChildren(String wsId, HashMap projects, HashMap transactions) {
		try {
			CtrlMgr ctrlMgr = ConfigMgr.getInstance().getCtrlMgr();
			Workspace workspace = ctrlMgr.getWorkspaceById(wsId);
			if (workspace == null)
				return;
			String[] members = workspace.getSessIdLst();
			for (int i = 0; i < members.length; i++) {
				// A project already in projects is skipped entirely, so this call does not add its
				// transactions.
				if (!projects.containsKey(members[i])) {
					projects.put(members[i], members[i]);
					addAllProjectChildren(members[i], transactions);
				}
			}
		} catch (Exception e) {
			log.error("Failed to get all children for workspace " + wsId, e);
		}
	}

	
	/**
	 * Fills in ancestors: each project holding a transaction in trans goes into projs, then each
	 * project in projs (including those just added) puts its parent workspace into wss. Example:
	 * trans {t1}, t1 in p1 and p2, p1 in w1, p2 in w2 gives projs += p1, p2 and wss += w1, w2.
	 * Null maps are skipped, and unknown projects are ignored.
	 */
	public static void addParents(HashMap wss, HashMap projs, HashMap trans) {
		CtrlMgr mgr = ConfigMgr.getInstance().getCtrlMgr();
		if(trans != null) {
			for(Iterator it = trans.keySet().iterator(); it.hasNext();) {
				String tid = (String) it.next();
				String pids[] = mgr.getSessionParadigmIdsForTransactionParadigm(tid);
				if(pids != null) {
					for(int i = 0; i < pids.length; i++) {
						if(projs != null) projs.put(pids[i], pids[i]);
					}
				}
			}
		}
		if(projs != null) {
			for(Iterator it = projs.keySet().iterator(); it.hasNext();) {
				String pid = (String) it.next();
				DataSession ds = mgr.getDataSessionById(pid);
				if(ds != null) {
					String wsid = ds.getParentWorkspaceId();
					if(wsid != null && wss != null) {
						wss.put(wsid, wsid);
					}
				}
			}
		}
	}
	
	
	
	
	public DataSession getProject() {
		return currProject;
	}

	/**
	 * Chooses the project that getProjectTreeXML renders; a later full-tree render overwrites it.
	 */
	public void setProject(DataSession project) {
		this.currProject = project;
	}

	public Workspace getWorkspace() {
		return currWorkspace;
	}

	/**
	 * Chooses the workspace that getWorkspaceTreeXML renders; a later full-tree render overwrites
	 * it.
	 */
	public void setWorkspace(Workspace workspace) {
		this.currWorkspace = workspace;
	}

	/**
	 * Leaves every map, treeRootId, userContext and rootWorkspace null until setters are called.
	 */
	public WorkspaceRenderer() {
		super();
	}

	public boolean isAddParentIdToNodeId() {
		return addParentIdToNodeId;
	}

	public void setAddParentIdToNodeId(boolean addParentIdToNodeId) {
		this.addParentIdToNodeId = addParentIdToNodeId;
	}

	public RootWorkspace getRootWorkspace() {
		return rootWorkspace;
	}

	/**
	 * Must be set before getRootTreeXML or renderWorkspaceMember return anything but null.
	 */
	public void setRootWorkspace(RootWorkspace rootWorkspace) {
		this.rootWorkspace = rootWorkspace;
	}

	public HashMap getSelectedProjects() {
		return selectedProjects;
	}

	public void setSelectedProjects(HashMap selectedProjects) {
		this.selectedProjects = selectedProjects;
	}

	public HashMap getSelectedTransactions() {
		return selectedTransactions;
	}

	public void setSelectedTransactions(HashMap selectedTransactions) {
		this.selectedTransactions = selectedTransactions;
	}

	public HashMap getSelectedWorkspaces() {
		return selectedWorkspaces;
	}

	public void setSelectedWorkspaces(HashMap selectedWorkspaces) {
		this.selectedWorkspaces = selectedWorkspaces;
	}

	public String getTreeRootId() {
		return treeRootId;
	}

	public void setTreeRootId(String treeRootId) {
		this.treeRootId = treeRootId;
	}

	public UserContext getUserContext() {
		return userContext;
	}

	public void setUserContext(UserContext userContext) {
		this.userContext = userContext;
	}

	public HashMap getOpenProjects() {
		return openProjects;
	}

	/**
	 * Ids here expand a project without checking it.
	 */
	public void setOpenProjects(HashMap openProjects) {
		this.openProjects = openProjects;
	}

	public HashMap getOpenWorkspaces() {
		return openWorkspaces;
	}

	public void setOpenWorkspaces(HashMap openWorkspaces) {
		this.openWorkspaces = openWorkspaces;
	}

	public boolean isProjectSelectOnly() {
		return projectSelectOnly;
	}

	public void setProjectSelectOnly(boolean projectSelectOnly) {
		this.projectSelectOnly = projectSelectOnly;
	}

	public boolean isTranSelectOnly() {
		return tranSelectOnly;
	}

	public void setTranSelectOnly(boolean tranSelectOnly) {
		this.tranSelectOnly = tranSelectOnly;
	}

	public HashMap getSelectedProjTransactions() {
		return selectedProjTransactions;
	}

	/**
	 * Maps a project id to a HashMap keyed by transaction id; a value of another type fails the
	 * cast in getTransactionElem.
	 */
	public void setSelectedProjTransactions(HashMap selectedProjTransactions) {
		this.selectedProjTransactions = selectedProjTransactions;
	}

	public boolean isShowTransactions() {
		return showTransactions;
	}

	public void setShowTransactions(boolean showTransactions) {
		this.showTransactions = showTransactions;
	}

	public boolean isShowMonitorWS() {
		return showMonitorWS;
	}

	public void setShowMonitorWS(boolean showMonitorWS) {
		this.showMonitorWS = showMonitorWS;
	}

	

}
