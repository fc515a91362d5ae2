/*
 * Acts as the collection delegate over a MultiFilesDataSource: it walks its files one at a time
 * through the LinearMultiDataSourceManager and turns each read result into a StringDataPacket.
 * getNextDataSource moves the manager's position forward and reports the file just left as
 * collected. It also gives each new file its own cloned LogRecordBuilder. Most other methods act
 * on whichever file is current in the manager. update first starts the pumper when the wrapped
 * source is an IntervalDataSource. The firstDataSourceFetched flag makes the first
 * getNextDataSource call return the current file without moving forward.
 */
package zalmerio.eye.logcollection.datasources;

import com.zalmerio.logcollection.CollectionUnit;
import com.zalmerio.logcollection.LogCollectionManager;
import com.zalmerio.logcollection.collection.AdapterCollectionRequest;
import com.zalmerio.logcollection.collection.adapters.services.syslog.SyslogsManager;
import com.zalmerio.logcollection.data.DataPacket;
import com.zalmerio.logcollection.data.StringDataPacket;
import com.zalmerio.logcollection.locations.files.FileLocationInfoQuery;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;

import zalmerio.eye.admin.helpers.IntervalAdminHelper;
import zalmerio.eye.data.inputs.io.LinearFileReader;
import zalmerio.eye.data.linear.LinearRecordBuilder;
import zalmerio.eye.data.log.LogDataSource;
import zalmerio.eye.data.log.LogRecordBuilder;
import zalmerio.eye.data.log.external.IntervalDataSource;
import zalmerio.eye.data.log.files.FileDataReference;
import zalmerio.eye.data.log.files.FileDataSource;
import zalmerio.eye.data.log.files.MultiFilesDataSource;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.DataSource;
import zalmerio.eye.data.source.DataSourceResult;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.data.source.LinearMultiDataSourceManager;
import zalmerio.eye.data.source.meta.DataSourceMetaData;
import zalmerio.eye.logcollection.adapters.CollectionDataRef;
import zalmerio.eye.util.FileUtil;

public class ZalmeRioCollectionMultiFilesDataSource extends ZalmeRioCollectionLinearDataSource {
	
	protected boolean firstDataSourceFetched = false;

	/**
	 * Returns null when there is no source or it is another kind, and most methods below then fall
	 * back to their defaults.
	 */
	public MultiFilesDataSource getMultiFilesDataSource(){
		LinearDataSource ds = null;
		if((ds = getDataSource()) != null &&
				ds instanceof MultiFilesDataSource){
			return (MultiFilesDataSource)ds;
		}
		return null;
	}

	/**
	 * Passing false for checkIfUpdated skips the needToUpdate check. An interval source has
	 * background use switched off first. It gets a file filter only when the request's
	 * last-modified time is positive. Its pumper is initialised before pumping starts. updated is
	 * set only after lds.update succeeds; a failure is logged and leaves updated unchanged.
	 */
	public void update(boolean checkIfUpdated,
			ZalmerioCollectionDsRequest request) {
		if(!checkIfUpdated || needToUpdate()){
			if(lds != null){
				try{
					if(lds instanceof IntervalDataSource){
						IntervalDataSource intervalDataSource = (IntervalDataSource)lds;
						intervalDataSource.setAllowUseInBackground(false);
						if(request != null && request.getLastModified() > 0){
							IntervalAdminHelper.setFileFilter(intervalDataSource, request.getLastModified(), -1);
						}								
						intervalDataSource.initPumper();
						intervalDataSource.startPumpingData();
					}
					lds.update();			
					updated = true;
				}catch(Exception e){
					log.error("Failed to update data source " + lds, e);
				}
			}
		}		
	}

	public void setCompleteDataRefInfo() {
		MultiFilesDataSource mfds = getMultiFilesDataSource();
		if(mfds != null){
			mfds.setUpdateLines(true);	
		}					
	}

