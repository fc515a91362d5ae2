/*
 * Wires up a session's processing. init builds the cleaner, the life cycle manager, the writers'
 * bus, the correlation algorithm and the status and rules managers. start then runs a worker
 * thread that feeds bus messages into processing, plus a timer thread for time rules. Changes to
 * the session data go through methods synchronized on this object, so routine processing, time
 * rules and finishing never interleave. init must come before start, because start uses the
 * writers that init makes.
 */
package zalmerio.logic.brain;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

import zalmerio.config.ClassResourceManager;
import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.alert.EdgeStatusEventListener;
import zalmerio.logic.alert.RoutineStatusEventListener;
import zalmerio.logic.alert.TransactionStatusEventListener;
import zalmerio.logic.atomic.model.AtomicModel;
import zalmerio.logic.brain.admin.BrainConfigurationBuilder;
import zalmerio.logic.brain.algorithm.SimpleTransactionCorrelatorAlgorithm;
import zalmerio.logic.brain.algorithm.TransactionCorrelatorAlgorithm;
import zalmerio.logic.brain.computation.FunctionsKeysRoutineHandler;
import zalmerio.logic.brain.computation.KeysComputationUnit;
import zalmerio.logic.brain.computation.RoutineHelperComputationUnit;
import zalmerio.logic.brain.computation.TransactionHelperComputationUnit;
import zalmerio.logic.brain.repository.writers.DefaultTransactionWriterFactory;
import zalmerio.logic.brain.repository.writers.MultiTransactionWriters;
import zalmerio.logic.brain.timer.LifeCycleMgr;
import zalmerio.logic.com.CommunactionManagerQueue;
import zalmerio.logic.com.CommunicationMessage;
import zalmerio.logic.com.Subscriber;
import zalmerio.logic.edge.status.EdgeStatusLogic;
import zalmerio.logic.routine.data.AtomicRoutine;
import zalmerio.logic.routine.data.AtomicRoutineParadigm;
import zalmerio.logic.routine.data.RoutineParadigm;
import zalmerio.logic.routine.status.RoutineStatusLogic;
import zalmerio.logic.rules.TransactionRuleCollection;
import zalmerio.logic.transaction.data.Transaction;
import zalmerio.logic.transaction.data.TransactionParadigm;
import zalmerio.logic.transaction.status.TransactionStatusLogic;

/**
 * The brain of a data session. It takes the atomic models published on its bus, makes a routine of
 * each model for every routine paradigm of the model's atomic paradigm, and has the correlation
 * algorithm place the routine in its transaction. It then updates the statuses and runs the rules
 * of that transaction, and hands closed transactions to the writers. A timer runs the time rules
 * of the open transactions.
 */
public class Cortex {

	public static final String BRAIN_COMP_ELE = "BrainComp";
	public static final String ALGORITHM_ATT = "algorithm";
	public static final String DUPLICATE_LOGIC_ATT = "duplicateLogic";
	public static final String RULES_INTERVAL_ATT = "rulesInterval";
	public static final String CLEAN_PARTIAL_ATT = "cleanPartialTransaction";
	public static final String ALERTS_ATT = "alerts";

	/**
	 * These are the status types whose logics get alert listeners; routines get a listener only
	 * for DATA.
	 */
	public static final String[] TRANSACTION_STATUS_TYPES = { "TOPOLOGY", "TIME", "DATA" };
	public static final String[] EDGE_STATUS_TYPES = { "TIME", "TOPOLOGY" };

	protected Logger log = Logger.getLogger(getClass());

	protected BrainSessionDataRepository dataRep;
	protected BrainSessionConfigurationRepository sessionConfigRep;
	protected TransactionCorrelatorAlgorithm algorithm;
	protected Subscriber subscriber;
	protected BrainConfigurationBuilder configBuilder;

