/*
 * Wraps an indexing request whose indexed object is either an opened browsing manager or a log id,
 * and gives typed access to either form.
 */
package zalmerio.eye.data.index.adapters.defaultadapter;

import zalmerio.eye.LinearBrowsingManager;
import zalmerio.eye.data.index.IndexingRequest;

/**
 * An indexing request for one log, given by its opened browsing manager or by its id.
 */
public class LogIndexingRequest extends IndexingRequest {

	public LogIndexingRequest(LinearBrowsingManager lbm, boolean create) {
		super(lbm, create);
	}

	public LogIndexingRequest(String lbmId, boolean create) {
		super(lbmId, create);
	}

	/**
	 * @return the browsing manager the request was made with, null when made with an id
	 */
	public LinearBrowsingManager getLbm() {
		return indexedObject instanceof LinearBrowsingManager ? (LinearBrowsingManager) indexedObject : null;
	}

	/**
	 * @return the id of the log to index
	 */
	public String getLogId() {
		// The id comes from the manager when there is one; otherwise it is the stored object's
		// toString, which for a String id is the id itself.
		if (indexedObject instanceof LinearBrowsingManager)
			return ((LinearBrowsingManager) indexedObject).getId();
		return indexedObject == null ? null : indexedObject.toString();
	}
}
