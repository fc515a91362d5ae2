/*
 * Wraps a log browsing manager found by id and forwards collection calls to a
 * ZalmeRioCollectionLinearDataSource built from that manager's default linear data source. init
 * looks up the manager and builds the delegate. It then picks a filter collection, and it picks a
 * record builder by the delegate's type. It also sets the line-feed and record-result flags.
 * update runs init again when a manager exists but no delegate was built, and then forwards the
 * call. The other accessors forward to the delegate when it exists, and otherwise return a fixed
 * default such as null, false, 0, -1 or true. Set lbmId, and lbmFilterId if a filter is needed,
 * before init runs.
 */
package zalmerio.eye.logcollection.datasources;

import com.zalmerio.logcollection.collection.AdapterCollectionRequest;
import com.zalmerio.logcollection.data.DataPacket;
import com.zalmerio.logcollection.locations.files.FileLocationInfoQuery;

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
import zalmerio.eye.data.source.meta.DataSourceMetaData;
import zalmerio.eye.data.xml.XMLElementDataSource;

public class ZalmeRioCollectionLogDataSource extends ZalmeRioCollectionDataSource {
	
	protected ZalmeRioCollectionLinearDataSource zalmerioCollectionLds;
	public static HashMap collectionDataSourceClassKeys;
	/**
	 * Set true by init for the two online database log types, for Windows event delegates, and
	 * whenever a record builder is installed while useRecordBuilder is on.
	 */
	protected boolean forceWriterLineFeed = false;
	protected String lbmId;
	protected LogBrowsingManager lbm;
	protected String lbmFilterId;
	/**
	 * Turned on by init when a filter collection is found or the delegate is remote, and turned
	 * off again when no record builder could be chosen; its final value is passed to the
	 * delegate's setCreateLogRecordResults.
	 */
	protected boolean useRecordBuilder = false;
	
	/**
	 * init passes this id to SiteManagment to find the manager.
	 */
	public ZalmeRioCollectionLogDataSource(String lbmId){		
		this.lbmId = lbmId;
	}
	
	/**
	 * Leaves lbmId null, so init looks up a null id unless lbm has already been assigned.
	 */
	public ZalmeRioCollectionLogDataSource(){
		
	}

	/**
	 * Errors are logged, not thrown. On failure zalmerioCollectionLds can stay null, so the
	 * delegating methods keep returning their defaults.
	 */
	public void init(){
		try{
			// The lookup runs only when lbm is unset, so a manager assigned earlier is kept.
			if(lbm == null){
				lbm = SiteManagment.getInstance().getLogBrowserManager(lbmId);					
			}
			if(lbm != null){
				LinearDataSource lds = lbm.getDefaultLinearDataBuilder().getLinearDataSource();
				zalmerioCollectionLds = ZalmeRioCollectionDataSource.createInstanceByDataSource(lds, lbm.getId());
				if(lbm.getType().equals("ONLINE_DB_LOG_TYPE") || lbm.getType().equals("ONLINE_DB_CACHE_LOG_TYPE")){
					forceWriterLineFeed = true;
				}
				// A null result still reaches setFc, which clears any filter on the delegate; a
				// non-null result switches on record-builder mode.
				FilterCollection fc = updateFilter(lbm);
				if(fc != null) useRecordBuilder = true;
				zalmerioCollectionLds.setFc(fc);
				LinearRecordBuilder recBuilder = null;
				// Exactly one branch runs, chosen by the delegate's concrete type; Windows event
				// delegates force line feeds whether or not a builder is found.
				if(zalmerioCollectionLds instanceof ZalmeRioCollectionWinEventDataSource){
					forceWriterLineFeed = true;
					recBuilder = WinEventAdminHelper.getLogRecordBuilder(lbm);
				}else if(zalmerioCollectionLds instanceof ZalmeRioCollectionXMLDataSource){
					recBuilder = (LinearRecordBuilder)XMLLogAdminHelper.getXMLRecordBuilder(lbm);
				}else if(zalmerioCollectionLds instanceof ZalmeRioCollectionMultiFilesDataSource){
					recBuilder = LogAdminHelper.getLogRecordBuilder(lbm);
				}else if(zalmerioCollectionLds instanceof ZalmeRioCollectionDBOnlineDataSource){
					recBuilder = DatabaseAdminHelper.getOnlineRecordBuilder(lbm);
				}else if(zalmerioCollectionLds instanceof ZalmeRioCollectionRemoteDataSource){
					// Remote delegates always ask for record results and take the builder from the
					// proxy manager's source type; if there is no proxy or the type matches no
					// branch, recBuilder stays null and useRecordBuilder is switched off below.
					useRecordBuilder = true;
					LogBrowsingManager proxy = RemoteAdminHelper.getRemoteLbm(lbm);
					if(proxy != null){
						DefaultLinearDataBuilder dldb = (DefaultLinearDataBuilder)proxy.getDefaultLinearDataBuilder();
						LinearDataSource ds = dldb.getLinearDataSource();
						if(ds instanceof MultiFilesDataSource){
							recBuilder = LogAdminHelper.getLogRecordBuilder(proxy);
						}else if(ds instanceof WinEventDataSource){
							recBuilder = WinEventAdminHelper.getLogRecordBuilder(proxy);
						}else if(ds instanceof XMLElementDataSource){
							recBuilder = XMLLogAdminHelper.getXMLRecordBuilder(proxy);
						}
						else if(ds instanceof OnlineDBDataSource){
							recBuilder = DatabaseAdminHelper.getOnlineRecordBuilder(proxy);
						}
					}
				}
				// The delegate is initialised before the builder is attached, so the builder set
				// below is the one left on it.
				zalmerioCollectionLds.init();
				if(recBuilder != null){
					// The builder keeps the original data with each result and leaves the data
					// unmasked.
					recBuilder.setAddOrigDataToResult(true);
					recBuilder.setMaskData(false);						
					// Example: a filter id is set and the delegate is multi-files, so
					// useRecordBuilder and forceWriterLineFeed both end true; with no filter id
					// the builder is still attached, but record results stay off and the line-feed
					// flag is unchanged.
					if(useRecordBuilder)forceWriterLineFeed = true;
					zalmerioCollectionLds.setRecBuilder(recBuilder);
				}else{
					useRecordBuilder = false;
				}
				zalmerioCollectionLds.setCreateLogRecordResults(useRecordBuilder);
			}
		}catch(Exception e){
			log.error("Failed to get log browsing manager for id " + lbmId, e);
		}
	}
	
