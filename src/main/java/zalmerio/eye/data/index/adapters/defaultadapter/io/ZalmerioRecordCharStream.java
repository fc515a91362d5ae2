package zalmerio.eye.data.index.adapters.defaultadapter.io;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Logger;
import org.apache.lucene.queryParser.CharStream;

import zalmerio.config.Configuration;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.index.adapters.defaultadapter.DefaultIndexingHelper;
import zalmerio.eye.data.inputs.io.LinearFileDynamicByteReader;
import zalmerio.eye.data.inputs.io.LinearFileReader;
import zalmerio.eye.data.inputs.io.LinearWinEventFileReader;
import zalmerio.eye.data.linear.LinearRecordBuilder;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.data.log.MultiLogRecord;
import zalmerio.eye.data.log.files.FileDataReference;
import zalmerio.eye.data.log.files.FileDataSource;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.util.DateUtil;

/**
 * Provides a stream of records in Lucene document format
 * (every record ends with "xplgrecend" and is split by white space to fields,
 * every field begins with DefaultIndexingHelper.XPLG_COL_START).
 */
public class ZalmerioRecordCharStream extends RecordCharStream implements CharStream {

    protected FileDataSource ds = null;

    protected LinearFileReader reader = null;

    protected int tokenStart = 0;

    protected int readerBufferLength = ZalmerioSimpleCharStream.READER_BUFFER_LENGTH;

    protected long fileLength;

    protected int readingBlock = ZalmerioSimpleCharStream.MAX_BLOCK_LENGTH;

    protected int readingBlockTimespan = ZalmerioSimpleCharStream.MAX_BLOCK_TIMESPAN;


    protected LinearRecordBuilder builder = null;

    protected boolean isError = false;

    protected StringBuilder buffer;

    protected int bufferInitialSize = readingBlock;

    protected int bufferLength;

    protected int counter;

    protected int pointer;

    protected long lastPointer;

    protected String startRefKey;

    protected long startReaderPosition;

    protected long endReaderPosition;

    protected long dataSourceWindowlength;

    protected long startTime = -1;
  
    protected LogRecord lastLogRecord = null;
    
    protected LogRecord lastDateLogRecord = null;
  
    protected FileDataReference lastFileDataRef = null;

    protected long lastRecordTime = -1;

    private int lastSubRecordIndex = 0;


    protected RecordMask mask;

    protected int NUMBER_RECORDS_TO_SEARCH_FOR_DATE = 1000;

    protected Logger log = Logger.getLogger(this.getClass());

    public ZalmerioRecordCharStream() {
    }

    public ZalmerioRecordCharStream(LinearRecordBuilder builder, FileDataSource ds, RecordMask mask, boolean writeNullValues) throws Exception {
        init(builder, ds, mask, writeNullValues);
    }

    public void init(LinearRecordBuilder builder, FileDataSource ds, RecordMask mask, boolean writeNullValues) throws Exception {
        this.setLinearRecordBuilder(builder);
        this.ds = ds;
        this.mask = mask;
        this.writeNullValues = writeNullValues;
        buffer = null;
        reader = ds.getLinearFileReader();
        reader.setForwardReading(true);
        if (reader instanceof LinearFileDynamicByteReader) {
            LinearFileDynamicByteReader byteReader = (LinearFileDynamicByteReader) reader;
            if (byteReader.getReadingBlock() < readerBufferLength) {
                readerBufferLength = byteReader.getReadingBlock();
            }
            byteReader.setReadingBlock(readerBufferLength);
        }
        else if (reader instanceof LinearWinEventFileReader) {
            readingBlock = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("ZalmerioWinEventCharStream.maxBlockLength", 100);
        }
        fileLength = reader.length();
        updateStartRefKey();
        updateStartTime();
    }

    protected void updateStartTime() {
        if (mask != null && mask.getDateColumnIndex() >= 0) {
            try {
                LogRecord record = null;
                if (useLastRecord && lastLogRecord != null) {
                    record = lastLogRecord;
                }
                DataReference dataRef = builder.getCurrentReference();
                for (int i=0; i<NUMBER_RECORDS_TO_SEARCH_FOR_DATE; i++) {
                    record = record != null ? record : (LogRecord) builder.buildNextRecord();
                    if (record == null) {
                        break;
                    }
                    if (record.isSpecialType(2) || mask.getDateColumnIndex() == -1) {
                        record = null;
                        continue;
                    }
                    Object obj = record.getFieldAt(mask.getDateColumnIndex());
                    if (obj instanceof Date) {
                        Date date = (Date) obj;
                        if (date != null) {
                            startTime = date.getTime();
                            break;
                        }
                    }
                    record = null;
                }
                
                // restore ref pointer
                if (dataRef != null) {
                    builder.reset();
                    builder.getLinearDataSource().goToByRef(dataRef);
                }
            }
            catch (Exception e) {
                log.error("Failed to update document time, current ref maybe corrupted", e);
            }
        }
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        if (lastLogRecord != null && lastRecordTime != -1 && lastRecordTime >= startTime) {
            return lastRecordTime;
        }
        else if (lastDateLogRecord != null && !lastDateLogRecord.isSpecialType(2) && mask.getDateColumnIndex() != -1) {
            Object obj = lastDateLogRecord.getFieldAt(mask.getDateColumnIndex());
            if (obj instanceof Date) {
                Date date = (Date) obj;
                if (date != null) {
                    return date.getTime();
                }
            }
            return -1;
        }
        else {
            return -1;    
        }
    }

