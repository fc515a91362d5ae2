/*
 * Validates paths and lists entries for a file-tree browser, either on the local file system
 * (optionally reached through an authentication media) or on a remote host through an SSH media.
 * setAccountId picks the mode and builds the media. verifyPath or verifyRemotePath then records
 * the outcome in the shared legalPath, message and fileType fields, and updateVisitedDirAndFiles
 * reads those fields, so a verify call has to come first. getSshFileList and updateFileListSize
 * produce the entries to show, and updateFileListSize caps them at MAX_FILES_TO_SHOW.
 * closeConnection releases the media.
 */
package zalmerio.eye.site.ui.tree;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.MediaManager;
import zalmerio.eye.media.XFileInfo;
import zalmerio.eye.media.auth.AuthenticationAccount;
import zalmerio.eye.media.auth.AuthenticationMedia;
import zalmerio.eye.media.auth.win.WinAuthenticationAccount;
import zalmerio.eye.media.telsh.SSHFilePermissionsRequest;
import zalmerio.eye.media.telsh.SSHFilePermissionsResult;
import zalmerio.eye.media.telsh.TelShManager;
import zalmerio.eye.media.telsh.TelnetAccount;
import zalmerio.eye.util.ZalmerioUtil;

public  class SysFilesRendererHelper {
	protected static Logger log = Logger.getLogger(SysFilesRendererHelper.class);
	
	/**
	 * Read from configuration once per instance, when the object is built; the default is 500.
	 * updateFileListSize splits this cap between directories and files.
	 */
	public final int MAX_FILES_TO_SHOW = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("zalmerio.eye.site.ui.tree.maxFilesToShow", 500);
	
	protected String accountId;
	protected AuthenticationAccount authAccount;
	protected AuthenticationMedia authMedia;
	protected TelnetAccount sshAccount;
	protected TelShManager sshMedia;
	
	protected boolean isUseSsh;
	protected String hostBaseDir;
	protected  boolean legalPath = true;
	/**
	 * Holds the result of the last getFileType call. -1 means the remote path was not found, and 1
	 * is handled as a single file. verifyPath, verifyRemotePath and getSshFileList overwrite it.
	 */
	protected int fileType = -1;
	/**
	 * Text for the user. verifyPath clears it at the start; later steps either append to it or
	 * replace it with the result of validateDirPermissions.
	 */
	protected String  message ="";
	/**
	 * When this equals "dirOnly", getSshFileList asks the SSH media for list mode 1; any other
	 * value uses mode 0.
	 */
	protected String fileFilterStr = "";
	protected FilenameFilter fileNameFilter;
	/**
	 * Sorts directories before files, and by case-insensitive name within each group.
	 */
	protected DirsSshFirstComparator sshComp = new DirsSshFirstComparator();
	/**
	 * Sorts newest first; updateFileListSize uses it.
	 */
	protected FilesTimeComparator compFilesTime = new FilesTimeComparator();
	
