/*
 * Collects from a Zalmerio log location by handing the whole run to a ZalmerioDataSourceReader,
 * and keeps the unit's LBM registration in step with admin requests. init runs the base init, then
 * updateRequest, which fills the shared request with the collect-all flag, this adapter and a data
 * source built from the location, and then creates the reader from that request. collect works
 * only when both the base init and the reader accepted the request, and calls finish after the
 * reader returns. The storage LBM id is kept as an attribute of the XML configuration.
 */
package zalmerio.eye.logcollection.adapters;

import com.zalmerio.logcollection.CollectionUnit;
import com.zalmerio.logcollection.LogCollectionManager;
import com.zalmerio.logcollection.admin.CollectionUnitAdminRequest;
import com.zalmerio.logcollection.admin.builders.CollectionAdapterBuilder;
import com.zalmerio.logcollection.collection.CollectionAdapterStatus;
import com.zalmerio.logcollection.collection.adapters.ReaderAdapter;
import com.zalmerio.logcollection.collection.meta.AdapterMetaData;
import com.zalmerio.logcollection.data.DataPacket;
import com.zalmerio.logcollection.data.writers.FilePacketWriter;
import com.zalmerio.logcollection.data.writers.PacketWriter;
import com.zalmerio.logcollection.locations.LocationInfo;

import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.logcollection.ZalmerioCollectionUnitAdminRequest;
import zalmerio.eye.logcollection.admin.builders.LogCollectionAdapterBuilder;
import zalmerio.eye.logcollection.admin.helpers.ZalmerioCollectionAdminHelper;
import zalmerio.eye.logcollection.data.ZalmeRioCollectionMetaData;
import zalmerio.eye.logcollection.data.ZalmerioLogLocationInfo;
import zalmerio.eye.logcollection.datasources.ZalmeRioCollectionLogDataSource;
import zalmerio.eye.util.XMLUtil;

/**
 * Reader adapter that hands collection to an ZalmerioDataSourceReader instead of pulling packets one
 * at a time, so getNextPacket is never the data path.
 */
public class ZalmerioCollectionAdapter extends ReaderAdapter {

	/**
	 * Created anew on each init that passes the base check, and null before that; createMetaData
	 * needs init to have reached this point.
	 */
	protected ZalmerioDataSourceReader reader;

	/**
	 * False when the base init reported an error or the reader refused the request; collect then
	 * does nothing.
	 */
	protected boolean initSuccessfully = false;

	@Override
	public CollectionAdapterStatus init() {
		CollectionAdapterStatus initResult = super.init();

		initSuccessfully = !initResult.isError();

		if (!initSuccessfully) {
			return initResult;
		}

		// Must run before the reader gets the request, so the request already carries the data
		// source, the collect-all flag and this adapter.
		updateRequest();

		reader = new ZalmerioDataSourceReader();
		// The returned status stays that of the base init, so the reader refusing the request
		// shows only through this flag.
		initSuccessfully = reader.setCollectionRequest(request);

		reader.setCollectionAdapterStatus(initResult);

		return initResult;
	}

	@Override
	public void updateRequest() {
		// A missing policy counts as not collecting all data.
		boolean collectAll = getPolicy() != null && getPolicy().isCollectAllData();
		request.setCollectAllData(collectAll);

		request.setCollectionAdapter(this);

		LocationInfo li = getLocationInfo();

		// Only ZalmerioLogLocationInfo builds a data source; for any other location the request
		// keeps whatever data source it already had.
		if (li != null && li instanceof ZalmerioLogLocationInfo) {
			ZalmerioLogLocationInfo zalmerioLocationInfo = (ZalmerioLogLocationInfo) li;

			String lbmId = zalmerioLocationInfo.getLbmId();
			String filterLbmId = zalmerioLocationInfo.getLbmFilterId();

			ZalmeRioCollectionLogDataSource zalmerioLogDs = new ZalmeRioCollectionLogDataSource(lbmId);

			zalmerioLogDs.setLbmFilterId(filterLbmId);

			// Any DbPacketWriter turns on the record builder, and this is set before the data
			// source's init is called.
			PacketWriter[] dbWriters = getWritersByType("DbPacketWriter");

			if (dbWriters != null && dbWriters.length > 0) {
				zalmerioLogDs.setUseRecordBuilder(true);
			}

			zalmerioLogDs.init();

			boolean forceWriterLineFeed = zalmerioLogDs.isForceWriterLineFeed();

			boolean canAddPacketDelimiter = zalmerioLogDs.canAddPacketDelimiter();

			// The writers change only when the source forces line feeds or forbids delimiters; for
			// example false and true leave them as configured, while true and true push both
			// flags.
			if (forceWriterLineFeed || canAddPacketDelimiter == false) {
				updateWriters(forceWriterLineFeed, canAddPacketDelimiter);
			}

			request.setDs(zalmerioLogDs);

		}
	}

	/**
	 * Only FilePacketWriter instances get the flags; other writer kinds and a null writer list are
	 * left alone.
	 */
	protected void updateWriters(boolean addLineFeed, boolean canAddPacketDelimiter) {
		if (writers == null) {
			return;
		}
		for (int i = 0; i < writers.size(); i++) {
			PacketWriter w = (PacketWriter) writers.get(i);

			if (w instanceof FilePacketWriter) {
				((FilePacketWriter) w).setAddLineFeed(addLineFeed);
				((FilePacketWriter) w).setCanAddPacketDelimiter(canAddPacketDelimiter);
			}
		}
	}

