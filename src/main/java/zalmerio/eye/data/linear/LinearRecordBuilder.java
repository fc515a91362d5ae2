/*
 * Builds records over a linear source and exposes the source's current and limit references,
 * returning null when no source is set. Building from a string with a reference falls back to the
 * plain string parser. Building from raw object data throws unless a subclass overrides it.
 */
package zalmerio.eye.data.linear;

import zalmerio.eye.data.AbstractRecordBuilder;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.LinearDataSource;

public abstract class LinearRecordBuilder extends AbstractRecordBuilder {
	protected boolean addOrigDataToResult = false;
	protected boolean maskData = true;

	public abstract LinearDataSource getLinearDataSource();

	public void reset() throws Exception {
	}

	public DataReference getCurrentReference() throws Exception {
		LinearDataSource lds = getLinearDataSource();
		// Returns null when no source is attached instead of throwing, so callers must handle a
		// null reference.
		return lds == null ? null : lds.getRef();
	}

	public DataReference getLimitReference() throws Exception {
		LinearDataSource lds = getLinearDataSource();
		return lds == null ? null : lds.getLimitRef();
	}

	public boolean isAddOrigDataToResult() {
		return addOrigDataToResult;
	}

	public void setAddOrigDataToResult(boolean addOrigDataToResult) {
		this.addOrigDataToResult = addOrigDataToResult;
	}

	public Record buildRecordFromData(Object data) {
		// Subclasses that accept non-string data must override this; the default always throws.
		throw new UnsupportedOperationException("Record builder doesn't support this operation");
	}

	public Record buildRecordFromStringData(String line, DataReference ref) {
		// Ignores the reference; subclasses that need the position must override this overload.
		return buildRecordFromStringData(line);
	}

	public abstract Record buildRecordFromStringData(String line);

	public boolean isMaskData() {
		return maskData;
	}

	public void setMaskData(boolean maskData) {
		this.maskData = maskData;
	}
}
