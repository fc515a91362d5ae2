/*
 * Builds a merged list of log files from directories on a remote host reached through an SSH
 * media, and hands each file to a child data source that reads it over the same shell session.
 * update() drives the work under a lock. connect() obtains the media, reads terminal and listing
 * settings from its SSH utility, then opens a session and handler. getDirList0 expands directory
 * patterns by walking the remote tree, and getFileList0 lists, de-duplicates, sizes and sorts the
 * files in those directories. The handler and media are shared by the child
 * SshMediaFileDataSources and are swapped in all of them when the session must be reopened.
 * Failures are reported both as a DataStatus through setFailedStatus and as text in sshStatus,
 * which getCurrentStatus returns while the media is connected.
 */
package zalmerio.eye.data.log.files;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.common.DataStatus;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.common.Status;
import zalmerio.eye.data.log.external.MediaFile;
import zalmerio.eye.data.source.DataSource;
import zalmerio.eye.data.source.DataSourceWrapper;
import zalmerio.eye.data.source.SimpleDataSourceFactory;
import zalmerio.eye.data.util.DirPaternFilter;
import zalmerio.eye.data.util.LogFileFilter;
import zalmerio.eye.data.util.NameExpression;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.Media;
import zalmerio.eye.media.MediaManager;
import zalmerio.eye.media.XFileInfo;
import zalmerio.eye.media.telsh.SSHFilePermissionsRequest;
import zalmerio.eye.media.telsh.SSHFilePermissionsResult;
import zalmerio.eye.media.telsh.SshFileHandler;
import zalmerio.eye.media.telsh.TelShManager;
import zalmerio.eye.media.telsh.TelShSession;
import zalmerio.eye.media.telsh.TelnetAccount;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

/**
 * A multi file data source for all the files in a series of directories on a
 * remote machine accessed over SSH. Files are accepted using the
 * LogFileFilter. Directory patterns are expanded using the NameExpression.
 * 
 * @see LogFileFilter
 * @see NameExpression
 *
 */
public class SshMediaMultiFilesDataSource extends MultiFilesDataSource implements Status {

	private static final long serialVersionUID = 8723798556270605654L;
	public static final String DOWNLOAD_FILES_ATT = "downloadFiles";
	public static final String AUTO_UPDATE_ATT = "autoUpdate";

	/**
	 * Terminal size for the shell handler, read in updateFromSshUtil with defaults of 5000 columns
	 * and 51 rows; both stay zero until a fresh connection has read them.
	 */
	protected int terminalCols;
	protected int terminalRows;

	/**
	 * When set, updateLocationFileList passes a shell name pattern to the remote listing;
	 * namePatternInLsCommand is the regular expression whose matches are turned into '*' to build
	 * that pattern.
	 */
	protected boolean useNamePatternInLsCommand;
	protected String namePatternInLsCommand;

	protected TelnetAccount account = null;
	protected TelShManager media = null;
	protected String mediaType = null;

	/**
	 * The three found lists are parallel and indexed by the location index assigned in
	 * getFileList0. Each entry is the string "true" or "false", telling whether that location
	 * holds plain gzip, tar, or tar.gz files.
	 */
	private ArrayList foundGzipList = new ArrayList();

	private ArrayList foundTarList = new ArrayList();

	private ArrayList foundTarGzipList = new ArrayList();
	/**
	 * True only while setConfiguration runs; update() does nothing meanwhile.
	 */
	protected boolean isInitConfiguration = false;
	/**
	 * Set once a listing finished without a failed status; while it is true, update() skips
	 * connect() and only refreshes the listing.
	 */
	protected boolean isUpdated = false;
	protected TelShSession session;
	protected SshFileHandler handler;

	/**
	 * True after initSession succeeded inside connect(); update() needs it together with connected
	 * before it lists files.
	 */
	protected boolean isInitialized = false;
	protected JobStatus sshStatus;
	/**
	 * Limits the directory read check for empty locations in getFileList0 to one run per instance.
	 * sshMessage keeps that check's message; once set, it makes update() fail, canRead() return
	 * false and new children non-dynamic.
	 */
	protected boolean sshMessageHandled = false;
	protected String sshMessage = null;

	/**
	 * Children are created by class name through the factory, so each file becomes an
	 * SshMediaFileDataSource that createDataSource then wires to this handler and media.
	 */
	public SshMediaMultiFilesDataSource() {
		dataSourceFactory = new SimpleDataSourceFactory("zalmerio.eye.data.log.files.SshMediaFileDataSource");
		this.sshStatus = new JobStatus();
	}

	public String getID() {
		return "SshMediaMultiFileDataSource";
	}

	public String getName() {
		return "Ssh Media Multi File Data Source";
	}

	protected String getInstanceKey() {
		return "zalmerio.eye.data.log.files.SshMediaMultiFilesDataSource";
	}

