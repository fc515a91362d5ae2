/*
 * Turns each result read from another node's data source into a string data packet, and names the
 * collected file after the log when that source is a proxy. getNextPacket renders a DOM node
 * through XMLUtil.getXml and any other value through toString, then copies the reference,
 * position, source and length; a null result yields no packet. Subclasses call
 * createFileLocationInfoQuery first and then override the file name.
 */
package zalmerio.eye.logcollection.datasources;

import com.zalmerio.logcollection.data.DataPacket;
import com.zalmerio.logcollection.data.StringDataPacket;
import com.zalmerio.logcollection.locations.files.FileLocationInfoQuery;

import zalmerio.eye.remote.ProxyLinearDataSource;
import zalmerio.eye.data.source.DataSourceResult;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.logcollection.adapters.CollectionDataRef;
import zalmerio.eye.util.XMLUtil;

import org.w3c.dom.Node;

/**
 * Collection source over a log of another node, read through its proxy data source. The collected file is named after the log.
 * Its packets (a value a packet; an XML element as its text) serve the XML and Windows event sources too.
 */
public class ZalmeRioCollectionRemoteDataSource extends ZalmeRioCollectionLinearDataSource {

	public DataPacket getNextPacket(LinearDataSource ds, DataSourceResult dsr) {
		if (dsr == null)
			return null;
		DataPacket dp = new StringDataPacket();
		Object value = dsr.getValue();
		// A null value leaves the packet's data null rather than the text "null".
		dp.setData(value instanceof Node ? XMLUtil.getXml((Node) value, true) : value != null ? value.toString() : null);
		dp.setRef(new CollectionDataRef(dsr.getDataReference()));
		dp.setPosition(getPosition(ds, dsr));
		dp.setSource(ds);
		dp.setLength(getLength(dsr));
		return dp;
	}

	public boolean isConnected() {
		// Connected only means a data source is set; no remote call is made.
		return getDataSource() != null;
	}

	public void updateLastModified() {
		setLastModified(System.currentTimeMillis());
	}

	protected FileLocationInfoQuery createFileLocationInfoQuery() {
		FileLocationInfoQuery q = super.createFileLocationInfoQuery();
		LinearDataSource ds = getDataSource();
		if (ds instanceof ProxyLinearDataSource) {
			// The lbm id wins when it is set; otherwise the data source's name is used.
			q.setFileName(getLbmId() != null ? getLbmId() : ds.getName());
		}
		return q;
	}
}
