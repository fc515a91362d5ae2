/*
 * Moves log files from source locations to a file target: run first copies (or prunes) each
 * eligible source, then deletes sources whose age makes them due for removal. Both passes get a
 * map from a directory key to a list of source files through getSources. getSources takes the
 * files named in the request for the given action or, with no request, merges the file lists of
 * every configured read or delete location. getTargetFile picks each source's destination: the
 * single "write" file of the request, or else a path under the configured target location. When
 * files are deleted, their entries are also dropped from the writers' metadata properties of the
 * cuId and caId parsed from the directory key, and the properties are saved again.
 */
package com.zalmerio.logcollection.storage.adapters;

import com.zalmerio.logcollection.CollectionUnit;
import com.zalmerio.logcollection.CollectionUnitsManager;
import com.zalmerio.logcollection.LogCollectionManager;
import com.zalmerio.logcollection.admin.helpers.LogCollectionHelper;
import com.zalmerio.logcollection.data.writers.FilePacketWriter;
import com.zalmerio.logcollection.locations.FileLocationInfoWrapper;
import com.zalmerio.logcollection.locations.LocationInfo;
import com.zalmerio.logcollection.locations.LocationInfoWrapper;
import com.zalmerio.logcollection.locations.files.FileLocationInfo;
import com.zalmerio.logcollection.locations.files.FileLocationInfoQuery;
import com.zalmerio.logcollection.locations.files.FileLocations;
import com.zalmerio.logcollection.storage.StorageAdapter;
import com.zalmerio.logcollection.storage.StorageRequest;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import zalmerio.eye.util.FileUtil;

public class FilesStorageAdapter extends StorageAdapter{
	
	/**
	 * Value returned by getType to identify this adapter kind.
	 */
	public static final String FILES_ADAPTER_TYPE = "files" ;
	/**
	 * Key under which getSources groups a request's explicit file list; getTargetFile treats it as
	 * "no subdirectory", so those files go straight into the target path.
	 */
	public final static String NO_ROOT = "NO_ROOT";

	@Override
	public void connect() throws Exception {
		
	}

	/**
	 * Copying runs before deletion, so a file listed for both actions is copied before the delete
	 * pass can remove it; synchronized keeps the two passes of different requests from
	 * interleaving on one adapter.
	 */
	@Override
	public synchronized void run(StorageRequest request) {
		copyFiles(request) ;
		deleteFiles(request);
	}
	
	protected FileLocationInfo[] getAllFileLocationInfos(){
		CollectionUnitsManager cuMgr = LogCollectionManager.getInstance().getCollectionUnitsManager() ;
		CollectionUnit[] cus = cuMgr.getAllCollectionUnits() ;
		for (int i = 0; i < cus.length; i++) {			
		}
		return null ;
	}
	
	/**
	 * For each directory group, a source due for archiving is copied to its target; one that is
	 * not but is due for deletion is deleted here already.
	 */
	protected void copyFiles(StorageRequest request){
		if(log.isDebugEnabled()){
			log.debug("start copying files") ;
		}
		if(getTarget() == null){
			return ;
		}
		
		HashMap sourcesMap = getSources(request, "read") ;
		if (sourcesMap == null || sourcesMap.isEmpty()){
			return;
		}
		Map.Entry entry = null ;
		Iterator it = sourcesMap.entrySet().iterator() ;
		while (it.hasNext()){
			entry = (Map.Entry)it.next() ;
			String dir = (String)entry.getKey() ;
			List sourcesList = (List) entry.getValue();
			if(sourcesList == null){
				continue ;
			}
			File[] sources = (File[])sourcesList.toArray(new File[sourcesList.size()]) ;
			if(sources == null){
				continue ;
			}
			File targetFile = null ;
			// Target paths already written in this group; once a second source maps to a used
			// path, overwrite becomes false and stays false for the rest of the group, e.g. a.log
			// and b.log both resolving to /t/x.log copy with true, then false.
			HashSet usedTargets = new HashSet() ;
			boolean overwrite = true ;
			for (int i = 0; i < sources.length; i++) {
				long lastModified = sources[i].lastModified() ;
				// The target is resolved before the age check, so a null target only matters when
				// the file is actually copied.
				targetFile = getTargetFile(request, dir, sources[i]) ;
				if(targetFile != null){
					if(usedTargets.contains(targetFile.getAbsolutePath())){
						overwrite = false ;
					}
					else{
						usedTargets.add(targetFile.getAbsolutePath()) ;
					}
				}
				try {
					if(needToArchive(lastModified)){	
						if(log.isDebugEnabled()){
							log.debug("copying source " +sources[i]) ;
						}
						if(targetFile == null){
							log.error("No target file for source " +sources[i].getAbsolutePath()) ;
							continue ;
						}
						// The target directory may include the group's directory key as a subpath
						// that does not exist yet.
						targetFile.getParentFile().mkdirs() ;
						FileUtil.copy(sources[i], targetFile, overwrite) ;
					}
					else if(needToDelete(lastModified)){						
						FileUtil.deleteFile(sources[i]) ;
					}
				} catch (IOException e) {
					log.error("Failed to copy file " +sources[i].getAbsolutePath() + " to " + targetFile.getAbsolutePath(), e) ;
				}				
			}
		}
		if(log.isDebugEnabled()){
			log.debug("finished copying files") ;
		}
	}
	
