package zalmerio.eye.logcollection.datasources;

import com.zalmerio.logcollection.data.DataPacket;
import com.zalmerio.logcollection.data.StringDataPacket;
import com.zalmerio.logcollection.locations.files.FileLocationInfoQuery;

import zalmerio.eye.data.log.winevent.WinEventDataSource;
import zalmerio.eye.data.source.DataSourceResult;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.logcollection.adapters.CollectionDataRef;

/**
 * Collection source over a Windows event log (Windows only): its events as records, one line each. The collected file is named after the event log.
 */
public class ZalmeRioCollectionWinEventDataSource extends ZalmeRioCollectionLinearDataSource {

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
		if (ds instanceof WinEventDataSource && ds.getName() != null) {
			q.setFileName(ds.getName());
		}
		return q;
	}
}
