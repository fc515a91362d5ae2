/*
 * Correlates incoming routines into transactions, then climbs the transaction hierarchy and
 * attaches each transaction to its parent transactions. updateTransaction(Routine) resolves the
 * routine's paradigm and its transaction paradigm from the session configuration and computes a
 * key. It then looks up an existing routine under that key: a match with no id is replaced, a real
 * match is handled according to duplicateLogic, and no match goes through updateNewRoutine, which
 * checks history, scans for matching transactions or opens a new one. The resulting transaction
 * passes to updateTransaction(Transaction), which repeats the key, placeholder, duplicate and
 * creation steps for each parent paradigm and recurses upward. mergeTransactions folds one
 * transaction into another and reads currRoutine, which is set at the start of each update.
 */
package zalmerio.logic.brain.algorithm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import zalmerio.logic.atomic.data.ZalmeRioAtomicTableData;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.brain.BrainSessionConfigurationRepository;
import zalmerio.logic.brain.BrainSessionDataRepository;
import zalmerio.logic.brain.CleanerManager;
import zalmerio.logic.brain.computation.KeysComputationUnit;
import zalmerio.logic.brain.computation.RoutineHelperComputationUnit;
import zalmerio.logic.brain.computation.TransactionHelperComputationUnit;
import zalmerio.logic.common.NodeModelParadigm;
import zalmerio.logic.common.NodeRuntimeInstance;
import zalmerio.logic.edge.EdgeParadigm;
import zalmerio.logic.edge.NodesEdgeParadigm;
import zalmerio.logic.routine.data.Routine;
import zalmerio.logic.routine.data.RoutineParadigm;
import zalmerio.logic.transaction.data.Transaction;
import zalmerio.logic.transaction.data.TransactionParadigm;

/**
 * Public entry is updateTransaction(Routine); the protected helpers can be overridden, and
 * isReversablePath is the hook that gates every scan-or-create path.
 */
public class SimpleTransactionCorrelatorAlgorithm extends TransactionCorrelatorAlgorithm
{

	/**
	 * The switch statements have no case for IGNORE_DUPLICATE, so under it
	 * a key matching a real node produces no transaction, and no parent is attached.
	 */
	public static final int ADD_DUPLICATE_TO_EXISTS = 1;
	/**
	 * With this mode, a key that matches a real routine or transaction makes the old transaction
	 * be removed and a fresh one be built for the new node, instead of merging.
	 */
	public static final int USE_DUPLICATE_AS_NEW = 2;
	public static final int IGNORE_DUPLICATE = 3;

	/**
	 * Data graph shared with the helper units; containsVertex on it decides whether a paradigm or
	 * node takes part in correlation at all.
	 */
	protected BrainSessionDataRepository dataRepository = null;
	protected BrainConfigurationRepository confRepository = BrainConfigurationRepository.getRepository();
	protected CleanerManager cleaner;
	protected KeysComputationUnit keysUnit;
	protected RoutineHelperComputationUnit routineUnit;
	protected TransactionHelperComputationUnit tranUnit;
	/**
	 * Taken from dataRepository in both constructors; every paradigm lookup in this class goes
	 * through it, and when it is null every lookup returns null, so updateTransaction returns
	 * null.
	 */
	protected BrainSessionConfigurationRepository sessionConfigRep = null;
	/**
	 * Any int is accepted by setDuplicateLogic; the switch statements act only on
	 * ADD_DUPLICATE_TO_EXISTS and USE_DUPLICATE_AS_NEW.
	 */
	protected int duplicateLogic = ADD_DUPLICATE_TO_EXISTS;
	/**
	 * Default for the per-paradigm "checkInHistory" property read in updateNewRoutine and
	 * updateNewTransaction; a paradigm's own setting overrides it.
	 */
	protected boolean checkInHistory = true;
	/**
	 * When true, each major step prints start and finish traces to standard output.
	 */
	protected boolean writeToConsole = false;
	/**
	 * Set at the start of each updateTransaction(Routine) call and read by mergeTransactions, so a
	 * merge triggered during an update excludes that routine from the copied ones and re-adds it
	 * explicitly.
	 */
	protected Routine currRoutine = null;

	/**
	 * Builds its own key, routine and transaction helper units, all wired to the same data
	 * repository and cleaner so that they see one shared graph.
	 */
	public SimpleTransactionCorrelatorAlgorithm(BrainSessionDataRepository brainDataSesRepository, CleanerManager cleaner)
	{
		dataRepository = brainDataSesRepository;
		sessionConfigRep = brainDataSesRepository.getSessionConfigRep();
		this.cleaner = cleaner;
		keysUnit = new KeysComputationUnit();
		routineUnit = new RoutineHelperComputationUnit(dataRepository);
		tranUnit = new TransactionHelperComputationUnit(brainDataSesRepository, routineUnit, keysUnit, cleaner);
	}

	/**
	 * Injects prebuilt units; the caller must make sure they use the same repository and cleaner
	 * passed here, because this class mixes direct repository calls with calls through the units.
	 */
	public SimpleTransactionCorrelatorAlgorithm(BrainSessionDataRepository dataRepository, CleanerManager cleaner, KeysComputationUnit keysUnit, RoutineHelperComputationUnit routineUnit,
			TransactionHelperComputationUnit tranUnit)
	{
		this.dataRepository = dataRepository;
		sessionConfigRep = dataRepository.getSessionConfigRep();
		this.cleaner = cleaner;
		this.keysUnit = keysUnit;
		this.routineUnit = routineUnit;
		this.tranUnit = tranUnit;
	}

