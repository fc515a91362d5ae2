package zalmerio.eye.logcollection.datasources;

import com.zalmerio.logcollection.data.DataPacket;
import com.zalmerio.logcollection.data.StringDataPacket;
import com.zalmerio.logcollection.locations.files.FileLocationInfoQuery;

import zalmerio.eye.data.log.files.FileDataSource;
import zalmerio.eye.data.log.files.MultiFilesDataSource;
import zalmerio.eye.data.source.LinearMultiDataSourceManager;
import zalmerio.eye.data.xml.XMLElementDataSource;
import zalmerio.eye.data.source.DataSourceResult;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.logcollection.adapters.CollectionDataRef;

/**
 * Collection source over an XML log: the values of the log's elements, or its records when a record builder is set. The collected file is named after the XML file being read.
 */
public class ZalmeRioCollectionXMLDataSource extends ZalmeRioCollectionLinearDataSource {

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
		if (ds instanceof XMLElementDataSource) {
			MultiFilesDataSource mfds = ((XMLElementDataSource) ds).getDataSource();
			LinearMultiDataSourceManager lmdsm = mfds != null ? mfds.getDataSourceManager() : null;
			Object current = lmdsm != null ? lmdsm.getCurrentDataSource() : null;
			if (current instanceof FileDataSource && ((FileDataSource) current).getFile() != null) {
				q.setFileName(((FileDataSource) current).getFile().getName());
				q.setDirPath(((FileDataSource) current).getFile().getAbsolutePath());
			}
		}
		return q;
	}
}
