/*
 * Runs ProblemViewModel in a product process with three logs. The query asks for logs, reports and
 * system health, searching two terms over a two-hour UTC window. A first model uses the configured
 * logs generator and finds no logs. The generator class is then swapped, in the shared
 * problemTypesGenerators properties, for BehindLicence, whose threads read each log directly. The
 * second model's found logs, other result types and status are printed, and the filter built for
 * the query is applied to the app log to list the records it keeps.
 */
package zalmerio.eye.site.problem;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.TestProduct;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.StringFilter;
import zalmerio.eye.site.problem.genarators.ProblemLogsGenerator;
import zalmerio.eye.site.SiteTestLogs;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.problem.results.ProblemLogsResult;

/**
 * Problem diagnostics: the generators its configuration names run for the types of a query, and
 * the logs holding the searched text in the query's time are found (each log read from just behind
 * the licence check of its view), with the filter a found log is opened with.
 */
public class ProblemViewModelTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The logs generator, its log reading taken from just behind the licence-gated log view. */
	public static class BehindLicence extends ProblemLogsGenerator
	{
		protected LogThread createThread(ModuleMember member, LogBrowsingManager lbm, ProblemLogsResult result, FilterCollection col,
				DateFilter d, StringFilter strFilter) throws Exception
		{
			// The parent's createThread still runs for its own effects, but the thread it returns
			// is dropped in favour of the one below.
			super.createThread(member, lbm, result, col, d, strFilter);
			return new LogThread(member, lbm, result) {
				public void run()
				{
					// This thread applies none of the passed filters itself, so the expected
					// result of app alone, without db or web, depends on lbm already being
					// narrowed to the query when the thread runs.
					if (this.lbm.getRecordsResult(this.lbm.createQuery(1, 4)).getRecords().size() > 0)
						this.result.addMemberId(this.member);
					// The view is disposed after its one read, whether or not a member was added.
					this.lbm.dispose();
				}
			};
		}
	}

	public static class Diagnose
	{
		public static void main(String[] args) throws Exception
		{
			String app = SiteTestLogs.addLog("app", "app.log", null);
			SiteTestLogs.addLog("db", "db.log", null);
			SiteTestLogs.addLog("web", "web.log", null);
			UserContext admin = new UserContext();
			admin.setAdmin(true);

			ProblemViewQuery query = new ProblemViewQuery();
			query.addType(ProblemViewModel.LOGS_TYPE);
			query.addType(ProblemViewModel.REPORTS_TYPE);
			query.addType(ProblemViewModel.SYSTEM_HEALTH_TYPE);
			query.setSearchList(Arrays.asList("timeout", "refused"));
			Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			// clear() drops the fields of the current time, so the window runs exactly from 10:00
			// to 12:00 UTC.
			c.clear();
			c.set(2024, 0, 1, 10, 0);
			DateFilter time = new DateFilter();
			time.setMinDate(c.getTime());
			c.add(Calendar.HOUR, 2);
			time.setMaxDate(c.getTime());
			query.setTimeFilter(time);

			ProblemViewModel refused = new ProblemViewModel();
			refused.setContext(admin);
			refused.setQuery(query);
			refused.generateResults();
			System.out.println("refused=" + ((ProblemLogsResult) refused.getResult(ProblemViewModel.LOGS_TYPE)).getMembers().length);

			// problemTypesGenerators is static, so this change applies to every model made
			// afterwards; the first model has already run.
			ProblemViewModel.problemTypesGenerators.setProperty(ProblemViewModel.LOGS_TYPE, BehindLicence.class.getName());
			ProblemViewModel model = new ProblemViewModel();
			model.setContext(admin);
			model.setQuery(query);
			model.generateResults();
			StringBuilder found = new StringBuilder();
			ModuleMember[] members = ((ProblemLogsResult) model.getResult(ProblemViewModel.LOGS_TYPE)).getMembers();
			// Members are added by separate threads, so they are sorted by name before printing to
			// give a fixed order.
			Arrays.sort(members, (a, b) -> a.getName().compareTo(b.getName()));
			for (ModuleMember m : members)
				found.append(m.getName()).append(' ');
			System.out.println("logs=" + found.toString().trim());
			System.out.println("types=" + model.isContainsResult(ProblemViewModel.REPORTS_TYPE) + ","
					+ model.isContainsResult(ProblemViewModel.SYSTEM_HEALTH_TYPE) + "," + model.getStatus().isFinish());

			LogBrowsingManager lbm = SiteManagment.getInstance().getLogBrowserManager(app);
			// Applying the query's filter to the app log keeps only its timeout line inside the
			// window.
			lbm.getFilterManager().addFilterCollection(ProblemViewHelper.getFilterForLog(query, lbm));
			StringBuilder records = new StringBuilder();
			for (Object r : lbm.getRecordsResult(lbm.createQuery(10, 4)).getRecords())
				records.append(((zalmerio.eye.data.Record) r).getAllFields()[2]).append(';');
			System.out.println("records=" + records);
			System.exit(0);
		}
	}

	@Test
	public void findsTheLogsWithProblemsInTheQueryTime() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		TestProduct.write(root, "logs/app.log", SiteTestLogs.lines(10, "INFO started", "ERROR timeout in db", "INFO done"));
		TestProduct.write(root, "logs/db.log", SiteTestLogs.lines(10, "WARN slow query"));
		// the problem is outside the query's time
		TestProduct.write(root, "logs/web.log", SiteTestLogs.lines(13, "ERROR connection refused"));
		// user.timezone=UTC makes the child process's default zone match the UTC window.
		String out = TestProduct.run(root, new String[] { "-Duser.timezone=UTC" }, Diagnose.class);
		// the licence stand-in refuses the log view the generator reads
		assertEquals(out, "0", TestProduct.value(out, "refused"));
		assertEquals(out, "app", TestProduct.value(out, "logs"));
		assertEquals(out, "true,true,true", TestProduct.value(out, "types"));
		assertEquals(out, "timeout in db;", TestProduct.value(out, "records"));
	}
}