	/**
	 * Handles the "delete" sources: per directory group it loads the writers' metadata, deletes
	 * each due file, removes that file's entry, and saves the metadata once if anything was
	 * removed.
	 */
	protected void deleteFiles(StorageRequest request){
		HashMap sourcesMap = getSources(request, "delete") ;
		if (sourcesMap == null){
			return;
		}
		Map.Entry entry = null ;
		FileLocationInfo checksumLocationInfo = null;
		
		// Fallback used when the packet writer of cuId has no checksum location of its own.
		FileLocationInfo defaultChecksumLocationInfo = LogCollectionManager.getInstance().getSystemMgr().getDefaultChecksumLocationInfo() ;
		
		Iterator it = sourcesMap.entrySet().iterator() ;
		while (it.hasNext()){
			boolean removedFromProp = false;
			entry = (Map.Entry)it.next() ;
			String dir = (String)entry.getKey() ;
			
			String[] cuAndCaIds = getCuAndCaIds(dir); 
			checksumLocationInfo = null;
			String cuId = null;
			String caId = null;
			if(cuAndCaIds != null && cuAndCaIds.length == 2){
				cuId = cuAndCaIds[0] ;
				caId = cuAndCaIds[1] ;
				
				// With no packet writer for cuId, checksumLocationInfo stays null and is passed to
				// getWritersMeta as null.
				FilePacketWriter pw = LogCollectionHelper.getFilePacketWriterFromCollectionUnitId(cuId) ;
				if(pw != null){
					checksumLocationInfo = pw.getChecksumLocationInfo() ;
					if(checksumLocationInfo == null){
						checksumLocationInfo = defaultChecksumLocationInfo ;
					}
				}
			}
			
			Properties prop = null ;
			// Metadata is loaded only when both ids are non-empty; otherwise files are deleted
			// without touching any properties.
			if(cuId != null && cuId.length() > 0 && caId != null && caId.length() > 0){
				prop = LogCollectionHelper.getWritersMeta(checksumLocationInfo, cuId, caId) ;
			}
			
			List sourcesList = (List) entry.getValue();
			if(sourcesList == null){
				continue ;
			}
			File[] sources = (File[])sourcesList.toArray(new File[sourcesList.size()]) ;
			if(sources == null){
				continue ;
			}
			File targetFile = null ;
			for (int i = 0; i < sources.length; i++) {
				long lastModified = sources[i].lastModified() ;
				targetFile = getTargetFile(request, dir, sources[i]) ;
				try {
					if(needToDelete(lastModified)){
						if(log.isDebugEnabled()){
							log.debug("deleting source " +sources[i]) ;
						}
						if(prop != null){
							// The key is the parent's absolute path joined to the name by a
							// backslash, e.g. C:\logs\cu1\ca1 and a.log give
							// C:\logs\cu1\ca1\a.log; it must match the keys stored in the
							// properties.
							String fileName = sources[i].getParentFile().getAbsolutePath() + "\\"+ sources[i].getName() ;
							if(prop.containsKey(fileName)){
								prop.remove(fileName) ;
								removedFromProp = true;
							}
						}
						FileUtil.deleteFile(sources[i]) ;
					}
				} catch (IOException e) {
					log.error("Failed to copy file " +sources[i].getAbsolutePath() + " to " + targetFile.getAbsolutePath(), e) ;
				}				
			}
			// One save per group, and only when an entry was removed, so unchanged metadata is not
			// rewritten.
			if(removedFromProp){
				LogCollectionHelper.saveWriterMetaDatasDigest(prop, checksumLocationInfo, cuId, caId) ;
			}
		}
	}
	