	/**
	 * Returns the path to display and sets legalPath. Environment variables are expanded first. A
	 * legal SSH path comes back unchanged, an existing local path comes back absolute, and a
	 * remote path that was found comes back in Unix style. An illegal path returns either "" or
	 * the expanded input. Exceptions are logged and end as illegal.
	 */
	public String verifyPath(String path, boolean openBrowser) {
		this.message = "";
		String tmpPath = path;
		if (tmpPath != null && tmpPath.length() != 0) {
			tmpPath  = ZalmerioUtil.replaceWithEnvVariables(tmpPath);
			tmpPath = ZalmerioUtil.deletePatternFromPath(tmpPath);
		}
		
		if  (isUseSsh && openBrowser && (accountId == null ||  accountId.length() == 0)) {
			this.setLegalPath(false);
			this.message = "Please select ssh account.";
			return "";
		}
		File f;		
		// verifyRemotePath also sets fileType and message. When it returns false, for example
		// because the path does not start with a slash, the path is checked locally below.
		if (tmpPath == null || tmpPath.length()== 0 ||  (isUseSsh && verifyRemotePath(tmpPath))) {
			this.setLegalPath(true);
			
			// With an empty path and an SSH account, the connection is opened here. A failed
			// connect returns "" as illegal. A thrown exception is only logged, and the empty path
			// is still returned as legal.
			if (accountId!= null &&  sshAccount!= null && (tmpPath == null || tmpPath.length()== 0 ) && sshMedia != null) {
				
			    try {
			    	boolean isConnected = sshMedia.isConnected();
					if(!isConnected){
						isConnected = sshMedia.connect();
						if(!isConnected){
							setLegalPath(false);
							message += "Cannot connect to account " + sshMedia.getAccount().getAccountName() + "\n";
		     		   		return "";
		     		   }
					}
				} catch (Exception e) {
					log.error("Failed to connect to account " + sshAccount.getAccountName(), e);
				}
			}
			return tmpPath;
		}
		// Plain local check first; no media is involved when the file already exists.
		f = new File(tmpPath);
		if (f != null && f.exists()) {
			this.setLegalPath(true);
			return  f.getAbsolutePath();
		}
		
		try {
			if (authAccount != null) {
				if (authMedia == null) {
					this.setLegalPath(false);
					return tmpPath;
				}
				// The media gets the absolute path before connecting. Existence is checked again
				// after the connect; if the file is still missing, control falls through to the
				// final illegal return of tmpPath.
				authMedia.setPath(f.getAbsolutePath());
				authMedia.connect(authAccount);
				if (f != null && f.exists()) {
					this.setLegalPath(true);
					return  f.getAbsolutePath();
				}
			}  else if (sshAccount != null) {
				if (sshMedia != null) {
					boolean isConnected = sshMedia.isConnected();
					if(!isConnected){
						isConnected = sshMedia.connect();
						if(!isConnected){
							setLegalPath(false);
			     		   	if (message != null && message.length() > 0) {
			     		   		message += "Cannot connect to account " + sshMedia.getAccount().getAccountName() + "\n";
			     		   	}
		     		   		return "";
		     		   }
					}
					// The remote type is looked up on the Unix-style form, so a path such as
					// "dir\\sub" is queried as "/dir/sub".
					fileType = sshMedia.getFileType(getUnixStylePath(f));
					if (fileType  == -1) {
						try{
							// validateDirPermissions supplies the explanation shown to the user. A
							// null result falls back to the "does not exist" text.
							message = sshMedia.validateDirPermissions(getUnixStylePath(f));
							if(message == null){
								message = tmpPath + " does not exist. \n";
							}
						} catch (Exception e) {
							log.error("Failed to verify path " + tmpPath + " on accountId " + accountId, e);
						}
						this.setLegalPath(false);
						return "";
					}
					this.setLegalPath(true);
					
					return getUnixStylePath(f);
				}
				// SSH account without an SSH media: the path is not checked and is treated as
				// illegal.
				this.setLegalPath(false);
				return tmpPath;
			}
		} catch (Exception e) {
			log.error("Failed to verify path " + tmpPath + " on accountId " + accountId, e);
		}
		this.setLegalPath(false);
		return tmpPath;
	}
	
	/**
	 * Returns false when there is no account or the path does not begin with '\\' or '/'. For
	 * example, "C:/x" is rejected at once. "/" alone, or a missing SSH account or media, returns
	 * true without contacting the host. Otherwise the host is asked for the file type, and -1
	 * gives false with a message. An exception is logged and still returns true.
	 */
	public boolean verifyRemotePath(String path) {
		if (accountId== null ||  accountId.length() == 0) {
			return  false;
		} 
		File f ;
		if (path.indexOf("\\") != 0 &&  path.indexOf("/") != 0) {
			return false;
		}
		// Backslashes are normalised to '/' before the length check, so "\\" counts as the root.
		path = path.replaceAll("\\\\", "/");
		if (path.length() <=1 ||  sshAccount == null || sshMedia == null) {
			return true;
		}
		try {
			boolean isConnected = sshMedia.isConnected();
			if(!isConnected){
				isConnected = sshMedia.connect();
				if(!isConnected){
					setLegalPath(false);
	     		   	message += "Cannot connect to account " + sshMedia.getAccount().getAccountName() + "\n";
     		   		return false;
     		   }
			}
			f = new File(path);
			fileType = sshMedia.getFileType(getUnixStylePath(f));
			if (fileType  == -1) {
				try{
					message = sshMedia.validateDirPermissions(getUnixStylePath(f));
					if(message == null){
						message = path + " does not exist. \n";
					}
				} catch (Exception e) {
					log.error("Failed to verify remote path " + path + " on account " + sshAccount.getAccountName(), e);
				}
				return false;
			}
			return true;
		} catch (Exception e) {
			log.error("Failed to verify remote path " + path + " on account " + sshAccount.getAccountName() , e);
		}
		return true;
	}
	