	/**
	 * Refreshes the current file when it no longer matches its File. Example with four files at
	 * position 2: the first call returns file 2 without collecting it. The next call computes
	 * index 3, reports file 2 as collected, sets position 3 and returns file 3. The call after
	 * that computes 4, which is not below the count, so it returns null, leaves the position alone
	 * and reports nothing.
	 */
	public LinearDataSource getNextDataSource() {
		if(!validateDs()){
			updateDs();
		}
		boolean isDsCollected = false;
		FileDataSource currentFds = getCurrentFileDs();
		MultiFilesDataSource mfds = getMultiFilesDataSource();		
		if(mfds != null){
			LinearMultiDataSourceManager lmdsm = mfds.getDataSourceManager();
			if(lmdsm != null){
				int index = lmdsm.getCurrentPosition();
				// the first call returns the current data source, later calls move on to the next one
				if(firstDataSourceFetched){
					index++;
					isDsCollected = true;
				}else{
					firstDataSourceFetched = true;
				}
				if(index != -1 && index < lmdsm.getDataSourceCount()){	
					if(isDsCollected){
						dsCollected(currentFds);
					}
					lmdsm.setPosition(index);
					LinearDataSource ds = (LinearDataSource)lmdsm.getDataSourceAt(index);
					if(ds instanceof FileDataSource){
						LinearFileReader reader = ((FileDataSource)ds).getLinearFileReader();
						if(reader != null){
							try{
								// The length is read and the result is not used; an IOException is
								// only logged, and the file is still returned.
								reader.length();
							}catch(IOException e){
								log.error("Failed to length of " + ds, e);
							}
						}
					}
					LinearRecordBuilder recBuilder = null;
					// Only a LogRecordBuilder with record results on is cloned, reset and bound to
					// the new file, and the clone then replaces the stored builder; if cloning or
					// binding throws, the error is logged and the previous builder stays in place.
					if((recBuilder = getRecBuilder()) != null && isCreateLogRecordResults() && recBuilder instanceof LogRecordBuilder){
						LogRecordBuilder logRecBuilder = (LogRecordBuilder)recBuilder;
						try{
							logRecBuilder = (LogRecordBuilder)logRecBuilder.clone();
							logRecBuilder.clearCurrentRef();
							logRecBuilder.reset();
							logRecBuilder.setDataSource((LogDataSource)ds);
							setRecBuilder(logRecBuilder);
						}catch(Exception e){
							log.error("Failed to clone log record builder", e);
						}
					}
					return ds;
				}
			}			
		}		
		return null;
	}

	public LinearDataSource getCurrentDataSource() {		
		return (LinearDataSource)getCurrentFileDs();
	}

	/**
	 * Collection metadata is unwrapped first. The file whose key equals the metadata name is tried
	 * first, then every other index in order. A match must be a FileDataSource that is not yet in
	 * mappedDataSources and whose metadata matches. Each match is added to the set, so one file
	 * maps to only one metadata across calls.
	 */
	public DataSource getDataSourceByMetaData(DataSourceMetaData meta, HashSet mappedDataSources) {
		if(meta instanceof ZalmerioCollectionDSMetaData){
			meta = ((ZalmerioCollectionDSMetaData)meta).getDsMetaData();
		}
		MultiFilesDataSource mfds = getMultiFilesDataSource();
		if(mfds != null){
			LinearMultiDataSourceManager lmdsm = mfds.getDataSourceManager();
			int index = lmdsm.getDataSourceIndexByKey(meta.getDsName());
			if(index >= 0 ){
				DataSource ds = lmdsm.getDataSourceAt(index);
				if((mappedDataSources == null || !mappedDataSources.contains(ds)) && 
				ds instanceof FileDataSource){
					if(((FileDataSource)ds).metaDataMatches(meta)){
						if(mappedDataSources != null)mappedDataSources.add(ds);
						return ds;
					}
				}
			}
			int fileDsCount = lmdsm.getDataSourceCount();
			for (int i = 0; i < fileDsCount; i++) {
				if(index < 0 || (i != index)){
					DataSource ds = lmdsm.getDataSourceAt(i);
					if((mappedDataSources == null || !mappedDataSources.contains(ds)) && 
							ds instanceof FileDataSource){
						if(((FileDataSource)ds).metaDataMatches(meta)){
							if(mappedDataSources != null)mappedDataSources.add(ds);
							return ds;
						}
					}
				}
			}
		}		
		return null;						
	}
	
	/**
	 * Returns the FileDataReference pointer of a file source; non-file sources, a null reference
	 * and any exception all give 0.
	 */
	public long getPosition(DataSource ds, DataSourceResult dsr){
		FileDataReference fdr = null;
		FileDataSource fds = null;
		try{
			if(ds instanceof FileDataSource){
				fds = (FileDataSource)ds;
				fdr = (FileDataReference)fds.getRef();
				if(fdr != null){
					return fdr.getPointer();
				}								
			}
		}catch(Exception e){
			log.error("Failed to get position from " + ds, e);
		}
		return 0;
	}

	/**
	 * Sets the flag on every file, but returns only the previous flag of the last FileDataSource
	 * in the list. Example: files holding true, false, true return true. It returns false when
	 * there are no files or no multi-file source.
	 */
	public boolean setFileDataSourceCacheMetadata(boolean cacheMetadata) {
		MultiFilesDataSource mfds = getMultiFilesDataSource();
		boolean previousIsCacheMetadata = false;
		if(mfds != null){
			LinearMultiDataSourceManager lmdsm = mfds.getDataSourceManager();
			int fileDsCount = lmdsm.getDataSourceCount();
			for (int i = 0; i < fileDsCount; i++) {				
				DataSource ds = lmdsm.getDataSourceAt(i);
				if(ds instanceof FileDataSource){
					previousIsCacheMetadata = ((FileDataSource)ds).isCacheMetadata();
					((FileDataSource)ds).setCacheMetadata(cacheMetadata);
				}
			}
			return previousIsCacheMetadata;					
		}		
		return previousIsCacheMetadata;
	}

