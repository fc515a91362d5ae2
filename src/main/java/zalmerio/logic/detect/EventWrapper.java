/*
 * Ties one log record to its log id, filter id and key column indexes, exposing them only through
 * getters.
 */
package zalmerio.logic.detect;

import zalmerio.eye.data.log.LogRecord;

/**
 * A record read for the detection, with the source (log and filter) it came from and the key
 * columns it was registered by.
 */
public class EventWrapper {

	protected String logId;

	protected String filterId;

	protected int[] keysIndex;

	protected LogRecord record;

	public EventWrapper(String logId, String filterId, int[] keysIndex, LogRecord record) {
		this.logId = logId;
		this.filterId = filterId;
		// The array is stored as passed and returned as is, so changes made by the caller show
		// through.
		this.keysIndex = keysIndex;
		this.record = record;
	}

	public String getLogId() {
		return logId;
	}

	public String getFilterId() {
		return filterId;
	}

	public int[] getKeysIndex() {
		return keysIndex;
	}

	public LogRecord getRecord() {
		return record;
	}
}
