package zalmerio.eye.data.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.data.FileDateComparator;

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
}