	protected String algorithmClass;
	/**
	 * These defaults hold when setConfiguration is not called or an attribute is missing:
	 * duplicate logic ADD_DUPLICATE_TO_EXISTS, time rules every 1000 ms, partial closes not
	 * cleaned, alerts on.
	 */
	protected int duplicateLogic = SimpleTransactionCorrelatorAlgorithm.ADD_DUPLICATE_TO_EXISTS;
	protected long rulesInterval = 1000;
	protected boolean cleanPartial = false;
	protected boolean alerts = true;

	protected StatusManager statusManager;
	protected RulesManager rulesManager;
	protected CleanerManager cleaner;
	protected LifeCycleMgr lifeCycleMgr;
	protected CommunactionManagerQueue writersBus;
	protected MultiTransactionWriters writers;

	/**
	 * running is read by the worker and timer loops on other threads, which is why it is volatile.
	 */
	protected volatile boolean running = false;
	protected volatile boolean finished = false;
	protected Thread worker;
	protected Thread timer;
	/**
	 * Counts every routine made by processAtomic, including those the algorithm put in no
	 * transaction.
	 */
	protected long routinesCount = 0;

	/**
	 * @param algorithm the correlation algorithm; null gives the configured one, by default the
	 *            simple correlation algorithm
	 */
	public Cortex(BrainSessionDataRepository dataRep, TransactionCorrelatorAlgorithm algorithm) {
		this.dataRep = dataRep;
		this.algorithm = algorithm;
		// A repository without a session configuration gets the online one in init.
		this.sessionConfigRep = dataRep == null ? null : dataRep.getSessionConfigRep();
	}

	/**
	 * Reads the BrainComp element: algorithm class, duplicate logic, time rules interval (ms),
	 * whether partly closed transactions are cleaned, whether status changes raise alerts.
	 */
	public void setConfiguration(Element elem) {
		if (elem == null) {
			return;
		}
		// algorithmClass defaults to null, so a later call without the attribute clears a class
		// set earlier. The other attributes default to their current values.
		algorithmClass = XMLUtil.getAttribute(elem, ALGORITHM_ATT, null);
		duplicateLogic = XMLUtil.getAttribute(elem, DUPLICATE_LOGIC_ATT, duplicateLogic);
		rulesInterval = XMLUtil.getAttribute(elem, RULES_INTERVAL_ATT, rulesInterval);
		cleanPartial = XMLUtil.getAttribute(elem, CLEAN_PARTIAL_ATT, cleanPartial);
		alerts = XMLUtil.getAttribute(elem, ALERTS_ATT, alerts);
	}

	public void setSubscriber(Subscriber subscriber) {
		this.subscriber = subscriber;
	}

	public void setConfigurationManager(BrainConfigurationBuilder configBuilder) {
		this.configBuilder = configBuilder;
	}

	/**
	 * @param alerts whether the status changes of the session raise alerts
	 */
	public void setAlerts(boolean alerts) {
		this.alerts = alerts;
	}

	public void init() {
		if (sessionConfigRep == null) {
			sessionConfigRep = BrainSessionConfigurationRepository.getOnlineSessionConfigurationRepository();
			dataRep.setSessionConfigRep(sessionConfigRep);
			dataRep.updateTransactionsParadigms();
		}
		// The cleaner must exist before the algorithm is made, because both the configured and the
		// simple algorithm receive it.
		cleaner = new CleanerManager(dataRep);
		lifeCycleMgr = new LifeCycleMgr(dataRep);
		lifeCycleMgr.init();
		cleaner.setLifeCycleMgr(lifeCycleMgr);

		writersBus = new CommunactionManagerQueue();
		DefaultTransactionWriterFactory factory = new DefaultTransactionWriterFactory();
		factory.setRep(dataRep);
		writers = new MultiTransactionWriters();
		writers.setFactory(factory);
		writers.setSubscriber(writersBus.getSubscriber());
		// Cleaned transactions are published on the writers' bus and read by the writers'
		// subscriber, so the cleaner never calls a writer directly.
		cleaner.setPublisher(writersBus.getPublisher());

		if (algorithm == null) {
			algorithm = createAlgorithm();
		}
		statusManager = new StatusManager(dataRep, sessionConfigRep);
		statusManager.init();
		rulesManager = new RulesManager(dataRep);
		rulesManager.init();
		// Alerts are decided here, once. Calling setAlerts after init does not add or remove
		// listeners.
		if (alerts) {
			registerAlertListeners();
		}
	}

