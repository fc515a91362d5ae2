/*
 * Sets up a product root with the webapp and node definitions, then runs Status apart through
 * TestProduct.run, passing the free port as its argument. Status builds workspace Sales with two
 * sessions and gives a runtime and three transactions only to the first. It starts the webapp on
 * that port and asks LogicApi for the status of each session on node "up" and on node "down". The
 * test reads the printed RAN, NEVER, DOWN and SUPPORT values.
 */
package zalmerio.logic.api;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.ServerSocket;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.TestProduct;
import zalmerio.eye.cloud.CloudMgrTest;
import zalmerio.logic.LogicTestProduct;
import zalmerio.logic.brain.BrainDataRepository;
import zalmerio.logic.brain.repository.TransactionHandler;
import zalmerio.logic.transaction.data.Transaction;
import zalmerio.logic.transaction.data.TransactionStatus;
import zalmerio.logic.ui.ctrl.CtrlMgr;
import zalmerio.logic.ui.ctrl.DataSession;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;
import zalmerio.logic.ui.ctrl.Workspace;
import zalmerio.support.SupportManager;
import zalmerio.support.SupportQuery;
import zalmerio.support.SupportQueryHandler;

/**
 * The status of the last run of projects on other nodes, asked by messaging from the node's
 * server: a run with a transaction failed in time is a failure, a project that never ran is
 * unknown, and a node that does not answer gives no result. The support data of the projects
 * stays behind the refused TransactionExpo licence.
 */
public class LogicApiTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Status {
		public static void main(String[] args) throws Exception {
			CtrlMgr ctrl = LogicTestProduct.load().getCtrlMgr();
			Workspace ws = new Workspace();
			ws.setName("Sales");
			ctrl.addWorkspace(ws);
			String[] ids = new String[2];
			for (int i = 0; i < 2; i++) {
				DataSession ds = new DataSession();
				ds.setName("Orders " + i);
				ctrl.addDataSession(ds, ws.getId());
				ids[i] = ds.getId();
			}
			DataSessionRuntime dsr = new DataSessionRuntime();
			dsr.setDataSesParadigmId(ids[0]);
			dsr.setCreatedTime(System.currentTimeMillis());
			ctrl.addRuntimeDataSession(dsr);
			TransactionHandler handler = BrainDataRepository.getRepository(dsr, true, null).getTransactionHandler();
			for (int i = 0; i < 3; i++) {
				Transaction tran = new Transaction();
				tran.setTransactionParadigmID("1");
				handler.createNewTransaction(tran, true);
				// The first transaction gets status 2 on type "2" and the other two get 1. The
				// expected "failure 3/1" counts that first one as the single failed transaction
				// out of three.
				handler.updateTransactionStatus(tran, "2", new TransactionStatus(i == 0 ? 2 : 1), true);
			}
			// The webapp must be listening before LogicApi asks the nodes, which are set to this
			// port.
			TestProduct.startWebapp(Integer.parseInt(args[0]));
			LogicApi api = new LogicApi();
			System.out.println("RAN=" + describe(api.getStatusResultForProject(ids[0], "up"), "up"));
			System.out.println("NEVER=" + describe(api.getStatusResultForProject(ids[1], "up"), "up"));
			// A node that gives no answer leaves no entry in the result map, so the size is 0.
			System.out.println("DOWN=" + api.getStatusResultForProject(ids[0], "down").nodeIdToSessionResult.size());
			SupportQueryHandler support = SupportManager.getInstance().getSupportHandlerByQuery(new SupportQuery("txExpo", null));
			support.process(new SupportQuery("txExpo", null));
			System.out.println("SUPPORT=" + support.getClass().getSimpleName() + " " + support.getQueryResult().getData());
			System.exit(0);
		}

		/**
		 * Formats a node's result as status, total/failed, and whether a last run time was
		 * recorded. A session that never ran gives "unknown 0/0 false". The cast assumes the node
		 * has an entry.
		 */
		static String describe(LogicResult result, String node) {
			SessionResult r = (SessionResult) result.nodeIdToSessionResult.get(node);
			return r.sessionStatus + " " + r.totalTransactions + "/" + r.failedTransactions + " " + (r.lastRunTime > 0);
		}
	}

	@Test
	public void lastRunStatusOfRemoteProjects() throws Exception {
		File root = LogicTestProduct.make(tmp.getRoot());
		TestProduct.addWebapp(root);
		int port;
		// The socket is closed at once so the port it found is free for the webapp the run starts.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		CloudMgrTest.nodes(root, port);
		String out = TestProduct.run(root, Status.class, String.valueOf(port));
		assertEquals(out, "failure 3/1 true", TestProduct.value(out, "RAN"));
		assertEquals(out, "unknown 0/0 false", TestProduct.value(out, "NEVER"));
		assertEquals(out, "0", TestProduct.value(out, "DOWN"));
		// the projects' support data: the TransactionExpo licence is refused, so none is given
		assertEquals(out, "TxExpoHandler null", TestProduct.value(out, "SUPPORT"));
	}
}
