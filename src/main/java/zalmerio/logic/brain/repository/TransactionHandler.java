/*
 * Keeps the in-memory index of transactions and removes dummy transactions and routines from the
 * logic graph, with subclasses supplying persistence through the abstract methods. Transactions
 * are held by id in transactionsMap, with non-sub transactions also in realTransactionsMap. A key
 * index, tranParadigmToTransactionsMap, maps a parent transaction paradigm id to an inner map from
 * key to one transaction or a list of transactions sharing that key. Deleting a dummy transaction
 * walks its outgoing start edges and then inner edges through the BrainSessionDataRepository,
 * deleting reached dummy nodes depth first before removing its own keys and calling the subclass
 * hook. Routine dummies found on the way are handed to the data repository's routine handler.
 */
package zalmerio.logic.brain.repository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import zalmerio.logic.brain.BrainSessionConfigurationRepository;
import zalmerio.logic.brain.BrainSessionDataRepository;
import zalmerio.logic.common.NodeRuntimeInstance;
import zalmerio.logic.edge.InnerLogicEdge;
import zalmerio.logic.edge.NodeLogicEdge;
import zalmerio.logic.edge.StartLogicEdge;
import zalmerio.logic.routine.data.DummyRoutine;
import zalmerio.logic.transaction.data.DummyTransaction;
import zalmerio.logic.transaction.data.Transaction;
import zalmerio.logic.transaction.data.TransactionParadigm;
import zalmerio.logic.transaction.data.TransactionStatus;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;
import zalmerio.logic.ui.log.data.transactions.TransactionQuery;

public abstract class TransactionHandler extends RepositoryHandler {

    protected static Object tranLock = new Object();

    /**
     * Orders transactions newest first by lastModified, using only the sign of the long difference
     * so it is never narrowed to int; e.g. 500 against 200 gives 300 and returns -1, so the one
     * with 500 sorts first, and equal times return 0.
     */
    protected static final Comparator LAST_MODIFIED_COMPARATOR = new Comparator() {

        public int compare(Object o1, Object o2) {
            Transaction tran1 = (Transaction) o1;
            Transaction tran2 = (Transaction) o2;

            long compareDate = tran1.getLastModified() - tran2.getLastModified();

            // we need reverse order
            return compareDate > 0 ? -1 : (compareDate < 0 ? 1 : 0);
        }
    };

    /**
     * The key is the paradigm id
     */
    protected HashMap tranParadigmToTransactionsMap = new HashMap();
    /**
     * All transactions by id, sub transactions included.
     */
    protected HashMap transactionsMap = new HashMap();
    /**
     * Only transactions that are not sub transactions, by id; getTransactionsCount reports its
     * size.
     */
    protected HashMap realTransactionsMap = new HashMap();

    /**
     * Flag exposed through isWriteNewTransaction and setWriteNewTransaction, default true; nothing
     * in this class reads it.
     */
    protected boolean writeNewTransaction = true;
    /**
     * When true, every key registration in addTransactionKey is printed to standard output.
     */
    protected boolean writeToConsole = false;

    public TransactionHandler(DataSessionRuntime dataSessionRuntime) {
        super(dataSessionRuntime);
    }

    public TransactionHandler(DataSessionRuntime dataSessionRuntime,
            BrainSessionConfigurationRepository sessionConfigRep) {
        super(dataSessionRuntime, sessionConfigRep);
    }

    /**
     * Empties both id maps and the key index under the instance lock; none of the abstract storage
     * methods is called.
     */
    public synchronized void clear() {
        tranParadigmToTransactionsMap.clear();
        transactionsMap.clear();
        realTransactionsMap.clear();
    }

    /**
     * Counts only non-sub transactions, so it can be less than getAllTransactions().length.
     */
    public int getTransactionsCount() {
        return realTransactionsMap.size();
    }

    /**
     * Sub transactions go only into transactionsMap; the key index is updated separately through
     * addTransactionKey.
     */
    protected void addTransaction(Transaction tran) {
        transactionsMap.put(tran.getId(), tran);

        if (!tran.isSubTransaction()) {
            // this is a real transaction (not a sub transaction)
            realTransactionsMap.put(tran.getId(), tran);
        }
    }

    /**
     * Removes from both maps; an id absent from realTransactionsMap is simply not found there.
     */
    protected void removeTransaction(String tranId) {
        transactionsMap.remove(tranId);
        realTransactionsMap.remove(tranId);
    }

    public Transaction getTransactionById(String tranId) {
        return (Transaction) transactionsMap.get(tranId);
    }

    public Transaction[] getAllTransactions() {
        Collection col = transactionsMap.values();
        return (Transaction[]) col.toArray(new Transaction[col.size()]);
    }

