/*
 * Checks the HTML of a log page as the log view renders it. The test writes a log with an INFO and
 * an ERROR record and runs Page.main from the product root. main reads the records into a model,
 * wraps it in the manager's LogEyeModel, and gives a renderer the manager's cell and row renderers
 * before rendering. The printed HTML is compared against a table built from one row template
 * formatted per record.
 */
package zalmerio.eye.logview;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.TestProduct;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.site.SiteTestLogs;

/**
 * A page of a log rendered as the log view renders it: the log's model, its cell and row
 * renderers, one table row a record with each column's name and value.
 */
public class LogViewPageTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Page
	{
		public static void main(String[] args) throws Exception
		{
			// The null third argument is passed as is; the returned id is what the manager is
			// fetched by.
			String id = SiteTestLogs.addLog("app", "app.log", null);
			LogBrowsingManager lbm = SiteManagment.getInstance().getLogBrowserManager(id);
			// The filter manager is passed here, unlike the null given elsewhere in these tests.
			RecordsMaskTableModel records = new RecordsMaskTableModel(lbm.getRecordsResult(lbm.createQuery(10, 4)), lbm.getRecordMask(),
					lbm.getCustomizationManager(), lbm.getFilterManager());
			LogEyeModel model = lbm.getLogEyeModel(".", records);
			EventsViewRenderer table = new EventsViewRenderer(model);
			table.setCellRenderer(lbm.getCellRenderer(model, null));
			table.setRowRenderer(lbm.getRowRenderer(model));
			table.render();
			// Whitespace up to and including each newline is removed, so the HTML is one line and
			// can be compared as a string.
			System.out.println("html=" + table.getHtml().replaceAll("\\s*\n", ""));
			System.exit(0);
		}
	}

	@Test
	public void rendersARowPerRecord() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		TestProduct.write(root, "logs/app.log", SiteTestLogs.lines(10, "INFO started", "ERROR timeout"));
		String html = TestProduct.value(TestProduct.run(root, Page.class), "html");
		// %1$d is the row index, used in the span ids and as the minute digit of the date; %2$s is
		// the level and %3$s the message.
		String row = "<td width='10' class='EVENTS_EXTRA_COLUMN'>&nbsp;</td><td class='EVENTS_GENERAL_COLUMN'>"
				+ "<span class=\"EVENTS_COL_NAME\" ><nobr> [Date]</nobr></span>&nbsp;<span id=\"d_%1$d_0\">2024-01-01 10:0%1$d:00</span>&nbsp;|&nbsp;"
				+ "<span class=\"EVENTS_COL_NAME\" ><nobr> [Level]</nobr></span>&nbsp;<span id=\"d_%1$d_1\">%2$s</span>&nbsp;|&nbsp;"
				+ "<span class=\"EVENTS_COL_NAME\" ><nobr> [Message]</nobr></span>&nbsp;<span id=\"d_%1$d_2\">%3$s</span></td></tr>";
		// Row classes alternate, even at row 0 and odd at row 1, with class names exactly as the
		// renderer writes them.
		assertEquals(html, "<table cellspacing='0' width='100%' class='EVENETS_TABLE' cellpadding='0'><tbody>"
				+ "<tr class='EVEN_EVENETS_ROW'>" + String.format(row, 0, "INFO", "started")
				+ "<tr class='ODD_EVENTS_ROW'>" + String.format(row, 1, "ERROR", "timeout") + "</tbody></table>", html);
	}
}