	/**
	 * Adds the selected file and each of its ancestor directories to the maps so the tree can open
	 * down to it. It relies on legalPath and fileType from the preceding verify call.
	 * selectedFiles uses String keys in SSH mode and absolute File keys in local mode.
	 */
	public  void updateVisitedDirAndFiles(HashMap visitedDir, HashMap selectedFiles, String path) {
		 if (!legalPath) {
			return;  
		 }
		/*
		 *  if path is directory add it to visitedDir list. 
		 */
		 if (path == null || path.length()== 0 ) {
			 return;
		 }
		 
		boolean fileExist = (isUseSsh  ? (fileType != -1) : false);
		File file = null;
		
		if (isUseSsh && fileType == 1) {
			selectedFiles.put(path, path);
		} else {
			file = new File(path);
			if (file.isFile()) {
				selectedFiles.put(file.getAbsoluteFile(), file.getAbsoluteFile());
			}
		}
			
		// In local mode, file was set in the else branch above; in SSH mode it may be null and is
		// not used.
		path = (isUseSsh  ?  path  :  file.getAbsolutePath());
		if (path.endsWith("/") || path.endsWith("\\")) {
			path = path.substring(0, path.length() - 1);
		}
		int indx = path.lastIndexOf("/");
		if(indx <  0) {
			indx = path.lastIndexOf("\\");
		}
		File f = null;
		// The loop walks up one separator at a time and stops once the last separator is at index
		// 0 or 1. For the SSH path "/home/u/f.txt" it stores "/home/u/f.txt" and "/home/u", which
		// leaves "/home" for the step below.
		while (indx > 1) {
			f = new File(path);
			fileExist = (isUseSsh  ? true  :  f.exists());
			if (fileExist) {
				path = (isUseSsh  ?  path  :  f.getAbsolutePath());
				visitedDir.put(path, path);
			}
			path = path.substring(0, indx);
			indx = path.lastIndexOf("/");
			if(indx <  0) {
				indx = path.lastIndexOf("\\");
			}
		}
		// try the last one
		
		if (path != null && !path.equals("")) {
			// A top segment without a leading separator, such as "C:", gets a "/" appended so it
			// names the root of that prefix and not a relative path.
			if (!path.startsWith("\\") && !path.startsWith("/")) {
				path = path + "/";
			}
			f = new File(path);
			fileExist = (isUseSsh  ? true  :  f.exists());
			if (fileExist) {
				path = (isUseSsh  ?  path  :  f.getAbsolutePath());
				visitedDir.put(path, path);
			}
		}
		if (isUseSsh ) {
			// In SSH mode the remote root is always marked as visited, even though the loop never
			// reaches it.
			visitedDir.put("/", "/");
		}
	}
	/**
	 * An empty id is allowed. In SSH mode, sshMedia must be set; the answer is readable only if
	 * the permission check returns a result that reports read access. Locally, File.canRead
	 * decides.
	 */
	protected boolean checkSelectedNodePermissiom(String id) {
		if  (id == null || id.length() == 0) {
			return true;
		}
		File f = new File(id);
		if (isUseSsh) {
			SSHFilePermissionsRequest request = new SSHFilePermissionsRequest(getUnixStylePath(f), true, true, false );
			SSHFilePermissionsResult result = sshMedia.checkDirectoryPermissions(request );
			if (result != null && result.canRead()) {
				return true;
			}
			return false;
		}
		return   f.canRead();
	}

	
	/**
	 * Unlike verifyPath, only environment variables are expanded here. An existing path also
	 * records its host through checkRemoteHost.
	 */
	public  boolean pathValidate(String path) {
		if  (path != null && path.length() > 0) {
			path  = ZalmerioUtil.replaceWithEnvVariables(path);
			File f = new File(path).getAbsoluteFile();
			if (f.exists()) {
				checkRemoteHost(path);
				path = f.getAbsolutePath();
				return true;
			}
		} 
		return false;
	}

	/**
	 * For a path that starts with two backslashes, hostBaseDir is set to the text after them, up
	 * to the first '/'. For example, "\\\\srv/share" gives "srv". When no later separator is
	 * found, the whole remainder is used.
	 */
	private void checkRemoteHost(String path) {
		if (path.startsWith("\\\\")) {
			int indx = path.indexOf("/");
			if (indx < 0) {
				indx = path.indexOf("\\");
			}
			if (indx > 0){
				this.hostBaseDir = path.substring(2, indx); 
			} else {
				this.hostBaseDir = path.substring(2, path.length()); 
			}
		}
	}

