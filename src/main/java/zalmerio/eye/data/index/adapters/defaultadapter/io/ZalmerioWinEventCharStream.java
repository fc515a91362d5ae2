/*
 * Turns Windows event log records into a flat text buffer that a Lucene query-parser character
 * stream reads, one block at a time. updateBuffer pulls records from the builder, writes each
 * field after a column marker and closes each record with xplgrecend, while readChar serves that
 * text and triggers refills. A block ends after readingBlock event IDs, at the data end, or when a
 * record enters a new time step; that record is then held in lastLogRecord and replayed first in
 * the next block. Positions are event IDs from WinEventDataReference, and start and end times come
 * from the mask's date column.
 */
package zalmerio.eye.data.index.adapters.defaultadapter.io;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.apache.log4j.Logger;
import org.apache.lucene.queryParser.CharStream;

import zalmerio.config.Configuration;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.index.SearchEngineConfiguration;
import zalmerio.eye.data.index.SearchEngineManager;
import zalmerio.eye.data.index.adapters.defaultadapter.DefaultIndexingHelper;
import zalmerio.eye.data.linear.LinearRecordBuilder;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.data.log.winevent.WinEventDataReference;
import zalmerio.eye.data.log.winevent.WinEventDataSource;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.util.DateUtil;

public class ZalmerioWinEventCharStream extends RecordCharStream implements
		CharStream {

	public static final int READING_BLOCK_EXTENSION = Configuration
			.getInstance().getPropertiesManager().getPropertyAsInt(
					"ZalmerioWinEventCharStream.extendedReadBlock", 50);

	/**
	 * Default for readingBlock: how many event IDs one block may span.
	 */
	public static final int MAX_BLOCK_LENGTH = Configuration.getInstance()
			.getPropertiesManager().getPropertyAsInt(
					"ZalmerioWinEventCharStream.maxBlockLength", 100);

	public static final int READER_BUFFER_LENGTH = Configuration.getInstance()
			.getPropertiesManager().getPropertyAsInt(
					"ZalmerioWinEventCharStream.readerBufferLength", 500000);

	protected WinEventDataSource ds = null;

	/**
	 * Buffer offset where the current token began, reported as its begin column.
	 */
	protected int tokenStart = 0;

	protected int readerBufferLength = READER_BUFFER_LENGTH;

	/**
	 * One past the last event ID, measured in init; -1 when the end position is unknown.
	 */
	protected long fileLength;

	protected int readingBlock = MAX_BLOCK_LENGTH;

	/**
	 * Width of a time step used to split blocks; zero or less turns time splitting off.
	 */
	protected int readingBlockTimespan = ZalmerioSimpleCharStream.MAX_BLOCK_TIMESPAN;

	protected LinearRecordBuilder builder = null;

	protected boolean isError = false;

	protected StringBuffer buffer;

	/**
	 * bufferLength is the buffer size after the last fill, pointer the next offset to read.
	 */
	protected int bufferLength, pointer;

	/**
	 * Value of pointer at the last resetEob; updateBuffer refuses to refill once a whole buffer
	 * has been read past it.
	 */
	protected long lastPointer;

	protected String startRefKey;

	/**
	 * Event IDs at the start and end of the current block, reported by getPosition.
	 */
	protected long startReaderPosition, endReaderPosition;

	protected long dataSourceWindowlength;

	/**
	 * Epoch millis of the first dated record from the block start, or -1.
	 */
	protected long startTime = -1;

	/**
	 * Record that crossed into a new time step and ended the last block; the next updateBuffer
	 * replays it first.
	 */
	protected LogRecord lastLogRecord = null;

	protected LogRecord lastDateLogRecord = null;

	protected WinEventDataReference lastFileDataRef = null;

	/**
	 * Date in millis of the last record written to the buffer; -1 when none.
	 */
	protected long lastRecordTime = -1;

	protected RecordMask mask;

	protected SearchEngineConfiguration searchConfig = SearchEngineManager
			.getInstance().getConfiguration();

	protected int NUMBER_RECORDS_TO_SEARCH_FOR_DATE = 100;

	protected File file;

	protected Logger log = Logger.getLogger(this.getClass());

	public ZalmerioWinEventCharStream() {
	}

	public ZalmerioWinEventCharStream(final LinearRecordBuilder builder,
			final WinEventDataSource ds, final RecordMask mask,
			boolean writeNullValues) throws Exception {
		init(builder, ds, mask, writeNullValues);
	}

	public void init(final LinearRecordBuilder builder,
			final WinEventDataSource ds, final RecordMask mask,
			boolean writeNullValues) throws Exception {

		setLinearRecordBuilder(builder);
		this.ds = ds;
		this.mask = mask;
		this.writeNullValues = writeNullValues;

		buffer = null;

		file = new File(ds.getLogName());
		// The current reference is saved so the reader can return to it after the jump to the end
		// measures the length.
		DataReference ref = builder.getCurrentReference();
		updateStartRefKey();
		ds.goEnd();
		fileLength = getReaderPointer();
		// The last event ID plus one becomes the exclusive end, e.g. 499 becomes 500; -1 is kept
		// as unknown.
		fileLength = (fileLength == -1) ? -1 : fileLength + 1;

		ds.goToByRef(ref);
		updateStartTime();
	}

	protected void updateStartTime() {

		// Without a date column there is no start time to find, so startTime keeps its value.
		if (mask == null || mask.getDateColumnIndex() < 0)
			return;
		try {

			LogRecord record = null;
			// A held record is tried first so the start time matches the record that will open the
			// block.
			if (useLastRecord && lastLogRecord != null) {
				record = lastLogRecord;
			}
			DataReference dataRef = builder.getCurrentReference();
			// Looks at up to NUMBER_RECORDS_TO_SEARCH_FOR_DATE records, skipping special ones and
			// ones whose date field is not a Date.
			for (int i = 0; i < NUMBER_RECORDS_TO_SEARCH_FOR_DATE; i++) {
				record = (record != null) ? record : (LogRecord) builder
						.buildNextRecord();
				if (record == null)
					break;
				if (record.isSpecialType(2)
						|| mask.getDateColumnIndex() == -1) {
					record = null;
					continue;
				}
				Object obj = record.getFieldAt(mask.getDateColumnIndex());
				if (obj instanceof java.util.Date) {
					Date date = (Date) obj;
					if (date != null) {
						startTime = date.getTime();
						break;
					}
				}
				record = null;
			}
			// Reading ahead moved the builder; resetting it and seeking back to the saved
			// reference leaves the next read where it was.
			if (dataRef != null) {
				builder.reset();
				builder.getLinearDataSource().goToByRef(dataRef);
			}

		} catch (Exception e) {
			log.error(
					"Failed to update document time, current ref maybe corrupted",
					e);
		}
	}

	public long getStartTime() {
		return startTime;
	}

	public long getEndTime() {

		// The time of the last kept record wins only if it is not before the start. Otherwise the date
		// of the last dated record is used, else -1.
		if (lastLogRecord != null && lastRecordTime != -1
				&& lastRecordTime >= startTime)
			return lastRecordTime;
		if (lastDateLogRecord == null
				|| lastDateLogRecord.isSpecialType(2)
				|| mask.getDateColumnIndex() == -1)
			return -1;
		Object obj = lastDateLogRecord.getFieldAt(mask.getDateColumnIndex());
		if (obj instanceof java.util.Date) {
			Date date = (Date) obj;
			if (date != null) {
				return date.getTime();
			}
		}

		return -1;
	}

	protected void setLinearRecordBuilder(LinearRecordBuilder builder) {
		this.builder = builder;
	}

	@Override
	public void backup(int amount) {
		// Only moves the offset within the current buffer, so it cannot step back into an earlier
		// fill.
		pointer -= amount;
	}

	@Override
	public char BeginToken() throws IOException {

		tokenStart = pointer;
		return readChar();
	}

	@Override
	public void Done() {
	}

	@Override
	public int getBeginColumn() {
		return tokenStart;
	}

	@Override
	public int getBeginLine() {
		// The whole buffer is one line, so columns are plain buffer offsets.
		return 1;
	}

	@Override
	public int getColumn() {
		return pointer;
	}

	@Override
	public int getEndColumn() {
		return pointer;
	}

	@Override
	public int getEndLine() {
		return 1;
	}

	@Override
	public String GetImage() {
		// Text from the token start to the current offset; both must lie within the same buffer
		// fill.
		return buffer.substring(tokenStart, pointer);
	}

	@Override
	public int getLine() {
		return 1;
	}

	@Override
	public char[] GetSuffix(int len) {
		return buffer.substring(pointer - len, pointer).toCharArray();
	}

	@Override
	public char readChar() throws IOException {

		// Refills when nothing is loaded or the buffer is used up; a successful updateBuffer
		// resets pointer to 0.
		if (buffer == null || bufferLength <= 0 || pointer >= bufferLength) {
			updateBuffer();
		}
		char b = (buffer != null && bufferLength > 0) ? buffer.charAt(pointer)
				: '\0';

		// An empty block yields '\0', and the IOException tells the parser that input has ended
		// for this block.
		if (b == '\0') {
			if (pointer < bufferLength)
				pointer++;
			throw new IOException("read past end of block content");
		}
		pointer++;

		return b;
	}

	protected LogRecord getNextBuilder() {
		return (LogRecord) builder.buildNextRecord();
	}

	protected void updateBuffer() throws IOException {

		// Once a whole buffer has been read since the last resetEob, the stream reports the end
		// instead of loading more, so each parse sees one block; resetEob moves lastPointer up to
		// allow the next fill.
		if (bufferLength != 0) {
			if (pointer - lastPointer >= bufferLength) {
				throw new IOException("read past buffer length");
			}
		}
		try {

			// A record held from the last block makes the start key, start time and positions
			// below refer to it.
			if (lastLogRecord != null)
				useLastRecord = true;

			buffer = new StringBuffer();
			pointer = 0;
			lastPointer = 0;
			tokenStart = 0;
			updateStartRefKey();
			updateStartTime();
			startReaderPosition = getReaderPointer();
			dataSourceWindowlength = 0l;
			long startTimeByStep = -1;
			recordNumber = 0;
			// Reads while fewer than readingBlock event IDs have passed and the end is not
			// reached; e.g. start 1000 and readingBlock 100 keep reading while the position is
			// below 1100.
			while (getReaderPointer() - startReaderPosition < readingBlock
					&& getReaderPointer() < fileLength) {

				LogRecord record = null;
				if (useLastRecord && lastLogRecord != null) {
					record = lastLogRecord;
					clearLastLogRecord();
				} else {
					record = getNextBuilder();
				}
				if (record == null)
					break;
				if (isIgnoreUnparsedRecords()
						&& record.isSpecialType(2))
					continue;
				// Tracks the last non-special record for getEndTime.
				if (!record.isSpecialType(2))
					lastDateLogRecord = record;
				// The first dated record after resetEob only sets lastStartTimeByStep; a later
				// record in a higher step is held back and ends the block.
				if (readingBlockTimespan > 0
						&& !record.isSpecialType(2)
						&& mask != null
						&& mask.getDateColumnIndex() != -1) {
					Object obj = record
							.getFieldAt(mask.getDateColumnIndex());
					if (obj instanceof java.util.Date) {
						Date date = (Date) obj;
						if (date != null) {
							startTimeByStep = DateUtil.getStartTimeByStep(date
									.getTime(), readingBlockTimespan);
							if (startTimeByStep != -1
									&& startTimeByStep > lastStartTimeByStep) {
								boolean needToBreak = lastStartTimeByStep != -1;
								lastStartTimeByStep = startTimeByStep;
								if (needToBreak) {
									lastLogRecord = record;
									lastFileDataRef = (WinEventDataReference) record
											.getDataReference();
									break;
								}
							}
							lastRecordTime = date.getTime();
						}
					}
				}

				Object[] fields = record.getAllFields();
				StringBuffer sb = new StringBuffer();
				String token = null;
				String v = null;
				// Each field adds a separator, the column marker and, if it has a value, a space
				// and the value; e.g. fields "a", null, "b" without a mask give marker a marker
				// marker b, then xplgrecend.
				for (int i = 0; i < fields.length; i++) {
					if (sb.length() > 0)
						sb.append(" ");
					sb.append(DefaultIndexingHelper.XPLG_COL_START);

					Object o = fields[i];
					if (o == null)
						continue;

					// Masked columns are dropped when not indexed, or when they are dates and the
					// search configuration ignores dates; the rest are formatted by their mask
					// column.
					if (mask != null && mask.getMaskColumn(i) != null) {
						if (!record.isSpecialType(2)) {
							if (!mask.getMaskColumn(i).isUseIndex()
									|| (searchConfig.isIgnoreDates() && "date"
											.equals(mask.getMaskColumn(i)
													.getType())))
								continue;
							o = mask.getMaskColumn(i).format(o);
							v = o.toString();
						} else {
							// special records are not formatted
							v = o.toString();
						}

						// Blank values become XPLGNULL only when writeNullValues is set.
						if (v == null || v.trim().length() == 0) {
							if (!writeNullValues)
								continue;
							else
								v = "XPLGNULL";
						}
						sb.append(" ");
						token = v;
						sb.append(token);
					} else if (o instanceof String) {
						v = (String) o;
						if (v == null || v.trim().length() == 0) {
							if (!writeNullValues)
								continue;
							else
								v = "XPLGNULL";
						}
						sb.append(" ");
						token = v;
						sb.append(token);
					}
				}
				if (sb.length() > 0)
					sb.append(" ");
				sb.append("xplgrecend");

				if (buffer.length() > 0)
					buffer.append(" ");
				buffer.append(sb.toString());

				recordNumber++;
			}
			dataSourceWindowlength = getReaderPointer() - startReaderPosition;
			endReaderPosition = getReaderPointer();

			bufferLength = buffer.length();
			// A block that advanced no event IDs while data remains is flagged as an error.
			if (dataSourceWindowlength == 0 && startReaderPosition < fileLength)
				isError = true;
		} catch (Exception e) {
			isError = true;
			log.error("Failed to update buffer", e);
			throw new IOException("read past end of block content");
		}
		useLastRecord = false;
	}

	protected void clearLastLogRecord() {
		lastLogRecord = null;
		lastFileDataRef = null;
		lastRecordTime = -1;
	}

	/**
	 * Start key of the block: the held record's key while it is being replayed, otherwise the
	 * builder's current reference.
	 */
	public void updateStartRefKey() {

		try {

			if (useLastRecord && lastLogRecord != null
					&& lastFileDataRef != null)
				startRefKey = lastFileDataRef.getKey();
			else
				startRefKey = builder.getCurrentReference().getKey();
		} catch (Exception e) {
			log.error("Failed to update start ref key", e);
		}
	}

	public String getRefKey() {
		try {
			// Unlike updateStartRefKey, prefers the held record whether or not it is being
			// replayed, and returns null on failure.
			if (lastLogRecord != null && lastFileDataRef != null)
				return lastFileDataRef.getKey();
			else
				return builder.getCurrentReference().getKey();
		} catch (Exception e) {
			log.error("Failed to update start ref key", e);
			return null;
		}
	}

	public String getStartRefKey() {
		return startRefKey;
	}

	public long getDataSourceLength() {
		return dataSourceWindowlength;
	}

	public File getFile() {

		return file;
	}

	public long getPosition() {
		// Before any character is read the block start is reported, after that the block end.
		return (pointer == 0) ? startReaderPosition : endReaderPosition;
	}

	public void resetEob() {
		// Makes the current offset the new base for the refill check and restarts time-step
		// tracking, so the next fill may begin a new block.
		lastPointer = pointer;
		lastStartTimeByStep = -1;
	}

	public void update() {
		try {
			updateBuffer();
		} catch (IOException e) {
			log.error("Failed to update", e);
		}
	}

	public boolean isEof() {

		try {
			// With ignoreUseLastRecord set, a held record's event ID counts as the position, so
			// pending data is not treated as the end; any failure counts as the end.
			boolean result = fileLength == 1
					|| ((getReaderPointer(true) + 1) >= fileLength);
			return result;
		} catch (Exception e) {
			return true;
		}
	}

	public boolean isError() {
		return isError;
	}

	protected long getReaderPointer() {
		return getReaderPointer(false);
	}

	protected long getReaderPointer(boolean ignoreUseLastRecord) {

		long pointer = -1;
		try {
			WinEventDataReference ref = null;
			// && binds first: the data source's reference is used unless a held record and its
			// reference exist and either replay is on or ignoreUseLastRecord is set.
			if (!ignoreUseLastRecord && !useLastRecord
					|| lastLogRecord == null || lastFileDataRef == null)
				ref = (WinEventDataReference) ds.getRef();
			else
				ref = lastFileDataRef;
			if (ref != null)
				return ref.getEventID();
			else
				return -1;
		} catch (Exception e) {
			log.error("Failed to get reader pointer", e);
			return pointer;
		}
	}

	public int getNumberOfColumns() {
		return mask.getCulomnsNumber();
	}
}
