/*
 * Holds the data session runtime whose transaction statistics the charts share; it only stores the
 * reference.
 */
package zalmerio.logic.ui;

import zalmerio.logic.ui.ctrl.DataSessionRuntime;

/**
 * The statistics of the transactions of a data session runtime, shared by the charts drawn for
 * it.
 */
public class TransactionStatisticsModel {

	protected DataSessionRuntime dataSession;

	public TransactionStatisticsModel(DataSessionRuntime dataSession) {
		this.dataSession = dataSession;
	}
}