	@Override
	public Transaction updateTransaction(Routine routine)
	{
		// Recorded before any early return, so even a routine that is rejected here becomes the
		// currRoutine seen by later merges.
		currRoutine = routine;
		RoutineParadigm routineParadigm = routine.getRoutineParadigm();
		if (routineParadigm == null)
			return null;
		// The paradigm carried by the routine is replaced with the session's copy looked up by id;
		// a paradigm unknown to this session stops correlation.
		routineParadigm = getRoutineParadigmFromSessionRepository(routineParadigm);
		if (routineParadigm == null)
			return null;
		ZalmeRioAtomicTableData model = (ZalmeRioAtomicTableData) routine.getDataModel();
		String transactionParadigmID = routineParadigm.getTransactionParadigmId();
		TransactionParadigm transactionParadigm = getTransactionParadigmFromSessionRepository(transactionParadigmID);
		// A transaction paradigm that is unknown to the session, or not a vertex in the data
		// graph, means the routine is not correlated and null is returned.
		if ((transactionParadigm == null) || (!(dataRepository.containsVertex(transactionParadigm))))
			return null;
		if (routineParadigm.getName().equalsIgnoreCase("User Login"))
		{
			@SuppressWarnings("unused")
			int i = 1;
		}
		// Only the first line of the data is kept, and only for the trace; for example "a\nb"
		// prints as "a".
		String dataStr = model.getData();
		int index = -1;
		if ((index = dataStr.indexOf("\n")) != -1)
			dataStr = dataStr.substring(0, index);
		if (writeToConsole)
			System.out.println("\nupdateTransaction with routine " + routineParadigm.getName() + ". data = " + dataStr);
		Transaction transaction = null;
		// A null key leaves the routine's previous key untouched, but the lookup below still uses
		// the null value.
		String routineKey = keysUnit.getKeyForRoutine(routine, routineParadigm, sessionConfigRep);
		if (routineKey != null)
			routine.setKey(routineKey);
		// Looks up a routine already registered under this key for the transaction paradigm; a
		// result without an id is treated as a placeholder waiting to be filled.
		Routine oldRoutine = routineUnit.getDummyRoutine(routineKey, transactionParadigm);
		boolean ignoreRoutine = false;
		// Three cases: a placeholder match is replaced in place, a real match is settled by
		// duplicateLogic, and no match starts the new-routine path.
		if ((oldRoutine != null) && (oldRoutine.getId() == null))
			transaction = switchRoutineWithDummy(oldRoutine, routine);
		else if (oldRoutine != null)
			switch (this.duplicateLogic)
			{
			case ADD_DUPLICATE_TO_EXISTS:
				// For non-single logic, a repeat is ignored when the old transaction already holds
				// a real node at the target of any linear outgoing edge; for example, if A links
				// linearly to B and the old transaction has a real B, a second A sets
				// ignoreRoutine.
				if (!(routineParadigm.isLogicFromType(NodeModelParadigm.SINGLE_LOGIC_TYPE)))
				{
					List outgoingEdges = sessionConfigRep.outgoingEdgesOf(routineParadigm);
					for (int j = 0; j < outgoingEdges.size(); j++)
					{
						NodesEdgeParadigm edge = (NodesEdgeParadigm) outgoingEdges.get(j);
						if (edge.isLogicFromType(EdgeParadigm.LINEAR_LOGIC_TYPE))
						{
							NodeModelParadigm target = edge.getTargetParadigm();
							NodeRuntimeInstance r = dataRepository.getNodeForTransaction(oldRoutine.getParentTransaction(), target.getNodeType(), target.getId());
							// A target node that is missing, or only a placeholder without an id,
							// does not count as already reached.
							if ((r == null) || (r.getId() == null))
								continue;
							ignoreRoutine = true;
							break;
						}
					}
					// An ignored repeat only reopens when its paradigm opens transactions;
					// otherwise transaction stays null and nothing is updated.
					if (ignoreRoutine)
					{
						if (routineParadigm.isTransactionOpener())
						{
							this.tranUnit.removeOldTransaction(oldRoutine);
							transaction = updateNewRoutine(routine, transactionParadigm, routineParadigm);
						}
					}
					else
					{
						// No linear successor was reached yet, so the repeat is folded into the
						// old routine's transaction as a duplicate.
						transaction = addDuplicateRoutineToTransaction(oldRoutine, routine);
					}
				}
				else if (routineParadigm.isTransactionOpener())
				{
					this.tranUnit.removeOldTransaction(oldRoutine, true);
					transaction = updateNewRoutine(routine, transactionParadigm, routineParadigm);
				}
				else if (transactionParadigm.isSubTransaction())
				{
					transaction = updateNewRoutine(routine, transactionParadigm, routineParadigm);
				}
				break;
			case USE_DUPLICATE_AS_NEW:
				this.tranUnit.removeOldTransaction(oldRoutine);
				transaction = updateNewRoutine(routine, transactionParadigm, routineParadigm);
			}
		else
		{
			transaction = updateNewRoutine(routine, transactionParadigm, routineParadigm);
		}
		if (transaction != null)
		{
			// A transaction that was a placeholder becomes real here and takes the routine's
			// creation time as its own.
			if (transaction.isDummy())
			{
				transaction.setCreatedTimeStamp(routine.getCreatedTimeStamp());
				transaction.setDummy(false);
			}
			dataRepository.getTransactionHandler().updateTarnsactionLastModified(transaction, System.currentTimeMillis());
			this.routineUnit.updateRoutineApplicationName(transactionParadigm, transaction, routine);
			// The routine's transaction is propagated upward; the return value is whatever the
			// parent climb yields, not necessarily the routine's own transaction.
			transaction = updateTransaction(transaction, routineParadigm, ignoreRoutine, routine);
			return transaction;
		}
		return null;
	}

