package zalmerio.eye.data;

import java.io.Serializable;

/**
 * <p>Maps a virtual column index (as the user sees the columns) to the index of the field
 * inside a record.</p>
 */
public interface Indexing extends Serializable {

	/**
	 * @param rec the record
	 * @param virtualIndex the virtual column index
	 * @return the index of the field in the passed record
	 */
	public int getRecordIndex(Record rec, int virtualIndex);
}
