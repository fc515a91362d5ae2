/*
 * Builds and updates one Lucene index per log, adding to it incrementally. setIndexingRequest
 * resolves the log id and the index folder. index() then opens or creates the index and passes an
 * IndexingState through indexLog and indexFile, which walk the log's files from the one the
 * previous run ended in. At the end saveIndexMaxRef stores the last reference and the date range.
 * getIndexStatus reads those properties back to report how much data is left, and removeIndex
 * deletes the folder or marks it for deletion. cancel() sets a flag that is checked between files
 * and between blocks.
 */
package zalmerio.eye.data.index.adapters.defaultadapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Properties;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.LinearBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.index.IndexStatus;
import zalmerio.eye.data.index.IndexedObject;
import zalmerio.eye.data.index.IndexingRequest;
import zalmerio.eye.data.index.SearchEngineManager;
import zalmerio.eye.data.index.ZalmerioReader;
import zalmerio.eye.data.index.adapters.IndexAdapter;
import zalmerio.eye.data.index.adapters.IndexInformation;
import zalmerio.eye.data.index.adapters.defaultadapter.io.ZalmerioRecordCharStream;
import zalmerio.eye.data.linear.DefaultLinearDataBuilder;
import zalmerio.eye.data.linear.LinearDataBuilder;
import zalmerio.eye.data.linear.LinearRecordBuilder;
import zalmerio.eye.data.linear.LinearRecordsBuilder;
import zalmerio.eye.data.log.LogRecordBuilder;
import zalmerio.eye.data.log.files.FileDataReference;
import zalmerio.eye.data.log.files.FileDataSource;
import zalmerio.eye.data.log.files.MultiFilesDataSource;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.data.source.LinearMultiDataSourceManager;
import zalmerio.eye.data.source.meta.MetaDataWriter;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.system.ZalmeRioSystemMnager;
import zalmerio.eye.system.ZalmeRioSystemProcessInfo;
import zalmerio.eye.util.FileUtil;

/**
 * The default index adapter: writes one Lucene index per log (see DefaultIndexingHelper for the
 * folder). The records of each file of the log are read in blocks (at most the block length, and
 * the records of one time step), and each block becomes a document (ZalmerioDocument) whose
 * contents are the records' columns, each column after a column start token and each record
 * closed by "xplgrecend". At the end the "indexMaxRef" properties keep where the indexing stopped,
 * so the next run goes on from there.
 */
public class DefaultIndexer extends IndexAdapter {

	protected static final Logger log = Logger.getLogger(DefaultIndexer.class);

	/**
	 * Resolution of the start and end date terms of the documents (year, month, day, hour,
	 * minute, second or millisecond).
	 */
	public static final String DATE_TERMS_RESOLUTION_STR = Configuration.getInstance().getPropertiesManager().getProperty(
			"index.adapters.defaultadapter.dateTermsResolution", "minute");

