/*
 * Checks the setup wizard in a separate product process. The test writes a controller definition
 * and a logs menu into a temporary product root, runs Setup.main there through TestProduct.run,
 * and reads back the key=value lines it prints. Setup walks the controller kept in a
 * UserEnvironment, edits its items around the cursor and loads the logs menu, and each printed
 * line is compared with the expected trace.
 */
package zalmerio.eye.site.controllers;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.TestProduct;
import zalmerio.eye.menu.MenuGroup;
import zalmerio.eye.menu.MenuItem;
import zalmerio.eye.site.UserEnvironment;
import zalmerio.eye.site.controllers.setup.SetupPagesHelper;

/**
 * The setup pages: a wizard controller read from conf/ui/controllers, walked forward and back as
 * the setup pages do, kept in the user environment, and the logs definition menu of the setup.
 */
public class SiteWizardControllerTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Setup
	{
		/**
		 * Formats an item as url@frameUrl, or as the text null when there is no item. Items read
		 * from the file without their own UIControllerItem show the controller's frame.jsp, while
		 * an item added in code has no UI item and shows null.
		 */
		static String page(ControllerItem item)
		{
			return item == null ? "null" : item.getUrl() + "@" + (item.getUIItem() == null ? null : item.getUIItem().getFrameUrl());
		}

		public static void main(String[] args) throws Exception
		{
			SiteWizardController c = SiteWizardControllerHelper.createSiteWizardController(
					new File(SiteWizardControllerHelper.WIZARD_CONTROL_DEFAULT_FILE, "setup.xml"));
			UserEnvironment env = new UserEnvironment();
			env.setSiteWizardController(c);
			// The rest of the walk uses the controller that the environment hands back, not the
			// local one.
			c = env.getSiteWizardController();
			StringBuilder walk = new StringBuilder(page(c.getCurrentItem()));
			walk.append(' ').append(page(c.nextItem())).append(' ').append(page(c.nextItem()));
			walk.append(' ').append(c.isLast()).append(' ').append(page(c.nextItem()));
			System.out.println("walk=" + walk);
			// The cursor is on apps at index 1. Removing welcome before it leaves three items with
			// the cursor at 0, so the forward item is network.jsp and there is no backward item.
			c.updateItemId("apps");
			ControllerItem network = new ControllerItem();
			network.setId("network");
			network.setUrl("network.jsp");
			c.addItem(network);
			c.removeItemById("welcome");
			System.out.println("edited=" + c.getItemsCount() + "," + c.getCurrentPosition() + "," + page(c.getForwardItem())
					+ "," + page(c.getBackwardItem()) + "," + c.getCancelPage());
			// Of the three menu items only apache and syslog come back; dash, the one with
			// componentVerify, is not among them.
			MenuGroup logs = SetupPagesHelper.loadLogsDefinitionMemebers("conf/ui/setup/logs.xml", null);
			StringBuilder ids = new StringBuilder();
			for (MenuItem item : logs.getItems())
				ids.append(item.id).append(' ');
			System.out.println("logs=" + ids.toString().trim());
			System.exit(0);
		}
	}

	@Test
	public void walksTheSetupPagesOfItsController() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		TestProduct.write(root, "conf/ui/controllers/setup.xml", "<WizardController id=\"setup\" title=\"Setup\" "
				+ "exitUrl=\"home.jsp\" cancelUrl=\"cancel.jsp\"><UIControllerItem frameUrl=\"frame.jsp\"/>"
				+ "<ControllerItem id=\"welcome\" url=\"welcome.jsp\"/>"
				+ "<ControllerItem id=\"apps\" url=\"apps.jsp\"><UIControllerItem frameUrl=\"wide.jsp\"/></ControllerItem>"
				+ "<ControllerItem id=\"done\" url=\"done.jsp\"/></WizardController>");
		TestProduct.write(root, "conf/ui/setup/logs.xml", "<Setup><LogsDefinition><MenuGroup id=\"logs\">"
				+ "<MenuItem id=\"apache\" name=\"Apache\" link=\"a.jsp\"/><MenuItem id=\"dash\" name=\"Dash\" link=\"d.jsp\" "
				+ "componentVerify=\"Dashboards\"/><MenuItem id=\"syslog\" name=\"Syslog\" link=\"s.jsp\"/>"
				+ "</MenuGroup></LogsDefinition></Setup>");
		String out = TestProduct.run(root, Setup.class);
		// The whole output is the failure message, so a mismatch shows every printed line.
		assertEquals(out, "welcome.jsp@frame.jsp apps.jsp@wide.jsp done.jsp@frame.jsp true null", TestProduct.value(out, "walk"));
		assertEquals(out, "3,0,network.jsp@null,null,cancel.jsp", TestProduct.value(out, "edited"));
		assertEquals(out, "apache syslog", TestProduct.value(out, "logs"));
	}
}
