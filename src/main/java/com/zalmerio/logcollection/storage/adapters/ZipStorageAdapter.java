/*
 * Packs eligible source files into archives instead of copying them one by one, then deletes the
 * packed sources. copyFiles resolves the destination through updateTarget, and for each directory
 * group opens an archive on the first archivable file and adds files to it. It starts a new
 * archive whenever the current archive file has grown past maxArchiveFileSize, and deletes the
 * packed files only after closing the archive that holds them. Deleted files are dropped from the
 * writers' metadata properties of the group's cuId and caId, and the inherited run still performs
 * the parent's delete pass afterwards.
 */
package com.zalmerio.logcollection.storage.adapters;

import com.zalmerio.logcollection.LogCollectionManager;
import com.zalmerio.logcollection.admin.helpers.LogCollectionHelper;
import com.zalmerio.logcollection.data.writers.FilePacketWriter;
import com.zalmerio.logcollection.locations.FileLocationInfoWrapper;
import com.zalmerio.logcollection.locations.LocationInfoWrapper;
import com.zalmerio.logcollection.locations.files.FileLocationInfo;
import com.zalmerio.logcollection.locations.files.FileLocationInfoQuery;
import com.zalmerio.logcollection.locations.files.FileLocations;
import com.zalmerio.logcollection.storage.StorageRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.pack.ArchiveService;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.XMLUtil;

public class ZipStorageAdapter extends FilesStorageAdapter{

	public static final String MAX_ARCHIVE_FILE_SIZE_ATT = "maxArchiveFileSize";
	/**
	 * 1024*1024*500 = 524,288,000 bytes; the int product fits below 2,147,483,648, so it does not
	 * overflow before widening to long.
	 */
	public static final long DEFAULT_MAX_ARCHIVE_FILE_SIZE = 1024*1024*500 ;
	
	protected final static Logger log = Logger.getLogger(ZipStorageAdapter.class) ;
	
	/**
	 * Archive currently being filled; reset to null at the start of each directory group.
	 */
	protected ArchiveService archiveService ;
	/**
	 * Configured target path, set by updateTarget only when the request names no single write
	 * file; it is never cleared, so it keeps its last value across calls.
	 */
	protected String targetRoot ;
	protected File targetFile ;
	/**
	 * A value of -1 turns off starting new archives by size.
	 */
	protected long maxArchiveFileSize ;
	
	@Override
	public void copyFiles(StorageRequest request){
		
		if(log.isDebugEnabled()){
			log.debug("start copying files to zip") ;
		}
		if(getTarget() == null){
			return ;
		}
		
		updateTarget(request) ;
		
		try {
			HashMap sourcesMap = getSources(request, "read");
			if (sourcesMap == null || sourcesMap.isEmpty()){
				return;
			}
			Map.Entry entry = null ;
			FileLocationInfo checksumLocationInfo = null;
			
			FileLocationInfo defaultChecksumLocationInfo = LogCollectionManager.getInstance().getSystemMgr().getDefaultChecksumLocationInfo() ;
			
			Iterator it = sourcesMap.entrySet().iterator() ;
			while (it.hasNext()){
				archiveService = null ;
				boolean archiveServiceCreated = false ;
				boolean removedFromProp = false;
				entry = (Map.Entry)it.next() ;
				String dirPath = (String)entry.getKey() ;
				
				String[] cuAndCaIds = getCuAndCaIds(dirPath); 
				checksumLocationInfo = null;
				String cuId = null;
				String caId = null;
				if(cuAndCaIds != null && cuAndCaIds.length == 2){
					cuId = cuAndCaIds[0] ;
					caId = cuAndCaIds[1] ;
					
					FilePacketWriter pw = LogCollectionHelper.getFilePacketWriterFromCollectionUnitId(cuId) ;
					if(pw != null){
						checksumLocationInfo = pw.getChecksumLocationInfo() ;
						if(checksumLocationInfo == null){
							checksumLocationInfo = defaultChecksumLocationInfo ;
						}
					}
				}
				
				Properties prop = null ;
				if(cuId != null && cuId.length() > 0 && caId != null && caId.length() > 0){
					prop = LogCollectionHelper.getWritersMeta(checksumLocationInfo, cuId, caId) ;
				}
				
				// With targetRoot, a generated name and a non-empty dirPath, the archive goes to
				// targetRoot/dirPath/name, e.g. /arch/cu1/ca1/name; otherwise it goes to the
				// request's explicit targetFile.
				File targetPath = null ;
				String dir = dirPath != null ? dirPath : "" ;
				String targetFileName = getTargetFileName(dir) ;
				if( targetRoot != null && targetFileName != null && dirPath != null && dirPath.length() > 0 ){
					targetPath = new File(new File(targetRoot, dirPath), targetFileName) ;
				}
				else{
					targetPath = targetFile ;
				}
				
				List sourcesList = (List) entry.getValue();
				if(sourcesList == null){
					continue ;
				}
				File[] sources = (File[])sourcesList.toArray(new File[sourcesList.size()]) ;
				if(sources == null){
					continue ;
				}
				
				// Sources packed into the open archive; they are deleted only after that archive
				// is closed, so an exception before closing leaves them on disk.
				ArrayList filesToDelete = new ArrayList();
				
				for (int i = 0; i < sources.length; i++) {
					long lastModified = sources[i].lastModified() ;
					if(needToArchive(lastModified)){
						// The archive is created lazily, so a group with nothing to archive
						// produces no archive file.
						if(!archiveServiceCreated){
							File parent = targetPath.getParentFile() ;
							if(!parent.exists()){
								boolean created = parent.mkdirs() ;
								if(!created){
									log.error("Failed to create archiving directory " + parent.getName(), new Throwable()) ;
									// If the directory cannot be created, this source is skipped
									// and the next archivable source tries again.
									continue ;
								}
							}
							
							archiveService = new ArchiveService(targetPath) ;
							archiveService.createArchive() ;
							archiveServiceCreated = true ;
						}
						if(log.isDebugEnabled()){
							log.debug("adding source " +sources[i] + " to archive") ;
						}						
						
						// current archive exceeded the size limit: close it and continue in a new one
						if (maxArchiveFileSize != -1  && targetPath.length() > maxArchiveFileSize) {

							if (archiveServiceCreated) {
								archiveService.closeArchive();

								for (int j = 0; j < filesToDelete.size(); j++) {
									File f = (File) filesToDelete.get(j);
									FileUtil.deleteFile(f);
									if(prop != null){
										String fileName = f.getParentFile().getAbsolutePath() + "\\"+ f.getName() ;
										if(prop.containsKey(fileName)){
											prop.remove(fileName) ;
											removedFromProp = true;
										}
									}
								}
								filesToDelete.clear();
							}

							// A fresh name is generated because getTargetFileName includes the
							// current time in milliseconds.
							targetFileName = getTargetFileName(dir);
							if (targetRoot != null && targetFileName != null
									&& dirPath != null && dirPath.length() > 0)
								targetPath = new File(new File(targetRoot,
										dirPath), targetFileName);
							else
								targetPath = targetFile;
							archiveService = new ArchiveService(targetPath);
							archiveService.createArchive();
						}
							
						archiveService.addFileToArchive(sources[i], sources[i].getName(), sources[i].getParentFile().getPath()) ;
						
						filesToDelete.add(sources[i]);
					}					
				}
				
				// Closes the group's last archive and deletes the files packed into it.
				if (archiveServiceCreated) {
					archiveService.closeArchive();

					for (int i = 0; i < filesToDelete.size(); i++) {
						File f = (File) filesToDelete.get(i);
						FileUtil.deleteFile(f);
						if (prop != null) {
							String fileName = f.getParentFile()
									.getAbsolutePath()
									+ "\\" + f.getName();
							if (prop.containsKey(fileName)) {
								prop.remove(fileName);
								removedFromProp = true;
							}
						}
					}
				}
				
				if(removedFromProp){
					LogCollectionHelper.saveWriterMetaDatasDigest(prop, checksumLocationInfo, cuId, caId) ;
				}
				
			}
		} catch (Exception e) {
			// Any exception ends the remaining groups; files in an archive that was not closed are
			// not deleted.
			log.error("Failed to create archive service for file " + (targetFile != null ? targetFile.getName() : targetRoot), e) ;
		}
		
		if(log.isDebugEnabled()){
			log.debug("finished copying files to zip") ;
		}
	}
	
