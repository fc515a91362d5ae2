/*
 * Carries one modification time from a collection run to its data source. The no-argument
 * constructor leaves it at -1, which falls in the "0 or less" case and so asks for everything.
 */
package zalmerio.eye.logcollection.datasources;

/**
 * What a collection run asks of its data source when updating it: the modification time of the
 * data collected by the previous run (so interval sources fetch only newer files; 0 or less
 * means everything).
 */
public class ZalmerioCollectionDsRequest {

	protected long lastModified = -1;

	public ZalmerioCollectionDsRequest() {
	}

	public ZalmerioCollectionDsRequest(long lastModified) {
		this.lastModified = lastModified;
	}

	public long getLastModified() {
		return lastModified;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}
}
