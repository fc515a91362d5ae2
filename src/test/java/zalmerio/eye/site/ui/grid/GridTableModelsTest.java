package zalmerio.eye.site.ui.grid;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.zalmerio.logcollection.LogCollectionManager;
import com.zalmerio.logcollection.LogCollectionManagerTest;
import com.zalmerio.logcollection.admin.builders.CollectionUnitBuilder;

import zalmerio.eye.TestProduct;
import zalmerio.eye.automation.tasks.url.URLTask;
import zalmerio.eye.logcollection.ZalmerioCollectionUnitAdminRequest;
import zalmerio.eye.site.ui.grid.models.collection.LogCollectionsGridTableModel;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.telsh.TelnetAccount;
import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.group.ReportGroup;
import zalmerio.eye.site.SiteTestLogs;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.ui.grid.models.AccountsGridTableModel;
import zalmerio.eye.site.ui.grid.models.MonitorAlertsGridTableModel;
import zalmerio.eye.site.ui.grid.models.ReportsGridTableModel;
import zalmerio.eye.site.ui.grid.models.dashboard.ComputationFoldersAndLogsGridTableModel;
import zalmerio.eye.site.ui.grid.models.support.SystemPropertiesGridTableModel;
import zalmerio.eye.site.ui.grid.types.TreeGridValue;
import zalmerio.eye.verifiers.admin.LogVerifierBuilder;

/**
 * The grids of the admin, dashboard, support and collection pages as the pages build them: their
 * columns and rows, a delete from the accounts grid that removes the account itself (and fails,
 * keeping the row, when the address book cannot be saved), and a delete from the collection units
 * grid.
 */