	/**
	 * Returns null when the SSH connection cannot be made. A path of fileType 1 yields a one-entry
	 * array, with the remote file's date and size, instead of a listing. This also updates the
	 * fileType field.
	 */
	protected XFileInfo[] getSshFileList(String path, HashMap fileTypes){
		XFileInfo[] filesList = null;
		File f = new File(path);
		boolean isConnected = sshMedia.isConnected();
		if(!isConnected){
			isConnected = sshMedia.connect();
			if(!isConnected){
     		   return null;
			}
		}
		
		// The type lookup uses the Unix-style path, while the listing below receives path exactly
		// as given.
		fileType = sshMedia.getFileType(getUnixStylePath(f), fileTypes);
		
		if (fileType   == 1) {
			filesList = new XFileInfo[1];
			XFileInfo in = new XFileInfo();
			// date and size are the remote file's, from its listing (zero when that fails)
			XFileInfo[] remote = sshMedia.getList(getUnixStylePath(f), TelShManager.LIST_ALL);
			XFileInfo info = (remote != null && remote.length == 1) ? remote[0] : in;
			in.setName(f.getName());
			in.setLastupdate(info.getLastupdate());
			in.setSize(info.getSize());
			in.setDirectory(path);
			in.setIsDirectory(info.isDirectory());
			filesList[0] = in;
			return  filesList ;
		}
			
		int filterMode = (fileFilterStr != null && fileFilterStr.equals("dirOnly")) ? 1 : 0;
		filesList =  sshMedia.getList(path, filterMode);
			
		return filesList;
	}	
	
	/**
	 * Connects if needed. A failed connect returns -1, the same value getFileType uses for a path
	 * that was not found. The path is passed on without Unix-style conversion.
	 */
	protected int getSshFileType(String path, HashMap fileTypes){
		boolean isConnected = sshMedia.isConnected();
		if(!isConnected){
			isConnected = sshMedia.connect();
			if(!isConnected){
     		   return  -1;
			}
		}
			
		return sshMedia.getFileType(path, fileTypes);
	}
	
    /**
     * The SSH media and account are cleared only when the media is still connected. The
     * authentication media is closed whenever it is present. accountId and isUseSsh stay as they
     * are, so calling setAccountId again rebuilds the media.
     */
    public  void  closeConnection(){
		if (sshMedia != null && sshMedia.isConnected()) {
			sshMedia.close();
			sshMedia = null;
			sshAccount = null;
		}
		if (authMedia != null) {
			authMedia.close();
			authMedia = null;
			authAccount = null;
		}
    }

    /**
     * Returns null for a null argument. Backslashes become '/', and a leading '/' is added unless
     * the path starts with '/', '~' or '.'. For example, "C:\\x" becomes "/C:/x".
     */
    public String getUnixStylePath(File dir) {
		String path = null;
		if (dir != null) {
			path = dir.getPath().replaceAll("\\\\", "/");
			if (!path.startsWith("/") && !path.startsWith("~") && !path.startsWith(".")) {
				path = "/" + path;
			}
		}
		return path;
	}
	
	
	/**
	 * A WinAuthenticationAccount selects local mode with an authentication media, and a
	 * TelnetAccount selects SSH mode. Each branch fills only its own fields and does not clear the
	 * other mode's fields. Any other account type, including a failed lookup, changes only
	 * accountId. A null or empty id clears every account and media field.
	 */
	public void  setAccountId(String accountId) {
		Account account = null;  
		if (accountId != null && accountId.length() > 0){
			this.accountId = accountId;
			account = AddressBook.getInstance().getAccountById(accountId);
			if (account instanceof WinAuthenticationAccount ) {
				setUseSsh(false) ;
				authAccount = (AuthenticationAccount)account;
				authMedia = (AuthenticationMedia) MediaManager.newInstace().getMediaByAccount(authAccount);
				authMedia.setAccount(authAccount);
				
			} else if (account instanceof TelnetAccount ) {
				setUseSsh(true) ;
				sshAccount = (TelnetAccount)account;
				sshMedia = (TelShManager) MediaManager.newInstace().getMediaByAccount(sshAccount);
				sshMedia.setAccount(sshAccount);			
			}
		} else {
			setUseSsh(false);
			this.accountId = null;
			authAccount= null;
			authMedia = null;
			sshAccount= null;
			sshMedia = null;
		}
	}
	
	public AuthenticationAccount getAuthAccount() {
		return authAccount;
	}
	
	public void setAuthAccount(AuthenticationAccount authAccount) {
		this.authAccount = authAccount;
	}
	
	public TelnetAccount getSshAccount() {
		return sshAccount;
	}
	
	public void setSshAccount(TelnetAccount sshAccount) {
		this.sshAccount = sshAccount;
	}
	
	public AuthenticationMedia getAuthMedia() {
		return authMedia;
	}
	
