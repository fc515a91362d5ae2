/*
 * Adds helpers for interval data sources to the multi-file helpers it extends. An
 * IntervalDataSource is found either directly or inside an XMLElementDataSource, and most settings
 * are read from or written to its pumper manager only when that manager is a TimedPumperManager.
 * Further helpers read the first line of the pumper's status file and keep temporary directory
 * names in the user's history. updateLocationsChanges compares an old and a new adapter and
 * deletes or renames the local location directories on disk to match.
 */
package zalmerio.eye.logcollection.admin.helpers;

import com.zalmerio.logcollection.collection.CollectionAdapter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.eye.admin.helpers.IntervalAdminHelper;
import zalmerio.eye.data.log.external.IntervalDataSource;
import zalmerio.eye.data.log.external.PumperManager;
import zalmerio.eye.data.log.external.TimedPumperManager;
import zalmerio.eye.data.log.files.MultiFileLocationInfo;
import zalmerio.eye.data.source.DataSource;
import zalmerio.eye.data.xml.XMLElementDataSource;
import zalmerio.eye.logcollection.adapters.DataSourceCollectionAdapter;
import zalmerio.eye.logcollection.data.DataSourceLocationInfo;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.Media;
import zalmerio.eye.site.UserEnvironment;
import zalmerio.eye.site.UserHistory;
import zalmerio.eye.util.FileUtil;

public class IntervalDsCollectionAdminHelper extends DsColAdapterAdminHelper {

	public static final String TEMP_DIRS = "TempDirs";
	
	/**
	 * Declared again here, so code in this class uses a logger named after IntervalAdminHelper
	 * rather than the parent's logger.
	 */
	protected static Logger log = Logger.getLogger(IntervalAdminHelper.class);

	/**
	 * Unwraps only one level of XMLElementDataSource; any other source type gives null.
	 */
	public static final IntervalDataSource getIntervalDataSource(
			CollectionAdapter ca) {
		DataSourceCollectionAdapter dsca = getDsColAdapter(ca);
		if (dsca != null) {
			DataSourceLocationInfo dsci = dsca.getDsLocationInfo();
			if (dsci != null) {
				DataSource ds = dsci.getLds();
				if (ds != null && (ds instanceof IntervalDataSource))
					return ((IntervalDataSource) ds);
				else if (ds != null && (ds instanceof XMLElementDataSource)) {
					DataSource dsx = ((XMLElementDataSource) ds).getDataSource();
					if (dsx != null && (dsx instanceof IntervalDataSource)) {
						return ((IntervalDataSource) dsx);
					}
				}
			}
		}
		return null;
	}

	/**
	 * The raw interval is divided by 1000 and then by 60 with integer division, so 300000 gives 5
	 * and 90000 gives 1. Values of zero or less are returned unchanged, and -1 means there is no
	 * timed pumper.
	 */
	public static long getIntervalRefresh(CollectionAdapter ca,
			boolean transformToMinute) {
		IntervalDataSource ds = getIntervalDataSource(ca);
		if (ds != null) {
			PumperManager pumper = ds.getPumperManager();
			if (pumper instanceof TimedPumperManager) {
				long result = ((TimedPumperManager) pumper).getInterval();
				if (result > 0 && transformToMinute) {
					result = result / 1000;
					result = result / 60;
				}
				return result;
			}
		}
		return -1;
	}

	public static String getSourceLocation(CollectionAdapter ca) {
		IntervalDataSource ds = getIntervalDataSource(ca);
		if (ds != null) {
			PumperManager pumper = ds.getPumperManager();
			if (pumper instanceof TimedPumperManager) {
				return ((TimedPumperManager) pumper).getSourceLocation();
			}
		}
		return "";
	}

	public static ArrayList getSourceDirLocationList(CollectionAdapter ca) {
		IntervalDataSource ds = getIntervalDataSource(ca);
		if (ds != null) {
			PumperManager pumper = ds.getPumperManager();
			if (pumper instanceof TimedPumperManager) {
				return ((TimedPumperManager) pumper).getSourceDirLocationList();
			}
		}
		return new ArrayList();
	}

	public static void setSourceDirLocationList(CollectionAdapter ca,
			ArrayList directoryList) {
		IntervalDataSource ds = getIntervalDataSource(ca);
		if (ds != null) {
			PumperManager pumper = ds.getPumperManager();
			if (pumper instanceof TimedPumperManager) {
				((TimedPumperManager) pumper)
						.setSourceDirLocationList(directoryList);
			}
		}
	}

