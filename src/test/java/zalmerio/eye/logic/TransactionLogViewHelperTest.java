package zalmerio.eye.logic;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.TestProduct;
import zalmerio.logic.ConfigMgr;
import zalmerio.logic.LogicTestProduct;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.brain.BrainDataRepository;
import zalmerio.logic.brain.BrainSessionConfigurationRepository;
import zalmerio.logic.brain.BrainSessionDataRepository;
import zalmerio.logic.brain.Cortex;
import zalmerio.logic.routine.data.AtomicRoutineParadigm;
import zalmerio.logic.routine.data.RoutineParadigm;
import zalmerio.logic.routine.data.RoutinesToLbmsConverter;
import zalmerio.logic.transaction.data.Transaction;
import zalmerio.logic.transaction.data.TransactionParadigm;
import zalmerio.logic.ui.FileTransactionTypeViewModel;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;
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
			String web = null, db = null;
			RoutineParadigm[] routines = BrainConfigurationRepository.getRepository().getRoutineParadigmsByTransactionParadigmId(order.getId());
			for (int i = 0; i < routines.length; i++) {
				names.put(routines[i].getId(), routines[i].getName());
				if (routines[i].getName().equals("Web"))
					web = ((AtomicRoutineParadigm) routines[i]).getAtomicParadigmID();
				else
					db = ((AtomicRoutineParadigm) routines[i]).getAtomicParadigmID();
			}
			DataSessionRuntime dsr = new DataSessionRuntime();
			dsr.setId("0");
			dsr.setDataSesParadigmId("0");
			BrainSessionConfigurationRepository sessionConf = new BrainSessionConfigurationRepository();
			sessionConf.initTransactionParadigms(new String[] { order.getId() });
			BrainSessionDataRepository rep = BrainDataRepository.getRepository(dsr, true, sessionConf);
			Cortex cortex = new Cortex(rep, null);
			cortex.init();
			cortex.start();
			// the Db record comes first in the feed but 2 seconds later in time
			cortex.processAtomic(LogicTestProduct.atomic(cm.getAtomicConfigManager().getParadigmById(web), 1000000L, "k1"));
			cortex.processAtomic(LogicTestProduct.atomic(cm.getAtomicConfigManager().getParadigmById(db), 1002000L, "k1"));
			Thread.sleep(1500);
			cortex.stop();

			FileTransactionTypeViewModel model = new FileTransactionTypeViewModel(dsr);
			TransactionQuery query = new TransactionQuery();
			query.setParadigmId(order.getId());
			Transaction tran = model.getNextPrevTransactions(query, 0, 10, true)[0];
			System.out.println("DEBUG tran=" + tran.getId() + " all=" + model.getAllRealRoutines(tran, null).length + " msgs=" + model.getMessagesFromGraph(tran).size());
			for (zalmerio.logic.routine.data.Routine r : model.getAllRealRoutines(tran, null))
				System.out.println("DEBUG r " + r.getAtomic() + " " + (r.getAtomic() == null ? null : r.getAtomic().getDataModel()));
			RoutinesToLbmsConverter conv = new RoutinesToLbmsConverter();
			conv.createLbmsFromRoutines((zalmerio.logic.routine.data.Routine[]) model.getMessagesFromGraph(tran).toArray(
					new zalmerio.logic.routine.data.Routine[0]));
			System.out.println("DEBUG conv " + conv.getLbmsMap() + " " + conv.getRoutineParadigmIdsToLbms());
			MultiRecordsMaskTableModel events = new TransactionLogViewHelper(tran, conv.getLbmsMap(), conv.getRoutineParadigmIdsToLbms())
					.createTableModel();
			List rows = new ArrayList();
			for (int i = 0; i < events.getRowCount(); i++)
				rows.add(names.get(events.getRowSourceId(events.getRecordAt(i))) + ":" + events.getValueAt(i, 1) + ":"
						+ events.getBackgroundColorForRecord(i));
			System.out.println("events=" + rows);
			System.exit(0);
		}
	}

	@Test
	public void aTransactionsEventsAreMergedFromItsRoutinesLogs() throws Exception {
		File root = LogicTestProduct.make(tmp.getRoot());
		String out = TestProduct.run(root, View.class);
		assertEquals(out, "[Web:k1:#FFFFCC, Db:k1:#F2E099]", TestProduct.value(out, "events"));
	}
}
