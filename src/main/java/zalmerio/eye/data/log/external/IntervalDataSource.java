/*
 * Feeds a multi-file log data source from files that a PumperManager downloads into local
 * directories, and reads them back through the inherited multi-file machinery. setConfiguration()
 * reads the settings, builds the pumper from its child element and lays out the directories with
 * startDataSource(false). Pumping itself starts later, from startDataSource(true) or from the
 * first qualifying update(). Without a log browser id (null, empty or "NA"), each start gets a
 * fresh unique temp directory that dispose() deletes; with one, fixed directories under
 * EXTERNAL_DATA_DIR are reused and kept. A ".lck" file in the pumper's target location records a
 * disabled auto update and protects that directory from deletion.
 */
package zalmerio.eye.data.log.external;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.common.DataStatus;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.log.LogDataSourceResult;
import zalmerio.eye.data.log.files.MultiFileLocationInfo;
import zalmerio.eye.data.log.files.MultiFilesDataSource;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.LinearMultiDataSourceManager;
import zalmerio.eye.data.util.LogFileFilter;
import zalmerio.eye.data.util.NameExpression;
import zalmerio.eye.media.Media;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.XMLUtil;

public class IntervalDataSource extends MultiFilesDataSource {

	private static final long serialVersionUID = -1431788950784286495L;

	public static final String AUTO_UPDATE_ATT = "autoUpdate";
	public static final String LOG_BROWSER_ID = "logBrowserId";
	public static final String LCK_EXT = "lck";

	/**
	 * Patterns handed to every LogFileFilter built in init(); it holds the pattern for lock file
	 * names.
	 */
	public static final HashSet IGNORE_SET = new HashSet();

	public static final String EXTERNAL_DATA_DIR = Configuration.ZALMERIO_TEMP_PATH + "externalData/";
	public static final String EXTERNAL_ADMIN_DATA_DIR = Configuration.ZALMERIO_TEMP_PATH + "externalAdminData/";
	public static final String DOWNLOAD_DIR = "temp";
	public static final String LOCATION_DIR = "Location_";

	public static final String ADMIN_DIR = "admin";

	static {

		IGNORE_SET.add(Pattern.compile("\\.lck"));
	}

	protected PumperManager pumper = null;

	protected ArrayList NameExprList = new ArrayList();
	protected String rootLocation = null;
	protected String targetLocation = null;
	protected ArrayList targetLocationList = new ArrayList();

	/**
	 * Makes startPumpingData() start the pumper only once; resetNameExp() also sets it to keep
	 * update() from starting pumping.
	 */
	protected boolean isPumpingDataStarted = false;

	/**
	 * True only while setConfiguration() runs, so an update() triggered meanwhile does not start
	 * pumping.
	 */
	protected boolean isInitConfiguration = false;

	protected boolean autoUpdate = true;

	protected boolean doSave = false;

	protected boolean doUpdateDataSource = false;

	protected String logBrowserId = null;

	public String getID() {
		return "IntervalDataSource";
	}

	public String getName() {
		return "Interval To Multi File Data Source";
	}

	protected String getInstanceKey() {
		return "IntervalDataSource";
	}