	/**
	 * Copies the timed pumper's source directory list into a new list and returns it empty when
	 * that list is null or empty.
	 */
	public static ArrayList getNexprList(CollectionAdapter ca) {
		ArrayList nexprList = new ArrayList();
		IntervalDataSource ds = getIntervalDataSource(ca);
		if (ds != null) {
			PumperManager pumper = ds.getPumperManager();
			if (pumper instanceof TimedPumperManager) {
				ArrayList locationList = ((TimedPumperManager) pumper)
						.getSourceDirLocationList();
				if (locationList == null || locationList.size() == 0)
					return nexprList;
				for (int i = 0; locationList != null && i < locationList.size(); i++) {
					nexprList.add(i, locationList.get(i));
				}
				return nexprList;
			}
		}
		return nexprList;
	}

	public static String getSourceDirLocation(CollectionAdapter ca) {
		IntervalDataSource ds = getIntervalDataSource(ca);
		if (ds != null) {
			PumperManager pumper = ds.getPumperManager();
			if (pumper instanceof TimedPumperManager) {
				return ((TimedPumperManager) pumper).getSourceDirLocation();
			}
		}
		return "";
	}

	public static void setSourceDirLocation(CollectionAdapter ca,
			String directory) {
		IntervalDataSource ds = getIntervalDataSource(ca);
		if (ds != null) {
			PumperManager pumper = ds.getPumperManager();
			if (pumper instanceof TimedPumperManager) {
				((TimedPumperManager) pumper).setSourceDirLocation(directory);
			}
		}
	}

	/**
	 * Hides the parent's static getAccount and returns the pumper's account for any pumper type.
	 */
	public static Account getAccount(CollectionAdapter ca) {
		IntervalDataSource ds = getIntervalDataSource(ca);
		if (ds != null) {
			PumperManager pumper = ds.getPumperManager();
			return pumper.getAccount();
		}
		return null;
	}

	public static Media getMedia(CollectionAdapter ca) {
		IntervalDataSource ds = getIntervalDataSource(ca);
		if (ds != null) {
			PumperManager pumper = ds.getPumperManager();
			return pumper.getMedia();
		}
		return null;
	}

	/**
	 * True whenever an interval source is found; no other setting is checked.
	 */
	public static boolean isDownloadFiles(CollectionAdapter ca) {
		IntervalDataSource ds = getIntervalDataSource(ca);
		if (ds != null) {
			return true;
		}
		return false;
	}

	public static boolean isAutoUpdate(CollectionAdapter ca) {
		IntervalDataSource ds = getIntervalDataSource(ca);
		if (ds != null) {
			return ds.isAutoUpdate();
		}
		return false;
	}

	/**
	 * Stores the directory in the environment's UserHistory, keyed by log id, where
	 * getTempDirFromEnv reads it back.
	 */
	public static void setTempDirInEnv(UserEnvironment env, String logId, String tempDir) {
		UserHistory hist = env.getHist();
		hist.setTempDirInEnv(logId, tempDir);
	}

	public static String getTempDirFromEnv(UserEnvironment env, String logId) {
		UserHistory hist = env.getHist();
		return hist.getTempDirFromEnv(logId);
	}

	/**
	 * Returns the first line of the status file, or null when there is no file, the file is empty
	 * or reading fails.
	 */
	public static String getStatus(CollectionAdapter ca) {
		IntervalDataSource ds = getIntervalDataSource(ca);
		File statusFile = null;
		if (ds != null) {
			PumperManager pumper = ds.getPumperManager();
			if (pumper != null) {
				statusFile = pumper.getStatusFile();
			}
		}
		String result = null;
		if (statusFile == null) {
			return result;
		}
		BufferedReader br = null;
		try {
			br = new BufferedReader(new InputStreamReader(new FileInputStream(
					statusFile)));
			result = br.readLine();

		} catch (Exception e) {
			// do nothing
		} finally {
			// If opening failed, br is still null, and the exception from closing it is swallowed
			// by the inner catch.
			try {
				br.close();
			} catch (Exception e) {
			}
		}
		return result;
	}
	
