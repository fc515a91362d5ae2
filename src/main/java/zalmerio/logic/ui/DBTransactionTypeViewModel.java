/*
 * Binds the generic transaction view model to database storage. initBasic creates database
 * handlers for routines, edges, alerts and transactions, and stores each one both in a typed field
 * here and in the matching inherited field. Superclass code and these methods therefore work on
 * the same instances. The transaction handler's implementation is chosen from the configured
 * account's database type. Nearly every public method is a one-line delegation to dbhandler or
 * dbrhandler. A static comparator orders transactions, or id strings, by numeric id.
 */
package zalmerio.logic.ui;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import zalmerio.eye.media.db.DBAccount;
import zalmerio.logic.ConfigMgr;
import zalmerio.logic.atomic.data.AtomicDataRepository;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.brain.repository.RepositoryHandlerFactory;
import zalmerio.logic.edge.NodeLogicEdge;
import zalmerio.logic.routine.data.Routine;
import zalmerio.logic.transaction.data.Transaction;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;
import zalmerio.logic.ui.data.DbAlertsHandler;
import zalmerio.logic.ui.data.DbEdgeHandler;
import zalmerio.logic.ui.data.DbRoutineHandler;
import zalmerio.logic.ui.data.DbTransactionHandler;
import zalmerio.logic.ui.log.data.transactions.TransactionQuery;

public class DBTransactionTypeViewModel extends TransactionTypeViewModel {
    /**
     * Set in initBasic and left null when the repository has no matching account.
     */
    protected DBAccount account;
    protected DbTransactionHandler dbhandler = null;
    protected DbRoutineHandler dbrhandler = null;
    protected DbEdgeHandler dbehandler = null;
    protected DbAlertsHandler dbalertHandler;

    public DBTransactionTypeViewModel(DataSessionRuntime dataSession) {
        super(dataSession);
        initBasic();
    }

    /**
     * Runs from the constructor right after super, so it reads the inherited dataSession already
     * set by the superclass.
     */
    protected void initBasic() {
        dbrhandler = new DbRoutineHandler(dataSession);
        rhandler = dbrhandler;
        dbehandler = new DbEdgeHandler(dataSession);
        ehandler = dbehandler;
        dbalertHandler = new DbAlertsHandler(dataSession);
        alertHandler = dbalertHandler;
        atomicRep = AtomicDataRepository.getRepository(dataSession, true);
        atomicRep.setConfManager(ConfigMgr.getInstance().getAtomicConfigManager());

        // A non-null session whose id is not "0" uses the data account. A null session, or session
        // "0", uses the online data account.
        account =
                dataSession != null && !dataSession.getId().equals("0") ? BrainConfigurationRepository.getRepository().getDbDataAccount() :
                    BrainConfigurationRepository.getRepository().getDbOnlioneDataAccount();
        if(account!=null){
          // The driver type is used as given unless it is null, "datasource" or "other"
          // (case-insensitive). In those cases the account's database type picks the handler
          // instead.
          String type = account.getDriverType();
          if (type == null || type.equalsIgnoreCase("datasource") || type.equalsIgnoreCase("other"))
            type =  account.getDatabaseType();
          dbhandler = RepositoryHandlerFactory.createDbTransactionHandler(dataSession, type);
        } else {
          // With no account, a plain DbTransactionHandler is used rather than a factory-made one.
          dbhandler = new DbTransactionHandler(dataSession);
        }
        // Kept last because dbhandler is only decided by the branch above, and the inherited
        // handler must point to the same object.
        handler = dbhandler;

    }

    public Map getOnlineCountForTransaction(String[] paradigmIds) {
        return dbhandler.getCountForTransaction(paradigmIds);
    }

    public Map getOnlineCountForTransaction(String[] paradigmIds, long start, long end) {
        return dbhandler.getCountForTransaction(paradigmIds, start, end);
    }

    public List getDataMessageForRoutines(Routine[] rarr) {
        return dbrhandler.getRoutineMessageFromDb(rarr);
    }

    public Transaction[] loadStatusForTransactions(Transaction[] trarr) {
        return dbhandler.loadStatusForTransactions(trarr);
    }

    public Transaction[] getTransactionFromRepositoryByStatus(TransactionQuery tranQuery, HashSet sysState, long timeCreated) {
        return dbhandler.getTransactionFromRepositoryByStatus(tranQuery, sysState, timeCreated);
    }

    public Transaction[] getOfflineTransactionFromRepositoryByParadigmId(String paradigmid) {
        return dbhandler.getOfflineTransactionFromDbByParadigmId(paradigmid);
    }

    public Routine[] getRoutines(Transaction transaction, HashMap routinesMap) {
        return dbrhandler.getAllRoutineFromDbForTransactoin(transaction, routinesMap);
    }

    public Routine[] getAllRoutines(Transaction transaction, HashMap routinesMap) {
        // Expands the transaction using the instance's transactionsMap, not a parameter, then
        // loads routines for the whole set in one query.
        Transaction[] transactions = getAllTransactions(transaction,transactionsMap);
        return dbrhandler.getAllRoutineFromDbForTransactions(transactions,routinesMap);
    }

