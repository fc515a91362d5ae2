/*
 * Base of the managers that pull an interval log's data from a media into local files. It holds
 * the media and account, the lists kept per location (target directories, name expressions, source
 * file patterns), and the job and data status that subclasses and PumpingTask update.
 * setConfiguration reads the source patterns and the account, then gets the media for that account
 * from MediaManager; getConfiguration writes both back in the same form. The state files live
 * under rootLocation, so every state file getter returns null until a target location is set.
 */
package zalmerio.eye.data.log.external;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.common.DataStatus;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.util.LogFileFilter;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.Media;
import zalmerio.eye.media.MediaManager;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.XMLUtil;

/**
 * Pulls the data of an interval (pumped) log from its media (FTP, a database, ...) into local
 * files, one target directory per location of the log, which the log then reads. Under the root
 * location it keeps its state files: pump.lck while pumping, pump.sts (the current status),
 * pump.stp (asks to stop) and pump.fld (the last pumping failed).
 */
public abstract class PumperManager extends Configurator {
	public static final String PUMPER_MANAGER_TAG = "PumperManager";
	public static final String ACCOUNT_TAG = "Account";
	/** the file patterns of each source location: locations separated by ";", patterns by "," */
	public static final String SOURCE_FILE_PATTERNS_ATT = "sourceFilePatterns";

	public static final String IN_PROCESS_FILE = "pump.lck";
	public static final String STATUS_FILE = "pump.sts";
	public static final String STOP_FILE = "pump.stp";
	public static final String FAILED_FILE = "pump.fld";

	/**
	 * Named after the runtime class, so each subclass logs under its own name.
	 */
	protected Logger log = Logger.getLogger(getClass());

	protected Media media;
	protected Account account;
	/**
	 * False when the account was built from the element; getConfiguration then drops the id so the
	 * account is written in full.
	 */
	protected boolean useAccountId = true;

	/** the directory of the state files */
	protected String rootLocation;
	/** the target directory of each location */
	protected ArrayList targetLocationList = new ArrayList();
	/** the name expression of each location (its files) */
	protected ArrayList nameExprList = new ArrayList();
	/** the file patterns (a List) of each source location */
	protected ArrayList sourceFilePatternList = new ArrayList();

	protected String logBrowserId;
	protected boolean workOnBackground = true;
	/**
	 * Refreshed through updateLastAccess, which SQLogPumperManager calls on start and init.
	 */
	protected long lastAccess = System.currentTimeMillis();
	protected LogFileFilter fileFilter;

	protected JobStatus status = new JobStatus();
	protected DataStatus dataStatus = new DataStatus();

	/**
	 * Holds the last value getFailedFile built.
	 */
	protected File failedFile;

	public String getTagName() {
		return PUMPER_MANAGER_TAG;
	}

	public abstract void startPumpingData();

	public abstract void stopPumpingData();

	/**
	 * stops the scheduled pumping
	 */
	public abstract void cleanPumper();

	/**
	 * prepares the scheduled pumping without pumping now
	 */
	public abstract void init();

	public abstract boolean isRunning();

	public abstract boolean isFinished();

	public abstract boolean isFailed();

	/**
	 * keeps the filter the pumped data is limited to
	 */
	public abstract void filterDataSource(FilterCollection col);

