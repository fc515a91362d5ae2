/*
 * Mutable holder for the alert window state of one transaction paradigm: the start and end of the
 * window and the number of alerts counted in it. All three are set and read through plain
 * accessors.
 */
package zalmerio.logic.alert;

/**
 * The current alert window of a transaction paradigm: its start, end and the alerts counted in it.
 */
public class TransactionAlertRunTimeInfo {

	protected long tranStartTimeFramPolicy;
	protected long tranEndTimeFramPolicy;
	/**
	 * Starts at 0 in a new object; nothing here limits or resets it.
	 */
	protected int currentAlertCntr;

	public long getTranStartTimeFramPolicy() {
		return tranStartTimeFramPolicy;
	}

	public void setTranStartTimeFramPolicy(long tranStartTimeFramPolicy) {
		this.tranStartTimeFramPolicy = tranStartTimeFramPolicy;
	}

	public long getTranEndTimeFramPolicy() {
		return tranEndTimeFramPolicy;
	}

	public void setTranEndTimeFramPolicy(long tranEndTimeFramPolicy) {
		this.tranEndTimeFramPolicy = tranEndTimeFramPolicy;
	}

	public int getCurrentAlertCntr() {
		return currentAlertCntr;
	}

	public void setCurrentAlertCntr(int currentAlertCntr) {
		this.currentAlertCntr = currentAlertCntr;
	}
}
