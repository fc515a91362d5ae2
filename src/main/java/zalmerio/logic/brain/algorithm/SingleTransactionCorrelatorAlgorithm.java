/*
 * Correlates an incoming routine into a transaction, then climbs the paradigm hierarchy and
 * correlates that transaction into parent transactions. updateTransaction(Routine) resolves the
 * routine's paradigm and its transaction paradigm through the session repository and computes a
 * routine key. It then either joins the transaction of an existing dummy routine with that key, or
 * creates a new transaction and registers the key. The protected updateTransaction(Transaction,
 * Routine) repeats the same find-or-create step for every parent transaction paradigm, recursing
 * upward. Lookups are scoped by paradigm id, or by one shared scope when keyForAll is set.
 */
package zalmerio.logic.brain.algorithm;

import java.util.HashSet;
import java.util.Iterator;

import zalmerio.logic.brain.BrainSessionDataRepository;
import zalmerio.logic.brain.CleanerManager;
import zalmerio.logic.brain.computation.KeysComputationUnit;
import zalmerio.logic.brain.computation.RoutineHelperComputationUnit;
import zalmerio.logic.brain.computation.TransactionHelperComputationUnit;
import zalmerio.logic.routine.data.Routine;
import zalmerio.logic.routine.data.RoutineParadigm;
import zalmerio.logic.transaction.data.Transaction;
import zalmerio.logic.transaction.data.TransactionParadigm;

public class SingleTransactionCorrelatorAlgorithm extends SimpleTransactionCorrelatorAlgorithm
{

   /**
    * When true, both routine and transaction dummy lookups ignore the paradigm, so equal keys from
    * different paradigms correlate together; defaults to false.
    */
   protected boolean keyForAll = false;

   public SingleTransactionCorrelatorAlgorithm(BrainSessionDataRepository brainDataSesRepository, CleanerManager cleaner)
   {
      super(brainDataSesRepository, cleaner);
   }

   public SingleTransactionCorrelatorAlgorithm(BrainSessionDataRepository dataRepository, CleanerManager cleaner, KeysComputationUnit keysUnit, RoutineHelperComputationUnit routineUnit, TransactionHelperComputationUnit tranUnit)
   {
      super(dataRepository, cleaner, keysUnit, routineUnit, tranUnit);
   }

   /**
    * Returns the topmost transaction reached by the upward climb, not necessarily the one the
    * routine was placed in. Returns null when a paradigm cannot be resolved, when the transaction
    * paradigm is not a vertex of the repository graph, or when no routine key is computed.
    */
   @Override
   public Transaction updateTransaction(Routine routine)
   {
      RoutineParadigm routineParadigm = routine.getRoutineParadigm();
      if (routineParadigm == null)
         return null;
      // Swaps the routine's own paradigm object for the session repository's instance, and the
      // transaction paradigm id is read from that instance.
      routineParadigm = getRoutineParadigmFromSessionRepository(routineParadigm);
      if (routineParadigm == null)
         return null;
      String transactionParadigmID = routineParadigm.getTransactionParadigmId();

      TransactionParadigm transactionParadigm = getTransactionParadigmFromSessionRepository(transactionParadigmID);

      if (transactionParadigm == null)
         return null;
      if (!dataRepository.containsVertex(transactionParadigm))
         return null;

      Transaction transaction = null;
      String routineKey = routineUnit.getRoutineApplicationName(transactionParadigm, routine);
      if (routineKey != null)
      {

         routine.setKey(routineKey);
         // a single shared dummy id "0" is used when one key covers all paradigms
         Routine oldRoutine = routineUnit.getDummyRoutine(routineKey, isKeyForAll() ? "0" : transactionParadigm.getId());
         // A dummy for this key means an earlier routine with the same key already owns a
         // transaction, so the new routine joins it instead of starting another.
         if (oldRoutine != null)
         {
            transaction = addDuplicateRoutineToTransaction(oldRoutine, routine);
         }
         else
         {
            transaction = tranUnit.createNewTransaction(transactionParadigm, routine);
            tranUnit.createDummiesAndInsertNode(transaction, transactionParadigm, routine, routineParadigm);
            dataRepository.getRoutineHandler().updateRoutine(routine);
            // The key is registered under the transaction paradigm id, which is the same id used
            // as the lookup scope above when keyForAll is false.
            dataRepository.getRoutineHandler().addRoutineKey(routine.getRoutineParadigm().getTransactionParadigmId(), routine);
         }
         if (transaction != null)
         {
            dataRepository.getTransactionHandler().updateTarnsactionLastModified(transaction, System.currentTimeMillis());

            routineUnit.updateRoutineApplicationName(transactionParadigm, transaction, routine);
            // Rebinds transaction to the result of the upward climb; that result is what gets
            // printed and returned.
            transaction = updateTransaction(transaction, routine);
            if (writeToConsole)
            {
               System.out.println(new StringBuilder("Outging edges of ").append(transaction).append(" after routine: ").append(routine).append(": ").append(dataRepository.outgoingEdgesOf(transaction)).toString());
            }
            return transaction;
         }
      }
      return null;
   }

