/*
 * Loads the logic product, builds a multi-report from the template with stations 068 and 071,
 * saves it under the id daily and runs it in a separate process. It then prints per station the
 * run status and each sub-report's rows, the width of the pie image, the verifier's overall and
 * per-station flags, and the map's statuses computed from the last run. The test writes the
 * transactions file, the station map and a rewritten transactions log configuration first, then
 * compares each printed line.
 */
package zalmerio.ext.delek.reports;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.io.File;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.TestProduct;
import zalmerio.eye.reports.MultiReportRuntime;
import zalmerio.eye.reports.PagedLog;
import zalmerio.eye.reports.ReportRuntime;
import zalmerio.eye.reports.ReportsManager;
import zalmerio.eye.reports.SubReport;
import zalmerio.eye.reports.SubReportRuntime;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;
import zalmerio.ext.delek.map.MapManager;
import zalmerio.ext.delek.map.MapManagerTest;
import zalmerio.ext.delek.stationReport.DealSummarryReportHelper;
import zalmerio.ext.delek.stationReport.DealSummaryStatusReportTask;
import zalmerio.ext.delek.stationReport.DealSummaryStatusSubReportRuntime;
import zalmerio.ext.delek.stationReport.DealSummarySubReportRuntime;
import zalmerio.ext.delek.stationReport.SummaryDealInfo;
import zalmerio.ext.delek.stationReport.SummaryDealStatusInfo;
import zalmerio.ext.delek.verifiers.DelekReportVerifier;
import zalmerio.ext.delek.verifiers.DelekReportVerifierResult;
import zalmerio.logic.LogicTestProduct;

/**
 * The daily transaction multi-report of the shipped template, its station reports ("068", and
 * "071" where the purchases also count as not valid) run over a transactions file in the
 * pumper's format with sales at 068 and a purchase at 071 (read from just behind the log
 * paging's licence check): each station's deal summary and status sub-reports by transaction
 * type, the status pie chart, the verifier's per-station statuses, and the station map's
 * statuses computed from the last run.
 */
