/*
 * Holds the state a collection run saves for one data source so the next run can resume: the
 * wrapped metadata of the source, the key of the last collected reference, the writers' metadata
 * map and a modification time. It is itself a DataSourceMetaData, so it can be stored and matched
 * like the source's own metadata.
 */
package zalmerio.eye.logcollection.datasources;

import java.util.HashMap;

import zalmerio.eye.data.source.meta.DataSourceMetaData;

/**
 * What a collection run remembers about one data source it read, so the next run resumes where
 * this one stopped: the data source's own metadata (to find it again, also after a rotation), the
 * key of the reference after the last collected data, the writers' metadata (target file, size,
 * checksum) and the source's modification time.
 */
public class ZalmerioCollectionDSMetaData extends DataSourceMetaData {

	private static final long serialVersionUID = 1L;

	protected DataSourceMetaData dsMetaData;
	protected String refKey;
	protected HashMap writersMetaData;
	/**
	 * Starts at -1 until a run sets a time.
	 */
	protected long lastModified = -1;

	public ZalmerioCollectionDSMetaData() {
	}

	public ZalmerioCollectionDSMetaData(DataSourceMetaData dsMetaData) {
		// Goes through the setter so the name and type are copied up as well.
		setDsMetaData(dsMetaData);
	}

	public DataSourceMetaData getDsMetaData() {
		return dsMetaData;
	}

	public void setDsMetaData(DataSourceMetaData dsMetaData) {
		this.dsMetaData = dsMetaData;
		if (dsMetaData != null) {
			// Name and type are copied into this object's own fields so lookups by them find it; a
			// null argument leaves them as they were.
			setDsName(dsMetaData.getDsName());
			setType(dsMetaData.getType());
		}
	}

	public String getRefKey() {
		return refKey;
	}

	public void setRefKey(String refKey) {
		this.refKey = refKey;
	}

	public HashMap getWritersMetaData() {
		return writersMetaData;
	}

	public void setWritersMetaData(HashMap writersMetaData) {
		this.writersMetaData = writersMetaData;
	}

	public long getLastModified() {
		return lastModified;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}
}
