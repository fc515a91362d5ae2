package zalmerio.ext.retalix;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.TestProduct;
import zalmerio.eye.logic.MultiRecordsMaskTableModel;
import zalmerio.eye.reports.ReportsTestSupport;

/**
 * One transaction's events merged from the event logs the pumper writes (named in
 * RetalixEventLogIds.xml, read behind the log paging's licence check), in event order, each row
 * with its log's colour; and the transactions summary read back.
 */
public class RetalixLogViewHelperTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Scenario
	{
		public static void main(String[] args) throws Exception
		{
			File root = new File(".").getAbsoluteFile();
			String pattern = "{string:Tran},{string:Event},{string:Routine},{string:Key},{string:Text}";
			TestProduct.write(root, "logs/start.txt", "1,1,start,T1,open\n2,2,start,T2,open\n");
			TestProduct.write(root, "logs/end.txt", "1,3,end,T1,closed\n");
			String start = ReportsTestSupport.defineLog("start", "start.txt", pattern);
			String end = ReportsTestSupport.defineLog("end", "end.txt", pattern);
			TestProduct.write(root, "applications/sampleco/conf/RetalixEventLogIds.xml", "<Logs><EventLog id=\"" + end + "\"/>"
					+ "<EventLog id=\"" + start + "\"/><GenEventLog id=\"" + start + "\"/><TransLog id=\"" + start + "\"/></Logs>");
			TestProduct.write(root, "applications/sampleco/db/transSummary.txt", "Sale,1,1\n");
			MultiRecordsMaskTableModel model = new RetalixLogViewHelper("1").createTableModel();
			List<String> rows = new ArrayList<String>();
			for (int i = 0; i < model.getRowCount(); i++)
				rows.add(model.getValueAt(i, 1) + ":" + model.getValueAt(i, 2) + ":" + model.getBackgroundColorForRecord(i));
			System.out.println("rows=" + rows);
			System.out.println("summary=" + Arrays.toString((String[]) RetalixLogViewHelper.readSummary().get(0)));
			System.exit(0);
		}
	}

	@Test
	public void transactionEventsAreMergedInOrder() throws Exception
	{
		File root = TestProduct.make(tmp.newFolder("root"));
		String out = TestProduct.run(root, Scenario.class);
		// the second event log named takes the second colour
		assertEquals(out, "[1:start:#F2E099, 3:end:#FFFFCC]", TestProduct.value(out, "rows"));
		assertEquals(out, "[Sale, 1, 1]", TestProduct.value(out, "summary"));
	}
}