	public void dispose() {
		if(lbm != null){			
			lbm.dispose();			
		}		
	}

	/**
	 * Returns null when the manager is null or lbmFilterId is null or empty. Example: "a,b"
	 * becomes the list [a, b] and a multi-filter named after the manager plus " collection". "a,"
	 * also takes this path, but split drops the trailing empty part and leaves [a]. A single id
	 * with no comma is looked up directly in the manager's filter manager.
	 */
	protected FilterCollection updateFilter(LogBrowsingManager lbm){			
		if(lbm != null){	
			String filterId = lbmFilterId;
			if(filterId != null && filterId.indexOf(",") != -1){
				String[] filterIds = filterId.split(",");
				LinkedList filtersList = new LinkedList();
				for (int i = 0; i < filterIds.length; i++) {
					filtersList.add(filterIds[i]);
				}
				return FilterManager.createMultiFilter(lbm.getName() + " collection", lbm, filtersList);
			}else if(filterId != null && filterId.length() > 0){
				return lbm.getFilterManager().getFilterCollectionById(filterId);				
			}
		}
		return null;
	}

	/**
	 * Passing false for checkIfUpdated skips the needToUpdate check. If an earlier init failed
	 * before building the delegate, init runs again here when a manager is present.
	 */
	public void update(boolean checkIfUpdated,
			ZalmerioCollectionDsRequest request) {		
		if(!checkIfUpdated || needToUpdate()){
			if(lbm != null && zalmerioCollectionLds == null){
				init();
			}
			if(zalmerioCollectionLds != null){
				zalmerioCollectionLds.update(checkIfUpdated,request);
			}
		}		
	}

	public void update(boolean checkIfUpdated) {
		update(checkIfUpdated, null);		
	}

	public void close() {
		if(lbm != null){
			lbm.dispose();			
		}	
	}

	public void gotoStart() {
		if(zalmerioCollectionLds != null){
			zalmerioCollectionLds.gotoStart();
		}
	}

	public void setDataViewMode(int dataViewMode) {
		if(zalmerioCollectionLds != null){
			zalmerioCollectionLds.setDataViewMode(dataViewMode);
		}	
	}

	public void setCompleteDataRefInfo() {
		if(zalmerioCollectionLds != null){
			zalmerioCollectionLds.setCompleteDataRefInfo();
		}
	}

