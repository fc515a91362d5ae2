package zalmerio.eye.util;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;

import zalmerio.config.Configuration;

/**
 * This class represents an object which watches for some file changed in the file system
 *
 */
public class FileWatcher {

	/**
	 * Files to watch
	 */
	protected File[] files;
	
	/**
	 * Last time, the files were changed (as it was before last call).
	 */
	protected long lastChanged;
	
	protected FileFilter filter;
	
	/**
	 * Indicator, if files modification include/exclude the directory modification time, 
	 * as a file.
	 */
	protected boolean includeDirectoryModified = false;
	
	/**
	 * Indicates, if last modified time check should include sub direcotries.
	 */
	protected boolean includeSubDirs = false;	
	
	/**
	 * How often check for last new logs. If the last check was done before 
	 * less than this period, the check is skipped and false is returned. 0 means 
	 * always check.
	 */
	protected long checkForChangePeriod = 0;
	
	protected long lastCheck = -1;
	
	/**
	 * Default constructor
	 */
	public FileWatcher(){}
	
	
	/**
	 * Creates file watcher for a single file.
	 * @param file file to watch
	 */
	public FileWatcher(String file){
		this(new File(file));
	}
	
	/**
	 * Creates file watcher for a single file.
	 * @param file file to watch
	 */
	public FileWatcher(File file){
		this.setFile(file);
	}
	
	/**
	 * Sets the file to watch
	 * @param file file to watch
	 */
	public void setFile(File file){
		this.setFiles(new File[]{file});
	}
	
	/**
	 * Sets list of files to watch
	 * @param files
	 */
	public void setFiles(File[] files){
		this.files = files;
		// Setting the files takes the baseline at once, so the first isFileChanged call reports
		// only changes made after this call. Filter and directory flags set later do not retake
		// it, so changing them can make the next check report a change.
		updateLastChanged();
	}

	
	/**
	 * Updates last changed time for watched files.
	 *
	 */
	public void updateLastChanged(){
		lastChanged = getLastFilesChanged();
	}

	/**
	 * Gets max last modify time for all files.
	 * @return Max last modify time for all files.
	 */
	public long getLastFilesChanged(){
		return getLastFilesChanged(files);
	}
	
	/**
	 * Gets max last modify time for a files set.
	 * @return Max last modify time for files set.
	 */	
	public long getLastFilesChanged(File[] files){
		// Starts at 0, so a null or empty array, missing files and empty or unlistable directories
		// all yield 0.
		long result = 0;
		if (files != null){
			for(int i=0; i < files.length; i++){
				if (files[i].exists()){
					if (files[i].isDirectory()){
						// The filter is applied to subdirectories as well, so a filter that
						// rejects directories also stops the recursion. listFiles returns null on
						// an I/O error, and such a directory then adds nothing.
						File[] dirFiles = (filter == null)? files[i].listFiles() : files[i].listFiles(filter);
						if (dirFiles != null){
							ArrayList dirsList = new ArrayList();
							for(int j=0; j < dirFiles.length; j++){
								// With includeSubDirs a subdirectory adds only its contents,
								// through the recursion. Without it, a subdirectory's own time is
								// compared like a file's.
								if (includeSubDirs && dirFiles[j].isDirectory()){
									dirsList.add(dirFiles[j]);
								} else if (dirFiles[j].lastModified() > result){
									result = dirFiles[j].lastModified();
								}
							}
							
							if (includeSubDirs && dirsList.size() > 0){
								long time = getLastFilesChanged((File[])dirsList.toArray(new File[dirsList.size()]));
								if (time > result){
									result = time;
								}
							}
						}
						
						// A directory's own time changes when entries are added or removed, which
						// the maximum over the remaining files may not show.
						if (includeDirectoryModified && files[i].lastModified() > result){
							result = files[i].lastModified();
						}
					} else {
						if (files[i].lastModified() > result){
							result = files[i].lastModified();
						}
					}
				}
			}
		}
		return result;
	}
		
	/**
	 * Checks, if files have been modified.
	 * @param updateLastChanged indicates, if the last modify time have to be updated.
	 * If true, the last check result will be refreshed with the current last modify time
	 * and this method will return true. If false, the last check result remains the same 
	 * and this method will return true only once, until the modification time is changed 
	 * in outside, by explicit calling the setFiles operation or true passed into 
	 * isFileChanged(true) method parameter.
	 * @return true if the last modified time has been changed.
	 */
	public boolean isFileChanged(boolean updateLastChanged){
		if (checkForChangePeriod > 0){
			// check update last check period
			long now = System.currentTimeMillis();
			// lastCheck starts at -1, so the first call always scans. With a period of 1000, a
			// check at 5000 and a call at 5600 returns false without touching the disk, while a
			// call at 6000 scans.
			if (lastCheck > 0 && ((now - lastCheck) < checkForChangePeriod)){
				// last check is more recent than we need to check again
				return false;
			} else {
				// Stamped before scanning, so the period runs from the start of each real check,
				// whatever its result.
				lastCheck = now;
			}
						
		}
		
		long changed = getLastFilesChanged();
		// Compares with != rather than >, so a drop in the maximum also counts as a change, for
		// example when the newest file is deleted or replaced by an older one.
		if (changed != lastChanged){
			if (updateLastChanged){
				lastChanged = changed;
			}
			// With updateLastChanged false the stored time stays put, so every check returns true
			// while the current maximum differs from it.
			return true;
		} else {
			return false;
		}
	}

	public boolean isIncludeDirectoryModified() {
		return includeDirectoryModified;
	}

	public void setIncludeDirectoryModified(boolean includeDirectoryModified) {
		this.includeDirectoryModified = includeDirectoryModified;
	}

	public boolean isIncludeSubDirs() {
		return includeSubDirs;
	}

	public void setIncludeSubDirs(boolean includeSubDirs) {
		this.includeSubDirs = includeSubDirs;
	}

	public FileFilter getFilter() {
		return filter;
	}

	public void setFilter(FileFilter filter) {
		this.filter = filter;
	}


	public long getCheckForChangePeriod() {
		return checkForChangePeriod;
	}


	public void setCheckForChangePeriod(long checkForChangePeriod) {
		this.checkForChangePeriod = checkForChangePeriod;
		// -1 selects the configured default, 1000 ms when unset. 0 and other negatives disable
		// throttling, since only positive periods are checked.
		if (checkForChangePeriod == -1){
			this.checkForChangePeriod = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("fileWatcher.defaultCheckForChange", 1000);			
		}
	}
	
	public void setDefaultCheckForChangePeriod(){
		this.checkForChangePeriod = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("fileWatcher.defaultCheckForChange", 1000);
	}
}