	/**
	 * Throws ClassCastException for any account that is not a TelnetAccount.
	 */
	public void setAccount(Account newAccount) {
		account = (TelnetAccount) newAccount;
	}

	public Account getAccount() {
		return account;
	}

	/**
	 * The media takes this source's current account, so setAccount should come first. A media of
	 * another type is logged and ignored, leaving the previous media in place.
	 */
	public void setMedia(Media curMedia) {
		if (curMedia instanceof TelShManager) {
			media = (TelShManager) curMedia;
			media.setAccount(account);
		} else {
			log.error("Cannot set media if not instanceof TelShManager, media is " + curMedia, new Throwable());
		}
	}

	public Media getMedia() {
		return media;
	}

	/**
	 * Reuses a media already set, or asks MediaManager for one that matches the account. An
	 * already connected media only sets connected, without opening a new session. A fresh
	 * connection reads the SSH settings before initSession because the handler is built with
	 * terminalCols and terminalRows. A failed connect leaves connected unchanged and records
	 * sub-status 2 for the account.
	 */
	protected void connect() {
		if (log.isDebugEnabled()) {
			log.debug("start connect");
		}
		clearStatus();
		if (media == null) {
			media = (TelShManager) MediaManager.newInstace().getMediaByAccount(account);
			if (media != null) {
				media.setAccount(account);
			} else {
				log.error("Media was not created successfully", new Throwable());
			}
		}
		if (media != null) {
			boolean isConnected = media.isConnected();
			if (!isConnected) {
				if (log.isDebugEnabled()) {
					log.debug("Started media.connect() in connect()");
				}
				isConnected = media.connect();
				if (log.isDebugEnabled()) {
					log.debug("Finished media.connect() in connect(), isConnected = " + isConnected);
				}
				if (isConnected) {
					updateFromSshUtil();
					sshStatus.setCurrentStatus("Finalizing connection");
					isInitialized = initSession();
					if (isInitialized) {
						connected = true;
					}
				} else {
					log.error("Cannot connect to account " + media.getAccount().getAccountName(), new Throwable());
					setFailedStatus("Failed to connect to account " + media.getAccount().getAccountName(), 2);
				}
			} else {
				connected = true;
			}
		}
		if (log.isDebugEnabled()) {
			log.debug("finish connect, connected=" + connected);
		}
	}
	
	/**
	 * Reads the per-host properties from the media's SSH utility; an empty namePatternInLsCommand
	 * disables the rewrite in getNamePatternForLsCommand.
	 */
	protected void updateFromSshUtil() {
		terminalCols = media.getSshUtil().getPropertyAsInt("terminalCols", 5000);
		terminalRows = media.getSshUtil().getPropertyAsInt("terminalAdminRows", 51);
		useNamePatternInLsCommand = media.getSshUtil().getPropertyAsBoolean("useNamePatternInLsCommand", false);
		namePatternInLsCommand = media.getSshUtil().getProperty("namePatternInLsCommand", "");
	}

	/**
	 * Takes a session from the media and builds a handler over it with the configured terminal
	 * size and 1000 as its last argument. Returns true only when the handler initialised. A null
	 * session with an exhausted pool also leaves a readable message in sshStatus, and every
	 * failure records sub-status 4.
	 */
	private boolean initSession() {
		if (log.isDebugEnabled()) {
			log.debug("start initSession");
		}
		clearStatus();
		boolean result = false;
		session = media.getSession();
		if (session != null) {
			handler = media.createSshhandler(session, false, terminalCols, terminalRows, 1000);
			try {
				boolean isInitialized = handler.initSession(media);
				if (isInitialized) {
					result = true;
				} else {
					log.error("Failed to initialize session for account " + media.getAccount().getAccountName(), new Throwable());
					setFailedStatus("Failed to start session to account " + media.getAccount().getAccountName(), 4);

				}
			} catch (IOException ioExecption) {
				log.error("Failed to initialize offline session", ioExecption);
				setFailedStatus("Failed to start session to account " + media.getAccount().getAccountName(), 4);
			}
		} else {
			if (media.isPoolExhausted()) {
				sshStatus.setFailed(true);
				sshStatus.setCurrentStatus("Too many logs are open to the remote machine. Please try again later or contact the administrator");
			}
			log.error("Cannot initialize session to account " + media.getAccount().getAccountName() + " when it is null", new Throwable());
			setFailedStatus("Failed to start session to account " + media.getAccount().getAccountName(), 4);
		}
		if (log.isDebugEnabled()) {
			log.debug("finish initSession");
		}
		return result;
	}

