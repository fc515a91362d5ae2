/*
 * Builds a menu tree of workspaces, their data sessions and each session's runtimes. The menu
 * entry point starts a root node and handles each workspace from the control manager. A workspace
 * the user may see gets its own node through createFromWorkspace, which adds its visible sessions
 * through createFromSession. For a hidden workspace, its visible sessions go straight under the
 * root. A session shows its runtime children only when its id is in a set kept as a global
 * attribute of the user environment under TREE_DATA_SESSIONS, and runtime nodes are labelled with
 * a formatted time.
 */
package zalmerio.logic.ui.menu;

import java.text.SimpleDateFormat;
import java.util.HashSet;

import omega.ui.models.tree.ODefaultMutableTreeNode;
import omega.ui.models.tree.OMutableTreeNode;

import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.menu.MenuData;
import zalmerio.eye.menu.MutableCreator;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.UserEnvironment;
import zalmerio.logic.ConfigMgr;
import zalmerio.logic.ui.ctrl.CtrlMgr;
import zalmerio.logic.ui.ctrl.DataSession;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;
import zalmerio.logic.ui.ctrl.RootWorkspace;
import zalmerio.logic.ui.ctrl.Workspace;
import zalmerio.logic.util.LogicUserContext;

public class WorkspaceMenuLoader implements MutableCreator {
	/**
	 * Pattern comes from the htmlInputDateFormat property, falling back to MM/dd/yyyy HH:mm:ss; it
	 * is used only to label runtime nodes.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat(Configuration.getInstance().getPropertiesManager()
			.getProperty("htmlInputDateFormat", "MM/dd/yyyy HH:mm:ss"));
	/**
	 * Key of the environment attribute holding the ids of data sessions whose runtime children are
	 * built and shown open.
	 */
	public final static String TREE_DATA_SESSIONS = "treeDataSession";

	public OMutableTreeNode creatMutableNodeFromElement(Element elem, UserSecurity user) {
		return this.creatMutableNodeFromElement(elem, user, null);
	}

	/**
	 * With no environment, a new context holding only the user is built, so the visibility checks
	 * below still apply.
	 */
	public OMutableTreeNode creatMutableNodeFromElement(Element elem, UserSecurity user, UserEnvironment env) {
		UserContext userContext;
		if (env != null)
			userContext = env.getUserContext();
		else {
			userContext = new UserContext();
			userContext.setUser(user);
		}
		MenuData md = LogicMenuUtil.getMenuDataForRootWorkspaceNode();
		ODefaultMutableTreeNode mnode = new ODefaultMutableTreeNode("Workspaces", md.getLink(), md.getSlideMenuId(), "workspaces", md
				.getImageOpen(), md.getImageClose(), md.getPopupKey());

		CtrlMgr ctrlMgr = ConfigMgr.getInstance().getCtrlMgr();
		// A missing control manager or a null workspace list gives a root with no children.
		Workspace[] workspaces = ctrlMgr == null ? null : ctrlMgr.getWorkspaces();
		if (workspaces == null)
			workspaces = new Workspace[0];

		for (int i = 0; i < workspaces.length; i++) {
			// A hidden workspace is not dropped: its visible sessions are attached directly to the
			// root instead.
			if (userContext != null && !LogicUserContext.isWorkspaceVisible(userContext, workspaces[i])) {
				addSessionNodesFromWorkspace(ctrlMgr, workspaces[i], userContext, mnode, env);
				continue;
			}
			ODefaultMutableTreeNode n = createFromWorkspace(ctrlMgr, workspaces[i], userContext, env);
			mnode.add(n);
		}

		return mnode;
	}

	/**
	 * Unlike the menu entry point, this asks the control manager for the context's workspaces and
	 * skips hidden ones entirely. The root node's id is "Workspace_" plus the synthetic id, giving
	 * "Workspace_Workspaces".
	 */
	public ODefaultMutableTreeNode createRootWorkspace(CtrlMgr ctrlMgr, UserContext userContext, UserEnvironment env) {
		if (ctrlMgr == null)
			ctrlMgr = ConfigMgr.getInstance().getCtrlMgr();

		RootWorkspace rootWorkspace = new RootWorkspace();
		rootWorkspace.setName("Workspaces");
		rootWorkspace.setId("Workspaces");
		Workspace[] workspaces = ctrlMgr.getWorkspaces(userContext);
		ODefaultMutableTreeNode mnode = null;
		MenuData md = LogicMenuUtil.getMenuDataForWorkspaceNode(rootWorkspace, false);
		String link = md.getLink();
		String imageOpen = md.getImageOpen();
		String imageClose = md.getImageClose();
		mnode = new ODefaultMutableTreeNode(rootWorkspace.getName(), link, "", "Workspace_" + rootWorkspace.getId(), imageOpen, imageClose,
				md.getPopupKey());

		for (int i = 0; i < workspaces.length; i++) {
			if (userContext != null && !LogicUserContext.isWorkspaceVisible(userContext, workspaces[i]))
				continue;
			ODefaultMutableTreeNode n = createFromWorkspace(ctrlMgr, workspaces[i], userContext, env);
			mnode.add(n);
		}

		return mnode;
	}