	/**
	 * Attaches tran to each parent paradigm listed by its paradigm and recurses on every parent
	 * found. It returns tran itself when there are no parents, otherwise the result of the last
	 * parent that produced a parent transaction, or null when none did.
	 */
	protected Transaction updateTransaction(Transaction tran, RoutineParadigm routineParadigm, boolean ignoreRoutine, Routine routine)
	{
		TransactionParadigm tranParadigm = tran.getTransactionParadigm();
		if (tranParadigm == null)
			return tran;
		tranParadigm = getTransactionParadigmFromSessionRepository(tranParadigm);
		if (tranParadigm == null)
			return tran;
		HashSet parentTransactions = tranParadigm.getParentTransactions();
		if ((parentTransactions == null) || (parentTransactions.size() == 0))
			return tran;
		Iterator it = parentTransactions.iterator();
		String parentTransactionParadigmId = null;
		// The transaction's model is refreshed once, before any parent key is computed from it.
		this.tranUnit.updateTransactionModel(tran, true);
		Transaction parentTransaction = null;
		Transaction result = null;
		while (it.hasNext())
		{
			if (this.writeToConsole)
				System.out.println("\nupdateTransaction with transaction " + tran);
			parentTransactionParadigmId = (String) it.next();
			TransactionParadigm parentTransactionParadigm = getTransactionParadigmFromSessionRepository(parentTransactionParadigmId);
			// Parent paradigms that are unknown to the session or absent from the data graph are
			// skipped silently.
			if ((parentTransactionParadigm != null) && (dataRepository.containsVertex(parentTransactionParadigm)))
			{
				String tranKey = keysUnit.getKeyForTransaction(tran, tranParadigm);
				if (tranKey != null)
					tran.setKey(tranKey);
				parentTransaction = null;
				// Looks up a transaction already keyed under the parent paradigm; when it is tran
				// itself, nothing changes and parentTransaction stays null, so this parent is
				// skipped.
				Transaction oldTran = this.tranUnit.getDummyTransaction(tranKey, parentTransactionParadigm);
				if (oldTran != null)
				{
					if (oldTran.isDummy())
					{
						if (!(oldTran.equals(tran)))
							parentTransaction = switchTransactionWithDummy(parentTransactionParadigm.getId(), oldTran, tran);
					}
					else if (!(oldTran.equals(tran)))
						switch (this.duplicateLogic)
						{
						case ADD_DUPLICATE_TO_EXISTS:
							if (!(routineParadigm.isLogicFromType(NodeModelParadigm.SINGLE_LOGIC_TYPE)))
							{
								if (ignoreRoutine)
								{
									if (routineParadigm.isTransactionOpener())
									{
										this.tranUnit.removeOldTransaction(oldTran);
										parentTransaction = updateNewTransaction(tran, parentTransactionParadigm, tranParadigm, routineParadigm, ignoreRoutine);
									}

								}
								else
								{
									// Merging happens only between two persisted transactions with
									// different ids; tran is folded into oldTran and oldTran's
									// parent continues the climb.
									if ((oldTran.getId() != null) && (tran.getId() != null) && (!(oldTran.getId().equals(tran.getId()))))
									{
										parentTransaction = oldTran.getParentTransaction();
										mergeTransactions(tranParadigm, oldTran, tran);
									}

								}

							}
							else if (routineParadigm.isTransactionOpener())
							{
								this.tranUnit.removeOldTransaction(oldTran);
								parentTransaction = updateNewTransaction(tran, parentTransactionParadigm, tranParadigm, routineParadigm, ignoreRoutine);
							}
							else if (routineParadigm.isLogicFromType(NodeModelParadigm.SINGLE_LOGIC_TYPE))
							{
								this.cleaner.cleanTransaction(tran, false);
								this.cleaner.deleteTransactionOnly(tran);
								this.cleaner.cleanTransactionLifeCycle(tran);
							}

							break;
						case USE_DUPLICATE_AS_NEW:
							this.tranUnit.removeOldTransaction(oldTran);
							parentTransaction = updateNewTransaction(tran, parentTransactionParadigm, tranParadigm, routineParadigm, ignoreRoutine);
						}
				}
				else
				{
					parentTransaction = updateNewTransaction(tran, parentTransactionParadigm, tranParadigm, routineParadigm, ignoreRoutine);
				}
				// No parent transaction was found or created for this paradigm, so the climb stops
				// on this branch and the next parent id is tried.
				if (parentTransaction == null)
					continue;
				dataRepository.getTransactionHandler().updateTarnsactionLastModified(parentTransaction, System.currentTimeMillis());
				this.routineUnit.updateRoutineApplicationName(parentTransactionParadigm, parentTransaction, routine);
				result = updateTransaction(parentTransaction, routineParadigm, ignoreRoutine, routine);
			}
		}

		return result;
	}

