/*
 * Wraps one log file as a navigable data source, reading it line by line through a pluggable
 * LinearFileReader that is built on the first setFile call and used by every navigation, reference
 * and metadata method. Reads in either direction return results with a position, line number and
 * file length, and positions are captured as FileDataReference objects that goToByRef and
 * getMedianRef later consume. File length and byte size are cached and marked stale by update,
 * which every setFile and updateFile call runs. Metadata is built from sampled byte blocks of the
 * file, and metaDataMatches compares those blocks against the current file, optionally caching
 * what it read.
 */
package zalmerio.eye.data.log.files;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.inputs.io.BlockInfo;
import zalmerio.eye.data.inputs.io.LinearFileDynamicByteReader;
import zalmerio.eye.data.inputs.io.LinearFileReader;
import zalmerio.eye.data.inputs.io.LinearWinEventFileReader;
import zalmerio.eye.data.log.LogDataSource;
import zalmerio.eye.data.log.LogDataSourceHeader;
import zalmerio.eye.data.log.LogDataSourceResult;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.DataReferenceBuilder;
import zalmerio.eye.data.source.meta.DataSourceMetaData;

public class FileDataSource extends LogDataSource {

	private static final long serialVersionUID = -3808410291620909760L;

	public static final Comparator FileDataSourceComparator = new FileDataSourceComparator();

	protected static final String INPUT_KEY_ATT = "inputKey";

	public static final String GZIP_FILE_SUFFIX = ".gz";

	public static final String ZIP_FILE_SUFFIX = ".zip";

	public static final String GZIP = "gzip";
	
	public static final String ZIP = "zip";

	/**
	 * Transient, so it is not serialized; it stays null until setFile or updateFile runs, and most
	 * methods dereference it without a check.
	 */
	protected transient LinearFileReader reader;

	protected String inputClassKey;

	/**
	 * Cached reader length, or -1 before the first lookup; it is only trusted while lengthIsUpdate
	 * is true.
	 */
	protected long length = -1;

	/**
	 * Cached byte size from the reader; -1 means not yet fetched, and update resets it to that.
	 */
	protected long size = -1;

	protected boolean updateLines = true;

	protected boolean forwardReadingOnly = false;

	protected transient LogDataSourceHeader header;

	/**
	 * Passed to the reader as its keep-compare-info flag. It also decides whether checkEquals and
	 * metaDataMatches compare content or only the path or name.
	 */
	protected boolean dynamicFile = true;

	protected boolean lengthIsUpdate = false;

	protected String fileName;

	/**
	 * metadata results cache
	 */
	protected boolean cacheMetadata = false;

	/**
	 * Blocks read from the file during the last metaDataMatches pass, kept in the same order as
	 * the metadata blocks so that index i lines up.
	 */
	protected BlockInfo metadataCache[] = null;

	protected boolean metadataCached = false;

	/**
	 * Value passed to reader.getBlocks as the block size when building metadata for a dynamic
	 * file.
	 */
	protected int metaDataBlockSize = 1000;

	@Override
	protected String getInstanceKey() {
		return "LogFileDataSource";
	}

	@Override
	public String getID() {
		return fileName;
	}

	@Override
	public String getName() {
		return getID();
	}

	@Override
	public void setDataViewMode(int dataViewMode) {
		super.setDataViewMode(dataViewMode);
		if (reader != null)
			reader.setDataViewMode(dataViewMode);
	}

	protected String getDefaultInputClassKey() {
		return "zalmerio.eye.data.inputs.io.LinearFileDynamicByteReader";
	}

	public String getInputClassKey() {
		return inputClassKey == null ? getDefaultInputClassKey() : inputClassKey;
	}

	public LinearFileReader getLinearFileReader() {
		return reader;
	}

	public void setInputClassKey(String inputClassKey) {
		this.inputClassKey = inputClassKey;
	}

