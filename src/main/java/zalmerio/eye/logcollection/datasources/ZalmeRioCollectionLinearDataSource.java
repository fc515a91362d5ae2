/*
 * Wraps one LinearDataSource, held in lds, and turns its output into data packets in one of two
 * modes. When a record builder is set and createLogRecordResults is on, records are built one at a
 * time, passed through the optional filter collection and wrapped as LogRecordDataPacket, with the
 * builder's reference saved as lastRef. Otherwise raw results are read from the source and the
 * subclass's getNextPacket wraps them. getRef makes the same mode choice, so the mode settings
 * should not change between reading a packet and asking for its reference.
 */
package zalmerio.eye.logcollection.datasources;

import com.zalmerio.logcollection.data.DataPacket;
import com.zalmerio.logcollection.locations.files.FileLocationInfoQuery;

import java.util.HashMap;
import java.util.HashSet;

import zalmerio.eye.data.Record;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.linear.LinearRecordBuilder;
import zalmerio.eye.data.log.LogDataSource;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.DataSource;
import zalmerio.eye.data.source.DataSourceResult;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.data.source.meta.DataSourceMetaData;
import zalmerio.eye.logcollection.adapters.CollectionDataRef;
import zalmerio.eye.logcollection.data.LogRecordDataPacket;

public abstract class ZalmeRioCollectionLinearDataSource extends ZalmeRioCollectionDataSource {

    protected String lbmId;
    protected LinearDataSource lds;

    public static HashMap collectionDataSourceClassKeys;

    /**
     * Setting a filter through setFc also switches log record mode on; records the filter rejects
     * are skipped.
     */
    protected FilterCollection fc;
    protected LinearRecordBuilder recBuilder;

    protected boolean createLogRecordResults = false;
    /**
     * Reference of the last record built, saved before filtering, so it also moves past rejected
     * records.
     */
    protected DataReference lastRef = null;

    public ZalmeRioCollectionLinearDataSource(LinearDataSource lds) {
        this.lds = lds;
    }

    public ZalmeRioCollectionLinearDataSource() {
    }

    /**
     * With checkIfUpdated true, a source already updated once is skipped; a failed update is
     * logged and leaves updated false, so a later checked call tries again.
     */
    public void update(boolean checkIfUpdated) {
        if (checkIfUpdated && !needToUpdate())
            return;

        if (lds != null) {
            try {
                lds.update();
                updated = true;
            } catch (Exception e) {
                log.error("Failed to update data source " + lds, e);
            }
        }
    }

    /**
     * Disposes the wrapped source but keeps the reference to it, so later calls still reach the
     * disposed object.
     */
    public void close() {
        if (lds != null) {
            lds.dispose();
        }
    }

    /**
     * A failure to rewind is logged, not thrown, so callers are not told of it.
     */
    public void gotoStart() {
        if (lds != null) {
            try {
                lds.goStart();
            } catch (Exception e) {
                log.error("Failed to goto start " + lds, e);
            }
        }
    }

    /**
     * Forwarded to the wrapped source when there is one; otherwise the mode is dropped.
     */
    public void setDataViewMode(int dataViewModel) {
        if (getDataSource() != null)
            getDataSource().setDataViewMode(dataViewModel);
    }

    public abstract DataPacket getNextPacket(LinearDataSource ds, DataSourceResult dsr);

    /**
     * Character count of the value's text, e.g. 12 for "hello, world"; -1 when there is no result
     * or no value.
     */
    public int getLength(DataSourceResult dsr) {
        if (dsr != null && dsr.getValue() != null)
            return dsr.getValue().toString().length();

        return -1;
    }

    public DataPacket getNextPacket() throws Exception {
        LinearDataSource currentDs = getCurrentDataSource();
        if (currentDs == null)
            return null;

        // Both a builder and the flag are needed; with only one of them, the raw path below is
        // used.
        if (getRecBuilder() != null && isCreateLogRecordResults()) {
            while (true) {
                Record rec = getNextRecord();
                // A null or non-log record ends the search with a null packet, even if more
                // records follow.
                if (rec == null || !(rec instanceof LogRecord))
                    break;

                LogRecord logRec = (LogRecord) rec;
                lastRef = getRefFromRecordBuilder();

                if (fc == null || fc.accept(logRec))
                    return createLogRecordDataPacket(logRec);
            }

            return null;
        } else {
            DataSourceResult dsr = null;
            if (currentDs instanceof LogDataSource) {
                dsr = ((LogDataSource) currentDs).nextLogResult0();
            } else {
                dsr = currentDs.next();
            }

            return getNextPacket(currentDs, dsr);
        }
    }

