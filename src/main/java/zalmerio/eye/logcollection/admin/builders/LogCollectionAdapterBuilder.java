/*
 * Builder for a ZalmerioCollectionAdapter whose location is a ZalmerioLogLocationInfo built from a
 * log id and filter ids. updateFromCollectionAdapter reads both ids back from an existing adapter.
 */
package zalmerio.eye.logcollection.admin.builders;

import com.zalmerio.logcollection.admin.builders.ReaderAdapterBuilder;
import com.zalmerio.logcollection.collection.CollectionAdapter;

import zalmerio.eye.logcollection.adapters.ZalmerioCollectionAdapter;
import zalmerio.eye.logcollection.data.ZalmerioLogLocationInfo;

/**
 * Builds a collection adapter that collects an existing log of the product, optionally through
 * its filters (comma separated filter ids).
 */
public class LogCollectionAdapterBuilder extends ReaderAdapterBuilder {

	protected String lbmId;
	protected String lbmFilterId;

	public LogCollectionAdapterBuilder() {
		super();
	}

	public LogCollectionAdapterBuilder(CollectionAdapter ca) {
		super(ca);
	}

	protected void createCollectionAdapter() {
		setCollectionAdapter(new ZalmerioCollectionAdapter());
	}

	protected void initLocationInfo() {
		// Uses the ids as they are when called, so setLbmId and setLbmFilterId must come first.
		locationInfo = new ZalmerioLogLocationInfo(lbmId, lbmFilterId);
	}

	public void updateFromCollectionAdapter() {
		if (ca == null) {
			return;
		}
		super.updateFromCollectionAdapter();
		// The ids are copied only from an adapter of this kind; other adapters leave them
		// unchanged.
		if (ca instanceof ZalmerioCollectionAdapter) {
			setLbmId(((ZalmerioCollectionAdapter) ca).getLbmId());
			setLbmFilterId(((ZalmerioCollectionAdapter) ca).getLbmFilterId());
		}
	}

	public String getLbmId() {
		return lbmId;
	}

	public void setLbmId(String lbmId) {
		this.lbmId = lbmId;
	}

	public String getLbmFilterId() {
		return lbmFilterId;
	}

	public void setLbmFilterId(String lbmFilterId) {
		this.lbmFilterId = lbmFilterId;
	}
}
