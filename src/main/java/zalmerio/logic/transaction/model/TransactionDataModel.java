/*
 * Contract for a transaction's gathered data: addToModel adds a node's data model, getDataModel
 * returns one by routine paradigm id, update gathers it again and clear empties it.
 */
package zalmerio.logic.transaction.model;

import zalmerio.logic.common.DataModel;
import zalmerio.logic.common.NodeModelParadigm;

/**
 * The data gathered for a transaction from the routines and sub transactions it holds.
 */
public interface TransactionDataModel extends DataModel {

	/**
	 * Gathers the data again from the transaction's nodes.
	 */
	public void update();

	public DataModel getDataModel(String routineParadigmId);

	public void addToModel(NodeModelParadigm node, DataModel dataModel);

	public void clear();
}