   /**
    * Links the new routine to the existing routine's parent transaction and marks it unused. No
    * transaction is created, so the existing one is returned.
    */
   @Override
   protected Transaction addDuplicateRoutineToTransaction(Routine oldRoutine, Routine routine)
   {
      Transaction transaction = oldRoutine.getParentTransaction();
      routine.setParentTransaction(transaction);
      dataRepository.getRoutineHandler().setUnusedRoutine(routine);
      dataRepository.getRoutineHandler().updateRoutine(routine);
      return transaction;
   }

   public boolean isKeyForAll()
   {
      return keyForAll;
   }

   public void setKeyForAll(boolean keyForAll)
   {
      this.keyForAll = keyForAll;
   }


   /**
    * Recursive step that places tran into a transaction of each parent paradigm and then climbs
    * from that parent. Returns tran itself when its paradigm cannot be resolved or has no parents.
    * Otherwise it returns the result of the last parent visited, which is null if every parent
    * paradigm was skipped.
    */
   protected Transaction updateTransaction(Transaction tran, Routine routine)
   {
      TransactionParadigm tranParadigm = tran.getTransactionParadigm();
      if (tranParadigm == null)
         return tran; // TODO Exception
      tranParadigm = getTransactionParadigmFromSessionRepository(tranParadigm);
      if (tranParadigm == null)
         return tran; // TODO Exception
      HashSet parentTransactions = tranParadigm.getParentTransactions();
      if (parentTransactions == null || parentTransactions.size() == 0)
         return tran;

      Iterator it = parentTransactions.iterator();
      String parentTransactionParadigmId = null;

      tranUnit.updateTransactionModel(tran, true);
      Transaction parentTransaction = null;
      while (it.hasNext())
      {
         parentTransactionParadigmId = (String) it.next();
         TransactionParadigm parentTransactionParadigm = getTransactionParadigmFromSessionRepository(parentTransactionParadigmId);
         if (parentTransactionParadigm == null)
            continue;
         if (!dataRepository.containsVertex(parentTransactionParadigm))
            continue;

         // The key depends only on tran and its own paradigm, not on the parent paradigm being
         // visited.
         String tranKey = keysUnit.getKeyForTransaction(tran, tranParadigm);

         if (tranKey != null)
         {
            tran.setKey(tranKey);
         }

         // Scope is the parent paradigm id, or "0" under keyForAll, mirroring the routine lookup.
         Transaction oldTran = tranUnit.getDummyTransaction(tranKey, isKeyForAll() ? "0" : parentTransactionParadigmId);

         if (oldTran != null) // add to
         {
            parentTransaction = addDuplicateTransactionToParentTransaction(oldTran, tran, parentTransactionParadigmId);
         }
         else
         // create new parent Transaction
         {
            parentTransaction = tranUnit.createNewTransaction(parentTransactionParadigm, tran);
            tranUnit.createDummiesAndInsertNode(parentTransaction, parentTransactionParadigm, tran, tranParadigm);
            dataRepository.getTransactionHandler().updateTransaction(tran);

            dataRepository.getTransactionHandler().addTransactionKey(parentTransactionParadigmId, tran);
         }
         if (parentTransaction != null)
         {
            dataRepository.getTransactionHandler().updateTarnsactionLastModified(parentTransaction, System.currentTimeMillis());
            // Recursing lets the new or joined parent climb to its own parents; the recursion
            // stops at a paradigm with no parent set.
            parentTransaction = updateTransaction(parentTransaction, routine);
         }
      }
      return parentTransaction;
   }
}