    protected void setLinearRecordBuilder(LinearRecordBuilder builder) {
        this.builder = builder;
    }

    @Override
    public void backup(int amount) {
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
        if (buffer == null || bufferLength <= 0) {
            updateBuffer();
        }
        else if (pointer >= bufferLength) {
            return ((char) -1);
        }
        char ch = buffer != null && bufferLength > 0 ? buffer.charAt(pointer) : '\u0000'; 
        if (ch == '\u0000') {
            if (pointer < bufferLength) {
                pointer++;
            }
            throw new IOException("read past end of block content");
        }
        pointer++;
        return ch;
    }

    protected LogRecord getNextBuilder() {
        return (LogRecord) builder.buildNextRecord();
    }

    protected void updateBuffer() throws IOException {
        Calendar cal = Calendar.getInstance();
        if (bufferLength != 0 && (pointer - lastPointer) >= bufferLength) {
            throw new IOException("read past buffer length");
        }
        try {
            if (lastLogRecord != null) {
                useLastRecord = true;
            }
            buffer = new StringBuilder((int) (bufferInitialSize * 1.2));
            pointer = 0;
            lastPointer = 0;
            tokenStart = 0;
            updateStartRefKey();
            updateStartTime();
            startReaderPosition = getReaderPointer();
            dataSourceWindowlength = 0;
            recordNumber = 0;
            while ((getReaderPointer() - startReaderPosition) < readingBlock) {                      
                LogRecord record = null;
                int firstSubRecord = 0;
                if (useLastRecord && lastLogRecord != null) {
                    record = lastLogRecord;
                    firstSubRecord = lastSubRecordIndex;
                    clearLastLogRecord();
                }
                else {
                   record = getNextBuilder();
                }
                if (record == null) {
                    break;
                }
                if (isIgnoreUnparsedRecords() && record.isSpecialType(2)) {
                    continue;
                }
                boolean isMulti = record.getType() != null && record.getType().equals("MultiLogRecord");
                boolean needToBreak = false;
                if (isMulti) {
                    Record[] recs = ((MultiLogRecord) record).getRecords();
                    for (int i=firstSubRecord; i<recs.length; i++) {
                        needToBreak = updateFromRecord(((LogRecord) recs[i]), cal);
                        if (needToBreak) {
                            lastSubRecordIndex = i;
                            break;
                        }
                    }
                }
                else {
                    needToBreak = updateFromRecord(record, cal);
                }
                if (needToBreak) {
                    lastLogRecord = record;
                    lastFileDataRef = ((FileDataReference) record.getDataReference());
                    break;
                }
            }
            dataSourceWindowlength = getReaderPointer() - startReaderPosition;
            endReaderPosition = getReaderPointer();
            bufferLength = buffer.length();
            int newBufferInitialSize = ((bufferInitialSize * counter + bufferLength)/(counter+1));
            if (newBufferInitialSize > 0 && newBufferInitialSize < readingBlock*1.2) {
                bufferInitialSize = newBufferInitialSize;
            }
            else {
                bufferInitialSize = readingBlock;
                counter = 0;
            }
            counter++;
            if (dataSourceWindowlength == 0 && startReaderPosition < fileLength) {
                isError = true;
            }
        }
        catch (Exception e) {
            isError = true;
            log.error("Failed to update buffer", e);
            throw new IOException("read past end of block content");
        }
        useLastRecord = false;
    }