	/**
	 * A request whose "write" location lists exactly one file wins, whatever the source or dir.
	 * Otherwise the name comes from the configured target's pattern, queried with the current time
	 * and the source name, with dir appended to its path unless dir is empty or NO_ROOT. Returns
	 * null if neither case yields a name.
	 */
	protected File getTargetFile(StorageRequest request, String dir, File source){
		File targetFile = null ;
		
		if(request != null){
			LocationInfoWrapper targetWrapper = request.getWrapperByAction("write") ;
			if(targetWrapper != null){
				FileLocationInfoWrapper fileTarget = (FileLocationInfoWrapper)targetWrapper ;
				FileLocations fileLocations = fileTarget.getFileLocations() ;
				if(fileLocations != null){
					File[] files = fileLocations.getFilesArr() ;
					// A write list with zero or several files is ignored, and the configured
					// target is used instead.
					if(files != null && files.length == 1){
						targetFile = files[0] ;
					}
				}
			}
		}
		if(targetFile == null){
			FileLocationInfo targetInfo = getTargetFileLocationInfo();
			if(targetInfo != null){
				
				targetInfo.init() ;
				FileLocationInfoQuery q = new FileLocationInfoQuery() ;
				q.setTime(System.currentTimeMillis()) ;
				if(source != null){
					q.setFileName(source.getName()) ;
				}
				String fileName = targetInfo.getFileName(q) ;
				String dirName = targetInfo.getPath() ;
				if(fileName != null && fileName.length() > 0){
					if(dir != null && dir.length() > 0 && ! dir.equals(NO_ROOT)){						
						// If the path already ends in a separator, dir is appended as is;
						// otherwise a backslash is used when the path contains one, else a slash,
						// e.g. "D:\arch" + "cu1\ca1" gives "D:\arch\cu1\ca1" and "/var/arch" +
						// "cu1/ca1" gives "/var/arch/cu1/ca1".
						if(dirName.endsWith("/") || dirName.endsWith("\\")){
							dirName = dirName + dir ;
						}
						else{
							if(dirName.indexOf("\\") != -1){
								dirName = dirName + "\\" + dir ;
							}
							else{
								dirName = dirName + "/" + dir ;
							}						
						}
							
					}
					targetFile = new File(dirName, fileName) ;
				}				
			}
		}
		return targetFile ;
	}

	@Override
	public void close() {
		
	}

	@Override
	public void stop() {

	}
	
	/**
	 * Any action other than "read" or "delete", or null, yields null, which getSources turns into
	 * an empty map.
	 */
	public FileLocationInfo[] getFiles(String action){
		if(action != null){
			if(action.equals("read")){
				return getReadFiles() ;
			}
			else if (action.equals("delete")){
				return getDeleteFiles() ;
			}			
		}
		return null ;
	}
	
	/**
	 * Keeps only file locations from the parent's read sources; other kinds are skipped, giving an
	 * empty array if none match, or null when the parent returns null.
	 */
	public FileLocationInfo[] getReadFiles(){
		LocationInfo[] infos = super.getAllReadSources() ;
		if(infos == null){
			return null ;
		}
		List list = new LinkedList() ;
		for (int i = 0; i < infos.length; i++) {
			if(infos[i] instanceof FileLocationInfo){
				list.add(infos[i]) ;
			}
		}
		return (FileLocationInfo[])list.toArray(new FileLocationInfo[list.size()]) ;
	}
	
