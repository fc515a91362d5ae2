/*
 * Runs the pattern detector, a log made from one file, and the grouping of a directory by file
 * name, each inside a product root that TestProduct.make builds. The scenario mains print
 * name=value lines, and the tests read those lines back with TestProduct.value. Scenario reads the
 * mapping file and the files under logs/, both relative to its working directory, so the test must
 * write them before the run. Separated only needs an empty root.
 */
package zalmerio.eye.smart;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.TreeMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.TestProduct;
import zalmerio.eye.admin.helpers.LogAdminHelper;
import zalmerio.eye.data.Record;
import zalmerio.eye.smart.magicdir.MagicDir;
import zalmerio.eye.smart.patternrec.LogPattern;
import zalmerio.eye.smart.patternrec.PatternDetector;
import zalmerio.eye.smart.patternrec.PatternInput;
import zalmerio.eye.smart.patternrec.PatternOutput;

/**
 * Record patterns guessed from sample lines (space and comma separated), with the replacement the
 * user chose for a pattern in conf/general/patternMappings.xml; a log made from one file with the
 * guessed pattern (its records read from just behind the licence check of the log paging); and
 * the files of a directory grouped by name pattern, one log each, as a magic directory does.
 */
public class PatternDetectionTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Every line starts with a date-time and a level from INFO, WARN and ERROR, but the text after
	 * the level has a different number of words on each line. The tests expect two formats from
	 * these lines: a first one ending in a level set and {string}, and a full one ending in
	 * {string} {number}.
	 */
	static final String[] LINES = { "2024-01-05 10:00:01 INFO server started port 8080", "2024-01-05 10:00:02 WARN disk usage 81 percent",
			"2024-01-05 10:00:03 ERROR connection refused host db1", "2024-01-05 10:00:04 INFO request served in 12 ms",
			"2024-01-05 10:00:05 INFO request served in 15 ms", "2024-01-05 10:00:06 ERROR timeout after 30 s" };

	public static class Scenario
	{
		public static void main(String[] args) throws Exception
		{
			PatternDetector detector = new PatternDetector();
			// Index 0 holds the first format, whose result is printed as it is. Index 1 holds the
			// full format, whose results are LogPattern objects, so the cast and
			// getTranslatedPattern are needed.
			PatternOutput[] both = detector.processAndGetBothFormats(new PatternInput(LINES));
			System.out.println("first=" + both[0].getResult().get(0));
			System.out.println("full=" + ((LogPattern) both[1].getResult().get(0)).getTranslatedPattern());
			// For pattern 0, the test expects the toPattern of the mapping file, because its
			// fromPattern equals the full format asserted above. For pattern 1 the test expects
			// null.
			System.out.println("chosen=" + detector.getUserSelectedPattern(both[1], 0) + "," + detector.getUserSelectedPattern(both[1], 1));
			String[] csv = { "a1,12,2024-01-01,ok", "b2,13,2024-01-02,fail", "c3,14,2024-01-03,ok", "d4,15,2024-01-04,ok" };
			// A new detector handles the comma-separated lines, where the third column is expected
			// to be guessed as a date in yyyy-MM-dd.
			System.out.println("csv=" + new PatternDetector().process(new PatternInput(csv)).getResult());

			// The log is named after its file, and its pattern is guessed from the file's lines.
			LogBrowsingManager lbm = new LogInserter(new File("logs/server.log").getAbsolutePath()).createLogBrowsing();
			System.out.println("log=" + lbm.getName() + " " + LogAdminHelper.getZalmerioPattern(lbm));
			StringBuilder sb = new StringBuilder();
			// Field 1 of each record is its level, so the printed sequence follows the file's
			// order of levels.
			for (Object o : lbm.getRecordsResult(lbm.createQuery(10, 4)).getRecords())
				sb.append(((Record) o).getFieldAt(1)).append(';');
			System.out.println("levels=" + sb);

			// The two numbered server files are expected to share one group with a {string} in
			// place of the number, while server.log and db.csv each stay alone. The TreeMap sorts
			// the group names so the printed list is stable.
			MagicDir dir = new MagicDir();
			dir.setDirectory(new File("logs").getAbsolutePath());
			System.out.println("groups=" + new TreeMap(dir.getNamePatterns()).keySet());
			// The explicit exit ends the run even if threads started by the log or the directory
			// are still alive.
			System.exit(0);
		}
	}

	public static class Separated
	{
		public static void main(String[] args) throws Exception
		{
			// Tab-separated lines: the expected pattern writes each separator as a {tab} token.
			String[] tab = { "a1\t12\tINFO\tstarted", "b2\t13\tWARN\tdisk", "c3\t14\tERROR\trefused", "d4\t15\tINFO\tserved" };
			System.out.println("tab=" + new PatternDetector().process(new PatternInput(tab)).getResult());
			// With '+' as the separator, the expected pattern keeps the '+' as literal text
			// between the fields.
			String[] plus = { "a1+12+INFO+started", "b2+13+WARN+disk", "c3+14+ERROR+refused", "d4+15+INFO+served" };
			System.out.println("plus=" + new PatternDetector().process(new PatternInput(plus)).getResult());
			System.exit(0);
		}
	}

	@Test
	public void guessesPatternsOfTabAndPlusSeparatedRecords() throws Exception
	{
		String out = TestProduct.run(TestProduct.make(tmp.getRoot()), Separated.class);
		assertEquals(out, "[{string}{tab}{number}{tab}{priority, ERROR;INFO;WARN}{tab}{string}]", TestProduct.value(out, "tab"));
		assertEquals(out, "[{string}+{number}+{priority, ERROR;INFO;WARN}+{string}]", TestProduct.value(out, "plus"));
	}

	@Test
	public void guessesPatternsAndMakesLogsOfFiles() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		// This fromPattern is the full format the detector guesses from LINES, so the detector
		// maps it to this toPattern, whose fields are named Date, Level, Message and Took.
		TestProduct.write(root, "conf/general/patternMappings.xml", "<Zalmerio><PatternMappings>"
				+ "<PatternMap fromPattern=\"{date, yyyy-MM-dd HH:mm:ss} {priority, INFO} {string} {number}\""
				+ " toPattern=\"{date:Date,yyyy-MM-dd HH:mm:ss} {priority:Level,INFO} {string:Message} {number:Took}\"/></PatternMappings></Zalmerio>");
		StringBuilder log = new StringBuilder();
		for (String line : LINES)
			log.append(line).append('\n');
		TestProduct.write(root, "logs/server.log", log.toString());
		TestProduct.write(root, "logs/server-1.log", log.toString());
		TestProduct.write(root, "logs/server-2.log", log.toString());
		// The csv file does not fit the server name pattern, so it forms a group of its own.
		TestProduct.write(root, "logs/db.csv", "a,b\n");
		String out = TestProduct.run(root, Scenario.class);
		assertEquals(out, "{date, yyyy-MM-dd HH:mm:ss} {priority, ERROR;INFO;WARN} {string}", TestProduct.value(out, "first"));
		assertEquals(out, "{date, yyyy-MM-dd HH:mm:ss} {priority, INFO} {string} {number}", TestProduct.value(out, "full"));
		assertEquals(out, "{date:Date,yyyy-MM-dd HH:mm:ss} {priority:Level,INFO} {string:Message} {number:Took},null", TestProduct.value(out, "chosen"));
		assertEquals(out, "[{string},{number},{date, yyyy-MM-dd},{string}]", TestProduct.value(out, "csv"));
		// The created log uses the first format. Only its date field takes the name from the
		// mapping, while the level set and the string stay unnamed.
		assertEquals(out, "server.log {date:Date,yyyy-MM-dd HH:mm:ss} {priority,ERROR;INFO;WARN} {string}", TestProduct.value(out, "log"));
		assertEquals(out, "INFO;WARN;ERROR;INFO;INFO;ERROR;", TestProduct.value(out, "levels"));
		assertEquals(out, "[db.csv, server-{string}.log, server.log]", TestProduct.value(out, "groups"));
	}
}
