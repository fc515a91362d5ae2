package zalmerio.eye.verifiers;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.TestProduct;
import zalmerio.eye.automation.tasks.XpoTaskManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.error.ErrorModel;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.reports.ReportsTestSupport;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.verifiers.admin.LogVerifierBuilder;
import zalmerio.eye.verifiers.admin.MultiVerifierBuilder;

/**
 * The monitor pages: a log monitor and a multi monitor over it are filled from the form into their
 * builders by VerifiersHelper.saveVerifier (whose VerifierManager.addVerifier the refused licence
 * stops), saved from just behind that check and read back through the VerifierManager with their
 * log, filter, alert task, schedule and child monitors.
 */
public class VerifiersHelperTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** the form's request; the page's multi-valued fields carry one value here */
	static HttpServletRequest form(Map<String, String> params)
	{
		HttpServletRequest request = TestProduct.request(params, new HashMap<String, String>(), null, null, new HttpSession[1]);
		return (HttpServletRequest) Proxy.newProxyInstance(VerifiersHelperTest.class.getClassLoader(), new Class[] { HttpServletRequest.class },
				(proxy, m, a) -> m.getName().equals("getParameterValues")
						? (params.get(a[0]) == null ? null : new String[] { params.get(a[0]) }) : m.invoke(request, a));
	}

	public static class Scenario
	{
		/** the save of VerifierManager.addVerifier from just behind its licence check (the stand-in refuses every licence) */
		static void saveBehindLicence(Verifier verifier) throws Exception
		{
			Document doc = XMLUtil.buildXml();
			Element elem = XMLUtil.createZalmerioElement(doc);
			elem.appendChild(verifier.getConfiguration(doc));
			doc.appendChild(elem);
			XMLUtil.saveXml(doc, new File(VerifierManager.VERIFIERS_CONF_DIR + verifier.getId() + ".xml"));
		}

		public static void main(String[] args) throws Exception
		{
			String app = ReportsTestSupport.defineLog("app", "app.log", ReportsTestSupport.PATTERN);
			TestProduct.write(new File(".").getAbsoluteFile(), "conf/automation/xpotasks.xml", "<XpoTaskManager><xpoTask classKey=\"zalmerio.eye.automation.tasks.url.URLTask\""
					+ " id=\"t1\" name=\"alert\" HttpAccountId=\"web\" state=\"1\"/></XpoTaskManager>");
			Map<String, String> params = new HashMap<String, String>();
			params.put("name", "errors");
			params.put("rulesType", "0");
			params.put("logs", app);
			params.put("filters", "errors");
			params.put("recordsAmount", "0");
			params.put("runFromLastLocation", "true");
			params.put("eventExecution", "3");
			params.put("NameMonitorSched", "every 15 minutes");
			params.put("actionIdMonitorSched", "errors");
			params.put("trigTypeMonitorSched", "cron");
			params.put("frequencyMonitorSched", "daily");
			params.put("dailyTypeMonitorSched", "repeat");
			params.put("dailyRepeatTypeMonitorSched", "minute");
			params.put("dailyRepeatValueMonitorSched", "15");
			params.put("hoursMonitorSched", "0");
			params.put("minutesMonitorSched", "0");
			LogVerifierBuilder builder = new LogVerifierBuilder();
			// the alert task picked on the page, on failure and for aggregation
			builder.addFailTask(XpoTaskManager.getInstance().getXpoTaskById("t1"));
			builder.addAggregationTask(XpoTaskManager.getInstance().getXpoTaskById("t1"));
			ErrorModel errors = VerifiersHelper.saveVerifier(form(params), builder);
			boolean refused = !new File(VerifierManager.VERIFIERS_CONF_DIR + builder.getId() + ".xml").exists();
			saveBehindLicence(builder.getVerifier());
			LogVerifier saved = (LogVerifier) VerifierManager.getInstance().getVerfierFromId(builder.getId());
			VerifierTasksListener listener = (VerifierTasksListener) saved.getListeners().get(0);
			System.out.println("log=" + refused + "," + Arrays.toString(errors.getErrors()) + "," + saved.getName() + "," + saved.getLogId().equals(app) + ","
					+ saved.getLogFilterId() + "," + listener.getFailTasksId() + "," + listener.getAggregationTasksId() + "," + (saved.getSchedOp() != null));

			params.put("name", "all");
			params.put("rulesType", "1");
			params.put("SelectedVerifiersList", saved.getId());
			MultiVerifierBuilder multi = new MultiVerifierBuilder();
			errors = VerifiersHelper.saveVerifier(form(params), multi);
			saveBehindLicence(multi.getVerifier());
			MultiVerifier both = (MultiVerifier) VerifierManager.getInstance().getVerfierFromId(multi.getId());
			System.out.println("multi=" + Arrays.toString(errors.getErrors()) + "," + both.getName() + "," + both.getRuleType() + ","
					+ Arrays.asList(both.getVerifiersIds()).equals(Arrays.asList(saved.getId())));

			params.remove("logs");
			System.out.println("refused=" + Arrays.toString(VerifiersHelper.saveVerifier(form(params), new LogVerifierBuilder()).getErrors()));

			// monitors over the log's filter submitted without a name
			params.put("name", "");
			HashMap logsFilters = new HashMap();
			logsFilters.put(app, new LinkedList<String>(Arrays.asList("errors")));
			System.out.println("unnamed=" + Arrays.toString(VerifiersHelper.addVerifiers(form(params), logsFilters).getErrors()));
			params.put("name", "errors");
			params.put("failCountForAggTasks", "two");
			System.out.println("badCount=" + Arrays.toString(VerifiersHelper.addVerifiers(form(params), logsFilters).getErrors()));
			System.exit(0);
		}
	}

	@Test
	public void monitorPagesSaveALogMonitorAndAMultiMonitorOverIt() throws Exception
	{
		File root = TestProduct.make(tmp.newFolder("root"));
		TestProduct.write(root, "logs/app.log", "2024-01-01 10:00:00 [ERROR] disk full\n");
		String out = TestProduct.run(root, Scenario.class);
		assertEquals(out, "true,[],errors,true,errors,[t1],[t1],true", TestProduct.value(out, "log"));
		assertEquals(out, "[],all,1,true", TestProduct.value(out, "multi"));
		assertEquals(out, "[No logs were supplied. If no logs are available please check your permissions]", TestProduct.value(out, "refused"));
		assertEquals(out, "[No Name was supplied.]", TestProduct.value(out, "unnamed"));
		assertEquals(out, "[Failed to create monitor task listener]", TestProduct.value(out, "badCount"));
	}

	/** a monitor tagged with the application bank is saved, by a user of the application shop, with shop alone */
	public static class Applications
	{
		public static void main(String[] args) throws Exception
		{
			LogVerifierBuilder builder = new LogVerifierBuilder();
			builder.getVerifier().setId("errors");
			builder.getVerifier().setName("errors");
			Scenario.saveBehindLicence(builder.getVerifier());
			MetaDataManager mdm = SiteManagment.getInstance().getMetaDataMgr();
			for (String id : new String[] { "shop", "bank" })
			{
				MetaData md = new MetaData();
				md.setId(id);
				md.setName(id);
				md.setSystemMetaData(true);
				mdm.saveMetaData(md);
			}
			mdm.addXplgObjMetaData("Verifier", "errors", "bank", true);
			builder.setApplicationsIds(new String[] { "shop" });
			UserContext user = new UserContext();
			user.setIncludeSet(new java.util.HashSet(Arrays.asList("shop")));
			VerifiersHelper.updateVerifierApplications(builder, user);
			System.out.println("apps=" + Arrays.toString(mdm.getMetaDataIdsByXplgObjectAndType("Verifier", "errors")));
			System.exit(0);
		}
	}

	@Test
	public void savedApplicationsReplaceTheMonitorsOldOnes() throws Exception
	{
		String out = TestProduct.run(TestProduct.make(tmp.newFolder("root")), Applications.class);
		assertEquals(out, "[shop]", TestProduct.value(out, "apps"));
	}
}
