/*
 * Feeds a few dated log records straight into the main log time-frame aggregator of an
 * AggregationManager and checks the results it keeps for each unit. The helper aggregate runs the
 * calls in the order they must come: the manager's init, then the main aggregator's result and
 * inner aggregators, then one aggregateResult per record, then doFinal. The helper frames turns
 * every frame of a unit into its record total, the sorted value counts of column 1 and the sum of
 * column 2. The second test sets a query and a consumer on the configuration, so slots are handed
 * over while the records pass.
 */
package zalmerio.eye.data.aggregate;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

import org.junit.Test;

import zalmerio.eye.data.aggregate.admin.LogAggregationConf;
import zalmerio.eye.data.log.LogRecord;

/**
 * A log's records aggregated per minute, hour, day and in total (value counts of a column, sum
 * and average of a number column), and the time slots handed to a dashboard while aggregating.
 * The records are fed just behind the licence check of the log's paging.
 */
public class TimeFrameAggregationTest {

	/**
	 * H is added to the millisecond times built from start(), so t + H falls one hour after t and
	 * t + 24 * H one day after it.
	 */
	private static final long H = TimeFrameAggragator.HOUR;

	private static long start() {
		Calendar c = Calendar.getInstance();
		// clear() zeroes every field that is not set below, milliseconds included, so start()
		// lands exactly on the hour and each offset in the tests falls in a known minute, hour and
		// day.
		c.clear();
		c.set(2024, 0, 5, 10, 0, 0);
		return c.getTimeInMillis();
	}

	private static LogAggregationConf conf() {
		LogAggregationConf conf = new LogAggregationConf();
		conf.setLogId("app");
		// Column 1 (the level) is counted by value and column 2 (the record's number, as text) is
		// summed as a number.
		conf.setContentIndexToAgg(new int[] { 1 });
		conf.setNumericIndexToAgg(new int[] { 2 });
		// The filter, knowledge, expression and similarity stages are turned off, so only the
		// counting and the sums feed the results.
		conf.setFilters(false);
		conf.setKnowledge(false);
		conf.setExpression(false);
		conf.setSimilarity(false);
		return conf;
	}

	private static void aggregate(AggregationManager mgr, long[] times, String[] levels) {
		mgr.init();
		LogTimeFrameAggregator main = (LogTimeFrameAggregator) mgr.getTag().getMainAggregator();
		// The record's Date sits in field 0 of each LogRecord built below.
		main.dateIndex = 0;
		main.createResult();
		main.initInnerAggregators();
		AggregationInfo info = new AggregationInfo();
		for (int i = 0; i < times.length; i++) {
			// Each record starts with an empty AggregationInfo, so nothing from the previous
			// record is carried into the next one.
			info.clear();
			// The third field is the record's 1-based position as text, so a frame's column-2 sum
			// is the sum of the positions of its records.
			main.aggregateResult(new LogRecord(new Object[] { new Date(times[i]), levels[i], String.valueOf(i + 1) }), info);
		}
		main.doFinal();
	}

	private static String frames(AggregationManager mgr, String unit) {
		StringBuilder sb = new StringBuilder();
		for (TimeFrameAggregatorResult f : mgr.getTag().getTimeResult().getTimeFrameResults(unit)) {
			// The TreeMap sorts the value counts by key, which keeps the expected strings stable
			// whatever order the aggregator keeps them in.
			sb.append(f.getTotal()).append(new TreeMap(mgr.getCaresult(f).getResultData("1").resultKeyToResult));
			sb.append(mgr.getNaresult(f).getResultData("2").getResultParameter(NumbersAggregator.TOTAL_SUM_DOUBLE)).append(' ');
		}
		return sb.toString().trim();
	}

	@Test
	public void perMinuteHourDayAndTotal() {
		LogAggregationConf conf = conf();
		conf.setMinDis(true);
		conf.setHourDis(true);
		conf.setDayDis(true);
		AggregationManager mgr = new AggregationManager(conf);
		long t = start();
		aggregate(mgr, new long[] { t + 10000, t + 30000, t + 80000, t + H + 15000, t + 24 * H + 11000 },
				new String[] { "ERROR", "INFO", "ERROR", "WARN", "Error" });
		// Records at +10 s and +30 s share the first minute (2 records, error and info, sum
		// 1+2=3.0) and the one at +80 s falls in the next minute (3.0). The last record, written
		// "Error", is counted under error, so value keys do not keep their case.
		assertEquals("2{error=1, info=1}3.0 1{error=1}3.0 1{warn=1}4.0 1{error=1}5.0", frames(mgr, "minute"));
		// The first three records share the first hour, so they sum to 1+2+3=6.0.
		assertEquals("3{error=2, info=1}6.0 1{warn=1}4.0 1{error=1}5.0", frames(mgr, "hour"));
		assertEquals("4{error=2, info=1, warn=1}10.0 1{error=1}5.0", frames(mgr, "day"));
		assertEquals("5{error=3, info=1, warn=1}15.0", frames(mgr, "all"));
	}

	@Test
	public void timeSlotsHandedToTheDashboardAsTheLogPassesThem() {
		final long t = start();
		LogAggregationConf conf = conf();
		conf.setHourDis(true);
		AggregationDataQuery query = new AggregationDataQuery();
		for (int i = 0; i < 3; i++)
			query.addAggregationDataTimeSlot(new AggregationDataTimeSlot(t + i * H, t + (i + 1) * H - 1));
		final AggregationManager mgr = new AggregationManager(conf);
		final List<String> handed = new ArrayList<String>();
		// The query and the consumer go on the configuration before aggregate calls mgr.init.
		conf.setAggDataQuery(query);
		conf.setAggDataConsumer(new AggregationDataConsumer() {
			public void consume(AggregationDataResponse response) {
				for (AggregationDataTimeSlot slot : response.getAggregationDataTimeSlots()) {
					TimeFrameAggregatorResult all = mgr.getTag().getTimeResult().getAllTimeFrameResult();
					// The label is the slot's hour index: a slot starting at t + H gives (t + H -
					// t) / H = 1, with "*" added when the slot is dirty.
					handed.add((slot.getStartTime() - t) / H + (slot.isDirty() ? "*" : "") + ":" + all.getTotal()
							+ mgr.getCaresult(all).getResultData("1").resultKeyToResult);
				}
			}
		});
		// Two records fall in hour 0 and one in each of hours 1 and 2, which gives the counts 2, 1
		// and 1 expected below.
		aggregate(mgr, new long[] { t + 60000, t + 120000, t + H + 60000, t + 2 * H + 60000 },
				new String[] { "ERROR", "ERROR", "WARN", "INFO" });
		// each slot with only its own records; the last one still open when the log ends
		assertEquals("[0:2{error=2}, 1:1{warn=1}, 2*:1{info=1}]", handed.toString());
	}
}