	public void collect() {
		if (!initSuccessfully) {
			return;
		}

		// The reader runs the whole collection, and finish follows only once it returns without
		// throwing.
		reader.collect();

		finish();
	}

	/**
	 * Before init there is no reader, so stop does nothing.
	 */
	public void stop() {
		if (reader != null) {
			reader.cancel();
		}
	}

	protected DataPacket getNextPacket() throws Exception {
		return null;
	}

	public AdapterMetaData createMetaData() {
		return new ZalmeRioCollectionMetaData(reader.createMetaData());
	}

	public void close() {
		super.close();

		if (reader != null) {
			reader.close();
		}
	}

	public String getLbmId() {
		// Null for any location that is not an ZalmerioLogLocationInfo.
		if (getLocationInfo() == null || !(getLocationInfo() instanceof ZalmerioLogLocationInfo)) {
			return null;
		}

		ZalmerioLogLocationInfo zalmerioLocationInfo = (ZalmerioLogLocationInfo) getLocationInfo();

		return zalmerioLocationInfo.getLbmId();
	}

	public String getLbmFilterId() {
		if (getLocationInfo() == null || !(getLocationInfo() instanceof ZalmerioLogLocationInfo)) {
			return null;
		}

		ZalmerioLogLocationInfo zalmerioLocationInfo = (ZalmerioLogLocationInfo) getLocationInfo();

		return zalmerioLocationInfo.getLbmFilterId();
	}

	/**
	 * The action and the removeStorageLbm flag are read before super.update; removeStorageLbm
	 * stays true for requests that are not Zalmerio requests. lbmId is read after the update,
	 * while orgLbmId comes from the unit the manager holds under the same id.
	 */
	public void update(CollectionUnit cu, CollectionUnitAdminRequest request) {
        ZalmerioCollectionUnitAdminRequest zalmerioCuRequest = null;

        if (request instanceof  ZalmerioCollectionUnitAdminRequest){
            zalmerioCuRequest = (ZalmerioCollectionUnitAdminRequest) request;
        }

		// A null request gives action 0, which matches neither branch below.
		int action = request != null ? request.getAction() : 0;

		boolean removeStorageLbm = true;

		if (request != null && request instanceof ZalmerioCollectionUnitAdminRequest) {
			removeStorageLbm = ((ZalmerioCollectionUnitAdminRequest) request).isRemoveStorageLbm();
		}

		super.update(cu, request);

		String lbmId = getLbmId();

		String orgLbmId = null;

		HashMap storageLbmIds = getWritersTargets();

		if (cu != null){
			CollectionUnit orgCu = LogCollectionManager.getInstance().getCollectionUnitsManager().getCollectionUnit(cu.getId());

			if (orgCu != null){
				orgLbmId = ZalmerioCollectionAdminHelper.getLbmId(orgCu);
			}
		}

        if (action == 1 && (zalmerioCuRequest == null || zalmerioCuRequest != null && !zalmerioCuRequest.isUpdateStorageLbmLocation())  &&
                orgLbmId != lbmId && orgLbmId != null && !orgLbmId.equals(lbmId)){

        }

		// A location that is not a Zalmerio log location has no LBM id, so the unit's LBM
		// membership is left unchanged.
		if (lbmId != null) {
			if (action == 1) {
				// For action 1 the unit is removed from the old id even when it equals the new
				// one, then added again. The add happens only for Zalmerio requests.
				if (orgLbmId != null){
					ZalmerioCollectionAdminHelper.removeCollectionUnitFromLbm(cu.getId(), orgLbmId, storageLbmIds, removeStorageLbm);
				}

				if (request instanceof ZalmerioCollectionUnitAdminRequest) {
					ZalmerioCollectionAdminHelper.addCollectionUnitToLbm(cu, lbmId, storageLbmIds, (ZalmerioCollectionUnitAdminRequest) request);
				}

			} else if (action == 2) {
				// For action 2 the unit is removed from the LBM id of the current location.
				ZalmerioCollectionAdminHelper.removeCollectionUnitFromLbm(cu.getId(), lbmId, storageLbmIds, removeStorageLbm);
			}
		}
	}

	/**
	 * The builder is filled from this adapter's current state before it is returned.
	 */
	public CollectionAdapterBuilder getBuilder() {
		LogCollectionAdapterBuilder builder = new LogCollectionAdapterBuilder();
		builder.setCollectionAdapter(this);

		builder.updateFromCollectionAdapter();

		return builder;
	}

	public LocationInfo getAdapterInformation() {
		return getLocationInfo();
	}

	protected String storageLbmId;

	public String getStorageLbmId() {
		return storageLbmId;
	}

	public void setStorageLbmId(String storageLbmId) {
		this.storageLbmId = storageLbmId;
	}

	public static final String STORAGE_LBM_ID_ATT = "storageLbmId";

	@Override
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);

		// The attribute is read with a default of null.
		setStorageLbmId(XMLUtil.getAttribute(elem, STORAGE_LBM_ID_ATT, null));
	}

	@Override
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);

		// A null storage id writes no attribute, so reading the configuration back yields null
		// again.
		if (elem != null && storageLbmId != null) {
			elem.setAttribute(STORAGE_LBM_ID_ATT, storageLbmId);

		}

		return elem;
	}
}