    public abstract void updateTransactionStatus(Transaction tran,
            String parentTransactionParadigmId, TransactionStatus status,
            boolean append);

    public abstract void updateTarnsactionLastModified(Transaction tran,
            long timeStamp);

    public abstract void updateTransaction(Transaction tran,
            String parentTransactionParadigmId);

    public abstract void createNewTransaction(Transaction tran,
            boolean commitTransaction);

    protected abstract void setTransactionState(Transaction tran, int state);

    public abstract void setTransactionApplicationName(Transaction tran,
            String applicationName);

    public abstract void cleanTransaction(Transaction tran);

    public abstract Transaction getTransactionFromRepositoryById(String id);

    public abstract Transaction[] getTransactionFromRepositoryByStatus(
            TransactionQuery query, String startApplicationName,
            HashSet parentTransactionParadigmIds, HashSet tranParadigmIds,
            boolean includeSubTransactions, long lastModified);

    public abstract Transaction[] getTransactionFromRepositoryByParadigmId(
            String tranParadigmId);

    public abstract String getParentTransactionIdByTransactionKey(
            String parentTransactionParadigmId);

    public abstract void updateTransactionState(Transaction tran, int state);

    /**
     * A root transaction is not updated; otherwise the parent's id is passed as the second
     * argument.
     */
    public synchronized void updateTransaction(Transaction tran) {
        if (tran.getParentTransaction() == null) {
            // this is a root
            return;
        }

        updateTransaction(tran, tran.getParentTransaction().getId());
    }

    /**
     * Marks the transaction used with state 2, both in storage through setTransactionState and on
     * the object itself.
     */
    public void setTransactionAsUsed(Transaction tran) {
        setTransactionState(tran, 2);
        tran.setSystemState(2);
    }

    /**
     * Passes the transaction's current system state to the two-argument delete.
     */
    public void deleteTransaction(Transaction tran) {
        deleteTransaction(tran, tran.getSystemState());

    }

    public void loadRepository() {
        // Method is inherited by child classes
    }

    /**
     * Passes a null paradigm id to the abstract lookup; what null selects is decided by the
     * implementation.
     */
    public Transaction[] getTransactionFromRepository() {
        return getTransactionFromRepositoryByParadigmId(null);
    }

    public boolean isWriteNewTransaction() {
        return writeNewTransaction;
    }

    public void setWriteNewTransaction(boolean writeNewTransaction) {
        this.writeNewTransaction = writeNewTransaction;
    }

    /**
     * Only instances with a primary key are registered, under the given parent transaction
     * paradigm; timestamps mark the start and end.
     */
    public void createNewDummyTransaction(NodeRuntimeInstance transaction,
            String parentTransactionParadigmId) {
        triggerTimeStamp("createNewDummyTransaction", true);
        String transactionKey = transaction.getKey();
        if (transactionKey != null) {
            // We have a transaction key.
            // Register the transaction under its keys
            this.addTransactionKey(parentTransactionParadigmId, transaction);
        }
        triggerTimeStamp("createNewDummyTransaction", false);

    }

    /**
     * Registers one explicit key, creating the inner map for the parent paradigm on first use with
     * capacity 111; a null key is ignored.
     */
    public void addTransactionKey(String parentTransactionParadigmId,
            String key, Transaction transaction) {
        if (key == null) {
            return;
        }

        HashMap keysMap = (HashMap) tranParadigmToTransactionsMap
                .get(parentTransactionParadigmId);
        if (keysMap == null) {
            keysMap = new HashMap(111);
            tranParadigmToTransactionsMap.put(parentTransactionParadigmId,
                    keysMap);
        }

        // We have a transaction key.
        // Add a transaction with this key
        addTransactionKey(key, transaction, keysMap);

    }

    /**
     * A key holds one transaction until a second, different instance arrives, then an ArrayList of
     * both; re-adding the same instance changes nothing in either form, e.g. T1 then T2 under k
     * gives k -> [T1, T2].
     */
    protected void addTransactionKey(String key, NodeRuntimeInstance transaction,
            HashMap keysMap) {
        if (writeToConsole) {
            System.out.println("adding key " + key + " for transaction "
                    + transaction);
        }
        Object obj = keysMap.get(key);
        if (obj == null) {
            keysMap.put(key, transaction);
        } else if (obj instanceof Transaction) {
            if (obj != transaction) {
                // adding 2 transactions with the same key
                ArrayList list = new ArrayList();
                list.add(obj);
                list.add(transaction);
                keysMap.put(key, list);
            }
        } else {
            // already have a list
            List transactions = (List) obj;
            if (!transactions.contains(transaction)) {
                transactions.add(transaction);
            }
        }

    }

