/*
 * Presents many log files, found under one or more directory name expressions, as one linear log
 * source that reads across file boundaries. setConfiguration builds one location entry per
 * NameExpression element. update() then calls connect() to check each root directory, or to open
 * an authentication media for it, and populateFileList() to list, dedupe, sort and limit the
 * matching files. The inner MultiFilesPopulateFileList task turns that list into a
 * LinearMultiDataSourceManager of per-file readers, reusing readers of unchanged files, either
 * inline or on a background thread whose result updateFromBackground swaps in later. Reading moves
 * through the manager's current file, steps to the neighbouring file when one runs out, and
 * disposes the readers it leaves behind.
 */
package zalmerio.eye.data.log.files;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.common.DataStatus;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.FileDateComparator;
import zalmerio.eye.data.filters.FileSourceFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.log.LogDataSource;
import zalmerio.eye.data.log.LogDataSourceHeader;
import zalmerio.eye.data.log.LogDataSourceResult;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.DataReferenceBuilder;
import zalmerio.eye.data.source.DataSource;
import zalmerio.eye.data.source.DataSourceFactory;
import zalmerio.eye.data.source.DataSourceResult;
import zalmerio.eye.data.source.DataSourceWrapper;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.data.source.LinearMultiDataSourceManager;
import zalmerio.eye.data.source.SimpleDataSourceFactory;
import zalmerio.eye.data.util.DirPaternFilter;
import zalmerio.eye.data.util.FileExtend;
import zalmerio.eye.data.util.FileFilterConfiguration;
import zalmerio.eye.data.util.LogFileFilter;
import zalmerio.eye.data.util.NameExpression;
import zalmerio.eye.data.util.ZalmeRioFileWrapper;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.MediaManager;
import zalmerio.eye.media.auth.AuthenticationAccount;
import zalmerio.eye.media.auth.AuthenticationMedia;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * Also serves as a Comparator of MultiFilesDataReference values: it orders them first by the
 * file's index in the current manager and then by the per-file reference.
 */
public class MultiFilesDataSource extends LogDataSource implements Comparator {

	private static final long serialVersionUID = -3951380212766796784L;

	/**
	 * XML attribute names read by setConfiguration and written back by getConfiguration;
	 * updateLines is written only when it is false.
	 */
	public static final String ENCODE_ATT = "encode";
	

	public static final String UPDATE_LINES_ATT = "updateLines";

	public static final String UPDATE_ON_INIT_ATT = "doUpdateOnInit";

	public static final String DYNAMIC_FILES_ATT = "dynamicFiles";

	public static final String FILE_TYPE_ATT = "fileType";
	
	public static final String SORT_BY_LAST_UPDATE_ATT = "sortByLastUpdate";
	
	public static final String FILE_BEHAVIOR_ATT = "fileBehaviorStatus";

	/**
	 * Upper bound on connect attempts per location when an authentication media is used, read from
	 * the properties once per class load, with a default of 10.
	 */
	public static final int MAX_CONNECTION_TRIES = Configuration
			.getInstance()
			.getPropertiesManager()
			.getPropertyAsInt(
					"dataSource.inputs.io.MultiFilesDataSource.maxConnectionTries",
					10);

	/**
	 * If the first timed file listing takes longer than this many milliseconds (default 500),
	 * later listings may run in the background; a negative value keeps them in the foreground.
	 */
	public final int GET_FILE_LIST_INTERVAL_THRESHOLD = Configuration
			.getInstance()
			.getPropertiesManager()
			.getPropertyAsInt(
					"dataSource.inputs.io.MultiFilesDataSource.getFileListIntervalThreshold",
					500);

	/**
	 * Age in milliseconds of the last listing beyond which populateFileList runs the listing
	 * thread and waits for it to finish (default one minute).
	 */
	public final int FORCE_UPDATE_INTERVAL = Configuration.getInstance()
			.getPropertiesManager().getPropertyAsInt(
					"dataSource.inputs.io.MultiFilesDataSource.forceUpdateInterval",
					60 * 1000);

	/**
	 * Age in milliseconds of the last listing below which populateFileList only applies a finished
	 * background result and starts no new listing (default five seconds).
	 */
	public final int UPDATE_INTERVAL = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsInt(
					"dataSource.inputs.io.MultiFilesDataSource.updateInterval",
					5 * 1000);

	public final boolean USE_FILE_FILTER_CONFIGURATION_FLAG = Configuration
			.getInstance().getPropertiesManager().getPropertyAsBoolean(
					"dataSource.inputs.io.MultiFilesDataSource.useFileFilterConfigurationFlag",
					false);

	/**
	 * Used by createDataSource when no DataSourceFactory was configured; one instance is shared by
	 * all objects of this class.
	 */
	protected static DataSourceFactory defaultDataSourceFactory = new SimpleDataSourceFactory(
			"LogFileDataSource");

	/**
	 * Sorts the listed files in getFileList0. It is given every configured NameExpression, with
	 * the first also set as its default, and it is told to sort by file-name attributes when
	 * sortByLastUpdate is false.
	 */
	protected FileDateComparator dateCompare = new FileDateComparator();

	/**
	 * Holds the ordered per-file reader wrappers and the current file position. updateManager
	 * replaces the whole object after each applied listing, so code must not keep a reference to
	 * an older manager.
	 */
	protected LinearMultiDataSourceManager manager;

	/**
	 * One MultiFileLocationInfo per NameExpression, in configuration order; getDirList0 clones
	 * these entries for each listing, so the listing itself leaves them unchanged.
	 */
	protected ArrayList locationsInfoList = new ArrayList();
	
	//use as an indicator to all locations status .
	protected boolean isAllLocationsOffline = false;
	
	/**
	 * Set once a reused reader's file has dynamic type 2 or 3. From then on, unchanged readers are
	 * no longer updated during listings, and nothing in this class clears it again.
	 */
	private boolean skipUpdate = false;

	//files of offline locations .
	protected ArrayList  offlineFilesList = new ArrayList();

	protected String encoding;

	protected DataSourceFactory dataSourceFactory;

	protected boolean updateLines = true;

	/**
	 * Total size of all listed files, copied from the listing task by updateLength; getSize
	 * returns it, and it stays -1 until the first listing is applied.
	 */
	protected long length = -1;

	protected boolean doUpdateOnInit = true;

	/**
	 * When true, setConfiguration skips its initial update even if doUpdateOnInit is set.
	 */
	protected boolean overrideDoUpdateOnInit = false;

	protected FileDSHeaderBuilder headerBuilder;

	protected boolean dynamicFile = true;

	protected String fileType = null;
	
	protected boolean sortByLastUpdate = true;

	protected AuthenticationAccount authAcc = null;

	/**
	 * Maps an absolute directory path to its connected authentication media. Code that touches it
	 * synchronizes on the map itself, and dispose closes every entry.
	 */
	protected HashMap pathToAuthMedias = new HashMap();

	/**
	 * True once at least one location root exists or was connected. While it is false,
	 * getFileList0 returns an empty array unless ignoreConnectionStatus is set.
	 */
	protected boolean connected = false;

	protected int connectionTries = 0;

	/**
	 * Cleared when the Account element had no id attribute, so that getConfiguration strips the id
	 * from the account element it writes.
	 */
	protected boolean useAccountId = true;

	/**
	 * Task that performs the current listing. It is recreated before each listing, and applying
	 * its result copies its manager and length into this object.
	 */
	protected MultiFilesPopulateFileList multiFilesPopulateFileList;

	/**
	 * Set when a listing task finishes without error; populateFileList measures the age of the
	 * last listing from this value. It starts at construction time.
	 */
	protected long lastPopulateFileListTimestamp = System.currentTimeMillis();

	/**
	 * Set by the first listing that times getFileList0; after that, doPopulateFileListInBackground
	 * is no longer recomputed.
	 */
	protected boolean verifiedAllowPopulateFileListInBackground = false;

	protected boolean doPopulateFileListInBackground = false;
	
	/**
	 * Extra switch that can veto background listing; setDataViewMode clears it for mode 7.
	 */
	protected boolean allowPopulateFileListInBackground = true;

	protected Thread populateFileListThread;

	protected Object populateFileListLock = new Object();

	protected FileFilterConfiguration fileFilterConfiguration = null;

	protected boolean useFileFilterConfiguration = true;
	
	protected boolean wasDisposed =false;
	
	protected int fileBehavior = 0;
	
	protected boolean forceMetaDataCheck = false;
	
	/**
	 * Cached position and length pair; clearPositionLength resets both to -1 at the start of every
	 * populateFileList call.
	 */
	protected int lastPosOfSumLength = -1;
	protected long sumLengthAtPosition = -1;
	
	/**
	 * Built lazily by getDataRefComparator from the manager's index map. updateManager clears it
	 * because a new manager has new indexes.
	 */
	protected Comparator dataRefComparator = null;
	
	protected boolean ignoreConnectionStatus = false;
	
	public final static String NO_COMMON_DIR = "noCommonDir";
	/**
	 * Holds a root path that every location root seen so far starts with, or NO_COMMON_DIR once a
	 * root fails that test. getFileList0 uses it as the display prefix when several locations
	 * exist.
	 */
	protected String commonDirPreffix = null;   
	

	/**
	 * Starts with no locations, an empty manager and a fresh listing task; setConfiguration or
	 * setNameExpressionList supply the locations.
	 */
	public MultiFilesDataSource() {
		locationsInfoList = new ArrayList();
		manager = new LinearMultiDataSourceManager();
		multiFilesPopulateFileList = new MultiFilesPopulateFileList();
		commonDirPreffix = null;
	}

	public String getID() {
		return "MultiFileDataSource";
	}

	public String getName() {
		return "Multi File Data Source";
	}

	protected String getInstanceKey() {
		return "LogMultiFileDataSource";
	}

	protected String getInstanceName() {
		return getInstanceKey();
	}

