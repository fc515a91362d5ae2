/*
 * Runs data sessions offline. A synchronized singleton keeps a map from handler id to running
 * thread. registerExecutionRequest creates the handler and its Execution thread, then maps and
 * starts it. The thread looks up the session and records a runtime. It builds one
 * OnlineLogicEngine per transaction paradigm, starts them all and polls until every one has
 * finished. Whatever the outcome, it closes and destroys the engines and unmaps itself through
 * executionEnded. shutdown only interrupts the threads; each one cleans up in its own finally
 * block.
 */
package zalmerio.logic.exe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;

import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.transaction.data.TransactionParadigm;
import zalmerio.logic.ui.ctrl.CtrlMgr;
import zalmerio.logic.ui.ctrl.DataSession;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;

/**
 * Runs data sessions on request (offline: the data of the session's time range is read once). Each
 * request records a new runtime of its session and runs one engine per transaction paradigm of the
 * session; its handler is known until the run ends.
 */
public class ExecutionManager {

	protected static Logger log = Logger.getLogger(ExecutionManager.class);

	private static ExecutionManager current = new ExecutionManager();

	/**
	 * Handler id to its running execution.
	 */
	protected HashMap executions = new HashMap();

	/**
	 * Grows across all requests, so two requests within the same millisecond still differ: both at
	 * 5000 give "5000_0" and "5000_1".
	 */
	protected long counter = 0;

	/**
	 * Milliseconds slept between isFinished checks of the engines.
	 */
	protected long pollInterval = 500;

	protected ExecutionManager() {
	}

	public static synchronized ExecutionManager getInstance() {
		return current;
	}

	/**
	 * Starts the execution of the policy's data session in its own thread.
	 * 
	 * @return the handler of the request, known by getExecutionHandler until the run ends
	 */
	public synchronized ExecutionHandler registerExecutionRequest(LogicExecutionPolicy policy) {
		ExecutionHandler handler = new ExecutionHandler(String.valueOf(System.currentTimeMillis()) + "_" + (counter++), policy);
		Execution exe = new Execution(handler);
		// The thread is mapped before it starts. Its removal runs in the synchronized
		// executionEnded, which waits until this method has returned, so a fast run cannot be
		// removed before it is added.
		executions.put(handler.getId(), exe);
		exe.start();
		return handler;
	}

	/**
	 * @return the handler of a running request, null once it ended
	 */
	public synchronized ExecutionHandler getExecutionHandler(String id) {
		Execution exe = (Execution) executions.get(id);
		// Unknown ids and finished runs both give null.
		return exe == null ? null : exe.handler;
	}

	protected synchronized void executionEnded(ExecutionHandler handler) {
		executions.remove(handler.getId());
	}

	/**
	 * Stops every running execution.
	 */
	public void shutdown() {
		ArrayList list;
		synchronized (this) {
			// The values are copied under the lock and the threads are interrupted outside it.
			// Each thread's finally block needs the same lock to unmap itself.
			list = new ArrayList(executions.values());
		}
		for (Iterator iter = list.iterator(); iter.hasNext();) {
			((Execution) iter.next()).interrupt();
		}
	}

	class Execution extends Thread {

		ExecutionHandler handler;

		Execution(ExecutionHandler handler) {
			super("LogicExecution-" + handler.getId());
			// A daemon thread does not keep the JVM alive if a run is still polling at exit.
			setDaemon(true);
			this.handler = handler;
		}