	public void setAuthMedia(AuthenticationMedia authMedia) {
		this.authMedia = authMedia;
	}
	
	public TelShManager getSshMedia() {
		return sshMedia;
	}
	
	public void setSshMedia(TelShManager sshMedia) {
		this.sshMedia = sshMedia;
	}
   
	public boolean isUseSsh() {
		return isUseSsh;
	}
	
	public void setUseSsh(boolean isUseSsh) {
		this.isUseSsh = isUseSsh;
	}
	public boolean isLegalPath() {
		return legalPath;
	}
	public void setLegalPath(boolean legalPath) {
		this.legalPath = legalPath;
	}

	public void setFileFilter(String fileFilterStr) {
		this.fileFilterStr = fileFilterStr;
	}
	
	public void setFileNameFilter(String fileNameFilter) {
		
	}
	/**
	 * Null sorts first, then directories, then files; within each group names are compared
	 * case-insensitively.
	 */
	private class DirsSshFirstComparator implements Comparator {
		DirsSshFirstComparator() {}

		public int compare(Object o1, Object o2) {
			if (o1 == o2) {
				return 0;
			}
			if (o1 == null) {
				return -1;
			}
			if (o2 == null) {
				return 1;
			}
			XFileInfo  h1 = (XFileInfo)o1;
			XFileInfo  h2 = (XFileInfo)o2;
			if (h1.isDirectory()) {
				if (!h2.isDirectory()) {
					return -1;
				}
				return h1.getName().toLowerCase().compareTo(h2.getName().toLowerCase());
			} 
			if (h2.isDirectory()) {
				return 1;
			}
			return  h1.getName().toLowerCase().compareTo(h2.getName().toLowerCase());
		}		
	}
	
	/**
	 * Orders entries newest first. The runtime type of o1 decides the cast, so both arguments must
	 * be XFileInfo or both must be File.
	 */
	private class FilesTimeComparator implements Comparator {
		FilesTimeComparator() {}

		public int compare(Object o1, Object o2) {
			if (o1 == o2) {
				return 0;
			}
			if (o1 == null) {
				return -1;
			}
			if (o2 == null) {
				return 1;
			}
			if (o1 instanceof XFileInfo) {
				XFileInfo  h1 = (XFileInfo)o1;
				XFileInfo  h2 = (XFileInfo)o2;
				return h1.getLastupdate() < h2.getLastupdate() ? 1 : -1;
			} else {
				File  h1 = (File)o1;
				File  h2 = (File)o2;
				return h1.lastModified() < h2.lastModified() ? 1 : -1;
			}
		}
		
	}
	
	/**
	 * Splits the entries into directories and files, sorts each newest first, and returns
	 * directories followed by files, at most MAX_FILES_TO_SHOW in total. Elements must be
	 * non-null. With the default cap of 500 (half is 250): 300 files and 300 directories give 250
	 * of each; 300 files and 100 directories give 100 directories plus all 300 files (fSize is
	 * 400); 100 files and 600 directories give 400 directories plus 100 files.
	 */
	protected  XFileInfo[] updateFileListSize(XFileInfo[] filesInfoList) {
		if (filesInfoList == null) {
			return filesInfoList;
		}
		List dirList = new ArrayList();
		List fList = new ArrayList();
		for (int i = 0; i < filesInfoList.length; i++) {
		       if (filesInfoList[i].isDirectory()) {
		    	   dirList.add(filesInfoList[i]);
		       } else {
		    	   fList.add(filesInfoList[i]);
		       }
		}
		
		Collections.sort(dirList, compFilesTime);
		Collections.sort(fList, compFilesTime);
		
		int dirSize;
		int fSize;
		int midSize = MAX_FILES_TO_SHOW / 2;
		
		if (fList.size() >  midSize && dirList.size() > midSize) {
			dirSize = midSize;
			fSize = midSize;
		} else if (fList.size() >  midSize) {
			fSize = MAX_FILES_TO_SHOW - dirList.size();
			dirSize = dirList.size();
		} else {
			dirSize = MAX_FILES_TO_SHOW - fList.size();
			fSize = fList.size();
		}
		XFileInfo[] newFilesList ;
		// keep the newest entries of each kind, never more than the list holds
		dirList = new ArrayList(dirList.subList(0, Math.max(0, Math.min(dirSize, dirList.size()))));
		
		dirList.addAll(fList.subList(0, Math.max(0, Math.min(fSize, fList.size()))));
		newFilesList = (XFileInfo[]) dirList.toArray(new XFileInfo[dirList.size()]);
		return newFilesList;
		
	}
}