	public void setConfiguration(Element elem) {
		this.isInitConfiguration = true;
		logBrowserId = XMLUtil.getAttribute(elem, LOG_BROWSER_ID, "NA");
		// The override flag is forced on for the parent's configuration and then restored to its
		// earlier value.
		boolean overrideDoUpdateOnInit = this.isOverrideDoUpdateOnInit();
		this.setOverrideDoUpdateOnInit(true);
		super.setConfiguration(elem);
		this.setOverrideDoUpdateOnInit(overrideDoUpdateOnInit);
		String str = elem.getAttribute(AUTO_UPDATE_ATT);

		// Only the exact value "false" disables auto update; a missing or other value keeps it on.
		if (str != null && str.equals("false")) {
			autoUpdate = false;
		} else {
			autoUpdate = true;
		}

		// Requires a PumperManager child element. Its class is instantiated from the element, and
		// it is configured before startDataSource(false) lays out directories without pumping.
		Element e = (Element) elem.getElementsByTagName("PumperManager").item(0);
		pumper = (PumperManager) Configurator.createInstance(e);
		pumper.setConfiguration(e);
		pumper.setLogBrowserId(logBrowserId == null ? "NA" : logBrowserId);
		startDataSource(false);
		this.isInitConfiguration = false;
	}

	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		// Saving the configuration also syncs the lock file: it is removed when auto update is on
		// and created when it is off, so clearTargetDir() keeps a directory that is not
		// auto-updated.
		if (autoUpdate) {
			elem.setAttribute(AUTO_UPDATE_ATT, "true");
			if (pumper.getTargetLocation() != null)
				removeLockFile(pumper.getTargetLocation());
		} else {
			elem.setAttribute(AUTO_UPDATE_ATT, "false");
			if (pumper.getTargetLocation() != null)
				createLockFile(pumper.getTargetLocation());
		}
		if (this.logBrowserId != null) {
			elem.setAttribute(LOG_BROWSER_ID, this.logBrowserId);
		}
		elem.appendChild(pumper.getConfiguration(doc));
		return elem;
	}

	private String createUniqueFileLocation(String dir) {
		File file = null;
		try {
			// With dir "" the file is created directly in the temp path. On failure, a name made
			// from the current time is returned as a relative path, and that file is not created.
			file = File.createTempFile("DataSourceLog", ".log", new File(Configuration.ZALMERIO_TEMP_PATH + dir));
		} catch (Exception e) {
			String name = System.currentTimeMillis() + ".log";
			file = new File(name);
			log.error("Failed to createUniqueFileLocation with dir " + dir, e);
		}
		return file.getAbsolutePath();
	}

	public String createUniqueDirLocation() {
		File dir = null;
		try {
			// A temp file reserves a unique name, is deleted, and a directory of the same name is
			// made in its place. The fallback path is only built, not created.
			File file = File.createTempFile("data_", "", new File(Configuration.ZALMERIO_TEMP_PATH));
			String name = file.getName();
			String p = file.getParent();
			file.delete();
			dir = new File(p + File.separator + name);
			dir.mkdirs();
		} catch (Exception e) {
			String name = "data_" + System.currentTimeMillis();
			dir = new File(Configuration.ZALMERIO_TEMP_PATH + name);
			log.error("Failed to creatre unique dir location", e);
		}
		return dir.getPath();
	}

	private void createLockFile(String dir) {
		// Creates an empty lock file; any failure is ignored.
		File f = new File(new File(dir), ".lck");
		PrintWriter pw = null;
		try {
			pw = new PrintWriter(new FileWriter(f));
		} catch (Exception e) {
		} finally {
			if (pw != null) {
				pw.flush();
				pw.close();
			}
		}
	}

	public boolean lockFileExists(String dir) {
		File f = new File(new File(dir), ".lck");
		if (f.exists())
			return true;
		else
			return false;
	}

	private boolean removeLockFile(String dir) {
		File f = new File(new File(dir), ".lck");
		return f.delete();
	}

	public void startDataSource() {
		startDataSource(true);

	}

	public void startDataSource(boolean startPumpData) {
		String targetDir;
		String uniqueDir = null;
		pumper.getNameExprList().clear();
		pumper.getTargetLocationList().clear();

		// Rebuilds the pumper's name expression and target lists from scratch, one entry per
		// location index.
		for (int i = 0; i < locationsInfoList.size(); i++) {
			MultiFileLocationInfo locationInfo = (MultiFileLocationInfo) locationsInfoList.get(i);
			if (locationInfo == null)
				continue;
			List list;
			String directory = "";

			targetDir = "";

			// Temp mode: with startPumpData, one unique directory is made on the first location
			// and each location gets its own Location_i subdirectory under it. Without
			// startPumpData, the target and the read directory are both left empty.
			if (getLogBrowserId() == null || getLogBrowserId().length() <= 0 || logBrowserId.equals("NA")) {
				// create unique directory

				if (startPumpData) {
					if (i == 0) {
						uniqueDir = createUniqueDirLocation();
					}
					targetDir = uniqueDir + "/" + LOCATION_DIR + i;
					try {
						File dir = new File(targetDir);
						dir.mkdirs();
					} catch (Exception e) {
						log.error("Failed to creatre unique dir location", e);
						continue;
					}

					rootLocation = uniqueDir;

				}
				locationInfo.getNexpr().setDirectory(targetDir);
			} else {
				// Browser-id mode: the pumper downloads into a temp subfolder while the data
				// source reads the location folder above it. For id abc and location 1, the target
				// is EXTERNAL_DATA_DIR/abc/Location_1/temp and the read directory is
				// EXTERNAL_DATA_DIR/abc/Location_1.
				targetDir = EXTERNAL_DATA_DIR + getLogBrowserId() + "/" + LOCATION_DIR + i + "/" + DOWNLOAD_DIR;
				rootLocation = EXTERNAL_DATA_DIR + getLogBrowserId();
				locationInfo.getNexpr().setDirectory(EXTERNAL_DATA_DIR + getLogBrowserId() + "/" + LOCATION_DIR + i);

			}
			list = locationInfo.getNexpr().getZalmerioPatternList();
			if (list != null && list.size() != 0) {

				this.pumper.getNameExprList().add(i, locationInfo.getNexpr());

				this.pumper.getTargetLocationList().add(i, targetDir);

				// The pumper's single target location and its background flag come from the first
				// location only.
				if (i == 0)
					this.pumper.setTargetLocation(rootLocation);

			} else {
				// A location without patterns gets a new empty temp log file whose name becomes
				// its only pattern, and that file's path becomes the root location.
				rootLocation = createUniqueFileLocation(directory);
				File f = new File(rootLocation);
				list = new ArrayList();
				list.add(f.getName());

				locationInfo.getNexpr().setPatternList(list);

				pumper.getTargetLocationList().add(i, targetDir);
				this.pumper.getNameExprList().add(i, locationInfo.getNexpr());

				if (i == 0)
					this.pumper.setTargetLocation(rootLocation);
			}
			if (i == 0) {
				this.pumper.setWorkOnBackground(isAllowUseInBackground());
			}
		}

		if (startPumpData)
			startPumpingData();

		// Errors from the parent refresh are ignored, so setup still completes.
		try {
			super.update();
		} catch (Exception e) {
		}
	}

	/**
	 * Synchronized and guarded so that concurrent callers start the pumper at most once; the
	 * source then takes the pumper's data status.
	 */
	public synchronized void startPumpingData() {
		if (isPumpingDataStarted) {
			return;
		}
		pumper.startPumpingData();

		this.setStatus(pumper.getDataStatus());
		isPumpingDataStarted = true;
	}

	public void stopPumpingData() {
		pumper.stopPumpingData();
	}

	public void cleanAndClose() {
		pumper.stopPumpingData();
		clearTargetDir();
	}

	public void cleanPumper() {
		pumper.cleanPumper();
	}

	public void dispose() {
		super.dispose();
		// Temp mode deletes its directories; browser-id mode keeps them and only cleans the
		// pumper.
		if (logBrowserId == null || logBrowserId.length() <= 0 || logBrowserId.equals("NA"))
			cleanAndClose();
		else
			cleanPumper();
	}

	protected void clearTargetDir() {
		String targetLocation = pumper.getTargetLocation();
		if (targetLocation == null || targetLocation.equals("")
				|| (logBrowserId != null && logBrowserId.length() > 0 && !logBrowserId.equals("NA")))
			return;
		File file = new File(targetLocation);
		// More than one entry means the lock file plus at least one data entry, so such a
		// directory survives; an unlocked or lock-only directory is deleted.
		if (lockFileExists(file.getAbsolutePath()) && file.listFiles().length > 1) {
			// a locked directory that still holds data is kept
		} else
			try {
				FileUtil.deleteFile(file);
			} catch (IOException e) {
				log.error("Failed to delete directories", e);
			}
	}

	public boolean isRunning() {
		if (pumper == null)
			return false;
		else
			return pumper.isRunning();
	}

	public void setPumperManager(PumperManager _pumpMgr) {
		pumper = _pumpMgr;
	}

	public PumperManager getPumperManager() {
		return pumper;
	}

	/**
	 * Called by the overriding read and navigation methods below before they delegate to the
	 * parent.
	 */
	public synchronized void updateLastAccess() {
		if (pumper != null)
			pumper.updateLastAccess();
	}

	public java.io.File[] getDataAsFiles() {
		updateLastAccess();
		return super.getDataAsFiles();
	}

	public LinearMultiDataSourceManager getDataSourceManager() {
		updateLastAccess();
		return super.getDataSourceManager();
	}

	public File[] getFileList() {
		updateLastAccess();
		return super.getFileList();
	}

	public int getLineNumber() {
		updateLastAccess();
		return super.getLineNumber();
	}

	public zalmerio.eye.data.source.DataReference getRef() throws Exception {
		updateLastAccess();
		return super.getRef();
	}

	public void goEnd() throws Exception {
		updateLastAccess();
		super.goEnd();
	}

	public void goStart() throws Exception {
		updateLastAccess();
		super.goStart();
	}

	public void goToByRef(DataReference ref) throws Exception {
		updateLastAccess();
		super.goToByRef(ref);
	}

	public zalmerio.eye.data.log.LogDataSourceResult nextLogResult() throws Exception {
		updateLastAccess();
		return super.nextLogResult();
	}

	public void populateFileList() throws Exception {
		updateLastAccess();
		super.populateFileList();
	}

	public zalmerio.eye.data.log.LogDataSourceResult prevLogResult() throws Exception {
		updateLastAccess();
		return super.prevLogResult();
	}

	protected void init() {
		MultiFileLocationInfo locationInfo = null;
		NameExpression nexpr = null;

		for (int i = 0; i < locationsInfoList.size(); i++) {

			locationInfo = (MultiFileLocationInfo) locationsInfoList.get(i);

			nexpr = locationInfo.getNexpr();

			// Browser-id mode points every location at the shared EXTERNAL_DATA_DIR/<id> folder;
			// otherwise each location uses its expression's own root path.
			if (getLogBrowserId() != null && getLogBrowserId().length() > 0 && !getLogBrowserId().equals("NA")) {
				locationInfo.getNexpr().setDirectory(EXTERNAL_DATA_DIR + getLogBrowserId());
			} else {
				locationInfo.getNexpr().setDirectory(nexpr.getRootPath());
			}

			if (this.useFileFilterConfiguration) {
				locationInfo.setLogfilt(new LogFileFilter(nexpr, IGNORE_SET, fileFilterConfiguration));
			} else {
				locationInfo.setLogfilt(new LogFileFilter(nexpr, IGNORE_SET));
			}
			// Sorting uses the first location's name expression, by file name attributes unless
			// sortByLastUpdate is set.
			if (i == 0) {
				dateCompare.setNexp(nexpr);
				dateCompare.setSortByFileNamesAttributes(!sortByLastUpdate);
			}

			locationInfo.setDir(new File(nexpr.getRootPath()));

			locationsInfoList.set(i, locationInfo);

		}
	}

	public void update() throws Exception {
		// Pumping starts lazily on the first update outside configuration, once a pumper exists,
		// when auto update is on or no downloaded data is present yet. The status read from the
		// pumper is restored after the parent update so that the update does not replace it.
		if (!this.isPumpingDataStarted && this.isInitConfiguration != true && pumper != null && (this.autoUpdate || !tempDataAvailable())) {
			this.startPumpingData();
			DataStatus stat = this.getStatus();
			super.update();
			this.setStatus(stat);
		} else
			super.update();
		updateLastAccess();
	}

	public void initPumper() throws Exception {
		// Runs only before pumping has started.
		if (!this.isPumpingDataStarted && pumper != null) {
			pumper.init();
			super.update();
		}
		
	}

	public boolean tempDataAvailable(ArrayList _locationsInfoList) {
		boolean available = false;
		// Stops at the first location whose directory lies inside the temp path and holds more
		// than one entry, or exactly one entry its filter accepts; directories outside the temp
		// path never count. Each location needs the filter set by init().
		for (int i = 0; !available && i < _locationsInfoList.size(); i++) {
			MultiFileLocationInfo locationInfo = (MultiFileLocationInfo) _locationsInfoList.get(i);
			NameExpression nexp = locationInfo.getNexpr();
			if (nexp != null) {
				String dirStr = nexp.getDirectory();
				File directory = (dirStr != null) ? new File(dirStr) : null;
				if (directory != null) {
					String tempDir = new File(Configuration.ZALMERIO_TEMP_PATH).getAbsolutePath();
					if (directory.getAbsolutePath().startsWith(tempDir)) {
						File[] files = directory.listFiles();
						if (files != null) {
							if (files.length != 0 && ((files.length != 1) || (locationInfo.getLogfilt().accept(files[0]))))
								available = true;
						}
					}
				}
			}

		}
		return available;

	}

	public boolean tempDataAvailable() {
		return tempDataAvailable(this.locationsInfoList);
	}

	public void resetNameExp(String newDir) {
		// Marks pumping as started so that later update() calls do not start the pumper, then
		// points the locations at the new directory and lays them out again without pumping.
		this.isPumpingDataStarted = true;

		super.setDirectory(newDir);
		init();
		this.manager.clear();
		startDataSource(false);

	}

	public boolean isFinished() {
		// isFinished, isFailed and getJobStatus need the pumper created by setConfiguration().
		return pumper.isFinished();
	}

	public boolean isFailed() {
		return pumper.isFailed();
	}

	public JobStatus getJobStatus() {
		return pumper.getJobStatus();
	}

	public void setAllowUseInBackground(boolean allowUseInBackground) {
		super.setAllowUseInBackground(allowUseInBackground);

		// Kept in step with the pumper, which otherwise receives the flag only in
		// startDataSource().
		if (pumper != null)
			pumper.setWorkOnBackground(allowUseInBackground);
	}

	public boolean isAutoUpdate() {
		return autoUpdate;
	}

	public void setAutoUpdate(boolean autoUpdate) {
		this.autoUpdate = autoUpdate;
	}

	public String getTargetLocation() {
		return this.targetLocation;
	}

	public void setTargetLocation(String targetLocation) {
		this.targetLocation = targetLocation;
	}

	public boolean doSave() {
		return doSave;
	}

	public void setDoSave(boolean doSave) {
		this.doSave = doSave;
	}

	public boolean isDoUpdateDataSource() {
		return doUpdateDataSource;
	}

	public void setDoUpdateDataSource(boolean doUpdate) {
		this.doUpdateDataSource = doUpdate;
	}

	public void filterDataSource(FilterCollection col) {
		super.filterDataSource(col);

		if (pumper != null)
			pumper.filterDataSource(col);

	}

	public String getLogBrowserId() {
		return logBrowserId;
	}

	public void setLogBrowserId(String logBrowserId) {
		this.logBrowserId = logBrowserId;
	}

	public boolean isStopSupported() {
		// Without a pumper or media, stopping is reported as unsupported.
		if (pumper != null) {
			Media media = pumper.getMedia();
			if (media != null)
				return media.isStopSupported();
		}
		return false;
	}

	public ArrayList getTargetLocationList() {
		return targetLocationList;
	}

	public void setTargetLocationList(ArrayList targetLocationList) {
		this.targetLocationList = targetLocationList;
	}

}
