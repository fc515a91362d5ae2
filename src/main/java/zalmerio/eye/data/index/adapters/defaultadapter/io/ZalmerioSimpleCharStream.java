/*
 * Feeds Lucene's query-parser tokenizer straight from a file's bytes, casting each byte read
 * through a LinearFileDynamicByteReader to a char, so token columns are absolute file offsets and
 * every line number is 1. Reading is cut into blocks. readChar throws an IOException once the
 * reader has moved readerBufferLength bytes past lastPointer or has reached fileLength. BeginToken
 * refuses to start a token once MAX_BLOCK_LENGTH bytes of the block are used. resetEob has to be
 * called between blocks to move lastPointer to the current offset and let the next block's first
 * token start.
 */
package zalmerio.eye.data.index.adapters.defaultadapter.io;

import java.io.File;
import java.io.IOException;

import org.apache.lucene.queryParser.CharStream;

import zalmerio.config.Configuration;
import zalmerio.eye.data.index.adapters.defaultadapter.ZalmerioCharStream;
import zalmerio.eye.data.inputs.io.LinearFileDynamicByteReader;
import zalmerio.eye.data.log.files.FileDataReference;
import zalmerio.eye.data.log.files.FileDataSource;

/**
 * The class converts file from FileDataSource to
 * document lines. 
 */
public class ZalmerioSimpleCharStream implements CharStream, ZalmerioCharStream {

    /**
     * Added to MAX_BLOCK_LENGTH in readingBlock and subtracted again in BeginToken, so
     * BeginToken's cut-off stays at the base length, while getExtBufferLength adds it to
     * readerBufferLength.
     */
    public static final int READING_BLOCK_EXTENSION = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("zalmerioSimpleCharStream.extendedReadBlock", 50);

    public static final int MAX_BLOCK_LENGTH = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("zalmerioSimpleCharStream.maxBlockLength", 500000);
    
    public static final int MAX_BLOCK_TIMESPAN = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("zalmerioSimpleCharStream.maxBlockTimespan", 300000);

    public static final int READER_BUFFER_LENGTH = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("zalmerioSimpleCharStream.readerBufferLength", 500000);

    FileDataSource ds = null;

    LinearFileDynamicByteReader reader = null;

    private int tokenStart = 0;

    private int readerBufferLength = READER_BUFFER_LENGTH;

    private boolean beginningOfBlock;

    private long fileLength;

    private long lastPointer;

    private int readingBlockExt = READING_BLOCK_EXTENSION;

    private int readingBlock = MAX_BLOCK_LENGTH + readingBlockExt;

    public ZalmerioSimpleCharStream() {
    }

    public ZalmerioSimpleCharStream(FileDataSource ds) throws Exception {
        init(ds);
    }

    public void init(FileDataSource ds) throws Exception {
        this.ds = ds;
        reader = (LinearFileDynamicByteReader) ds.getLinearFileReader();
        reader.setForwardReading(true);
        // readerBufferLength is capped at the reader's current reading block and then written back
        // to the reader, so the block limit used in readChar never exceeds it; e.g. a reader block
        // of 65536 with the default 500000 leaves both at 65536.
        if (reader.getReadingBlock() < readerBufferLength) {
            readerBufferLength = reader.getReadingBlock();
        }
        reader.setReadingBlock(readerBufferLength);
        fileLength = reader.length();
        // lastPointer marks where the current block began; every block-length check measures from
        // it.
        lastPointer = getReaderPointer();
    }

    @Override
    public final char readChar() throws IOException {
        // Reading stops when the bytes since lastPointer reach readerBufferLength or the pointer
        // equals fileLength. On a stop, lastPointer moves to the current offset so the next block
        // counts from there. With a limit of 500000 and lastPointer 1000000, the byte at 1499999
        // is read and the call at 1500000 throws.
        if ((getReaderPointer() - lastPointer) < readerBufferLength && getReaderPointer() != fileLength) {
            try {
                return (char) reader.readByte0();
            }
            catch (IOException e) {
                throw e;
            }
        }
        else {
            lastPointer = getReaderPointer();
            throw new IOException();
        }
    }

    @Override
    public final char BeginToken() throws IOException {
        tokenStart = (int) getReaderPointer();
        // Offset 0 is never refused. beginningOfBlock, set by resetEob, lets a block's first token
        // start even past the limit, and it is cleared by that token.
        if (getReaderPointer() != 0 && (getReaderPointer() - lastPointer) >= (readingBlock - readingBlockExt) && !beginningOfBlock) {
            lastPointer = getReaderPointer();
            throw new IOException("read past end of block");
        }
        else {
            if (beginningOfBlock) {
                beginningOfBlock = false;
            }
        }
        return readChar();
    }