	protected TransactionCorrelatorAlgorithm createAlgorithm() {
		if (algorithmClass != null) {
			// The configured class needs a constructor taking the data repository and the cleaner.
			// If the result is not a correlation algorithm, the simple one is built instead.
			Object obj = ClassResourceManager.createObject(algorithmClass, new Object[] { dataRep, cleaner },
					new Class[] { BrainSessionDataRepository.class, CleanerManager.class });
			if (obj instanceof TransactionCorrelatorAlgorithm) {
				return (TransactionCorrelatorAlgorithm) obj;
			}
			log.error("Failed to create correlation algorithm " + algorithmClass + ", using the simple one");
		}
		KeysComputationUnit keysUnit = new KeysComputationUnit();
		keysUnit.setKeyHandler(new FunctionsKeysRoutineHandler());
		RoutineHelperComputationUnit routineUnit = new RoutineHelperComputationUnit(dataRep);
		TransactionHelperComputationUnit tranUnit = new TransactionHelperComputationUnit(dataRep, routineUnit, keysUnit,
				cleaner);
		SimpleTransactionCorrelatorAlgorithm result = new SimpleTransactionCorrelatorAlgorithm(dataRep, cleaner, keysUnit,
				routineUnit, tranUnit);
		// duplicateLogic is applied only to the simple algorithm; a configured class never
		// receives it.
		result.setDuplicateLogic(duplicateLogic);
		return result;
	}

	/**
	 * The status logics of the session tell the alert listeners of their changes.
	 */
	protected void registerAlertListeners() {
		TransactionStatusEventListener tranListener = new TransactionStatusEventListener(dataRep);
		for (int i = 0; i < TRANSACTION_STATUS_TYPES.length; i++) {
			// Status types for which the repository returns no logic are skipped.
			TransactionStatusLogic logic = dataRep.getTransactionStatusLogic(null, TRANSACTION_STATUS_TYPES[i]);
			if (logic != null) {
				logic.addStatusChangedListener(tranListener);
			}
		}
		EdgeStatusEventListener edgeListener = new EdgeStatusEventListener(dataRep);
		for (int i = 0; i < EDGE_STATUS_TYPES.length; i++) {
			EdgeStatusLogic logic = dataRep.getEdgeStatusLogic(null, EDGE_STATUS_TYPES[i]);
			if (logic != null) {
				logic.addStatusChangedListener(edgeListener);
			}
		}
		RoutineStatusLogic routineLogic = dataRep.getRoutineStatusLogic(null, "DATA");
		if (routineLogic != null) {
			routineLogic.addStatusChangedListener(new RoutineStatusEventListener());
		}
	}

	public synchronized void start() {
		if (running) {
			return;
		}
		running = true;
		// finished is reset, so a restarted session reports unfinished until its next Finished
		// command.
		finished = false;
		writers.start();
		worker = new Thread(new Runnable() {
			public void run() {
				work();
			}
		}, "Cortex-" + getSessionId());
		// Daemon threads do not keep the JVM running.
		worker.setDaemon(true);
		worker.start();
		// With a rulesInterval of 0 or less no timer is started, and time rules run only when
		// runTimeRules is called directly.
		if (rulesInterval > 0) {
			timer = new Thread(new Runnable() {
				public void run() {
					runTimer();
				}
			}, "CortexTimer-" + getSessionId());
			timer.setDaemon(true);
			timer.start();
		}
	}

	public synchronized void stop() {
		// stop does not wait for the threads to end.
		running = false;
		if (worker != null) {
			worker.interrupt();
		}
		if (timer != null) {
			timer.interrupt();
		}
		if (writers != null) {
			writers.stop();
		}
	}