	/**
	 * Reads the file filter configuration, the name expressions (each becomes a location), the
	 * factory, the encoding, the header builder and the flags, in that order. Only then does it
	 * optionally run update(), so the listing sees all of them. The Account element is read after
	 * that update.
	 */
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);

		Element fileFilterConfigurationElem = XMLUtil.getFirstElementByTagName(
				elem, "FileFilterConfiguration");

		// Built before the name expressions are read, so each new location can take its filter
		// settings from it.
		if (fileFilterConfigurationElem != null) {
			fileFilterConfiguration = new FileFilterConfiguration();
			fileFilterConfiguration
					.setConfiguration(fileFilterConfigurationElem);
			setFileFilterConfiguration(fileFilterConfiguration);
		}

		List nodeList = XMLUtil.getChildsElementsByTagName(elem,
				"NameExpression");
		// If the lookup gives null, the method returns here, and the factory, encoding, flags and
		// account stay unread.
		if (nodeList == null)
			return;

		Element nexpElem = null;
		NameExpression nexpr = null;
		MultiFileLocationInfo locationInfo = null;
		for (int i = 0; i < nodeList.size(); i++) {
			nexpElem = (Element) nodeList.get(i);
			nexpr = new NameExpression();
			nexpr.setConfiguration(nexpElem);

			locationInfo = new MultiFileLocationInfo(nexpr);

			if (fileFilterConfiguration != null) {
				locationInfo.updateLofFilter(fileFilterConfiguration);
			}
			locationsInfoList.add(locationInfo);

			// add the first name expression , for default date compare if no
			// file have been add .
			if (i == 0) {
				dateCompare.setNexp(nexpr);
			}
			dateCompare.addNexp(nexpr);
		}

		Element factoryElem = XMLUtil.getFirstElementByTagName(elem,
				"DataSourceFactory");
		if (factoryElem != null) {
			// The factory class is looked up by the classKey attribute in the DATA_FACTORY group.
			// An unknown key only logs an error, and the factory that was set before stays in
			// place, null by default, so createDataSource then uses the default factory.
			DataSourceFactory factory = (DataSourceFactory) Configuration
					.getInstance()
					.getClassResourceManager()
					.createObjectByKey("DATA_FACTORY",
							factoryElem.getAttribute("classKey"));
			if (factory != null) {
				factory.setConfiguration(factoryElem);
				setDataSourceFactory(factory);
			} else {
				log.error("Can't find data factory for element "
						+ factoryElem.toString());
			}
		}

		// A blank or missing value leaves the current encoding unchanged; it is null by default.
		String attrValue = elem.getAttribute(ENCODE_ATT);
		if (attrValue != null && attrValue.trim().length() > 0) {
			setEncoding(attrValue);
		}

		// header builder
		Element headerBuilderElem = XMLUtil.getFirstElementByTagName(elem,
				"HeaderBuilder");
		if (headerBuilderElem != null) {
			try {
				// Any failure is only logged. If creation succeeded but setConfiguration threw,
				// headerBuilder keeps the partly configured object.
				headerBuilder = (FileDSHeaderBuilder) Configurator
						.createInstance(headerBuilderElem);
				headerBuilder.setConfiguration(headerBuilderElem);
			} catch (Exception e) {
				log.error("Failed to init header builder");
			}
		}

		attrValue = elem.getAttribute(UPDATE_LINES_ATT);
		if (attrValue != null && attrValue.trim().length() > 0) {
			// Any present value other than exactly true, for example TRUE, turns line updates off.
			updateLines = attrValue.equals("true");
		}

		setDoUpdateOnInit(XMLUtil.getAttribute(elem, UPDATE_ON_INIT_ATT, true));
		setDynamicFile(XMLUtil.getAttribute(elem, DYNAMIC_FILES_ATT, true));
		String fileBehaviorValue = XMLUtil.getAttribute(elem, FILE_BEHAVIOR_ATT, "0");
		try {
			// A non-numeric value, for example abc, falls back to 0.
			fileBehavior = Integer.parseInt(fileBehaviorValue);
		} catch (Exception ex) {
			fileBehavior = 0;
		}
		
		setSortByLastUpdate(XMLUtil.getAttribute(elem, SORT_BY_LAST_UPDATE_ATT, true));
		
		// A missing attribute ends up false in spite of the true default passed above. So sorting
		// by last update happens only when the attribute is present and parses as true.
		if (!elem.hasAttribute(SORT_BY_LAST_UPDATE_ATT)) {
			setSortByLastUpdate(false);
		}
		
		// Must come after the sort flag is final, so the comparator gets its last value.
		dateCompare.setSortByFileNamesAttributes(!sortByLastUpdate);
		setFileType(XMLUtil.getAttribute(elem, FILE_TYPE_ATT, null));

		try {
			// Runs only when configured and not overridden. A failure is logged and not thrown, so
			// the rest of the configuration is still read.
			if (isDoUpdateOnInit() && !isOverrideDoUpdateOnInit())
				update();
		} catch (Exception e) {
			log.error("Failed to update Data Source", e);
		}

		// init auth media if defined
		Element accountElem = XMLUtil.getFirstElementByTagName(elem,
				"Account");
		authAcc = null;
		Account acc = null;
		if (accountElem != null) {
			// An id is resolved through the shared address book, and the result is kept only if it
			// is an AuthenticationAccount.
			if (accountElem.hasAttribute("id")) {
				acc = AddressBook.getInstance().getAccountById(
						accountElem.getAttribute("id"));
				if (acc instanceof AuthenticationAccount) {
					authAcc = (AuthenticationAccount) acc;
				}
			} else {
				useAccountId = false;
			}
			// If no usable account came from the id, one is built from the element and then
			// configured from it.
			if (authAcc == null) {
				acc = (Account) Configurator.createInstance(accountElem);
				if (acc instanceof AuthenticationAccount) {
					authAcc = (AuthenticationAccount) acc;
				}
				if (authAcc != null) {
					authAcc.setConfiguration(accountElem);
				}
			}
		}
	}

	/**
	 * Appends one NameExpression child per location. The shared attributes and the factory, header
	 * builder, account and filter configuration children are written inside that loop, once for
	 * each location that has an expression; with no such location, none of them is written.
	 */
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		
		MultiFileLocationInfo locationInfo = null;
		
		NameExpression nexpr = null;
		for (int i = 0; i < locationsInfoList.size(); i++) {
			locationInfo = (MultiFileLocationInfo) locationsInfoList.get(i);
			nexpr = locationInfo.getNexpr();
			if (nexpr != null) {
				elem.appendChild(nexpr.getConfiguration(doc));
				elem.setAttribute(UPDATE_ON_INIT_ATT, String
						.valueOf(isDoUpdateOnInit()));
				elem.setAttribute(DYNAMIC_FILES_ATT, String
						.valueOf(isDynamicFile()));
				elem.setAttribute(FILE_BEHAVIOR_ATT, String
						.valueOf(getFileBehavior()));
				elem.setAttribute(SORT_BY_LAST_UPDATE_ATT, String
						.valueOf(isSortByLastUpdate()));
				// save data source factory
				if (dataSourceFactory != null) {
					elem.appendChild(dataSourceFactory.getConfiguration(doc));
				}
				if (encoding != null) {
					elem.setAttribute(ENCODE_ATT, encoding);
				}
				if (!updateLines) {
					elem.setAttribute(UPDATE_LINES_ATT, String
							.valueOf(updateLines));
				}
				if (headerBuilder != null) {
					elem.appendChild(headerBuilder.getConfiguration(doc));
				}

				if (getFileType() != null) {
					elem.setAttribute(FILE_TYPE_ATT, getFileType());
				}

				if (authAcc != null) {
					Element authAccElem = authAcc.getConfiguration(doc);

					if (authAccElem != null) {
						if (!useAccountId) {
							authAccElem.removeAttribute("id");
						}
						elem.appendChild(authAccElem);
					}
				}
				if (fileFilterConfiguration != null) {
					elem.appendChild(fileFilterConfiguration
							.getConfiguration(doc));
				}
			}
		}
		
		
		return elem;

	}

	/**
	 * Marks the source disposed first, so a connect loop on another thread stops between locations
	 * and attempts. It then disposes every file reader, closes every authentication media (logging
	 * each failure) and interrupts the listing thread.
	 */
	public void dispose() {
		wasDisposed =true;
		if (manager != null) {
			for (int i = 0; i < manager.getDataSourceCount(); i++) {
				manager.getDataSourceWrapperAt(i).dispose();
			}
			manager.clear();
		}

		// Locking the map keeps media closing from overlapping a connect attempt, which holds the
		// same lock.
		synchronized (pathToAuthMedias) {
			Iterator it = pathToAuthMedias.values().iterator();
			AuthenticationMedia authMedia = null;
			while (it.hasNext()) {
				authMedia = (AuthenticationMedia) it.next();
				try {
					authMedia.close();
				} catch (Exception ex) {
					log.error("Failed to close authentication media", ex);
				}
			}
		}

		try {
			if (populateFileListThread != null) {
				populateFileListThread.interrupt();
			}
		} catch (Exception e) {
		}

		populateFileListThread = null;
		multiFilesPopulateFileList = null;
	}

	/**
	 * Pushes the mode to every existing reader; readers created later get it in createDataSource.
	 * Mode 7 also turns background listing off.
	 */
	public void setDataViewMode(int dataViewMode) {
		super.setDataViewMode(dataViewMode);
		for (int i = 0; i < manager.getDataSourceCount(); i++) {
			DataSourceWrapper wrapper = manager.getDataSourceWrapperAt(i);
			if (wrapper != null) {
				wrapper.setDataViewMode(dataViewMode);
			}
		}
		if (dataViewMode == 7) {
			setAllowPopulateFileListInBackground(false);
		}
	}

	/**
	 * Pushes the count to each existing wrapper; createDataSource gives it to readers created
	 * later.
	 */
	public void setTotalDataSource(int totalDataSource) {
		super.setTotalDataSource(totalDataSource);

		for (int i = 0; i < manager.getDataSourceCount(); i++) {
			manager.getDataSourceWrapperAt(i).setTotalDataSource(
					totalDataSource);
		}

	}

	public LinearMultiDataSourceManager getDataSourceManager() {
		return manager;
	}

	public void setDataSourceFactory(DataSourceFactory factory) {
		dataSourceFactory = factory;
	}

	public DataSourceFactory getDataSourceFactory() {
		return dataSourceFactory;
	}

	/**
	 * Resolves each location's root path against f and stores the result in both the expression
	 * and the location, for example f=/data and root logs give /data/logs. A null f changes
	 * nothing.
	 */
	public void setRootDirectory(File f) {
		if (f == null)
			return;
		MultiFileLocationInfo locationInfo = null;
		for (int i = 0; i < locationsInfoList.size(); i++) {
			locationInfo = (MultiFileLocationInfo) locationsInfoList.get(i);
			NameExpression nexpr = locationInfo.getNexpr();
			File dir = new File(f, nexpr.getRootPath());
			nexpr.setDirectory(dir.getPath());
			locationInfo.setDir(dir);
			locationInfo.setNexpr(nexpr);
			locationsInfoList.set(i, locationInfo);
		}
	}

	/**
	 * Gives every location the same absolute directory. The location's dir is then rebuilt from
	 * the expression's root path, not from dirPath directly.
	 */
	public void setDirectory(String dirPath) {
		MultiFileLocationInfo locationInfo = null;
		for (int i = 0; i < locationsInfoList.size(); i++) {
			locationInfo = (MultiFileLocationInfo) locationsInfoList.get(i);
			File dir = new File(dirPath);
			locationInfo.getNexpr().setDirectory(dir.getAbsolutePath());
			locationInfo.setDir(new File(locationInfo.getNexpr().getRootPath()));
			locationsInfoList.set(i, locationInfo);
		}

	}

	/**
	 * Every location gets the same filter object.
	 */
	public void setFileFilter(LogFileFilter filter) {
		MultiFileLocationInfo locationInfo = null;
		for (int i = 0; locationsInfoList != null && i < locationsInfoList.size(); i++) {
			locationInfo = (MultiFileLocationInfo) locationsInfoList.get(i);
			locationInfo.setLogfilt(filter);
			locationsInfoList.set(i, locationInfo);
		}
	}

	/**
	 * Puts the same expression object into every existing location. init() then rebuilds each
	 * location's dir and filter and registers the expression with dateCompare again; with no
	 * locations, nothing changes.
	 */
	public void setNameExpression(NameExpression nexp) {

		MultiFileLocationInfo locationInfo = null;
		for (int i = 0; locationsInfoList != null && i < locationsInfoList.size(); i++) {
			locationInfo = (MultiFileLocationInfo) locationsInfoList.get(i);
			locationInfo.setNexpr(nexp);
			locationsInfoList.set(i, locationInfo);
		}

		init();
	}

	/**
	 * Returns the first location's expression, or a new empty one when there are no locations.
	 */
	public NameExpression getNameExpression() {
		if (locationsInfoList != null && locationsInfoList.size() > 0) {
			MultiFileLocationInfo locationInfo = null;
			locationInfo = (MultiFileLocationInfo) locationsInfoList.get(0);
			return locationInfo.getNexpr();
		}
		return new NameExpression();
	}

	/**
	 * The list is new, but its elements are the live expressions held by the locations.
	 */
	public ArrayList getNameExpressionList() {
		ArrayList namesExprs = new ArrayList();
		if (locationsInfoList == null)
			return new ArrayList();
		MultiFileLocationInfo locationInfo = null;
		for (int i = 0; i < locationsInfoList.size(); i++) {
			locationInfo = (MultiFileLocationInfo) locationsInfoList.get(i);
			namesExprs.add(locationInfo.getNexpr());
		}

		return namesExprs;
	}

	/**
	 * Throws away all locations, the manager and the listing task, then builds one location per
	 * expression. Each location's dir is the expression's root path, and its filter uses
	 * fileFilterConfiguration when useFileFilterConfiguration is set. A null list changes nothing.
	 */
	public void setNameExpressionList(ArrayList nexpList) {
		if (nexpList == null)
			return;
		locationsInfoList = new ArrayList();
		manager = new LinearMultiDataSourceManager();
		multiFilesPopulateFileList = new MultiFilesPopulateFileList();
		NameExpression nexpr = null;
		MultiFileLocationInfo locationInfo = null;
		LogFileFilter logFilter = null;
		for (int i = 0; i < nexpList.size(); i++) {
			nexpr = (NameExpression) nexpList.get(i);

			if (useFileFilterConfiguration) {
				logFilter = new LogFileFilter(nexpr, fileFilterConfiguration);
			} else {
				logFilter = new LogFileFilter(nexpr);
			}
			// add the first name expression , for default date compare if no
			// file have been add .
			if (i == 0) {
				dateCompare.setNexp(nexpr);
				dateCompare.setSortByFileNamesAttributes(!sortByLastUpdate);
			}
			dateCompare.addNexp(nexpr);

			locationInfo = new MultiFileLocationInfo(new File(nexpr
					.getRootPath()), nexpr, logFilter);

			locationsInfoList.add(locationInfo);

			
			// Done under the lock so it cannot interleave with initMultiFileListThread replacing
			// the thread. doPopulateFileListInBackground is set again only by a first timed
			// listing, which does not repeat once verifiedAllowPopulateFileListInBackground is
			// true.
			synchronized (populateFileListLock) {
				if (populateFileListThread != null
						&& populateFileListThread.isAlive()) {
					populateFileListThread.interrupt();
				}
				doPopulateFileListInBackground = false;
			}

		}
	}

	public FileFilterConfiguration getFileFilterConfiguration() {
		return fileFilterConfiguration;
	}

	/**
	 * Stores the configuration and rebuilds every location's filter from its expression, with or
	 * without the configuration according to useFileFilterConfiguration.
	 */
	public void setFileFilterConfiguration(
			FileFilterConfiguration fileFilterConfiguration) {
		this.fileFilterConfiguration = fileFilterConfiguration;
		MultiFileLocationInfo locationInfo = null;
		for (int i = 0; i < locationsInfoList.size(); i++) {
			locationInfo = (MultiFileLocationInfo) locationsInfoList.get(i);
			if (useFileFilterConfiguration) {
				locationInfo.setLogfilt(new LogFileFilter(locationInfo
						.getNexpr(), fileFilterConfiguration));
			} else {
				locationInfo.setLogfilt(new LogFileFilter(locationInfo
						.getNexpr()));
			}
			locationsInfoList.set(i, locationInfo);
		}

	}

	public boolean useFileFilterConfiguration() {
		return useFileFilterConfiguration;
	}

	/**
	 * Affects only filters built afterwards, by init, setNameExpressionList,
	 * setFileFilterConfiguration or updateLocationsInfoList.
	 */
	public void setUseFileFilterConfiguration(
			boolean useFileFilterConfiguration) {
		this.useFileFilterConfiguration = useFileFilterConfiguration;
	}

	/**
	 * Only the first FileSourceFilter in the collection is applied; filters of other names are
	 * ignored.
	 */
	public void filterDataSource(FilterCollection col) {
		if (col == null)
			return;
		List list = col.getByName("FileSourceFilter");
		if (list != null && list.size() > 0) {
			setFileSourceFilter((FileSourceFilter) list.get(0));
		}
	}

	/**
	 * Changes each location's expression in place; the set call only stores the same object back.
	 */
	public void setFileSourceFilter(FileSourceFilter filter) {

		MultiFileLocationInfo locationInfo = null;
		for (int i = 0; i < locationsInfoList.size(); i++) {
			locationInfo = (MultiFileLocationInfo) locationsInfoList.get(i);
			NameExpression nexpr = locationInfo.getNexpr();
			nexpr.setFileFilter(filter);
			locationInfo.setNexpr(nexpr);
			locationsInfoList.set(i, locationInfo);
		}
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public boolean isUpdateLines() {
		return updateLines;
	}

	/**
	 * Also applied to every existing reader; null readers are skipped, and readers created later
	 * get the flag in createDataSource.
	 */
	public void setUpdateLines(boolean updateLines) {
		this.updateLines = updateLines;
		for (int i = 0; i < manager.getDataSourceCount(); i++) {
			FileDataSource fds = (FileDataSource) manager.getDataSourceAt(i);
			if (fds != null) {
				fds.setUpdateLines(updateLines);
			}
		}
	}

	/**
	 * Recomputes each location's dir and filter from its current expression and registers every
	 * expression with dateCompare again. The first expression becomes the comparator's default,
	 * together with the current sort mode.
	 */
	protected void init() {
		if (locationsInfoList == null || locationsInfoList.size() <= 0)
			return;
		NameExpression nexpr = null;
		MultiFileLocationInfo locationInfo = null;
		for (int i = 0; i < locationsInfoList.size(); i++) {
			locationInfo = (MultiFileLocationInfo) locationsInfoList.get(i);
			nexpr = locationInfo.getNexpr();
			locationInfo.setDir(new File(nexpr.getRootPath()));

			if (useFileFilterConfiguration) {
				locationInfo.setLogfilt(new LogFileFilter(nexpr,
						fileFilterConfiguration));
			} else {
				locationInfo.setLogfilt(new LogFileFilter(nexpr));
			}

			// add the first name expression , for default date compare if no
			// file have been add .
			if (i == 0) {
				dateCompare.setNexp(nexpr);
				dateCompare.setSortByFileNamesAttributes(!sortByLastUpdate);
			}
			dateCompare.addNexp(nexpr);

			locationsInfoList.set(i, locationInfo);
		}
	}

	/**
	 * connect() sets the connected flag that getFileList0 requires, so it must run before the
	 * listing.
	 */
	public void update() throws Exception {

		connect();
		if (needToPopulateFileList()) {
			populateFileList();
		}

	}

	/**
	 * Hook for subclasses; it returns true here, so every update lists the files again.
	 */
	protected boolean needToPopulateFileList() {
		
		return true;
	}

	/**
	 * Resets the status and connected, then checks each location's root after environment
	 * variables are substituted. An existing directory marks the source connected. Otherwise, with
	 * an authentication account, any media stored for that path is closed and a new media is tried
	 * up to MAX_CONNECTION_TRIES times, 10 ms apart; a success is stored and marks the source
	 * connected. No locations counts as connected, and an empty path is skipped.
	 */
	protected void connect() {

		clearStatus();
		connected = false;
		if (locationsInfoList == null || locationsInfoList.size() == 0) {
			connected = true;
			return;
		}

		MultiFileLocationInfo locationInfo = null;
		NameExpression expr = null;
		for (int i = 0; i < locationsInfoList.size() && !wasDisposed; i++) {
			locationInfo = (MultiFileLocationInfo) locationsInfoList.get(i);
			expr = locationInfo.getNexpr();

			String path = ZalmerioUtil.replaceWithEnvVariables(expr.getRootPath());
			
			if (path == null || path.length() == 0) {
				continue;
			}
			File f = new File(path);

			/*** check that the directory exists **/
			if (f != null && f.getAbsoluteFile().exists()) {
				connected = true;
			} else if (authAcc != null) {
				boolean currentConnected = false;
				MediaManager mgr = MediaManager.newInstace();
				AuthenticationMedia authMedia = null;
				authMedia = (AuthenticationMedia) pathToAuthMedias.get(f
						.getAbsolutePath());
				if (authMedia != null) {
					authMedia.close();
				}
				authMedia = (AuthenticationMedia) mgr.getMediaByAccount(authAcc);

				if (authMedia != null) {
					authMedia.setPath(f.getAbsolutePath());

					/** Trying to connect */
					connectionTries = 0;
					while (!currentConnected
							&& connectionTries < MAX_CONNECTION_TRIES) {
						connectionTries++;
						// Each attempt holds the map lock and checks wasDisposed again, so dispose
						// cannot close media while an attempt is storing one.
						synchronized (pathToAuthMedias) {
							if (!wasDisposed) {
								currentConnected = authMedia.connect(authAcc);
								if (currentConnected) {
									pathToAuthMedias.put(f.getAbsolutePath(),
											authMedia);
									connected = true;
								}
							}
						}

						if (!currentConnected) {
							try {
								Thread.sleep(10L);
							} catch (Exception ex) {
							}
						}
					}

				}
			}

			else if (!connected) {

				// Reported only when there is no account and no earlier location was connected. A
				// later existing location still sets connected, but this status stays.
				setStatus(new DataStatus(2, "" + "Directory "
						+ f.getPath() + " does not exist"));
			}
		}
	}

	/**
	 * Interrupts any live listing thread and wraps the current task in a new thread that is not
	 * yet started; callers start it themselves. If the task is null, the thread is left null.
	 */
	protected void initMultiFileListThread() {
		synchronized (populateFileListLock) {
			if (populateFileListThread != null
					&& populateFileListThread.isAlive()) {
				populateFileListThread.interrupt();
			}
			populateFileListThread = null;
			if (multiFilesPopulateFileList != null) {
				populateFileListThread = new Thread(multiFilesPopulateFileList);
			}
		}
	}

	protected void clearPositionLength() {
		setLastPosOfSumLength(-1);
		setSumLengthAtPosition(-1);
	}

	/**
	 * populate the file list .
	 */
	public void populateFileList() throws Exception {
		// If the getFileList() is short then threshold , do it in the same
		// thread , else do it in background.
		 if (log.isDebugEnabled()) 
			log.debug("start populateFileList");
		 

		// The cached position and length pair is reset because the file list may change.
		clearPositionLength();
		// The background path needs all three flags: the first timing found listing slow,
		// background is enabled, and the view mode allows it. Otherwise the listing runs inline,
		// and its manager replaces the current one right away.
		if (verifiedAllowPopulateFileListInBackground
				&& doPopulateFileListInBackground && allowPopulateFileListInBackground) {
			 
			// While a listing thread is still running, nothing new is applied, unless the task has
			// been dropped; in that case a listing runs inline.
			if (populateFileListThread != null
					&& populateFileListThread.isAlive()) {
				// update position to the manager .
				if (multiFilesPopulateFileList == null) {
					initMultiFilePopulateFileList();
					multiFilesPopulateFileList.run();
					updateManager();
				}

			} else {
				// Example with the defaults of 5000 and 60000 ms: 3 s after the last listing, only
				// a finished result is applied. After 90 s, a listing runs on a thread that is
				// joined, then applied. After 20 s, an earlier finished result is applied and a
				// new listing starts for a later call to apply.
				long timeSinceLastPopulateFilesList = System
						.currentTimeMillis()
						- lastPopulateFileListTimestamp;
				if (timeSinceLastPopulateFilesList < UPDATE_INTERVAL) {
					updateFromBackground();
				} else if (timeSinceLastPopulateFilesList > FORCE_UPDATE_INTERVAL) {
					synchronized (populateFileListLock) {
						initMultiFilePopulateFileList();
						initMultiFileListThread();
						populateFileListThread.start();
						// join makes this branch synchronous; the thread only runs the task.
						populateFileListThread.join();
						populateFileListThread = null;
					}

					updateFromBackground();

				} else {
					updateFromBackground();
					initMultiFilePopulateFileList();

					synchronized (populateFileListLock) {
						initMultiFilePopulateFileList();
						initMultiFileListThread();
						populateFileListThread.start();
					}
				}

			}

		} else {

			 
			// The new task's workInBackground follows doPopulateFileListInBackground, which is
			// false here unless the view-mode switch vetoed background listing. A task that is not
			// in the background writes straight into the current manager.
			initMultiFilePopulateFileList();
			multiFilesPopulateFileList.run();
			updateManager();
		}
		
		
		 if (log.isDebugEnabled()) 
			log.debug("finish populateFileList");
	}

	/**
	 * A fresh task for each listing, so a result still being built never mixes with one already
	 * applied.
	 */
	protected void initMultiFilePopulateFileList() {
		multiFilesPopulateFileList = new MultiFilesPopulateFileList();
		multiFilesPopulateFileList
				.setWorkInBackground(doPopulateFileListInBackground);
	}

	/***************************************************************************
	 * 
	 * Quary the manager from the most update method , prepar it befor updating
	 * the current manager .
	 * 
	 ****************************************************************************/

	protected void updateFromBackground() throws Exception {
		// Applies a finished background result. The task must report updated, and prepareManager
		// runs once to move changed readers and choose the position before the manager is swapped.
		if (multiFilesPopulateFileList.isUpdated()) {
			if (!multiFilesPopulateFileList.isPrepared()) {
				multiFilesPopulateFileList.prepareManager();
			}
			updateManager();
		}
	}

	/**
	 * Takes the task's manager and length as the current ones and drops the cached comparator,
	 * whose index map belonged to the old manager.
	 */
	protected void updateManager() {
		manager = multiFilesPopulateFileList.getManager();
		updateLength();
		dataRefComparator = null;
	}

	protected void updateLength() {
		length = multiFilesPopulateFileList.getLength();
	}

	

	/**
	 * Moves to the next file and starts it at its beginning, then disposes the reader before the
	 * file just left. For example, moving from 3 to 4 disposes reader 2, which keeps only the
	 * neighbours of the current file open.
	 */
	protected boolean goNext() throws Exception {
		int position = manager.getCurrentPosition();
		boolean suc = manager.goNext();
		if (suc) {
			FileDataSource fds = (FileDataSource) manager.getCurrentDataSource();
			if (fds != null) {
				fds.goStart();
			}
			if (position > 0) {
				manager.getDataSourceWrapperAt(position - 1).dispose();
			}
		}
		return suc;
	}

	/**
	 * Moves to the previous file and puts it at its end, then disposes the file after the one just
	 * left. For example, with 10 files, moving from 4 to 3 disposes reader 5, while leaving the
	 * first or the last file disposes nothing.
	 */
	protected boolean goPrev() throws Exception {
		int position = manager.getCurrentPosition();
		boolean suc = manager.goPrev();
		if (suc) {
			FileDataSource fds = (FileDataSource) manager.getCurrentDataSource();
			if (fds != null) {
				fds.goEnd();
			}
			if (position > 0 && position < manager.getDataSourceCount() - 1) {
				manager.getDataSourceWrapperAt(position + 1).dispose();
			}
		}
		return suc;
	}

	/**
	 * Global offset: the sizes of all files before the current one plus the in-file position,
	 * capped at the current file's size. For example, with sizes 100 and 200, current file 1 and
	 * in-file position 250, the result is 100 + 200 = 300. A null result gives 0.
	 */
	protected long calculateTotalPosition(LogDataSourceResult result) {
		if (result == null) {
			return 0;
		}

		int pos = manager.getCurrentPosition();

		long sumLength = 0;
		DataSourceWrapper dsw = null;

		for (int i = 0; i < pos; i++) {
			dsw = manager.getDataSourceWrapperAt(i);
			if (dsw != null) {
				sumLength += dsw.getSize();
			}
		}

		dsw = manager.getDataSourceWrapperAt(pos);

		long currentSourcePos = result.getPosition();
		long len = 0;
		if (pos >= 0 && dsw != null && currentSourcePos > (len = dsw.getSize())) {
			currentSourcePos = len;
		}

		sumLength += currentSourcePos;
		return sumLength;
	}

	/**
	 * Builds a header only for a reader that has none. The reader's position is saved before the
	 * build and restored after it, so the build cannot change where reading continues.
	 */
	protected void updateHeader(FileDataSource fds) throws Exception {

		if (fds != null && headerBuilder != null && fds.getHeader() == null) {
			DataReference ref = fds.getRef();
			fds.setHeader(headerBuilder.createHeader(fds));
			fds.goToByRef(ref);
		}
	}

	/**
	 * Reads from the current file. At the end of a file, or on an error, it moves to the next file
	 * and recurses, so a run of empty files is skipped. When there is no next file, the end gives
	 * null and the error is rethrown. An interrupt while throttling the CPU is swallowed. Each
	 * result gets the total length, the global position and a multi-file reference.
	 */
	public LogDataSourceResult nextLogResult() throws Exception {

		FileDataSource dataSource = (FileDataSource) manager.getCurrentDataSource();
		LogDataSourceResult result = null;

		if (cpuLimit != null) {
			try {
				cpuLimit.processCPU();
			} catch (InterruptedException ie) {
			}
		}

		if (dataSource != null) {
			try {
				updateHeader(dataSource);
				result = dataSource.nextLogResult();
				if (result != null) {
					result.setTotalLength(getSize());
					result.setTotalPosition(calculateTotalPosition(result));
					return createDataSourceResult(result, dataSource);
				} else if (goNext()) {
					return nextLogResult();
				}
			} catch (Exception ie) {
				if (goNext()) {
					return nextLogResult();
				}
				throw ie;
			}
		}

		return null;
	}

	/**
	 * Mirrors nextLogResult backwards, moving to the previous file at each start or error; unlike
	 * it, this does not set the total length or the global position.
	 */
	public LogDataSourceResult prevLogResult() throws Exception {

		FileDataSource dataSource = (FileDataSource) manager.getCurrentDataSource();
		LogDataSourceResult result = null;

		// check cpu limit
		if (cpuLimit != null) {
			try {
				cpuLimit.processCPU();
			} catch (InterruptedException ie) {
			}
		}
		if (dataSource != null) {
			try {
				updateHeader(dataSource);
				result = dataSource.prevLogResult();
				if (result != null) {
					return createDataSourceResult(result, dataSource);

				} else if (goPrev()) {
					return prevLogResult();
				}

			} catch (Exception ie) {
				if (goPrev()) {
					return prevLogResult();
				}
				throw ie;
			}
		}
		return null;

	}

	/**
	 * Disposes readers around the current position that will not neighbour newPosition after a
	 * jump; -1 means clear the current reader and both neighbours. Forward from 5 to 9 (diff 4)
	 * disposes 5, 6 and 4, while 5 to 6 disposes only 4. The same position, or no current file,
	 * does nothing.
	 */
	protected void clearDataSource(int newPosition) {

		int position = manager.getCurrentPosition();

		if (position == newPosition || position < 0) {
			return;
		}

		if (newPosition == -1) {
			// clear current and neighbours
			manager.getDataSourceWrapperAt(position).dispose();
			if (!manager.isFirst()) {
				manager.getDataSourceWrapperAt(position - 1).dispose();
			}
			if (!manager.isLast()) {
				manager.getDataSourceWrapperAt(position + 1).dispose();
			}
		} else {
			int diff = newPosition - position;

			if (diff > 0) {
				if (diff > 1) {
					manager.getDataSourceWrapperAt(position).dispose();
				}
				if (diff > 2) {
					manager.getDataSourceWrapperAt(position + 1).dispose();
				}
				if (!manager.isFirst()) {
					manager.getDataSourceWrapperAt(position - 1).dispose();
				}
			} else {
				if (diff < -1) {
					manager.getDataSourceWrapperAt(position).dispose();
				}
				if (diff < -2) {
					manager.getDataSourceWrapperAt(position - 1).dispose();
				}
				if (!manager.isLast()) {
					manager.getDataSourceWrapperAt(position + 1).dispose();
				}
			}
		}
	}

	/**
	 * Finds the file by the reference's file name used as a manager key. The first inner reference
	 * positions that file's reader before the manager switches to it. An unknown key only logs a
	 * warning and keeps the position. The reference must be a MultiFilesDataReference.
	 */
	public void goToByRef(DataReference ref) throws Exception {

		if (ref == null) {
			return;
		}

		MultiFilesDataReference multiRef = (MultiFilesDataReference) ref;
		String fileName = multiRef.getFileName();
		int index = manager.getDataSourceIndexByKey(fileName);
		if (index >= 0) {
			DataReference[] dataRefs = multiRef.getDataReferences();
			if (dataRefs.length > 0) {
				LinearDataSource dataSource = (LinearDataSource) manager.getDataSourceAt(index);
				if (dataSource == null) {
					return;
				}
				dataSource.goToByRef(dataRefs[0]);
			} else {
				// Without an inner reference the manager still switches to the file, but the
				// reader stays where it was.
				log.error("Missing data reference for data source with file name "
						+ fileName);
			}
			clearDataSource(index);
			manager.setPosition(index);
		} else {
			log
					.warn("No data source exists for file name " + fileName
							+ " , " + ref);
		}
	}

	/**
	 * Disposes readers that will not neighbour the last file, then switches to it and moves its
	 * reader to the end.
	 */
	public void goEnd() throws Exception {
		clearDataSource(manager.getDataSourceCount() - 1);
		manager.goLast();
		FileDataSource dataSource = (FileDataSource) manager.getCurrentDataSource();
		if (dataSource != null) {
			dataSource.goEnd();
		}
	}

	/**
	 * Disposes readers that will not neighbour the first file, then switches to it and moves its
	 * reader to the start.
	 */
	public void goStart() throws Exception {
		clearDataSource(0);
		manager.goFirst();
		FileDataSource dataSource = (FileDataSource) manager.getCurrentDataSource();
		if (dataSource != null) {
			dataSource.goStart();
		}
	}

	protected LogDataSourceResult createDataSourceResult(LogDataSourceResult result) {
		return createDataSourceResult(result, null);
	}

	/**
	 * Wraps the result's reference in a multi-file reference named after the manager's current
	 * file, and copies the reader's header when it has one.
	 */
	protected LogDataSourceResult createDataSourceResult(LogDataSourceResult result,
			FileDataSource dataSource) {
		result.setDataReference(createDataReference(result.getDataReference()));

		// if header exist set it on the result

		if (dataSource != null) {
			LogDataSourceHeader header = dataSource.getHeader();
			if (header != null) {
				result.setHeader(header);
			}
		}

		return result;
	}

	protected DataReference createDataReference(DataReference sourceRef) {
		return createDataReference(sourceRef, getFDSName());
	}

	/**
	 * goToByRef, compare and getMedianRef later look the name up as a manager key. A null source
	 * reference gives an outer reference with no inner ones.
	 */
	protected DataReference createDataReference(DataReference sourceRef, String name) {

		MultiFilesDataReference ref = new MultiFilesDataReference(name);
		if (sourceRef != null) {
			ref.addDataReference(sourceRef);
		}
		return ref;
	}

	/**
	 * Returns null when no file is current.
	 */
	public DataReference getRef() throws Exception {

		FileDataSource dataSource = (FileDataSource) manager.getCurrentDataSource();
		if (dataSource != null) {
			return createDataReference(dataSource.getRef());
		}
		return null;

	}

	/**
	 * Finds a point between two references for bisection. A null from means the first file, a null
	 * to means the count; unknown keys map to the first and the last file. Within one file it uses
	 * that reader's own median. Otherwise it takes the middle file's start: from file 2 to file 7
	 * gives the start of file 4. From 2 to 3, the middle is file 2 itself, so the result is file
	 * 2's median after the from position.
	 */
	public DataReference getMedianRef(DataReference from, DataReference to) throws Exception {

		MultiFilesDataReference refFrom = (MultiFilesDataReference) from;
		MultiFilesDataReference refTo = (MultiFilesDataReference) to;

		int count = manager.getDataSourceCount();
		if (count == 0) {
			return null;
		}

		int indexFrom = (refFrom == null) ? 0 : manager
				.getDataSourceIndexByKey(refFrom.getFileName());
		int indexTo = (refTo == null) ? count : manager.getDataSourceIndexByKey(refTo
				.getFileName());
		if (indexFrom == -1) {
			indexFrom = 0;
		}
		if (indexTo == -1) {
			indexTo = count - 1;
		}
		FileDataSource fds;
		DataReference fileFromRef = refFrom != null
				&& refFrom.getDataReferenceCount() > 0 ? refFrom
				.getDataReferenceAt(0) : null;
		DataReference fileToRef = refTo != null && refTo.getDataReferenceCount() > 0 ? refTo
				.getDataReferenceAt(0)
				: null;

		// if from == to
		if (indexFrom == indexTo) {
			fds = (FileDataSource) manager.getDataSourceAt(indexFrom);
			return createDataReference(fds.getMedianRef(fileFromRef, fileToRef),
					fds.getName());
		}

		// From < To
		if (indexTo > indexFrom) {
			int indexMiddle = indexFrom + ((indexTo - indexFrom) / 2);
			// cut file and return the second part
			if (indexMiddle == indexFrom) {
				fds = (FileDataSource) manager.getDataSourceAt(indexMiddle);
				return createDataReference(fds.getMedianRef(fileFromRef, null), fds
						.getName());
			}
			fds = (FileDataSource) manager.getDataSourceAt(indexMiddle);
			return createDataReference(fds.createDataReference(0, 0L), fds.getName());
		}

		// From > To
		int indexMiddle = indexTo + ((indexFrom - indexTo) / 2);
		// cut file and return the first part
		if (indexMiddle == indexTo) {
			fds = (FileDataSource) manager.getDataSourceAt(indexMiddle);
			return createDataReference(fds.getMedianRef(fileToRef, null), fds.getName());
		}
		fds = (FileDataSource) manager.getDataSourceAt(indexMiddle);
		return createDataReference(fds.createDataReference(0, 0L), fds.getName());
	}

	/***************************************************************************
	 * 
	 * Retrevie file name info
	 * 
	 */
	public int getLineNumber() {

		// -1 when no file is current.
		FileDataSource dataSource = (FileDataSource) manager.getCurrentDataSource();
		if (dataSource != null) {
			return dataSource.getLineNumber();
		}
		return -1;
	}

	private File getCurrentFile() {
		FileDataSource dataSource = (FileDataSource) manager.getCurrentDataSource();
		if (dataSource != null) {
			return dataSource.getFile();
		}
		return null;
	}

	private String getFDSName() {
		FileDataSource dataSource = (FileDataSource) manager.getCurrentDataSource();
		if (dataSource != null) {
			return dataSource.getName();
		}
		return "";
	}

	/**
	 * Hook called with each new file list before readers are matched to it; it does nothing here.
	 */
	public void updateDataSourceFileRef(File[] files) {
	}

	/**
	 * Installs the wrappers. When no position is given (-1), it picks the last file that is not
	 * empty: sizes 50, 0, 0 give position 0, and if every file is empty, the last file is used.
	 */
	protected void setManagerData(DataSourceWrapper[] dsw, int newPosition) {

		manager.setDataSource(dsw);
		if (newPosition == -1 && dsw.length > 0) {
			newPosition = manager.getDataSourceCount() - 1;
			if (dsw.length > 1) {
				DataSourceWrapper wrapper = manager.getDataSourceWrapperAt(newPosition);
				while (wrapper.getSize() == 0
						&& newPosition > 0) {
					wrapper = manager.getDataSourceWrapperAt(--newPosition);
				}
				if ((newPosition == 0)
						&& (wrapper.getSize() == 0)) {
					newPosition = manager.getDataSourceCount() - 1;
				}
				wrapper = null;
			}
		}
		manager.setPosition(newPosition);

	}

	/**
	 * The wrapper is keyed by f.getName(), the same value the listing later passes to
	 * getDataSourceIndexByKey to find a reader for a file.
	 */
	protected DataSourceWrapper createDataSourceWrapper(File f) throws Exception {
		FileDataSource fds = createDataSource(f);
		DataSourceWrapper wrapper = new DataSourceWrapper();
		wrapper.setDataSource(fds, f.getName());
		return wrapper;
	}

	/**
	 * A reader from the configured factory or the shared default one, set up with this source's
	 * flags. For a FileExtend, dynamic reading stays on only when its dynamic type is 0 or 2, so
	 * type 3 or 4 turns it off.
	 */
	protected FileDataSource createDataSource(File f) throws Exception {
		FileDataSource fds;
		fds = (dataSourceFactory == null) ? (FileDataSource) defaultDataSourceFactory
				.createDataSource()
				: (FileDataSource) dataSourceFactory.createDataSource();
		fds.setUpdateLines(updateLines);
		fds.setTotalDataSource(totalDataSource);
		fds.setDataViewMode(getDataViewMode());

		boolean isDynamic = isDynamicFile();
		if (isDynamic && f instanceof FileExtend) {
			FileExtend fExtend = (FileExtend) f;
			int type = fExtend.getLogDynamicType();
			isDynamic = type == 0
					|| type == 2;
		}
		fds.setDynamicFile(isDynamic);
		fds.setFile(f, getEncoding(), getFileType());
		return fds;
	}

	public File[] getFileList() {
		return getFileList0();
	}

	/****
	 * Returns an error message if the location directory does not exist or
	 * can't be read , otherwise an empty string .
	 */
	
	private String verifiyLocationDir(NameExpression nexpr){
	
		if (nexpr == null)
			return "";
		
		File dir= new File(nexpr.getRootPath());
		
		if(dir==null)
			return "";
		
		// The raw root path is tried first. Only when that fails is the path with environment
		// variables substituted checked and named in the message.
		if (!dir.exists()){
			
			String fullPath = ZalmerioUtil.replaceWithEnvVariables(dir.toString());
			dir= new File(fullPath);
			
			if (!dir.exists()) {
				return dir.getAbsolutePath() + " does not exist. \n";
			}
		}
		
		else if(!dir.canRead()){
			String fullPath = ZalmerioUtil.replaceWithEnvVariables(dir.toString());
			dir= new File(fullPath);
			if(!dir.canRead()){
				
				return "Can't read from "+dir.getAbsolutePath()+",please check dir premissions . \n";
			}
		}

		return "";

	}
	/***
	 * ***/
	protected ArrayList getDirList0(){
		
		ArrayList acceptDir =null;
		File f;
		File tlist[] =null;
		File tempDir;
		DirPaternFilter dfl;
		ArrayList dirsToScan=null;
		ArrayList fullDirsList = new ArrayList(); 
		int last, lastIndex;
		MultiFileLocationInfo locationInfo =null;
		MultiFileLocationInfo clonedLocationInfo =null;
		NameExpression expr =null;
		
		String errorMsg="";
		
		for(int j=0 ; j<locationsInfoList.size() ; j++){
		
			locationInfo = (MultiFileLocationInfo)locationsInfoList.get(j);
			expr = locationInfo.getNexpr();
			errorMsg +=verifiyLocationDir(expr);
			dfl = new DirPaternFilter(expr);	  
			
			if(expr.isDirPatten()){ // we are dealing with directory with pattern .
				dirsToScan= new ArrayList();
				last=0;
				lastIndex=0;
				dirsToScan.add(new ZalmeRioFileWrapper(new File(expr.getRootPath())));
				
				// The bound is read again on each pass, so directories added during the scan are
				// scanned too, which walks every level the filter lets through.
				for (int t =last; t < dirsToScan.size(); t++) {
					last=lastIndex;
					lastIndex= dirsToScan.size();
					tempDir = (File)dirsToScan.get(t);
					
					tlist = tempDir.listFiles(dfl);
					
					if (tlist !=null && tlist.length >0) {
						dirsToScan.addAll(Arrays.asList(tlist));
						
					}
				}
				
				if(dirsToScan!=null && dirsToScan.size()>0){
					acceptDir = new ArrayList();
					dfl = new DirPaternFilter(expr);
					
					// extract all the dirs that match the pattern
					for(int i=0;i<dirsToScan.size();i++){
						f=(File)dirsToScan.get(i);
						
						// The root is in dirsToScan as well, so it is kept only if the filter
						// accepts it.
						if (dfl.accept(f)) {
							acceptDir.add(f);
						}
					}
					
					clonedLocationInfo = (MultiFileLocationInfo)locationInfo.clone();
					// set the accept dirs. 
					clonedLocationInfo.setMultiDirsList(acceptDir);
					clonedLocationInfo.setDir(new ZalmeRioFileWrapper(new File(locationInfo.getNexpr().getRootPath())));
					// add all the dirs .
					fullDirsList.add(clonedLocationInfo);
					
				}
				
			}else{
				clonedLocationInfo = (MultiFileLocationInfo)locationInfo.clone();
				clonedLocationInfo.setDir(new ZalmeRioFileWrapper(new File(locationInfo.getNexpr().getRootPath())));
				fullDirsList.add(clonedLocationInfo);
			}
			
		}
		

		if(errorMsg!=null&&errorMsg.length()>0)
		this.setStatus(new DataStatus(2,errorMsg));

		return fullDirsList ;
	}
	
	/**
	 * Collects the matching files of every location, wrapping each so that its display name,
	 * location index, dynamic type and offline flag travel with it. Files already seen by absolute
	 * path are skipped. The rest are sorted with dateCompare, type-4 files are recorded as offline
	 * files, and a files limit keeps the last ones. An empty array is returned while not
	 * connected, unless ignoreConnectionStatus is set.
	 */
	protected File[] getFileList0() {
		if (!isIgnoreConnectionStatus() && !connected) {
			return new File[0];
		}
		ArrayList locationsList = getDirList0();
		
		File tDir = null;
		File[] list = null;
		// files of every location , keyed by its NameExpression .
		HashMap filesMap = new HashMap(); // NameExpression => File[]
		HashMap locationIndxMap = new HashMap(); // NameExpression => index
		int locationIndx =0;
		for (int i = 0; locationsList != null && i < locationsList.size(); i++) {
			MultiFileLocationInfo locationInfo = (MultiFileLocationInfo) locationsList.get(i);

			tDir = locationInfo.getDir();
			
			// With more than one location, each root narrows the common prefix; a single location
			// never changes it.
			if (locationsList.size() > 1) {
					updateCommonDir(tDir.getAbsolutePath());
			}
			if (!tDir.exists()) {
				String fullPath = ZalmerioUtil.replaceWithEnvVariables(tDir.toString());
				tDir = new File(fullPath);
			}
			
			// Once offline files have been recorded, a location of type 4 reuses them and does not
			// read its directory again.
			if(locationInfo.getNexpr().getLogDynamicType() == 4 && offlineFilesList.size() !=0){
							
				// offline location , use the files of the offline files list .
				filesMap.put(locationInfo.getNexpr(),
						(File[]) offlineFilesList.toArray(new File[offlineFilesList.size()]));
				locationIndxMap.put(locationInfo.getNexpr(), new Integer(locationIndx));
				locationIndx++;
				continue;
			}
			
			String[] names = null;

			// Without a name pattern, the pattern list holds literal file names, and each is
			// checked with exists() and the filter instead of listing the directory.
			if (!locationInfo.getNexpr().isIncludeNamePattern()) {

				List l = locationInfo.getNexpr().getPatternList();
				if (l != null) {
					names = new String[l.size()];
					for (int j = 0; j < l.size(); j++) {
						String patternName = (String) l.get(j);
						names[j] = patternName;
					}
				}
			}

			// Locations found by a directory pattern list each accepted directory; the others list
			// only their root.
			if (locationInfo.getMultiDirsList().size() > 0) {
				ArrayList filesList = new ArrayList();
				List l = locationInfo.getMultiDirsList();

				for (int j = 0; j < l.size(); j++) {

					File f = (File) l.get(j);

					if (names != null) {
						// list is cleared so the files of an earlier directory listing are not
						// added again for this one.
						list = null;
						for (int k = 0; k < names.length; k++) {
							File file = new File(f, names[k]);
							if (file.exists()
									&& (locationInfo.getLogfilt() == null 
											|| locationInfo.getLogfilt().accept(file))) {
								filesList.add(file);
							}
						}
					} else {
						list = f.listFiles(locationInfo.getLogfilt());
					}
					if (list != null) {
						for (int k = 0; k < list.length; k++) {
							filesList.add(list[k]);
						}
					}
				}
				list = (File[]) filesList.toArray(new File[filesList.size()]);
			} else {
				if (names != null) {
					ArrayList filesList = new ArrayList();
					for (int k = 0; k < names.length; k++) {
						File file = new ZalmeRioFileWrapper((new File(tDir, names[k])));

						if (file.exists()
								&& (locationInfo.getLogfilt() == null 
										|| locationInfo.getLogfilt().accept(file))) {
							filesList.add(file);
						}
					}
					list = (File[]) filesList.toArray(new File[filesList.size()]);
				} else {
					// listFiles gives null for a missing or unreadable directory, and the loops
					// below treat null as no files.
					list = tDir.listFiles(locationInfo.getLogfilt());
				}
			}

			filesMap.put(locationInfo.getNexpr(), list);
			locationIndxMap.put(locationInfo.getNexpr(), new Integer(locationIndx));
			 
			locationIndx++;
		}
		// exract all the file from the map
		ArrayList result = new ArrayList();
		// HashMap order is arbitrary, so the order in which files are added, and which location
		// keeps a shared path, is not fixed; the sort below sets the final order.
		Set entries = filesMap.entrySet();
		Iterator it = entries.iterator();

		int indx = 0;
		HashSet filesExists = new HashSet();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			NameExpression nexpr = (NameExpression) entry.getKey();
			int filesIndx = locationIndxMap.containsKey(nexpr) ? ((Integer) locationIndxMap
					.get(nexpr)).intValue() : -1;

			File[] filesArr = (File[]) entry.getValue();

			// A directory prefix is added to names only when the expression has a directory
			// pattern or several locations exist. The prefix is commonDirPreffix when it is set,
			// and the expression's root path when that is null or empty.
			boolean isUseRootPath = nexpr != null && (nexpr.isDirPatten()
					|| (locationsList != null && locationsList.size() > 1));

			String preffixDir = (isUseRootPath && commonDirPreffix != null) ? commonDirPreffix : "";
			
			if(isUseRootPath && (preffixDir==null||preffixDir.length()==0)) {
				preffixDir = nexpr.getRootPath();
			}
			
			for (int i = 0; filesArr != null && i < filesArr.length; i++) {

				if (!filesExists.contains(filesArr[i].getAbsolutePath())) {
					ZalmeRioFileWrapper wrapper = null;
					
					if (filesArr[i] instanceof ZalmeRioFileWrapper) {
						wrapper = (ZalmeRioFileWrapper) filesArr[i];
						
						if (isUseRootPath) {
							wrapper.setPreffixDir(preffixDir);
							wrapper.updateName();
							result.add(wrapper);
						}else {
							result.add(filesArr[i]);
						}
						
					} else {
						if (isUseRootPath) {
							wrapper = new ZalmeRioFileWrapper(filesArr[i],
									preffixDir);
							wrapper.setPreffixDir(preffixDir);
							wrapper.updateName();
							result.add(wrapper);
						} else {
							wrapper = new ZalmeRioFileWrapper(filesArr[i]);
							result.add(wrapper);
						}
					}
					/*** set the wrapper to offline ***/
					wrapper.setOffline(true, false);
					wrapper.setLogDynamicType(nexpr.getLogDynamicType());
					filesExists.add(filesArr[i].getAbsolutePath());
					wrapper.setLocationClsIndx(filesIndx);
					indx++;
				} 
			}

		}
		if (result.size() > 1) {
			Collections.sort(result, dateCompare);
		}
		
		
		// The offline list is filled only by a listing that finds it empty, so later listings keep
		// reusing that first set of type-4 files.
		boolean updateOffline = offlineFilesList.size() == 0;
		
		for (int i = 0; i < result.size(); i++) {
			ZalmeRioFileWrapper wrapper = (ZalmeRioFileWrapper)result.get(i);
			
			if (wrapper.getLogDynamicType() == 4) {
				if (updateOffline) {
					offlineFilesList.add(wrapper);
				}
				wrapper.setOffline(true, false);
			}else if (wrapper.getLogDynamicType() == 3) {
				wrapper.setOffline(true, false);
				
			}else {
				wrapper.setOffline(false, false);
			}
			
			
		
		}
		// For example, a limit of 3 with 5 sorted files keeps the last 3, at indices 2 to 4.
		if (fileFilterConfiguration != null
				&& fileFilterConfiguration.getFilesLimit() > 0
				&& result.size() > fileFilterConfiguration.getFilesLimit()) {

			result = filterFilesByFilesLimit(result);
		}

		return (File[])result.toArray(new File[result.size()]);
	}

	protected ArrayList filterFilesByFilesLimit(ArrayList list) {
		ArrayList result = new ArrayList();
		result.addAll((list.subList(list.size()
				- fileFilterConfiguration.getFilesLimit(), list.size())));
		return result;
	}

	public boolean isEmpty() {
		if (manager == null || manager.getDataSourceCount() == 0) {
			return true;
		}

		return false;
	}
	 
	/**
	 * One entry per manager reader, in manager order; each reader is cast to FileDataSource.
	 */
	public File[] getDataAsFiles() {
		File[] files = new File[manager.getDataSourceCount()];
		for (int i = 0; i < files.length; i++) {
			files[i] = ((FileDataSource) manager.getDataSourceAt(i)).getFile();
		}
		return files;
	}

	/**
	 * Keys and builders follow manager order, and the builder's value is the current reader's id.
	 * It returns null when no file is current, even if files exist.
	 */
	public DataReferenceBuilder getDataReferenceBuilder() {
		MultiFileDataReferenceBuilder builder = new MultiFileDataReferenceBuilder();

		int count = manager.getDataSourceCount();
		String[] keys = new String[count];
		DataReferenceBuilder[] builders = new DataReferenceBuilder[count];
		DataSourceWrapper dsw;
		for (int i = 0; i < count; i++) {
			dsw = manager.getDataSourceWrapperAt(i);
			keys[i] = dsw.getID();
			builders[i] = dsw.getDataReferenceBuilder();
		}
		builder.setDataReferences(keys, builders);
		String value;
		DataSource ds = manager.getCurrentDataSource();
		if (ds != null) {
			value = ds.getID();
			if (value != null) {
				builder.setValue(value);
			}
		} else {
			builder = null;
		}

		return builder;
	}

	/**
	 * Manual run over one directory expression: configure, list, read the first entry, jump to the
	 * end and read backwards once.
	 */
	public static void main(String arg[]) throws Exception {
		String dir = "C:/workspace/zalmerio/log";
		java.util.List patternList = new java.util.ArrayList();
		patternList.add("xpologlog.log{0}");
		java.util.List zalmerioList = new java.util.ArrayList();
		zalmerioList.add("xpologlog.log{string}");

		NameExpression exp = new NameExpression(dir, patternList, zalmerioList);

		MultiFilesDataSource ds = new MultiFilesDataSource();
		ds.setNameExpressionList(new java.util.ArrayList(java.util.Collections.singletonList(exp)));

		ds.update();
		DataSourceResult result = ds.next();
		ds.goEnd();
		result = ds.prev();

	}

	/**
	 * Kept until the next manager swap; with no manager, it compares against an empty index map.
	 */
	public Comparator getDataRefComparator() {
		Comparator comp = dataRefComparator;
		if (comp == null) {
			comp = new MultiFileDataSourceComparator(
					(manager == null) ? new HashMap() : manager.getIndexesMap());
			dataRefComparator = comp;
		}
		return comp;
	}

	/**
	 * Null sorts after non-null. References to the same known file compare by their first inner
	 * reference. Otherwise the file index decides, so a file unknown to the manager (index -1)
	 * sorts before any known one, and two unknown files are equal.
	 */
	public int compare(Object o1, Object o2) {
		if (o1 == o2) {
			return 0;
		}
		if (o2 == null) {
			return -1;
		}
		if (o1 == null) {
			return 1;
		}

		MultiFilesDataReference ref1 = (MultiFilesDataReference) o1;
		MultiFilesDataReference ref2 = (MultiFilesDataReference) o2;

		// get indexes and compare
		int index1 = manager.getDataSourceIndexByKey(ref1.fileName);
		int index2 = manager.getDataSourceIndexByKey(ref2.fileName);
		if (index1 == index2 && index1 >= 0) {
			// two data sources with the same key = same ds - comare first
			// DataReference
			return FileDataSource.FileDataSourceComparator.compare(ref1
					.getDataReferences()[0], ref2.getDataReferences()[0]);
		}

		int diff = (index1 - index2);
		return (diff > 0) ? 1 : ((diff < 0) ? -1 : 0);
	}

	public JobStatus getJobStatus() {
		return null;
	}

	public long getSize() {
		return length;
	}

	public boolean isDoUpdateOnInit() {
		return doUpdateOnInit;
	}

	public void setDoUpdateOnInit(boolean doUpdateOnInit) {
		this.doUpdateOnInit = doUpdateOnInit;
	}

	public boolean isOverrideDoUpdateOnInit() {
		return overrideDoUpdateOnInit;
	}

	public void setOverrideDoUpdateOnInit(boolean overrideDoUpdateOnInit) {
		this.overrideDoUpdateOnInit = overrideDoUpdateOnInit;
	}

	public FileDSHeaderBuilder getHeaderBuilder() {
		return headerBuilder;
	}

	public void setHeaderBuilder(FileDSHeaderBuilder headerBuilder) {
		this.headerBuilder = headerBuilder;
	}

	public boolean isDynamicFile() {
		return dynamicFile;
	}

	/**
	 * Existing readers all get the plain flag, without the per-file dynamic type check that
	 * createDataSource applies.
	 */
	public void setDynamicFile(boolean dynamicFile) {
		this.dynamicFile = dynamicFile;
		for (int i = 0; i < manager.getDataSourceCount(); i++) {
			((FileDataSource) manager.getDataSourceAt(i))
					.setDynamicFile(dynamicFile);
		}
	}

	public String getFileType() {
		return fileType;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	public boolean isSortByLastUpdate() {
		return sortByLastUpdate;
	}

	public void setSortByLastUpdate(boolean sortByLastUpdate) {
		this.sortByLastUpdate = sortByLastUpdate;
	}

	public AuthenticationAccount getAuthAcc() {
		return authAcc;
	}

	public void setAuthAcc(AuthenticationAccount authAcc) {
		this.authAcc = authAcc;
	}

	/**
	 * One listing run. It gets the file list, matches each file by name to an existing reader,
	 * reuses readers that did not change, moves changed readers to a new entry their file now
	 * matches, and creates readers for the rest. In the foreground it writes into the live
	 * manager. In the background it works on a copy and leaves some steps for prepareManager to
	 * apply on the caller's thread.
	 */
	class MultiFilesPopulateFileList implements Runnable {
		protected boolean workInBackground = false;

		protected LinearMultiDataSourceManager innerManager;

		protected DataSourceWrapper[] dsw;

		protected long innerLength;

		protected boolean updated = false;

		protected boolean prepared = false;

		/**
		 * Old manager index of a changed reader, mapped to the new list index and file it should
		 * move to; prepareManager applies these moves.
		 */
		protected HashMap positionsMapping; // old index => FileWrapper
		/**
		 * Unchanged readers whose update is put off until prepareManager.
		 */
		protected HashSet unchangesFileDataSources;

		/**
		 * Clears updated before listing, so a half-built result is never applied. The finish time
		 * feeds populateFileList's interval checks. An exception is logged and leaves both the
		 * timestamp and updated unchanged.
		 */
		public void run() {

			try {
				setUpdated(false);
				long start = System.currentTimeMillis();

				if (needToPopulateFileList()) {
					populateFileList();
				}

				MultiFilesDataSource.this.lastPopulateFileListTimestamp = System
						.currentTimeMillis();
				long poulateFiles = MultiFilesDataSource.this.lastPopulateFileListTimestamp
						- start;

			} catch (Exception ex) {
				log.error("Failed to populate file list", ex);
			}
		}

		public void populateFileList() throws Exception {
			// WARNING : don't check now that any change have occured here - it
			// will be done in prepareManager() !

			long start = System.currentTimeMillis();
			setAlllocationsStatus();
			
			File[] list =null;
			// When readers already exist and isAllLocationsOffline is set, the recorded offline
			// files replace a new listing.
			if(dsw!=null&& dsw.length!=0 && isAllLocationsOffline){
				list = (File[]) offlineFilesList.toArray(new File[offlineFilesList
						.size()]);
				
			}else
			list = getFileList0();
			
			long end = System.currentTimeMillis();
			long getFileListInterval = end - start;

			// The first listing's duration decides, once, whether later listings may run in the
			// background; for example, 800 ms against the default 500 allows it.
			synchronized (this) {

				// in case WorkInbackgroundFlag has not beeb checked yet
				if (!verifiedAllowPopulateFileListInBackground) {

					// check that worInbackground can be allowed
					if (GET_FILE_LIST_INTERVAL_THRESHOLD >= 0
							&& getFileListInterval > GET_FILE_LIST_INTERVAL_THRESHOLD) {
						doPopulateFileListInBackground = true;
					} else {
						doPopulateFileListInBackground = false;
					}

					verifiedAllowPopulateFileListInBackground = true;
				}
			}

			// Chooses the manager to match against: the live one for an inline run, a copy for a
			// background run.
			init(workInBackground);

			dsw = new DataSourceWrapper[list.length];

			// Keys still in this set after the first pass belong to readers that were not reused
			// as they are; they become candidates for a move.
			Set oldFilesWrapperKeys = innerManager.getWrappersKeys();

			int position = innerManager.getCurrentPosition();

			int newPos = -1;

			/***
			 * update every file with its matched date source.
			 */
			MultiFilesDataSource.this.updateDataSourceFileRef(list);

			innerLength = 0;

			for (int i = 0; i < list.length; i++) {

				// Matching is by file name. A reader is reused as it is when its file has type 4
				// or the reader reports no change, and the current position follows it to its new
				// index.
				int index = innerManager.getDataSourceIndexByKey(list[i]
						.getName());
				if (index >= 0) {

					FileExtend extendedFile = null;
					if (list[i] instanceof FileExtend) {
						extendedFile = (FileExtend) list[i];
					}

					int fileDynamicType = -1;

					fileDynamicType = (extendedFile != null) ? extendedFile
							.getLogDynamicType() : -1;

					DataSourceWrapper wrapper = innerManager
							.getDataSourceWrapperAt(index);

					if (wrapper != null) {
						FileDataSource fds = (FileDataSource) wrapper
								.getDataSource();
						// is it offfline file ?
						if (fileDynamicType == 4) {
							String fileName = list[i].getName();
							dsw[i] = wrapper;

							oldFilesWrapperKeys.remove(fileName);

							if (position == index) {
								newPos = i;
							}

						} else if (!fds.isChanged()) {

							String fileName = list[i].getName();
							dsw[i] = wrapper;

							oldFilesWrapperKeys.remove(fileName);

							if (position == index) {
								newPos = i;
							}

							// these file types skip further updates
							if (fileDynamicType == 3 || fileDynamicType == 2) {
								skipUpdate = true;
							}

							// In the background, the update waits for prepareManager; inline, it
							// runs now unless skipUpdate is set.
							if (workInBackground) {
								unchangesFileDataSources.add(fds);
							} else if (!skipUpdate) {
								fds.update();
							}

							if (log.isDebugEnabled()) {
								log
										.debug("(" + i
												+ " ) Old reader didn't changed = "
												+ fileName);
							}
						}
					}
				}
			}
			ArrayList array = new ArrayList(oldFilesWrapperKeys);
			
			// Each leftover old reader takes the first empty new slot whose file checkEquals
			// accepts, and the current position follows it. Inline, the reader is moved to its new
			// file now; in the background, the move is recorded in positionsMapping.
			for (int i = 0; i < array.size(); i++) {
				String name = (String) array.get(i);
				int index = innerManager.getDataSourceIndexByKey(name);
				DataSourceWrapper wrapper = innerManager.getDataSourceWrapperAt(index);
				if (wrapper != null) {
					FileDataSource fds = (FileDataSource) wrapper.getDataSource();
					for (int j = 0; j < dsw.length; j++) {
						if (dsw[j] == null) {
							if (fds.checkEquals(list[j])) {
								String fileName = fds.getFile().getName();
								if (workInBackground) {
									FileWrapper fileWrapper = new FileWrapper(j, list[j]);
									positionsMapping.put(new Integer(index), fileWrapper);
									// the new file is set in prepareManager()
								} else {
									fds.setFile(list[j]);
									wrapper.setDataSource(fds, fds.getName());
									dsw[j] = wrapper;
								}
								if (position == index) {
									newPos = j;
								}
								if (log.isDebugEnabled()) {
									log
											.debug(" (" + j
													+ " ) Old reader "
													+ fileName + " changed with "
													+ fds.getFile().getName());
								}

								break;
							}
						}
					}

				}
			}

			// create new readers for the files that have none
			for (int j = 0; j < dsw.length; j++) {
				if (dsw[j] == null) {
					// A failure here ends this run, and run() logs it.
					dsw[j] = createDataSourceWrapper(list[j]);
					if (log.isDebugEnabled()) {
						log.debug("create new reader (" + j + " ) = "
								+ list[j].getName());
					}
				}

			}
			
			
			// Sums the sizes of all new readers, including those just created.
			innerLength = getLengthFromWrappers(dsw);
			// Inline, the wrappers go straight into the live manager. In the background, the
			// result waits until updateFromBackground sees updated and calls prepareManager.
			if (!workInBackground) {
				setManagerData(newPos);
			} else {
				setUpdated(true);
			}
		}

		/**
		 * For a background run, it builds a new manager with new wrappers around the same readers,
		 * copies the key map and the current position into it, and prepares empty records of
		 * deferred work. The live manager therefore keeps serving reads, but the readers are
		 * shared by both managers. An inline run uses the live manager itself.
		 */
		protected void init(boolean doInBackground) {

			if (doInBackground) {
				innerManager = new LinearMultiDataSourceManager();

				DataSourceWrapper[] dataSources = new DataSourceWrapper[manager
						.getDataSourceCount()];

				DataSourceWrapper oldWrapper = null;
				DataSourceWrapper newWrapper = null;

				// creating new datasource wrappers for the manager
				// cause when updating the file that in comparing we check that
				// old data source that has changed
				for (int i = 0; i < manager.getDataSourceCount(); i++) {
					oldWrapper = manager.getDataSourceWrapperAt(i);

					newWrapper = new DataSourceWrapper();
					newWrapper.setDataSource(oldWrapper.getDataSource(),
							oldWrapper.getKey());

					dataSources[i] = newWrapper;

				}

				innerManager.setDataSource(dataSources);
				HashMap wrappersMap = new HashMap();
				HashMap oldWrappersMap = manager.getWrappersMap();
				Set keys = oldWrappersMap.keySet();

				Iterator keysIterator = keys.iterator();
				Object currentKey = null;

				// set wrappers map into the inner manager
				while (keysIterator.hasNext()) {

					currentKey = keysIterator.next();

					wrappersMap.put(currentKey, oldWrappersMap.get(currentKey));
				}

				innerManager.setWrappersMap(wrappersMap);

				// set current position to the inner manager
				innerManager.setPosition(manager.getCurrentPosition());

				innerLength = length;

				positionsMapping = new HashMap();
				unchangesFileDataSources = new HashSet();

			} else {
				innerManager = manager;

				innerLength = length;
			}
		}

		/**
		 * Applies the deferred work on the caller's thread. Unchanged readers are updated unless
		 * skipUpdate is set, and each recorded reader of the live manager gets its new file and
		 * slot. The current position is mapped through positionsMapping, kept as the old index if
		 * that reader did not move, and then the wrappers are installed.
		 */
		protected void prepareManager() throws Exception {

			Iterator iterator = unchangesFileDataSources.iterator();
			FileDataSource currentFds = null;

			while (iterator.hasNext()) {

				currentFds = (FileDataSource) iterator.next();
				if (!skipUpdate){
					currentFds.update();
				}


			}

			Set keys = positionsMapping.keySet();

			iterator = keys.iterator();

			FileWrapper currentFileWrapper = null;
			DataSourceWrapper currentDataSourceWrapper = null;

			while (iterator.hasNext()) {
				Object currentKey = iterator.next();

				currentFileWrapper = (FileWrapper) positionsMapping
						.get(currentKey);
				if (currentFileWrapper != null) {
					int currentIndex = currentFileWrapper.index;
					File currentFile = currentFileWrapper.file;
					int oldIndex = ((Integer) currentKey).intValue();

					currentDataSourceWrapper = manager
							.getDataSourceWrapperAt(oldIndex);
					if (currentDataSourceWrapper != null) {
						currentFds = (FileDataSource) currentDataSourceWrapper
								.getDataSource();
						currentFds.setFile(currentFile);

						currentDataSourceWrapper.setDataSource(currentFds,
								currentFds.getName());
						// Replaces the reader that the listing created for this slot, since the
						// background pass left the slot empty.
						dsw[currentIndex] = currentDataSourceWrapper;
					}

				}

			}

			int newPosition = manager.getCurrentPosition();

			currentFileWrapper = (FileWrapper) positionsMapping
					.get(new Integer(newPosition));

			if (currentFileWrapper != null) {
				newPosition = currentFileWrapper.index;

			}

			setManagerData(newPosition);

			setPrepared(true);
		}

		/**
		 * Applies the same last-non-empty rule as the outer setManagerData to innerManager; the
		 * local dsw hides the array field inside the branch.
		 */
		protected void setManagerData(int newPosition) {

			innerManager.setDataSource(dsw);
			if (newPosition == -1 && dsw.length > 0) {
				newPosition = innerManager.getDataSourceCount() - 1;
				if (dsw.length > 1) {
					DataSourceWrapper dsw = innerManager
							.getDataSourceWrapperAt(newPosition);
					if (dsw != null) {
						while (dsw.getSize() == 0 && newPosition > 0) {
							dsw = innerManager
									.getDataSourceWrapperAt(--newPosition);
						}
					}
					if (dsw != null && (newPosition == 0 && dsw.getSize() == 0)) {
						newPosition = innerManager.getDataSourceCount() - 1;
					}

					dsw = null;
				}
			}
			innerManager.setPosition(newPosition);

		}

		public long getLength() {
			return innerLength;
		}

		public LinearMultiDataSourceManager getManager() {
			return innerManager;
		}

		public boolean isUpdated() {
			return updated;
		}

		public void setUpdated(boolean updated) {
			this.updated = updated;
		}

		public boolean isPrepared() {
			return prepared;
		}

		public void setPrepared(boolean prepared) {
			this.prepared = prepared;
		}

		/**
		 * Target slot and file of a reader that prepareManager moves.
		 */
		class FileWrapper {
			int index;

			File file;

			FileWrapper(int index, File file) {
				this.index = index;
				this.file = file;
			}
		}

		public void setWorkInBackground(boolean workInBackground) {
			this.workInBackground = workInBackground;
		}

	}

	public ArrayList getLocationsInfoList() {
			return locationsInfoList;
	}

	public void setLocationsInfoList(ArrayList locationsInfoList) {
			this.locationsInfoList = locationsInfoList;
	}

	/**
	 * Appends one location per expression to those already present, with a filter built as in
	 * setNameExpressionList. Unlike that method, it neither registers the expressions with
	 * dateCompare nor resets the manager.
	 */
	public void updateLocationsInfoList(ArrayList nameExprList) {

			MultiFileLocationInfo locationInfo= null;
			LogFileFilter logFilter = null;
			for(int i=0 ; i<nameExprList.size() ;i++){
				
				NameExpression expr = (NameExpression)nameExprList.get(i);
				
				File dir = new File( expr.getRootPath());
				 
				if(useFileFilterConfiguration){
				   logFilter = new LogFileFilter(expr,fileFilterConfiguration);
				  }else{
					logFilter = new LogFileFilter(expr);
				}
 
				
				locationInfo = new MultiFileLocationInfo(dir,expr,logFilter);
				locationsInfoList.add(locationInfo);
					
			}
	}
	
	
	/**
	 * Sets isAllLocationsOffline to whether some location has an expression whose dynamic type is
	 * not 4; the assignment inside the loop is overwritten by the last line.
	 */
	public void setAlllocationsStatus() {
		boolean foundOnlineLocation = false;
		if (locationsInfoList == null || locationsInfoList.size() == 0){
			setAllLocationsOffline( false);
		}	
		MultiFileLocationInfo locationInfo= null;
		NameExpression nexpr = null;
		for (int i = 0; i < locationsInfoList.size(); i++) {
			locationInfo = (MultiFileLocationInfo) locationsInfoList.get(i);
			nexpr = locationInfo.getNexpr();
			if (nexpr != null && nexpr.getLogDynamicType()!= 4) {
				foundOnlineLocation = true;
				setAllLocationsOffline(true);
				break;
			}
		}
		setAllLocationsOffline(foundOnlineLocation);
	}
	
	/**
	 * Narrows the shared root only through prefix relations. The first path is taken as it is. A
	 * shorter path that the current value starts with replaces it, and a path that starts with the
	 * current value leaves it unchanged. Any other path sets NO_COMMON_DIR, which then stays.
	 * Example: /logs/a then /logs gives /logs, while siblings /logs/a and /logs/b give
	 * NO_COMMON_DIR.
	 */
	protected void updateCommonDir(String path) {
		
		if (commonDirPreffix != null && commonDirPreffix.equals(NO_COMMON_DIR)) {
			return;
		}
		if(commonDirPreffix!=null && commonDirPreffix.length()!=0) {
			if (commonDirPreffix.length() > path.length()) {
				if (commonDirPreffix.startsWith(path)) {
					commonDirPreffix = path;	
					return;
				}else {
					commonDirPreffix = NO_COMMON_DIR;
					return;
				}
			}
			
			if (!path.startsWith(commonDirPreffix)) {
				commonDirPreffix = NO_COMMON_DIR;
				return;
			}
			

			return;
		}
		
		commonDirPreffix = path;
		return;	
		
	}

	public boolean isAllLocationsOffline() {
		return isAllLocationsOffline;
	}

	public void setAllLocationsOffline(boolean isAllLocationsOffline) {
		this.isAllLocationsOffline = isAllLocationsOffline;
	}

	
	/**
	 * Concatenates, with no separator, each location's directory (given a trailing /) and its
	 * simplified name pattern. The greedy brace regex turns everything from the first { to the
	 * last } into one *, and runs of * collapse, so app{0}-{date}.log becomes app*.log. It returns
	 * null when there is no location list.
	 */
	public String getInfo() {
		if (locationsInfoList != null) {
			StringBuffer sb = new StringBuffer();
			MultiFileLocationInfo locationInfo = null;
			NameExpression nexpr = null;
			for (int i = 0; i < locationsInfoList.size(); i++) {
				locationInfo = (MultiFileLocationInfo) locationsInfoList.get(i);
				nexpr = locationInfo.getNexpr();
				if (nexpr != null) {
					String namePattern = nexpr.getZalmerioNamePatternsStr();
					String dir = nexpr.getDirectory(); 

					if (dir != null && dir.length() > 0 && !dir.endsWith("/"))
						dir += "/";
					if(namePattern != null) {
						namePattern = namePattern.replaceAll("\\{.*\\}", "*");
						namePattern = namePattern.replaceAll("(\\*)+","*");
					}
					sb.append((dir + namePattern));
				}
			}
			return sb.toString();
		}
		return null;
	}
	
	
	 /**
	  * Sum of the wrapper sizes; a null array gives 0, and every slot must hold a wrapper.
	  */
	 protected long getLengthFromWrappers(DataSourceWrapper[] dsw) {
		 long l =0;
			if(dsw!=null){
				for(int i=0 ;i<dsw.length ;i++){
					l+= dsw[i].getSize();
				}
				return l;
			}
			return l;
		}

	public int getFileBehavior() {
		return fileBehavior;
	}

	public void setFileBehavior(int fileBehavior) {
		this.fileBehavior = fileBehavior;
	}

	public boolean isAllowPopulateFileListInBackground() {
		return allowPopulateFileListInBackground;
	}

	public void setAllowPopulateFileListInBackground(
			boolean allowPopulateFileListInBackground) {
		this.allowPopulateFileListInBackground = allowPopulateFileListInBackground;
	}

	public boolean isForceMetaDataCheck() {
		return forceMetaDataCheck;
	}

	public void setForceMetaDataCheck(boolean forceMetaDataCheck) {
		this.forceMetaDataCheck = forceMetaDataCheck;
	}

	public int getLastPosOfSumLength() {
		return lastPosOfSumLength;
	}

	public void setLastPosOfSumLength(int lastPosOfSumLength) {
		this.lastPosOfSumLength = lastPosOfSumLength;
	}

	public long getSumLengthAtPosition() {
		return sumLengthAtPosition;
	}

	public void setSumLengthAtPosition(long sumLengthAtPosition) {
		this.sumLengthAtPosition = sumLengthAtPosition;
	}

	public boolean isIgnoreConnectionStatus() {
		return ignoreConnectionStatus;
	}

	public void setIgnoreConnectionStatus(boolean ignoreConnectionStatus) {
		this.ignoreConnectionStatus = ignoreConnectionStatus;
	}

	
	
	 
}
