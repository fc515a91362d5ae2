package zalmerio.eye.data.util;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.TestProduct;
import zalmerio.eye.data.aggregate.DashboardProblemsRepositoryManager;
import zalmerio.eye.data.filters.query.QueryFilterParser;
import zalmerio.eye.data.log.files.MultiFilesDataSource;
import zalmerio.eye.data.transform.DelimitedTextTransformer;
import zalmerio.eye.data.util.formats.IPZalmerioFormat;
import zalmerio.eye.data.util.formats.ZalmerioLocaleDateFormat;

/**
 * The command-line mains of the data parts, each run from a product root as its body does.
 */
public class MainsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String run(Class main) throws Exception {
		return TestProduct.run(tmp.getRoot(), new String[] { "-Duser.timezone=UTC" }, main).replace("\r", "");
	}

	@Test
	public void parsersAndFormats() throws Exception {
		TestProduct.make(tmp.getRoot());
		assertTrue(run(PatternsParser.class).contains("str = ([a] [b] this is a test)\nresult = 3\n"));
		assertTrue(run(IPZalmerioFormat.class).contains("result = 255.255.255.255\n"));
		// the zone of each time is its own offset
		assertTrue(run(ZalmerioLocaleDateFormat.class).contains("result = Thu Aug 12 21:00:00 UTC 2010\n"
				+ "result = Thu Aug 12 22:00:00 UTC 2010\nresult = Thu Aug 12 23:00:00 UTC 2010\n"));
		String query = run(QueryFilterParser.class);
		assertTrue(query, query.contains("filter = (((aaa AND (NOT (xxx OR yyy))) AND (NOT (priority=aaa))) IN log.xpologlog)\n"));
		assertTrue(run(DelimitedTextTransformer.class).contains("\"200\",220\n\"404\",7\n"));
	}

	@Test
	public void mainsOfThePathsWrittenInTheCode() throws Exception {
		TestProduct.make(tmp.getRoot());
		// the directory pattern of NameExpression's main, read as one name here
		assertTrue(run(NameExpression.class).contains("C:\\workspace\\logexamp\\{0}\\p{1}\\\ntrue\n"));
		// the body's log folder holds its log; the readers it opens are told in the log at DEBUG
		TestProduct.write(tmp.getRoot(), "C:/workspace/zalmerio/log/xpologlog.log", "first\nlast\n");
		File log4j = new File(tmp.getRoot(), "conf/general/log4jZalmerio.properties");
		TestProduct.write(tmp.getRoot(), "conf/general/log4jZalmerio.properties", TestProduct.read(log4j)
				+ "\nlog4j.logger.zalmerio.eye.data.log.files.MultiFilesDataSource=DEBUG\n");
		run(MultiFilesDataSource.class);
		assertTrue(TestProduct.read(new File(tmp.getRoot(), "log/zalmerio.log")).contains("create new reader (0 ) = xpologlog.log"));
		run(DashboardProblemsRepositoryManager.class);
		assertTrue(new File(tmp.getRoot(), "conf/dashboard/problemsReposiroty").isDirectory());
	}
}