	/**
	 * The configuration repository changed: the new transaction paradigms join the session and the
	 * rules are registered again.
	 */
	public void configurationChanged() {
		// The new paradigms enter the data repository before the statuses and rules are set up
		// again, so the managers see them.
		dataRep.updateTransactionsParadigms();
		statusManager.init();
		rulesManager.init();
	}

	protected String getSessionId() {
		// Without a runtime session the id is "0", the same as the online session id.
		return dataRep.getDataSessionRuntime() == null ? "0" : dataRep.getDataSessionRuntime().getId();
	}

	protected void work() {
		while (running) {
			try {
				// With no subscriber the loop sleeps 100 ms each turn. A null message from a
				// subscriber makes it loop again at once.
				CommunicationMessage msg = subscriber == null ? null : subscriber.get();
				if (msg == null) {
					if (subscriber == null) {
						Thread.sleep(100);
					}
					continue;
				}
				process(msg);
			} catch (InterruptedException e) {
				break;
			} catch (Exception e) {
				log.error("Failed to process message", e);
			}
		}
	}

	/**
	 * A data message carries an atomic model; a command "Finished" ends the data of the session.
	 */
	public void process(CommunicationMessage msg) {
		if (msg == null) {
			return;
		}
		// Messages of any other type, or carrying other data, are ignored.
		if (msg.getType() == CommunicationMessage.DATA_TYPE && msg.getData() instanceof AtomicModel) {
			processAtomic((AtomicModel) msg.getData());
		} else if (msg.getType() == CommunicationMessage.COMMAND_TYPE && "Finished".equals(msg.getData())) {
			finish();
		}
	}

	/**
	 * Makes a routine of the model for each routine paradigm of its atomic paradigm and places it.
	 *
	 * @return the transactions the routines were placed in
	 */
	public synchronized Transaction[] processAtomic(AtomicModel atomic) {
		if (atomic == null) {
			return new Transaction[0];
		}
		// Each non-deleted atomic routine paradigm of the model's atomic paradigm gets its own
		// routine, so one model with two such paradigms becomes two routines, possibly in two
		// transactions.
		RoutineParadigm[] paradigms = sessionConfigRep.getRoutineParadigmsByAtomicId(atomic.getAtomicParadigmId());
		java.util.ArrayList result = new java.util.ArrayList();
		for (int i = 0; paradigms != null && i < paradigms.length; i++) {
			if (!(paradigms[i] instanceof AtomicRoutineParadigm) || paradigms[i].isDeleted()) {
				continue;
			}
			AtomicRoutine routine = new AtomicRoutine();
			routine.setRoutineParadigm(paradigms[i]);
			routine.setAtomic(atomic);
			// The routine's time is the model's timestamp, or the current time when the model has
			// none.
			routine.setCreatedTimeStamp(atomic.getTimestamp() == null ? System.currentTimeMillis()
					: atomic.getTimestamp().getTime());
			dataRep.getRoutineHandler().createNewRoutine(routine);
			routinesCount++;
			// When the algorithm returns null, the routine is counted but gets no status or rule
			// updates.
			Transaction tran = algorithm.updateTransaction(routine);
			if (tran == null) {
				continue;
			}
			// Statuses and rules are driven from the outermost transaction, even when the routine
			// landed in a sub transaction.
			Transaction top = getTopTransaction(tran);
			updateTransaction(routine, top);
			result.add(top);
		}
		// The same top transaction can appear more than once when several routines land in it.
		return (Transaction[]) result.toArray(new Transaction[result.size()]);
	}

