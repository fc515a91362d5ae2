/*
 * Resolves where each log's index folder lives and reads the marker and property files inside it.
 * Paths come from the search engine configuration, or from the fixed indexing path when there is
 * none, and relative paths are rooted at the product root path. The indexer writes indexMaxRef,
 * indexCreated and the lock file; isIndexed, getIndexInformation and loadIndexMaxRef read them
 * back. The file names and property keys here and in the indexer must therefore stay in step.
 */
package zalmerio.eye.data.index.adapters.defaultadapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.store.Directory;

import zalmerio.config.Configuration;
import zalmerio.eye.data.index.IndexedObject;
import zalmerio.eye.data.index.SearchEngineConfiguration;
import zalmerio.eye.data.index.SearchEngineManager;
import zalmerio.eye.data.index.adapters.IndexInformation;
import zalmerio.eye.data.index.adapters.IndexInformationQuery;
import zalmerio.eye.util.FileUtil;

/**
 * Where the default index adapter keeps a log's index and what state it is in.
 * <p>
 * Each log has a Lucene index in a folder named after the log id under the index path (the main
 * one, or the alternate path that already holds it). In it: the "indexMaxRef" properties (the
 * last reference indexed, written at the end of each indexing), "indexCreated" (when the index was
 * created) and "indexing.lock" while an indexing runs. A "&lt;logId&gt;.del" file next to the
 * folder marks the index for deletion.
 */
public class DefaultIndexingHelper {

	protected static final Logger log = Logger.getLogger(DefaultIndexingHelper.class);

	/**
	 * The token written before each column of a record in the indexed text.
	 */
	public static final String XPLG_COL_START = "xplgcolst";

	public static final String INDEX_MAX_REF_FILE = "indexMaxRef";

	public static final String INDEX_CREATED_FILE = "indexCreated";

	public static final String INDEXING_LOCK_FILE = "indexing.lock";

	public static final String DELETE_MARKER_SUFFIX = ".del";

	protected static SearchEngineConfiguration getSearchEngineConfiguration() {
		return SearchEngineManager.getInstance().getConfiguration();
	}

	/**
	 * @return the main index path
	 */
	public static String getIndexDirectory() {
		SearchEngineConfiguration conf = getSearchEngineConfiguration();
		// With no configuration, the same fixed path is used for every log.
		String path = conf != null ? conf.getMainIndexingPath() : Configuration.ZALMERIO_INDEXING_PATH;
		return updateIndexPath(path);
	}

	/**
	 * @return the index folder of the log (under the path that holds it, or the one a new index
	 *         goes to)
	 */
	public static String getIndexDirectory(String logId) {
		SearchEngineConfiguration conf = getSearchEngineConfiguration();
		// The configuration gives the parent path for this log, and the log id then names the
		// folder under it; for example, parent idx and id abc give idx/abc.
		String path = conf != null ? conf.getIndexDirectory(false, logId) : Configuration.ZALMERIO_INDEXING_PATH;
		path = updateIndexPath(path);
		if (path == null)
			return null;
		return new File(path, logId).getPath();
	}

	/**
	 * @return the path with a relative path taken from the product root
	 */
	public static String updateIndexPath(String path) {
		// Null and empty paths are returned unchanged.
		if (path == null || path.length() == 0)
			return path;
		File f = new File(path);
		if (f.isAbsolute())
			return f.getPath();
		// For example, a relative path idx becomes idx under the root path, while an absolute path
		// is returned as File renders it.
		return new File(Configuration.ZALMERIO_ROOT_PATH, path).getPath();
	}

	/**
	 * @return true when the index folder at the path is marked for deletion
	 */
	public static boolean isMarkedForDeletion(String path) {
		if (path == null)
			return false;
		File dir = new File(path);
		// The marker is the folder's name plus .del in the same parent folder, the same file
		// removeIndex creates.
		return new File(dir.getParentFile(), dir.getName() + DELETE_MARKER_SUFFIX).exists();
	}