    public Routine[] getAllRoutines(Transaction[] transactions, HashMap routinesMap) {
        return dbrhandler.getAllRoutineFromDbForTransactions(transactions,routinesMap);
    }

    public NodeLogicEdge[] getEdges(Transaction transaction, HashMap routinesMap, HashMap transMap) {
        return dbehandler.getAllEdgesFromDbForTransaction(transaction, routinesMap, transMap);
    }

    public Transaction[] getTransactions(Transaction transaction, HashMap transactionsMap) {
        return dbhandler.getAllTransactionsFromDbForParentTransaction(transaction, transactionsMap);
    }

    protected Map countTransactionStatusForParadigms(String[] tprdgid, String stausDimId, int valuesId) {
        return dbhandler.countTransactionStatusForParadigms(tprdgid, stausDimId, valuesId);
    }

    protected Map countTransactionStatusForParadigms(String[] tprdgid, String[] stausDimIds, int[] valuesIds, long startTime,
            long endTime) {
        return dbhandler.countTransactionStatusForParadigms(tprdgid, stausDimIds, valuesIds, startTime, endTime);
    }

    public Routine[] getRealRoutines(Transaction tran, String routineId) {
        if (tran == null)
            return new Routine[0];
        // A blank or whitespace-only id is turned into null, so it means no routine filter rather
        // than a search for an empty id.
        if (routineId != null && routineId.trim().length() == 0)
            routineId = null;
        return dbrhandler.getRoutineFromDbForTransaction(tran, routineId);
    }
    public Routine[] getAllRealRoutines(Transaction tran, String routineId) {
      if (tran == null)
          return new Routine[0];
      if (routineId != null && routineId.trim().length() == 0)
          routineId = null;
      // Without a filter, routines are fetched for every transaction the given one expands to when
      // there is more than one. Zero or one match falls back to the single transaction.
      if(routineId == null){
          Transaction[] allTrans = getAllTransactions(tran, transactionsMap);
          if (allTrans != null && allTrans.length > 1)
             return dbrhandler.getRoutineFromDbForTransactions(allTrans);
          else
             return dbrhandler.getRoutineFromDbForTransaction(tran);

      } else {
    	  return dbrhandler.getRoutineFromDbForTransaction(tran, routineId);
      }
  }

    public String getLastTransactionId(TransactionQuery tranQuery) {
        return dbhandler.getLastTransactionId(tranQuery);
    }

    public int getTransactionsCountByParadigmId(String paradigmid, String transId, boolean toEnd) {
        return dbhandler.getTransactionsCountFromDbByParadigmId(paradigmid, transId, toEnd);
    }

    public int getTransactionsCount(TransactionQuery tranQuery, boolean toEnd) {
        return dbhandler.getTransactionsCountFromDb(tranQuery, toEnd);
    }

    public HashSet getStatusValuesForDimension(int dimensionId) {
        return dbhandler.getStatusValuesForDimension(dimensionId);
    }

    public DBAccount getAccount() {
        return account;
    }

    /**
     * Returns nothing; any results reach the caller only through the four maps handed to the
     * handler.
     */
    public void getStautForTransactions(String transactionParadigmId, long minTime, Map topologyStat, Map flowStat, Map timeStat,
            Map dataStat) {
        dbhandler.loadStatusForTransaction(transactionParadigmId, minTime, topologyStat, flowStat, timeStat, dataStat);
    }

    protected Transaction[] getNextPrevTransactionFromRepository(TransactionQuery tranQuery, int offset, int numRows,
            boolean forward) {
        return dbhandler.getNextPrevTransactionFromDb(tranQuery, offset, numRows, forward);
    }

    /**
     * Ids are compared as parsed ints, so "9" sorts before "10", unlike string order. The
     * Transaction cast is applied to both arguments whenever either one is a Transaction.
     */
    static public final Comparator transIdComparator = new Comparator() {

        public int compare(Object obj1, Object obj2) {
            // A null first argument returns 1 and a null second returns -1, placing nulls after
            // all non-null values. Two nulls return 1.
            if (obj1 == null)
                return 1;
            if (obj2 == null)
                return -1;
            int id1 = 0;
            int id2 = 0;
            if (obj1 instanceof Transaction || obj2 instanceof Transaction) {
                Transaction t1 = (Transaction) obj1;
                Transaction t2 = (Transaction) obj2;
                id1 = Integer.parseInt(t1.getId());
                id2 = Integer.parseInt(t2.getId());
            } else {
                id1 = Integer.parseInt((String) obj1);
                id2 = Integer.parseInt((String) obj2);
            }

            if (id1 < id2)
                return -1;
            else if (id1 == id2)
                return 0;
            return 1;
        }
    };

    /**
     * Returns the single shared static instance, so every caller gets the same comparator object.
     */
    public Comparator getTransactionIdComparator() {
        return transIdComparator;
    }
}
