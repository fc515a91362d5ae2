/*
 * Runs an environment analysis report over two locations: a local folder and a folder reached over
 * SSH on a loopback server. The scanned logs become child log and aggregation reports that the
 * analysis runs and saves. updateStartPoint fills hostsMap with each SSH host's clock offset,
 * measured through the host's date command, and must run before hostsMap is read. The report is
 * defined by writing its report.xml under reports/saved/E1 before ReportsManager is asked for it.
 * A second updateStartPoint, after an empty location is added in front, shows which hosts get
 * measured.
 */
package zalmerio.eye.reports.environmentAnalysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.TestProduct;
import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.ReportRuntime;
import zalmerio.eye.reports.ReportsManager;
import zalmerio.eye.reports.agg.result.AggReportRuntime;
import zalmerio.eye.reports.group.ReportGroup;
import zalmerio.eye.site.SshTestServer;

/**
 * An environment analysis of two locations, a folder of this machine and one reached through an
 * SSH account (loopback): the scanner finds the logs, a log and an aggregation report are made
 * for each under the run's folder, the reports run as the analysis's children, and the clock
 * offset of the SSH host is measured before the run (its clock runs an hour ahead here).
 */
public class EnvironmentAnalysisTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Runs in the product's folder, so the "." paths below are the product root the test prepared.
	 */
	public static class Scenario
	{
		public static void main(String[] args) throws Exception
		{
			SshServer sshd = SshTestServer.start(new File("."), "ops", "secret");
			// the host's commands find a date that runs an hour ahead
			String bin = new File("remotebin").getAbsolutePath();
			// Every command runs through /bin/sh -c with remotebin first on PATH, so the host's
			// date is the script that adds 3600 seconds to the real time.
			sshd.setCommandFactory((channel, command) -> new ProcessShellFactory(command, "/bin/sh", "-c", "PATH=" + bin + ":$PATH; " + command)
					.createShell(channel));
			// The analysis's SSH location points at this account through accountId host1, with the
			// port the test server was given.
			TestProduct.write(new File("."), "conf/general/addressBook.xml", "<AddressBook><Account classKey=\"zalmerio.eye.media.telsh.TelnetAccount\""
					+ " id=\"host1\" name=\"host1\" NetAddress=\"127.0.0.1\" Port=\"" + sshd.getPort() + "\" UserName=\"ops\" Password=\"secret\"/></AddressBook>");
			String scan = new File("scan").getAbsolutePath();
			// Both locations scan for *.log files and include logs without dates; l1 is read
			// locally from scan/web and l2 over SSH from scan/app.
			TestProduct.write(new File("."), "reports/saved/E1/conf/report.xml", "<Report classKey=\"" + EnvironmentAnalysisReport.class.getName() + "\""
					+ " id=\"E1\" name=\"Environment\" version=\"2.0\" reportType=\"environmentAnalysis\" reportResultUrl=\"reports/view.jsp?id=[REPORT_ID]\">"
					+ "<ReportGenerator classKey=\"" + EnvironmentAnalysisAggReportGenerator.class.getName() + "\" saveRuntimes=\"true\"/>"
					+ "<EnvironmentAnalysisLocationInfos>"
					+ "<EnvironmentAnalysisLocationInfo id=\"l1\" locationType=\"local\" dir=\"" + scan + "/web\" filesToInclude=\"*.log\" includeDatelessLogs=\"true\"/>"
					+ "<EnvironmentAnalysisLocationInfo id=\"l2\" locationType=\"ssh\" accountId=\"host1\" dir=\"" + scan + "/app\" filesToInclude=\"*.log\""
					+ " includeDatelessLogs=\"true\"/></EnvironmentAnalysisLocationInfos></Report>");

			Report report = ReportsManager.getInstance().getReportById("E1");
			EnvironmentAnalysisAggReportGenerator generator = (EnvironmentAnalysisAggReportGenerator) report.getGenerator();
			generator.updateStartPoint();
			// hostsMap is keyed by the account's address, and timeDiff is the host's clock minus
			// this machine's in milliseconds, about 3600000 here.
			EnvironmentAnalysisAggReportGenerator.HostInfo host = (EnvironmentAnalysisAggReportGenerator.HostInfo) generator.hostsMap.get("127.0.0.1");
			System.out.println("offset=" + host.timeDiff);
			generator.generateReport().saveData();

			// One child report per scanned log, access.log and server.log, so 2.
			System.out.println("reports=" + ((ReportGroup) report).getReportIds().size());
			EnvironmentAnalysisAggReportRuntime runtime = (EnvironmentAnalysisAggReportRuntime) report.getLastReportRuntime();
			// A TreeSet sorts the child lines, so the output does not depend on the order the
			// children ran in.
			java.util.TreeSet<String> sb = new java.util.TreeSet<String>();
			for (ReportRuntime child : runtime.getRuntimesObjects())
			{
				Report source = child.getSourceReport();
				// Each scanned log's definition has to exist as conf/<id>.xml under its report's
				// own folder.
				File logConf = new File(source.getBaseFile(), "conf/" + source.getId() + ".xml");
				sb.add(source.getReportName() + ":" + logConf.exists() + ":"
						+ ((AggReportRuntime) child).getAggSubReportRuntime().getReportTypeAt(0).getName());
			}
			System.out.println("children=" + sb);

			// a location of neither a folder nor a telnet account, ahead of the SSH one
			((EnvironmentAnalysisReport) generator.getReport()).getEnvironmentAnalysisLocationInfos().add(0, new EnvironmentAnalysisLocationInfo());
			generator.hostsMap.clear();
			generator.updateStartPoint();
			// Still only the SSH host, so the empty location added no entry.
			System.out.println("remeasured=" + generator.hostsMap.keySet());
			// Stops the SSH server before the process exits.
			sshd.stop(true);
			System.exit(0);
		}
	}

	@Test
	public void scansLocationsMakesLogsAndRunsTheirReports() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		TestProduct.addWebapp(root);
		// the scanned logs' own folder, beside their reports, rather than the site's modules
		TestProduct.write(root, "conf/general/ZalmerioPropDef.properties", "siteManagment.saveModuleMembers=false\n");
		// A script that prints epoch seconds plus 3600, standing in for date on the SSH host
		// through the PATH that the command factory sets.
		TestProduct.write(root, "remotebin/date", "#!/bin/sh\necho $(( $(/bin/date +%s) + 3600 ))\n");
		new File(root, "remotebin/date").setExecutable(true);
		StringBuilder access = new StringBuilder(), server = new StringBuilder();
		// Minutes are built as "10:0" + i, so at most 10 records fit; each log gets 10 records in
		// the 10:00 hour.
		for (int i = 0; i < 10; i++)
		{
			access.append("127.0.0.1 - - [01/Jan/2024:10:0").append(i).append(":00 +0000] \"GET /p").append(i).append(" HTTP/1.1\" 200 12\n");
			server.append("2024-01-01 10:0").append(i).append(":00 INFO message ").append(i).append('\n');
		}
		TestProduct.write(root, "scan/web/access.log", access.toString());
		TestProduct.write(root, "scan/app/server.log", server.toString());
		String out = TestProduct.run(root, Scenario.class);
		long offset = Long.parseLong(TestProduct.value(out, "offset"));
		// Allows 2 seconds for the time between reading the two clocks.
		assertTrue(out, Math.abs(offset - 3600000) <= 2000);
		assertEquals(out, "2", TestProduct.value(out, "reports"));
		assertEquals(out, "[access:true:Unique Messages, server:true:Unique Messages]", TestProduct.value(out, "children"));
		assertEquals(out, "[127.0.0.1]", TestProduct.value(out, "remeasured"));
	}
}