    protected boolean updateFromRecord(LogRecord record, Calendar cal) {
        long startTimeByStep = -1;
        if (!record.isSpecialType(2)) { 
            lastDateLogRecord = record;
        }
        if (readingBlockTimespan > 0 && !record.isSpecialType(2) && mask.getDateColumnIndex() != -1) {
            Object obj = record.getFieldAt(mask.getDateColumnIndex());
            if (obj instanceof Date) {
                Date date = (Date) obj;
                long time = date.getTime();
                if (date != null) {
                    if (lastStartTimeByStep != -1 && (time - startTimeByStep) < readingBlockTimespan) {
                        startTimeByStep = lastStartTimeByStep;
                    }
                    else {
                        startTimeByStep = DateUtil.getStartTimeByStep(date.getTime(), readingBlockTimespan, cal);
                        if (startTimeByStep != -1 && startTimeByStep != lastStartTimeByStep) {
                            boolean needToBreak = lastStartTimeByStep != -1;
                            lastStartTimeByStep = startTimeByStep;
                            if (needToBreak) {
                                return true;
                            }
                        }
                    }
                    lastRecordTime = date.getTime();
                }
            }
        }
        Object[] fields = record.getAllFields();

        StringBuilder sb = new StringBuilder(4096);
        Object o = null;
        String token = null;
        String v = null;     
        for (int i=0; i<fields.length; i++) {
            if (sb.length() > 0) {
                sb.append(" ");
            }
            sb.append(DefaultIndexingHelper.XPLG_COL_START);
            o = fields[i];
            if (o == null) {
                continue;
            }
            else {
                MaskColumn columnMask = mask.getMaskColumn(i);
                if (mask != null && columnMask != null) {
                    if (!record.isSpecialType(2)) {
                        if (!columnMask.isUseIndex() || (searchConfig.isIgnoreDates() && "date".equals(columnMask.getType()))) {
                            continue;
                        }
                        o = columnMask.format(o);
                        v = o.toString();
                    }
                    else {
                        v = o.toString();
                    }
                    if (v == null || v.trim().length() == 0) {
                        if (writeNullValues) {
                            v = "xplgnull";
                        }
                        else {
                            continue;
                        }
                    }
                    sb.append(" ");//column delimeter
                    token = v;
                    sb.append(token);
                }
                else if (o instanceof String) {
                    v = ((String) o);
                    if (v == null || v.trim().length() == 0) {
                        if (writeNullValues) {
                            v = "xplgnull";
                        }
                        else {
                            continue;
                        }
                    }
                    sb.append(" ");//column delimeter
                    token = v;
                    sb.append(token);
                }
            }
        }
        if (sb.length() > 0) {
            sb.append(" ");//column delimeter
        }

        sb.append("xplgrecend");
        if (buffer.length() > 0) {
            buffer.append(" ");//column delimeter
        }
        buffer.append(sb.toString());
        recordNumber++;        
        return false;
    }



    protected String getColumnPositionsAsString(int[] colPositions) {
        StringBuilder sb = new StringBuilder();
        int pos;
        for (int i=0; i<colPositions.length; i++) {
            pos = colPositions[i];
            if (sb.length() > 0) {
                sb.append("p");
            }
            sb.append(String.valueOf(pos));
        }
        return sb.toString();
    }

    protected void clearLastLogRecord() {
        lastLogRecord = null;
        lastFileDataRef = null;
        lastRecordTime = -1;
        lastSubRecordIndex = 0;
    }

    public void updateStartRefKey() {
        try {
            if (useLastRecord && lastLogRecord != null && lastFileDataRef != null) {
                startRefKey = lastFileDataRef.getKey();
            }
            else {
                startRefKey = builder.getCurrentReference().getKey();
            }
        }
        catch (Exception e) {
            log.error("Failed to update start ref key", e);
        }
    }

    public String getRefKey() {
        try {
            if (lastLogRecord != null && lastFileDataRef != null) {
                return lastFileDataRef.getKey();
            }
            else {
                return builder.getCurrentReference().getKey();
            }
        }
        catch (Exception e) {
            log.error("Failed to update start ref key", e);
        }
        return null;
    }

    public String getStartRefKey() {
        return startRefKey;
    }

    public long getDataSourceLength() {
        return dataSourceWindowlength;
    }

    public File getFile() {
        return reader.getFile();
    }

    public long getPosition() {
        return pointer == 0 ? startReaderPosition : endReaderPosition;
    }

    public void resetEob() {
        lastPointer = pointer;
        lastStartTimeByStep = -1;
    }

    public void update() {
        try {
            updateBuffer();
        }
        catch (IOException e) {
            log.error("Failed to update", e);
        }
    }

    public boolean isEof() {
        try {
            return reader.length() < fileLength || getReaderPointer(true) >= fileLength;
        }
        catch (Exception e) {
        }
        return true;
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
            FileDataReference ref = null;
            if ((ignoreUseLastRecord || useLastRecord) && lastLogRecord != null && lastFileDataRef != null) {
                ref = lastFileDataRef;
            }
            else {
                ref = (FileDataReference) ds.getRef();
            }
            if (ref != null) {
                return ref.getPointer();
            }
            else { 
                return reader.getPointer();
            }
        }
        catch (Exception e) {
            log.error("Failed to get reader pointer", e);
        }         
        return pointer;
    }

    @Override
    public int getNumberOfColumns() {
        return mask.getCulomnsNumber();
    }
}
