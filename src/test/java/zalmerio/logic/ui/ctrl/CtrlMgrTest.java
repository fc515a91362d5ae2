/*
 * Makes a workspace, a session with one paradigm and a runtime through CtrlMgr, then checks them
 * in a copy and after a restart. Make adds them, exercises a runtime's transaction list, and
 * builds a second CtrlMgr from the workspaces descriptor element. List runs as a new process over
 * the same folder and prints what was persisted, the renderer's tree XML and the menu tree. Both
 * print through the helper below, which skips the shipped workspace "0".
 */
package zalmerio.logic.ui.ctrl;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.ModuleMemberPermissions;
import zalmerio.eye.TestProduct;
import zalmerio.eye.util.XMLUtil;
import omega.ui.models.tree.ODefaultMutableTreeNode;
import zalmerio.logic.LogicTestProduct;
import zalmerio.logic.ui.menu.WorkspaceMenuLoader;
import zalmerio.logic.ui.util.WorkspaceRenderer;
import zalmerio.logic.ui.ctrl.admin.xml.CtrlMgrXMLHandler;

/**
 * Workspaces and data sessions (projects) kept by the control manager in the repository's XML
 * files: made, then listed by a new start, and copied through the descriptor a configuration image
 * holds.
 */
public class CtrlMgrTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Make {
		public static void main(String[] args) throws Exception {
			CtrlMgr ctrl = LogicTestProduct.load().getCtrlMgr();
			Workspace ws = new Workspace();
			ws.setName("Sales");
			ModuleMemberPermissions perms = new ModuleMemberPermissions();
			perms.addEditMember("admin");
			ws.setPermissions(perms);
			ctrl.addWorkspace(ws);
			DataSession ds = new DataSession();
			ds.setName("Orders");
			ds.setHoursToKeep(5);
			ctrl.addDataSession(ds, ws.getId());
			ctrl.addTransactionToSessionParadigm(ds.getId(), "T1");
			DataSessionRuntime dsr = new DataSessionRuntime();
			dsr.setDataSesParadigmId(ds.getId());
			dsr.setName("run 1");
			ctrl.addRuntimeDataSession(dsr);
			// a transaction added to the run is listed; deleting them all keeps the run
			ctrl.addTransactionToSessionRuntime(dsr.getId(), "t1");
			boolean listed = Arrays.asList(ctrl.getTransactionIdsForSessionRuntime(dsr.getId())).contains("t1");
			// The run starts with t1 listed; after all its transactions are deleted the list is
			// empty but the run itself stays, giving "true 0".
			ctrl.deleteAllTransactionFromSessionRuntime(dsr.getId());
			System.out.println("RUN TRANSACTIONS " + listed + " " + ctrl.getTransactionIdsForSessionRuntime(dsr.getId()).length);
			Document doc = XMLUtil.buildXml();
			// The descriptor is built into a fresh DOM from the workspaces and the Sales sessions,
			// and the copy is a new manager made from that element alone.
			Element elem = ctrl.getWorkspacesDescriptor(doc, ctrl.getWorkspaces(), ctrl.getDataSessionsByWorkspace(ws.getId()));
			CtrlMgr copy = new CtrlMgr(new CtrlMgrXMLHandler(), elem);
			print("COPY", copy);
			System.exit(0);
		}
	}

	public static class List {
		public static void main(String[] args) throws Exception {
			CtrlMgr ctrl = LogicTestProduct.load().getCtrlMgr();
			print("LIST", ctrl);
			Workspace ws = ctrl.getWorkspaceByName("Sales");
			DataSession ds = ctrl.getDataSessionByName("Orders");
			// One runtime is expected for Orders, the one Make added.
			System.out.println("RUNTIMES " + ctrl.getDataSessionRuntimeForSessionPgm(ds.getId()).length + " in " + ws.getName());
			// the workspaces as the tree widget's XML, and as the menu tree with its pop-up menus
			RootWorkspace top = new RootWorkspace();
			top.setName("Workspaces");
			top.setId("Workspaces");
			top.addDataSessionId(ws.getId());
			WorkspaceRenderer renderer = new WorkspaceRenderer(null, null, null, null, "tree0");
			renderer.setRootWorkspace(top);
			// Runs of whitespace collapse to single spaces, so each tree fits on one output line
			// for the regex checks.
			System.out.println("TREE " + renderer.getRootTreeXML().replaceAll("\\s+", " "));
			renderer.setWorkspace(ws);
			System.out.println("WORKSPACE TREE " + renderer.getWorkspaceTreeXML().replaceAll("\\s+", " "));
			print("MENU", new WorkspaceMenuLoader().createRootWorkspace(ctrl, null, null), "");
			System.exit(0);
		}
	}

	/**
	 * Prints a node, then its children with one more dash per level: the root as "MENU",
	 * workspaces as "MENU-" and sessions as "MENU--".
	 */
	static void print(String what, ODefaultMutableTreeNode node, String indent) {
		System.out.println(what + indent + " " + node.getName() + " " + node.getLink() + " popup " + node.getPopupKey());
		for (int i = 0; i < node.getChildCount(); i++)
			print(what, (ODefaultMutableTreeNode) node.getChildAt(i), indent + "-");
	}

	static void print(String what, CtrlMgr ctrl) {
		Workspace[] wss = ctrl.getWorkspaces();
		for (int i = 0; i < wss.length; i++) {
			if (wss[i].getId().equals("0")) // the shipped online workspace
				continue;
			System.out.println(what + " WORKSPACE " + wss[i].getName() + " editors " + wss[i].getPermissions().getEditMembers());
			// The session is found by the name Orders, not through the loop's workspace, so each
			// printed workspace shows that same session.
			DataSession ds = ctrl.getDataSessionByName("Orders");
			System.out.println(what + " SESSION " + ds.getName() + " of " + ctrl.getWorkspaceById(ds.getParentWorkspaceId()).getName()
					+ " keeps " + ds.getHoursToKeep() + " transactions " + Arrays.asList(ds.getTransParadigmIds()));
		}
	}

	@Test
	public void workspacesAndSessionsAreKeptAndCopied() throws Exception {
		File root = LogicTestProduct.make(tmp.getRoot());
		String made = TestProduct.run(root, Make.class);
		assertTrue(made, made.contains("COPY WORKSPACE Sales editors [admin]"));
		assertTrue(made, made.contains("COPY SESSION Orders of Sales keeps 5 transactions [T1]"));
		assertTrue(made, made.contains("RUN TRANSACTIONS true 0"));
		String listed = TestProduct.run(root, List.class);
		assertTrue(listed, listed.contains("LIST WORKSPACE Sales editors [admin]"));
		assertTrue(listed, listed.contains("LIST SESSION Orders of Sales keeps 5 transactions [T1]"));
		assertTrue(listed, listed.contains("RUNTIMES 1 in Sales"));
		assertTrue(listed, listed.matches("(?s).*TREE <tree id=\"tree0\"><item [^>]*id=\"Workspace-Workspaces\"[^>]*><item [^>]*text=\"Sales\"/></item></tree>.*"));
		assertTrue(listed, listed.matches("(?s).*WORKSPACE TREE <tree id=\"Workspace-Sales_\\d+\"><item id=\"DataSession-Orders_[^>]*text=\"Orders\"/></tree>.*"));
		assertTrue(listed, listed.contains("MENU- Sales logic/admin/session/sessionsListView.jsp?workspaceId=Sales_"));
		// The backreference makes the popup argument the same session id as the link's sessionId.
		assertTrue(listed, listed.matches("(?s).*MENU-- Orders logic/admin/session/sessionView.jsp\\?sessionId=(Orders_\\d+) popup 'sessionMenu','\\1'.*"));
	}
}