	/**
	 * Replaces placeholder oldRoutine with routine inside the placeholder's transaction. The
	 * placeholder is deleted from the repository before it is disposed, and the key is registered
	 * again so that lookups find the real routine.
	 */
	protected Transaction switchRoutineWithDummy(Routine oldRoutine, Routine routine)
	{
		if (this.writeToConsole)
			System.out.println("start switching routine " + routine + " with dummy " + oldRoutine);
		Transaction transaction = oldRoutine.getParentTransaction();
		this.routineUnit.switchRoutineWithDummy(routine, oldRoutine, transaction, dataRepository);
		this.dataRepository.getRoutineHandler().updateRoutine(routine);
		this.dataRepository.getRoutineHandler().deleteDummyRoutine(oldRoutine);
		this.dataRepository.getRoutineHandler().addRoutineKey(routine.getRoutineParadigm().getTransactionParadigmId(), routine);
		oldRoutine.dispose();
		if (this.writeToConsole)
			System.out.println("finished switching routine " + routine + " with dummy " + oldRoutine);
		return transaction;
	}

	/**
	 * Used by mergeTransactions to reinstate a snapshot of currRoutine. Unlike
	 * switchRoutineWithDummy it takes the transaction from the new routine, passes false to the
	 * helper, and neither deletes nor disposes the old routine.
	 */
	protected Transaction switchRoutineWithOldRoutine(Routine oldRoutine, Routine routine)
	{
		if (this.writeToConsole)
			System.out.println("start switching routine " + routine + " with dummy " + oldRoutine);
		Transaction transaction = routine.getParentTransaction();
		this.routineUnit.switchRoutineWithDummy(routine, oldRoutine, transaction, dataRepository, false);
		this.dataRepository.getRoutineHandler().updateRoutine(routine);
		this.dataRepository.getRoutineHandler().addRoutineKey(routine.getRoutineParadigm().getTransactionParadigmId(), routine);
		if (this.writeToConsole)
			System.out.println("finished switching routine " + routine + " with dummy " + oldRoutine);
		return transaction;
	}

	/**
	 * Merges placeholder oldTran into tran, hangs tran under the placeholder's parent, persists
	 * tran, re-registers its key for the parent paradigm and disposes the placeholder. It returns
	 * the placeholder's parent, which continues the upward climb.
	 */
	protected Transaction switchTransactionWithDummy(String parentTransactionParadigmId, Transaction oldTran, Transaction tran)
	{
		if (this.writeToConsole)
			System.out.println("start switching transaction " + tran + " with dummy " + oldTran);
		Transaction transaction = oldTran.getParentTransaction();
		mergeTransactions(tran.getTransactionParadigm(), tran, oldTran);
		addTransactionToParentTransaction(oldTran.getParentTransaction(), tran, tran.getTransactionParadigm(), oldTran.getParentTransaction().getTransactionParadigm());
		this.dataRepository.getTransactionHandler().updateTransaction(tran);
		this.dataRepository.getTransactionHandler().addTransactionKey(parentTransactionParadigmId, tran);
		oldTran.dispose();
		if (this.writeToConsole)
			System.out.println("finished switching transaction " + tran + " with dummy " + oldTran);
		return transaction;
	}

	protected Transaction addDuplicateRoutineToTransaction(Routine oldRoutine, Routine routine)
	{
		// With no old routine, the routine keeps its own parent transaction; either way it is
		// stored as unused.
		Transaction transaction = oldRoutine == null ? routine.getParentTransaction() : oldRoutine.getParentTransaction();
		routine.setParentTransaction(transaction);
		this.dataRepository.getRoutineHandler().setUnusedRoutine(routine);
		this.dataRepository.getRoutineHandler().updateRoutine(routine);
		if ((routine.getKeyHandler() != null) && (oldRoutine != null))
		{
			// A composite key is split into parts, and every part not yet mapped under the
			// transaction paradigm is registered to the old routine. For example, with three parts
			// of which one is already mapped, two extra keys go to oldRoutine.
			String[] keys = routine.getKeyHandler().createKeysFromKey(routine.getKey());
			if (keys != null)
			{
				Routine r = null;
				if (keys.length > 1)
				{
					for (int i = 0; i < keys.length; i++)
					{
						r = this.routineUnit.getDummyRoutine(keys[i], routine.getRoutineParadigm().getTransactionParadigmId());
						if (r != null)
							continue;
						this.dataRepository.getRoutineHandler().addRoutineKey(routine.getRoutineParadigm().getTransactionParadigmId(), keys[i], oldRoutine);
						oldRoutine.addExtraKey(keys[i]);
					}
				}

			}

		}
		// The repeat count on the old routine's edges is updated only while it is still in the
		// graph.
		if ((oldRoutine != null) && (dataRepository.containsVertex(oldRoutine)))
			this.routineUnit.updateEdgeRepeatCount(dataRepository, oldRoutine);
		return transaction;
	}

