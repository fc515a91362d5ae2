/*
 * Tests a data session run on request and then run again by the scheduled session task. Execute
 * defines two logs, builds an order paradigm and a project with an execution policy, and registers
 * that policy with ExecutionManager. It then polls until the handler is gone. It prints the
 * session runtimes and the count of written .ser transactions after each run. It also prints the
 * health report's project unit and the last run's status, read through two small subclasses. The
 * test seeds two orders, k1 and k2, across both logs.
 */
package zalmerio.logic.exe;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.TestProduct;
import zalmerio.eye.computation.ComputationQuery;
import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.automation.tasks.logic.session.SessionResultTask;
import zalmerio.logic.LogicTestProduct;
import zalmerio.logic.api.SessionResult;
import zalmerio.logic.messaging.consumers.admin.GetLastSessionStatusConsumerHandler;
import zalmerio.logic.reports.health.admin.TransactionUnitTask;
import zalmerio.logic.ui.ctrl.CtrlMgr;
import zalmerio.logic.ui.ctrl.DataSession;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;
import zalmerio.logic.ui.ctrl.Workspace;

/**
 * A data session executed on request, as the session result task asks for it: the run records a
 * new runtime of the session, samples its transaction's two logs (read from just behind the log
 * view's licence check) on the sampling scheduler until their end is announced, correlates their
 * records into transactions it writes, and is known by its handler until it ends; the scheduled
 * session task runs the session again the same way, and the health report's unit and the status
 * of the last run count the project's transactions of that run.
 */
public class ExecutionManagerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Execute {
		public static void main(String[] args) throws Exception {
			CtrlMgr ctrl = LogicTestProduct.load().getCtrlMgr();
			LogicTestProduct.defineLogBehindLicence("webLog");
			LogicTestProduct.defineLogBehindLicence("dbLog");
			String tranId = LogicTestProduct.createOrder().getTransactionParadigm().getId();
			Workspace ws = new Workspace();
			ws.setName("Sales");
			ctrl.addWorkspace(ws);
			DataSession ds = new DataSession();
			ds.setName("Orders");
			// The policy is set on the session before the session is added. The policy's session
			// id is set only after addDataSession, and it uses the session's id from that point
			// on.
			LogicExecutionPolicy policy = new LogicExecutionPolicy();
			ds.setLogicExePolicy(policy);
			ctrl.addDataSession(ds, ws.getId());
			ctrl.addTransactionToSessionParadigm(ds.getId(), tranId);
			policy.setDataSessionParadigmId(ds.getId());
			ExecutionHandler handler = ExecutionManager.getInstance().registerExecutionRequest(policy);
			System.out.println("RUNNING " + (ExecutionManager.getInstance().getExecutionHandler(handler.getId()) != null));
			// the run ends when its sampling scheduler has shut down, which Quartz may hold for its idle
			// wait (30 s) when the shutdown signal comes before the scheduler thread waits
			for (int i = 0; i < 700 && ExecutionManager.getInstance().getExecutionHandler(handler.getId()) != null; i++)
				Thread.sleep(100);
			System.out.println("ENDED " + (ExecutionManager.getInstance().getExecutionHandler(handler.getId()) == null));
			DataSessionRuntime[] runtimes = ctrl.getDataSessionRuntimeForSessionPgm(ds.getId());
			// runtimes[0] throws if no runtime was recorded. A finished run has an end time at or
			// after its start time.
			System.out.println("RUNTIMES " + runtimes.length + " ended " + (runtimes[0].getEndTime() >= runtimes[0].getStartTime()) + " written " + written());
			// the scheduled session task runs it again and waits for its end
			SessionResultTask task = new SessionResultTask();
			// A single session id in a mutable list.
			task.setSessionsIds(new java.util.ArrayList(java.util.Arrays.asList(ds.getId())));
			task.execute();
			// Expected "TASK RUNTIMES 2 written 4": a second runtime, and the same two orders
			// written again.
			System.out.println("TASK RUNTIMES " + ctrl.getDataSessionRuntimeForSessionPgm(ds.getId()).length + " written " + written());
			ComputationResults health = new ProjectHealth().compute(ds);
			// The health result is cast to MultiComputationResults to read its member count.
			System.out.println("HEALTH " + health.getName() + " " + health.getTotal() + "/" + health.getTotalProblems() + " members " + ((zalmerio.eye.computation.MultiComputationResults) health).getMembersCount());
			SessionResult last = new LastStatus().of(ds.getId());
			System.out.println("STATUS last run " + last.sessionStatus + " " + last.totalTransactions + "/" + last.failedTransactions);
			System.exit(0);
		}
	}

	/** The health report's project unit, computed from just behind its TransactionExpo licence check */
	static class ProjectHealth extends TransactionUnitTask {
		ComputationResults compute(DataSession project) throws Exception {
			// Calls the inherited calculateProject with the project, two null arguments and an
			// empty query.
			return calculateProject(project, null, null, new ComputationQuery());
		}
	}

	/** The status of the project's last run, as the node answers another node asking for it */
	static class LastStatus extends GetLastSessionStatusConsumerHandler {
		SessionResult of(String project) {
			// Passes null as the first argument and the project id.
			return getLastSessionStatus(null, project);
		}
	}

	/** The transactions the runs closed and wrote */
	static long written() throws Exception {
		// Counts .ser files at every depth under the data folder. The path is relative, so it is
		// resolved against the run's working directory.
		return java.nio.file.Files.walk(new File("conf/logic/repository/data").toPath()).filter(p -> p.toString().endsWith(".ser")).count();
	}

	@Test
	public void requestedSessionRunRecordsItsRuntime() throws Exception {
		File root = LogicTestProduct.make(tmp.getRoot());
		// Keys k1 and k2 each appear in both logs: web at 10:00:00 and 10:00:05, db at 10:00:02
		// and 10:00:09. That makes two complete orders per run.
		TestProduct.write(root, "logs/webLog.log", "2024-01-01 10:00:00 [k1] order page\n2024-01-01 10:00:05 [k2] order page\n");
		TestProduct.write(root, "logs/dbLog.log", "2024-01-01 10:00:02 [k1] order stored\n2024-01-01 10:00:09 [k2] order stored\n");
		String out = TestProduct.run(root, Execute.class);
		assertTrue(out, out.contains("RUNNING true"));
		assertTrue(out, out.contains("ENDED true"));
		// the records of both logs, read from just behind the log view's licence check, close the two orders
		assertTrue(out, out.contains("RUNTIMES 1 ended true written 2"));
		// The task run reads the same lines again, so the runtimes go from 1 to 2 and the written
		// files from 2 to 4.
		assertTrue(out, out.contains("TASK RUNTIMES 2 written 4"));
		// the health report's unit of the project and the status of its last run count the orders of
		// the last run, none failed
		assertTrue(out, out.contains("HEALTH Orders 2/0 members 1"));
		assertTrue(out, out.contains("STATUS last run ok 2/0"));
	}
}