	/**
	 * @return true when the log has an index that is not marked for deletion
	 */
	public static boolean isIndexed(IndexedObject o) {
		if (o == null || o.getId() == null)
			return false;
		String path = getIndexDirectory(o.getId());
		// A folder without indexMaxRef, such as one whose first indexing failed or is still
		// running, counts as not indexed.
		return path != null && new File(path, INDEX_MAX_REF_FILE).exists() && !isMarkedForDeletion(path);
	}

	/**
	 * @return a reader of the log's index in the directory
	 */
	public static IndexReader openIndexReader(String logId, Directory directory, boolean readOnly) throws IOException {
		return IndexReader.open(directory, readOnly);
	}

	public static IndexInformation getIndexInformation(String logId) {
		return getIndexInformation(logId, new IndexInformationQuery(logId));
	}

	/**
	 * @return what the query asks about the log's index
	 */
	public static IndexInformation getIndexInformation(String logId, IndexInformationQuery query) {
		// Each flag of the query fills only its own part, and a null query fills them all; fields
		// not filled keep IndexInformation's defaults.
		IndexInformation info = new IndexInformation();
		String path = getIndexDirectory(logId);
		// With no folder path, the info is returned unfilled.
		if (path == null)
			return info;
		File dir = new File(path);
		File maxRef = new File(dir, INDEX_MAX_REF_FILE);
		if (query == null || query.isIncludeStatus()) {
			info.setIndexed(maxRef.exists());
			// In progress means the lock file exists, which index() creates at its start and
			// deletes in its finally block.
			info.setInProgress(new File(dir, INDEXING_LOCK_FILE).exists());
		}
		if (query == null || query.isIncludeMarkedForDeletion())
			info.setMarkedForDeletion(isMarkedForDeletion(path));
		if (query == null || query.isIncludeLastIndexed())
			info.setLastIndexed(maxRef.exists() ? maxRef.lastModified() : -1);
		if (query == null || query.isIncludeCreatedIndexed()) {
			File created = new File(dir, INDEX_CREATED_FILE);
			info.setCreatedIndexed(created.exists() ? created.lastModified() : -1);
		}
		// The size is taken only when the folder exists.
		if ((query == null || query.isIncludeIndexSize()) && dir.exists())
			info.setIndexSize(FileUtil.getFileSize(dir));
		// The properties are read only when a data-source field is asked for and the file exists.
		if (maxRef.exists() && (query == null || query.isIncludeDsEndTime() || query.isIncludeDsStartTime() || query.isIncludeDsSize())) {
			Properties prop = loadIndexMaxRef(dir);
			if (prop != null) {
				info.setDsEndTime(parseLong(prop.getProperty("maxDate"), -1));
				// The start is the earliest positive block start, the end is the latest block end,
				// and the size is the resume file's length at the last indexing.
				info.setDsStartTime(parseLong(prop.getProperty("firstDateSupportedDocument"), -1));
				info.setDsSize(parseLong(prop.getProperty("maxRefLength"), -1));
			}
		}
		return info;
	}

	/**
	 * @return the indexMaxRef properties of the index folder, null when there are none
	 */
	public static Properties loadIndexMaxRef(File dir) {
		File f = new File(dir, INDEX_MAX_REF_FILE);
		// A missing file and a read error both give null, which index() treats as a reason for a
		// full rebuild.
		if (!f.exists())
			return null;
		Properties prop = new Properties();
		FileInputStream in = null;
		try {
			in = new FileInputStream(f);
			prop.load(in);
			return prop;
		} catch (IOException e) {
			log.error("Failed to read " + f, e);
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Null, empty or non-numeric strings give the default, and surrounding spaces are trimmed; for
	 * example, " 42 " gives 42.
	 */
	protected static long parseLong(String str, long defaultValue) {
		if (str == null || str.length() == 0)
			return defaultValue;
		try {
			return Long.parseLong(str.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
}
