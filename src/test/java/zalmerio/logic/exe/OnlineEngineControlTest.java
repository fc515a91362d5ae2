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
import zalmerio.logic.ui.ctrl.Workspace;

/**
 * Live monitoring started as the start task does: one engine for each transaction of the online
 * session ("0"), which keeps running until stopped.
 */
public class OnlineEngineControlTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Start {
		public static void main(String[] args) throws Exception {
			CtrlMgr ctrl = LogicTestProduct.load().getCtrlMgr();
			LogicTestProduct.defineLog("webLog");
			LogicTestProduct.defineLog("dbLog");
			String tranId = LogicTestProduct.createOrder().getTransactionParadigm().getId();
			Workspace ws = new Workspace();
			ws.setName("Live");
			ctrl.addWorkspace(ws);
			DataSession online = new DataSession();
			online.setId("0");
			online.setName("OnLine");
			ctrl.addDataSession(online, ws.getId());
			ctrl.addTransactionToSessionParadigm("0", tranId);
			System.out.println("STARTED " + OnlineEngineControl.getInstance().startEngine());
			OnlineExeMgr mgr = OnlineEngineControl.getInstance().getDefaultEngine();
			System.out.println("ENGINES " + mgr.txIDToLogicEngine.size() + " running " + mgr.isRunnning() + " session "
					+ mgr.getDataSesRuntime().getId());
			Thread.sleep(500);
			System.out.println("MONITORING " + !((OnlineLogicEngine) mgr.txIDToLogicEngine.get(tranId)).isFinished());
			mgr.stop();
			System.out.println("STOPPED " + !mgr.isRunnning());
			System.exit(0);
		}
	}

	@Test
	public void onlineSessionGetsAnEngineForEachTransaction() throws Exception {
		File root = LogicTestProduct.make(tmp.getRoot());
		TestProduct.write(root, "logs/webLog.log", "2024-01-01 10:00:00 [k1] order page\n");
		TestProduct.write(root, "logs/dbLog.log", "2024-01-01 10:00:02 [k1] order stored\n");
		String out = TestProduct.run(root, Start.class);
		assertTrue(out, out.contains("STARTED true"));
		assertTrue(out, out.contains("ENGINES 1 running true session 0"));
		assertTrue(out, out.contains("MONITORING true"));
		assertTrue(out, out.contains("STOPPED true"));
	}
}
