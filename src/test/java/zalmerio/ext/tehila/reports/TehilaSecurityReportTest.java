/*
 * Checks a saved security report end to end in a child JVM. The scenario writes a three-line log
 * and a report.xml that names the report, its generator and its two sub-reports by class. It loads
 * the report through ReportsManager, generates it, and prints the case count, the source and
 * destination IP tallies, and the sizes of two chart images. It then runs TehilaReportHelper.main,
 * which leaves bar.png in the working directory. The test compares the printed "key=value" lines
 * with counts worked out from the log.
 */
package zalmerio.ext.tehila.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.config.Configuration;
import zalmerio.eye.TestProduct;
import zalmerio.eye.reports.ReportRuntime;
import zalmerio.eye.reports.ReportsManager;
import zalmerio.eye.reports.ReportsTestSupport;
import zalmerio.eye.reports.SubReportRuntime;

/**
 * The Tehila security report loaded by its class key from a saved report's report.xml, generated over a log of connections (read
 * from just behind the log paging's licence check): the cases' counts and the top source and
 * destination IPs, drawn as charts; and the helper's main drawing its sample chart.
 */
public class TehilaSecurityReportTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Scenario
	{
		public static void main(String[] args) throws Exception
		{
			TestProduct.write(new File("."), "logs/fw.log", "2024-01-01 10:00:00 10.1.1.1 10.2.2.2 deny\n"
					+ "2024-01-01 10:05:00 10.1.1.1 10.2.2.3 deny\n2024-01-01 11:00:00 10.1.1.9 10.2.2.2 deny\n");
			String logId = ReportsTestSupport.defineLog("fw", "fw.log",
					"{date:Date,yyyy-MM-dd HH:mm:ss} {string:Src} {string:Dst} {string:Action}");
			// The single Case points at the log just defined. In its pattern Date is field 0, so
			// srcIndex 1 and targetIndex 2 select the Src and Dst fields.
			TestProduct.write(new File("."), "reports/saved/teh/conf/report.xml", "<Report classKey=\"" + TehilaSecurityReport.class.getName() + "\" id=\"teh\" name=\"security\">"
					+ "<ReportGenerator classKey=\"" + TehilaSecurityReportGenerator.class.getName() + "\"/>"
					+ "<SubReport classKey=\"" + TehilaSecurityCasesSubReport.class.getName() + "\" id=\"cases\" name=\"cases\" selected=\"true\"/>"
					+ "<SubReport classKey=\"" + TehilaSecuirtyIPSubReport.class.getName() + "\" id=\"ips\" name=\"ips\" selected=\"true\"/>"
					+ "<Case logId=\"" + logId + "\" srcIndex=\"1\" targetIndex=\"2\" sevirity=\"high\"/></Report>");
			TehilaSecurityReport report = (TehilaSecurityReport) ReportsManager.getInstance().getReportById("teh");
			ReportRuntime runtime = report.getGenerator().generateReport();
			// The images folder is made under the site root before any chart is drawn; the paths
			// the helpers return are read back under that same root.
			new File(Configuration.ZALMERIO_SITE_ROOT + "temp/images").mkdirs();
			for (SubReportRuntime sub : runtime.getSubReports())
			{
				// Any runtime that is not the IP one is cast to the cases runtime; report.xml
				// declares only these two sub-reports.
				if (sub instanceof TehilaSecuirtyIPSubReportRuntime)
				{
					TehilaSecuirtyIPSubReportRuntime ips = (TehilaSecuirtyIPSubReportRuntime) sub;
					System.out.println("src=" + ips(ips.getSrcResult()));
					System.out.println("dst=" + ips(ips.getDstResult()));
					// Each chart is drawn 200 by 100 on white with one red series colour, and the
					// test expects the stored image at that size.
					System.out.println("bar=" + image(TehilaReportHelper.genSrcIPsBar(ips, Color.WHITE, new Color[] { Color.RED }, 200, 100)));
				}
				else
				{
					TehilaSecurityCasesSubReportRuntime cases = (TehilaSecurityCasesSubReportRuntime) sub;
					// report.xml holds one Case, so the first sorted case is that one, and its
					// total counts all three log lines.
					TehilaCase tcase = cases.getTehilaSortedCases()[0];
					System.out.println("case=" + tcase.getLogName() + "," + cases.getCaseResult(tcase).getTotal());
					System.out.println("pie=" + image(TehilaReportHelper.genPie(cases, Color.WHITE, new Color[] { Color.RED }, 200, 100)));
				}
			}
			// The helper's own main writes its sample bar chart to bar.png in the working
			// directory, and the test expects it 300 pixels wide.
			TehilaReportHelper.main(new String[0]);
			System.out.println("sample=" + ImageIO.read(new File("bar.png")).getWidth());
			System.exit(0);
		}

		/**
		 * Turns a result into "ip:total" strings in the order the result lists them, so the
		 * asserted lists also check the ranking.
		 */
		static List<String> ips(IPsResult result)
		{
			List<String> list = new ArrayList<String>();
			for (IPResult ip : result.getIpsResults())
				list.add(ip.getIp() + ":" + ip.getTotal());
			return list;
		}

		/**
		 * Reads the image file twice, once for its width and once for its height, and returns them
		 * as "WxH".
		 */
		static String image(String path) throws Exception
		{
			return ImageIO.read(new File(Configuration.ZALMERIO_SITE_ROOT + path)).getWidth() + "x"
					+ ImageIO.read(new File(Configuration.ZALMERIO_SITE_ROOT + path)).getHeight();
		}
	}

	@Test
	public void securityReportCountsCasesAndTopIps() throws Exception
	{
		File root = TestProduct.make(tmp.newFolder("root"));
		String out = TestProduct.run(root, Scenario.class);
		assertEquals(out, "fw,3", TestProduct.value(out, "case"));
		assertEquals(out, "[10.1.1.1:2, 10.1.1.9:1]", TestProduct.value(out, "src"));
		assertEquals(out, "[10.2.2.2:2, 10.2.2.3:1]", TestProduct.value(out, "dst"));
		assertEquals(out, "200x100", TestProduct.value(out, "bar"));
		assertEquals(out, "200x100", TestProduct.value(out, "pie"));
		assertEquals(out, "300", TestProduct.value(out, "sample"));
		assertTrue(out, new File(root, "bar.png").exists());
	}
}
