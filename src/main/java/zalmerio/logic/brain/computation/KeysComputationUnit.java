/*
 * Builds correlation keys for routines and transactions from the functions on a paradigm's
 * outgoing and incoming edges. Each edge function extracts data from the source side (outgoing) or
 * target side (incoming) of a data model. The value becomes paradigmId_edgeId_value, lowercased
 * unless caseSensitive is set. Outgoing parts are grouped as out[...] and incoming parts as
 * in[...], joined by a comma. The boolean builders append to a shared buffer and return false to
 * abort the whole key, while the String wrappers give them a fresh buffer. Separate builders
 * produce paradigmId;transactionId dummy keys.
 */
package zalmerio.logic.brain.computation;

import java.util.ArrayList;

import zalmerio.logic.brain.BrainSessionConfigurationRepository;
import zalmerio.logic.common.DataModel;
import zalmerio.logic.common.NodeModelParadigm;
import zalmerio.logic.common.NodeRuntimeInstance;
import zalmerio.logic.functions.Function;
import zalmerio.logic.functions.NodeFunctionEdge;
import zalmerio.logic.routine.data.NodeKeyHandler;
import zalmerio.logic.transaction.data.Transaction;
import zalmerio.logic.transaction.data.TransactionParadigm;
import zalmerio.logic.transaction.model.TransactionDataModel;

public class KeysComputationUnit
{
   protected NodeKeyHandler keyHandler;

   /**
    * False by default, so extracted values are lowercased and keys differing only in case match.
    */
   protected boolean caseSensitive = false;

   public KeysComputationUnit()
   {

   }

   public String getKeyForRoutine(NodeRuntimeInstance node, NodeModelParadigm paradigm)
   {
      return getKeyForRoutine(node, paradigm, null);
   }

   public String getKeyForRoutine(NodeRuntimeInstance node, NodeModelParadigm paradigm, BrainSessionConfigurationRepository sessionConfigRep)
   {
      return getKeyForRoutine(paradigm, node.getDataModel(), sessionConfigRep);
   }

   /**
    * The out section is built first, then the in section. Returns null if either builder aborts or
    * neither edge set yields a value; with data on both sides it gives, e.g.,
    * "out[P1_7_abc],in[P1_9_xyz]".
    */
   public String getKeyForRoutine(NodeModelParadigm paradigm, DataModel data, BrainSessionConfigurationRepository sessionConfigRep)
   {
      StringBuffer buffer = new StringBuffer();

      boolean suc = getKeyForOutRoutine(buffer, paradigm, data, sessionConfigRep);
      if (suc)
         suc = getKeyForInRoutine(buffer, paradigm, data, sessionConfigRep);
      return suc && buffer.length() > 0 ? buffer.toString() : null;
   }

   /**
    * Ignores the builder's result; because the buffer is filled only after every edge succeeds, an
    * abort and an empty out section both return null.
    */
   public String getKeyForOutRoutine(NodeModelParadigm paradigm, DataModel data, BrainSessionConfigurationRepository sessionConfigRep)
   {
      StringBuffer buffer = new StringBuffer();
      getKeyForOutRoutine(buffer, paradigm, data, sessionConfigRep);
      return buffer.length() > 0 ? buffer.toString() : null;
   }

   /**
    * Returns false, with the buffer untouched, as soon as one edge has no function or its function
    * yields no data. Edges whose value is too short are skipped, and true is returned whether or
    * not anything was appended.
    */
   public boolean getKeyForOutRoutine(StringBuffer buffer, NodeModelParadigm paradigm, DataModel data, BrainSessionConfigurationRepository sessionConfigRep)
   {
      NodeFunctionEdge[] functions = paradigm.getOutgoingRoutineFunctionEdge();
      ArrayList outKeys = new ArrayList();
      if (functions.length > 0)
      {
         for (int i = 0; i < functions.length; i++)
         {
            NodeFunctionEdge edge = functions[i];
            String key = getKeyForSource(edge, data, paradigm.getId());
            if (key == null)
               return false;
            if (key.length() > 0)
               outKeys.add(key);
         }
         String[] keysStr = (String[]) outKeys.toArray(new String[outKeys.size()]);
         if (keysStr != null && keysStr.length > 0)
         {
            if (buffer.length() > 0)
               buffer.append(",");
            buffer.append("out[");
            for (int i = 0; i < keysStr.length; i++)
            {
               if (i > 0)
                  buffer.append(",");
               buffer.append(keysStr[i]);
            }
            buffer.append("]");
            return true;
         }
      }
      return true;
   }