	/**
	 * Set the root directory (the directory which is the starting point for
	 * resolving relative file names). The directory of every location is
	 * resolved against the root dir.
	 * 
	 * @param _rootDir
	 *            the root directory.
	 */
	public void setRootDirectory(File _rootDir) {
		MultiFileLocationInfo locationInfo = null;
		for (int i = 0; locationsInfoList != null && i < locationsInfoList.size(); i++) {
			locationInfo = (MultiFileLocationInfo) locationsInfoList.get(i);
			if (locationInfo != null) {
				// Each location's root path is resolved under the new root. Backslashes from a
				// Windows File are turned into '/' so the expression holds a remote Unix-style
				// path; for example, root logs with path app gives logs/app.
				File dir = new File(_rootDir, locationInfo.getNexpr().getRootPath());
				String path = dir.getPath();
				if (path != null) {
					path = path.replaceAll("\\\\", "/");
				}
				locationInfo.getNexpr().setDirectory(path);
				locationInfo.setDir(dir);
				locationsInfoList.set(i, locationInfo);
			}
		}
	}

	/**
	 * init the object configuration from xml
	 */
	public void setConfiguration(Element elem) {
		// Raising the flag before super.setConfiguration keeps update() from connecting while the
		// configuration is still being read.
		isInitConfiguration = true;
		super.setConfiguration(elem);
		Element e = XMLUtil.getFirstElementByTagName(elem, "Account");
		if (e != null) {
			// An id found in the AddressBook wins; otherwise the account is built from the
			// element, unless one was already set earlier.
			String id = e.getAttribute("id");
			if (id != null && id.length() > 0) {
				Account a = AddressBook.getInstance().getAccountById(id);
				if (a != null && a instanceof TelnetAccount) {
					account = (TelnetAccount) a;
				}
			}
			if (account == null) {
				account = (TelnetAccount) Configurator.createInstance(e);
				account.setConfiguration(e);
			}
			setAccount(account);
		}
		isInitConfiguration = false;
	}

	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		// Requires an account. Its own element is nested under the inherited configuration,
		// matching the Account child that setConfiguration reads.
		elem.appendChild(account.getConfiguration(doc));
		return elem;
	}

	/**
	 * Dispose the object (close the file(s)).
	 */
	public void dispose() {
		clearStatus();
		if (log.isDebugEnabled()) {
			log.debug("Started dispose");
		}
		// Children are disposed by the superclass before the shared handler and session they use
		// are closed. The media is closed and dropped only if it is still connected. Clearing the
		// flags makes the next update() run connect() again.
		super.dispose();
		if (handler != null) {
			if (log.isDebugEnabled()) {
				log.debug("Started disposing offlineHandler");
			}
			handler.dispose();
			if (log.isDebugEnabled()) {
				log.debug("Finished disposing offlineHandler");
			}
			handler = null;
		}
		if (session != null) {
			try {
				media.closeSession(session);
			} catch (IOException ioExecption) {
				log.error("Failed to close offline session", ioExecption);
			}
			session = null;
		}
		if (media != null && media.isConnected()) {
			media.close();
			media = null;
		}
		isInitialized = false;
		connected = false;
		isUpdated = false;
		if (log.isDebugEnabled()) {
			log.debug("Finished dispose");
		}
	}

	public void update() throws Exception {
		if(log.isDebugEnabled()) log.debug("start update");
		// Locked on this, so concurrent updates cannot reconnect or replace the session at the
		// same time.
		synchronized(this) {
	    	clearStatus();
	    	if (!isInitConfiguration) {
	    		// After a successful listing the connection is reused; otherwise connect() is
	    		// tried again on every update.
	    		if(!isUpdated) connect();
	    		if(connected && isInitialized && media.hasViewMode()){
		    		boolean isInitSession = true;
		    		// A closed or no longer usable session is replaced, and the new handler and
		    		// media are pushed into every existing child so none keeps the old session.
		    		if(session != null && (!session.isOpen() || !media.isSessionCanBeUsed(session))){
		    			isInitSession = initSession();
		    			if(isInitSession){
		    				for(int i=0; i<manager.getDataSourceCount(); i++) {
		    					DataSource ds = manager.getDataSourceAt(i);
		    					if(ds instanceof SshMediaFileDataSource) {
		    						((SshMediaFileDataSource) ds).setOfflineHandler(handler);
		    						((SshMediaFileDataSource) ds).setMedia(media);
		    					}
		    				}
		    			}
		    		}
		    		if(session != null && isInitSession){
		    			sshStatus.setCurrentStatus("Processing files list");
		    			populateFileList();
		    			// sshMessage is set by getFileList0 when an empty location is missing or
		    			// unreadable; it turns this update into a failure with sub-status 3.
		    			String msg = sshMessage;
		    			if(msg != null) {
		    				setFailedStatus(msg, 3);
		    			}
		    			// Only a status that is not failed marks the source as updated, so a
		    			// failure makes the next update() call connect() again.
		    			if(getStatus() == null || !getStatus().isFailed()){
		    				isUpdated = true;
		    			}
		    		}
	    		}
	    		else if(!media.isHasLessCommand()){
	    			if(media.isOsTypeSupported()) {
	    				setFailedStatus("ZalmeRio was unable to detect the LESS program on the host. "
    							+ "Please change the log's Data Access Mode to Download and try again or contact ZalmeRio support", -1);
	    			}
	    			else {
	    				setFailedStatus("Online mode is not supported when working against a Windows machine. "
    							+ "Please go the the previous screen and switch to offline mode before continuing or contact ZalmeRio support", -1);	
	    			}
	    		}
	    		else if(isUpdated || isInitialized == false) {
	    			if (media.isPoolExhausted()) {
	    				sshStatus.setFailed(true);
	    				setFailedStatus("Too many logs are open to the remote machine. Please try again later or contact the administrator", -1);
	    			}
	    			else{
	    				log.error("Cannot update when not connected to account " + media.getAccount().getAccountName(), new Throwable());
	    				sshStatus.setFailed(true);
	    				sshStatus.setCurrentStatus("Cannot update when not connected to account " + media.getAccount().getAccountName());
	    			}
	    		} 
	    	}
		}
		if(log.isDebugEnabled()) log.debug("finish update");
	}

	protected FileDataSource createDataSource(File f) throws Exception {
		clearStatus();
		FileDataSource fds = super.createDataSource(f);
		// Each new child shares this handler and media. Once a directory read problem has been
		// recorded, children are created as non-dynamic files.
		if(fds instanceof SshMediaFileDataSource) {
			((SshMediaFileDataSource) fds).setOfflineHandler(handler);
			if (sshMessage != null) 
				((SshMediaFileDataSource) fds).setDynamicFile(false);
			((SshMediaFileDataSource) fds).setMedia(media);
		}
		else {
			// Any other child type is logged and reported with sub-status 5, but it is still
			// returned.
			log.error("FileDataSource is not instanceof SshMediaFileDataSource", new Throwable());
			setFailedStatus("An error occurred, please try again", 5);
		}
		return fds;
	}

	/**
	 * get the list of locations and their individual configuration (such as
	 * filter, as resolved directories list).
	 * 
	 * @return list of MultiFileLocationInfo.
	 */
	protected ArrayList getDirList0() {
		if(log.isDebugEnabled()) log.debug("start getDirList0");
		// Returns an empty list without touching the host when not connected.
		if (!connected) return new ArrayList();
		ArrayList acceptDir = null;
		ArrayList dirsToScan = null;
		ArrayList fullDirsList = new ArrayList();
		MultiFileLocationInfo locationInfo = null;
		NameExpression expr = null;
		DirPaternFilter dfl = null;
		// Locations whose expression is a directory pattern are expanded by walking the remote
		// tree; plain locations are passed through unchanged.
		for (int i = 0; locationsInfoList != null && i < locationsInfoList.size(); i++) {
			locationInfo = (MultiFileLocationInfo) locationsInfoList.get(i);
			expr = locationInfo.getNexpr();
			dfl = new DirPaternFilter(expr);
			if(log.isDebugEnabled()) log.debug("Getting directories for path " + expr.getDirectory());
			if (expr.isDirPatten()) {
				dirsToScan = new ArrayList();
				int lastIndex = 0;
				int last = 0;
				// Breadth-first walk: dirsToScan starts with the root and grows as accepted
				// entries are appended, so the loop bound rises until a level adds nothing. For
				// example, a root /var/log holding accepted app1 and app2 adds both, and then
				// their accepted entries in turn.
				dirsToScan.add(new MediaFile(expr.getRootPath()));
				File tempDir = null;
				XFileInfo[] info = null;
				for (int t = last; t < dirsToScan.size(); t++) {
					last = lastIndex;
					lastIndex = dirsToScan.size();
					tempDir = (File) dirsToScan.get(t);
					if(log.isDebugEnabled()) log.debug("Checking directory " + getUnixStylePath(tempDir));
					info = media.getDirList(getUnixStylePath(tempDir));
					if (info != null && info.length > 0) {
						List list = new ArrayList();
						MediaFile f = null;
						for (int i1 = 0; i1 < info.length; i1++) {
							// Each listed entry is copied into a MediaFile with its type, size and
							// time so that DirPaternFilter can judge it.
							f = new MediaFile(info[i1].getDirectory(), info[i1].getName());
							f.setIsDirectory(info[i1].isDirectory());
							f.setLength(info[i1].getSize());
							f.setLastModified(info[i1].getLastupdate());
							if (dfl.accept(f)) {
								list.add(f);
							}
						}
						dirsToScan.addAll(list);
					}
				}
				// The collected list is filtered again, root included, with a new filter. Accepted
				// directories go into a clone of the location whose dir is the pattern's root
				// path, so the configured location itself is left untouched.
				if (dirsToScan != null && dirsToScan.size() > 0) {
					acceptDir = new ArrayList();
					File f = null;
					dfl = new DirPaternFilter(expr);
					for (int i1 = 0; i1 < dirsToScan.size(); i1++) {
						f = (File) dirsToScan.get(i1);
						if (dfl.accept(f)) {
							if(log.isDebugEnabled()) log.debug("Adding directory " + f.getPath());
							acceptDir.add(f);
						}
					}
					MultiFileLocationInfo _locationInfo = (MultiFileLocationInfo) locationInfo.clone();
					_locationInfo.setMultiDirsList(acceptDir);
					_locationInfo.setDir(new File(locationInfo.getNexpr().getRootPath()));
					fullDirsList.add(_locationInfo);
				}
			} else {
				fullDirsList.add(locationInfo);
			}
		}

		if (log.isDebugEnabled()) log.debug("finish getDirList0, size=" + fullDirsList.size());
		return fullDirsList;
	}

	/**
	 * returns the list of files of all locations, each with own
	 * configuration if applied.
	 */
	protected File[] getFileList0() {
		if(log.isDebugEnabled()) log.debug("start getFileList0");
		if (!connected) return new File[0];
		// The found lists are rebuilt on every call, kept in step with locationIndx below.
		foundGzipList.clear();
		foundTarList.clear();
		foundTarGzipList.clear();
		ArrayList locationsList = getDirList0();
		Map filesMap = new HashMap();
		Map locationIndxMap = new HashMap();
		ArrayList fileList = null;
		int locationIndx = 0;
		boolean foundGzip = false;
		boolean foundTar = false;
		boolean foundTarGzip = false;
		String errorMsg = "";
		for (int i = 0; locationsList != null && i < locationsList.size(); i++) {
			MultiFileLocationInfo locationInfo = (MultiFileLocationInfo) locationsList.get(i);
			if(log.isDebugEnabled()) log.debug("Checking files in directory  " + getUnixStylePath(locationInfo.getDir()));
			// Locations of dynamic type 4 reuse the cached offlineFilesList once it holds files.
			// They skip the remote listing and set all three archive flags to false.
			if(locationInfo.getNexpr().getLogDynamicType() == 4 && offlineFilesList.size() != 0) {
				foundGzipList.add(Boolean.toString(false));
				foundTarGzipList.add(Boolean.toString(false));
				foundTarList.add(Boolean.toString(false));
				filesMap.put(locationInfo.getNexpr(), offlineFilesList);
				locationIndxMap.put(locationInfo.getNexpr(), new Integer(locationIndx));
				locationIndx++;
			}
			else {
				fileList = new ArrayList();
				UpdateLocationFilesListWrapper wrapper = null;
				// Pattern locations list every accepted directory into one fileList; other
				// locations list only their root path.
				if (locationInfo.getMultiDirsList().size() > 0) {
					List l = locationInfo.getMultiDirsList();
					for (int j = 0; j < l.size(); j++) {
						String path = ((MediaFile) l.get(j)).getPath();
						wrapper = updateLocationFileList(i, path, locationInfo.getNexpr(), locationInfo.getLogfilt(), fileList);
						if (!foundGzip)
							foundGzip = wrapper.foundGzip;
						if (!foundTar)
							foundTar = wrapper.foundTar;
						if (!foundTarGzip)
							foundTarGzip = wrapper.foundTarGzip;
					}
				} else {
					String path = locationInfo.getNexpr().getRootPath();
					wrapper = updateLocationFileList(i, path, locationInfo.getNexpr(), locationInfo.getLogfilt(), fileList);
					foundGzip = wrapper.foundGzip;
					foundTar = wrapper.foundTar;
					foundTarGzip = wrapper.foundTarGzip;
				}
				// A location whose listing reported an error gets no index and no entry in
				// filesMap, so its files never reach the result.
				if (wrapper.errorMessage == null) {
					foundGzipList.add(Boolean.toString(foundGzip));
					foundTarGzipList.add(Boolean.toString(foundTarGzip));
					foundTarList.add(Boolean.toString(foundTar));
					filesMap.put(locationInfo.getNexpr(), fileList);
					locationIndxMap.put(locationInfo.getNexpr(), new Integer(locationIndx));
					locationIndx++;
				} else {
					errorMsg += wrapper.errorMessage;
				}
			}
		}
		ArrayList allFiles = new ArrayList();
		// filesMap is a HashMap keyed by NameExpression, so locations come out in hash order, not
		// configuration order. The index map recovers each location's slot in the found lists.
		Set entries = filesMap.entrySet();
		Iterator it = entries.iterator();
		Map.Entry entry = null;
		int indx = 0;
		HashSet filesExists = new HashSet();
		while (it.hasNext()) {
			entry = (Map.Entry) it.next();
			NameExpression nexpr = (NameExpression) entry.getKey();
			int filesIndx = (locationIndxMap.containsKey(nexpr)) ? ((Integer) locationIndxMap.get(nexpr)).intValue() : -1;
			ArrayList _fileList = (ArrayList) entry.getValue();
			String foundGzipStr = null;
			String foundTarGzipStr = null;
			String foundTarStr = null;
			if (foundGzipList != null && foundGzipList.size() > filesIndx) {
				foundGzipStr = (String) foundGzipList.get(filesIndx);
				if (foundGzipStr != null && foundGzipStr.equals("true")) {
					updateGzipLength(_fileList);
				}
			}
			if (foundTarGzipList != null && foundTarGzipList.size() > filesIndx) {
				foundTarGzipStr = (String) foundTarGzipList.get(filesIndx);
				if (foundTarGzipStr != null && foundTarGzipStr.equals("true")) {
					updateTarGzipLength(_fileList);
				}
			}
			if (foundTarList != null && foundTarList.size() > filesIndx) {
				foundTarStr = (String) foundTarList.get(filesIndx);
				if (foundTarStr != null && foundTarStr.equals("true")) {
					updateTarLength(_fileList);
				}
			}

			// An empty location triggers one remote read check per instance. A missing or
			// unreadable directory stores its message in sshMessage for update() to report.
			if (_fileList.size() <= 0) {
				String path = new MediaFile(nexpr.getDirectory()).getPath();
				try {
					if (!sshMessageHandled) {
						SSHFilePermissionsRequest request = new SSHFilePermissionsRequest(path, true, true, false);
						SSHFilePermissionsResult result = media.checkDirectoryPermissions(request);
						if (result != null) {
							if (!result.exists() || !result.canRead()) 
								sshMessage = result.getMessage() + "\n";
						}
						if (sshMessage != null)
							log.error("Missing read permissions for directory " + path, new Throwable());
						sshMessageHandled = true;
					}
				} catch (Exception e) {
					log.error("Failed to check read permissions for directory " + path, e);
				}
			}

			// Files are de-duplicated by path across locations: the first location visited keeps
			// the file and stamps its location index on it. New files of dynamic type 4 are also
			// appended to offlineFilesList, unless the list being read is that cache itself. indx
			// equals the last position in allFiles, so the element added is f.
			for (int k = 0; k < _fileList.size(); k++) {
				MediaFile f = ((MediaFile) _fileList.get(k));
				if(!filesExists.contains(f.getPath())) {
					allFiles.add(f);
					if (f.getLogDynamicType() == 4 && _fileList != offlineFilesList)
						offlineFilesList.add(allFiles.get(indx));
		
					f.setLocationClsIndx(filesIndx);
					filesExists.add(f.getPath());
					indx++;
				}
			}
		}

		// Sorting and the files limit apply only to two or more files, and the limit trims the
		// sorted list only when it is exceeded.
		if (allFiles.size() > 1) {
			Collections.sort(allFiles, dateCompare);
			if (fileFilterConfiguration != null && fileFilterConfiguration.getFilesLimit() > 0 && allFiles.size() > fileFilterConfiguration.getFilesLimit()) {
				allFiles = filterFilesByFilesLimit(allFiles);
			}
		}
		if (log.isDebugEnabled()) log.debug("finish getFileList0, size=" + allFiles.size());
		File tt[] = (File[]) allFiles.toArray(new File[allFiles.size()]);
		return tt;
	}

	/**
	 * Lists one remote directory into fileList and reports in the wrapper which archive kinds were
	 * accepted. A null listing adds nothing and reports no error. An empty listing runs a read
	 * check and marks sshStatus failed, with the check's message as its text, or null when the
	 * directory is readable but empty.
	 */
	protected UpdateLocationFilesListWrapper updateLocationFileList(
			int i, 
			String path, 
			NameExpression nexp, 
			LogFileFilter logFileFilter, 
			ArrayList fileList) {
		if (log.isDebugEnabled()) log.debug("start updateLocationFileList of path " + path);
		UpdateLocationFilesListWrapper wrapper = new UpdateLocationFilesListWrapper();
		MediaFile tmp = null;
		XFileInfo[] _fileList = null;
		XFileInfo currFile = null;
		String namePattern = null;
		// Without the pattern option, namePattern stays null when passed to getFileList.
		if (useNamePatternInLsCommand) {
			namePattern = getNamePatternForLsCommand(nexp.getZalmerioNamePatternsStr());
		}

		_fileList = media.getFileList(path, namePattern);
		if(_fileList != null){
			if (_fileList.length == 0){
				SSHFilePermissionsRequest request = new SSHFilePermissionsRequest(path, true, true, false);
				SSHFilePermissionsResult result = media.checkDirectoryPermissions(request);
				if (result != null) {
					if (!result.exists() || !result.canRead())
						wrapper.errorMessage = result.getMessage() + "\n";
				}
				sshStatus.setFailed(true);
				sshStatus.setCurrentStatus(wrapper.errorMessage);
			}
			for (int k = 0; k < _fileList.length; k++) {
				currFile = _fileList[k];
				if (log.isDebugEnabled()) log.debug("Checking file " + currFile.getDirectory() + currFile.getName());
				tmp = new MediaFile(currFile.getDirectory(), currFile.getName());
				tmp.setIsDirectory(false);
				tmp.setLength(currFile.getSize());
				tmp.setLastModified(currFile.getLastupdate());
				// Each file carries its location's dynamic type, which getFileList0 later tests
				// against 4.
				tmp.setLogDynamicType(nexp.getLogDynamicType());
				if (logFileFilter.accept(tmp)) {
					if(log.isDebugEnabled()) log.debug("Adding file " + currFile.getDirectory() + currFile.getName());
					fileList.add(tmp);
					// A name that is both gzip and tar sets all three flags, so updateTarLength
					// also runs for a location that holds only tar.gz files. That method itself
					// selects only tar names that are not gzip.
					if (media.getSshUtil().isGzip(currFile.getName())) {
						wrapper.foundGzip = true;
						if (media.getSshUtil().isTar(currFile.getName())) {
							wrapper.foundTarGzip = true;
						}
					}
					if (media.getSshUtil().isTar(currFile.getName())) {
						wrapper.foundTar = true;
					}
				}
				else if (log.isDebugEnabled())
					log.debug("File " + tmp.getAbsolutePath() + " was not accepted by the log filter");
			}
		}
		if (log.isDebugEnabled()) log.debug("finish updateLocationFileList of path " + path);
		return wrapper;
	}

	/**
	 * Rewrites a configured name pattern into an ls glob, but only when the pattern contains '{'
	 * and namePatternInLsCommand is set; every match of that regular expression becomes '*'. If
	 * namePatternInLsCommand were \{[^}]*\}, app_{date}.log would become app_*.log. Any other
	 * case, or an invalid expression, returns null.
	 */
	protected String getNamePatternForLsCommand(String namePattern) {
		String result = namePattern;
		if (namePatternInLsCommand != null && namePatternInLsCommand.length() > 0 && result != null && 
			result.indexOf("{") != -1) {
			try {
				if (log.isDebugEnabled()) log.debug("trying to update name pattern " + result + " for ls command");
				result = result.replaceAll(namePatternInLsCommand, "*");
				if (log.isDebugEnabled()) log.debug("new name pattern is " + result + " for ls command");
			} catch (Exception e) {
				log.error("Failed to prepare file name pattern " + result + " for getFileList", e);
				result = null;
			}
		} else {
			result = null;
		}
		return result;
	}

	/**
	 * Result of one directory listing; errorMessage stays null unless the directory is missing or
	 * unreadable.
	 */
	class UpdateLocationFilesListWrapper {
		String errorMessage = null;
		boolean foundGzip = false;
		boolean foundTarGzip = false;
		boolean foundTar = false;
	}

	/**
	 * Line updating is always off for this source, and the setter ignores its argument.
	 */
	public boolean isUpdateLines() {
		return false;
	}

	public void setUpdateLines(boolean l) {
	}

	/**
	 * Collects every gzip file that is not a tar into one space-separated argument and asks the
	 * media for all their sizes in a single remote call. Each result is matched by the file's path
	 * cut before its first '.gz', so /var/log/app.log.gz is looked up as /var/log/app.log. A file
	 * without a match keeps its listed, compressed length.
	 */
	private void updateGzipLength(ArrayList fileList) {
		if (log.isDebugEnabled()) log.debug("start updateGzipLength");
		ArrayList gzipFileList = new ArrayList();
		MediaFile tmp = null;
		StringBuffer buffer = new StringBuffer("");
		String suffixlessPath = null;
		ArrayList gzipDatas = null;
		TelShManager.GZipData data = null;
		long uncompressedLength = 0;
		int index = 0;
		for (ListIterator iterator = fileList.listIterator(); iterator.hasNext();) {
			tmp = (MediaFile) iterator.next();
			if (!media.getSshUtil().isTar(tmp.getPath()) && media.getSshUtil().isGzip(tmp.getPath())) {
				buffer.append(tmp.getPath());
				buffer.append(" ");
				gzipFileList.add((MediaFile) fileList.get(index));
				if (log.isDebugEnabled()) log.debug("added file " + tmp.getPath() + " to gzip files list");
			}
			index++;
		}
		index = 0;
		if (buffer.toString().length() > 0) {
			if (log.isDebugEnabled()) log.debug("start media.getGzipDatas of " + buffer.toString());
			gzipDatas = media.getGzipDatas(buffer.toString(), gzipFileList.size());
			if (log.isDebugEnabled()) log.debug("finish media.getGzipDatas of " + buffer.toString());
			if (gzipDatas != null) {
				for (int i = 0; i < gzipFileList.size(); i++) {
					data = null;
					tmp = (MediaFile) gzipFileList.get(i);
					suffixlessPath = tmp.getPath();
					suffixlessPath = suffixlessPath.substring(0, suffixlessPath.indexOf(".gz"));
					index = 0;
					while (index < gzipDatas.size()) {
						data = (TelShManager.GZipData) gzipDatas.get(index++);
						if (data.getUncompressedPath().compareTo(suffixlessPath) == 0) break;
						data = null;
					}
					if (data != null) {
						uncompressedLength = data.getUncompressedLength();
						tmp.setLength(uncompressedLength);
					}
				}
			}
		}
		if (log.isDebugEnabled()) log.debug("finish updateGzipLength");
	}

	/**
	 * Asks the media once per plain tar file for its content length; a result below zero leaves
	 * the listed size. Selection tests the file name here, whereas updateGzipLength tests the full
	 * path.
	 */
	private void updateTarLength(ArrayList fileList) {
		if (log.isDebugEnabled()) log.debug("start updateTarLength");
		ArrayList tarFileList = new ArrayList();
		MediaFile tmp = null;
		long uncompressedLength = 0;
		int index = 0;
		for (ListIterator iterator = fileList.listIterator(); iterator.hasNext();) {
			tmp = (MediaFile) iterator.next();
			if (media.getSshUtil().isTar(tmp.getName()) && !media.getSshUtil().isGzip(tmp.getName())) {
				tarFileList.add((MediaFile) fileList.get(index));
			}
			index++;
		}
		for (int i = 0; i < tarFileList.size(); i++) {
			tmp = (MediaFile) tarFileList.get(i);
			uncompressedLength = media.getTarLength(tmp);
			if (uncompressedLength > -1) {
				tmp.setLength(uncompressedLength);
			}
		}
		if (log.isDebugEnabled()) log.debug("finish updateTarLength");
	}

	/**
	 * Works like updateTarLength, but for names that are both tar and gzip, using
	 * getTarGzipLength.
	 */
	private void updateTarGzipLength(ArrayList fileList) {
		if (log.isDebugEnabled()) log.debug("start updateTarGzipLength");
		ArrayList tarGzipFileList = new ArrayList();
		MediaFile tmp = null;
		long uncompressedLength = 0;
		int index = 0;
		for (ListIterator iterator = fileList.listIterator(); iterator.hasNext();) {
			tmp = (MediaFile) iterator.next();
			if (media.getSshUtil().isTar(tmp.getName()) && media.getSshUtil().isGzip(tmp.getName())) {
				tarGzipFileList.add((MediaFile) fileList.get(index));
			}
			index++;
		}
		for (int i = 0; i < tarGzipFileList.size(); i++) {
			tmp = (MediaFile) tarGzipFileList.get(i);
			uncompressedLength = media.getTarGzipLength(tmp);
			if (uncompressedLength > -1) {
				tmp.setLength(uncompressedLength);
			}
		}
		if (log.isDebugEnabled()) log.debug("finish updateTarGzipLength");
	}

	/**
	 * Points each existing child at the matching new File, found by using the file's name as the
	 * manager key. Files without a child are skipped, and each child found is cast to
	 * SshMediaFileDataSource.
	 */
	public void updateDataSourceFileRef(File[] files) {
		for (int i = 0; i < files.length; i++) {
			int index = manager.getDataSourceIndexByKey(files[i].getName());
			if (index >= 0) {
				DataSourceWrapper wrapper = manager.getDataSourceWrapperAt(index);
				FileDataSource fds = (FileDataSource) wrapper.getDataSource();
				((SshMediaFileDataSource) fds).setFileRef(files[i]);
			}
		}
	}
	
	/**
	 * Turns a local File path into the form the remote shell expects: backslashes become '/', and
	 * a path not starting with '/', '~' or '.' gets a leading '/'. So var\log becomes /var/log
	 * while ~/logs is kept; a null dir gives null.
	 */
	private String getUnixStylePath(File dir) {
		String path = null;
		if (dir != null) {
			path = dir.getPath().replaceAll("\\\\", "/");
			if(!path.startsWith("/") && !path.startsWith("~") && !path.startsWith(".")) {
				path = "/" + path;
			}
		}
		return path;
	}

	@Override
	public String getCurrentStatus() {
		// While the media is connected, the SSH job text is shown; before that, the media's own
		// connection status; with no media, null.
		if(media != null){
			if(media.isConnected()){
				return sshStatus.getCurrentStatus();
			}
			else {
				return media.getCurrentStatus();
			}
		}
		return null;
	}

	public String[] getAllStatus() {
		return null;
	}
	
	/**
	 * Any sub-status above -1 is stored in the DataStatus, while -1 uses the constructor without
	 * one. The first argument is 2 in both cases.
	 */
	protected void setFailedStatus(String message, int subStatus) {
		if(log.isDebugEnabled()) log.debug("setFailedStatus: " + message);
		if(subStatus > -1) {
			setStatus(new DataStatus(2, message, subStatus));
		}
		else {
			setStatus(new DataStatus(2, message));
		}
	}
	
	/**
	 * Returns false once a read problem has been stored in sshMessage; nothing in this class
	 * clears it, so it stays false from then on.
	 */
	public boolean canRead() {
		if(sshMessage == null) {
			return true;
		}
		return false;
	}

	public JobStatus getSshStatus(){
		return sshStatus;
	}

	@Override
	public boolean isClosed() {
		return isClosed;
	}
}