public class DailyTransactionReportTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Scenario
	{
		public static void main(String[] args) throws Exception
		{
			LogicTestProduct.load();
			ReportsManager mgr = ReportsManager.getInstance();
			DailyTransactionReport report = (DailyTransactionReport) mgr.getReportTemplateById("DailyTransaction");
			report.getMainReport().setId("068");
			// a second station, 071, from the template's station report
			DailyTransactionReport other = (DailyTransactionReport) mgr.getReportTemplateById("DailyTransaction");
			other.getMainReport().setId("071");
			report.addReport(other.getMainReport());
			mgr.addNewReport("DailyTransaction", report, null, new File(ReportsManager.reportsPath, "saved").getAbsolutePath(), "daily");
			// From here the report registered under daily is used, not the template object.
			report = (DailyTransactionReport) mgr.getReportById("daily");

			// the confs are the template's (transaction aggregations over the shipped log of the
			// transactions the pumper writes, their "open" column summed); at 071 its purchases also
			// count as not valid (its status is a failure), through the template's own conf element
			Element statusConf = (Element) XMLUtil.parseXML(ReportsManager.reportsPath + "/templates/DailyTransaction/conf/report.xml")
					.getElementsByTagName("AggregationConf").item(3);
			// get(1) is the 071 report, added after 068; subs[1] is its status sub-report, and the
			// cast assumes its first task is a DealSummaryStatusReportTask.
			SubReport[] subs = ((zalmerio.eye.reports.Report) report.getReports().get(1)).getSubreports();
			((DealSummaryStatusReportTask) subs[1].getGenerator().getReportTask()[0]).addSummaryAggregation("NotValid", statusConf, 1.0);
			// Runs every station; the multi-runtime fetched next as the last one for daily holds
			// one runtime per station.
			report.getGenerator().run(null);

			MultiReportRuntime runtime = (MultiReportRuntime) mgr.getLastReportRuntime("daily");
			for (Object r : runtime.getReportRuntimes())
			{
				ReportRuntime station = (ReportRuntime) r;
				String text = station.getStatus() + "|";
				for (SubReportRuntime sub : station.getSubReports())
				{
					// Deal summary rows print key, count, product count and product sum; status
					// rows print key:count:sum.
					if (sub instanceof DealSummarySubReportRuntime)
					{
						for (SummaryDealInfo info : ((DealSummarySubReportRuntime) sub).getSummaryInfos())
							text += info.getKey() + "," + info.getCount() + "," + info.getCountProduct() + "," + info.getSumProduct() + ";";
						text += "|";
						continue;
					}
					DealSummaryStatusSubReportRuntime statuses = (DealSummaryStatusSubReportRuntime) sub;
					for (SummaryDealStatusInfo info : statuses.getSummaryInfos())
						text += info.getKey() + ":" + info.getCount() + ":" + info.getSum() + ";";
					// genPie draws the status sub-report at 200 by 100 and returns a path read
					// under the site root; only 068's width is checked.
					String pie = DealSummarryReportHelper.genPie(statuses, new Properties(), Color.WHITE, new Color[] { Color.RED, Color.BLUE, Color.GREEN }, 200, 100);
					System.out.println("pie" + station.getId() + "=" + ImageIO.read(new File(Configuration.ZALMERIO_SITE_ROOT + pie)).getWidth());
				}
				System.out.println("station" + station.getId() + "=" + text);
			}

			Element elem = XMLUtil.parseString("<Verifier classKey=\"" + DelekReportVerifier.class.getName() + "\" id=\"dv\" name=\"stations\" reportId=\"daily\"/>");
			DelekReportVerifier verifier = (DelekReportVerifier) Configurator.createInstance(elem);
			verifier.setConfiguration(elem);
			verifier.setReportRuntimeId(runtime.getId());
			DelekReportVerifierResult result = (DelekReportVerifierResult) verifier.execute((UserSecurity) null);
			// Expected: not a success overall but a failure, with 068 a success and 071 a failure.
			System.out.println("verified=" + result.isSuccess() + "," + result.isFailure() + "," + result.isSuccess("068") + "," + result.isFailure("071"));

			MapManager map = new MapManager();
			// computeStatus reads the last runtime of the map's report, daily in generalConf.xml;
			// the expected line shows the same runtime id, 068 at 1, 071 at 2, area 34_35 at 2
			// from its failing station and 12_13 at 0.
			map.computeStatus();
			System.out.println("map=" + map.getLastReportRuntimeId().equals(runtime.getId()) + "," + map.getStationStatus("068") + "," + map.getStationStatus("071") + ","
					+ map.getAreaStatus("34_35") + "," + map.getAreaStatus("12_13"));
			System.exit(0);
		}
	}

	@Test
	public void stationsReportIsRunVerifiedAndMapped() throws Exception
	{
		File root = LogicTestProduct.make(tmp.newFolder("root"));
		// the shipped transactions log, paged from just behind its licence check
		File log = new File(root, "conf/logsconf/delekTransactions.xml");
		// Only the class name in the shipped configuration is replaced, with PagedLog; the rest
		// stays as shipped.
		TestProduct.write(root, "conf/logsconf/delekTransactions.xml", TestProduct.read(log).replace(LogBrowsingManager.class.getName(), PagedLog.class.getName()));
		// the pumper's transactions file: id, name, type, start, end, open (1) or closed (0), station
		TestProduct.write(root, "applications/delek/db/retTran.txt", "1,,Sale,1000,3000,0,068\n2,,Sale,2000,2000,1,068\n"
				+ "3,,Purchase,1500,4000,1,071\n");
		MapManagerTest.map(root);
		String out = TestProduct.run(root, Scenario.class);
		// At 068 the two sales, one still open, give Sale,2,2,1.0 and status 1; at 071 the added
		// NotValid row counts its open purchase and the status is 2.
		assertEquals(out, "1|Sale,2,2,1.0;Purchase,0,0,0.0;|total:2:2.0;Sale:2:2.0;Purchase:0:0.0;", TestProduct.value(out, "station068"));
		assertEquals(out, "2|Sale,0,0,0.0;Purchase,1,1,1.0;|total:2:2.0;Sale:0:0.0;Purchase:1:1.0;NotValid:1:1.0;", TestProduct.value(out, "station071"));
		assertEquals(out, "200", TestProduct.value(out, "pie068"));
		assertEquals(out, "false,true,true,true", TestProduct.value(out, "verified"));
		assertEquals(out, "true,1,2,2,0", TestProduct.value(out, "map"));
	}
}