    protected Record getNextRecord() {
        if (getRecBuilder() != null)
            return getRecBuilder().buildNextRecord();

        return null;
    }

    protected DataPacket createLogRecordDataPacket(LogRecord rec) {
        LogRecordDataPacket dp = new LogRecordDataPacket();
        dp.setData(rec);
        CollectionDataRef ref = new CollectionDataRef(rec.getDataReference());
        dp.setRef(ref);
        // No result is passed, so with the inherited getPosition the position is 0, and the length
        // is -1 for every record packet.
        dp.setPosition(getPosition(getCurrentDataSource(), null));
        dp.setSource(getCurrentDataSource());
        dp.setLength(getLength(null));
        return dp;
    }

    /**
     * In log record mode this is the builder reference saved with the last record read; otherwise
     * it is the source's current reference.
     */
    public DataReference getRef() {
        if (getRecBuilder() != null && isCreateLogRecordResults())
            return lastRef;

        return getRefFromDs();
    }

    public DataReference getRefFromDs() {
        LinearDataSource ds = getCurrentDataSource();
        if (ds != null) {
            try {
                return ds.getRef();
            } catch (Exception e) {
                log.error("Failed to get data reference from ds " + ds, e);
            }
        }

        return null;
    }

    public DataReference getLastRefFromRecordBuilder() {
        return getRefFromRecordBuilder();
    }

    /**
     * Any exception from the builder is caught and reported as a null reference; without a builder
     * the result is also null.
     */
    public DataReference getRefFromRecordBuilder() {
        DataReference ref = null;
        if (recBuilder != null) {
            try {
                ref = recBuilder.getCurrentReference();
            } catch (Exception e) {
                return null;
            }
        }

        return ref;
    }

    public void init() {

    }

    public void dispose() {

    }

    public boolean setFileDataSourceCacheMetadata(boolean cacheMetadata) {
        return false;
    }

    public void setCompleteDataRefInfo() {

    }

    public boolean useFileNamesMapper() {
        return false;
    }

    public DataSource getDataSourceByMetaData(DataSourceMetaData meta, HashSet mappedDataSources) {
        return getDataSource();
    }

    public LinearDataSource getDataSourceByName(String dsName) {
        return null;
    }

    public long getTotalSize() {
        return lds == null ? 0 : lds.getSize();
    }

    public LinearDataSource getDataSource() {
        return getLds();
    }

    public LinearDataSource getLds() {
        return lds;
    }

    public void setLds(LinearDataSource lds) {
        this.lds = lds;
    }

    protected FileLocationInfoQuery createFileLocationInfoQuery() {
        FileLocationInfoQuery q = new FileLocationInfoQuery();
        q.setTime(System.currentTimeMillis());
        return q;
    }

    public boolean canAddPacketDelimiter() {
        return true;
    }

    public FilterCollection getFc() {
        return fc;
    }

    /**
     * Clearing the filter with null does not switch log record mode back off.
     */
    public void setFc(FilterCollection fc) {
        this.fc = fc;
        if (fc != null)
            setCreateLogRecordResults(true);
    }

    public LinearRecordBuilder getRecBuilder() {
        return recBuilder;
    }

    public void setRecBuilder(LinearRecordBuilder recBuilder) {
        this.recBuilder = recBuilder;
    }

    public boolean isCreateLogRecordResults() {
        return createLogRecordResults;
    }

    public void setCreateLogRecordResults(boolean createLogRecordResults) {
        this.createLogRecordResults = createLogRecordResults;
    }

    public String getLbmId() {
        return lbmId;
    }

    public void setLbmId(String lbmId) {
        this.lbmId = lbmId;
    }

}
