/*
 * Adds a start and an end data reference to a record result. Appending another linear result
 * carries its end reference over, so a merged result spans from the first start to the last end.
 */
package zalmerio.eye.data.linear;

import zalmerio.eye.data.RecordsResult;
import zalmerio.eye.data.source.DataReference;

public class LinearRecordsResult extends RecordsResult {
	private static final long serialVersionUID = 12201887695153035L;

	protected DataReference startRef;
	protected DataReference endRef;

	public void setStartDataRef(DataReference ref) {
		this.startRef = ref;
	}

	public DataReference getStartDataRef() {
		return this.startRef;
	}

	public void setEndDataRef(DataReference ref) {
		this.endRef = ref;
	}

	public DataReference getEndDataRef() {
		return this.endRef;
	}

	public void append(RecordsResult result) {
		super.append(result);
		// For example, appending B after A keeps A's start and takes B's end; a null end in B
		// makes the merged end null, and appending a plain RecordsResult leaves both references
		// unchanged.
		if (result instanceof LinearRecordsResult) {
			LinearRecordsResult linResult = (LinearRecordsResult) result;
			setEndDataRef(linResult.getEndDataRef());
		}

	}
}