	/**
	 * Finds or creates the transaction for a routine that had no match under its key. A history
	 * hit stores the routine as unused under the remembered transaction id and returns null, so
	 * the caller does no parent climb.
	 */
	protected Transaction updateNewRoutine(Routine routine, TransactionParadigm transactionParadigm, RoutineParadigm routineParadigm)
	{
		Transaction transaction = null;
		String tranId = null;
		if ((this.duplicateLogic == ADD_DUPLICATE_TO_EXISTS) && (routine.getKey() != null))
		{
			// The paradigm's "checkInHistory" property wins over the field; the history lookup
			// runs only in ADD_DUPLICATE_TO_EXISTS mode and when the routine has a key.
			boolean history = transactionParadigm.getTransactionInfo().getProperty("checkInHistory", this.checkInHistory);
			if (history)
				tranId = dataRepository.getRoutineHandler().getTransactionIdByRoutineKey(routine.getKey());
		}
		if (tranId == null)
		{
			// When this returns false, nothing is stored for the routine and null is returned.
			if (isReversablePath())
			{
				Transaction[] transactions = tranUnit.scanForTransaction(routineParadigm, transactionParadigm, routine.getAtomic().getDataModel(), new HashSet<>(), true);
				if ((transactions != null) && (transactions.length != 0))
				{
					// Several matching transactions collapse into the first one; with three
					// matches, the second and third are merged into transactions[0], which
					// mergeTransactions returns each time.
					if (transactions.length > 1)
					{
						for (int i = 1; i < transactions.length; i++)
						{
							transaction = mergeTransactions(transactionParadigm, transactions[0], transactions[i]);
						}
					}
					else
						transaction = transactions[0];
					addRoutineToTransaction(transaction, routine, routineParadigm, transactionParadigm);
				}
				else if (routineUnit.isRoutineShouldOpenTransaction(routineParadigm, transactionParadigm))
				{
					// No transaction matched, but the paradigms allow this routine to open one, so
					// a new transaction is created together with its placeholder nodes, and keys
					// are computed before the routine is stored.
					transaction = tranUnit.createNewTransaction(transactionParadigm, routine);
					tranUnit.createDummiesAndInsertNode(transaction, transactionParadigm, routine, routineParadigm);
					if (transaction.isSubTransaction())
						tranUnit.updateTransactionModel(transaction, true);
					tranUnit.computeKeysForNodeRuntimeInstance(routine, transaction);
					this.dataRepository.getRoutineHandler().updateRoutine(routine);
					this.dataRepository.getRoutineHandler().addRoutineKey(routine.getRoutineParadigm().getTransactionParadigmId(), routine);
				}
				else
				{
					// The routine neither matched nor may open a transaction, so it is stored as
					// unused with no transaction.
					this.dataRepository.getRoutineHandler().setUnusedRoutine(routine);
					this.dataRepository.getRoutineHandler().updateRoutine(routine, tranId);
				}
				// A transaction without a key handler inherits the routine's, so its key can be
				// split later.
				if ((transaction != null) && (transaction.getKeyHandler() == null) && (routine.getKeyHandler() != null))
					transaction.setKeyHandler(routine.getKeyHandler());
			}
		}
		else
		{
			this.dataRepository.getRoutineHandler().setUnusedRoutine(routine);
			this.dataRepository.getRoutineHandler().updateRoutine(routine, tranId);
		}
		return transaction;
	}

	/**
	 * Transaction-level counterpart of updateNewRoutine: it finds or creates the parent
	 * transaction for tran under parentTransactionParadigm, returning null when the parent comes
	 * from history or when tran is discarded.
	 */
	protected Transaction updateNewTransaction(Transaction tran, TransactionParadigm parentTransactionParadigm, TransactionParadigm tranParadigm, RoutineParadigm routineParadigm, boolean ignoreRoutine)
	{
		Transaction parentTransaction = null;
		String parentTransactionId = null;
		if ((this.duplicateLogic == ADD_DUPLICATE_TO_EXISTS) && (tran.getKey() != null))
		{
			boolean history = parentTransactionParadigm.getTransactionInfo().getProperty("checkInHistory", this.checkInHistory);
			if (history)
				parentTransactionId = dataRepository.getTransactionHandler().getParentTransactionIdByTransactionKey(tran.getKey());
		}
		if (parentTransactionId == null)
		{
			if (isReversablePath())
			{
				Transaction[] transactions = tranUnit.scanForTransaction(tranParadigm, parentTransactionParadigm, tran.getTransactionModel().getDataModel(), new HashSet<>(), true);
				if ((transactions != null) && (transactions.length != 0))
				{
					if (transactions.length > 1)
					{
						for (int i = 1; i < transactions.length; i++)
						{
							// As in updateNewRoutine, every extra match is merged into
							// transactions[0], which becomes the parent.
							parentTransaction = mergeTransactions(parentTransactionParadigm, transactions[0], transactions[i]);
						}
					}
					else
						parentTransaction = transactions[0];
					addTransaction(parentTransaction, parentTransactionParadigm, tranParadigm, tran, routineParadigm, ignoreRoutine);
				}
				else if (tranUnit.isTransactionShouldOpenTransaction(tranParadigm, parentTransactionParadigm, routineParadigm))
				{
					parentTransaction = tranUnit.createNewTransaction(parentTransactionParadigm, tran);
					tranUnit.createDummiesAndInsertNode(parentTransaction, parentTransactionParadigm, tran, tranParadigm);
					tranUnit.computeKeysForNodeRuntimeInstance(tran, parentTransaction);
					this.dataRepository.getTransactionHandler().updateTransaction(tran);
					this.dataRepository.getTransactionHandler().addTransactionKey(parentTransactionParadigm.getId(), tran);
				}
				else
				{
					this.cleaner.cleanTransaction(tran, false);
					this.cleaner.deleteTransactionOnly(tran);
					this.cleaner.cleanTransactionLifeCycle(tran);
				}
			}
		}
		else
		{
			// The remembered parent id is stored on tran without building a parent object, so null
			// is returned and the climb stops here.
			this.dataRepository.getTransactionHandler().updateTransaction(tran, parentTransactionId);
		}
		return parentTransaction;
	}