		public void run() {
			// Starts as an empty array, so the finally loop has nothing to close when the run
			// fails before any engine is built.
			OnlineLogicEngine[] engines = new OnlineLogicEngine[0];
			try {
				LogicExecutionPolicy policy = handler.getPolicy();
				CtrlMgr ctrl = CtrlMgr.getInstance();
				String sessionId = policy == null ? null : policy.getDataSessionParadigmId();
				DataSession ds = ctrl.getDataSessionById(sessionId);
				// An unknown session, or a request without a policy, ends the run before any
				// runtime is recorded.
				if (ds == null) {
					log.error("No data session " + sessionId + " to execute");
					return;
				}
				DataSessionRuntime dsr = new DataSessionRuntime();
				dsr.setDataSesParadigmId(ds.getId());
				dsr.setName(ds.getName());
				dsr.setCreatedTime(System.currentTimeMillis());
				dsr.setStartTime(System.currentTimeMillis());
				String dsrId = ctrl.addRuntimeDataSession(dsr);
				// A null id from CtrlMgr means the runtime was not recorded, and the run stops
				// before any engine exists.
				if (dsrId == null) {
					log.error("Failed to record a runtime of data session " + ds.getName());
					return;
				}
				dsr.setId(dsrId);
				// The handler exposes the runtime only after it has its id.
				handler.setDataSessionRuntime(dsr);

				engines = createEngines(ctrl, ds, dsr, policy);
				for (int i = 0; i < engines.length; i++) {
					engines[i].generateData();
				}
				// With no engines, isFinished is true at once and the end time is saved
				// immediately.
				while (!isFinished(engines)) {
					Thread.sleep(pollInterval);
				}
				dsr.setEndTime(System.currentTimeMillis());
				// The end time is saved only on this normal path; an interrupted or failed run
				// never reaches this save.
				ctrl.saveRuntimeDataSession(dsr);
			} catch (InterruptedException e) {
				log.info("Execution " + handler.getId() + " was stopped");
			} catch (Exception e) {
				log.error("Failed to execute data session of request " + handler.getId(), e);
			} finally {
				for (int i = 0; i < engines.length; i++) {
					// Each engine is closed before it is destroyed, because destroy drops the
					// parts that close stops.
					engines[i].close();
					engines[i].destroy();
				}
				executionEnded(handler);
			}
		}

		protected OnlineLogicEngine[] createEngines(CtrlMgr ctrl, DataSession ds, DataSessionRuntime dsr, LogicExecutionPolicy policy) {
			ArrayList list = new ArrayList();
			// A null list, or ids with no paradigm in the configuration, are skipped and yield no
			// engine.
			String[] ids = ctrl.getTransactionParadigmForSessionPradigm(ds.getId());
			BrainConfigurationRepository bconf = BrainConfigurationRepository.getRepository();
			for (int i = 0; ids != null && i < ids.length; i++) {
				TransactionParadigm tran = bconf.getTransactionParadigmById(ids[i]);
				if (tran == null) {
					continue;
				}
				// Each engine keeps its own session data repository, found by the runtime's key, so
				// it gets a copy of the runtime with its own counter.
				DataSessionRuntime engineDsr = new DataSessionRuntime();
				engineDsr.set(dsr);
				engineDsr.setId(dsr.getId());
				engineDsr.setDataSesParadigmId(dsr.getDataSesParadigmId());
				// Counters are 1-based and count only engines accepted so far. If the first
				// paradigm's engine fails init, the next one also gets 1.
				engineDsr.setCounter(list.size() + 1);
				OnlineLogicEngine engine = new OnlineLogicEngine();
				engine.setSessionParadigm(ds);
				engine.setDataSessionRuntime(engineDsr);
				engine.setLogicExePolicy(policy);
				engine.setTransPdgmArr(new TransactionParadigm[] { tran });
				// Offline mode: the atomic engine reads the range once, so the engine can finish.
				engine.setModeMonitoringLinger(false);
				// An engine that fails init is left out, and the run goes on with the others.
				if (engine.init()) {
					list.add(engine);
				}
			}
			return (OnlineLogicEngine[]) list.toArray(new OnlineLogicEngine[list.size()]);
		}

		protected boolean isFinished(OnlineLogicEngine[] engines) {
			// All engines must report finished; an empty array counts as finished.
			for (int i = 0; i < engines.length; i++) {
				if (!engines[i].isFinished()) {
					return false;
				}
			}
			return true;
		}
	}
}
