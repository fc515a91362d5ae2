/*
 * Contract for a stored transaction: its id, timestamp and data reference, plus a replaceable data
 * model and its metadata; clear drops only the gathered data.
 */
package zalmerio.logic.transaction.model;

import java.util.Date;

/**
 * The model of a transaction: its gathered data and meta data.
 */
public interface TransactionModel {

	public String getId();

	public TransactionDataModel getDataModel();

	public void setDataModel(TransactionDataModel model);

	public TransactionMetaData getMetaData();

	public String getDataRef();

	public Date getTimestamp();

	/**
	 * Drops the gathered data.
	 */
	public void clear();
}
