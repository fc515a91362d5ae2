package zalmerio.eye.data.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.data.FileDateComparator;
import zalmerio.eye.data.util.formats.IPZalmerioFormat;
import zalmerio.eye.data.util.formats.TermZalmerioFormat;
import zalmerio.eye.data.util.formats.ZalmerioDateFormat;
import zalmerio.eye.data.util.formats.ZalmerioFormat;

/**
 * Line patterns (the log record patterns) and file name expressions.
 */
public class PatternsParserTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void parsesWholeLinesOnly() {
		SubPatternParser parser = new SubPatternParser("[{0}] [{1}] {2} end");
		assertArrayEquals(new Object[] { "a", "b", "this is a test" }, parser.parseForPattern("[a] [b] this is a test end"));
		assertNull(parser.parseForPattern("[a] [b] this is a test end and more"));
		assertNull(parser.parseForPattern("no brackets"));
	}

	@Test
	public void parsesRecordOfSeveralLines() {
		PatternsParser parser = new PatternsParser();
		parser.setSubPatterns(new SubPatternParser[] { new SubPatternParser("{0} start"), new SubPatternParser("detail {0}") });
		assertEquals(2, parser.getTotalFieldsCount());
		assertTrue(parser.acceptForCurrentSubPattern("job start"));
		parser.nextPoistion();
		assertTrue(parser.acceptForCurrentSubPattern("detail 42"));
		assertFalse(parser.acceptForCurrentSubPattern("job start"));
	}

	@Test
	public void reloadedPartialPatternKeepsItsFormats() throws Exception {
		SubPatternParser saved = new SubPatternParser("{0} [{1}] {2}");
		saved.setZalmerioFormats(new ZalmerioFormat[] { new ZalmerioDateFormat(0, "yyyy-MM-dd HH:mm:ss") });
		saved.setPartialPattern("{0} [{1}]");
		SubPatternParser loaded = new SubPatternParser();
		loaded.setConfiguration(saved.getConfiguration(DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument()));
		assertTrue(loaded.parseForPartialPattern("2024-01-05 10:00:00 [ERROR]")[0] instanceof Date);
	}

	@Test
	public void parsesAnAddressEndingTheLine() {
		SubPatternParser parser = new SubPatternParser("{0} from {1}");
		parser.setZalmerioFormats(new ZalmerioFormat[] { new IPZalmerioFormat(1) });
		assertArrayEquals(new Object[] { "login", "10.0.0.1" }, parser.parseForPattern("login from 10.0.0.1"));
	}

	@Test
	public void parsesATermEndingTheLine() {
		SubPatternParser parser = new SubPatternParser("{0} level {1}");
		parser.setZalmerioFormats(new ZalmerioFormat[] { new TermZalmerioFormat(1, "INFO;ERROR") });
		assertArrayEquals(new Object[] { "disk", "ERROR" }, parser.parseForPattern("disk level ERROR"));
	}

	@Test
	public void readsFractionsOfSecondsOfAnyLength() throws Exception {
		// a fraction before the zone, and one of microseconds
		Date d = (Date) new ZalmerioDateFormat(0, "yyyy-MM-dd HH:mm:ss.SSZ").parseObject("2024-01-05 10:00:00.5+0000");
		assertEquals(1704448800500L, d.getTime());
		d = (Date) new ZalmerioDateFormat(0, "yyyy-MM-dd HH:mm:ss.SSSSSS Z").parseObject("2024-01-05 10:00:00.123456 +0000");
		assertEquals(1704448800123L, d.getTime());
	}

	@Test
	public void selectsFilesByNameExpression() throws Exception {
		File dir = tmp.getRoot();
		for (String name : new String[] { "app.log", "app.log.1", "other.txt" })
			new File(dir, name).createNewFile();
		NameExpression expr = new NameExpression(dir.getPath(), new ArrayList(Arrays.asList("app.log{0}")),
				new ArrayList(Arrays.asList("app.log{string}")));
		assertTrue(expr.accept("app.log.1"));
		assertFalse(expr.accept("other.txt"));
		LogFileFilter filter = new LogFileFilter(expr);
		assertEquals(2, dir.listFiles(filter).length);
	}

	private static String ordered(String namePattern, String zalmerioPattern, String... names) {
		NameExpression expr = new NameExpression("logs", new ArrayList(Arrays.asList(namePattern)),
				new ArrayList(Arrays.asList(zalmerioPattern)));
		// as a multi-files log orders its files, sorting by name fields
		FileDateComparator order = new FileDateComparator();
		order.setNexp(expr);
		order.setSortByFileNamesAttributes(true);
		order.addNexp(expr);
		File[] files = new File[names.length];
		for (int i = 0; i < names.length; i++)
			files[i] = new File("logs", names[i]);
		Arrays.sort(files, order);
		StringBuilder result = new StringBuilder();
		for (File f : files)
			result.append(f.getName()).append(' ');
		return result.toString().trim();
	}

	@Test
	public void ordersFilesByNameFields() {
		// rolled files by index, the highest first; dated files by date, the oldest first
		assertEquals("app.log.10 app.log.2 app.log.1", ordered("app.log.{0}", "app.log.{number:N}", "app.log.2", "app.log.10", "app.log.1"));
		assertEquals("app-2023-12-31.log app-2024-01-02.log app-2024-02-01.log", ordered("app-{0,date,yyyy-MM-dd}.log",
				"app-{date:D,yyyy-MM-dd}.log", "app-2024-02-01.log", "app-2023-12-31.log", "app-2024-01-02.log"));
	}

	@Test
	public void ordersFilesOfEqualNameFieldsByTime() throws Exception {
		// the same name in two directories: the older file first
		File older = new File(tmp.newFolder("a"), "app-x.log");
		File newer = new File(tmp.newFolder("b"), "app-x.log");
		older.createNewFile();
		newer.createNewFile();
		older.setLastModified(1704099600000L);
		newer.setLastModified(1704103200000L);
		NameExpression expr = new NameExpression("logs", new ArrayList(Arrays.asList("app-{0}.log")),
				new ArrayList(Arrays.asList("app-{string:S}.log")));
		FileDateComparator order = new FileDateComparator();
		order.setNexp(expr);
		order.setSortByFileNamesAttributes(true);
		order.addNexp(expr);
		File[] files = { older, newer };
		Arrays.sort(files, order);
		assertEquals(older, files[0]);
	}

	@Test
	public void ordersByStringFieldsAfterADatedPattern() {
		NameExpression expr = new NameExpression("logs", new ArrayList(Arrays.asList("app-{0,date,yyyy-MM-dd}.log", "srv-{0}.log")),
				new ArrayList(Arrays.asList("app-{date:D,yyyy-MM-dd}.log", "srv-{string:S}.log")));
		FileDateComparator order = new FileDateComparator();
		order.setNexp(expr);
		order.setSortByFileNamesAttributes(true);
		order.addNexp(expr);
		File[] files = { new File("logs", "srv-b.log"), new File("logs", "srv-a.log") };
		Arrays.sort(files, order);
		assertEquals("srv-a.log", files[0].getName());
	}
}
