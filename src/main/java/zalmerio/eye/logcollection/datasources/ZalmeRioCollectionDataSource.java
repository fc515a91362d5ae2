/*
 * Base for collection data sources that feed one underlying LinearDataSource into the collection
 * framework. A static table maps the runtime class name of a source to the wrapper class to
 * instantiate, and createInstanceByDataSource builds and attaches that wrapper. Each instance
 * hands out its source once through getNextDataSource, tracks whether it was updated, and builds
 * FileWriterInfo objects whose location query carries the current time plus sequence and reuse
 * flags. Subclasses supply navigation, packet creation and connection state.
 */
package zalmerio.eye.logcollection.datasources;

import com.zalmerio.logcollection.collection.CollectionDataSource;
import com.zalmerio.logcollection.data.DataPacket;
import com.zalmerio.logcollection.data.writers.FileWriterInfo;
import com.zalmerio.logcollection.data.writers.WriterInfo;
import com.zalmerio.logcollection.locations.files.FileLocationInfoQuery;

import java.util.HashMap;
import java.util.HashSet;

import org.apache.log4j.Logger;

import zalmerio.eye.data.log.LogDataSourceResult;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.DataSource;
import zalmerio.eye.data.source.DataSourceResult;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.data.source.meta.DataSourceMetaData;
import zalmerio.eye.util.Configurator;

public abstract class ZalmeRioCollectionDataSource extends CollectionDataSource {

    /**
     * Keys are fully qualified source class names, with "default" used for any class not listed;
     * values are wrapper class names instantiated by reflection through Configurator. Lookup
     * matches the exact runtime class, so a subclass of a listed source falls to the default
     * entry.
     */
    public static final HashMap collectionDataSourceClassKeys = new HashMap();

    static {
        collectionDataSourceClassKeys.put("default",
                "zalmerio.eye.logcollection.datasources.ZalmeRioCollectionMultiFilesDataSource");

        collectionDataSourceClassKeys.put("zalmerio.eye.data.log.files.MultiFilesDataSource",
                "zalmerio.eye.logcollection.datasources.ZalmeRioCollectionMultiFilesDataSource");

        collectionDataSourceClassKeys.put("zalmerio.eye.data.log.db.OnlineDBDataSource",
                "zalmerio.eye.logcollection.datasources.ZalmeRioCollectionDBOnlineDataSource");

        collectionDataSourceClassKeys.put("zalmerio.eye.data.xml.XMLElementDataSource",
                "zalmerio.eye.logcollection.datasources.ZalmeRioCollectionXMLDataSource");

        collectionDataSourceClassKeys.put("zalmerio.eye.data.log.winevent.WinEventDataSource",
        		"zalmerio.eye.logcollection.datasources.ZalmeRioCollectionWinEventDataSource");

        collectionDataSourceClassKeys.put("zalmerio.eye.remote.ProxyLinearDataSource",
        		"zalmerio.eye.logcollection.datasources.ZalmeRioCollectionRemoteDataSource");
    }

    /**
     * Returns null for a null lds, and unmapped classes use the "default" entry. The created class
     * must extend ZalmeRioCollectionLinearDataSource for the cast to succeed. Background use is
     * turned off on lds before it is attached.
     */
    public static ZalmeRioCollectionLinearDataSource createInstanceByDataSource(LinearDataSource lds, String lbmId) {
        if (lds == null)
            return null;

        String className = (String) collectionDataSourceClassKeys.get(lds.getClass().getName());
        if (className == null || className.length() == 0)
            className = (String) collectionDataSourceClassKeys.get("default");

        if (className != null && className.length() != 0) {
            ZalmeRioCollectionLinearDataSource cds = (ZalmeRioCollectionLinearDataSource) Configurator
                    .createInstance(className);
            lds.setAllowUseInBackground(false);
            cds.setLds(lds);
            cds.setLbmId(lbmId);

            return cds;
        }

        return null;
    }

    protected static final Logger log = Logger.getLogger(ZalmeRioCollectionDataSource.class);

    /**
     * Set by a successful update in the linear subclass; needToUpdate reads it so that
     * update(true) can skip a second refresh.
     */
    protected boolean updated = false;
    /**
     * Becomes true on the first getNextDataSource call, after which that method returns null.
     */
    protected boolean dataSourceUsed = false;
    protected long lastModified = -1;