	public DataPacket getNextPacket(LinearDataSource ds, DataSourceResult dsr) {
		if(zalmerioCollectionLds != null){
			return zalmerioCollectionLds.getNextPacket(ds, dsr);
		}
		return null;
	}

	public boolean useFileNamesMapper() {
		if(zalmerioCollectionLds != null){
			return zalmerioCollectionLds.useFileNamesMapper();
		}
		return false;
	}

	public boolean setFileDataSourceCacheMetadata(boolean cacheMetadata) {
		if(zalmerioCollectionLds != null){
			return zalmerioCollectionLds.setFileDataSourceCacheMetadata(cacheMetadata);
		}
		return false;
	}

	public DataSource getDataSourceByMetaData(DataSourceMetaData meta,
			HashSet mappedDataSources) {
		if(zalmerioCollectionLds != null){
			return zalmerioCollectionLds.getDataSourceByMetaData(meta, mappedDataSources);
		}
		return null;
	}

	public LinearDataSource getNextDataSource() {
		if(zalmerioCollectionLds != null){
			return zalmerioCollectionLds.getNextDataSource();
		}
		return null;
	}

	/**
	 * Returns null in every case and never asks the delegate.
	 */
	public LinearDataSource getDataSourceByName(String dsName) {
		return null;
	}

	public long getTotalSize() {
		if(zalmerioCollectionLds != null){
			return zalmerioCollectionLds.getTotalSize();
		}
		return -1;
	}

	public LinearDataSource getDataSource() {
		if(zalmerioCollectionLds != null){
			return zalmerioCollectionLds.getDataSource();
		}
		return null;
	}

	public long getPosition(DataSource ds, DataSourceResult dsr) {
		if(zalmerioCollectionLds != null){
			return zalmerioCollectionLds.getPosition(ds, dsr);
		}
		return 0;
	}

	protected FileLocationInfoQuery createFileLocationInfoQuery() {
		if(zalmerioCollectionLds != null){
			return zalmerioCollectionLds.createFileLocationInfoQuery();
		}
		return null;
	}

	public boolean dsChanged() {
		if(zalmerioCollectionLds != null){
			return zalmerioCollectionLds.dsChanged();
		}
		return false;
	}

	public void updateDs() {
		if(zalmerioCollectionLds != null){
			zalmerioCollectionLds.updateDs();
		}	
	}

	public DataPacket getNextPacket() throws Exception{
		if(zalmerioCollectionLds != null){
			return zalmerioCollectionLds.getNextPacket();
		}
		return null;
	}

	public DataReference getRef() {
		if(zalmerioCollectionLds != null){
			return zalmerioCollectionLds.getRef();
		}
		return null;
	}
	
	public boolean isForceWriterLineFeed() {
		return forceWriterLineFeed;
	}
	
	public void setForceWriterLineFeed(boolean forceWriterLineFeed) {
		this.forceWriterLineFeed = forceWriterLineFeed;
	}

	public String getLbmFilterId() {
		return lbmFilterId;
	}

	public void setLbmFilterId(String lbmFilterId) {
		this.lbmFilterId = lbmFilterId;
	}

	public boolean isUseRecordBuilder() {
		return useRecordBuilder;
	}

	public void setUseRecordBuilder(boolean useRecordBuilder) {
		this.useRecordBuilder = useRecordBuilder;
	}

	public long getLastModified() {
		if(zalmerioCollectionLds != null){
			return zalmerioCollectionLds.getLastModified();
		}
		return -1;
	}
	
	 public void updateLastModified() {
		 if(zalmerioCollectionLds != null){
			 zalmerioCollectionLds.updateLastModified();
		}
	 }

	/**
	 * The request is stored on this object and on the current delegate; this method does not pass
	 * it to a delegate that a later init creates.
	 */
	public void setRequest(AdapterCollectionRequest request) {
		super.setRequest(request);	
		if(zalmerioCollectionLds != null){
			zalmerioCollectionLds.setRequest(request);
		}
	}
	
	/**
	 * With no delegate this returns true, unlike the other boolean forwards, which default to
	 * false.
	 */
	public boolean canAddPacketDelimiter() {
		if(zalmerioCollectionLds != null){
			return zalmerioCollectionLds.canAddPacketDelimiter();
		}
		return true;
	}

	public boolean isConnected() {
		if(zalmerioCollectionLds != null){
			return zalmerioCollectionLds.isConnected();
		}	
		return false;
	}

	public boolean isDynamic() {
		if(zalmerioCollectionLds != null){
			return zalmerioCollectionLds.isDynamic();
		}
		return false;
	}
}