	/**
	 * A null result gives no packet; otherwise the packet takes the value, a wrapped reference,
	 * the file pointer from getPosition, the source and the result length.
	 */
	public DataPacket getNextPacket(LinearDataSource ds, DataSourceResult dsr) {		
		if(dsr == null)return null;		
		DataPacket dp = new StringDataPacket();
		dp.setData(dsr.getValue());
		CollectionDataRef ref = new CollectionDataRef(dsr.getDataReference());
		dp.setRef(ref);
		dp.setPosition(getPosition(ds, dsr));
		dp.setSource(ds);
		dp.setLength(getLength(dsr));		
		return dp;
	}

	public boolean useFileNamesMapper() {
		return true;
	}
	
	/**
	 * Fills in the current file's name and directory; when there is no current file, the base
	 * query is returned unchanged.
	 */
	protected FileLocationInfoQuery createFileLocationInfoQuery(){
		FileLocationInfoQuery q = super.createFileLocationInfoQuery();
		MultiFilesDataSource mfds = getMultiFilesDataSource();
		if(mfds != null){
			LinearMultiDataSourceManager lmdsm = mfds.getDataSourceManager();
			if(lmdsm != null){
				FileDataSource fds = (FileDataSource)lmdsm.getCurrentDataSource();
				if(fds != null){
					File file = fds.getFile();
					if(file != null){
						q.setFileName(file.getName());
						// Takes the absolute path of the file's parent directory.
						q.setDirPath(file.getAbsoluteFile().getParent());
					}
				}
			}
		}
		return q;
	}
	
	/**
	 * Casts the manager's current entry, so it throws ClassCastException if that entry is not a
	 * FileDataSource.
	 */
	protected FileDataSource getCurrentFileDs(){
		MultiFilesDataSource mfds = getMultiFilesDataSource();
		if(mfds != null){
			LinearMultiDataSourceManager lmdsm = mfds.getDataSourceManager();
			if(lmdsm != null){
				return (FileDataSource)lmdsm.getCurrentDataSource();
			}
		}	
		return null;
	}
	
	public boolean dsChanged(){
		FileDataSource fds = getCurrentFileDs();		
		if(fds != null){
			return fds.dsChanged();
		}
		return false;
	}
	
	public boolean isChanged(){
		FileDataSource fds = getCurrentFileDs();		
		if(fds != null){
			return fds.isChanged();
		}
		return false;
	}
	
	public boolean isDynamic(){
		FileDataSource fds = getCurrentFileDs();		
		if(fds != null){
			return fds.isDynamicFile();
		}
		return false;
	}
	
	/**
	 * When there is no current file, nothing runs and mfds.update is skipped too.
	 */
	public void updateDs(){
		MultiFilesDataSource mfds = getMultiFilesDataSource();
		if(mfds != null){
			try{
				FileDataSource fds = getCurrentFileDs();
				if(fds != null)
				{
					// keep the current position across the refresh
					DataReference ref = fds.getRef();	
					mfds.update();
					fds.goToByRef(ref);
				}
			}catch(Exception e){
				log.error("Failed to update data source", e);
			}
		}
	}
	
	/**
	 * Returns false when there is no current file, so getNextDataSource then calls updateDs, which
	 * does nothing in that case.
	 */
	public boolean validateDs(){
		FileDataSource fds = getCurrentFileDs();
		if(fds != null){
			File f = fds.getFile();
			return fds.checkEquals(f);			
		}
		return false;
				
	}
	
	/**
	 * Whatever the mode, only the file that is current now is set to forward-only reading.
	 */
	public void setDataViewMode(int dataViewMode){
		super.setDataViewMode(dataViewMode);
		FileDataSource fds = getCurrentFileDs();
		if(fds != null){
			fds.setForwardReadingOnly(true);
		}
	}
	
	/**
	 * The stored time is left unchanged when there is no current file or it has no File.
	 */
	public void updateLastModified(){
		FileDataSource fds = getCurrentFileDs();
		if(fds != null){
			File file = fds.getFile();
			if(file != null){
				setLastModified(file.lastModified());
			}
		}		 
	}

	/**
	 * Deletes the collected file only when a request is set and its channel's collection unit is
	 * the default Windows syslog unit; a failed delete is logged and collection goes on.
	 */
	protected void dsCollected(FileDataSource fds){
		AdapterCollectionRequest r = getRequest();
		if(r != null){
			CollectionUnit cu = LogCollectionManager.getInstance().getCollectionUnitsManager().getCollectionUnit(r.getChId());
			if(SyslogsManager.getInstance().isDefaultWinSyslogCollectionUnit(cu)){
				File file = fds.getFile();
				if(file != null){
					try{
						FileUtil.deleteFile(file);
					}catch(IOException e){
						log.error("Failed to remove syslog file " + file, e );
					}
				}
			}			
		}
	}
	
	/**
	 * Connected means the manager holds at least one data source.
	 */
	public boolean isConnected() {
		MultiFilesDataSource mfds = getMultiFilesDataSource();
		if(mfds != null){
			LinearMultiDataSourceManager lmdsm = mfds.getDataSourceManager();
			if(lmdsm != null && lmdsm.getDataSourceCount() > 0){
				return true;
			}
			return false;
		}
		return false;
	}

}
