/*
 * Runs a DBTransactionTypeViewModel over the transactions LogicTestProduct stores, and checks
 * three of its answers for paradigm "7": the statistics of the last hour, the time status, and two
 * pages of the log. The View main runs in its own process, started by TestProduct.run on a product
 * folder that has the data database. It prints KEY=value lines, and the test reads each value back
 * by its key.
 */
package zalmerio.logic.ui;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.TestProduct;
import zalmerio.logic.LogicTestProduct;
import zalmerio.logic.transaction.data.Transaction;
import zalmerio.logic.transaction.data.TransactionParadigm;
import zalmerio.logic.ui.TransactionTypeViewModel.StatusResult;
import zalmerio.logic.ui.log.data.transactions.TransactionQuery;

/**
 * The view of a transaction type over transactions stored on hsqldb: its statistics for a time
 * range, its time status (share of failed transactions against the thresholds), and its
 * transactions paged as a log with their statuses.
 */
public class DBTransactionTypeViewModelTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class View {
		public static void main(String[] args) throws Exception {
			DBTransactionTypeViewModel model = new DBTransactionTypeViewModel(LogicTestProduct.storeTransactions());
			long now = System.currentTimeMillis();
			TransactionParadigm order = new TransactionParadigm();
			order.setId("7");
			TransactionParadigm[] trp = { order };
			// Statistics are keyed by paradigm id, an underscore and the kind, so "7_All" is read
			// for id "7"; the range is the hour before now (3600000 ms).
			Map stats = model.getStautesForTransactionParadigm(trp, now - 3600000L, now);
			System.out.println("STATS=" + stats.get("7_All") + " " + stats.get("7_TimeError") + " " + stats.get("7_AllError"));
			// One failed transaction of three gives a share of about 0.33, above both the 0.05 and
			// 0.2 thresholds; the test expects status 3 and count 1.
			StatusResult time = (StatusResult) model.getTimeStautForTransactionParadigm(new String[] { "7" }, 0.05, 0.2, 1, trp).get("7");
			System.out.println("TIME=" + time.status + " " + time.count);
			TransactionQuery query = new TransactionQuery();
			query.setParadigmId("7");
			StringBuilder page = new StringBuilder();
			// Fetches at most two pages. The first pass sets the query's transaction id from the
			// page's last row, and the second pass breaks after appending; an empty page or a line
			// of 30 characters also stops it. With ids 1 to 4 this builds "1:1 2:1 | 3:2 4:1 ".
			for (boolean first = true; page.length() < 30; first = false) {
				Transaction[] trans = model.getNextPrevTransactions(query, 0, 2, true);
				for (int i = 0; i < trans.length; i++)
					page.append(trans[i].getId()).append(':').append(trans[i].getStatusByType("2").getStatus()).append(' ');
				if (trans.length == 0 || !first)
					break;
				query.setTranId(trans[trans.length - 1].getId());
				page.append("| ");
			}
			System.out.println("PAGES=" + page.toString().trim());
			// Ends the process at once, whatever threads the model left running, after the output
			// is printed.
			System.exit(0);
		}
	}

	@Test
	public void statisticsStatusAndPagesOfAType() throws Exception {
		File root = LogicTestProduct.make(tmp.getRoot());
		LogicTestProduct.withDataDb(root);
		String out = TestProduct.run(root, View.class);
		assertEquals(out, "3 1 1", TestProduct.value(out, "STATS"));
		assertEquals(out, "3 1", TestProduct.value(out, "TIME"));
		assertEquals(out, "1:1 2:1 | 3:2 4:1", TestProduct.value(out, "PAGES"));
	}
}