	/**
	 * The date terms are written in GMT.
	 */
	protected Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));

	/**
	 * Configured from the adapter element in setConfiguration and used by every writer this class
	 * opens, including the one in optimize.
	 */
	protected ZalmerioAnalyzer analyzer = new ZalmerioAnalyzer();

	/**
	 * Either the manager given in the request or one that index() opened itself; only the latter
	 * is disposed in index()'s finally block.
	 */
	protected LinearBrowsingManager lbm;

	protected String logId;

	/**
	 * Checked before each file in indexLog and before each block in indexFile, so a cancel takes
	 * effect only at the next block or file boundary.
	 */
	protected boolean isCancel = false;

	/**
	 * Set by addProcessInfo and cleared by removeProcessInfo; null while no process is registered.
	 */
	protected ZalmeRioSystemProcessInfo processInfo;

	/**
	 * The log's records builder skips unparsed lines, so its blocks count no such records.
	 */
	protected boolean ignoreUnparsedRecords = false;

	public DefaultIndexer() {
	}

	/**
	 * The superclass always receives the element, but the analyzer is configured only when the
	 * element is not null.
	 */
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		if (elem != null) {
			analyzer.setConfiguration(elem);
		}
	}

	public ZalmerioAnalyzer getAnalyzer() {
		return analyzer;
	}

	/**
	 * Takes the log of the request (its browsing manager or its id).
	 */
	public boolean setIndexingRequest(IndexingRequest request) {
		// All per-run state is reset first, so a request that fails the checks below leaves
		// nothing from an earlier request behind.
		this.request = request;
		lbm = null;
		logId = null;
		isCancel = false;
		isIndexedCompleted = false;
		if (request == null || request.getIndexedObject() == null) {
			return false;
		}
		// A browsing manager is kept for reuse. An IndexedObject or any other object yields only
		// an id, and index() opens the log later.
		Object o = request.getIndexedObject();
		if (o instanceof LinearBrowsingManager) {
			lbm = (LinearBrowsingManager) o;
			logId = lbm.getId();
		} else if (o instanceof IndexedObject) {
			logId = ((IndexedObject) o).getId();
		} else {
			logId = o.toString();
		}
		// A null id or folder makes this return false, and index() then refuses to run.
		directory = DefaultIndexingHelper.getIndexDirectory(logId);
		return logId != null && directory != null;
	}

	public void clear() {
		super.clear();
		lbm = null;
		logId = null;
	}

	public void index() {
		isIndexedCompleted = false;
		if (logId == null || directory == null) {
			log.error("No log to index");
			return;
		}
		// An IndexedObject built from the id alone has no type, so only the log's use-index
		// setting decides here.
		if (!isIndexedAllowed(new IndexedObject(logId))) {
			log.info("Indexing is not allowed for log " + logId);
			return;
		}
		// Records whether this method opened the manager, so that only a manager created here is
		// reconfigured and later disposed.
		boolean ownLbm = false;
		if (lbm == null) {
			lbm = SiteManagment.getInstance().getLogBrowserManager(logId);
			if (lbm == null) {
				log.error("Failed to get log " + logId);
				return;
			}
			ownLbm = true;
			lbm.setUsingProxy(false);
			lbm.setMaskData(false);
		}
		File dir = new File(directory);
		dir.mkdirs();
		// The lock file exists while indexing runs, and getIndexInformation reports the index as
		// in progress meanwhile. The finally block always deletes it.
		File lock = new File(dir, DefaultIndexingHelper.INDEXING_LOCK_FILE);
		IndexWriter writer = null;
		try {
			lock.createNewFile();
			Directory fsDir = FSDirectory.open(dir);
			// A full rebuild happens when the request asks for it, when no index exists yet, or
			// when no saved resume point can be read. For example, an index whose indexMaxRef file
			// was lost is recreated rather than appended to.
			boolean create = request.isCreate() || request.isReIndex() || !IndexReader.indexExists(fsDir);
			Properties prevMaxRef = create ? null : DefaultIndexingHelper.loadIndexMaxRef(dir);
			if (prevMaxRef == null) {
				create = true;
			}
			// The old resume file is deleted up front, so a rebuild that fails leaves no stale
			// resume point for the next run.
			if (create) {
				new File(dir, DefaultIndexingHelper.INDEX_MAX_REF_FILE).delete();
			}
			status.setCurrentStatus("Indexing " + lbm.getName());
			writer = new IndexWriter(fsDir, analyzer, create, IndexWriter.MaxFieldLength.UNLIMITED);
			IndexingState state = new IndexingState(prevMaxRef);
			indexLog(writer, state);
			// Optimization runs when requested, or when the document count reaches the threshold;
			// a negative threshold turns the count check off. For example, a threshold of 500 with
			// maxDoc 620 optimizes.
			if (request.isDoOptimization() || (request.getMinDocsToForceOptimization() >= 0 && writer.maxDoc() >= request.getMinDocsToForceOptimization())) {
				writer.optimize();
			}
			// The count is read while the writer is still open.
			int numDocs = writer.numDocs();
			// The writer is closed before indexMaxRef is written, so the saved point describes
			// documents already in the index. Setting it to null keeps the finally block from
			// closing it again.
			writer.close();
			writer = null;
			// maxRefKey is null only when no block was added and no earlier point existed; in that
			// case no resume file is written.
			if (state.maxRefKey != null) {
				saveIndexMaxRef(dir, state, numDocs);
			}
			File created = new File(dir, DefaultIndexingHelper.INDEX_CREATED_FILE);
			// indexCreated is recreated on every rebuild, so its modified time is the creation
			// time that getIndexInformation reports.
			if (create || !created.exists()) {
				created.delete();
				created.createNewFile();
			}
			// The searcher is refreshed only after the index and its property files are in place.
			SearchEngineManager.getInstance().updateDefaultSearcher(logId);
			// A cancelled run keeps what it indexed but is not reported as complete.
			isIndexedCompleted = !isCancel;
		} catch (Exception e) {
			// Any failure marks the status failed. The finally block still finishes the status,
			// removes the lock and disposes an owned manager.
			status.setFailed(true);
			log.error("Failed to index log " + logId, e);
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					log.error("Failed to close the index of " + logId, e);
				}
			}
			lock.delete();
			status.setFinish(true);
			if (ownLbm) {
				lbm.dispose();
				lbm = null;
			}
		}
	}

	/**
	 * Where the indexing of a log stands: the last reference indexed and the dates seen.
	 */
	protected static class IndexingState {
		/**
		 * The previous run's properties; the fields below start from them and move forward as
		 * blocks are added.
		 */
		Properties prevMaxRef;
		String maxRefFile;
		String maxRefKey;
		/**
		 * -1 means unknown. firstDate stays -1 until a block with a positive start time is seen.
		 */
		long maxRefLength = -1;
		long maxDate = -1;
		long firstDate = -1;
		/**
		 * Counts only the documents added in this run.
		 */
		int docs = 0;

		/**
		 * With null properties (a rebuild), every field starts empty, so indexing begins at the
		 * first file.
		 */
		IndexingState(Properties prevMaxRef) {
			this.prevMaxRef = prevMaxRef;
			if (prevMaxRef != null) {
				maxRefFile = prevMaxRef.getProperty("maxRefFile");
				maxRefKey = prevMaxRef.getProperty("maxRefKey");
				maxRefLength = DefaultIndexingHelper.parseLong(prevMaxRef.getProperty("maxRefLength"), -1);
				maxDate = DefaultIndexingHelper.parseLong(prevMaxRef.getProperty("maxDate"), -1);
				firstDate = DefaultIndexingHelper.parseLong(prevMaxRef.getProperty("firstDateSupportedDocument"), -1);
			}
		}
	}

	/**
	 * Indexes the files of the log in their order, from where the last indexing stopped.
	 */
	protected void indexLog(IndexWriter writer, IndexingState state) throws Exception {
		// Only a DefaultLinearDataBuilder exposes the records builder needed here. Any other
		// builder ends the indexing with a logged error and no exception, so index() still closes
		// the writer normally.
		LinearDataBuilder dataBuilder = lbm.getDefaultLinearDataBuilder();
		LinearRecordsBuilder recordsBuilder = dataBuilder instanceof DefaultLinearDataBuilder ? ((DefaultLinearDataBuilder) dataBuilder).getLinearRecordsBuilder() : null;
		if (recordsBuilder == null) {
			log.error("Log " + logId + " has no records builder to index");
			return;
		}
		LinearRecordBuilder recordBuilder = recordsBuilder.getLinearRecordBuilder();
		// Read once per log and applied to each file's char stream in indexFile.
		ignoreUnparsedRecords = recordsBuilder.isIgnoreUnParsedRecords();
		LinearDataSource lds = recordBuilder == null ? null : recordBuilder.getLinearDataSource();
		if (!(recordBuilder instanceof LogRecordBuilder) || !(lds instanceof MultiFilesDataSource)) {
			log.error("Indexing of log " + logId + " is supported for file logs only, data source: " + lds);
			return;
		}
		MultiFilesDataSource mfds = (MultiFilesDataSource) lds;
		// The source is updated before its files are counted, so the count and the indices below
		// reflect that update.
		mfds.update();
		LinearMultiDataSourceManager manager = mfds.getDataSourceManager();
		int count = manager.getDataSourceCount();
		// The total is the file count and the position is the file index, so progress is reported
		// per file.
		status.setTotalSize(count);
		// files before the one the last indexing ended in are indexed already
		int first = 0;
		// Files are matched by name only. For example, with files a, b, c and maxRefFile b,
		// indexing starts at b and a is skipped.
		if (state.maxRefFile != null) {
			first = -1;
			for (int i = 0; i < count; i++) {
				Object ds = manager.getDataSourceAt(i);
				if (ds instanceof FileDataSource && ((FileDataSource) ds).getFile().getName().equals(state.maxRefFile)) {
					first = i;
					break;
				}
			}
			if (first < 0) {
				// the file the last indexing ended in is gone (rotated or renamed): index the log again
				writer.deleteAll();
				state.maxRefFile = null;
				state.maxRefKey = null;
				state.maxRefLength = -1;
				state.maxDate = -1;
				state.firstDate = -1;
				first = 0;
			}
		}
		RecordMask mask = lbm.getRecordMask();
		// Sources that are not files are skipped without moving the progress position.
		for (int i = first; i < count && !isCancel; i++) {
			Object ds = manager.getDataSourceAt(i);
			if (!(ds instanceof FileDataSource)) {
				continue;
			}
			status.setPosition(i);
			indexFile(writer, (LogRecordBuilder) recordBuilder, (FileDataSource) ds, mask, state);
		}
	}

	/**
	 * Indexes the records of one file block by block.
	 */
	protected void indexFile(IndexWriter writer, LogRecordBuilder logBuilder, FileDataSource fds, RecordMask mask, IndexingState state)
			throws Exception {
		String fileName = fds.getFile().getName();
		// goStart is always called first, so any file other than the resume file, or a resume file
		// whose saved reference can't be used, is read from its beginning.
		fds.goStart();
		if (fileName.equals(state.maxRefFile) && state.maxRefKey != null) {
			// go on from the last indexed reference, unless the file was rewritten since
			DataReference ref = DataReference.createInstanceFromKey(state.maxRefKey);
			// A file now smaller than its saved length counts as rewritten and is read from the
			// start. For example, a saved length of 10000 with a current size of 4000 starts at 0.
			if (ref instanceof FileDataReference && fds.getSize() >= state.maxRefLength) {
				fds.goToByRef(ref);
			}
		}
		// A fresh builder copies the log builder's parser, merge, transformer and record
		// transformer settings, but is bound to this file's data source only.
		LogRecordBuilder builder = new LogRecordBuilder();
		builder.setPatternParser(logBuilder.getPatternsParser());
		builder.setMergeColumns(logBuilder.getMergeIndexing());
		builder.setTransformer(logBuilder.getTransformer());
		builder.setRecordTransformer(logBuilder.getRecordTransformer());
		builder.setDataSource(fds);
		ZalmerioRecordCharStream cs = new ZalmerioRecordCharStream(builder, fds, mask, false);
		cs.setIgnoreUnparsedRecords(ignoreUnparsedRecords);
		// Each pass clears the stream's end-of-block flag and loads the next block. An error or a
		// block with no records ends the file.
		while (!isCancel) {
			cs.resetEob();
			cs.update();
			if (cs.isError() || cs.getNumberOfRecords() == 0) {
				break;
			}
			// A new reader is made per block, because a reader stays at end once it has hit a
			// block's end.
			ZalmerioReader reader = new ZalmerioReader(cs);
			Document doc = ZalmerioDocument.Document(lbm, reader, 0, calendar);
			writer.addDocument(doc);
			state.docs++;
			long startTime = cs.getStartTime();
			long endTime = cs.getEndTime();
			// Start times of 0 or below are ignored. For example, blocks starting at 1000 and then
			// 900 leave firstDate at 900.
			if (startTime > 0 && (state.firstDate == -1 || startTime < state.firstDate)) {
				state.firstDate = startTime;
			}
			if (endTime > state.maxDate) {
				state.maxDate = endTime;
			}
			// The resume point moves after every added block, so a cancel between blocks still
			// saves the point of the last block added.
			state.maxRefFile = fileName;
			state.maxRefKey = cs.getRefKey();
			// The file size is saved with the key, so the next run can tell whether the file was
			// rewritten.
			state.maxRefLength = fds.getSize();
			status.setSeconderyPosition(cs.getPosition());
			// The stream's end-of-file ends the loop right after this block, without asking for
			// another.
			if (cs.isEof()) {
				break;
			}
		}
		// the searcher finds the file's current data source (a renamed or rotated file) by it
		MetaDataWriter.writeMetaData(fds.getMetaData(), new File(directory));
	}

	/**
	 * Writes where the indexing stopped, with the dates the index covers.
	 */
	protected void saveIndexMaxRef(File dir, IndexingState state, int numDocs) throws IOException {
		// These keys must match the ones IndexingState and DefaultIndexingHelper read; renaming
		// one breaks resuming or reporting.
		Properties prop = new Properties();
		prop.setProperty("maxRefFile", state.maxRefFile);
		prop.setProperty("maxRefKey", state.maxRefKey);
		prop.setProperty("maxRefLength", String.valueOf(state.maxRefLength));
		prop.setProperty("maxDate", String.valueOf(state.maxDate));
		prop.setProperty("firstDateSupportedDocument", String.valueOf(state.firstDate));
		prop.setProperty("dateSearchSupport", "true");
		prop.setProperty("indexingVersion", "0");
		prop.setProperty("numDocs", String.valueOf(numDocs));
		// The whole file is rewritten on every run, replacing the previous point.
		OutputStream out = new FileOutputStream(new File(dir, DefaultIndexingHelper.INDEX_MAX_REF_FILE));
		try {
			prop.store(out, "Last indexed reference of log " + logId);
		} finally {
			out.close();
		}
	}

	public boolean isIndexed(IndexedObject indexedObject) {
		return DefaultIndexingHelper.isIndexed(indexedObject);
	}

	/**
	 * Proxy logs are searched on their own server; other logs are indexed when they are set to use
	 * indexing.
	 */
	public boolean isIndexedAllowed(IndexedObject indexedObject) {
		// Without an id there is nothing to look up, so indexing is refused.
		if (indexedObject == null || indexedObject.getId() == null) {
			return false;
		}
		// An object without a type (built from an id) passes this check, and the use-index setting
		// alone decides.
		if ("PROXY_LOG_TYPE".equals(indexedObject.getType())) {
			return false;
		}
		return SearchEngineManager.getInstance().moduleMemberUseIndex(indexedObject.getId());
	}

	/**
	 * Deletes the index folder of the log; when it is in use the folder is marked for deletion
	 * instead, and the marker sweep removes it later.
	 */
	public boolean removeIndex(IndexedObject indexedObject) {
		if (indexedObject == null || indexedObject.getId() == null) {
			return false;
		}
		String path = DefaultIndexingHelper.getIndexDirectory(indexedObject.getId());
		if (path == null) {
			return false;
		}
		File dir = new File(path);
		// The marker sits beside the folder under the same parent; for example, folder abc gets
		// the marker abc.del.
		File marker = new File(dir.getParentFile(), dir.getName() + DefaultIndexingHelper.DELETE_MARKER_SUFFIX);
		// The searcher is removed whether or not the delete that follows succeeds.
		SearchEngineManager.getInstance().removeSearcherWrapper(indexedObject.getId());
		try {
			if (dir.exists()) {
				FileUtil.deleteFile(dir, true);
			}
		} catch (IOException e) {
			log.error("Failed to delete index " + path, e);
		}
		// Success is judged by the folder being gone, not by the delete call, and a leftover
		// marker is removed.
		if (!dir.exists()) {
			marker.delete();
			return true;
		}
		// The folder still exists at this point, so the marker is left for the later sweep, and
		// isIndexed meanwhile reports the log as not indexed.
		try {
			marker.createNewFile();
		} catch (IOException e) {
			log.error("Failed to mark index " + path + " for deletion", e);
		}
		return false;
	}

	public IndexInformation getIndexInformation(IndexedObject indexRecord) {
		return DefaultIndexingHelper.getIndexInformation(indexRecord.getId());
	}

	/**
	 * INDEX_OK when nothing was added to the log since its last indexing, else NEED_TO_INDEX with
	 * the size to index.
	 */
	public IndexStatus getIndexStatus(IndexedObject indexedObject) {
		if (!isIndexedAllowed(indexedObject)) {
			return new IndexStatus(IndexStatus.INDEXING_NOT_ALLOWED, 0);
		}
		String path = DefaultIndexingHelper.getIndexDirectory(indexedObject.getId());
		// With no resume file the indexed size counts as 0, so the whole log is reported as
		// needing indexing.
		Properties prop = path == null ? null : DefaultIndexingHelper.loadIndexMaxRef(new File(path));
		long indexedSize = prop == null ? 0 : DefaultIndexingHelper.parseLong(prop.getProperty("maxRefLength"), 0);
		long size = indexedSize;
		try {
			LinearBrowsingManager manager = SiteManagment.getInstance().getLogBrowserManager(indexedObject.getId());
			if (manager != null) {
				LinearDataSource lds = manager.getDefaultLinearDataBuilder().getLinearDataSource();
				// Only the resume file and the files after it are sized, to compare with
				// maxRefLength. For example, a resume file saved at 5000 that is now 6000, plus a
				// new file of 2000, gives 8000 and 3000 to index.
				size = lds == null ? indexedSize : getSizeFromFile(lds, prop == null ? null : prop.getProperty("maxRefFile"));
				// The manager is opened only to size the log, and disposed right after.
				manager.dispose();
			}
		} catch (Exception e) {
			log.error("Failed to get the size of log " + indexedObject.getId(), e);
		}
		// A size equal to or below the indexed size, for example after a file shrank, is reported
		// as up to date.
		if (prop == null || size > indexedSize) {
			return new IndexStatus(IndexStatus.NEED_TO_INDEX, Math.max(0, size - indexedSize));
		}
		return new IndexStatus(IndexStatus.INDEX_OK, 0);
	}

	/**
	 * The size of the file the last indexing ended in and of the files after it.
	 */
	private static long getSizeFromFile(LinearDataSource lds, String fileName) throws Exception {
		// With no file list or no resume file name, the whole source size is used.
		if (!(lds instanceof MultiFilesDataSource) || fileName == null) {
			return lds.getSize();
		}
		LinearMultiDataSourceManager dsManager = ((MultiFilesDataSource) lds).getDataSourceManager();
		long size = 0;
		boolean found = false;
		for (int i = 0; i < dsManager.getDataSourceCount(); i++) {
			Object ds = dsManager.getDataSourceAt(i);
			if (ds instanceof FileDataSource) {
				FileDataSource fds = (FileDataSource) ds;
				// found stays true once the resume file is met, so that file and every later file
				// are added.
				found = found || fds.getFile().getName().equals(fileName);
				if (found) {
					size += fds.getSize();
				}
			}
		}
		// If the resume file is gone, the whole log size is returned, matching indexLog's full
		// reindex in that case.
		return found ? size : lds.getSize();
	}

	public void cancel() {
		isCancel = true;
	}

	public boolean isIndexRecords() {
		return true;
	}

	public void addProcessInfo(UserContext userContext) {
		// The request's user context is used only when none is passed.
		if (userContext == null && request != null) {
			userContext = request.getUserContext();
		}
		String id = ZalmeRioSystemMnager.getInstance().getNextId();
		processInfo = ZalmeRioSystemProcessInfo.createProcessInfo("SEARCH_ENGINE", id, "Indexer", "Indexing log " + logId, this, userContext,
				status, null, "Log", logId, lbm == null ? logId : lbm.getName(), null);
		if (processInfo != null) {
			ZalmeRioSystemMnager.getInstance().addSystemProcess(processInfo);
		}
	}

	public void removeProcessInfo() {
		if (processInfo != null) {
			ZalmeRioSystemMnager.getInstance().removedSystemProcess(processInfo);
			processInfo = null;
		}
	}

	/**
	 * Uses ZalmerioDocument's resolution with this indexer's GMT calendar, so the terms match the
	 * ones written into documents.
	 */
	public String transformToDateString(long time) {
		return ZalmerioDateTools.timeToString(time, ZalmerioDocument.resolution, calendar);
	}

	/**
	 * The term's length picks its resolution; a term that can't be parsed gives -1 and a logged
	 * error.
	 */
	public long transformStringToTime(String timestamp) {
		try {
			return ZalmerioDateTools.stringToTime(timestamp);
		} catch (ParseException e) {
			log.error("Failed to parse date term " + timestamp, e);
			return -1;
		}
	}

	/**
	 * Merges the segments of the log's index.
	 */
	public void optimize() throws IOException {
		// Does nothing when no folder is resolved or no index exists there. The writer opens in
		// append mode, so existing documents are kept.
		if (directory == null) {
			return;
		}
		File dir = new File(directory);
		Directory fsDir = FSDirectory.open(dir);
		if (!IndexReader.indexExists(fsDir)) {
			return;
		}
		IndexWriter writer = new IndexWriter(fsDir, analyzer, false, IndexWriter.MaxFieldLength.UNLIMITED);
		try {
			writer.optimize();
		} finally {
			writer.close();
		}
	}
}