	protected void archiveDirectory(String targetPath, File[] sources){
		
	}
	
	/**
	 * Picks the single "write" file of the request into targetFile; failing that, it initializes
	 * the configured target and records its path as targetRoot.
	 */
	protected void updateTarget(StorageRequest request){
		targetFile = null ;
		if(request != null){
			LocationInfoWrapper targetWrapper = request.getWrapperByAction("write") ;
			if(targetWrapper != null){
				FileLocationInfoWrapper fileTarget = (FileLocationInfoWrapper)targetWrapper ;
				FileLocations fileLocations = fileTarget.getFileLocations() ;
				if(fileLocations != null){
					File[] files = fileLocations.getFilesArr() ;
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
				targetRoot = targetInfo.getPath() ;
			}
		}
	}
	
	/**
	 * The query's file name is finally the system archive file name plus "_" plus the current
	 * milliseconds, replacing dir, so the result depends on time rather than on dir; e.g. a base
	 * "archive" becomes "archive_" plus the millisecond count, passed through the target's naming
	 * pattern.
	 */
	protected String getTargetFileName(String dir){
		FileLocationInfo targetInfo = getTargetFileLocationInfo();
		if(targetInfo != null){
			targetInfo.init() ;
			FileLocationInfoQuery q = new FileLocationInfoQuery() ;
			q.setFileName(dir) ;
			q.setTime(System.currentTimeMillis()) ;
			String fn = LogCollectionManager.getInstance().getSystemMgr().getArchiveFileName() + "_" + System.currentTimeMillis()  ;
			q.setFileName(fn) ;
			return targetInfo.getFileName(q);
		}
		return null ;		
	}
	
	protected void updateArchiveService(File target) throws Exception{
		if(archiveService != null){
			archiveService.closeArchive() ;
		}
		archiveService = new ArchiveService(target) ;		
	}
	
	@Override
	public void setConfiguration(Element elem){
		super.setConfiguration(elem) ;
		// Falls back to DEFAULT_MAX_ARCHIVE_FILE_SIZE when the attribute is missing.
		setMaxArchiveFileSize(XMLUtil.getAttribute(elem, MAX_ARCHIVE_FILE_SIZE_ATT, DEFAULT_MAX_ARCHIVE_FILE_SIZE)) ;
	}
	
	@Override
	public Element getConfiguration(Document doc){
		Element elem = super.getConfiguration(doc) ;
		if(elem != null){
			// Writes back the current limit so a saved configuration reloads the same value.
			elem.setAttribute(MAX_ARCHIVE_FILE_SIZE_ATT, String.valueOf(maxArchiveFileSize)) ;
		}
		return elem ;
	}
	
	public long getMaxArchiveFileSize() {
		return maxArchiveFileSize;
	}

	public void setMaxArchiveFileSize(long maxArchiveFileSize) {
		this.maxArchiveFileSize = maxArchiveFileSize;
	}
}
