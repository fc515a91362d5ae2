/*
 * Checks that pattern suggestion finds a log's date format and level field from its lines, and
 * that a log defined with the suggested pattern reads those lines back as records. Each test makes
 * a product root, copies the shipped base into it with knowledge, writes logs/app.log and runs
 * Suggest.main there. main prints the pattern and then the records, and the test compares both
 * values. log and knowledge are shared with KnowledgeEngineTest.
 */
package zalmerio.eye.knowledge;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.TestProduct;
import zalmerio.eye.admin.builders.SimpleLogBrowserBuilder;
import zalmerio.eye.admin.patterns.PatternAdminHelper;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.util.NameExpression;
import zalmerio.eye.knowledge.log.LogAdminResult;

/**
 * The knowledge engine's pattern suggestion, as the log wizards ask it (PatternAdminHelper) with
 * the shipped knowledge base: the record pattern of a log from its first lines (its date format
 * and levels detected), and the log read with the suggested pattern.
 */
public class PatternSuggestionTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A log of the file logs/&lt;file&gt; read with the pattern, as the log wizard defines it. */
	static LogBrowsingManager log(String name, String file, String pattern) throws Exception
	{
		// The logs directory is resolved against the working directory, so the caller must run
		// from the product root. updateBuilder comes after every setting and before the manager is
		// asked for.
		SimpleLogBrowserBuilder builder = new SimpleLogBrowserBuilder();
		builder.setName(name);
		NameExpression files = new NameExpression();
		files.setDirectory(new File("logs").getAbsolutePath());
		files.setZalmerioNamePatternsStr(file);
		ArrayList list = new ArrayList();
		list.add(files);
		builder.setNameExprList(list);
		builder.setRecordPattern(pattern);
		builder.updateBuilder();
		return builder.getLogBrowserManager();
	}

	public static class Suggest
	{
		public static void main(String[] args) throws Exception
		{
			// Every line of the file goes to the suggestion, not a sample.
			List lines = Files.readAllLines(new File("logs/app.log").toPath());
			List suggestions = PatternAdminHelper.getPatternSuggestions((String[]) lines.toArray(new String[lines.size()]));
			String pattern = ((LogAdminResult) suggestions.get(0)).getZalmerioPattern();
			System.out.println("pattern=" + pattern);

			LogBrowsingManager lbm = log("app", "app.log", pattern);
			StringBuilder sb = new StringBuilder();
			for (Object o : lbm.getRecordsResult(lbm.createQuery(10, 4)).getRecords())
			{
				Object[] f = ((Record) o).getAllFields();
				// A Date field prints as "date", so the expected text needs no formatted date; the
				// level and message print as read, e.g. "date,ERROR,disk full;".
				sb.append(f[0] instanceof java.util.Date ? "date" : f[0]).append(',').append(f[1]).append(',').append(f[2]).append(';');
			}
			System.out.println("records=" + sb);
			System.exit(0);
		}
	}

	/** Copies the shipped knowledge base (product/knowledge) into the product root. */
	public static void knowledge(File root) throws Exception
	{
		// Relative to the working directory, so this must run where product/knowledge exists.
		Path from = new File("product/knowledge").toPath();
		try (Stream<Path> s = Files.walk(from))
		{
			// Files.walk yields each directory before its contents, so target directories exist
			// before files are copied into them. REPLACE_EXISTING lets a root that already holds a
			// base be refreshed.
			for (Path p : (Iterable<Path>) s::iterator)
			{
				// The relative path is resolved as a string because it comes from another Path
				// tree.
				Path t = root.toPath().resolve("knowledge").resolve(from.relativize(p).toString());
				if (Files.isDirectory(p))
					Files.createDirectories(t);
				else
					Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	@Test
	public void suggestsTheRecordPatternOfALog() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		knowledge(root);
		TestProduct.write(root, "logs/app.log", "2024-01-01 10:00:00 INFO started service\n2024-01-01 10:01:00 ERROR disk full\n"
				+ "2024-01-01 10:02:00 WARN slow\n");
		String out = TestProduct.run(root, Suggest.class);
		// The level list holds DEBUG, although only INFO, ERROR and WARN appear in the lines.
		assertEquals(out, "{date:Date,yyyy-MM-dd' 'HH:mm:ss} {priority,DEBUG;INFO;WARN;ERROR} {string}", TestProduct.value(out, "pattern"));
		assertEquals(out, "date,INFO,started service;date,ERROR,disk full;date,WARN,slow;", TestProduct.value(out, "records"));
	}

	@Test
	public void suggestsTheLevelAtTheEndOfALine() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		knowledge(root);
		// Here the level ends each line, so the suggested pattern must place {string} before the
		// priority field.
		TestProduct.write(root, "logs/app.log", "2024-01-01 10:00:00 disk full ERROR\n2024-01-01 10:01:00 slow start WARN\n");
		String out = TestProduct.run(root, Suggest.class);
		assertEquals(out, "{date:Date,yyyy-MM-dd' 'HH:mm:ss} {string} {priority,DEBUG;INFO;WARN;ERROR}", TestProduct.value(out, "pattern"));
	}
}
