/*
 * Reads records from a remote log browser in batches and gives them out one at a time through
 * getNextRecord. init looks up the proxy browser by the inherited manager id, takes its linear
 * data source as the wrapped source and sets that source's view mode. Each batch is kept in
 * records, with pos as the read cursor, and is fetched again once the cursor reaches the end.
 * Metadata, name, last reference and comparator all return null, and updateLastModified does
 * nothing.
 */
package zalmerio.eye.data.source.wrappers;

import java.util.Comparator;
import java.util.List;

import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.linear.LinearDataQuery;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.data.source.meta.DataSourceMetaData;
import zalmerio.eye.remote.ProxyLinearDataSource;
import zalmerio.eye.remote.ProxyLogBrowser;

public class 
    ZalmeRioRemoteDataSourceWrapper
        extends ZalmeRioLinearDataSourceWrapper
{
    /**
     * Batch size passed to createQuery each time the buffer is refilled.
     */
    protected int
        leapSize = 500;
    
    protected ProxyLogBrowser
        remoteLbm;
    
    protected LogRecord[]
        records;
    
    /**
     * Read cursor into records; the buffer counts as used up when pos equals records.length.
     */
    protected int
        pos = -1;
    
    public ZalmeRioRemoteDataSourceWrapper(){
    }
    
    public ZalmeRioRemoteDataSourceWrapper(LinearDataSource lds){
        super(lds);
    }
    
    public void init(){
        if (getLbmId() != null){
            try {
                // The proxy is looked up only once; later init calls only set the view mode again.
                if (remoteLbm == null){
                    remoteLbm = (ProxyLogBrowser)SiteManagment.getInstance().getLogBrowserManager(getLbmId());
                    
                    if (remoteLbm != null){
                        setLds(remoteLbm.getLinearDataBuilder().getLinearDataSource());
                    }
                }
                
                if (remoteLbm != null){
                    remoteLbm.getLinearDataBuilder().getLinearDataSource().setDataViewMode(6);
                }
                
            } catch (Exception e){
                log.error("Failed to get log browsing manager " + getLbmId(), e);
            }
        }
    }
    
    public void dispose(){
        super.dispose();
        if (remoteLbm != null){
            remoteLbm.dispose();
        }
    }
    
    public ProxyLinearDataSource getProxyLinearDataSource(){
        LinearDataSource ds;

        if ((ds = getDataSource()) != null &&
            (ds instanceof ProxyLinearDataSource)){

            return (ProxyLinearDataSource)ds;
        }
        
        return null;
    }
    
    public void gotoStart(){
        // Clearing the buffer makes the next getNextRecord fetch a fresh batch after the source
        // has been moved to its start.
        records = null;
        pos = -1;
        if (lds != null){
            try {
                lds.goStart();
                
            } catch (Exception e) {
                log.error("Failed to goto start " + lds, e);
            }
        }
    }
    
    public void updateLastModified(){
    }
    
    /**
     * Example: with a batch of 500 records, calls return records[0] to records[499], then the
     * 501st call refills the buffer. If the refill yields an empty list, pos stays equal to the
     * length and null is returned.
     */
    protected Record getNextRecord(){
        if ((records == null) ||
            (pos == records.length)){
            
            updateBuffer();
        }
        
        if ((records != null) &&
            (pos != records.length)){
            
            return records[pos++];
        }
        
        return null;
    }
    
    protected void updateBuffer(){
        
        // Runs init lazily; if the proxy still cannot be found, the buffer is left unchanged.
        if (remoteLbm == null){
            this.init();
        }
        
        if (remoteLbm == null){
            return;
        }
        
        LinearDataQuery
            query = remoteLbm.createQuery(leapSize, 0);
        
        // Asks the remote side to include the original data with each record.
        query.setAddOriginalDataToResult(true);
        RecordsMaskTableModel 
            model = remoteLbm.getEntries(query);
        
        if (model != null){
            List
                recordsList = model.getRecords();
            
            if (recordsList != null){
                records = (LogRecord[])recordsList.toArray(recordsList.toArray(new LogRecord[recordsList.size()]));
                pos = 0;
                try {
                    // After each batch, the wrapped source's reference is stored as lastRef, which
                    // getLastRefFromRecordBuilder returns.
                    lastRef = lds.getRef();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }
        }
        
        // A null model or record list clears the buffer, so getNextRecord returns null.
        records = null;
       
    }

    public DataReference getLastRefFromRecordBuilder() {
        return lastRef;
    }
    
    public DataSourceMetaData getMetaData(){
        return null;
    }
    
    public String getDataSourceName(){
        return null;
    }
    
    public DataReference getLastDataReference(){
        return null;
    }

    public Comparator getDataRefComparator(){
        return null;
    }
}