	public FileLocationInfo[] getDeleteFiles(){
		LocationInfo[] infos = super.getAllDeleteSources() ;
		if(infos == null){
			return null ;
		}
		List list = new LinkedList() ;
		for (int i = 0; i < infos.length; i++) {
			if(infos[i] instanceof FileLocationInfo){
				list.add(infos[i]) ;
			}
		}
		return (FileLocationInfo[])list.toArray(new FileLocationInfo[list.size()]) ;
	}
	
	/**
	 * Null when no target is configured or the target is not a file location.
	 */
	public FileLocationInfo getTargetFileLocationInfo(){
		LocationInfo target = super.getTarget() ;
		if(target != null && target instanceof FileLocationInfo){
			return (FileLocationInfo)target ;
		}
		return null ;
	}
	
	/**
	 * Because of this override, a non-file target looks like no target, and copyFiles returns
	 * before doing anything.
	 */
	@Override
	public LocationInfo getTarget(){
		return getTargetFileLocationInfo() ;
	}
	
	@Override
	public String getType(){
		return FILES_ADAPTER_TYPE ;
	}
	
	/**
	 * A request with an explicit file list puts all of them under NO_ROOT. A request wrapper
	 * without one uses that location's own directory map, which may be null. No request merges all
	 * configured locations for the action, where a later location's list replaces an earlier one
	 * with the same directory key. A request with no wrapper for the action gives an empty map.
	 */
	protected HashMap getSources(StorageRequest request, String action){
		HashMap readSourcesMap = new HashMap();
		File[] readSources = (File[])null ;
		if(request != null){
			LocationInfoWrapper sourcesWrapper = request.getWrapperByAction(action) ;
			if(sourcesWrapper != null){
				// The wrapper must be a FileLocationInfoWrapper, otherwise this cast throws
				// ClassCastException.
				FileLocationInfoWrapper fileSource = (FileLocationInfoWrapper)sourcesWrapper ;
				FileLocations fileLocations = fileSource.getFileLocations() ;
				if(fileLocations != null){
					readSources = fileLocations.getFilesArr() ;
					if(readSources != null){
						LinkedList list = new LinkedList() ;
						readSourcesMap.put(NO_ROOT, list) ;
						for (int i = 0; i < readSources.length; i++) {
							list.add(readSources[i]) ;
						}
						return readSourcesMap ;
					}
				}
				else{
					FileLocationInfo fileLocInfo = fileSource.getFileLocationInfo() ;
					if(fileLocInfo != null){
						readSourcesMap = fileLocInfo.getFilesList() ;
					}
						
				}
			}
		}
		else{
			FileLocationInfo[] locationInfos = getFiles(action) ;
			if(locationInfos != null){
				for (int i = 0; i < locationInfos.length; i++) {
					HashMap map = locationInfos[i].getFilesList() ;
					if(map != null){
						readSourcesMap.putAll(map) ;
					}
				}
				return readSourcesMap ;
			}
		}
		return readSourcesMap ;
	}
	
	/**
	 * Takes the last two path segments, e.g. "logs\cu1\ca1" gives {"cu1", "ca1"} and "cu1/ca1"
	 * gives {"cu1", "ca1"}. A key without separators, such as NO_ROOT, gives null. When a
	 * backslash is present, only backslashes are used to split.
	 */
	protected String[] getCuAndCaIds(String dirPath){
		String sep = null ;
		if(dirPath != null){
			if(dirPath.indexOf("\\") != -1){
				sep = "\\" ;
			}
			else if(dirPath.indexOf("/") != -1){
				sep = "/" ;
			}
		}
		if(sep != null){
			int index = dirPath.lastIndexOf(sep) ;
			String cuId = dirPath.substring(0, index) ;
			String caId = dirPath.substring(index + 1) ;
			index = cuId.lastIndexOf(sep) ;
			if(index != -1 ){
				cuId = cuId.substring(index + 1) ;
			}
			if(cuId != null && caId != null){
				return new String[] {cuId, caId} ;
			}
		}
		return null ;
	}
}
