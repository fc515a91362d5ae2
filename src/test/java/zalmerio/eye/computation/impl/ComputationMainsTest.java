/*
 * Runs the command-line mains of two computation units, each started by TestProduct.run against a
 * fresh product root, and checks what they print. The nested Statistics main stores two statistics
 * executions for the log, calls LogComputationHelper.main, and prints the names of the executions
 * still stored on a "left=" line. The first test reads that line back with TestProduct.value. The
 * second test runs HostComputationUnit's own main and checks only that its start and finish
 * messages appear.
 */
package zalmerio.eye.computation.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.text.SimpleDateFormat;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.TestProduct;
import zalmerio.eye.computation.ComputationExecutionManager;
import zalmerio.eye.computation.execution.ComputationExecutionResult;
import zalmerio.eye.reports.ExecutionResult;
import zalmerio.eye.site.statistics.admin.StatisticsManager;

/**
 * The command-line mains of the computation units: LogComputationHelper's removes the statistics
 * executions of its log (WP4_Access_short_1248335337237) from 10/07/2006 to 15/07/2006, and
 * HostComputationUnit's runs a host computation without a query (nothing to compute).
 */
public class ComputationMainsTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Log id under which the executions are added and later read. Both calls also pass the same
	 * first argument, 2, so the read sees what was added.
	 */
	static final String LOG = "WP4_Access_short_1248335337237";

	public static class Statistics
	{
		public static void main(String[] args) throws Exception
		{
			SimpleDateFormat f = new SimpleDateFormat("dd/MM/yyyy HH:mm");
			ComputationExecutionManager mgr = ComputationExecutionManager.getInstance();
			// executions that computed every statistics logic of the log
			String logic = StatisticsManager.getInstance().getStatisticsComputationLogics(LOG)[0].getId();
			// Each run is {name, start, end}. "in" lies inside the period the helper removes and
			// "after" lies past it, so only "after" should be left.
			String[][] runs = { { "in", "12/07/2006 10:00", "12/07/2006 11:00" }, { "after", "20/07/2006 10:00", "20/07/2006 11:00" } };
			for (String[] run : runs)
			{
				// The name is passed as the first two constructor arguments, so getName() later
				// identifies the run. The start and end strings are parsed with the pattern above
				// into epoch milliseconds.
				ComputationExecutionResult r = new ComputationExecutionResult(run[0], run[0], "statistics", null, f.parse(run[1]).getTime(),
						f.parse(run[2]).getTime());
				// Tags the execution with the id of the log's first statistics computation logic,
				// which makes it one of the executions the comment above describes.
				r.setStatisticsCompLogicKeys(logic);
				mgr.addExecutionResult(2, LOG, r);
			}
			// Called with an empty argument array, so the helper runs without any caller-supplied
			// parameters.
			LogComputationHelper.main(new String[0]);
			// Read only after the helper has returned, so the list holds just what it left. The
			// check expects exactly "after".
			ExecutionResult[] left = mgr.getExecutionInfo(2, LOG).getAllExecutionResults();
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < left.length; i++)
				sb.append(left[i].getName()).append(' ');
			System.out.println("left=" + sb.toString().trim());
			// Ends the launched process once the result line has been printed.
			System.exit(0);
		}
	}

	@Test
	public void logComputationHelperRemovesThePeriodsStatistics() throws Exception
	{
		File root = TestProduct.make(tmp.newFolder("root"));
		String out = TestProduct.run(root, Statistics.class);
		// The whole process output is the assertion message, so a failure shows everything the
		// main printed.
		assertEquals(out, "after", TestProduct.value(out, "left"));
	}

	@Test
	public void hostComputationUnitRunsWithoutAQuery() throws Exception
	{
		File root = TestProduct.make(tmp.newFolder("root"));
		String out = TestProduct.run(root, HostComputationUnit.class);
		// Without a query the unit has nothing to compute, so only its start and finish messages
		// are expected.
		assertTrue(out, out.contains("start HostComputationUnit") && out.contains("finish HostComputationUnit"));
	}
}