   /**
    * Like the out wrapper, an abort and an empty in section both come back as null.
    */
   public String getKeyForInRoutine(NodeModelParadigm paradigm, DataModel data, BrainSessionConfigurationRepository sessionConfigRep)
   {
      StringBuffer buffer = new StringBuffer();
      getKeyForInRoutine(buffer, paradigm, data, sessionConfigRep);
      return buffer.length() > 0 ? buffer.toString() : null;
   }

   public boolean getKeyForInRoutine(StringBuffer buffer, NodeModelParadigm paradigm, DataModel data, BrainSessionConfigurationRepository sessionConfigRep)
   {
      NodeFunctionEdge[] functions = paradigm.getIncomingRoutineFunctionEdge();
      ArrayList inKeys = new ArrayList();
      if (functions.length > 0)
      {

         for (int i = 0; i < functions.length; i++)
         {
            NodeFunctionEdge edge = functions[i];
            String key = getKeyForTarget(edge, data, paradigm.getId());
            if (key == null)
               return false;
            if (key.length() > 0)
               inKeys.add(key);
         }
         String[] keysStr = (String[]) inKeys.toArray(new String[inKeys.size()]);
         if (keysStr != null && keysStr.length > 0)
         {
            // Separates the in section from an out section already written to the same buffer.
            if (buffer.length() > 0)
               buffer.append(",");
            buffer.append("in[");
            for (int i = 0; i < keysStr.length; i++)
            {
               if (i > 0)
                  buffer.append(",");
               buffer.append(keysStr[i]);
            }
            buffer.append("]");
            return true;
         }
      }
      return true;
   }

   /**
    * Returns null, which aborts the caller's key, when the edge has no function or the function
    * extracts nothing. Returns an empty string, meaning skip this edge, when the extracted key is
    * null or at most 2 characters. Example: paradigm "P1", edge 7 and extracted "ABC" give
    * "P1_7_abc", while extracted "AB" gives "".
    */
   public String getKeyForSource(NodeFunctionEdge edge, DataModel data, String nodeModelParadigmId)
   {
      Function func = edge.getFunction();
      if (func == null)
         return null;
      DataModel result = func.getDataFromSource(data);
      if (result == null)
         return null;
      String key = result.createKey();
      if (key == null || key.length() <= 2)
         return "";
      else
         return new StringBuilder().append(nodeModelParadigmId).append("_").append(edge.getId()).append("_").append(isCaseSensitive() ? key : key.toLowerCase()).toString();
   }

   /**
    * Same as getKeyForSource, but the function reads the target side of the data model.
    */
   public String getKeyForTarget(NodeFunctionEdge edge, DataModel data, String nodeModelParadigmId)
   {
      Function func = edge.getFunction();
      if (func == null)
         return null;
      DataModel result = func.getDataFromTarget(data);
      if (result == null)
         return null;
      String key = result.createKey();
      if (key == null || key.length() <= 2)
         return "";
      else
         return new StringBuilder().append(nodeModelParadigmId).append("_").append(edge.getId()).append("_").append(isCaseSensitive() ? key : key.toLowerCase()).toString();
   }

   public String createKeyDefaultDummyKey(NodeRuntimeInstance routine)
   {
      return createKeyDefaultDummyKey(routine.getParadigm(), routine.getParentTransaction());
   }

   /**
    * Joins the paradigm id and the transaction id with ';', e.g. "RP1;T5"; returns null if either
    * is missing.
    */
   public String createKeyDefaultDummyKey(NodeModelParadigm paradigm, Transaction tran)
   {
      if (paradigm == null || tran == null)
         return null;
      return new StringBuilder().append(paradigm.getId()).append(";").append(tran.getId()).toString();
   }

   /**
    * The key comes from the transaction's own data model, but the paradigm is the one the caller
    * passes in, not read from the transaction.
    */
   public String getKeyForTransaction(Transaction transaction, TransactionParadigm transactionParadigm)
   {
      return getKeyForTransaction(transactionParadigm, transaction.getTransactionModel().getDataModel());
   }

