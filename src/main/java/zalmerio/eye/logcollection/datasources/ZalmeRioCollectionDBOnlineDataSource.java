/*
 * Collects rows from an online database source: getNextPacket turns each result value into an
 * ObjectArrDataPacket, and the output file is named after the table taken from the source's query.
 * The wrapped source is used only when it is an OnlineDBDataSource; otherwise the size is 0, the
 * file name is left to the base query, and the source counts as disconnected.
 */
package zalmerio.eye.logcollection.datasources;

import com.zalmerio.logcollection.data.DataPacket;
import com.zalmerio.logcollection.locations.files.FileLocationInfoQuery;

import zalmerio.eye.data.log.db.OnlineDBDataSource;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.DataSource;
import zalmerio.eye.data.source.DataSourceResult;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.logcollection.adapters.CollectionDataRef;
import zalmerio.eye.logcollection.data.ObjectArrDataPacket;
import zalmerio.eye.media.db.DBMedia;

public class ZalmeRioCollectionDBOnlineDataSource extends ZalmeRioCollectionLinearDataSource {

    public static final String ONLINE_DB_TYPE = "onlineDB";
    public static final String DEFAULT_TABLE_NAME = "dbTable";
    
    
    public OnlineDBDataSource getOnlineDBDataSource() {
        LinearDataSource ds;
        if ((ds = getDataSource())!=null && ds instanceof OnlineDBDataSource)
            return (OnlineDBDataSource)ds;
        
        return null;
    }
    
    /**
     * The size is a row count up to maxRef, not a byte size; metaDataSize is not used.
     */
    public long getSizeToCollect(DataReference maxRef, long metaDataSize) {
        long result = 0;
        OnlineDBDataSource ds = getOnlineDBDataSource();
        if (ds!=null) {
            result = ds.count(maxRef, null);
        }
        
        return result;
    }
    
    public DataPacket getNextPacket(LinearDataSource ds, DataSourceResult dsr) {
        if (dsr == null)
            return null;

        DataPacket dp = new ObjectArrDataPacket();
        // setData keeps the value only if it is an Object[] or null, so any other result value
        // leaves the packet without data.
        dp.setData(dsr.getValue());
        CollectionDataRef ref = new CollectionDataRef(dsr.getDataReference());
        dp.setRef(ref);
        // Always -1 here through the override below; the length is the character count of the
        // value's text.
        dp.setPosition(getPosition(ds, dsr));
        dp.setSource(ds);
        dp.setLength(getLength(dsr));
        return dp;
    }
    
    public long getPosition(DataSource ds, DataSourceResult dsr) {
        return -1;
    }

    
    protected FileLocationInfoQuery createFileLocationInfoQuery() {
        FileLocationInfoQuery q = super.createFileLocationInfoQuery();
        OnlineDBDataSource odbds = getOnlineDBDataSource();
        if (odbds!=null) {
            // A null or empty table name falls back to DEFAULT_TABLE_NAME; any other name is
            // trimmed, e.g. " events " becomes "events".
            String name = odbds.getTableNameFromQuery();
            if (name==null || name.length()==0)
                name = DEFAULT_TABLE_NAME;
            else
                name = name.trim();
            
            q.setFileName(name);
        }
        
        return q;
    }
 
    public void updateLastModified() {
    }
    
    public boolean canAddPacketDelimiter() {
        // no packet delimiter when a filter collection is set
        if (getFc()==null)
            return true;
        else 
            return false;
    }
    
    
    public boolean isConnected() {
        OnlineDBDataSource ds = getOnlineDBDataSource();
        if (ds!=null) {
            DBMedia dbMedia;
            // Connected only when the source has a DB media object that reports itself connected.
            if ((dbMedia=ds.getDbMedia())!=null && dbMedia.isConnected()) {
                return true;
            }
            return false;
        }
        
        return false;
    }
    
}