	/**
	 * Attaches tran under an existing parent. When the parent already has a child of tran's
	 * paradigm that holds a node of this routine's paradigm, duplicateLogic decides whether tran
	 * merges into that child, is added beside it, or is left alone.
	 */
	protected void addTransaction(Transaction parentTransaction, TransactionParadigm parentTransactionParadigm, TransactionParadigm tranParadigm, Transaction tran, RoutineParadigm routineParadigm,
			boolean ignoreRoutine)
	{
		NodeRuntimeInstance runtimeInstance = this.dataRepository.getNodeRuntimeInstanceByTranAndParadigmId(parentTransaction, tran.getTransactionParadigmID());
		if (runtimeInstance != null)
		{
			Transaction t = (Transaction) runtimeInstance;
			Routine routine = (Routine) this.dataRepository.getNodeRuntimeInstanceByTranAndParadigmId(t, routineParadigm.getId());
			if (routine == null)
			{
				addTransactionToParentTransaction(parentTransaction, tran, tranParadigm, parentTransactionParadigm);
			}
			else
				switch (this.duplicateLogic)
				{
				case ADD_DUPLICATE_TO_EXISTS:
					// Merging is skipped for single-logic routines and for ignored repeats, and
					// then tran is not attached at all.
					if ((!(routineParadigm.isLogicFromType(NodeModelParadigm.SINGLE_LOGIC_TYPE))) && (!(ignoreRoutine)))
						mergeTransactions(parentTransactionParadigm, t, tran);
					break;
				case USE_DUPLICATE_AS_NEW:
					addTransactionToParentTransaction(parentTransaction, tran, tranParadigm, parentTransactionParadigm);
				}
		}
		else
		{
			addTransactionToParentTransaction(parentTransaction, tran, tranParadigm, parentTransactionParadigm);
		}
	}

	/**
	 * Without computed keys and with no placeholder under tran's default key, tran is merged into
	 * the parent's first child of its paradigm, if one exists. Otherwise tran is stored and its
	 * subtree is built, unless a real child of that paradigm already exists, in which case tran is
	 * merged into that child instead.
	 */
	protected void addTransactionToParentTransaction(Transaction parentTransaction, Transaction tran, TransactionParadigm tranParadigm, TransactionParadigm parentTransactionParadigm)
	{
		if (this.writeToConsole)
			System.out.println("start adding tran " + tran + " to parent transaction " + parentTransaction);
		tran.setParentTransaction(parentTransaction);
		boolean doDuplicate = false;
		if ((!(this.tranUnit.isComputeKeys())) && (this.tranUnit.getDummyTransaction(this.keysUnit.createKeyDefaultDummyKey(tran), parentTransactionParadigm) == null))
			doDuplicate = true;
		if (doDuplicate)
		{
			Transaction t = this.tranUnit.getFirstTransactionFromParentTransaction(parentTransaction, tranParadigm.getId());
			if (t != null)
				t = mergeTransactions(tranParadigm, t, tran);

		}
		else
		{
			Transaction t = this.tranUnit.getFirstTransactionFromParentTransaction(parentTransaction, tranParadigm.getId());
			if ((t == null) || (t.isDummy()))
			{
				this.dataRepository.getTransactionHandler().updateTransaction(tran);
				this.dataRepository.getTransactionHandler().addTransactionKey(parentTransactionParadigm.getId(), tran);
				this.tranUnit.buildSubTransaction(tran, tranParadigm, parentTransactionParadigm, parentTransaction, tran.getDataModel(), new HashMap());
			}
			else
			{
				// Returns early, so the finish trace is not printed after a merge.
				tran = mergeTransactions(tranParadigm, t, tran);
				return;
			}
		}
		if (this.writeToConsole)
			System.out.println("finished adding tran " + tran + " to parent transaction " + parentTransaction);
	}

	/**
	 * Routine counterpart of addTransactionToParentTransaction. Without computed keys and without
	 * a placeholder, the routine becomes a duplicate of the transaction's first routine of its
	 * paradigm; otherwise it is stored, keyed and its subtree is built.
	 */
	protected void addRoutineToTransaction(Transaction transaction, Routine routine, RoutineParadigm routineParadigm, TransactionParadigm transactionParadigm)
	{
		if (this.writeToConsole)
			System.out.println("start adding routine " + routine + " to transaction " + transaction);
		routine.setParentTransaction(transaction);
		boolean doDuplicate = false;
		if ((!(this.tranUnit.isComputeKeys())) && (this.routineUnit.getDummyRoutine(this.keysUnit.createKeyDefaultDummyKey(routine), transactionParadigm) == null))
			doDuplicate = true;
		if (doDuplicate)
		{
			Routine dummy = this.tranUnit.getFirstRoutineFromTransaction(transaction, routineParadigm.getId());
			addDuplicateRoutineToTransaction(dummy, routine);
		}
		else
		{
			this.dataRepository.getRoutineHandler().updateRoutine(routine);
			this.dataRepository.getRoutineHandler().addRoutineKey(routine.getRoutineParadigm().getTransactionParadigmId(), routine);
			this.tranUnit.buildSubTransaction(routine, routineParadigm, transactionParadigm, transaction, routine.getDataModel(), new HashMap());
		}
		if (this.writeToConsole)
			System.out.println("finished adding routine " + routine + " to transaction " + transaction);
	}

