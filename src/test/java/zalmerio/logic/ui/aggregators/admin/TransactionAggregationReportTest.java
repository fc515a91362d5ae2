/*
 * Builds an aggregation report whose one case counts the transactions of paradigm "7" in the
 * online project, then checks it after saving and reading it back. Scenario sets up the workspace,
 * the project and runtime "0", and writes three transactions through FileTransactionWriter. It
 * then builds and stores the report, and reads the case's conf from the stored report to find the
 * runtime and the paradigm. The log handed to the conf is built by TransactionLogBuilder around
 * PagedTransactions, and the report's generator runs over it; the case is expected to total 3.
 */
package zalmerio.logic.ui.aggregators.admin;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.TestProduct;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.RecordsResult;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.linear.LinearDataQuery;
import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.ReportRuntime;
import zalmerio.eye.reports.ReportsManager;
import zalmerio.eye.reports.agg.admin.AggCaseDefinition;
import zalmerio.eye.reports.agg.admin.AggCaseTask;
import zalmerio.eye.reports.agg.admin.AggReport;
import zalmerio.eye.reports.agg.admin.AggReportBuilder;
import zalmerio.eye.reports.agg.result.AggCaseResult;
import zalmerio.eye.reports.agg.result.AggSubReportRuntime;
import zalmerio.logic.LogicTestProduct;
import zalmerio.logic.brain.BrainDataRepository;
import zalmerio.logic.brain.BrainSessionDataRepository;
import zalmerio.logic.brain.TransactionWrapper;
import zalmerio.logic.brain.repository.writers.files.FileTransactionWriter;
import zalmerio.logic.reports.agg.admin.TranAggCaseBuilder;
import zalmerio.logic.transaction.data.Transaction;
import zalmerio.logic.ui.ctrl.CtrlMgr;
import zalmerio.logic.ui.ctrl.DataSession;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;
import zalmerio.logic.ui.ctrl.Workspace;
import zalmerio.logic.ui.ctrl.admin.xml.CtrlMgrXMLHandler;
import zalmerio.logic.ui.log.admin.TransactionLogBuilder;
import zalmerio.logic.ui.log.data.transactions.TransactionLogBrowsingManager;

/**
 * A transaction aggregation report (shipped template TxExpoAggregation) with one case over the
 * transactions of paradigm "7" of the online project, no transaction filter chosen, saved and read back (its AggregationConf
 * through TransactionAggregationConfBuilder, the project's last runtime found from the project id),
 * then generated over that runtime's transactions as the engine wrote them: the case counts them.
 */
public class TransactionAggregationReportTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Scenario {
		public static void main(String[] args) throws Exception {
			// the online project "0" and its runtime "0"
			CtrlMgr ctrl = LogicTestProduct.load().getCtrlMgr();
			Workspace ws = new Workspace();
			ws.setName("Sales");
			ctrl.addWorkspace(ws);
			DataSession project = new DataSession();
			project.setId(DataSession.ONLINE_DATA_SESSION_ID);
			project.setName("OnLine");
			ctrl.addDataSession(project, ws.getId());
			DataSessionRuntime online = new DataSessionRuntime();
			online.setId("0");
			online.setDataSesParadigmId(project.getId());
			// The runtime is written to XML before initMgr runs; later it is looked up again by
			// the runtime id the stored conf gives.
			new CtrlMgrXMLHandler().saveRuntimeDataSession(online);
			ctrl.initMgr();
			// three transactions of paradigm "7" the engine correlated and wrote (the XML configuration
			// keeps them in files)
			BrainSessionDataRepository rep = BrainDataRepository.getRepository(online, true, null);
			FileTransactionWriter writer = new FileTransactionWriter();
			writer.setRep(rep);
			for (int i = 0; i < 3; i++) {
				Transaction tran = new Transaction();
				tran.setTransactionParadigmID("7");
				// Each transaction is registered with the repository's transaction handler before
				// the writer stores it, wrapped together with that repository.
				rep.getTransactionHandler().createNewTransaction(tran, true);
				writer.writeTransaction(new TransactionWrapper(tran, rep));
			}

			ReportsManager mgr = ReportsManager.getInstance();
			AggReportBuilder builder = new AggReportBuilder((AggReport) mgr.getReportTemplateById("TxExpoAggregation"));
			TranAggCaseBuilder tran = new TranAggCaseBuilder();
			AggCaseDefinition def = new AggCaseDefinition();
			def.setName("Orders");
			def.setType(AggReportBuilder.TRAN_CASE_TYPE);
			tran.setCaseDef(def);
			tran.setProjectId(project.getId());
			tran.setTransactionParaigmId("7");
			TransactionAggregationConf conf = new TransactionAggregationConf();
			// no transaction filter chosen: the case counts them all
			tran.setDataFilters(new String[0]);
			conf.setContent(false);
			conf.setNumeric(false);
			conf.setKnowledge(false);
			conf.setExpression(false);
			conf.setSimilarity(false);
			tran.setAggConf(conf);
			builder.addReportTypeBuilder(tran);
			Report report = builder.buildReport();
			mgr.addNewReport("TxExpoAggregation", report);

			// The report is read back by id, so the checks below see the report as stored, not the
			// built object; its source must be the project id followed by "@7".
			report = mgr.getReportById(report.getId());
			System.out.println("source=" + report.getSourceByElement().equals(project.getId() + "@7"));
			// the case's transactions log (as the aggregation builds it for the conf's runtime), paged from
			// just behind the log paging's licence check
			TransactionAggregationConf read = (TransactionAggregationConf) ((AggCaseTask) ((AggReport) report).getAggSubReport().getGenerator().getReportTask()[0]).getConf();
			TransactionLogBuilder log = new TransactionLogBuilder(new PagedTransactions());
			log.setDataSessionRuntime(ctrl.getDataSessionRuntimeById(read.getDataSessionRuntimeId()));
			log.setTransactionParadigmId(read.getTransactionParaigmId());
			log.updateBuilder();
			// The built log browser is handed to the conf before the report is generated, so the
			// case reads its transactions from it.
			read.setExternalLbm(log.getLogBrowserManager());
			ReportRuntime result = report.getGenerator().generateReport();
			AggCaseResult orders = (AggCaseResult) ((AggSubReportRuntime) result.getSubReports()[0]).getReportTypeList().get(0);
			System.out.println("orders=" + orders.getName() + ":" + orders.getTotal());
			System.exit(0);
		}
	}

	/** The transactions log paged as the log view pages it once its licence check has passed */
	public static class PagedTransactions extends TransactionLogBrowsingManager {
		/**
		 * Returns an empty table model for a query that asks for zero or fewer records. Otherwise
		 * it builds the model from the query's records, using the inherited masker and cusmang and
		 * the query's filter cast to FilterManager.
		 */
		protected RecordsMaskTableModel getEntries0(LinearDataQuery query) {
			if (query.getRecordsNumber() <= 0)
				return new RecordsMaskTableModel(new RecordsResult(), masker, cusmang, null);
			return createTableModel(getRecordsResult(query), masker, cusmang, (FilterManager) query.getFilter());
		}
	}

	@Test
	public void transactionsOfAProjectAreCounted() throws Exception {
		File root = LogicTestProduct.make(tmp.getRoot());
		String out = TestProduct.run(root, Scenario.class);
		assertEquals(out, "true", TestProduct.value(out, "source"));
		assertEquals(out, "Orders:3", TestProduct.value(out, "orders"));
	}
}
