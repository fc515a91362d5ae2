/*
 * An immutable pair, set once in the constructor and only read afterwards. It carries a builder's
 * record mask together with its merge indexing to whatever code uses the worked-out columns.
 */
package zalmerio.eye.admin.builders;

import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.util.MergeIndexing;

/**
 * The columns a builder worked out for a log: its record mask, and for a log made of several
 * sources (patterns or logs) the merge indexing that maps each column to the sources' columns
 * (null for a single source).
 */
public class BuildersColumnsInfo {

	protected RecordMask mergemask;
	protected MergeIndexing mergeIndexing;

	public BuildersColumnsInfo(RecordMask mergemask, MergeIndexing mergeIndexing) {
		this.mergemask = mergemask;
		this.mergeIndexing = mergeIndexing;
	}

	/**
	 * Returns the value held in the mergemask field; the getter name and the field name differ but
	 * refer to the same mask.
	 */
	public RecordMask getRecordMask() {
		return mergemask;
	}

	public MergeIndexing getMergeIndexing() {
		return mergeIndexing;
	}
}