	/**
	 * Statuses, rules, time rules entry, and the cleaning of the transaction once closed.
	 */
	protected void updateTransaction(zalmerio.logic.routine.data.Routine routine, Transaction top) {
		// The transaction may already be gone from the graph, for instance cleaned by the
		// algorithm through the cleaner; then nothing is updated.
		if (!dataRep.containsVertex(top)) {
			return;
		}
		// The routine's status is updated first, then each real sub transaction, then the top one.
		// Rules run after the statuses, and cleaning runs last.
		statusManager.updateStatusForRoutine(routine);
		Transaction[] trans = dataRep.getTransactionsForParentTransaction(top);
		for (int j = 0; trans != null && j < trans.length; j++) {
			if (!trans[j].isDummy() && trans[j].getId() != null) {
				statusManager.updateStatus(trans[j]);
			}
		}
		statusManager.updateStatus(top);
		rulesManager.updateRules(top);
		// The transaction is registered for time rules before cleaning. Cleaning drops that entry
		// again if the transaction is closed.
		lifeCycleMgr.addTransaction(top);
		cleaner.doClean(top, isCleanPartial(top));
	}

	protected boolean isCleanPartial(Transaction tran) {
		TransactionParadigm paradigm = tran.getTransactionParadigm();
		// A paradigm's cleanPartialTransaction property overrides the session default. With the
		// session set to false and a paradigm set to true, partial closes are cleaned for that
		// paradigm only.
		return paradigm == null ? cleanPartial
				: paradigm.getTransactionInfo().getProperty("cleanPartialTransaction", cleanPartial);
	}

	protected Transaction getTopTransaction(Transaction tran) {
		// The walk stops at a transaction that is its own parent as well as at one with no parent,
		// so such a loop does not hang it.
		while (tran.getParentTransaction() != null && tran.getParentTransaction() != tran) {
			tran = tran.getParentTransaction();
		}
		return tran;
	}

	/**
	 * Runs the time rules of the open transactions.
	 */
	public synchronized void runTimeRules() {
		// This holds the same lock as processAtomic, so time rules never see a transaction that a
		// routine has only partly updated.
		Transaction[] trans = dataRep.getTransactionHandler().getAllTransactions();
		for (int i = 0; i < trans.length; i++) {
			Transaction tran = trans[i];
			if (tran.isDummy() || tran.getId() == null || !dataRep.containsVertex(tran)) {
				continue;
			}
			TransactionRuleCollection rules = dataRep.getTransactionParadigmRules(tran.getTransactionParadigm());
			if (rules != null) {
				// Only the rules of timeGroup run here; the other rules run through the rules
				// manager for each routine.
				rules.executeByGroup(tran, "timeGroup");
			}
		}
	}

	protected void runTimer() {
		while (running) {
			try {
				// The sleep comes first, so time rules first run one interval after start.
				Thread.sleep(rulesInterval);
				runTimeRules();
			} catch (InterruptedException e) {
				break;
			} catch (Exception e) {
				log.error("Failed to run time rules", e);
			}
		}
	}

	/**
	 * The data of the session ended: every transaction still open is written as it is and dropped.
	 */
	public synchronized void finish() {
		Transaction[] trans = dataRep.getTransactionHandler().getAllTransactions();
		for (int i = 0; i < trans.length; i++) {
			Transaction tran = trans[i];
			// Only top transactions are handled here. Sub transactions are removed along with
			// their parent when it is cleaned.
			if (tran.isDummy() || tran.getId() == null || tran.getParentTransaction() != null
					|| !dataRep.containsVertex(tran)) {
				continue;
			}
			cleaner.removeOldTransaction(tran);
		}
		// finished is set but running stays true, so the worker keeps reading messages until stop.
		finished = true;
	}

	public boolean isFinished() {
		return finished;
	}

	public boolean isRunning() {
		return running;
	}

	public long getRoutinesCount() {
		return routinesCount;
	}

	public BrainSessionDataRepository getDataRep() {
		return dataRep;
	}

	public StatusManager getStatusManager() {
		return statusManager;
	}

	public CleanerManager getCleaner() {
		return cleaner;
	}

	public TransactionCorrelatorAlgorithm getAlgorithm() {
		return algorithm;
	}

	public MultiTransactionWriters getWriters() {
		return writers;
	}
}
