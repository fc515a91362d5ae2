/*
 * Names the collected file of an XML element source after the file currently being read, taking
 * both its name and its absolute parent directory. The path walks from the element source to its
 * multi-file source, then to that source's manager and the manager's current data source. Any null
 * link, or a current source that is not a file, leaves the parent's query unchanged.
 */
package zalmerio.eye.logcollection.datasources;

import com.zalmerio.logcollection.locations.files.FileLocationInfoQuery;

import zalmerio.eye.data.log.files.FileDataSource;
import zalmerio.eye.data.log.files.MultiFilesDataSource;
import zalmerio.eye.data.source.LinearMultiDataSourceManager;
import zalmerio.eye.data.xml.XMLElementDataSource;
import zalmerio.eye.data.source.LinearDataSource;

/**
 * Collection source over an XML log: the values of the log's elements, or its records when a record builder is set. The collected file is named after the XML file being read.
 */
public class ZalmeRioCollectionXMLDataSource extends ZalmeRioCollectionRemoteDataSource {

	protected FileLocationInfoQuery createFileLocationInfoQuery() {
		FileLocationInfoQuery q = super.createFileLocationInfoQuery();
		LinearDataSource ds = getDataSource();
		if (ds instanceof XMLElementDataSource) {
			MultiFilesDataSource mfds = ((XMLElementDataSource) ds).getDataSource();
			LinearMultiDataSourceManager lmdsm = mfds != null ? mfds.getDataSourceManager() : null;
			Object current = lmdsm != null ? lmdsm.getCurrentDataSource() : null;
			if (current instanceof FileDataSource && ((FileDataSource) current).getFile() != null) {
				q.setFileName(((FileDataSource) current).getFile().getName());
				// getAbsoluteFile resolves a relative file against the working directory, so a
				// bare file name still yields a directory path.
				q.setDirPath(((FileDataSource) current).getFile().getAbsoluteFile().getParent());
			}
		}
		return q;
	}
}
