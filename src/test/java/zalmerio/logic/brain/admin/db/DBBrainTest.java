package zalmerio.logic.brain.admin.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.TestProduct;
import zalmerio.eye.media.db.DBMedia;
import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.ConfigMgr;
import zalmerio.logic.LogicTestProduct;
import zalmerio.logic.alert.LogicAlert;
import zalmerio.logic.alert.AlertAdapter;
import zalmerio.logic.alert.engine.AlertAction;
import zalmerio.logic.alert.engine.actions.SystemOutAlertAction;
import zalmerio.logic.atomic.data.AtomicDataRepository;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.brain.Cortex;
import zalmerio.logic.data.DataServicesConfiguration;
import zalmerio.logic.data.aggregation.HourlyAggregationUnit;
import zalmerio.logic.data.cleaners.SweeperSqlScript;
import zalmerio.logic.data.cleaners.TransactionHistorySweeper;
import zalmerio.logic.functions.NodeFunctionEdge;
import zalmerio.logic.routine.data.RoutineParadigm;
import zalmerio.logic.rules.TransactionRule;
import zalmerio.logic.rules.TransactionRuleCollection;
import zalmerio.logic.transaction.data.TransactionParadigm;
import zalmerio.logic.transaction.rules.TransactionTimeRule;
import zalmerio.logic.ui.AppPerReportModel;
import zalmerio.logic.ui.DBTransactionTypeViewModel;
import zalmerio.logic.ui.admin.UITransactionParadigmBuilder;
import zalmerio.logic.ui.admin.UITransactionParadigmHelper;
import zalmerio.logic.ui.data.DbAlertsHandler;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;

/**
 * The database brain as shipped (the elements commented in conf/logic/logicConf.xml, the account
 * xpologicDB and its database hsqldb/xpologic, conf/logic/logicDataConf.xml, the statements of
 * conf/db/hsql): a transaction paradigm saved in hsqldb, a run of the cortex over it written to the
 * database with its alerts, read by the views and charts, aggregated and swept by the data
 * services of the configuration, and the saved paradigm loaded back by a new brain builder.
 */
