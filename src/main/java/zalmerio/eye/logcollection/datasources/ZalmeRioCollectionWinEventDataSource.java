/*
 * Takes the remote source's file query and then, for a Windows event source with a name, replaces
 * the file name with that event log's name. A source with no name keeps the name the parent chose.
 */
package zalmerio.eye.logcollection.datasources;

import com.zalmerio.logcollection.locations.files.FileLocationInfoQuery;

import zalmerio.eye.data.log.winevent.WinEventDataSource;
import zalmerio.eye.data.source.LinearDataSource;

/**
 * Collection source over a Windows event log (Windows only): its events as records, one line each. The collected file is named after the event log.
 */
public class ZalmeRioCollectionWinEventDataSource extends ZalmeRioCollectionRemoteDataSource {

	protected FileLocationInfoQuery createFileLocationInfoQuery() {
		FileLocationInfoQuery q = super.createFileLocationInfoQuery();
		LinearDataSource ds = getDataSource();
		if (ds instanceof WinEventDataSource && ds.getName() != null) {
			q.setFileName(ds.getName());
		}
		return q;
	}
}
