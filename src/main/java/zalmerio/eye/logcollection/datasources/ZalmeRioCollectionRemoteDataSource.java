package zalmerio.eye.logcollection.datasources;

import com.zalmerio.logcollection.data.DataPacket;
import com.zalmerio.logcollection.data.StringDataPacket;
import com.zalmerio.logcollection.locations.files.FileLocationInfoQuery;

import zalmerio.eye.remote.ProxyLinearDataSource;
import zalmerio.eye.data.source.DataSourceResult;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.logcollection.adapters.CollectionDataRef;

/**
 * Collection source over a log of another node, read through its proxy data source. The collected file is named after the log.
 */
public class ZalmeRioCollectionRemoteDataSource extends ZalmeRioCollectionLinearDataSource {

	public DataPacket getNextPacket(LinearDataSource ds, DataSourceResult dsr) {
		if (dsr == null)
			return null;
		DataPacket dp = new StringDataPacket();
		dp.setData(dsr.getValue() != null ? dsr.getValue().toString() : null);
		dp.setRef(new CollectionDataRef(dsr.getDataReference()));
		dp.setPosition(getPosition(ds, dsr));
		dp.setSource(ds);
		dp.setLength(getLength(dsr));
		return dp;
	}

	public boolean isConnected() {
		return getDataSource() != null;
	}

	public void updateLastModified() {
		setLastModified(System.currentTimeMillis());
	}

	protected FileLocationInfoQuery createFileLocationInfoQuery() {
		FileLocationInfoQuery q = super.createFileLocationInfoQuery();
		LinearDataSource ds = getDataSource();
		if (ds instanceof ProxyLinearDataSource) {
			q.setFileName(getLbmId() != null ? getLbmId() : ds.getName());
		}
		return q;
	}
}