public class DBBrainTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Run {
		public static void main(String[] args) throws Exception {
			Configuration.getInstance();
			ConfigMgr cm = LogicTestProduct.load();
			cm.initDataServices();
			UITransactionParadigmBuilder edit = LogicTestProduct.createOrder();
			UITransactionParadigmHelper.save(edit); // saved again: its function edge stays one
			TransactionParadigm order = edit.getTransactionParadigm();
			// a life cycle of a day, saved twice (here and with the alert): its rule stays one
			TransactionTimeRule day = new TransactionTimeRule();
			day.setLifeCycle(24 * 3600000L);
			order.setRules(new TransactionRuleCollection());
			order.getRules().setRules(new TransactionRule[] { day });
			BrainConfigurationRepository.getRepository().getTranConfigBuilder().save(edit, order);
			// an alert printed when a transaction of "Order" closes (topology 1 to 2), saved
			HashMap actions = new HashMap();
			actions.put(AlertAdapter.createActionsKeyForAlert("1", 1, 2), new AlertAction[] { new SystemOutAlertAction() });
			order.setActionsForEventsMap(actions);
			BrainConfigurationRepository.getRepository().getTranConfigBuilder().save(edit, order);
			HashMap atomics = LogicTestProduct.atomicIds(order.getId());
			System.out.println("ATOMICS=" + TestProduct.read(new File("conf/logic/repository/atomics.xml")).split("<AtomicParadigm ").length + " "
					+ atomics.values());
			System.out.println("BRAIN=" + cm.getBrainConfigBuilder().getClass().getSimpleName() + " " + order.getId());
			String web = (String) atomics.get("Web"), db = (String) atomics.get("Db");

			// a run of the cortex: k0 long ago (due by the paradigm's life cycle of a day before it closed), k1 closed, k2 open
			long now = System.currentTimeMillis();
			DataSessionRuntime online = new DataSessionRuntime();
			online.setId("0");
			AtomicDataRepository.getRepository(online, true);
			Cortex cortex = LogicTestProduct.cortex(order.getId());
			cortex.start();
			Object[][] events = { { web, "k0", 100 * 3600000L }, { db, "k0", 100 * 3600000L - 1000 }, { web, "k1", 30 * 60000L },
					{ web, "k2", 25 * 60000L }, { db, "k1", 20 * 60000L } };
			for (int i = 0; i < events.length; i++) {
				cortex.processAtomic(LogicTestProduct.atomic(cm.getAtomicConfigManager().getParadigmById((String) events[i][0]),
						now - ((Long) events[i][2]).longValue(), (String) events[i][1]));
				cortex.runTimeRules(); // as its timer does
			}
			Thread.sleep(1500);
			cortex.stop();
			LogicAlert[] alerts = new DbAlertsHandler(online).getAllAlerts();
			System.out.println("ALERTS=" + alerts.length + " " + (alerts.length == 0 ? "" : alerts[0].getEntityParadigmId()));
			DBMedia media = DataServicesConfiguration.getInstance().getMedia();
			Statement st = media.getConnection().createStatement();
			System.out.println("ROWS=" + rows(st, "SELECT paradigmId, COUNT(*) FROM transactionRuntime GROUP BY paradigmId"));
			System.out.println("ROUTINE ROWS=" + rows(st, "SELECT COUNT(*) FROM routineRuntime"));
			System.out.println("RULE ROWS=" + rows(st, "SELECT COUNT(*) FROM transactionParadigmRule") + " " + rows(st, "SELECT COUNT(*) FROM logicRule"));
			System.out.println("ACTION ROWS=" + rows(st, "SELECT a.type, l.eventType, l.statusFrom, l.statusTo FROM logicAction a JOIN transactionParadigmAction l ON l.actionId = a.id"));

			TransactionParadigm[] trp = { order };
			Map stats = new DBTransactionTypeViewModel(online) {
				{
					System.out.println("HANDLER=" + dbhandler.getClass().getSimpleName());
				}
			}.getStautesForTransactionParadigm(trp, now - 3600000L, now);
			System.out.println("VIEW=" + stats.get(order.getId() + "_All"));
			AppPerReportModel report = new AppPerReportModel(online);
			System.out.println("REPORT=" + report.getCountForTransaction(order.getId(), 0, now) + "/" + report.getErrorCountForTransaction(order.getId(), 0, now));
			String path = report.createChartForTransaction(order.getId(), now - 3 * 3600000L, now);
			System.out.println("CHART=" + new File(Configuration.ZALMERIO_SITE_ROOT + path.substring(Configuration.ZALMERIO_SITE_HTTP_PATH.length())).length());

			new HourlyAggregationUnit().aggregate();
			System.out.println("HOURLY=" + rows(st, "SELECT paradigmId, statusValueId, aggregatedResult FROM transactionAggregationHourly t JOIN statusAggregationHourly s ON s.aggregationId = t.id WHERE s.statusId = 1 ORDER BY statusValueId"));
			SweeperSqlScript keep = (SweeperSqlScript) DataServicesConfiguration.getInstance().getDataService("cleaner").getJobInfo("history");
			TransactionHistorySweeper sweeper = new TransactionHistorySweeper();
			sweeper.setPeroidToKeep(keep.getHoursToKeep() * 3600000L);
			sweeper.discardOldData();
			System.out.println("SWEPT=" + rows(st, "SELECT COUNT(*) FROM transactionRuntime"));

			// the paradigm loaded back by a new builder
			BrainConfigurationRepository rep = BrainConfigurationRepository.getRepository();
			rep.reset();
			Element brainConf = XMLUtil.getFirstElementByTagName(cm.getLogicConfiguration(), "BrainConfiguration");
			DBBrainConfigurationBuilder brain = new DBBrainConfigurationBuilder();
			brain.setConfiguration(brainConf);
			brain.loadConfiguration(cm.getAtomicConfigManager());
			System.out.println("LOADED=" + rep.getTransactionsParadigms().size() + " " + rep.getAlertAction("1").getType());
			// just behind the licensed number of transaction paradigms (none without a licence)
			rep.addTransactionParadigm(order);
			rep.addVertex(order);
			brain = new DBBrainConfigurationBuilder();
			brain.setConfiguration(brainConf);
			brain.routinesParadigmBuilder.loadConfiguration(media);
			brain.functionsBuilder.loadConfiguration(media);
			brain.edgesBuilder.loadConfiguration(media);
			RoutineParadigm[] routines = rep.getRoutineParadigmsByTransactionParadigmId(order.getId());
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < routines.length; i++) {
				sb.append(routines[i].getName()).append('>');
				for (java.util.Iterator it = rep.outgoingEdgesOf(routines[i]).iterator(); it.hasNext();)
					sb.append(((zalmerio.logic.edge.NodesEdgeParadigm) it.next()).getTargetParadigm().getName());
				NodeFunctionEdge[] in = routines[i].getIncomingRoutineFunctionEdge();
				for (int j = 0; in != null && j < in.length; j++)
					sb.append('<').append(in[j].getSourceParadigm().getName()).append(' ').append(in[j].getFunction().getType());
				sb.append(' ');
			}
			System.out.println("ROUTINES=" + sb.toString().trim());
			// a filter of no paradigm, loaded back without a paradigm manager
			zalmerio.eye.data.filters.FilterCollection fc = new zalmerio.eye.data.filters.FilterCollection();
			fc.addFilter(new zalmerio.eye.data.filters.ChoiceFilter());
			brain.dataFiltersBuilder.saveTransactionFilter(fc);
			brain.dataFiltersBuilder.loadConfiguration(media);
			System.out.println("FILTER=" + (rep.getDataFilterManager().getFilterCollection(fc.getId()) != null));
			media.close();
			System.exit(0);
		}

		static String rows(Statement st, String sql) throws Exception {
			StringBuilder sb = new StringBuilder();
			ResultSet rs = st.executeQuery(sql);
			int n = rs.getMetaData().getColumnCount();
			while (rs.next())
				for (int i = 1; i <= n; i++)
					sb.append(rs.getString(i)).append(i < n ? "/" : " ");
			return sb.toString().trim();
		}
	}

	@Test
	public void runStoredViewedAggregatedSweptAndLoadedBack() throws Exception {
		File root = TestProduct.make(tmp.getRoot());
		for (String f : new String[] { "xpologic.properties", "xpologic.script" })
			TestProduct.write(root, "hsqldb/" + f, TestProduct.read(new File("product/hsqldb/" + f)));
		String conf = TestProduct.read(new File(root, "conf/logic/logicConf.xml"));
		String db = conf.substring(conf.lastIndexOf("<AtomicConfiguration"), conf.lastIndexOf("-->"));
		TestProduct.write(root, "conf/logic/logicConf.xml",
				conf.substring(0, conf.indexOf("<AtomicConfiguration")) + db + conf.substring(conf.indexOf("</BrainConfiguration>") + 21));
		new File(root, "defaultroot/logeye/temp").mkdirs();
		String out = TestProduct.run(root, Run.class);
		String brain = TestProduct.value(out, "BRAIN"), id = brain.substring(brain.indexOf(' ') + 1);
		assertEquals(out, "DBBrainConfigurationBuilder " + id, brain);
		// k0 and k1 closed (each alerted), k2 open; their five routines
		assertEquals(out, id + "/3", TestProduct.value(out, "ROWS"));
		assertEquals(out, "5", TestProduct.value(out, "ROUTINE ROWS"));
		assertEquals(out, "1 1", TestProduct.value(out, "RULE ROWS"));
		assertEquals(out, "sysout/1/1/2", TestProduct.value(out, "ACTION ROWS"));
		assertEquals(out, "2 " + id, TestProduct.value(out, "ALERTS"));
		assertEquals(out, "2", TestProduct.value(out, "VIEW"));
		// the views read through the hsql handler; the report counts k1 finished, k0 failed
		assertEquals(out, "HsqlDbTransactionHandler", TestProduct.value(out, "HANDLER"));
		assertEquals(out, "1/1", TestProduct.value(out, "REPORT"));
		assertTrue(out, Long.parseLong(TestProduct.value(out, "CHART")) > 1000);
		assertEquals(out, id + "/1/1 " + id + "/2/1", TestProduct.value(out, "HOURLY"));
		assertEquals(out, "2", TestProduct.value(out, "SWEPT"));
		// no transaction paradigm without a licence; from just behind: the routines, edge and function (saved twice, one)
		assertEquals(out, "0 sysout", TestProduct.value(out, "LOADED"));
		assertEquals(out, "Web>Db Db><Web tableTransform", TestProduct.value(out, "ROUTINES"));
		assertEquals(out, "true", TestProduct.value(out, "FILTER"));
		assertTrue(out, TestProduct.value(out, "ATOMICS").matches("3 \\[\\d+, \\d+\\]"));
	}
}
