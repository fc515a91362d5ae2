/*
 * Runs a scenario in its own JVM over a root made by LogicTestProduct and checks three of its
 * printed lines. First it writes two event logs and a conf file listing them, builds a
 * RetalixLogViewHelper for transaction "1", prints each merged row with its colour, and reads the
 * summary file back. Then it defines a web log and a db log and marks the db log's Text field with
 * typeInfo="1". It maps each routine paradigm of the Order transaction to one of these logs and
 * prints the rows of a RetalixEventViewHelper. The test reads the results back as "key=value"
 * lines through TestProduct.value.
 */
package zalmerio.ext.retalix;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.SiteManagment;
import zalmerio.eye.TestProduct;
import zalmerio.eye.logic.MultiRecordsMaskTableModel;
import zalmerio.eye.reports.ReportsTestSupport;
import zalmerio.logic.LogicTestProduct;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.routine.data.RoutineParadigm;
import zalmerio.logic.transaction.data.Transaction;

/**
 * One transaction's events merged from the event logs the pumper writes (named in
 * RetalixEventLogIds.xml, read behind the log paging's licence check), in event order, each row
 * with its log's colour; the transactions summary read back; and the event view of one
 * transaction's routine logs (RetalixEventViewHelper) with a multi-line value expanded.
 */
public class RetalixLogViewHelperTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Runs only in the child JVM started by TestProduct.run, whose working directory is the
	 * product root, so every relative path below resolves inside that root.
	 */
	public static class Scenario
	{
		public static void main(String[] args) throws Exception
		{
			File root = new File(".").getAbsoluteFile();
			String pattern = "{string:Tran},{string:Event},{string:Routine},{string:Key},{string:Text}";
			// The second start record belongs to transaction 2, so it is left out of the rows
			// printed for transaction "1", which are [1:start, 3:end].
			TestProduct.write(root, "logs/start.txt", "1,1,start,T1,open\n2,2,start,T2,open\n");
			TestProduct.write(root, "logs/end.txt", "1,3,end,T1,closed\n");
			String start = ReportsTestSupport.defineLog("start", "start.txt", pattern);
			String end = ReportsTestSupport.defineLog("end", "end.txt", pattern);
			// The start log is named second as an EventLog and takes #F2E099; the end log, named
			// first, takes #FFFFCC. The start log is also given as the GenEventLog and the
			// TransLog.
			TestProduct.write(root, "applications/sampleco/conf/RetalixEventLogIds.xml", "<Logs><EventLog id=\"" + end + "\"/>"
					+ "<EventLog id=\"" + start + "\"/><GenEventLog id=\"" + start + "\"/><TransLog id=\"" + start + "\"/></Logs>");
			// A single comma-separated line, which readSummary hands back as the String[] [Sale,
			// 1, 1].
			TestProduct.write(root, "applications/sampleco/db/transSummary.txt", "Sale,1,1\n");
			MultiRecordsMaskTableModel model = new RetalixLogViewHelper("1").createTableModel();
			List<String> rows = new ArrayList<String>();
			for (int i = 0; i < model.getRowCount(); i++)
				rows.add(model.getValueAt(i, 1) + ":" + model.getValueAt(i, 2) + ":" + model.getBackgroundColorForRecord(i));
			System.out.println("rows=" + rows);
			System.out.println("summary=" + Arrays.toString((String[]) RetalixLogViewHelper.readSummary().get(0)));

			// the event view of one transaction of "Order": the Web and Db routines' logs merged by
			// date; a record whose expandable column holds several lines shows without it, followed by
			// one row a line
			TestProduct.write(root, "logs/web.txt", "2024-01-01 10:00:00 web get\n");
			// The second db line "b" carries no date, so it joins the record before it, and that
			// record's Text holds two lines, "a" and "b".
			TestProduct.write(root, "logs/db.txt", "2024-01-01 10:00:01 db a\nb\n");
			pattern = "{date:Date,yyyy-MM-dd HH:mm:ss} {string:Routine} {string:Text}";
			String db = ReportsTestSupport.defineLog("db", "db.txt", pattern);
			File dbConf = new File(root, "conf/logsconf/" + db + ".xml");
			// The regex appends typeInfo="1" inside each start tag that carries name="Text". The
			// edited file is then written over the saved definition of the db log.
			TestProduct.write(root, "conf/logsconf/" + db + ".xml", TestProduct.read(dbConf).replaceAll("(<\\w+ [^>]*name=\"Text\")", "$1 typeInfo=\"1\""));
			LogicTestProduct.load();
			Transaction tran = new Transaction();
			tran.setId("T1");
			tran.setTransactionParadigmID(LogicTestProduct.createOrder().getTransactionParadigm().getId());
			HashMap lbms = new HashMap();
			// Each routine paradigm of the transaction's paradigm gets a log manager keyed by its
			// id. The routine named Web gets a newly defined web log, and every other routine gets
			// the db log.
			for (RoutineParadigm rp : BrainConfigurationRepository.getRepository().getRoutineParadigmsByTransactionParadigmId(tran.getTransactionParadigmID()))
				lbms.put(rp.getId(), SiteManagment.getInstance().getLogBrowserManager(rp.getName().equals("Web") ? ReportsTestSupport.defineLog("web", "web.txt", pattern) : db));
			model = new RetalixEventViewHelper(tran, new HashMap(), lbms).createTableModel();
			rows.clear();
			for (int i = 0; i < model.getRowCount(); i++)
			{
				// as a view shows it: each row in its own source's visible columns
				model.setCurrentValues(model.getRowSourceId(model.getRecordAt(i)));
				String row = "";
				for (int c = 0; c < model.getCurrentColumnCount(); c++)
					row += "|" + String.valueOf(model.getValueAt(i, c)).replace('\n', '/');
				rows.add(row);
			}
			System.out.println("events=" + rows);
			System.exit(0);
		}
	}

	@Test
	public void transactionEventsAreMergedInOrder() throws Exception
	{
		File root = LogicTestProduct.make(tmp.newFolder("root"));
		String out = TestProduct.run(root, Scenario.class);
		// the second event log named takes the second colour
		assertEquals(out, "[1:start:#F2E099, 3:end:#FFFFCC]", TestProduct.value(out, "rows"));
		assertEquals(out, "[Sale, 1, 1]", TestProduct.value(out, "summary"));
		// The web record comes first by its 10:00:00 date, then the db record at 10:00:01 with its
		// two-line Text left out, then one row each for "a" and "b".
		assertEquals(out, "[|2024-01-01 10:00:00|web|get, |2024-01-01 10:00:01|db, |a, |b]", TestProduct.value(out, "events"));
	}
}
