/*
 * Tests the hourly and daily aggregation units against the shipped schema on hsqldb. Aggregate
 * stores sample transactions, runs the hourly unit, then the daily unit, then the hourly unit
 * again. It prints each period's rows as paradigm/aggregationType/status=count. The repeated
 * hourly run must leave the hourly rows unchanged.
 */
package zalmerio.logic.data.aggregation;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.TestProduct;
import zalmerio.eye.media.db.DBMedia;
import zalmerio.logic.LogicTestProduct;
import zalmerio.logic.data.DataServicesConfiguration;

/**
 * The hourly and daily aggregation over the shipped schema and SQL on hsqldb: per paradigm and
 * status value, the number of transactions created in the last whole period; a unit run again
 * within its period adds nothing.
 */
public class AggregationUnitsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Aggregate {
		public static void main(String[] args) throws Exception {
			LogicTestProduct.storeTransactions();
			new HourlyAggregationUnit().aggregate();
			new DailyAggregationUnit().aggregate();
			// A second hourly run in the same hour must not add to the counts the test expects
			// below.
			new HourlyAggregationUnit().aggregate();
			DBMedia db = DataServicesConfiguration.getInstance().getMedia();
			Statement st = db.getConnection().createStatement();
			for (String period : new String[] { "Hourly", "Daily" }) {
				// Joins each aggregation row to its per-status results. The ordering keeps the
				// printed line stable for the string comparison.
				ResultSet rs = st.executeQuery("SELECT t.paradigmId, t.aggregationType, s.statusValueId, s.aggregatedResult FROM transactionAggregation"
						+ period + " t JOIN statusAggregation" + period + " s ON s.aggregationId = t.id ORDER BY t.id, s.statusValueId");
				StringBuilder sb = new StringBuilder();
				while (rs.next())
					sb.append(rs.getInt(1)).append('/').append(rs.getInt(2)).append('/').append(rs.getInt(3)).append('=').append(rs.getInt(4)).append(' ');
				System.out.println(period.toUpperCase() + "=" + sb.toString().trim());
			}
			System.exit(0);
		}
	}

	@Test
	public void hourlyAndDailyCountsOfTheLastPeriod() throws Exception {
		File root = LogicTestProduct.make(tmp.getRoot());
		LogicTestProduct.withDataDb(root);
		String out = TestProduct.run(root, Aggregate.class);
		// Paradigm 7, aggregation type 2 (hourly): status 1 counted 2 and status 2 counted 1.
		assertEquals(out, "7/2/1=2 7/2/2=1", TestProduct.value(out, "HOURLY"));
		// The daily row uses aggregation type 1, and its counts (3 and 1) cover the last whole day
		// rather than the last hour.
		assertEquals(out, "7/1/1=3 7/1/2=1", TestProduct.value(out, "DAILY"));
	}
}
