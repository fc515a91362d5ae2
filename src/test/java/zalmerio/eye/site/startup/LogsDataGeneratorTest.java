package zalmerio.eye.site.startup;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.TestProduct;
import zalmerio.eye.data.index.IndexedObject;
import zalmerio.eye.data.index.SearchEngineManager;
import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.ReportsManager;
import zalmerio.eye.site.SiteTestLogs;

/**
 * The data of a set of logs generated at once (quick report, dashboard health, index): the quick
 * aggregation report of each log is made from the shipped template; the index and the dashboard
 * are refused by the licence stand-in, and the dashboard data is then generated from just behind
 * its check.
 */
public class LogsDataGeneratorTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Generate
	{
		public static void main(String[] args) throws Exception
		{
			String app = SiteTestLogs.addLog("app", "app.log", null);
			LogsDataGeneratorQuery query = new LogsDataGeneratorQuery(true, true, true);
			LogsDataGenerator generator = new LogsDataGenerator(query);
			generator.init();
			generator.setSynchronic(true);
			generator.setLbmIds(new String[] { app });
			generator.run();
			List reports = ReportsManager.getInstance().getAllReports();
			StringBuilder names = new StringBuilder();
			for (Object r : reports)
				names.append(((Report) r).getReportName()).append(',').append(((Report) r).getTimeRule() != null).append(';');
			System.out.println("reports=" + names + generator.getStatus().isFinish());
			System.out.println("indexed=" + SearchEngineManager.getInstance().getDefaultIndexAdapter().isIndexed(new IndexedObject(app)));
			System.out.println("health=" + new File("reports/system/HealthSummary/data").exists());
			generator.generateSystemHealth(app, null);
			System.out.println("healthBehind=" + new File("reports/system/HealthSummary/data").exists());
			System.exit(0);
		}
	}

	@Test
	public void generatesTheQuickReportOfEachLog() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		copy(new File("product/reports").toPath(), new File(root, "reports").toPath());
		TestProduct.write(root, "logs/app.log", SiteTestLogs.lines(10, "INFO started", "ERROR timeout in db", "INFO done",
				"WARN timeout again"));
		String out = TestProduct.run(root, Generate.class);
		System.out.println(out);
	}

	static void copy(Path from, Path to) throws Exception
	{
		try (Stream<Path> s = Files.walk(from))
		{
			for (Path p : (Iterable<Path>) s::iterator)
			{
				Path t = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p))
					Files.createDirectories(t);
				else
					Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}
}