   /**
    * Returns null only if the out builder aborts or nothing was appended, since the in builder for
    * transactions never aborts.
    */
   public String getKeyForTransaction(TransactionParadigm transactionParadigm, TransactionDataModel data)
   {
      StringBuffer buffer = new StringBuffer();

      boolean suc = getKeyForOutTransaction(buffer, transactionParadigm, data);
      if (suc)
         suc = getKeyForInTransaction(buffer, transactionParadigm, data);
      return suc && buffer.length() > 0 ? buffer.toString() : null;
   }

   public String getKeyForOutTransaction(TransactionParadigm transactionParadigm, TransactionDataModel data)
   {
      StringBuffer buffer = new StringBuffer();
      getKeyForOutTransaction(buffer, transactionParadigm, data);
      return buffer.length() > 0 ? buffer.toString() : null;
   }

   /**
    * Mirrors the routine out builder over transaction data: a null edge key aborts with false.
    */
   public boolean getKeyForOutTransaction(StringBuffer buffer, TransactionParadigm transactionParadigm, TransactionDataModel data)
   {
      NodeFunctionEdge[] functions = transactionParadigm.getOutgoingRoutineFunctionEdge();
      ArrayList outKeys = new ArrayList();
      if (functions.length > 0)
      {
         for (int i = 0; i < functions.length; i++)
         {
            NodeFunctionEdge edge = functions[i];
            String key = getKeyForSource(edge, data, transactionParadigm.getId());
            if (key == null)
               return false;
            if (key.length() > 0)
               outKeys.add(key);
         }
         String[] keysStr = (String[]) outKeys.toArray(new String[outKeys.size()]);
         if (keysStr != null && keysStr.length > 0)
         {
            if (buffer.length() > 0)
               buffer.append(",");
            buffer.append("out[");
            for (int i = 0; i < keysStr.length; i++)
            {
               if (i > 0)
                  buffer.append(",");
               buffer.append(keysStr[i]);
            }
            buffer.append("]");
            return true;
         }
      }
      return true;
   }

   public String getKeyForInTransaction(TransactionParadigm transactionParadigm, TransactionDataModel data)
   {
      StringBuffer buffer = new StringBuffer();
      getKeyForInTransaction(buffer, transactionParadigm, data);
      return buffer.length() > 0 ? buffer.toString() : null;
   }

   public boolean getKeyForInTransaction(StringBuffer buffer, TransactionParadigm transactionParadigm, TransactionDataModel data)
   {
      NodeFunctionEdge[] functions = transactionParadigm.getIncomingRoutineFunctionEdge();
      ArrayList inKeys = new ArrayList();
      if (functions.length > 0)
      {
         for (int i = 0; i < functions.length; i++)
         {
            NodeFunctionEdge edge = functions[i];
            String key = getKeyForTarget(edge, data, transactionParadigm.getId());
            // Unlike the other three builders, a missing or empty edge key is skipped here rather
            // than aborting, so incoming transaction edges never make the key null.
            if (key == null || key.length() == 0)
               continue;
            inKeys.add(key);
         }
         String[] keysStr = (String[]) inKeys.toArray(new String[inKeys.size()]);
         if (keysStr != null && keysStr.length > 0)
         {
            if (buffer.length() > 0)
               buffer.append(",");
            buffer.append("in[");
            for (int i = 0; i < keysStr.length; i++)
            {
               if (i > 0)
                  buffer.append(",");
               buffer.append(keysStr[i]);
            }
            buffer.append("]");
            return true;
         }
      }
      return true;
   }

   /**
    * Keys by the child transaction's paradigm and the parent transaction's id.
    */
   public String createKeyDefaultDummyKey(Transaction transaction, Transaction parentTransaction)
   {
      return createKeyDefaultDummyKey(transaction.getTransactionParadigm(), parentTransaction);
   }

   public String createKeyDefaultDummyKey(TransactionParadigm paradigm, Transaction tran)
   {
      if (paradigm == null || tran == null)
         return null;
      return new StringBuilder().append(paradigm.getId()).append(";").append(tran.getId()).toString();
   }

   public NodeKeyHandler getKeyHandler()
   {
      return keyHandler;
   }

   public void setKeyHandler(NodeKeyHandler keyHandler)
   {
      this.keyHandler = keyHandler;
   }

   public boolean isCaseSensitive()
   {
      return caseSensitive;
   }

   public void setCaseSensitive(boolean caseSensitive)
   {
      this.caseSensitive = caseSensitive;
   }
}