	/**
	 * Used while merging: a placeholder under the routine's default key is filled by the routine;
	 * without computed keys and without a placeholder, the routine is added as a duplicate; with
	 * computed keys and no placeholder, it is added only when the first routine of its paradigm is
	 * a placeholder, and otherwise nothing is stored.
	 */
	protected void addMergeRoutineToTransaction(Transaction transaction, Routine routine, RoutineParadigm routineParadigm, TransactionParadigm transactionParadigm)
	{
		routine.setParentTransaction(transaction);
		Routine dummy = this.routineUnit.getDummyRoutine(this.keysUnit.createKeyDefaultDummyKey(routine), transactionParadigm);
		boolean doDuplicate = false;
		if ((!(this.tranUnit.isComputeKeys())) && (dummy == null))
			doDuplicate = true;
		if (doDuplicate)
		{
			dummy = this.tranUnit.getFirstRoutineFromTransaction(transaction, routineParadigm.getId());
			addDuplicateRoutineToTransaction(dummy, routine);
		}
		else if (dummy != null)
		{
			// The routine is stored and keyed before the swap; switchRoutineWithDummy then places
			// it in the placeholder's transaction.
			this.dataRepository.getRoutineHandler().updateRoutine(routine);
			this.dataRepository.getRoutineHandler().addRoutineKey(routine.getRoutineParadigm().getTransactionParadigmId(), routine);
			switchRoutineWithDummy(dummy, routine);
		}
		else
		{
			dummy = this.tranUnit.getFirstRoutineFromTransaction(transaction, routineParadigm.getId());
			if ((dummy != null) && (dummy.isDummy()))
				addDuplicateRoutineToTransaction(dummy, routine);
		}
	}

	/**
	 * Transaction version of addMergeRoutineToTransaction; in its last branch it adds tran as a
	 * duplicate of any existing first child, placeholder or not.
	 */
	protected void addMergeTransactionToParentTransaction(Transaction parentTransaction, Transaction tran, TransactionParadigm tranParadigm, TransactionParadigm parentTransactionParadigm)
	{
		tran.setParentTransaction(parentTransaction);
		Transaction dummy = this.tranUnit.getDummyTransaction(this.keysUnit.createKeyDefaultDummyKey(tran), parentTransactionParadigm);
		boolean doDuplicate = false;
		if ((!(this.tranUnit.isComputeKeys())) && (dummy == null))
			doDuplicate = true;
		if (doDuplicate)
		{
			dummy = this.tranUnit.getFirstTransactionFromParentTransaction(parentTransaction, tranParadigm.getId());
			addDuplicateTransactionToParentTransaction(dummy, tran, parentTransactionParadigm.getId());
		}
		else if (dummy != null)
		{
			this.dataRepository.getTransactionHandler().updateTransaction(tran);
			this.dataRepository.getTransactionHandler().addTransactionKey(parentTransactionParadigm.getId(), tran);
			switchTransactionWithDummy(parentTransactionParadigm.getId(), dummy, tran);
		}
		else
		{
			dummy = this.tranUnit.getFirstTransactionFromParentTransaction(parentTransaction, tranParadigm.getId());
			if (dummy != null)
				addDuplicateTransactionToParentTransaction(dummy, tran, parentTransactionParadigm.getId());
		}
	}

