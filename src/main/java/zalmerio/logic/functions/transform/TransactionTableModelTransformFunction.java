/*
 * Lets either side of a table transform be a transaction: getSourceTable and getTargetTable are
 * overridden so that, for transaction data, the table is the data model kept for the source or
 * target routine paradigm id, while plain table data is used as it is. All the mapping and key
 * logic stays in the base class.
 */
package zalmerio.logic.functions.transform;

import zalmerio.logic.atomic.model.AtomicTableDataModel;
import zalmerio.logic.common.DataModel;
import zalmerio.logic.transaction.data.DefaultTransactionDataModel;
import zalmerio.logic.transaction.model.TransactionDataModel;

/**
 * A table function where one side (or both) is a transaction: the table used on that side is the
 * data the transaction gathered for the named routine paradigm.
 */
public class TransactionTableModelTransformFunction extends TableModelTransformFunction {

	private static final long serialVersionUID = 4861716451853474937L;

	public static final String TRANSACTION_TABLE_TRANSFORM_TYPE = "transactionTableTransform";

	protected String sourceRoutineParadigmId;
	protected String targetRoutineParadigmId;

	public String getType() {
		return TRANSACTION_TABLE_TRANSFORM_TYPE;
	}

	public String getSourceRoutineParadigmId() {
		return sourceRoutineParadigmId;
	}

	public void setSourceRoutineParadigmId(String sourceRoutineParadigmId) {
		this.sourceRoutineParadigmId = sourceRoutineParadigmId;
	}

	public String getTargetRoutineParadigmId() {
		return targetRoutineParadigmId;
	}

	public void setTargetRoutineParadigmId(String targetRoutineParadigmId) {
		this.targetRoutineParadigmId = targetRoutineParadigmId;
	}

	protected AtomicTableDataModel getSourceTable(DataModel data) {
		return getTable(data, sourceRoutineParadigmId);
	}

	protected AtomicTableDataModel getTargetTable(DataModel data) {
		return getTable(data, targetRoutineParadigmId);
	}

	/**
	 * A DefaultTransactionDataModel is asked for its atomic data model and any other transaction
	 * for its data model; anything that is not a table, on either path, gives null, which makes
	 * the base methods return null.
	 */
	protected AtomicTableDataModel getTable(DataModel data, String routineParadigmId) {
		if (data instanceof TransactionDataModel) {
			DataModel routineData = data instanceof DefaultTransactionDataModel
					? ((DefaultTransactionDataModel) data).getAtomicDataModel(routineParadigmId)
					: ((TransactionDataModel) data).getDataModel(routineParadigmId);
			return routineData instanceof AtomicTableDataModel ? (AtomicTableDataModel) routineData : null;
		}
		return data instanceof AtomicTableDataModel ? (AtomicTableDataModel) data : null;
	}
}
