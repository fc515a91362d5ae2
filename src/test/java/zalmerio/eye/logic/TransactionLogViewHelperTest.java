package zalmerio.eye.logic;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.TestProduct;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.log.records.LogRecordsContainer;
import zalmerio.logic.ConfigMgr;
import zalmerio.logic.LogicTestProduct;
import zalmerio.logic.atomic.data.ZalmeRioAtomicParadigm;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.brain.Cortex;
import zalmerio.logic.routine.data.RoutineParadigm;
import zalmerio.logic.routine.data.RoutinesToLbmsConverter;
import zalmerio.logic.transaction.data.Transaction;
import zalmerio.logic.transaction.data.TransactionParadigm;
import zalmerio.logic.ui.FileTransactionTypeViewModel;
import zalmerio.logic.ui.log.data.transactions.TransactionQuery;

/**
 * A transaction of "Order" the engine correlated from a Web and a Db record and wrote to the
 * session's file repository, read back by the file view of its type, and its events shown as one
 * log: each routine's record in its own log (RoutinesToLbmsConverter), merged by date with the
 * routine's colour.
 */
public class TransactionLogViewHelperTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class View {
		public static void main(String[] args) throws Exception {
			ConfigMgr cm = LogicTestProduct.load();
			LogicTestProduct.defineLog("webLog");
			LogicTestProduct.defineLog("dbLog");
			TransactionParadigm order = LogicTestProduct.createOrder().getTransactionParadigm();
			HashMap names = new HashMap();
			RoutineParadigm[] routines = BrainConfigurationRepository.getRepository().getRoutineParadigmsByTransactionParadigmId(order.getId());
			for (int i = 0; i < routines.length; i++)
				names.put(routines[i].getId(), routines[i].getName());
			HashMap atomics = LogicTestProduct.atomicIds(order.getId());
			Cortex cortex = LogicTestProduct.cortex(order.getId());
			cortex.start();
			// each log's record (with its line, as the logic's data source reads it) sampled into its
			// routine's atomic model
			String[][] events = { { "Web", "webLog" }, { "Db", "dbLog" } };
			for (int i = 0; i < events.length; i++) {
				LogBrowsingManager lbm = SiteManagment.getInstance().getLogBrowserManager(events[i][1]);
				lbm.setAddOrigDataToResult(true);
				RecordsMaskTableModel records = new RecordsMaskTableModel(lbm.getRecordsResult(lbm.createQuery(10, 4)), lbm.getRecordMask(),
						lbm.getCustomizationManager(), null);
				cortex.processAtomic(((ZalmeRioAtomicParadigm) cm.getAtomicConfigManager().getParadigmById((String) atomics.get(events[i][0]))).buildAtomic(records, null));
			}
			Thread.sleep(1500);
			cortex.stop();

			FileTransactionTypeViewModel model = new FileTransactionTypeViewModel(cortex.getDataRep().getDataSessionRuntime());
			TransactionQuery query = new TransactionQuery();
			query.setParadigmId(order.getId());
			Transaction tran = model.getNextPrevTransactions(query, 0, 10, true)[0];
			RoutinesToLbmsConverter conv = new RoutinesToLbmsConverter();
			conv.createLbmsFromRoutines((zalmerio.logic.routine.data.Routine[]) model.getMessagesFromGraph(tran).toArray(
					new zalmerio.logic.routine.data.Routine[0]));
			MultiRecordsMaskTableModel merged = new TransactionLogViewHelper(tran, conv.getLbmsMap(), conv.getRoutineParadigmIdsToLbms())
					.createTableModel();
			List rows = new ArrayList();
			for (int i = 0; i < merged.getRowCount(); i++)
				rows.add(names.get(merged.getRowSourceId(merged.getRecordAt(i))) + ":" + merged.getValueAt(i, 1) + ":" + merged.getValueAt(i, 2)
						+ ":" + merged.getBackgroundColorForRecord(i));
			System.out.println("events=" + rows);
			// the event log view over webLog, with no general event log to take defaults from
			TestProduct.write(new File("."), "applications/sampleclient/conf/RetalixEventLogIds.xml",
					"<Ids><EventLog id=\"webLog\"/><GenEventLog id=\"none\"/><TransLog id=\"dbLog\"/></Ids>");
			System.out.println("eventLogRows=" + new zalmerio.logic.ui.log.TransactionLogViewHelper(null).createTableModel().getRowCount() + ","
					+ new zalmerio.logic.ui.log.TransactionLogViewHelper(null, SiteManagment.getInstance().getLogBrowserManager("webLog")).createTableModel()
							.getRowCount());
			System.exit(0);
		}
	}

	@Test
	public void aTransactionsEventsAreMergedFromItsRoutinesLogs() throws Exception {
		File root = LogicTestProduct.make(tmp.getRoot());
		TestProduct.write(root, "logs/webLog.log", "2024-01-01 10:00:00 [k1] get\n");
		TestProduct.write(root, "logs/dbLog.log", "2024-01-01 10:00:02 [k1] select\n");
		String out = TestProduct.run(root, View.class);
		assertEquals(out, "[Web:k1:get:#FFFFCC, Db:k1:select:#F2E099]", TestProduct.value(out, "events"));
		assertEquals(out, "0,1", TestProduct.value(out, "eventLogRows"));
	}

	/** A routine's records as its log holds them (the converter's LogRecordsContainer), read back from after the last one and from the end. */
	@Test
	public void routineRecordsAreReadBackward() throws Exception {
		LogRecordsContainer records = new LogRecordsContainer(new Record[] { new Record(new Object[] { "a" }), new Record(new Object[] { "b" }) });
		while (records.buildNextRecord() != null)
			;
		assertEquals("b", records.buildPrevRecord().getFieldAt(0));
		assertEquals("a", records.buildPrevRecord().getFieldAt(0));
		assertEquals(null, records.buildPrevRecord());
		records.getLinearDataSource().goEnd();
		assertEquals("b", records.buildPrevRecord().getFieldAt(0));
	}
}