    /**
     * Adds every key from getKeys, gated on the primary key; a null keys array returns after the
     * inner map has already been created.
     */
    public void addTransactionKey(String parentTransactionParadigmId,
            NodeRuntimeInstance transaction) {
        if (transaction.getKey() == null) {
            return;
        }

        HashMap keysMap = (HashMap) tranParadigmToTransactionsMap
                .get(parentTransactionParadigmId);
        if (keysMap == null) {
            keysMap = new HashMap(111);
            tranParadigmToTransactionsMap.put(parentTransactionParadigmId,
                    keysMap);
        }

        String[] keys = transaction.getKeys();
        if (keys == null) {
            return;
        }
        // Add each key
        for (int i = 0; i < keys.length; i++) {
            addTransactionKey(keys[i], transaction, keysMap);
        }
    }

    /**
     * Returns the single transaction for the key, or the earliest registered when several share
     * it; an unknown paradigm or key gives null.
     */
    public Transaction getTransactionByKey(String key,
            String parentTransactionParadigmId) {
        HashMap keysMap = (HashMap) tranParadigmToTransactionsMap
                .get(parentTransactionParadigmId);
        if (keysMap == null) {
            return null;
        }

        Object obj = keysMap.get(key);
        if (obj == null) {
            return null;
        }

        if (obj instanceof Transaction) {
            // single instance - no need to check the ids
            return (Transaction) obj;
        }

        List transactions = (List) obj;
        return transactions.size() > 0 ? (Transaction) transactions.get(0)
                : null;
    }

    /**
     * A single stored value is removed without comparing it to origTransaction; a list loses
     * origTransaction and the key is dropped once the list is empty.
     */
    public void removeDummyTransaction(String key,
            String parentTransactionParadigmId,
            NodeRuntimeInstance origTransaction) {
        HashMap keysMap = (HashMap) tranParadigmToTransactionsMap
                .get(parentTransactionParadigmId);

        if (keysMap == null) {
            return;
        }

        Object obj = keysMap.get(key);

        if (obj == null) {
            return;
        }

        if (obj instanceof Transaction) {
            keysMap.remove(key);
        } else {
            List transactionList = (List) obj;
            transactionList.remove(origTransaction);
            if (transactionList.size() == 0) {
                keysMap.remove(key);
            }
        }
    }

    /**
     * The index paradigm is that of the parent transaction, so the dummy must have a parent with a
     * paradigm; a null key registers nothing.
     */
    public void setDummyTransactionKey(DummyTransaction tran) {
        triggerTimeStamp("setDummyTransactionKey", true);

        String transactionKey = tran.getKey();
        if (transactionKey == null) {
            return;
        }

        addTransactionKey(tran.getParentTransaction().getTransactionParadigm()
                .getId(), tran);

        triggerTimeStamp("setDummyTransactionKey", false);

    }

    /**
     * Resolves the parent's transaction paradigm id and delegates, so the transaction must have a
     * parent.
     */
    public synchronized void deleteDummyTransaction(Transaction tran,
            BrainSessionDataRepository dataRepository) {
        // remove all outgoing edges and dummies
        deleteDummyTransaction(tran, tran.getParentTransaction()
                .getTransactionParadigmID(), dataRepository);

    }

    /**
     * Order matters here: dummies reachable through outgoing start edges go first, then this
     * transaction's keys leave the parent paradigm's index, and last the storage hook runs with
     * the paradigm id, parent paradigm id and primary key. Edges other than start edges are
     * skipped at this level.
     */
    public synchronized void deleteDummyTransaction(Transaction tran,
            String parentTransactionParadigmId,
            BrainSessionDataRepository dataRepository) {
        // remove all outgoing edges and dummies
        List edges = dataRepository.outgoingEdgesOf(tran);
        if (edges != null) {
            for (int i = 0; i < edges.size(); i++) {
                NodeLogicEdge nodeEdge = (NodeLogicEdge) edges.get(i);
                if (nodeEdge instanceof StartLogicEdge) {
                    StartLogicEdge edge = (StartLogicEdge) nodeEdge;
                    deleteDummyNodeForStartEdge(edge, dataRepository);
                }
            }
        }

        // Remove the tran keys
        String[] keys = tran.getKeys();
        if (keys != null) {
            for (int i = 0; i < keys.length; i++) {
                removeDummyTransaction(keys[i], parentTransactionParadigmId,
                        tran);
            }
        }
        deleteDummyTransaction(tran.getParadigm().getId(),
                parentTransactionParadigmId, tran.getKey());
    }

