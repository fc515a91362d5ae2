/*
 * Checks that every kind of site menu drops the entries a user may not use or that no component
 * covers. The test writes a product root with every isEnabled switched on and an extra user, bob.
 * It also writes menu files whose items are plain, secured by editLog or addModule, or gated by
 * componentVerify Dashboards. Menus.main then logs in admin and then bob, builds the tree, popup,
 * context and quick menus for each, and prints one compact key=value line per menu. The expected
 * lines show that admin keeps the secured entries, bob keeps only the plain ones, and no
 * Dashboards entry survives for either user.
 */
package zalmerio.eye.menu;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import omega.ui.models.tree.ODefaultMutableTreeNode;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.TestProduct;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.security.WebSecurityManager;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.UserEnvironment;

/**
 * The menus of the site (tree, popups, context and quick menus) read from conf/menus, each entry
 * kept only when the user has its permission and its component is licensed.
 */
public class MenuManagerTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Menus
	{
		/**
		 * Builds a request whose only parameters are username and password, with an empty one-slot
		 * HttpSession array. It logs that request in through the WebSecurityManager singleton and
		 * returns the UserSecurity the manager holds for the same request. Both test users have
		 * their name as their password.
		 */
		static UserSecurity login(String user, String password) throws Exception
		{
			Map<String, String> params = new HashMap<String, String>();
			params.put("username", user);
			params.put("password", password);
			HttpServletRequest req = TestProduct.request(params, new HashMap<String, String>(), null, null, new HttpSession[1]);
			WebSecurityManager.getInstance().login(req);
			return WebSecurityManager.getInstance().getUserSecurity(req);
		}

		/**
		 * Renders a node as its name, followed, if it has children, by their renderings in
		 * parentheses separated by single spaces. For example, a root _ with children Home and
		 * Admin, where Admin holds Users, gives _(Home Admin(Users)). A leaf gives only its name.
		 */
		static String tree(ODefaultMutableTreeNode node)
		{
			StringBuilder sb = new StringBuilder(node.getName());
			if (node.getChildCount() > 0)
			{
				sb.append('(');
				for (Enumeration e = node.children(); e.hasMoreElements();)
					sb.append(tree((ODefaultMutableTreeNode) e.nextElement())).append(e.hasMoreElements() ? " " : "");
				sb.append(')');
			}
			return sb.toString();
		}

		/**
		 * Renders a list as [id id ...], writing a MenuGroup's own items right after its id with
		 * no space between, e.g. [view more[m_view]]. An empty list gives [].
		 */
		static String items(List items)
		{
			StringBuilder sb = new StringBuilder();
			for (Object o : items)
				sb.append(((MenuItem) o).id).append(o instanceof MenuGroup ? "" + items(((MenuGroup) o).items) : "").append(' ');
			return "[" + sb.toString().trim() + "]";
		}

		/**
		 * Each pass creates a fresh UserContext and UserEnvironment for the user just logged in,
		 * so every menu below is built against that user alone.
		 */
		public static void main(String[] args) throws Exception
		{
			for (String name : new String[] { "admin", "bob" })
			{
				UserSecurity user = login(name, name);
				UserContext ctx = new UserContext();
				ctx.setUser(user);
				UserEnvironment env = new UserEnvironment();
				env.setUserContext(ctx);
				MenuManager mgr = MenuManager.getInstance();
				ODefaultMutableTreeNode root = (ODefaultMutableTreeNode) mgr.getTreeMenuModel(user, env).getRoot();
				System.out.println(name + ".tree=" + tree(root));
				System.out.println(name + ".popup=" + items(mgr.getPopupMenues().getPopupById("logPopup").getItems()));

				ContextMenu context = new ContextMenu();
				// The file name reports selects conf/menus/context/reports.xml. loadPopups reads
				// and filters it against env, so it runs before getPopupsScript.
				context.setFileName("reports");
				context.loadPopups(env);
				// Newlines are stripped so the whole generated script stays on the one printed
				// line that TestProduct.value reads back.
				System.out.println(name + ".context=" + context.getPopupsScript().replace("\n", ""));

				QuickMenuManager quick = new QuickMenuManager();
				// The printed flag tells whether the users item, nested inside the settings group,
				// can still be found by id after load has filtered the menu for this user.
				quick.load(user);
				System.out.println(name + ".quick=" + items(((MenuGroup) quick.getRoot()).items) + ","
						+ (quick.getMenuItemById("users") != null));
			}
			// System.exit ends the process at once, whatever threads are still running.
			System.exit(0);
		}
	}

	@Test
	public void menusKeepWhatTheUserMayUseAndTheLicenceCovers() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		File conf = new File(root, "conf/general/Zalmerio.xml");
		// Every isEnabled="false" in the general configuration is turned to true before any menu
		// is read.
		TestProduct.write(root, "conf/general/Zalmerio.xml", TestProduct.read(conf).replace("isEnabled=\"false\"", "isEnabled=\"true\""));
		// Adds bob, password bob, in group All only. The expected lines show him losing the
		// entries tied to editLog and addModule.
		TestProduct.write(root, "conf/general/security/users.xml", TestProduct.read(new File(root, "conf/general/security/users.xml"))
				.replace("</Repository>", "<User classKey=\"zalmerio.eye.entities.ZalmerioUser\" name=\"bob\" password=\"bob\">"
						+ "<AssociatedGroup name=\"All\"/></User></Repository>"));
		// Item template taking an id, a name, a link and an optional extra attribute. The three
		// items it produces are plain, secured by editLog, and gated by the Dashboards component.
		String item = "<MenuItem id=\"%s\" name=\"%s\" link=\"%s\" %s/>";
		String items = String.format(item, "view", "View", "view.jsp", "")
				+ String.format(item, "edit", "Edit", "edit.jsp", "secureActionId=\"editLog\"")
				+ String.format(item, "dash", "Dashboard", "dash.jsp", "componentVerify=\"Dashboards\"");
		// Loader nodes given by classKey are mixed with a secured Admin node and a component-gated
		// Dashboards node. The logPopup's More group repeats the three items with ids prefixed m_,
		// made by rewriting every id=" in the copied string.
		TestProduct.write(root, "conf/menus/tree.xml", "<Tree><TreeNode classKey=\"zalmerio.eye.menu.HomeLoader\"/>"
				+ "<TreeNode name=\"Admin\" id=\"admin\" secureActionId=\"addModule\"><TreeNode name=\"Users\" id=\"users\"/></TreeNode>"
				+ "<TreeNode name=\"Dashboards\" id=\"dashboards\" componentVerify=\"Dashboards\"/>"
				+ "<TreeNode classKey=\"zalmerio.eye.menu.SearchMenuLoader\"/><TreeNode classKey=\"zalmerio.eye.menu.LogoutLoader\"/>"
				+ "<PopupMenues defaultMenuWidth=\"120\"><PopupMenu id=\"logPopup\">" + items
				+ "<MenuGroup id=\"more\" name=\"More\">" + items.replace("id=\"", "id=\"m_") + "</MenuGroup></PopupMenu></PopupMenues></Tree>");
		TestProduct.write(root, "conf/menus/context/reports.xml", "<ContextMenu><PopupMenues><PopupMenu id=\"rep\">" + items
				+ "</PopupMenu></PopupMenues></ContextMenu>");
		// The settings group nests a users item secured by editLog. The expected admin line lists
		// settings ahead of view and edit, so the printed order is not the file order.
		TestProduct.write(root, "conf/menus/quickMenus.xml", "<QuickMenus><MenuGroup id=\"quick\" name=\"Quick\">" + items
				+ "<MenuGroup id=\"settings\" name=\"Settings\"><MenuItem id=\"users\" name=\"Users\" link=\"u.jsp\" secureActionId=\"editLog\"/>"
				+ "</MenuGroup></MenuGroup></QuickMenus>");
		String out = TestProduct.run(root, Menus.class);
		// admin keeps the addModule-secured Admin node and its child Users, and bob does not.
		// Dashboards is missing for both users, and the root prints as _.
		assertEquals(out, "_(Home Admin(Users) Search History Logout)", TestProduct.value(out, "admin.tree"));
		assertEquals(out, "_(Home Search History Logout)", TestProduct.value(out, "bob.tree"));
		assertEquals(out, "[view edit more[m_view m_edit]]", TestProduct.value(out, "admin.popup"));
		assertEquals(out, "[view more[m_view]]", TestProduct.value(out, "bob.popup"));
		assertEquals(out, "[settings[users] view edit],true", TestProduct.value(out, "admin.quick"));
		assertEquals(out, "[view],false", TestProduct.value(out, "bob.quick"));
		// Only the plain item survives for bob. It is rendered as a jsDOMenu of width 150,
		// although the context file sets no width.
		assertEquals(out, "rep = new jsDOMenu(150,\"\",\"absolute\");with(rep){addMenuItem(new menuItem(\"View\", \"view\", "
				+ "\"javascript:searchText('view.jsp','')\"));}", TestProduct.value(out, "bob.context"));
	}
}
