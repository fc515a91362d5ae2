/*
 * Wraps a log browsing manager, found by id, and hands almost every call on to an inner linear
 * data source wrapper. init looks up the manager, builds the inner wrapper from the manager's
 * default linear data source and applies the filter collection named by lbmFilterId. It then picks
 * a record builder that matches the inner wrapper's concrete type and attaches it. Until init has
 * produced the inner wrapper, each delegating method returns a fixed fallback (null, false, 0 or
 * -1) and does no work. update calls init lazily when the manager is known but the inner wrapper
 * is still missing.
 */
package zalmerio.eye.data.source.wrappers;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.helpers.DatabaseAdminHelper;
import zalmerio.eye.admin.helpers.LogAdminHelper;
import zalmerio.eye.admin.helpers.RemoteAdminHelper;
import zalmerio.eye.admin.helpers.WinEventAdminHelper;
import zalmerio.eye.admin.helpers.XMLLogAdminHelper;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.linear.DefaultLinearDataBuilder;
import zalmerio.eye.data.linear.LinearRecordBuilder;
import zalmerio.eye.data.log.db.OnlineDBDataSource;
import zalmerio.eye.data.log.files.MultiFilesDataSource;
import zalmerio.eye.data.log.winevent.WinEventDataSource;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.DataSource;
import zalmerio.eye.data.source.DataSourceResult;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.data.source.ZalmeRioDataSourceWrapper;
import zalmerio.eye.data.source.meta.DataSourceMetaData;
import zalmerio.eye.data.xml.XMLElementDataSource;