	/**
	 * Builds one map per adapter from a key of source directory plus concatenated patterns to the
	 * local target directory. Old keys missing from the new map have their directory deleted.
	 * Matching ones are renamed to "_" plus the new last path segment, then those temporary names
	 * are renamed back without the underscore.
	 */
	public static void updateLocationsChanges(CollectionAdapter oldCa, CollectionAdapter newCa) {
		if ((oldCa != null) && (newCa != null)) {
			ArrayList oldDirList = getSourceDirLocationList(oldCa);
			ArrayList oldLocationList = getLogLocations(oldCa);
			HashMap oldFullPaths = new HashMap();
			ArrayList newDirList = getSourceDirLocationList(newCa);
			ArrayList newLocationList = getLogLocations(newCa);
			HashMap newFullPaths = new HashMap();
			MultiFileLocationInfo locationInfo = null;
			List patternList = null;
			
			// remember full paths
			for (int i = 0; (oldDirList != null) && (i < oldDirList.size()) && (oldDirList.size() == oldLocationList.size()); i++) {
				locationInfo = (MultiFileLocationInfo) oldLocationList.get(i);
				patternList = locationInfo.getNexpr().getPatternList();
				String patternStr = "";
				for (int j = 0; (patternList != null) && (j < patternList.size()); j++) {
					patternStr += (String) patternList.get(j);
				}
				String key = (String) oldDirList.get(i) + patternStr;
				oldFullPaths.put(key, locationInfo.getNexpr().getDirectory());
			}
			for (int i = 0; (newDirList != null) && (i < newDirList.size()) && (newDirList.size() == newLocationList.size()); i++) {
				locationInfo = (MultiFileLocationInfo) newLocationList.get(i);
				patternList = locationInfo.getNexpr().getPatternList();
				
				String patternStr = "";
				for (int j = 0; (patternList != null) && (j < patternList.size()); j++) {
					patternStr += (String)patternList.get(j);
				}
				String key = (String) newDirList.get(i) + patternStr;
				newFullPaths.put(key, locationInfo.getNexpr().getDirectory());
			}
			
			// if not exists then delete
			HashSet tempDirs = new HashSet();
			Iterator it = oldFullPaths.keySet().iterator();
			while (it.hasNext()) {
				String oldPath = (String) it.next();
				if (!newFullPaths.containsKey(oldPath)) {
					String targetPathToDel = (String) oldFullPaths.get(oldPath);
					// The directory is deleted only if it exists; an IOException from
					// FileUtil.deleteFile is ignored.
					File f = new File(targetPathToDel);
					if (f.exists()) {
						try {
							FileUtil.deleteFile(f);
						} catch (IOException e1) {
						}
					}
				} else {
					// rename the old location directory to a temporary name based on the new one
					String newTargetPath = (String) newFullPaths.get(oldPath);
					String newLocationDir = "";
					String oldTargetPath = (String) oldFullPaths.get(oldPath);
					String oldLocationDir = "";
					
					// Takes the text after the last "/"; a path without a slash leaves the segment
					// empty.
					if (newTargetPath != null && newTargetPath.length() > 0) {
						int indx = newTargetPath.lastIndexOf("/");
						if (indx != -1) {
							newLocationDir = newTargetPath.substring(indx + 1, newTargetPath.length());
						}
					}
					if (oldTargetPath != null && oldTargetPath.length() > 0) {
						int indx = oldTargetPath.lastIndexOf("/");
						if (indx != -1) {
							oldLocationDir = oldTargetPath.substring(indx + 1, oldTargetPath.length());
						}
					}
					File f = new File(oldTargetPath);
					String tmpDir = "_".concat(newLocationDir);
					// Keeps the parent path with its trailing slash; for example, old
					// "/data/Location1" with new "/data/Location2" becomes "/data/_Location2".
					oldTargetPath = oldTargetPath.substring(0, oldTargetPath.lastIndexOf("/") + 1) + tmpDir;
					File newFile = new File(oldTargetPath);
					f.renameTo(newFile);
					tempDirs.add(oldTargetPath);
				}
			}
			// go back to initial name
			Iterator iter = tempDirs.iterator();
			while(iter.hasNext()) {
				String path = (String) iter.next();
				File f = new File(path);
				if (f.exists()) {
					// Only names containing "_Location" get their original form back, so
					// "/data/_Location2" becomes "/data/Location2", while a temporary name without
					// that text keeps its underscore.
					path = path.replaceAll("_Location", "Location");
					f.renameTo(new File(path));
				}
			}
		}
		return;
	}
}
