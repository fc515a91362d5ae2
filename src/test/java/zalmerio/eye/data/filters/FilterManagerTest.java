package zalmerio.eye.data.filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.TestProduct;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.filters.query.AbstractQueryFilter;
import zalmerio.eye.data.filters.query.QueryFilterParseException;
import zalmerio.eye.data.filters.query.QueryFilterParser;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.data.masks.DateMask;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.data.masks.NumberMask;
import zalmerio.eye.data.masks.StringMask;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.search.SearchTerm;

/**
 * Saved filters (defined, written to XML, read back, applied) and the free-text query language.
 */
public class FilterManagerTest {

	private static RecordMask mask() {
		RecordMask mask = new RecordMask();
		StringMask level = new StringMask("level");
		StringMask message = new StringMask("message");
		NumberMask time = new NumberMask();
		time.setName("time");
		mask.setColumns(new MaskColumn[] { level, message, time });
		return mask;
	}

	// number fields hold the text read from the log
	private static LogRecord rec(String level, String message, int time) {
		return new LogRecord(new Object[] { level, message, String.valueOf(time) });
	}

	@Test
	public void savedFilterAppliesAfterReload() throws Exception {
		RecordMask mask = mask();
		FilterManager manager = new FilterManager();
		FilterCollection slow = new FilterCollection();
		slow.setId("slowErrors");
		slow.setName("slow errors");
		StringFilter level = new StringFilter(mask);
		level.setColIndex(0);
		level.addField(new FilterField("ERROR", false, false));
		slow.addFilter(level);
		slow.addFilter(new NumberFilter("100", 3, 2));
		manager.addFilterCollection(slow);

		Document doc = XMLUtil.buildXml();
		Element elem = manager.getConfiguration(doc);
		FilterManager reloaded = new FilterManager();
		reloaded.setConfiguration(elem, mask);
		reloaded.setActiveFilterId("slowErrors");

		assertTrue(reloaded.isRecordAccepted(rec("ERROR", "db timeout", 250)));
		assertFalse(reloaded.isRecordAccepted(rec("ERROR", "db timeout", 50)));
		assertFalse(reloaded.isRecordAccepted(rec("INFO", "started", 250)));
	}