	/**
	 * Moves the real routines and child transactions of tran2 into tran1, deletes tran2 and
	 * returns tran1. Copies are collected before tran2 is cleaned, because the cleaner runs on
	 * tran2 before the child transactions are added back.
	 */
	public Transaction mergeTransactions(TransactionParadigm transactionParadigm, Transaction tran1, Transaction tran2)
	{
		Routine currRoutineCloned = null;
		// A snapshot of currRoutine is taken before anything moves, and only when it already has a
		// parent; it is reinstated after the routines are moved.
		if ((this.currRoutine != null) && (this.currRoutine.getParentTransaction() != null))
			try
			{
				currRoutineCloned = (Routine) this.currRoutine.clone();
			}
			catch (CloneNotSupportedException e)
			{
				e.printStackTrace();
			}
		if (this.writeToConsole)
			System.out.println("start merging transactions " + tran1 + " and " + tran2);
		ArrayList routines = new ArrayList();
		Routine[] allRoutine = this.tranUnit.getAllRealRoutinesFromTransaction(tran2);
		for (int i = 0; i < allRoutine.length; i++)
		{
			// currRoutine is skipped by identity and added separately below; placeholders without
			// an id are not copied.
			if ((allRoutine[i] == this.currRoutine) || (allRoutine[i].getId() == null))
				continue;
			try
			{
				Routine routine = (Routine) allRoutine[i].clone();
				// The original is flagged as moved and its clone is what gets re-added to tran1.
				allRoutine[i].setMovedRoutine(true);
				routines.add(routine);
			}
			catch (CloneNotSupportedException e)
			{
				e.printStackTrace();
			}
		}
		for (int i = 0; i < routines.size(); i++)
		{
			Routine routine = (Routine) routines.get(i);
			// Functions are cleared from each copy before it is re-added.
			routine.clearFunctions();
			addMergeRoutineToTransaction(tran1, routine, routine.getRoutineParadigm(), transactionParadigm);
		}
		// currRoutine is added to tran1 even if it did not belong to tran2.
		addMergeRoutineToTransaction(tran1, this.currRoutine, this.currRoutine.getRoutineParadigm(), transactionParadigm);
		ArrayList trans = new ArrayList();
		Transaction[] allTrans = this.tranUnit.getAllRealTransactionsFromParentTransaction(tran2);
		for (int i = 0; i < allTrans.length; i++)
		{
			if (allTrans[i].getId() == null)
				continue;
			try
			{
				Transaction tran = (Transaction) allTrans[i].clone();
				allTrans[i].setMovedRoutine(true);
				trans.add(tran);
			}
			catch (CloneNotSupportedException e)
			{
				e.printStackTrace();
			}
		}
		if (currRoutineCloned != null)
		{
			currRoutineCloned.clearFunctions();
			switchRoutineWithOldRoutine(this.currRoutine, currRoutineCloned);
		}
		// tran2 is cleaned, deleted and removed from its life cycle only after its contents have
		// been copied.
		this.cleaner.cleanTransaction(tran2, false);
		this.cleaner.deleteTransactionOnly(tran2);
		this.cleaner.cleanTransactionLifeCycle(tran2);
		for (int i = 0; i < trans.size(); i++)
		{
			Transaction tran = (Transaction) trans.get(i);
			tran.clearFunctions();
			// Child transactions are re-attached only after tran2 is gone, each through the
			// placeholder-aware merge path.
			addMergeTransactionToParentTransaction(tran1, tran, tran.getTransactionParadigm(), transactionParadigm);
		}
		if (this.writeToConsole)
			System.out.println("finished merging transactions " + tran1 + " and " + tran2);
		return tran1;
	}

	/**
	 * Always true here; a subclass can return false to turn off scanning and creation in
	 * updateNewRoutine and updateNewTransaction.
	 */
	protected boolean isReversablePath()
	{
		return true;
	}

	public boolean isCheckInHistory()
	{
		return this.checkInHistory;
	}

	public void setCheckInHistory(boolean checkInHistory)
	{
		this.checkInHistory = checkInHistory;
	}

	public int getDuplicateLogic()
	{
		return this.duplicateLogic;
	}

	public void setDuplicateLogic(int duplicateLogic)
	{
		this.duplicateLogic = duplicateLogic;
	}

	/**
	 * Transaction counterpart of addDuplicateRoutineToTransaction: it stores routine as unused
	 * under oldRoutine's parent, maps the parts of its split key that are still free to
	 * oldRoutine, and updates oldRoutine's edge repeat count while it is in the graph.
	 */
	protected Transaction addDuplicateTransactionToParentTransaction(Transaction oldRoutine, Transaction routine, String parentTransactionParadigmId)
	{
		Transaction transaction = oldRoutine == null ? routine.getParentTransaction() : oldRoutine.getParentTransaction();
		routine.setParentTransaction(transaction);
		this.dataRepository.getTransactionHandler().setUnusedTransaction(routine);
		this.dataRepository.getTransactionHandler().updateTransaction(routine);
		if ((routine.getKeyHandler() != null) && (oldRoutine != null))
		{
			String[] keys = routine.getKeyHandler().createKeysFromKey(routine.getKey());
			if (keys != null)
			{
				Transaction r = null;
				if (keys.length > 1)
				{
					for (int i = 0; i < keys.length; i++)
					{
						r = this.tranUnit.getDummyTransaction(keys[i], parentTransactionParadigmId);
						if (r != null)
							continue;
						this.dataRepository.getTransactionHandler().addTransactionKey(parentTransactionParadigmId, keys[i], oldRoutine);
						oldRoutine.addExtraKey(keys[i]);
					}
				}

			}

		}
		if ((oldRoutine != null) && (dataRepository.containsVertex(oldRoutine)))
			this.routineUnit.updateEdgeRepeatCount(dataRepository, oldRoutine);
		return transaction;
	}

	/**
	 * Resolves a paradigm to the session's own copy by id; a null paradigm gives null.
	 */
	protected RoutineParadigm getRoutineParadigmFromSessionRepository(RoutineParadigm repRoutineParadigm)
	{
		if (repRoutineParadigm != null)
			return getRoutineParadigmFromSessionRepository(repRoutineParadigm.getId());
		return null;
	}

	protected RoutineParadigm getRoutineParadigmFromSessionRepository(String repRoutineParadigmId)
	{
		// Without a session configuration repository, no paradigm resolves and every correlation
		// stops early.
		if (this.sessionConfigRep != null)
			return this.sessionConfigRep.getRoutineParadigmById(repRoutineParadigmId);
		return null;
	}

	/**
	 * Same by-id resolution for transaction paradigms; a null paradigm gives null.
	 */
	protected TransactionParadigm getTransactionParadigmFromSessionRepository(TransactionParadigm repTranParadigm)
	{
		if (repTranParadigm != null)
			return getTransactionParadigmFromSessionRepository(repTranParadigm.getId());
		return null;
	}

	protected TransactionParadigm getTransactionParadigmFromSessionRepository(String repTranParadigmId)
	{
		if (this.sessionConfigRep != null)
			return this.sessionConfigRep.getTransactionParadigmById(repTranParadigmId);
		return null;
	}

}
