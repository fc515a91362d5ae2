package zalmerio.eye.data.log.files;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.TestProduct;
import zalmerio.eye.admin.helpers.DateFilterHelper;
import zalmerio.eye.site.SiteTestLogs;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.RecordsResult;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterField;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.filters.StringFilter;
import zalmerio.eye.data.linear.DefaultLinearDataBuilder;
import zalmerio.eye.data.linear.LinearDataQuery;
import zalmerio.eye.data.linear.LinearRecordsBuilder;
import zalmerio.eye.data.log.LogDataSource;
import zalmerio.eye.data.log.LogDataSourceResult;
import zalmerio.eye.data.log.LogRecordBuilder;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.util.MultiPatternsParser;
import zalmerio.eye.data.util.NameExpression;
import zalmerio.eye.data.util.PatternsParser;
import zalmerio.eye.data.util.SubPatternParser;

/**
 * A file log read page by page through the data builder chain the log definition builds
 * (DataBuilder, RecordsBuilder, RecordBuilder, MultiFilesDataSource).
 */
public class FileLogBrowsingTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private MultiFilesDataSource ds;
	private LinearRecordsBuilder recordsBuilder;
	private DefaultLinearDataBuilder builder;

	@Before
	public void setUp() throws Exception {
		File dir = tmp.newFolder("logs");
		String lines = "2024-01-01 10:00:00 [INFO] r1\n2024-01-01 10:01:00 [ERROR] r2\n  trace of r2\n"
				+ "2024-01-01 10:02:00 [INFO] r3\n2024-01-01 10:03:00 [WARN] r4\n2024-01-01 10:04:00 [INFO] r5\n";
		Files.write(new File(dir, "app.log").toPath(), lines.getBytes(StandardCharsets.UTF_8));
		ds = new MultiFilesDataSource();
		ds.setNameExpressionList(new ArrayList(Arrays.asList(new NameExpression(dir.getPath(),
				new ArrayList(Arrays.asList("app.log")), new ArrayList(Arrays.asList("app.log"))))));
		ds.update();
		builder = pages(ds, "{0,date,yyyy-MM-dd HH:mm:ss} [{1}] {2}");
		recordsBuilder = builder.getLinearRecordsBuilder();
	}

	/** The data builder chain a log definition builds: the source's lines parsed into records by the pattern. */
	static DefaultLinearDataBuilder pages(LogDataSource ds, String pattern) {
		PatternsParser parser = new PatternsParser();
		parser.setSubPatterns(new SubPatternParser[] { new SubPatternParser(pattern) });
		MultiPatternsParser parsers = new MultiPatternsParser();
		parsers.setPatternsParsers(new PatternsParser[] { parser });
		LogRecordBuilder recordBuilder = new LogRecordBuilder();
		recordBuilder.setDataSource(ds);
		recordBuilder.setPatternParser(parsers);
		LinearRecordsBuilder records = new LinearRecordsBuilder();
		records.setLinearRecordBuilder(recordBuilder);
		DefaultLinearDataBuilder result = new DefaultLinearDataBuilder();
		result.setLinearRecordsBuilder(records);
		return result;
	}

	private String page(int type, int number) {
		LinearDataQuery query = new LinearDataQuery(type);
		query.setRecordsNumber(number);
		return messages(builder.getLinearRecords(query));
	}

	private static String messages(RecordsResult result) {
		List list = new ArrayList();
		for (Object rec : result.getRecords())
			list.add(((zalmerio.eye.data.Record) rec).getFieldAt(2));
		return list.toString();
	}

	@Test
	public void browsesPagesJoiningUnparsedLines() {
		assertEquals("[r1, r2\n  trace of r2]", page(4, 2));
		assertEquals("[r3, r4]", page(0, 2));
		assertEquals("[r5]", page(0, 2));
		assertEquals("[r4, r5]", page(3, 2));
	}

	@Test
	public void jumpsToTime() throws Exception {
		DateFilter filter = new DateFilter();
		filter.setIndexing(new RecordMask());
		filter.setColInd(0);
		filter.setMinDate(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2024-01-01 10:02"));
		DataReference[] refs = recordsBuilder.getReferencesByTime(null, null, filter, true);
		LinearDataQuery query = new LinearDataQuery(0, filter, "log", 1);
		query.setDataReference(refs[0]);
		assertEquals("[r3]", messages(builder.getLinearRecords(query)));
	}

	/**
	 * A log defined in conf/logsconf (args: name, files, time) opened by the site, read from its
	 * start and then from the time, as the log view's date filter makes its query jump there.
	 */
	public static class SiteJump {
		public static void main(String[] args) throws Exception {
			String id = SiteTestLogs.addLog(args[0], args[1], null);
			LogBrowsingManager lbm = SiteManagment.getInstance().getLogBrowserManager(id);
			System.out.println("first=" + messages(lbm.getRecordsResult(lbm.createQuery(2, 4))));
			Map<String, String> at = new HashMap<String, String>();
			at.put("startTime", String.valueOf(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(args[2]).getTime()));
			FilterCollection collection = new FilterCollection();
			collection.addFilter(DateFilterHelper.createDataFilter(at, lbm));
			lbm.getFilterManager().addFilterCollection(collection);
			lbm.setFilterActivity(true);
			System.out.println("from=" + messages(lbm.getRecordsResult(lbm.createQuery(2, 4))));
			System.exit(0);
		}
	}

	@Test
	public void jumpsToTimeInALogOpenedByTheSite() throws Exception {
		File root = TestProduct.make(tmp.newFolder("root"));
		TestProduct.write(root, "logs/app.log", SiteTestLogs.lines(10, "INFO r0", "INFO r1", "WARN r2", "INFO r3", "INFO r4"));
		String out = TestProduct.run(root, SiteJump.class, "app", "app.log", "2024-01-01 10:03");
		assertEquals(out, "[r0, r1]", TestProduct.value(out, "first"));
		assertEquals(out, "[r3, r4]", TestProduct.value(out, "from"));
	}

	/** The filter reads the search engine settings of the product root (conf/general/searchEngine.xml). */
	public static class FilteredPage {
		public static void main(String[] args) throws Exception {
			FileLogBrowsingTest t = new FileLogBrowsingTest();
			t.tmp.create();
			t.setUp();
			FilterManager manager = new FilterManager();
			FilterCollection collection = new FilterCollection();
			collection.setId("errors");
			StringFilter filter = new StringFilter();
			filter.setIndexing(new RecordMask());
			filter.setColIndex(1);
			filter.addField(new FilterField("ERROR", false, false));
			collection.addFilter(filter);
			manager.addFilterCollection(collection);
			manager.setActiveFilterId("errors");
			System.out.println("page=" + messages(t.builder.getLinearRecords(new LinearDataQuery(4, manager, "log", 10))).replace('\n', '/'));
			t.tmp.delete();
			System.exit(0);
		}
	}

	@Test
	public void browsesWithFilter() throws Exception {
		String out = TestProduct.run(TestProduct.make(tmp.newFolder("root")), FilteredPage.class);
		assertEquals(out, "[r2/  trace of r2]", TestProduct.value(out, "page"));
	}

	/** A Latin-1 log whose byte 0xFF (a 'ÿ') is text, not the end or start of the file: the lines around it are read both ways and reached by number. */
	@Test
	public void readsPastAByteFF() throws Exception {
		File log = tmp.newFile("latin1.log");
		Files.write(log.toPath(), "r1\n\u00ff r2\nr3\n".getBytes(StandardCharsets.ISO_8859_1));
		FileDataSource ds = new FileDataSource();
		ds.setUpdateLines(true);
		ds.setFile(log, "ISO-8859-1", null);
		FileDataReference third = new FileDataReference();
		third.setPointer(-1);
		third.setLineNumber(3);
		ds.goToByRef(third);
		assertEquals("r3", ds.nextLogResult().getValue());
		ds.goStart();
		List lines = new ArrayList();
		for (LogDataSourceResult r; (r = ds.nextLogResult()) != null;)
			lines.add(r.getValue());
		assertEquals("[r1, \u00ff r2, r3]", lines.toString());
		for (LogDataSourceResult r; (r = ds.prevLogResult()) != null;)
			lines.add(r.getValue());
		assertEquals("[r1, \u00ff r2, r3, r3, \u00ff r2, r1]", lines.toString());
	}

	/** A UTF-16LE log of plain text: each two-byte character is read whole, its zero high byte kept. */
	@Test
	public void readsUtf16LeLines() throws Exception {
		File log = tmp.newFile("utf16.log");
		Files.write(log.toPath(), "r1\nr2 \u00e9\r\nr3\n".getBytes(StandardCharsets.UTF_16LE));
		FileDataSource ds = new FileDataSource();
		ds.setFile(log, "UTF-16LE", null);
		List lines = new ArrayList();
		for (LogDataSourceResult r; (r = ds.nextLogResult()) != null;)
			lines.add(r.getValue());
		assertEquals("[r1, r2 \u00e9, r3]", lines.toString());
	}
}