	/**
	 * A name ending in "evt", in any case (for example "System.EVT"), gets the Windows event
	 * reader. Other names get a reader created by key under "DATA_INPUT", with
	 * LinearFileDynamicByteReader as the fallback if that returns null. Reader count, view mode
	 * and compare flag are all set before the file is attached.
	 */
	protected LinearFileReader createLinearFileReader(File f) {
		boolean winEvent = f.getName().toLowerCase().endsWith("evt");

		LinearFileReader reader = null;

		if (winEvent) reader = new LinearWinEventFileReader();
		else
			reader = (LinearFileReader) Configuration.getInstance().getClassResourceManager()
			      .createObjectByKey("DATA_INPUT", getInputClassKey());

		if (reader == null) {
			log.error("Can't create linear file reader. Creating Default");
			reader = new LinearFileDynamicByteReader();
		}
		reader.setTotalReaders(totalDataSource);

		reader.setDataViewMode(dataViewMode);

		reader.setKeepCompareInfo(dynamicFile);

		reader.setFile(f);

		return reader;
	}

	public void dispose() {
		if (reader != null) reader.dispose();
	}

	public void finalize() throws Throwable {
		super.finalize();
		dispose();
	}

	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);

		// DOM returns an empty string for a missing attribute, so the length check keeps a missing
		// key from overriding the default.
		String str = elem.getAttribute(INPUT_KEY_ATT);

		if (str != null && str.length() > 0)
			setInputClassKey(str);

	}

	public Element getConfiguration(Document doc) {
		Element result = super.getConfiguration(doc);

		// Only an explicitly set key is written, so a source still on the default key saves no
		// attribute.
		if (inputClassKey != null)
			result.setAttribute(INPUT_KEY_ATT, inputClassKey);

		return result;
	}

	/**
	 * Marks the cached length stale and the size unknown, so that the next getLength, getSize or
	 * read result asks the reader again.
	 */
	public void update() throws Exception {
		lengthIsUpdate = false;
		size = -1;
	}

	protected void updateLength() throws Exception {
		length = reader.length();
		lengthIsUpdate = true;
	}

	/**
	 * Update length if requested position is after full length or length is
	 * invalid
	 */
	private long getLengthForPosition(long pos) throws Exception {
		// Re-queries only when the cache is stale or the position is past it. For example, with a
		// cached length of 1000, a line read at position 1200 (the file grew) triggers
		// updateLength, while position 400 reuses 1000.
		if (!lengthIsUpdate || pos > length)
			updateLength();
		return length;
	}

	public LogDataSourceResult nextLogResult() throws Exception {

		LogDataSourceResult result = null;

		// In data view mode 2 no line number is tracked and -1 is stored instead.
		int lineNumber = getDataViewMode() == 2 ? -1 : getLineNumber();

		// Position and reference are captured before readLine moves the pointer, so they mark the
		// start of the returned line.
		long position = reader.getPointer();

		DataReference ref = createDataReference(lineNumber, position);

		String value = reader.readLine(isForwardReadingOnly());

		// An interruption during CPU throttling is swallowed, and the line already read is still
		// returned.
		if (cpuLimit != null) try {
			cpuLimit.processCPU();
		}
		catch (InterruptedException e) {
		}

		// A null line yields a null result, and callers use this as end of data.
		if (value != null) {
			result = new LogDataSourceResult();
			result.setValue(value);
			result.setDataReference(ref);
			result.setID(getID());
			result.setLineNumber(lineNumber);
			result.setPosition(position);
			result.setLength(getLengthForPosition(position));
			result.setError(reader.isError());
		}

		return result;
	}

	public LogDataSourceResult nextLogResult0() throws Exception {

		LogDataSourceResult result = null;

		int lineNumber = getDataViewMode() == 2 ? -1 : getLineNumber();

		long position = reader.getPointer();

		DataReference ref = createDataReference(lineNumber, position);

		// Same as nextLogResult except that readLine is called with its extra boolean argument set
		// to true.
		String value = reader.readLine(isForwardReadingOnly(), true);

		if (cpuLimit != null) try {
			cpuLimit.processCPU();
		}
		catch (InterruptedException e) {
		}

		if (value != null) {
			result = new LogDataSourceResult();
			result.setValue(value);
			result.setDataReference(ref);
			result.setID(getID());
			result.setLineNumber(lineNumber);
			result.setPosition(position);
			result.setLength(getLengthForPosition(position));
			result.setError(reader.isError());
		}

		return result;
	}

	public LogDataSourceResult prevLogResult() throws Exception {

		LogDataSourceResult result = null;

		// Unlike the forward reads, the position and line number are taken after prevLine, from
		// where the reader now points.
		String value = reader.prevLine();

		if (cpuLimit != null) try {
			cpuLimit.processCPU();
		}
		catch (InterruptedException e) {
		}

		if (value != null) {
			int lineNumber = getDataViewMode() == 2 ? -1 : getLineNumber();

			long position = reader.getPointer();
			result = new LogDataSourceResult();
			result.setValue(value);
			result.setID(getID());
			result.setLineNumber(lineNumber);
			result.setPosition(position);
			result.setLength(getLengthForPosition(position));
			result.setDataReference(createDataReference(lineNumber, position));
			result.setError(reader.isError());
		}

		return result;
	}

	public void goToByRef(DataReference dataRef) throws Exception {
		FileDataReference fileRef = (FileDataReference) dataRef;

		long pos = fileRef.getPointer();

		int line = fileRef.getLineNumber();

		// Without a pointer, a positive line number is used alone and seekToLine gets one less
		// than the stored value. When neither a pointer nor a positive line is present, nothing
		// moves.
		if (pos < 0 && line > 0) {
			reader.seekToLine(line - 1);
		}
		else if (pos >= 0) {

			if (line >= 0) {
				reader.seek(fileRef.getPointer(), fileRef.getLineNumber());
			}
			else {

				// A pointer with no line number is seeked to directly when line tracking is off or
				// the mode is 2. Otherwise only line -1 makes the reader recount lines up to pos;
				// other negative values leave the reader where it is.
				if (!isUpdateLines() || getDataViewMode() == 2) {
					reader.seek(fileRef.getPointer());
				}
				else if (line == -1) {
					reader.readAndUpdateLineNumber(pos);
				}
			}
		}

	}

	public void goEnd() throws Exception {
		reader.seekToEnd();
	}

	public void goStart() throws Exception {
		// -1 tells the reader not to track the line number when updateLines is off.
		reader.seek(0, isUpdateLines() ? 0 : -1);
	}

	public int getLineNumber() {
		return reader.getCurrentLineNumber();
	}

	/**
	 * Reuses an existing reader by swapping its file. A null encoding keeps the reader's current
	 * one, and the closing update() drops the cached length and size of the previous file.
	 */
	public void setFile(File file, String encoding, String type) throws Exception {
		if (reader == null)
			reader = createLinearFileReader(file);
		else
			reader.setFile(file);
		fileName = file == null ? null : file.getName();
		if (encoding != null)
			reader.setEncoding(encoding);
		reader.setUpdateLines(isUpdateLines());
		update();
	}

	public void setFile(File file) throws Exception {
		setFile(file, null, null);
	}

	/**
	 * With no reader yet this falls back to a full setFile, then runs update() again either way.
	 */
	public void updateFile(File file) throws Exception {
		if (reader == null)
			setFile(file);
		else
			reader.updateFile(file);
		update();
	}

	public File getFile() {
		return reader.getFile();
	}

	protected FileDataReference createDataReference(int lineNumber, long pointer) throws Exception {
		FileDataReference ref = new FileDataReference();
		ref.setLineNumber(lineNumber);
		ref.setPointer(pointer);
		return ref;
	}

	protected FileDataReference createDataReference() throws Exception {

		return createDataReference(getDataViewMode() == 2 ? -1 : reader.getCurrentLineNumber(),
		      reader.getPointer());
	}
	
	public DataReference getRef() throws Exception {
		return createDataReference();
	}

	/**
	 * Halves the byte range between two references and snaps the result to a line start. A null
	 * from counts as 0 and a null to counts as the reader length. For example, pointers 100 and
	 * 300 give 200, which getBeginOfLine may move back; if it lands on 100, the original from is
	 * returned so a bisection can detect no progress. Reversed arguments are handled by swapping
	 * the roles.
	 */
	public DataReference getMedianRef(DataReference from, DataReference to) throws Exception {
		FileDataReference fileRefFrom = (FileDataReference) from;
		FileDataReference fileRefTo = (FileDataReference) to;

		long pointerFrom = fileRefFrom == null ? 0 : fileRefFrom.getPointer();

		long pointerTo = fileRefTo == null ? reader.length() : fileRefTo.getPointer();

		if (pointerTo >= pointerFrom) {

			long pointerMiddle = pointerFrom + (pointerTo - pointerFrom) / 2;

			pointerMiddle = reader.getBeginOfLine(pointerMiddle);

			if (pointerMiddle == pointerFrom && from != null) return from;

			// The new reference carries -1 as its line number because the line is not known at an
			// arbitrary byte offset.
			return createDataReference(-1, pointerMiddle);
		}
		else { // from > to
			long pointerMiddle = pointerTo + (pointerFrom - pointerTo) / 2;

			pointerMiddle = reader.getBeginOfLine(pointerMiddle);

			if (pointerMiddle == pointerTo && to != null) return to;

			return createDataReference(-1, pointerMiddle);
		}
	}

	public boolean isChanged() {
		return reader.isChanged();
	}

	public boolean checkEquals(File f) {

		// Dynamic files are compared by the reader's own logic; static ones only by absolute path.
		if (isDynamicFile()) {
			return reader.checkEquals(f);
		}
		else
			return getFile().getAbsolutePath().equals(f.getAbsolutePath());

	}

	public Comparator getDataRefComparator() {
		return FileDataSourceComparator;
	}

	public File[] getDataAsFiles() {
		File f = getFile();
		if (f != null)
			return new File[] { f };
		return new File[] {};
	}

	public DataReferenceBuilder getDataReferenceBuilder() {
		FileDataReferenceBuilder result = new FileDataReferenceBuilder();
		result.setVisible(isUpdateLines());
		result.setUpdateLines(isUpdateLines());
		return result;
	}

	public boolean isUpdateLines() {
		return updateLines;
	}

	public void setUpdateLines(boolean updateLines) {
		this.updateLines = updateLines;
		if (reader != null)
			reader.setUpdateLines(updateLines);
	}

	public JobStatus getJobStatus() {
		return null;
	}

	public void setTotalDataSource(int totalDataSource) {
		super.setTotalDataSource(totalDataSource);
		if (reader != null) {
			reader.setTotalReaders(totalDataSource);
		}
	}

	@Override
	public DataSourceMetaData getMetaData() {
		return getMetaData(-1, -1);
	}

	public FileDataSourceMetaData getFileDataSourceMetaData() {
		return getMetaData(-1, -1);
	}

	@Override
	public DataSourceMetaData getMetaData(DataReference start, DataReference end, long size) {
		// Returns null if either reference is of another type. Null references mean start of file
		// and end of file.
		if (start != null && (!(start instanceof FileDataReference)) || end != null && (!(end instanceof FileDataReference))) return null;

		long startPos = 0;
		if (start != null) startPos = ((FileDataReference) start).getPointer();

		long endPos = -1;
		if (end != null) endPos = ((FileDataReference) end).getPointer();

		FileDataSourceMetaData metaData = getMetaData(startPos, endPos);
		if (metaData != null) {
			if (start != null) metaData.setStartRefKey(start.getKey());
			if (end != null) metaData.setEndRefKey(end.getKey());
			metaData.setSize(size);
		}
		return metaData;
	}

	/**
	 * -1 for start means 0, and -1 for end means the current length; for example, (-1, -1) on a
	 * 5000-byte file gives len 5000. Blocks are sampled only for dynamic files and are null
	 * otherwise.
	 */
	public FileDataSourceMetaData getMetaData(long start, long end) {
		String fileName = reader.getFile().getName();
		BlockInfo blocks[] = null;
		if (isDynamicFile()) blocks = reader.getBlocks(start, end, metaDataBlockSize);
		long len = 0;
		try {
			if (start == -1) start = 0;
			if (end == -1) end = getLength();
			len = end - start;
		}
		catch (Exception e) {
			log.error("cannot retreive file length from " + reader.getFile().getPath(), e);
		}

		long lastMod = reader.getFile().lastModified();
		FileDataSourceMetaData result = new FileDataSourceMetaData(fileName, blocks, len, lastMod);

		result.setFileType(getFileType());

		return result;
	}

	public long getSize() {
		// Fetched once and cached. A failing reader leaves size at -1, so the lookup is retried on
		// the next call.
		if (size == -1) {
			try {
				size = reader.getSize();
			}
			catch (Exception e) {
			}
		}
		return size;
	}

	/**
	 * Detected from the name suffix only: "app.log.gz" gives "gzip", "app.zip" gives "zip", and
	 * anything else gives null.
	 */
	public String getFileType() {
		String fileType = null;
		if (fileName != null) {
			if (fileName.endsWith(GZIP_FILE_SUFFIX))
				fileType = GZIP;
			else if (fileName.endsWith(ZIP_FILE_SUFFIX))
				fileType = ZIP;
		}
		return fileType;
	}

	public boolean metaDataMatches(DataSourceMetaData dsMeta) {
		if (dsMeta != null && dsMeta instanceof FileDataSourceMetaData) {
			// A static file matches on name alone, with no content check.
			if (!isDynamicFile() && getName().equals(dsMeta.getDsName())) return true;

			// When reusing a cache, its block count must equal the metadata's, otherwise the
			// index-aligned comparison below would be invalid.
			if (isCacheMetadata() && metadataCached) {
				if (metadataCache == null
				      || metadataCache.length != ((FileDataSourceMetaData) dsMeta).getBlocks().length) return false;
			}

			FileDataSourceMetaData meta = (FileDataSourceMetaData) dsMeta;
			String metaFileType = meta.getFileType();
			String fileType = getFileType();

			// Metadata with no file type checked against a .gz or .zip file means its bytes came
			// from uncompressed content, so the reader is asked to decompress before comparing.
			boolean decompress = metaFileType == null && fileType != null;

			BlockInfo blocks[] = meta.getBlocks();

			if (blocks == null) return false;

			for (int i = 0; i < blocks.length; i++) {
				BlockInfo bi = blocks[i];
				if (bi == null) return false;

				byte metaDataBytes[] = bi.getBytes();
				long pos = bi.getPoint();

				try {
					// An empty sample and a non-empty file, or the reverse, cannot match. Two
					// empty files fall back to comparing file names.
					if ((metaDataBytes.length == 0 && reader.length() > 0)
					      || (metaDataBytes.length > 0 && reader.length() <= 0)) return false;

					if (metaDataBytes.length == 0 && reader.length() == 0
					      && !meta.getFileName().equals(reader.getFile().getName()))
						return false;

					byte currentBytes[] = null;

					// The cache is read from only when caching is enabled and a previous pass
					// completed. Otherwise bytes are read fresh at the same offset and length and
					// recorded into the cache.
					if (isCacheMetadata() && metadataCached) {
						currentBytes = metadataCache[i].getBytes();
					}
					else {
						if (metadataCache == null || metadataCache.length != blocks.length) {
							metadataCache = new BlockInfo[blocks.length];
						}

						currentBytes = reader.read(pos, metaDataBytes.length, decompress);
						metadataCache[i] = new BlockInfo(pos, currentBytes);
					}
					if (!Arrays.equals(metaDataBytes, currentBytes)) {
						return false;
					}
				}
				catch (Exception e) {
					log.error("Failed to match file data source of " + (reader != null && reader.getFile() != null
					      ? reader.getFile().getPath() : "N/A"), e);
					return false;
				}
			}

			// Set only after every block matched. isCacheMetadata decides whether a later call
			// will use it.
			metadataCached = true;
			return true;
		}
		return false;
	}

	public long getLength() {
		// Any failure is logged and the previous value is returned, which may be -1.
		if (!lengthIsUpdate) {
			try {
				updateLength();
			}
			catch (Exception e) {
				log.error("Failed to update length ", e);
			}
		}
		return length;
	}

	public boolean isForwardReadingOnly() {
		return forwardReadingOnly;
	}

	public void setForwardReadingOnly(boolean forwardReadingOnly) {
		this.forwardReadingOnly = forwardReadingOnly;
	}

	public LogDataSourceHeader getHeader() {
		return header;
	}

	public void setHeader(LogDataSourceHeader header) {
		this.header = header;
	}

	public boolean isDynamicFile() {
		return dynamicFile;
	}

	public void setDynamicFile(boolean dynamicFile) {
		this.dynamicFile = dynamicFile;
		if (reader != null)
			reader.setKeepCompareInfo(dynamicFile);
	}

	public boolean isCacheMetadata() {
		return cacheMetadata;
	}

	/**
	 * Turning caching off also drops any cached blocks, so re-enabling it later starts from a
	 * fresh read.
	 */
	public void setCacheMetadata(boolean cacheMetadata) {
		this.cacheMetadata = cacheMetadata;
		if (!cacheMetadata)
			clearMetadataCache();
	}

	public void clearMetadataCache() {
		metadataCache = null;
		metadataCached = false;
	}

	/**
	 * Delegates to the reader once one exists; before that, the superclass answer is used.
	 */
	public boolean dsChanged() {
		if (reader != null) return reader.isFileChanged();
		return super.dsChanged();
	}
}