	/**
	 * The account is an Account element: an id of the address book, or the account itself.
	 */
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		String patterns = elem.getAttribute(SOURCE_FILE_PATTERNS_ATT);
		// An empty attribute keeps the current list; a given one replaces it.
		if (patterns.length() > 0) {
			sourceFilePatternList.clear();
			// The -1 limit keeps empty locations: "a,b;;c" gives three entries, the middle one an
			// empty list.
			String[] locations = patterns.split(";", -1);
			// A trailing ";" only ends the last location, so "a,b;c;" yields two entries, [a, b]
			// and [c], the form getConfiguration writes.
			for (int i = 0; i < locations.length - (patterns.endsWith(";") ? 1 : 0); i++) {
				List list = new ArrayList();
				String[] names = locations[i].split(",");
				for (int j = 0; j < names.length; j++) {
					// Blank names are dropped, so a location of only commas becomes an empty list.
					if (names[j].trim().length() > 0)
						list.add(names[j].trim());
				}
				sourceFilePatternList.add(list);
			}
		}
		Element accountElem = XMLUtil.getFirstElementByTagName(elem, ACCOUNT_TAG);
		if (accountElem != null) {
			Account acc = null;
			// An id found in the address book is used; otherwise the account is created from the
			// element's own class and settings.
			if (accountElem.hasAttribute("id")) {
				acc = AddressBook.getInstance().getAccountById(accountElem.getAttribute("id"));
			}
			if (acc == null) {
				useAccountId = false;
				acc = (Account) Configurator.createInstance(accountElem);
				if (acc != null)
					acc.setConfiguration(accountElem);
			}
			setAccount(acc);
			// The media comes from the account, so without an Account element the media stays
			// unset.
			if (acc != null)
				setMedia(MediaManager.newInstace().getMediaByAccount(acc));
		}
	}

	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		if (sourceFilePatternList.size() > 0) {
			StringBuffer patterns = new StringBuffer();
			for (int i = 0; i < sourceFilePatternList.size(); i++) {
				Object obj = sourceFilePatternList.get(i);
				// Entries may also be a single value or null; these are written as one pattern or
				// as an empty location.
				List list = obj instanceof List ? (List) obj : obj == null ? new ArrayList() : Collections.singletonList(obj);
				for (int j = 0; j < list.size(); j++)
					patterns.append(j > 0 ? "," : "").append(list.get(j));
				patterns.append(";");
			}
			elem.setAttribute(SOURCE_FILE_PATTERNS_ATT, patterns.toString());
		}
		if (account != null) {
			Element accountElem = account.getConfiguration(doc);
			if (accountElem != null) {
				// The id is removed for an account built from the element, so reading the
				// configuration back does not look it up in the address book.
				if (!useAccountId)
					accountElem.removeAttribute("id");
				elem.appendChild(accountElem);
			}
		}
		return elem;
	}

	/**
	 * Each state file is a fixed name under rootLocation.
	 */
	public File getInProcessFile() {
		return rootLocation == null ? null : new File(rootLocation, IN_PROCESS_FILE);
	}

	public File getStatusFile() {
		return rootLocation == null ? null : new File(rootLocation, STATUS_FILE);
	}

	public File getStopFile() {
		return rootLocation == null ? null : new File(rootLocation, STOP_FILE);
	}

	public File getFailedFile() {
		failedFile = rootLocation == null ? null : new File(rootLocation, FAILED_FILE);
		return failedFile;
	}

	/**
	 * asks the pumping running on the target (maybe in another process) to stop
	 */
	public void writeStopFile() {
		File f = getStopFile();
		if (f != null) {
			try {
				// The stop request is a file, so a run in another process can see it;
				// PumpingTask.run deletes it and skips that run.
				FileUtil.writeMessageToFile(f, "stop");
			} catch (Exception e) {
				log.error("Failed to write stop file " + f, e);
			}
		}
	}

	public void updateLastAccess() {
		lastAccess = System.currentTimeMillis();
	}

	/**
	 * @return the first source file pattern ("" when there is none)
	 */
	public String getSourceFilePattern() {
		// For a location stored as a single value rather than a list, that value's text is
		// returned.
		if (sourceFilePatternList.size() > 0) {
			Object obj = sourceFilePatternList.get(0);
			if (obj instanceof List) {
				List list = (List) obj;
				return list.size() > 0 ? String.valueOf(list.get(0)) : "";
			}
			return obj == null ? "" : obj.toString();
		}
		return "";
	}

	/**
	 * sets the file pattern list of the first source location to this one pattern: a file name
	 * fetched as is when no name expression is given for the location
	 */
	public void setSourceFilePattern(String pattern) {
		List list = new ArrayList();
		list.add(pattern);
		// Only the first location is replaced; later ones are kept.
		if (sourceFilePatternList.size() > 0)
			sourceFilePatternList.set(0, list);
		else
			sourceFilePatternList.add(list);
	}

	public ArrayList getSourceFilePatternList() {
		return sourceFilePatternList;
	}

	public String getTargetLocation() {
		return rootLocation;
	}

	public void setTargetLocation(String targetLocation) {
		// This sets the root location that holds the state files, not a per-location target.
		this.rootLocation = targetLocation;
	}

	public ArrayList getTargetLocationList() {
		return targetLocationList;
	}

	public ArrayList getNameExprList() {
		return nameExprList;
	}

	public Media getMedia() {
		return media;
	}

	public void setMedia(Media media) {
		this.media = media;
	}

	public Account getAccount() {
		return account;
	}

	public void setAccount(Account account) {
		this.account = account;
	}

	public String getLogBrowserId() {
		return logBrowserId;
	}

	public void setLogBrowserId(String logBrowserId) {
		this.logBrowserId = logBrowserId;
	}

	public boolean isWorkOnBackground() {
		return workOnBackground;
	}

	public void setWorkOnBackground(boolean workOnBackground) {
		this.workOnBackground = workOnBackground;
	}

	public LogFileFilter getFileFilter() {
		return fileFilter;
	}

	public void setFileFilter(LogFileFilter fileFilter) {
		this.fileFilter = fileFilter;
	}

	public JobStatus getJobStatus() {
		return status;
	}

	public DataStatus getDataStatus() {
		return dataStatus;
	}

	public void setDataStatus(DataStatus dataStatus) {
		this.dataStatus = dataStatus;
	}
}