	public ODefaultMutableTreeNode createFromWorkspace(CtrlMgr ctrlMgr, Workspace node, UserContext userContext, UserEnvironment env) {
		if (ctrlMgr == null)
			ctrlMgr = ConfigMgr.getInstance().getCtrlMgr();
		ODefaultMutableTreeNode mnode = null;
		// The flag is true when the user may not edit the workspace, so the menu data can differ
		// for read-only nodes.
		MenuData md = LogicMenuUtil.getMenuDataForWorkspaceNode(node, !LogicUserContext.isWorkspaceEditable(userContext, node));
		String link = md.getLink();
		String imageOpen = md.getImageOpen();
		String imageClose = md.getImageClose();
		mnode = new ODefaultMutableTreeNode(node.getName(), link, "", node.getId(), imageOpen, imageClose, md.getPopupKey());
		mnode.setType("Workspace");
		DataSession[] sessions = ctrlMgr.getDataSessionsByWorkspace(node.getId());
		if (sessions == null)
			sessions = new DataSession[0];

		for (int i = 0; i < sessions.length; i++) {
			if (userContext != null && !LogicUserContext.isDataSessionVisible(userContext, sessions[i]))
				continue;
			ODefaultMutableTreeNode n = createFromSession(ctrlMgr, sessions[i], userContext, env);
			mnode.add(n);
		}

		return mnode;
	}

	public ODefaultMutableTreeNode createFromSession(CtrlMgr ctrlMgr, DataSession node, UserContext userContext, UserEnvironment env) {
		if (ctrlMgr == null)
			ctrlMgr = ConfigMgr.getInstance().getCtrlMgr();

		ODefaultMutableTreeNode mnode = null;
		MenuData md = LogicMenuUtil.getMenuDataForSessionNode(node, !LogicUserContext.isDataSessionEditable(userContext, node));
		// Runtimes of the session with id "0" are labelled "transactions" instead of with a
		// timestamp.
		boolean isOnline = node.getId().equals("0");
		HashSet treeSessionRuntimes = null;
		if (env != null)
			treeSessionRuntimes = (HashSet) env.getGlobalAttribute(WorkspaceMenuLoader.TREE_DATA_SESSIONS);
		// The set is created empty and stored on first use, so later calls in the same environment
		// share and read the same instance.
		if (env != null && treeSessionRuntimes == null) {
			treeSessionRuntimes = new HashSet();
			env.setGlobalAttribute(WorkspaceMenuLoader.TREE_DATA_SESSIONS, treeSessionRuntimes);
		}

		String link = md.getLink();
		String imageOpen = md.getImageOpen();
		String imageClose = md.getImageClose();
		mnode = new ODefaultMutableTreeNode(node.getName(), link, "", node.getId(), imageOpen, imageClose, md.getPopupKey());
		mnode.setType("DataSession");

		boolean addChildren = true;
		// For example, if the set holds "7", session "7" is marked open and gets runtime children.
		// Any other session gets none, though hasChildren is still set below when runtimes exist.
		if (treeSessionRuntimes != null && treeSessionRuntimes.contains(node.getId())) {
			addChildren = true;
			mnode.setIsOpen(true);
		} else {
			addChildren = false;
		}

		DataSessionRuntime[] sessions = ctrlMgr.getDataSessionRuntimeForSessionPgm(node.getId());
		if (sessions != null && sessions.length > 0) {
			mnode.setHasChildren(true);
		}
		if (addChildren && sessions != null) {
			for (int i = 0; i < sessions.length; i++) {
				ODefaultMutableTreeNode n = createFromSessionRuntime(ctrlMgr, sessions[i], userContext, isOnline);
				mnode.add(n);
			}
		}
		return mnode;
	}

	protected ODefaultMutableTreeNode createFromSessionRuntime(CtrlMgr ctrlMgr, DataSessionRuntime node, UserContext userContext, boolean isOnline) {
		ODefaultMutableTreeNode mnode = null;
		MenuData md = LogicMenuUtil.getMenuDataForSessionRuntimeNode(node);
		String link = md.getLink();
		String imageOpen = md.getImageOpen();
		String imageClose = md.getImageClose();
		// The start time is used when it is non-zero, else the creation time. A runtime with start
		// 0 is labelled with its creation time plus "*".
		long time = node.getStartTime() != 0 ? node.getStartTime() : node.getCreatedTime();

		java.sql.Date startTime = new java.sql.Date(time);
		String name = dateFormat.format(startTime);
		if (node.getStartTime() == 0)
			name = name + "*";
		// The online label replaces the whole timestamp, including any "*".
		if(isOnline)
			name = "transactions";
		mnode = new ODefaultMutableTreeNode(name, link, "", node.getId(), imageOpen, imageClose, md.getPopupKey());
		mnode.setType("SessionRuntime");
		return mnode;
	}

	/**
	 * Adds the workspace's visible sessions to the given parent rather than to a new workspace
	 * node, using the same filter as createFromWorkspace.
	 */
	protected void addSessionNodesFromWorkspace(CtrlMgr ctrlMgr, Workspace node, UserContext userContext, ODefaultMutableTreeNode mnode, UserEnvironment env) {
		DataSession[] sessions = ctrlMgr.getDataSessionsByWorkspace(node.getId());
		if (sessions == null)
			sessions = new DataSession[0];

		for (int i = 0; i < sessions.length; i++) {
			if (userContext != null && !LogicUserContext.isDataSessionVisible(userContext, sessions[i]))
				continue;
			ODefaultMutableTreeNode n = createFromSession(ctrlMgr, sessions[i], userContext, env);
			mnode.add(n);
		}
	}
}
