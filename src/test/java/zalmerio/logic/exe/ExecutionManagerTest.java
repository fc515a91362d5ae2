package zalmerio.logic.exe;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.TestProduct;
import zalmerio.logic.LogicTestProduct;
import zalmerio.logic.ui.ctrl.CtrlMgr;
import zalmerio.logic.ui.ctrl.DataSession;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;
import zalmerio.logic.ui.ctrl.Workspace;

/**
 * A data session executed on request, as the session result task asks for it: the run records a
 * new runtime of the session, samples its transaction's two logs on the sampling scheduler until
 * their end is announced (the log view's licence check gives no records without a licence), and
 * is known by its handler until it ends.
 */
public class ExecutionManagerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Execute {
		public static void main(String[] args) throws Exception {
			CtrlMgr ctrl = LogicTestProduct.load().getCtrlMgr();
			LogicTestProduct.defineLog("webLog");
			LogicTestProduct.defineLog("dbLog");
			String tranId = LogicTestProduct.createOrder().getTransactionParadigm().getId();
			Workspace ws = new Workspace();
			ws.setName("Sales");
			ctrl.addWorkspace(ws);
			DataSession ds = new DataSession();
			ds.setName("Orders");
			ctrl.addDataSession(ds, ws.getId());
			ctrl.addTransactionToSessionParadigm(ds.getId(), tranId);
			LogicExecutionPolicy policy = new LogicExecutionPolicy();
			policy.setDataSessionParadigmId(ds.getId());
			ExecutionHandler handler = ExecutionManager.getInstance().registerExecutionRequest(policy);
			System.out.println("RUNNING " + (ExecutionManager.getInstance().getExecutionHandler(handler.getId()) != null));
			// the run ends when its sampling scheduler has shut down, which Quartz may hold for its idle
			// wait (30 s) when the shutdown signal comes before the scheduler thread waits
			for (int i = 0; i < 700 && ExecutionManager.getInstance().getExecutionHandler(handler.getId()) != null; i++)
				Thread.sleep(100);
			System.out.println("ENDED " + (ExecutionManager.getInstance().getExecutionHandler(handler.getId()) == null));
			DataSessionRuntime[] runtimes = ctrl.getDataSessionRuntimeForSessionPgm(ds.getId());
			System.out.println("RUNTIMES " + runtimes.length + " ended " + (runtimes[0].getEndTime() >= runtimes[0].getStartTime()));
			System.exit(0);
		}
	}

	@Test
	public void requestedSessionRunRecordsItsRuntime() throws Exception {
		File root = LogicTestProduct.make(tmp.getRoot());
		TestProduct.write(root, "logs/webLog.log", "2024-01-01 10:00:00 [k1] order page\n2024-01-01 10:00:05 [k2] order page\n");
		TestProduct.write(root, "logs/dbLog.log", "2024-01-01 10:00:02 [k1] order stored\n2024-01-01 10:00:09 [k2] order stored\n");
		String out = TestProduct.run(root, Execute.class);
		assertTrue(out, out.contains("RUNNING true"));
		assertTrue(out, out.contains("ENDED true"));
		assertTrue(out, out.contains("RUNTIMES 1 ended true"));
	}
}