    protected long count = 0;

    public void update(ZalmerioCollectionDsRequest request) {
        update(false, request);
    }

    /**
     * Both request overloads end in update(false), so neither the request nor checkIfUpdated is
     * passed on, and in the linear subclass the source is refreshed whenever one is attached.
     */
    public void update(boolean checkIfUpdated, ZalmerioCollectionDsRequest request) {
        update(false);
    }

    public abstract void gotoStart();

    public abstract DataReference getRef();

    public boolean useMetaData() {
        return true;
    }

    /**
     * return true if this data source should be updated
     */
    public boolean needToUpdate() {
        return !updated;
    }
    
    public abstract void setDataViewMode(int dataViewMode);
    public abstract void setCompleteDataRefInfo();
    public abstract DataPacket getNextPacket(LinearDataSource ds, DataSourceResult dsr);
    public abstract boolean useFileNamesMapper();
    public abstract boolean setFileDataSourceCacheMetadata(boolean cacheMetadata);
    public abstract void close();
    public abstract boolean isConnected();
    /**
     * Ignores the metadata and the set of mapped sources and returns the single wrapped source.
     */
    public DataSource getDataSourceByMetaData(DataSourceMetaData meta, HashSet mappedDataSources) {
    	return getDataSource();
    }
    
    public boolean dataPacketAccepted(DataPacket dp) {
    	return true;
    }
    
    
    /**
     * Single-source iteration: the first call returns the source and every later call returns
     * null, since nothing here resets dataSourceUsed.
     */
    public LinearDataSource getNextDataSource() {
        if (dataSourceUsed)
            return null;

        dataSourceUsed = true;
        return getDataSource();
    }

    public LinearDataSource getCurrentDataSource() {
        return getDataSource();
    }

    public LinearDataSource getDataSourceByName(String dsName) {
        return null;
    }

    public abstract long getTotalSize();

    public abstract LinearDataSource getDataSource();
    
    public long getPosition(DataSource ds, DataSourceResult dsr) {
        // Only log results carry a total position; any other result, or null, gives 0.
        if (dsr != null && dsr instanceof LogDataSourceResult) {
            return ((LogDataSourceResult) dsr).getTotalPosition();
        }
        return 0;
    }

    /**
     * Stamps the query with the current time in milliseconds; subclasses extend it, for example
     * with a file name.
     */
    protected FileLocationInfoQuery createFileLocationInfoQuery() {
        FileLocationInfoQuery q = new FileLocationInfoQuery();
        q.setTime(System.currentTimeMillis());
        return q;
    }

    /**
     * Each call builds a fresh writer info with its own query, so the time and the sequence flag
     * are fixed when this is called.
     */
    public WriterInfo getWriterInfo(boolean increaseSeq, HashMap writersMetaData) {
        FileWriterInfo fwi = new FileWriterInfo();
        FileLocationInfoQuery q = createFileLocationInfoQuery();
        q.setIncreaseSeq(increaseSeq);
        fwi.setFileLocInfoQuery(q);
        fwi.setWritersMetaData(writersMetaData);
        return fwi;
    }

    public void updateWriterInfo(WriterInfo info, boolean unusePreviousFile) {
        updateWriterInfo(info, false, unusePreviousFile);
    }

    /**
     * Only a FileWriterInfo that has a query is changed; other writer types and a missing query
     * are left as they are. The two-argument overload passes false for increaseSeq, clearing any
     * earlier request to increase the sequence.
     */
    public void updateWriterInfo(WriterInfo info, boolean increaseSeq, boolean unusePreviousFile) {
        if (info != null && info instanceof FileWriterInfo) {
            FileLocationInfoQuery q = ((FileWriterInfo) info).getFileLocInfoQuery();
            if (q != null) {
                q.setIncreaseSeq(increaseSeq);
                q.setUnusePreviousFile(unusePreviousFile);
            }
        }
    }

    public boolean dsChanged() {
        return false;
    }

    public boolean isChanged() {
        return false;
    }
    

    /**
     * return true if this data source will be updated during collection process
     */
    public boolean isDynamic() {
        return true;
    }

    public void updateDs() {
    }

    /**
     * validate data source. return false if data source is not valid
     */
    public boolean validateDs() {
        return true;
    }

    public abstract void updateLastModified();
    
    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

}
