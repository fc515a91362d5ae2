/*
 * Adapts an online database query source to the linear wrapper. The end of the rows is found by
 * moving the source to its end, reading its reference and moving back. Meta data is then computed
 * up to that end. Rows have no byte offsets, so getPosition gives -1 and updateLastModified does
 * nothing.
 */
package zalmerio.eye.data.source.wrappers;

import zalmerio.eye.data.log.db.OnlineDBDataSource;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.DataSource;
import zalmerio.eye.data.source.DataSourceResult;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.data.source.meta.DataSourceMetaData;

/**
 * Wrapper for an OnlineDBDataSource (the rows of a database query). The end of the rows is its
 * meta data, so new rows are noticed when the end reference changes.
 */
public class ZalmeRioDBOnlineDataSourceWrapper extends ZalmeRioLinearDataSourceWrapper {

	public ZalmeRioDBOnlineDataSourceWrapper() {
	}

	public ZalmeRioDBOnlineDataSourceWrapper(LinearDataSource lds) {
		super(lds);
	}

	/**
	 * @return the online db source, null when the source is of another kind
	 */
	public OnlineDBDataSource getOnlineDBDataSource() {
		LinearDataSource ds = getDataSource();
		return ds instanceof OnlineDBDataSource ? (OnlineDBDataSource) ds : null;
	}

	/**
	 * rows have no byte position
	 */
	public long getPosition(DataSource ds, DataSourceResult dsr) {
		return -1;
	}

	public void updateLastModified() {
	}

	/**
	 * @return the meta data up to the end of the rows, keeping the position of the source; null
	 *         on failure
	 */
	public DataSourceMetaData getMetaData() {
		DataReference ref = getLastDataReference();
		// getLastDataReference gives null for a source of another kind, so getOnlineDBDataSource
		// is not null here.
		return ref == null ? null : getOnlineDBDataSource().getMetaData(null, ref, -1);
	}

	/**
	 * @return the reference of the end of the rows, keeping the position of the source
	 */
	public DataReference getLastDataReference() {
		OnlineDBDataSource ds = getOnlineDBDataSource();
		if (ds == null)
			return null;
		// If getRef fails, orgRef stays null and restore does nothing.
		DataReference orgRef = null;
		try {
			orgRef = ds.getRef();
			ds.goEnd();
			return ds.getRef();
		} catch (Exception e) {
			log.error("Failed to get online db last reference", e);
			return null;
		} finally {
			// The finally block moves the source back even when goEnd failed, so a caller reading
			// rows keeps its place.
			restore(ds, orgRef);
		}
	}

	protected void restore(OnlineDBDataSource ds, DataReference ref) {
		if (ref == null)
			return;
		try {
			// A failed restore is only logged, and the source may then stay at the end of the
			// rows.
			ds.goToByRef(ref);
		} catch (Exception e) {
			log.error("Failed to reset online db data reference " + ref.getKey(), e);
		}
	}

	/**
	 * the name of the table the query reads
	 */
	public String getDataSourceName() {
		OnlineDBDataSource ds = getOnlineDBDataSource();
		return ds == null ? null : ds.getTableNameFromQuery();
	}
}