public class 
    ZalmeRioLogDataSourceWrapper
        extends ZalmeRioDataSourceWrapper
{
    public static HashMap collectionDataSourceClassKeys;
    
    /**
     * Id used by init to look up the manager from the site management singleton; it is read only
     * while lbm is still null.
     */
    protected String 
        lbmId;
    
    protected LogBrowsingManager 
        lbm;
    
    /**
     * Either a single filter id or a comma-separated list of ids; null or empty means no filter
     * (see updateFilter).
     */
    protected String 
        lbmFilterId;
    
    /**
     * Inner wrapper that receives the delegated calls; it stays null until init succeeds.
     */
    protected ZalmeRioLinearDataSourceWrapper
        zalmerioLdsWrapper;
    
    public ZalmeRioLogDataSourceWrapper(String lbmId){
        this.lbmId = lbmId;
    }
    
    public ZalmeRioLogDataSourceWrapper(){
    }
    
    @Override
    public void init(){
        try{
            // A manager that is already set is reused, so calling init again does not look it up a
            // second time.
            if (lbm == null)
                lbm = SiteManagment.getInstance().getLogBrowserManager(lbmId);

            if (lbm != null){
                LinearDataSource
                    lds = lbm.getDefaultLinearDataBuilder().getLinearDataSource();

                // The inner wrapper is created from the manager's default linear data source
                // together with the manager's id.
                zalmerioLdsWrapper = createInstanceByDataSource(lds, lbm.getId());
                FilterCollection 
                    fc = updateFilter(lbm);

                // The filter is set before the inner wrapper's own init runs; a null collection
                // means no filtering.
                zalmerioLdsWrapper.setFc(fc);
                
                LinearRecordBuilder
                    recBuilder = null;
                
                // The record builder comes from the admin helper that matches the inner wrapper's
                // type; for any other type recBuilder stays null.
                if (zalmerioLdsWrapper instanceof ZalmeRioWinEventDataSourceWrapper){
                    recBuilder = WinEventAdminHelper.getLogRecordBuilder(lbm);
                } else if (zalmerioLdsWrapper instanceof ZalmeRioXMLDataSourceWrapper){
                    recBuilder = XMLLogAdminHelper.getXMLRecordBuilder(lbm);
                } else if (zalmerioLdsWrapper instanceof ZalmeRioMultiFilesDataSourceWrapper){
                    recBuilder = LogAdminHelper.getLogRecordBuilder(lbm);
                } else if (zalmerioLdsWrapper instanceof ZalmeRioDBOnlineDataSourceWrapper){
                    recBuilder = DatabaseAdminHelper.getOnlineRecordBuilder(lbm);
                } else if (zalmerioLdsWrapper instanceof ZalmeRioRemoteDataSourceWrapper){
                    // For a remote wrapper, the builder is chosen from the proxy manager's
                    // underlying data source type and not from the local one.
                    LogBrowsingManager
                        proxy = RemoteAdminHelper.getRemoteLbm(lbm);
                    
                    // With no proxy, or a proxy source of an unmatched type, no builder is chosen
                    // here.
                    if (proxy != null){
                        LinearDataSource
                            ds = ((DefaultLinearDataBuilder)proxy.getDefaultLinearDataBuilder()).getLinearDataSource();
                        
                        if (ds instanceof MultiFilesDataSource){
                            recBuilder = LogAdminHelper.getLogRecordBuilder(proxy);
                            
                        } else if (ds instanceof WinEventDataSource){
                            recBuilder = WinEventAdminHelper.getLogRecordBuilder(proxy);
                            
                        } else if (ds instanceof XMLElementDataSource){
                            recBuilder = XMLLogAdminHelper.getXMLRecordBuilder(proxy);
                        
                        } else if (ds instanceof OnlineDBDataSource){
                            recBuilder = DatabaseAdminHelper.getOnlineRecordBuilder(proxy);
                        }
                    }
                }
                
                zalmerioLdsWrapper.init();
                
                // The builder is attached only after the inner wrapper's init; when none was
                // chosen, setRecBuilder is never called.
                if (recBuilder != null){
                    // Makes the built records carry the original data along with the parsed
                    // result.
                    recBuilder.setAddOrigDataToResult(true);
                    zalmerioLdsWrapper.setRecBuilder(recBuilder);
                }
            }
            
        } catch (Exception e){
            // Any failure during setup is logged with the id and not rethrown; the inner wrapper
            // may then be left null.
            log.error("Failed to get log browsing manager for id " + lbmId, e);
        }
    }
    
    public void dispose(){
        if (lbm != null){
            lbm.dispose();
        }
    }
    
    /**
     * Builds the filter collection for lbmFilterId and returns null when there is no manager or no
     * usable id.
     */
    protected FilterCollection updateFilter(LogBrowsingManager lbm){
        
        if (lbm != null){
            String
                filterId = lbmFilterId;
            
            // Multi filter case
            if ((filterId != null) && 
                (filterId.indexOf(",") != -1)){
                
                String[]
                    filterIds = filterId.split(",");
                
                LinkedList
                    filtersList = new LinkedList();
            
                for (int i = 0; i < filterIds.length; i++){
                    filtersList.add(filterIds[i]);
                }

                return FilterManager.createMultiFilter(lbm.getName() + " collection", lbm, filtersList);
                
            // Single filter
            } else if ((filterId != null) && 
                (filterId.length() > 0)){
                
                // A single non-empty id is looked up in the manager's filter manager.
                return lbm.getFilterManager().getFilterCollectionById(filterId); 
            }
        }
        
        return null;
    }
    
    /**
     * When checkIfUpdated is true and needToUpdate reports no change, nothing is refreshed.
     */
    public void update(boolean checkIfUpdated){
        if (checkIfUpdated){
            if (!needToUpdate()){
                return;
            }
        }
        
        // Setup is retried only when the manager is known and the inner wrapper is still missing;
        // a null manager skips the retry.
        if ((lbm != null) && 
            (zalmerioLdsWrapper == null)){
            this.init();
        }
        
        if (zalmerioLdsWrapper != null){
            zalmerioLdsWrapper.update(checkIfUpdated);
        }
    }
    
    /**
     * Disposes the manager exactly as dispose does.
     */
    public void close(){
        if (lbm != null){
            lbm.dispose();
        }
    }
    
    public void gotoStart(){
        if (zalmerioLdsWrapper != null){
            zalmerioLdsWrapper.gotoStart();
        }
    }
    
    public void setDataViewMode(int dataViewMode){
        if (zalmerioLdsWrapper != null){
            zalmerioLdsWrapper.setDataViewMode(dataViewMode);
        }
    }
    
    public void setCompleteDataRefInfo(){
        if (zalmerioLdsWrapper != null){
            zalmerioLdsWrapper.setCompleteDataRefInfo();
        }
    }
    
    public boolean useFileNamesMapper(){
        if (zalmerioLdsWrapper != null){
            return zalmerioLdsWrapper.useFileNamesMapper();
        }
        return false;
    }
    
    public boolean setFileDataSourceCacheMetadata(boolean cacheMetadata){
        if (zalmerioLdsWrapper != null){
            return zalmerioLdsWrapper.setFileDataSourceCacheMetadata(
                cacheMetadata);
        }
        return false;
    }
    
    public DataSource getDataSourceByMetaData(DataSourceMetaData meta, HashSet mappedDataSources){
        
        if (zalmerioLdsWrapper != null){
            return zalmerioLdsWrapper.getDataSourceByMetaData(meta, mappedDataSources);
        }
        
        return null;
    }
    
    public LinearDataSource getNextDataSource(){
        if (zalmerioLdsWrapper != null){
            return zalmerioLdsWrapper.getNextDataSource();
        }

        return null;
    }
    
    /**
     * Always returns null for any name.
     */
    public LinearDataSource getDataSourceByName(String dsName){
        return null;
    }
    
    /**
     * Returns -1 while there is no inner wrapper.
     */
    public long getTotalSize(){
        if (zalmerioLdsWrapper != null){
            return zalmerioLdsWrapper.getTotalSize();
        }
        return -1;
    }
    
    public LinearDataSource getDataSource(){
        if (zalmerioLdsWrapper != null){
            return zalmerioLdsWrapper.getDataSource();
        }
        
        return null;
    }
    
    /**
     * Returns position 0 while there is no inner wrapper.
     */
    public long getPosition(DataSource ds, DataSourceResult dsr){
        if (zalmerioLdsWrapper != null){
            return zalmerioLdsWrapper.getPosition(ds, dsr);
        }
        return 0;
    }
    
    public boolean dsChanged(){
        if (zalmerioLdsWrapper != null){
            return zalmerioLdsWrapper.dsChanged();
        }
        
        return false;
    }
    
    public void updateDs(){
        if (zalmerioLdsWrapper != null){
            zalmerioLdsWrapper.updateDs();
        }
    }
    
    public DataReference getRef(){
        if (zalmerioLdsWrapper != null){
            return zalmerioLdsWrapper.getRef();
        }
        
        return null;
    }

    public String getLbmFilterId() {
        return lbmFilterId;
    }

    public void setLbmFilterId(String lbmFilterId) {
        this.lbmFilterId = lbmFilterId;
    }
    
    /**
     * Returns -1 while there is no inner wrapper.
     */
    public long getLastModified(){
        if (zalmerioLdsWrapper != null){
            return zalmerioLdsWrapper.getLastModified();
        }
        return -1;
    }
    
    public void updateLastModified(){
        if (zalmerioLdsWrapper != null){
            zalmerioLdsWrapper.updateLastModified();
        }
    }

    public DataSourceMetaData getMetaData(){
        if (zalmerioLdsWrapper != null){
            return zalmerioLdsWrapper.getMetaData();
        }
        
        return null;
    }
    
    public String getDataSourceName(){
        if (zalmerioLdsWrapper != null){
            return zalmerioLdsWrapper.getDataSourceName();
        }
        
        return null;
    }
    
    public DataReference getLastDataReference(){
        if (zalmerioLdsWrapper != null){
            return zalmerioLdsWrapper.getLastDataReference();
        }
        return null;
    }
}
