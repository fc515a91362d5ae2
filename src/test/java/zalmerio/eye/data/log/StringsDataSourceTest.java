package zalmerio.eye.data.log;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import zalmerio.eye.data.Record;
import zalmerio.eye.data.util.MultiPatternsParser;
import zalmerio.eye.data.util.PatternsParser;
import zalmerio.eye.data.util.SubPatternParser;

/**
 * A log pattern tried on pasted lines, as the pattern screens do: each record with the lines it
 * was built from; a line that matches no pattern joins the record before it.
 */
public class StringsDataSourceTest {

	@Test
	public void patternTriedOnPastedLines() throws Exception {
		PatternsParser parser = new PatternsParser();
		parser.setSubPatterns(new SubPatternParser[] { new SubPatternParser("{0,date,yyyy-MM-dd HH:mm:ss} [{1}] {2}") });
		MultiPatternsParser parsers = new MultiPatternsParser();
		parsers.setPatternsParsers(new PatternsParser[] { parser });
		LogRecordBuilder builder = new LogRecordBuilder();
		builder.setPatternParser(parsers);
		builder.setDataSource(new StringsDataSource(new String[] { "2024-01-01 10:00:00 [INFO] r1", "not a record",
				"2024-01-01 10:01:00 [ERROR] r2", "  at trace" }));
		builder.setAddOrigDataToResult(true);
		List<String> recs = new ArrayList<String>();
		Record r;
		while ((r = builder.buildNextRecord()) != null)
			recs.add(r.getFieldAt(1) + ":" + r.getFieldAt(2) + ":" + r.getOriginalData());
		assertEquals("[INFO:r1\nnot a record:2024-01-01 10:00:00 [INFO] r1\nnot a record, "
				+ "ERROR:r2\n  at trace:2024-01-01 10:01:00 [ERROR] r2\n  at trace]", recs.toString());
	}

	/** Read backward, each string comes before the cursor: after the end the last, and from goEnd all down to the first. */
	@Test
	public void readsBackward() throws Exception {
		StringsDataSource ds = new StringsDataSource(new String[] { "a", "b", "c" });
		while (ds.nextLogResult() != null)
			;
		assertEquals("c", ds.prevLogResult().getValue());
		assertEquals("b", ds.prevLogResult().getValue());
		ds.goEnd();
		List<Object> back = new ArrayList<Object>();
		for (LogDataSourceResult r; (r = ds.prevLogResult()) != null;)
			back.add(r.getValue());
		assertEquals("[c, b, a]", back.toString());
	}
}
