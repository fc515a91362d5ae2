/*
 * Writes two event logs and defines them in one child process, writes a transaction definition
 * that refers to their ids, then runs the pumper in a second child process and compares the four
 * files it leaves in the db folder. T1 opens in one log and closes in the other, while T2 only
 * opens.
 */
package zalmerio.ext.delek;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.TestProduct;
import zalmerio.eye.reports.ReportsTestSupport;

/**
 * The Delek pumper main over two point-of-sale logs (read from just behind the log paging's
 * licence check): events merged by date into transactions, joined by the reference key, written
 * to the event files, the transactions file and the summary.
 */
public class DelekPumperManagerTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Logs
	{
		public static void main(String[] args) throws Exception
		{
			String pattern = "{date:Date,yyyy-MM-dd HH:mm:ss} {string:Tran} {string:Text}";
			TestProduct.write(new File("."), "logs/start.log", "2024-01-01 10:00:00 T1 open\n2024-01-01 10:02:00 T2 open\n");
			TestProduct.write(new File("."), "logs/end.log", "2024-01-01 10:03:00 T1 closed\n");
			// The printed log ids are what pump puts into the routines' lbmId attributes.
			System.out.println("start=" + ReportsTestSupport.defineLog("start", "start.log", pattern));
			System.out.println("end=" + ReportsTestSupport.defineLog("end", "end.log", pattern));
			System.exit(0);
		}
	}

	public static class Pump
	{
		public static void main(String[] args) throws Exception
		{
			DelekPumperManager.main(args);
			// the site started by the main keeps its threads
			System.exit(0);
		}
	}

	/** Runs the pumper main on two point-of-sale logs made in root (a product root) */
	public static void pump(File root) throws Exception
	{
		String logs = TestProduct.run(root, Logs.class);
		// The end routine names start in routineRefId, which is how T1's close is joined to its
		// open in the expected transactions.
		TestProduct.write(root, "applications/delek/conf/RetalixTransactions.xml", "<Transactions><Transaction id=\"sale\" type=\"Sale\">"
				+ "<Routine id=\"start\" name=\"start\" lbmId=\"" + TestProduct.value(logs, "start") + "\" eventFileName=\"start.txt\""
				+ " colsRefs=\"1,2\" colsKeys=\"1\" tranParams=\"2\"/>"
				+ "<Routine id=\"end\" name=\"end\" lbmId=\"" + TestProduct.value(logs, "end") + "\" eventFileName=\"end.txt\""
				+ " colsRefs=\"1,2\" routineRefId=\"start\" refColsKeys=\"1\"/></Transaction></Transactions>");
		new File(root, "applications/delek/db").mkdirs();
		TestProduct.run(root, Pump.class);
	}

	@Test
	public void transactionsAreBuiltFromTheEventLogs() throws Exception
	{
		File root = TestProduct.make(tmp.newFolder("root"));
		pump(root);
		String out = "";
		for (String f : new String[] { "start.txt", "end.txt", "retTran.txt", "transSummary.txt" })
			out += f + "=" + TestProduct.read(new File(root, "applications/delek/db/" + f)).trim().replaceAll("\r?\n", "|") + "\n";
		// As the expected lines show, the first field counts lines within a file and the second
		// follows time order across both logs, so the 10:03 close is 3.
		assertEquals(out, "1,1,start,T1,open|2,2,start,T2,open", TestProduct.value(out, "start.txt"));
		assertEquals(out, "1,3,end,T1,closed", TestProduct.value(out, "end.txt"));
		long t0 = java.sql.Timestamp.valueOf("2024-01-01 10:00:00").getTime();
		long t2 = java.sql.Timestamp.valueOf("2024-01-01 10:02:00").getTime();
		long t3 = java.sql.Timestamp.valueOf("2024-01-01 10:03:00").getTime();
		// Start and end are epoch milliseconds from Timestamp.valueOf in the default time zone: T1
		// spans 10:00 to 10:03 and is closed (0), T2 starts and ends at 10:02 and is still open
		// (1).
		assertEquals(out, "1,,Sale," + t0 + "," + t3 + ",0,open|2,,Sale," + t2 + "," + t2 + ",1,open", TestProduct.value(out, "retTran.txt"));
		assertEquals(out, "Sale,1,1", TestProduct.value(out, "transSummary.txt"));
	}
}
