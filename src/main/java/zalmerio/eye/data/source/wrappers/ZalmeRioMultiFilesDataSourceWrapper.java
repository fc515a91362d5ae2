/*
 * Handles a data source made of several files, held as an ordered list by the multi data source
 * manager. getNextDataSource walks that list one file per call. The first call returns the file at
 * the manager's current position, and each later call moves one file forward. Change checks, view
 * mode and last-modified time use the current file, while metadata and name come from the last
 * file in the list. Reloads such as updateDs and getLastDataReference save the read position and
 * restore it afterwards.
 */
package zalmerio.eye.data.source.wrappers;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;

import zalmerio.eye.data.inputs.io.LinearFileReader;
import zalmerio.eye.data.log.external.IntervalDataSource;
import zalmerio.eye.data.log.files.FileDataReference;
import zalmerio.eye.data.log.files.FileDataSource;
import zalmerio.eye.data.log.files.FileDataSourceMetaData;
import zalmerio.eye.data.log.files.MultiFilesDataSource;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.DataSource;
import zalmerio.eye.data.source.DataSourceResult;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.data.source.LinearMultiDataSourceManager;
import zalmerio.eye.data.source.meta.DataSourceMetaData;

public class 
    ZalmeRioMultiFilesDataSourceWrapper
        extends ZalmeRioLinearDataSourceWrapper
{

    /**
     * False until getNextDataSource has returned its first file; it decides whether the current
     * position is returned as it is or advanced.
     */
    protected boolean
        firstDataSourceFetched = false;
    
    public ZalmeRioMultiFilesDataSourceWrapper(){
    }
    
    /**
     * Returns null when the data source is missing or is not a multi-files source.
     */
    public MultiFilesDataSource getMultiFilesDataSource(){
        LinearDataSource ds;

        if ((ds = getDataSource()) != null &&
            (ds instanceof MultiFilesDataSource)){

            return (MultiFilesDataSource)ds;
        }
        
        return null;
    }
    
    public void update(boolean checkIfUpdated){
        // When checkIfUpdated is true and needToUpdate reports no change, nothing is refreshed.
        if (checkIfUpdated){
            if (!needToUpdate()){
                return;
            }
        }
        
        if (lds != null){
            try {
                // An interval source has background use turned off, its pumper set up and pumping
                // started, in that order, before the generic update.
                if (lds instanceof IntervalDataSource){
                    IntervalDataSource
                        intervalDataSource = (IntervalDataSource)lds;

                    intervalDataSource.setAllowUseInBackground(false);
                    intervalDataSource.initPumper();
                    intervalDataSource.startPumpingData();
                }
                
                lds.update();
                // The updated flag is set only when the update did not throw; failures are just
                // logged.
                updated = true;
                
            } catch (Exception e){
                log.error("Failed to update data source " + lds, e);
            }
        }
    }
    
    public void setCompleteDataRefInfo(){
        MultiFilesDataSource mfds = getMultiFilesDataSource();
        if (mfds != null){
            mfds.setUpdateLines(true);
        }
    }
    
    public LinearDataSource getNextDataSource(){
        
        // When the current file no longer matches its file on disk, the source is reloaded first
        // and its read position restored.
        if (!validateDs()) updateDs(); 
        
        MultiFilesDataSource mfds = getMultiFilesDataSource();
        
        if (mfds != null){
            LinearMultiDataSourceManager 
                lmdsm = mfds.getDataSourceManager();
            
            if (lmdsm != null) {
                int 
                    index = lmdsm.getCurrentPosition();
                
                // Example: with the current position at 2, the first call returns file 2 and later
                // calls return files 3, 4 and so on. Once the index reaches the file count, the
                // call returns null.
                if (firstDataSourceFetched){
                    index++;
                } else {
                    firstDataSourceFetched = true; // When we are invoking the method for the first time we are expecting to get the first data source in the list.
                }
                
                // A position of -1 is rejected only on the first call; on later calls the
                // increment has already turned it into 0.
                if ((index != -1) &&
                    (index < lmdsm.getDataSourceCount())){
                    
                    // The manager's position is moved to the file being returned, so the next call
                    // advances from there.
                    lmdsm.setPosition(index);
                    LinearDataSource 
                        ds = (LinearDataSource)lmdsm.getDataSourceAt(index);
                    
                    if (ds instanceof FileDataSource) {

                        LinearFileReader
                            reader = ((FileDataSource)ds).getLinearFileReader();
                        
                        if (reader != null) {
                            try {
                                // The returned length is not used. An IOException is only logged,
                                // and the file is still returned.
                                reader.length();
                            } catch (IOException e) {
                                log.error("Failed to length of " + ds, e);
                            }
                        }
                    }
                    
                    return ds;
                }
            }
        }
        
        return null;
    }
    
    public LinearDataSource getCurrentDataSource(){ // We want the current file and not the DataSource...
        return getCurrentFileDs();
    }
    
    /**
     * Finds a file whose metadata matches meta and that is not already in mappedDataSources. The
     * match is added to that set so that no later call returns the same file again.
     */
    public DataSource getDataSourceByMetaData(
        DataSourceMetaData meta, HashSet mappedDataSources){
        
        MultiFilesDataSource mfds = getMultiFilesDataSource();
        
        if (mfds != null){
            LinearMultiDataSourceManager 
                lmdsm = mfds.getDataSourceManager();
            
            int
                index = lmdsm.getDataSourceIndexByKey(meta.getDsName());
            
            if (index >= 0){
                DataSource
                    ds = lmdsm.getDataSourceAt(index);
                                
                if (((mappedDataSources == null) ||
                    !mappedDataSources.contains(ds)) && 
                    (ds instanceof FileDataSource) &&
                    (((FileDataSource)ds).metaDataMatches(meta))){

                    if (mappedDataSources != null){
                        mappedDataSources.add(ds);
                    }
                    return ds;
                }
            }
            
            int
                fileDsCount = lmdsm.getDataSourceCount();
            
            for (int i = 0; i < fileDsCount; i++){
                
                // The keyed file was already checked above, so the scan skips it.
                if ((index >= 0) &&
                    (i == index)){
                    continue;
                }
                
                DataSource
                    ds = lmdsm.getDataSourceAt(i);
                
                // The scan finds a match only when mappedDataSources is non-null; with a null set,
                // only the keyed lookup can succeed.
                if ((mappedDataSources != null) &&
                    !mappedDataSources.contains(ds) && 
                    (ds instanceof FileDataSource) &&
                    (((FileDataSource)ds).metaDataMatches(meta))){
                
                    mappedDataSources.add(ds);
                    return ds;
                }
            }
        }
        
        return null;
    }
    
    /**
     * Returns the file pointer from the data source's current reference. It returns 0 for a
     * non-file source, a null reference or an exception.
     */
    public long getPosition(DataSource ds, DataSourceResult dsr){
        FileDataReference
            fdr = null;

        FileDataSource
            fds = null;

        try {
            if (ds instanceof FileDataSource){
                fds = (FileDataSource)ds;
                fdr = (FileDataReference)fds.getRef();
                if (fdr != null){
                    return fdr.getPointer();
                }
            }
        } catch (Exception e) {
            log.error("Failed to get position from " + ds, e);
        }
        
        return 0;
    }
    
    /**
     * Sets the cache flag on every file source and returns the flag that the last file in the list
     * had before the change. It returns false when there are no file sources.
     */
    public boolean setFileDataSourceCacheMetadata(boolean cacheMetadata){
        
        MultiFilesDataSource 
            mfds = getMultiFilesDataSource();
        
        boolean
            previousIsCacheMetadata = false;
        
        if (mfds != null){
            LinearMultiDataSourceManager 
                lmdsm = mfds.getDataSourceManager();
            
            int
                fileDsCount = lmdsm.getDataSourceCount();
            
            for (int i = 0; i < fileDsCount; i++){
                
                DataSource
                    ds = lmdsm.getDataSourceAt(i);
                
                if (ds instanceof FileDataSource){
                    previousIsCacheMetadata = 
                        ((FileDataSource)ds).isCacheMetadata();

                    ((FileDataSource)ds).setCacheMetadata(
                        cacheMetadata);
                }
            }
            
            return previousIsCacheMetadata;
        }

        return previousIsCacheMetadata;
    }
    
    public boolean useFileNamesMapper(){
        return true;
    }
    
    /**
     * Returns the manager's current file, or null when there is no multi-files source or no
     * manager.
     */
    protected FileDataSource getCurrentFileDs(){
        MultiFilesDataSource mfds = getMultiFilesDataSource();
        if (mfds != null){
            LinearMultiDataSourceManager 
                lmdsm = mfds.getDataSourceManager();
            
            if (lmdsm != null){
                return (FileDataSource)lmdsm.getCurrentDataSource();
            }
        }
        return null;
    }
    
    /**
     * Takes the file at index count - 1, which is the last file in the list.
     */
    protected FileDataSource getLastFileDs(){
        MultiFilesDataSource mfds = getMultiFilesDataSource();
        if (mfds != null){
            LinearMultiDataSourceManager 
                lmdsm = mfds.getDataSourceManager();
            
            if (lmdsm != null){
                return (FileDataSource)lmdsm.getDataSourceAt(
                        lmdsm.getDataSourceCount() - 1);
            }
        }
        return null;
    }
    
    protected DataSourceMetaData getDataSourceMetaData(FileDataSource fds){
        return fds.getMetaData();
    }
  
    public boolean dsChanged(){
        
        FileDataSource fds = getCurrentFileDs();
        
        // Reports no change when there is no current file.
        if (fds != null){
            return fds.dsChanged();
        }
        
        return false;
    }
    
    public boolean isChanged(){
    
        FileDataSource fds = getCurrentFileDs();
    
        if (fds != null){
            return fds.isChanged();
        }
    
        return false;
    }

    /**
     * The current file's reference is captured before the reload and reapplied afterwards, so the
     * read position survives the update. Without a current file, nothing is reloaded.
     */
    public void updateDs(){
        MultiFilesDataSource
            mfds = getMultiFilesDataSource();
        
        if (mfds != null){
            try {
                FileDataSource 
                    fds = getCurrentFileDs();

                if (fds != null){
                    DataReference
                        ref = fds.getRef();

                    mfds.update();
                    fds.goToByRef(ref);
                }
                
            } catch (Exception e){
                log.error("Failed to update data source", e);
            }
        }
    }
    
    /**
     * Compares the current file source with its own file; it returns false when there is no
     * current file.
     */
    public boolean validateDs(){
        FileDataSource 
            fds = getCurrentFileDs();

        if (fds != null){
            File
                f = fds.getFile();
            
            return fds.checkEquals(f);
        }
        
        return false;
    }
    
    /**
     * After the parent applies the mode, the current file is switched to forward-only reading
     * whatever mode was given.
     */
    public void setDataViewMode(int dataViewMode){
        super.setDataViewMode(dataViewMode);
        FileDataSource
            fds = getCurrentFileDs();

        if (fds != null){
            fds.setForwardReadingOnly(true);
        }
    }
    
    public void updateLastModified(){
        FileDataSource
            fds = getCurrentFileDs();

        if (fds != null){
            File
                file = fds.getFile();

            if (file != null){
                // Uses the file's timestamp on disk, which java.io.File reports as 0 when the file
                // does not exist.
                setLastModified(file.lastModified());
            }
        }
    }
    
    public DataSourceMetaData getMetaData(){
        FileDataSource
            fds = getLastFileDs();
        
        if (fds != null){
            return fds.getMetaData();
        }
        
        return null;
    }
    
    public String getDataSourceName(){
        FileDataSource
            fds = getLastFileDs();
        
        if (fds != null){
            return fds.getName();
        }
        
        return null;
    }
    
    /**
     * Equal only when both are file metadata and compareTo returns 0; any other type counts as not
     * equal.
     */
    public boolean metaDatasEqual(DataSourceMetaData md1, DataSourceMetaData md2){
        if ((md1 instanceof FileDataSourceMetaData) &&
            (md2 instanceof FileDataSourceMetaData)){
            
            FileDataSourceMetaData
                fdsmd1 = (FileDataSourceMetaData)md1,
                fdsmd2 = (FileDataSourceMetaData)md2;
            
            if (fdsmd1.compareTo(fdsmd2) == 0){
                return true;
            } else {
                return false;
            }
        }
        
        return false;
    }
    
    /**
     * Saves the current reference, jumps to the end to read the reference there, and restores the
     * saved position in finally. On failure the result is null.
     */
    public DataReference getLastDataReference(){
        MultiFilesDataSource 
            mfds = getMultiFilesDataSource();
        
        DataReference
            ref = null;
        
        if (mfds != null){
            DataReference
                orgRef = null;

            try {
                orgRef = mfds.getRef();
                mfds.goEnd();
                ref = mfds.getRef();

            } catch (Exception e) {
                log.error("Failed to get multi files data reference", e);
            } finally {
                // When the original reference could not be read, the position is not restored.
                if (orgRef != null){
                    try {
                        mfds.goToByRef(orgRef);
                    } catch (Exception e) {
                        log.error("Failed to reset multi files data reference " + orgRef.getKey(), e);
                    }
                }
            }
        }
        
        return ref;
    }
}
