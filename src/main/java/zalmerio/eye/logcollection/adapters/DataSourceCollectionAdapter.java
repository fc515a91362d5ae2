/*
 * Collects data from a linear data source within the collection library's reader-adapter life
 * cycle, but hands the actual reading to a ZalmerioDataSourceReader instead of pulling packets one
 * at a time. init fills the request from the policy and location info, then creates the reader and
 * records whether both the superclass init and the reader setup succeeded. collect runs the reader
 * only when that flag is set, then calls finish. The location info also decides which builder
 * getBuilder returns.
 */
package zalmerio.eye.logcollection.adapters;

import com.zalmerio.logcollection.admin.builders.CollectionAdapterBuilder;
import com.zalmerio.logcollection.collection.CollectionAdapterStatus;
import com.zalmerio.logcollection.collection.adapters.ReaderAdapter;
import com.zalmerio.logcollection.collection.meta.AdapterMetaData;
import com.zalmerio.logcollection.data.DataPacket;
import com.zalmerio.logcollection.locations.LocationInfo;

import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.logcollection.admin.builders.DSColAdpterBuildersFactory;
import zalmerio.eye.logcollection.data.DataSourceLocationInfo;
import zalmerio.eye.logcollection.data.ZalmeRioCollectionMetaData;
import zalmerio.eye.logcollection.datasources.ZalmeRioCollectionDataSource;

/**
 * Reader collection adapter to collect data from zalmerio data source.
 *
 */
public class DataSourceCollectionAdapter extends ReaderAdapter {

    
    protected ZalmerioDataSourceReader reader;
    /**
     * Stays false if init never ran, so collect does nothing instead of touching a null reader.
     */
    protected boolean initSuccessfully = false;
    
    @Override
    public void connect() throws Exception {
        super.connect();
    }
    
    @Override
    public CollectionAdapterStatus init() {
        CollectionAdapterStatus initResult = super.init();
        // The request must be complete before the reader is created, because setCollectionRequest
        // takes it on the next lines.
        updateRequest();
        reader = new ZalmerioDataSourceReader();
        initSuccessfully = reader.setCollectionRequest(request);
        // The method returns only the superclass status, so a failed reader setup shows only in
        // collect skipping its work.
        initSuccessfully = initSuccessfully && initResult.isOk();
        return initResult;
    }
    
    @Override
    public void updateRequest() {
        // Without a policy, collect-all is false.
        boolean collectAll = getPolicy() != null && getPolicy().isCollectAllData();
        request.setCollectAllData(collectAll);
        request.setCollectionAdapter(this);
        
        LinearDataSource lds = null;
        
        LocationInfo li = getLocationInfo();
        if (li != null && li instanceof DataSourceLocationInfo) {
            
            DataSourceLocationInfo dsli = (DataSourceLocationInfo)li;
            lds = dsli.getLds();
        }
        
        // If the location info is missing or of another type, lds stays null and null is still
        // passed to createInstanceByDataSource.
        request.setDs(ZalmeRioCollectionDataSource.createInstanceByDataSource(lds, null));
    }
    
    @Override
    public void collect() {
    
        if (initSuccessfully) {
            reader.collect();
            finish();
        }
    }

    @Override
    protected DataPacket getNextPacket() throws Exception {
        // data is collected by the reader, not packet by packet
        return null;
    }

    @Override
    public AdapterMetaData createMetaData() {
        // reader is used without a null check, so init must run before this method is called.
        return new ZalmeRioCollectionMetaData(reader.createMetaData());
    }

    @Override
    public void close() {
        super.close();
        // reader is null when init never ran, which is why it is checked here.
        if (reader != null) reader.close();
    }

    public DataSourceLocationInfo getDsLocationInfo() {
        LocationInfo li = getLocationInfo();
        if (li != null && li instanceof DataSourceLocationInfo) {
            return (DataSourceLocationInfo)li;
        }

        return null;
    }
    
    @Override
    public CollectionAdapterBuilder getBuilder() {
        // According to ds type, to be used ds specific builder
        DataSourceLocationInfo info = getDsLocationInfo();
        // A null type goes to the factory when no data-source location info is set.
        String dsType = info == null ? null : info.getDsType();
        CollectionAdapterBuilder builder = DSColAdpterBuildersFactory.getBuilderByType(dsType);
        builder.setCollectionAdapter(this);
        builder.updateFromCollectionAdapter();
        return builder;
    }
}