    /**
     * Follows the target node's inner edges depth first, so dummies further along are removed
     * before the node itself. The node is then deleted only when it is a dummy, either as a
     * transaction, which recurses through its own start edges, or as a routine through the routine
     * handler.
     */
    public void deleteDummyNodeForStartEdge(StartLogicEdge startEdge,
            BrainSessionDataRepository dataRepository) {
        NodeRuntimeInstance node = startEdge.getTargetNode();
        List edges = dataRepository.outgoingEdgesOf(node);
        if (edges != null) {
            for (int i = 0; i < edges.size(); i++) {
                NodeLogicEdge nodeEdge = (NodeLogicEdge) edges.get(i);
                if (nodeEdge instanceof InnerLogicEdge) {
                    InnerLogicEdge edge = (InnerLogicEdge) nodeEdge;
                    deleteDummyNodeForInnerEdge(edge, dataRepository);
                }
            }
        }
        // The node type is matched by exact string and nodes of other types are left alone; a
        // dummy Routine node must be a DummyRoutine for the cast.
        if (node.getNodeType().equals("Transaction")) {
            if (node.isDummy()) {
                deleteDummyTransaction((Transaction) node, dataRepository);
            }
        } else if (node.getNodeType().equals("Routine")) {
            if (node.isDummy()) {
                dataRepository.getRoutineHandler().deleteDummyRoutine(
                        (DummyRoutine) node);
            }
        }
    }

    /**
     * Same walk as for a start edge but entered from an inner edge; no visited set is kept, so the
     * inner edges reached are expected to form no cycle.
     */
    public void deleteDummyNodeForInnerEdge(InnerLogicEdge innerEdge,
            BrainSessionDataRepository dataRepository) {
        NodeRuntimeInstance node = innerEdge.getTargetNode();
        List edges = dataRepository.outgoingEdgesOf(node);
        if (edges != null) {
            for (int i = 0; i < edges.size(); i++) {
                NodeLogicEdge nodeEdge = (NodeLogicEdge) edges.get(i);
                if (nodeEdge instanceof InnerLogicEdge) {
                    InnerLogicEdge edge = (InnerLogicEdge) nodeEdge;
                    deleteDummyNodeForInnerEdge(edge, dataRepository);
                }
            }
        }
        if (node.getNodeType().equals("Transaction")) {
            if (node.isDummy()) {
                deleteDummyTransaction((Transaction) node, dataRepository);
            }
        } else if (node.getNodeType().equals("Routine")) {
            if (node.isDummy()) {
                dataRepository.getRoutineHandler().deleteDummyRoutine(
                        (DummyRoutine) node);
            }
        }
    }

    /**
     * In this class the hook only records start and end timestamps.
     */
    public void deleteDummyTransaction(String paradigmId,
            String parentTransactionParadigmId, String key) {
        triggerTimeStamp("deleteDummyTransaction", true);
        // This method is inherited by child classes
        triggerTimeStamp("deleteDummyTransaction", false);
    }

    /**
     * Persists state 4 and records the transaction in its parent's unused list when a parent
     * exists.
     */
    public synchronized void setUnusedTransaction(Transaction tran) {
        updateTransactionState(tran, 4);
        if (tran.getParentTransaction() != null) {
            tran.getParentTransaction().addUnusedTransaction(tran);
        }
    }

    /**
     * Persists the given state and drops the id from both id maps, then removes a sub
     * transaction's keys from the parent paradigm's index. If the parent, its paradigm or the keys
     * are missing, the keys stay indexed, and keys of transactions that are not sub transactions
     * are not touched here.
     */
    public synchronized void deleteTransaction(Transaction tran,
            int transactionState) {
        setTransactionState(tran, transactionState);

        // Update the id to transactions map
        removeTransaction(tran.getId());

        // Remove the tran keys
        String[] keys = tran.getKeys();

        if (tran.isSubTransaction()) {
            Transaction parentTransaction = tran.getParentTransaction();
            if (parentTransaction != null) {
                TransactionParadigm parentTransactionParadigm = parentTransaction
                        .getTransactionParadigm();
                if (parentTransactionParadigm != null && keys != null) {
                    // Remove the tran keys
                    for (int i = 0; i < keys.length; i++) {
                        removeDummyTransaction(keys[i],
                                parentTransactionParadigm.getId(), tran);
                    }
                }
            }
        }
    }

    /**
     * Sorts a copy of every transaction, sub transactions included, newest first and keeps the
     * first numberOfTransactions. With 5 transactions a count of 3 returns the three newest, 5 or
     * more returns all five, 0 returns an empty array, and a negative count fails at the array
     * allocation.
     */
    public Transaction[] getLastModifiedTransactions(int numberOfTransactions) {       
        Collection col = transactionsMap.values();

        Transaction[] trans = (Transaction[]) col.toArray(new Transaction[col.size()]);

        Arrays.sort(trans, LAST_MODIFIED_COMPARATOR);

        if (numberOfTransactions >= trans.length) {
            return trans;
        }

        Transaction[] result = new Transaction[numberOfTransactions];
        System.arraycopy(trans, 0, result, 0, numberOfTransactions);

        return result;
    }

}