    public long getStartTime() {
        return -1;
    }
    
    private long getReaderPointer() {
        // Yields -1 if the reader throws, and that value flows unchecked into every offset
        // comparison and column.
        long pointer = -1;
        try {
            pointer = reader.getPointer();
        }
        catch (Exception e) {
        }
        return pointer;
    }

    @Override
    public final void backup(int amount) {
        // Rewinds the reader itself, so GetImage, getColumn and the block checks all see the
        // rewound offset.
        reader.goBack(amount);
    }

    @Override
    public final String GetImage() {
        // tokenStart and the pointer are file offsets narrowed to int, and the image is taken from
        // the reader's buffer between them.
        return reader.getStringFromBuffer(tokenStart, (int) getReaderPointer() - tokenStart);
    }

    @Override
    public final char[] GetSuffix(int len) {
        char[] value = new char[len];
        String value_str = reader.getStringFromBuffer((int) getReaderPointer() - len, len);
        value_str.getChars(0, value_str.length(), value, 0);
        return value;
    }

    @Override
    public final void Done() {
    }

    @Override
    public boolean isEof() {
        try {
            // End of file is reached only when the pointer equals fileLength exactly. fileLength
            // is taken once in init and changes only through setFileLength.
            if (getReaderPointer() == fileLength) {
                return true;
            }
            return false;
        }
        catch (Exception e) {
        }
        return true;
    }

    @Override
    public boolean isError() {
        return false;
    }

    @Override
    public void resetEob() {
        lastPointer = getReaderPointer();
        beginningOfBlock = true;
    }

    public File getFile() {
        return reader.getFile();
    }

    @Override
    public long getPosition() {
        return getReaderPointer();
    }

    @Override
    public final int getColumn() {
        return (int) getReaderPointer();
    }

    @Override
    public final int getLine() {
        return 1;
    }

    @Override
    public final int getEndColumn() {
        return (int) getReaderPointer();
    }

    @Override
    public final int getEndLine() {
        return 1;
    }

    @Override
    public final int getBeginColumn() {
        return tokenStart;
    }

    @Override
    public final int getBeginLine() {
        return 1;
    }

    public int getReaderBufferLength() {
        return readerBufferLength;
    }

    public void setReaderBufferLength(int bufferLength) {
        this.readerBufferLength = bufferLength;
    }

    public int getExtBufferLength() {
        return readerBufferLength + readingBlockExt;
    }

    public int getReadingBlockExt() {
        return readingBlockExt;
    }

    public void setReadingBlockExt(int readingBlockExt) {
        this.readingBlockExt = readingBlockExt;
    }

    public long getFileLength() {
        return fileLength;
    }

    public void setFileLength(long fileLength) {
        this.fileLength = fileLength;
    }

    public String getStartRefKey() {
        String refKey = null;
        try {
            refKey = ds.getRef().getKey();
        }
        catch (Exception e) {}
        return refKey;
    }

    public void update() {
    }

    public int getStartRefLineNumber() {
        int lineNumber = -1;
        try {
            lineNumber = ((FileDataReference) ds.getRef()).getLineNumber();
        }
        catch (Exception e) {}
        return lineNumber;
    }

    public String getEndRefKey() {
        String refKey = null;
        try {
            refKey = ds.getRef().getKey();
            // The returned key is the same one getStartRefKey gives and is read before
            // findLineNumber runs. If only findLineNumber throws, that key is still returned.
            reader.findLineNumber(readerBufferLength + readingBlockExt);
        }
        catch (Exception e) {}
        return refKey;
    }

    public FileDataSource getDataSource() {
        return ds;
    }

    @Override
    public long getDataSourceLength() {
        // Gives the bytes left from the current position, capped at readerBufferLength plus
        // readingBlockExt; e.g. fileLength 1000 and position 900 with a cap of 500050 give 100.
        if ((getFileLength() - getPosition()) > getExtBufferLength()) {
            return getExtBufferLength();
        }
        return (int) (getFileLength() - getPosition());
    }

    @Override
    public long getEndTime() {
        return -1;
    }

    @Override
    public String getRefKey() {
        return getStartRefKey();
    }

    @Override
    public int getNumberOfRecords() {
        return 0;
    }

    @Override
    public int getNumberOfColumns() {
        return 0;
    }
}