public class GridTableModelsTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Grids
	{
		static String rows(GridTableModel m)
		{
			StringBuilder sb = new StringBuilder();
			for (int r = 0; r < m.getRowsCount(); r++)
			{
				for (int c = 0; c < m.getColumnsCount(); c++)
					sb.append(c > 0 ? "|" : "").append(m.getValueAt(r, c));
				sb.append(';');
			}
			return sb.toString();
		}

		static TelnetAccount account(String id, String name)
		{
			TelnetAccount account = new TelnetAccount();
			account.setId(id);
			account.setAccountName(name);
			account.setNetAddress("127.0.0.1");
			account.setUserName("u");
			AddressBook.getInstance().addAccount(account);
			return account;
		}

		public static void main(String[] args) throws Exception
		{
			SiteTestLogs.addLog("app", "app.log", null);
			SiteTestLogs.addLog("db", "db.log", "useInDashboard=\"false\"");
			UserContext admin = new UserContext();
			admin.setAdmin(true);

			account("a1", "web servers");
			account("a2", "db servers");
			AccountsGridTableModel accounts = new AccountsGridTableModel();
			accounts.setUserContext(admin);
			accounts.init();
			System.out.println("accounts=" + rows(accounts));
			accounts.deleteAction(0);
			System.out.println("deleted=" + rows(accounts) + (AddressBook.getInstance().getAccountById("a2") == null) + ","
					+ TestProduct.read(new File("conf/general/addressBook.xml")).contains("a2"));
			accounts.deleteAction(0); // the row that moved up: web servers, not db servers again
			System.out.println("deletedNext=" + rows(accounts) + (AddressBook.getInstance().getAccountById("a1") == null));

			// a monitor's clearing alerts grid: the deleted row's task leaves the clearing tasks, not the fail tasks
			LogVerifierBuilder monitor = new LogVerifierBuilder();
			URLTask task = new URLTask();
			task.setId("t1");
			monitor.addFailTask(task);
			monitor.addClearingTask(task);
			MonitorAlertsGridTableModel alerts = new MonitorAlertsGridTableModel();
			alerts.setBuilder(monitor);
			alerts.setClearingTasksOnly(true);
			alerts.init();
			alerts.deleteAction(0);
			System.out.println("clearingDeleted=" + monitor.getClearingTasks().length + "," + monitor.getFailTasks().length);

			ComputationFoldersAndLogsGridTableModel dashboard = new ComputationFoldersAndLogsGridTableModel();
			dashboard.setUserContext(admin);
			dashboard.init();
			System.out.println("dashboard=" + rows(dashboard));

			// reports handed to the grid: the group's member is its child row
			ReportGroup group = new ReportGroup();
			group.setId("g1");
			group.setReportName("nightly");
			group.addReport("r1");
			Report member = new Report();
			member.setId("r1");
			member.setReportName("errors");
			ReportsGridTableModel reports = new ReportsGridTableModel();
			reports.setUserContext(admin);
			reports.setReports(new Report[] {group, member});
			reports.init();
			System.out.println("groupChild=" + ((TreeGridValue) reports.getValueAt(0, 0)).getValueAt(0, 0));

			SystemPropertiesGridTableModel properties = new SystemPropertiesGridTableModel();
			properties.setUserContext(admin);
			properties.init();
			System.out.println("properties=" + rows(properties));

			// the collection page: a unit collecting local files, then deleted from the grid
			CollectionUnitBuilder cuBuilder = new CollectionUnitBuilder();
			LogCollectionManagerTest.localFiles(cuBuilder, "logs", "app.log");
			cuBuilder.setCuName("app files");
			cuBuilder.setCuDescription("the app's logs");
			cuBuilder.updateBuilder();
			LogCollectionManager.getInstance().getCollectionUnitsManager().saveCollectionUnit(cuBuilder.getCu(), new ZalmerioCollectionUnitAdminRequest(1));
			LogCollectionsGridTableModel collections = new LogCollectionsGridTableModel();
			collections.setUserContext(admin);
			collections.init();
			System.out.println("collections=" + rows(collections));
			collections.deleteAction(0);
			System.out.println("collectionsDeleted=" + rows(collections));

			// a folder in place of the address book (its time kept, so the book is not read again): a delete is not saved, its row stays
			File book = new File("conf/general/addressBook.xml");
			long time = book.lastModified();
			book.delete();
			new File(book, "x").mkdirs();
			new File(book, "x").setLastModified(time);
			try { accounts.deleteAction(0); } catch (IllegalArgumentException e) { }
			System.out.println("unsaved=" + rows(accounts));
			System.exit(0);
		}
	}

	@Test
	public void buildsTheGridsOfThePagesAndDeletesFromThem() throws Exception
	{
		File root = LogCollectionManagerTest.root(tmp.getRoot());
		TestProduct.write(root, "conf/general/ZalmerioPropDef.properties", "grid.test.size=10\ngrid.test.name=\n");
		TestProduct.write(root, "conf/general/ZalmerioPropDef.properties.defaults", "grid.test.size=5\n");
		String out = TestProduct.run(root, Grids.class);
		// accounts sorted by name
		assertEquals(out, "db servers|SSH|;web servers|SSH|;XpoLogic DB|Database|;", TestProduct.value(out, "accounts"));
		assertEquals(out, "web servers|SSH|;XpoLogic DB|Database|;true,false", TestProduct.value(out, "deleted"));
		assertEquals(out, "XpoLogic DB|Database|;true", TestProduct.value(out, "deletedNext"));
		assertEquals(out, "0,1", TestProduct.value(out, "clearingDeleted"));
		assertEquals(out, "app|Log|Yes|No;db|Log|No|No;", TestProduct.value(out, "dashboard"));
		assertEquals(out, "errors", TestProduct.value(out, "groupChild"));
		// the user's value beside the shipped default; an empty one is marked
		assertEquals(out, "grid.test.name|<EMPTY_STRING>|;grid.test.size|10|5;", TestProduct.value(out, "properties"));
		// a unit of local files: no site log of its own, never run, no file writer (size unknown)
		assertEquals(out, "app files|the app's logs||<span class=\"RESULT_COL_FAIL\">Not Available</span>||N/A|;",
				TestProduct.value(out, "collections"));
		assertEquals(out, "", TestProduct.value(out, "collectionsDeleted"));
		assertEquals(out, "XpoLogic DB|Database|;", TestProduct.value(out, "unsaved"));
	}
}