	@Test
	public void windowFromTodayAtEight() {
		RecordMask mask = new RecordMask();
		mask.setColumns(new MaskColumn[] { new StringMask("level"), new DateMask("yyyy-MM-dd HH:mm:ss") });
		DateFilter morning = new DateFilter(mask, 1);
		morning.setTimeOpType(DateFilter.FROM);
		morning.setTimeTypeDays();
		morning.setTimeGap(0);
		morning.setFromGap(8 * 3600000L);
		morning.setTimeWindowSize(3600000L);
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 8);
		c.set(Calendar.MINUTE, 30);
		assertTrue(morning.isRecordAccepted(new LogRecord(new Object[] { "INFO", c.getTime() })));
		c.set(Calendar.HOUR_OF_DAY, 10);
		assertFalse(morning.isRecordAccepted(new LogRecord(new Object[] { "INFO", c.getTime() })));
	}

	private static String accepted(String query) throws Exception {
		AbstractQueryFilter filter = new QueryFilterParser().parseQuery(query, mask());
		filter.update();
		LogRecord[] recs = { rec("ERROR", "disk full on /var", 1), rec("WARN", "user login", 2), rec("ERROR", "timeout", 3) };
		StringBuilder result = new StringBuilder();
		for (LogRecord r : recs)
			result.append(filter.isRecordAccepted(r) ? '1' : '0');
		return result.toString();
	}

	/** Whole-word matching reads the search engine settings of the product root. */
	public static class Query {
		public static void main(String[] args) throws Exception {
			for (String q : new String[] { "error and not disk", "error or warn", "level=ERROR",
					"message contains \"disk full\"", "err*", "regexp:d[a-z]sk", "time > 1" })
				System.out.println(q + "=" + accepted(q));
			try {
				accepted("and error");
				System.out.println("leadingAnd=accepted");
			} catch (QueryFilterParseException e) {
				System.out.println("leadingAnd=" + e.getMessage().startsWith(QueryFilterParser.START_SEARCH_PHRASE_ERROR_PREFIX));
			}
		}
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static FilterCollection collection(String id, Filter filter) {
		FilterCollection c = new FilterCollection();
		c.setId(id);
		c.setName(id);
		c.addFilter(filter);
		return c;
	}

	/** Each kind of saved filter, written to XML, read back and applied. */
	public static class Kinds {
		public static void main(String[] args) throws Exception {
			RecordMask mask = new RecordMask();
			mask.setColumns(new MaskColumn[] { new StringMask("level"), new StringMask("message"),
					new DateMask("yyyy-MM-dd HH:mm:ss") });
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			FilterManager manager = new FilterManager();
			DateFilter recent = new DateFilter(mask, 2);
			recent.setMinDate(f.parse("2024-01-01 10:00"));
			manager.addFilterCollection(collection("recent", recent));
			ChoiceFilter levels = new ChoiceFilter(mask, 0);
			levels.setValues(new String[] { "WARN", "ERROR" });
			manager.addFilterCollection(collection("levels", levels));
			PriorityFilter priority = new PriorityFilter(mask, 0);
			priority.setPriorities(new String[] { "ERROR" });
			manager.addFilterCollection(collection("priority", priority));
			// values added to copies leave the originals as they are
			((ChoiceFilter) levels.clone()).addValue("INFO");
			((PriorityFilter) priority.clone()).addPriority("WARN");
			MultiFilter both = new MultiFilter(manager);
			both.setFilterCollectionList(new ArrayList(Arrays.asList("recent", "levels")));
			both.setBooleanOpAsAND();
			manager.addFilterCollection(collection("both", both));
			manager.addFilterCollection(collection("query", new QueryFilter("level=INFO or message contains \"disk\"", mask)));
			// a case-sensitive regular expression matching whole words only
			StringFilter words = new StringFilter(mask);
			FilterField fourLetters = new FilterField("s[a-z]{3}", true, true);
			fourLetters.setMatchWholeWords(true);
			words.addField(fourLetters);
			manager.addFilterCollection(collection("words", words));

			FilterManager reloaded = new FilterManager();
			reloaded.setConfiguration(manager.getConfiguration(XMLUtil.buildXml()), mask);
			LogRecord[] recs = { new LogRecord(new Object[] { "ERROR", "disk full", f.parse("2024-01-01 11:00") }),
					new LogRecord(new Object[] { "WARN", "slow", f.parse("2023-12-31 09:00") }),
					new LogRecord(new Object[] { "INFO", "started", f.parse("2024-01-02 08:00") }) };
			for (String id : new String[] { "recent", "levels", "priority", "both", "query", "words" }) {
				reloaded.setActiveFilterId(id);
				StringBuilder accepted = new StringBuilder();
				for (LogRecord r : recs)
					accepted.append(reloaded.isRecordAccepted(r) ? '1' : '0');
				System.out.println(id + "=" + accepted);
			}
		}
	}

	@Test
	public void filterKindsAfterReload() throws Exception {
		String out = TestProduct.run(TestProduct.make(tmp.newFolder("kinds")), Kinds.class);
		assertEquals(out, "101", TestProduct.value(out, "recent"));
		assertEquals(out, "110", TestProduct.value(out, "levels"));
		assertEquals(out, "100", TestProduct.value(out, "priority"));
		assertEquals(out, "100", TestProduct.value(out, "both"));
		assertEquals(out, "101", TestProduct.value(out, "query"));
		assertEquals(out, "010", TestProduct.value(out, "words"));
	}

	@Test
	public void numberNotEqualsAsSearchTerm() {
		// the negated terms of the listed values
		SearchTerm one = new NumberFilter("30", 6, 2).getFilterEntriesAsSearchTerm();
		assertEquals("30 7 true", one.getTerm() + " " + one.getOpType() + " " + one.isNot());
		SearchTerm two = new NumberFilter("30,50", 6, 2).getFilterEntriesAsSearchTerm();
		assertEquals("2 true", two.getNumberOfChildren() + " " + two.isNot());
	}

	@Test
	public void queryLanguage() throws Exception {
		String out = TestProduct.run(TestProduct.make(tmp.newFolder("query")), Query.class);
		assertEquals(out, "001", TestProduct.value(out, "error and not disk"));
		assertEquals(out, "111", TestProduct.value(out, "error or warn"));
		assertEquals(out, "101", TestProduct.value(out, "level=ERROR"));
		assertEquals(out, "100", TestProduct.value(out, "message contains \"disk full\""));
		assertEquals(out, "101", TestProduct.value(out, "err*"));
		assertEquals(out, "100", TestProduct.value(out, "regexp:d[a-z]sk"));
		assertEquals(out, "011", TestProduct.value(out, "time > 1"));
		assertEquals(out, "true", TestProduct.value(out, "leadingAnd"));
	}
}
