package zalmerio.eye.data.inputs.io;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.util.ZalmerioI18nUtil;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * A wrapper for RandomAccessFile
 * 
 * 
 */
public abstract class LinearFileReader {

	/** The max characters for one line */
	public static final long MAX_LINE_CHARS = Configuration.getInstance()
			.getPropertiesManager().getPropertyAsLong(
					"dataSource.inputs.io.FileReader.maxLineChars", 1000000);

	/** The NULL character output */
	protected char NULL_DISPLAY_CHAR = (char) Configuration.getInstance()
			.getPropertiesManager().getPropertyAsInt(
					"dataSource.inputs.io.FileReader.nullDisplayChar", 0x20);

	/** Logger */
	static Logger log = Logger.getLogger(LinearFileReader.class);

	/** The reader's file */
	protected File file;
	protected long lastModified;

	/** Block info */
	protected BlockInfo[] blocks;
	protected int blockSize = 50;
	/**
	 * Length and time last accepted as unchanged; isChanged compares against them.
	 */
	protected long lastLength;

	/** Last Line info */
	protected int lastLineNumber = -1;
	/**
	 * Start offset of line lastLineNumber (zero based), or -1 before the first count; lets
	 * counting resume instead of rescanning.
	 */
	protected long lastLineNumberLength = -1;

	/** Line info */
	protected int currentLineNumber = -1;

	/** The file's character encoding */
	protected String enc;

	/** The bom chars count */
	protected int bomChars = -1;

	/** Update lines flag */
	protected boolean updateLines = true;

	/** The data view mode */
	protected int dataViewMode = 0;

	/** The total readers */
	protected int totalReaders = 1;
		
	/** ForwardReading */
	protected boolean forwardReading = false;

	/** The keep compare information */
	protected boolean keepCompareInfo = true;

	/** isError */
	protected boolean isError = false;

	/** Whether the encoding is UTF-16LE */
	protected boolean isUTF16LE = false;
		
	/** The flag is buffer updated */
	protected boolean bufferUpdated = false;
		
	/** The flag is buffer succesfully updated */
	protected boolean updateBufferFinishedOk = false;

	/**
	 * Empty rather than null so compare-info checks report "not done".
	 */
	public LinearFileReader() {
		blocks = new BlockInfo[0];
	}

	/**
	 * setFile is overridable and runs here, before any subclass field initializers.
	 */
	public LinearFileReader(File f) {
		this();
		setFile(f);
	}

	public File getFile() {
		return file;
	}

	public void dispose() {

	}

	/**
	 * close a file
	 * 
	 * @param racf
	 */
	protected void closeFile(RandomAccessFile racf) {
		if (racf != null) {
			try {
				racf.close();
			} catch (Exception ex) {

			}
		}
	}

	/**
	 * change the associated file, until now not set
	 */
	public void setFile(File f) {
		setFile(f, null);
	}
	
	/**
	 * The fingerprint is taken only while none exists, so a later setFile keeps the first file's
	 * blocks. The encoding is cleared and must be set again.
	 */
	public void setFile(File f, String type) {
		this.file = f;
		this.lastModified = file.lastModified();
		this.lastLength = f.length();		
		if (isCompareInfoNeedsChanged()) {		 
			updateCompareInfo();
		}
		enc = null;
		isUTF16LE = false;
	}

	/**
	 * change the associated file, until now not set (without check last
	 * modified time)
	 */
	public void updateFile(File f) {
		 updateFile(f, null);
	}
	
	/**
	 * Unlike setFile, leaves the fingerprint and encoding untouched.
	 */
	public void updateFile(File f, String type) {
		this.file = f;
		this.lastModified = file.lastModified();
		this.lastLength = f.length();
	}

	/**
	 * check if the file compare information should be changed
	 * 
	 * @return
	 */
	protected boolean isCompareInfoNeedsChanged() {
		// Mode 1 never takes a fingerprint.
		if (file != null && keepCompareInfo
				&& !isCompareInfoDone()
				&& getDataViewMode() != 1) {
			return true;
		}
			
		return false;
	}
	
	/**
	 *  update the compare information
	 */
	 protected void updateCompareInfo() {
		updateBlocksInfo();
	} 	 
	
	/**
	 * Returns true if the file compare information is done	 
	 * 
	 * @return true if the file compare information is done
	 */
	 protected boolean isCompareInfoDone() {
		if (blocks != null && blocks.length > 0) {
			return true;
		}
		
		return false;
	}
	
	/** Sets the file's encoding */
	public void setEncoding(String enc) {
		this.enc = enc;
		isUTF16LE = enc != null && enc.equals("UTF-16LE");
	}

	/** Returns the file's encoding */
	public String getEncoding() {
		return enc;
	}

	/** Sets value of total readers */
	public void setTotalReaders(int totalReaders) {
		this.totalReaders = totalReaders;
	}

	/**
	 * update block info
	 */
	public void updateBlocksInfo() {
		RandomAccessFile racf = null;
		try {
			racf = new RandomAccessFile(file, "r");
			// Files over 2 * blockSize bytes are fingerprinted by their first and last blockSize
			// bytes, e.g. a 1000-byte file by bytes 0-49 and 950-999; smaller files by all their
			// bytes.
			if (racf.length() > blockSize * 2) {
				blocks = new BlockInfo[2];

				byte[] bytes = new byte[blockSize];
				racf.read(bytes);
				blocks[0] = new BlockInfo(0, bytes);

				long p = racf.length() - blockSize;
				racf.seek(p);
				bytes = new byte[blockSize];
				racf.read(bytes);
				blocks[1] = new BlockInfo(p, bytes);
			} else {
				blocks = new BlockInfo[1];
				byte[] bytes = new byte[(int) racf.length()];
				racf.read(bytes);
				blocks[0] = new BlockInfo(0, bytes);
			}
			// BOM length comes from the head block, so later reads skip it without probing.
			bomChars = ZalmerioI18nUtil.getBomBytesCount(blocks[0].bytes);
			if (enc != null && enc.equals("UTF-16LE")) {
				isUTF16LE = true;
			}
		} catch (Exception ex) {
			log.error("Failed to update block info", ex);
		} finally {
			closeFile(racf);
		}
	}

	/**
	 * read from input at the position to the buffer
	 * 
	 * @param pos
	 * @param len
	 * @return
	 */
	public byte[] read(long pos, int len) {
		return read(pos, len, false);
	}

	/**
	 * Uses its own RandomAccessFile, so the reader's pointer does not move. Null if the file can't
	 * be opened; bytes past the end stay zero.
	 */
	public byte[] read(long pos, int len, boolean deflate) {
		RandomAccessFile racf = null;
		byte[] bytes = (byte[]) null;
		
		try {
			racf = new RandomAccessFile(file, "r");
			racf.seek(pos);
			bytes = new byte[len];
			racf.read(bytes);		
			
		} catch (Exception ex) {
			log.error("Failed to read file", ex);

		} finally {
			closeFile(racf);
		}
		return bytes;
	}

	/**
	 * check equals file blocks
	 * 
	 * @return
	 */
	public boolean checkEquals(File f) {
		// A file shorter than the recorded length is never equal.
		if (lastLength > f.length()) {
			return false;
		}
		// Without compare info, any file at least as long as before counts as equal.
		if (!isKeepCompareInfo()) {
			return true;
		}
		boolean result = true;
		RandomAccessFile racf = null;
		try {
			racf = new RandomAccessFile(f, "r");
			// Blocks are compared at their stored offsets, so data appended after the old end
			// keeps them equal, while a rewrite of the head or old tail does not. A block that no
			// longer fits counts as different.
			for (int i = 0; result && i < blocks.length; i++) {
				if (racf.length() - blocks[i].point >= blocks[i].bytes.length) {
					racf.seek(blocks[i].point);
					byte[] bytes = new byte[blocks[i].bytes.length];
					racf.read(bytes);
					result = Arrays.equals(blocks[i].bytes, bytes);
				} else {
					result = false;
				}
			}
		} catch (Exception ex) {
			log.error("Failed to check equals file ", ex);
			result = false;
		} finally {
			closeFile(racf);
		}
		return result;
	}

	/**
	 * check changed file blocks
	 * 
	 * @return
	 */
	public boolean checkChanged() {
		// On equality the recorded length and time move forward, so the cheap checks in isChanged
		// pass next time.
		boolean result = checkEquals(file);
		if (result) {
			lastModified = file.lastModified();
			lastLength = file.length();
		}
		return !result;
	}

	/**
	 * check if the file is changed
	 * 
	 * @return
	 */
	public boolean isChanged() {
		// Cheap metadata checks first; blocks are compared only if either differs.
		boolean isModified = isModified();
		boolean isLengthChanged = isLengthChanged();
		if (!isModified && !isLengthChanged) {
			return false;
		}
		return checkChanged();
	}

	/**
	 * check if the file length is changed
	 * 
	 * @return
	 */
	public boolean isLengthChanged() {
		try {
			if (file.length() != lastLength) {
				return true;
			}
			return false;
		} catch (Exception ex) {
			log.error("Failed to get length ", ex);
			return false;
		}
	}

	/**
	 * check if the file is modified
	 * 
	 * @return
	 */
	public boolean isModified() {
		if (file.lastModified() != lastModified) {
			return true;
		}
		return false;
	}
		
	public boolean isFileChanged()
	{
		// Checks only after a buffer update, and consumes that flag.
		if (!isBufferUpdated()) {
			return false;
		}
		
		boolean result = isChanged();
		setBufferUpdated(false);
		return result;
	}

	/*
	 * reads the file backwards, returning the byte at the current pointer. This
	 * instanses move the pointer back by one place
	 */
	public byte prevByte() throws IOException {
		// Returns the byte before the pointer and leaves the pointer on it: pointer 5 reads byte 4
		// and ends at 4. At 0 returns -1 without moving.
		long point = getPointer() - 1;
		if (point >= 0) {
			seek(point);
			byte b = readByte();
			seek(getPointer() - 1);
			return b;
		}
		return -1;
	}

	/**
	 * prevByte for line scanning: a 0xFF data byte, which also reads as -1, comes back as 0xFF.
	 */
	protected int prevChar() throws IOException {
		long before = getPointer();
		byte b = prevByte();
		return b == -1 && getPointer() < before ? 0xFF : b;
	}

	/** Seek to file's end */
	public void seekToEnd() throws IOException {
		seek(length());
		if (updateLines) {
			setCurrentLineNumber(getLastLineNumber());
		}
	}
	
	/** Seek to position by pointer and with line number */
	public void seek(long pos, int LineNumber) throws IOException {
		seek(pos);
		if (updateLines) {
			setCurrentLineNumber(LineNumber);
		}
	}

	/** Reads a single byte and returns it - used by readLine() */
	public abstract byte readByte() throws IOException;

	public abstract byte readByte0() throws IOException;   
	
	/** Seek to position */
	public abstract void seek(long pos) throws IOException;
	

	public abstract long getPointer() throws IOException;

	public abstract long length() throws IOException;

	public abstract int read(byte[] bytes) throws IOException;

	/**
	 * reads the next line. LineFeed, carriage return or end of stream are
	 * treated as end of line.
	 * 
	 * @return String containing the read line
	 */
	public String readLine() throws IOException {
		return readLine(false);
	}

	public long getSize() throws Exception {
		return length();
	}

	protected void updateBomLength(boolean forwardReadingOnly) {
		
		// Runs once per reader; any failure sets 0 so it is not retried.
		if (bomChars != -1) return;
		
		try {			
			// Probes up to three leading bytes from offset 0, then restores the pointer.
			long pointer = getPointer();			
			if (pointer > 0) {
				seek(0);
			}
			long len = length();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte c = -1;
			if (len > 0) {
				c = forwardReadingOnly ? readByte0() : readByte();
				out.write(c);
			}
			if (len > 1) {
				c = forwardReadingOnly ? readByte0() : readByte();
				out.write(c);
			}
			if (len > 2) {		
				c = forwardReadingOnly ? readByte0() : readByte();
				out.write(c);			
			}			
			
			byte[] bomBytes = out.toByteArray();
			
			bomChars = ZalmerioI18nUtil.getBomBytesCount(bomBytes);
				
			if (enc != null && enc.equals("UTF-16LE")) {
				isUTF16LE = true;
			}
			
			seek(pointer);
			
		} catch (Exception ex) {
			bomChars = 0;
		}
	}

	/**
	 * reads the next line. LineFeed, carriage return or end of stream are
	 * treated as end of line.
	 * 
	 * @return String containing the read line
	 */
	public String readLine(boolean forwardReadingOnly) throws IOException {

		return readLine(forwardReadingOnly, false);
	}

	public String readLine(boolean forwardReadingOnly, boolean keepTerminatingChars) throws IOException {
		isError = false;
		byte c = -1;
		boolean eol = false;

		long p = getPointer();
		if (bomChars == -1 && p == 0) {
			updateBomLength(forwardReadingOnly);
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// At offset 0 the BOM is skipped so it never appears in the first line.
		if (bomChars > 0 && getPointer() == 0) {
			seek(bomChars);
		}
		// counter counts every byte fetched, terminator included. Bytes beyond MAX_LINE_CHARS are
		// still consumed but not stored.
		long counter = 0;
		byte nextByte = -1;
		while (eol == false) {
			// fetch the next byte
			counter++;
			long before = getPointer();
			c = forwardReadingOnly ? readByte0() : readByte();
			// A 0xFF data byte also reads as -1, but unlike the end of data it moves the pointer.
			boolean isDataByte = c == -1 && getPointer() > before;
			nextByte = -1;
			switch (isDataByte ? 0 : c) {				
			case -1:
			case '\n':
				eol = true;
				// In UTF-16LE the byte after a terminator or end marker is its second byte and is
				// consumed with it.
				if (isUTF16LE) {
					nextByte = forwardReadingOnly ? readByte0() : readByte();					
				}
				break;
			case '\r':
				eol = true;
				// check next char if \n go to next
				long cur = getPointer();
				if (isUTF16LE) {					
					nextByte = forwardReadingOnly ? readByte0() : readByte();											
				}
				// A "\r\n" pair ends one line. After a lone "\r" the pointer goes back to cur, so
				// the following byte starts the next line.
				if ((forwardReadingOnly ? readByte0() : readByte()) != '\n') {					
					seek(cur);					
				}
				else if (isUTF16LE) {
					nextByte = forwardReadingOnly ? readByte0() : readByte();
				}
				break;
			}
			if ((c != -1 || isDataByte) && (keepTerminatingChars || !eol) && counter <= MAX_LINE_CHARS) {
				// Zero bytes show as NULL_DISPLAY_CHAR (a space by default); only the first byte
				// of a UTF-16LE pair is replaced.
				if (c == 0 && !(isUTF16LE && before % 2 == 1)) {
					out.write(NULL_DISPLAY_CHAR);
				} else {
					out.write(c);
				}
				if (isUTF16LE && nextByte != -1) {
					out.write(nextByte);
				}				
			}
		}
			

		// null only means end of input with nothing read; an empty line between terminators comes
		// back as "".
		if (c == -1 && out.size() == 0) {
			return null;
		}

		// Line numbers advance only while tracking is on (currentLineNumber >= 0) and not in
		// forward-only mode.
		if (currentLineNumber >= 0 && updateLines && !forwardReadingOnly) {
			currentLineNumber++;
		}

		// An overlong line is consumed in full; the caller gets a message and isError instead of
		// its text.
		if (counter > MAX_LINE_CHARS) {
			out = null;
			isError = true;
			return new StringBuilder("A corrupted line. Too many characters for one line (").append(counter).append(" characters).").toString();
		}

		if (enc == null) {
			return out.toString();			
		} 

		return out.toString(enc);
	}

	protected long getLastLength() {
		return lastLength;
	}

	/**
	 * reads the previous line preceding the current pointer. This instanse
	 * moves the pointer backwards to the start of the returned line.
	 * 
	 * @return String containing the read line
	 */
	public String prevLine() throws IOException {
		isError = false;
		// isEnd means the pointer sits at the last recorded length and the final byte is not a
		// break: that unterminated last line is returned without first skipping back.
		boolean isEnd = getLastLength() > 0 && getPointer() == getLastLength();
		int b = 0;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		
		int prevByte = -1;
		b = prevChar();
		// In UTF-16LE bytes are read in pairs walking back: prevByte holds the high byte, b the
		// low byte.
		if (isUTF16LE) {			
			prevByte = b;
			b = prevChar();
		}
		isEnd =  isEnd && b != '\n' && b != '\r';
		if (!isEnd) {
			while (b != '\n' && b != -1 && b != '\r') {					
				b = prevChar();				
				if (isUTF16LE) {
					prevByte = b;
					b = prevChar();
				}
			}
		}
		if (b == -1) {
			return null;
		}
		// Step over the break before the previous line; "\r\n" counts as one break.
		if (!isEnd) {
			b = prevChar();
			if (isUTF16LE) {
				prevByte = b;
				b = prevChar();
			}
			if (b == '\r') {
				b = prevChar();
				if (isUTF16LE) {
					prevByte = b;
					b = prevChar();
				}
			}
		}

		long p = getPointer();
		long counter = 0;
		if (bomChars == -1 && p < 4) {
			updateBomLength(false);
		}
		
		// Collect the previous line backwards until a break, the file start or the BOM.
		while (b != '\n' && b != '\r' && b != -1 && p >= bomChars) {
			counter++;
			if (counter <= MAX_LINE_CHARS) {
				// The high byte is written before the low byte, so after reversing the pair is low
				// then high again.
				if (isUTF16LE && prevByte != -1) {
					out.write(prevByte);
				}		
				if (b == 0) {
					out.write(NULL_DISPLAY_CHAR);
				} else {
					out.write(b);
				}
			}
			b = prevChar();
			p--;
			if (isUTF16LE && b != -1) {
				prevByte = b;
				b = prevChar();
				p--;
			}
			if (bomChars == -1 && p < 4) {
				updateBomLength(false);
			}
		}
		// Leaves the pointer on the first byte of the returned line; reaching the file start sets
		// line number 0.
		if (b != -1) {
			seek(getPointer() + (isUTF16LE ? 2 : 1));
			if (!isEnd && currentLineNumber > 0 && updateLines) {
				currentLineNumber--;
			}
		} else {
			if (updateLines) {
				currentLineNumber = 0;
			}
		}

		if (counter > MAX_LINE_CHARS) {
			out = null;
			isError = true;
			return new StringBuilder("A corrupted line. Too many characters for one line (").append(counter).append(" characters).").toString();
		}

		byte[] strBytes = out.toByteArray();
		ZalmerioUtil.reverse(strBytes);
		if (enc == null) { 
			return new String(strBytes);
		}
 
		return new String(strBytes, enc);
	}

	/**
	 * get begin of the line
	 * 
	 * @param pointer
	 * @return begin of the line
	 */
	public long getBeginOfLine(long pointer) throws IOException {

		long currPointer = getPointer();

		// At or past the end this gives the last recorded length, not the live length.
		if (pointer <= 0) {
			return 0;
		}

		if (pointer >= length()) {
			return getLastLength();
		}

		seek(pointer);
		int b = prevChar();
		while (b != '\n' && b != '\r' && b != -1) {
			b = prevChar();
		}

		// Reached the file start: the line begins at 0, and the pointer is left where the scan
		// stopped.
		if (b == -1) {
			return 0;
		}

		// The scan stops on the break; the line begins one byte after it.
		long result = getPointer() + 1;

		seek(currPointer);

		return result;
	}

	public int getCurrentLineNumber() {
		return currentLineNumber;
	}

	public void setCurrentLineNumber(int lineNumber) {
		currentLineNumber = lineNumber;
	}

	/**
	 * Return the last line number
	 * 
	 * @return the last line number
	 */
	public int getLastLineNumber() {

		try {
			long len = length();
			// lastLineNumberLength is the last line's start offset, so it usually differs from len
			// and a count runs, resuming from that offset.
			if (updateLines && (lastLineNumberLength == -1 || lastLineNumberLength != len)) {
				updateLastLineNumber(length());
			}
		} catch (Exception ex) {
			log.error("Failed in update Last line number", ex);
			return -1;
		}

		return lastLineNumber;
	}

	/**
	 * Update the last line number
	 * 
	 * @param pointer
	 *            the pointer
	 * @throws IOException
	 */
	protected void updateLastLineNumber(long pointer) throws IOException {
		int result = 0;
		long len = 0;
		RandomAccessFile racf = null;
		try {
			racf = new RandomAccessFile(file, "r");
			// Resume from the cached start of the last line when counting further; otherwise count
			// from 0.
			if (pointer > lastLineNumberLength && lastLineNumberLength >= 0) {
				racf.seek(lastLineNumberLength);
				result = lastLineNumber;
				len = lastLineNumberLength;
			} else {
				racf.seek(0);
			}
			int currLine = result;
			long fileLength = len;

			// RandomAccessFile.readLine treats \n, \r and \r\n as breaks. result and len keep the
			// number and start of the last line starting before pointer, e.g. "a\nb\n" with
			// pointer 4 gives line 1 at offset 2.
			while (racf.readLine() != null && fileLength < pointer) {
				result = currLine;
				len = fileLength;
				fileLength = racf.getFilePointer();
				currLine++;
			}

			lastLineNumberLength = len;
			lastLineNumber = result;
		} finally {
			if (racf != null) {
				try {
					racf.close();
				} catch (Exception ex) {

				}
			}
		}
	}

	/**
	 * Seek to line by specified line number
	 * 
	 * @param lineNumber
	 *            the line number
	 */
	public void seekToLine(int lineNumber) throws IOException {

		if (!updateLines) {
			return;
		}

		int line = getCurrentLineNumber();
		boolean isForward = true;

		// Pick the nearest start: current line, file start or last line. From line 100, line 10
		// restarts at 0 (90 >= 10) and line 60 walks back; with last line 1000, line 900 walks
		// back from there.
		if (lineNumber > line) {
			if (lastLineNumber >= 0) {
				if (lineNumber > lastLineNumber) {
					seek(lastLineNumberLength, lastLineNumber);
				} else if ((lastLineNumber - lineNumber) < (lineNumber - line)) {
					isForward = false;
					seek(lastLineNumberLength, lastLineNumber);
				}
			}

		} else if ((line - lineNumber) >= lineNumber) {
			seek(0, 0);
		} else {
			isForward = false;
		}
		goToLine(lineNumber, isForward);
	}

	protected void goToLine(int lineNumber, boolean isForward) throws IOException {

		// If the line is never reached, stops at the end or start of input.
		while (currentLineNumber != lineNumber && (isForward ? readLine() != null : prevLine() != null)) {

		}
	}

	public boolean isUpdateLines() {
		return updateLines;
	}

	public void setUpdateLines(boolean updateLines) {

		this.updateLines = updateLines;
		if (!updateLines) {
			// -1 stops readLine and prevLine from changing the line number.
			currentLineNumber = -1;
		}
	}

	public int getDataViewMode() {
		return dataViewMode;
	}

	public void setDataViewMode(int dataViewMode) {
			boolean change = this.dataViewMode != dataViewMode;
			this.dataViewMode = dataViewMode;
			if (change && isCompareInfoNeedsChanged()) {			
				updateCompareInfo();
			}
			updateByDataViewMode();
	}
	
	protected abstract void updateByDataViewMode();	

	public BlockInfo[] getBlocks() {
		return getBlocks(false);
	}

	public BlockInfo[] getBlocks(boolean readActualData) {
		return blocks;
	}

	public BlockInfo[] getBlocks(long start, long end) {
		return getBlocks(start, end, blockSize);
	}

	public BlockInfo[] getBlocks(long start, long end, int metaDataBlockSize) {

		// Both -1 return the stored fingerprint; a single -1 means file start or end.
		if (start == -1 && end == -1) {
			return blocks;
		}


		RandomAccessFile racf = null;
		BlockInfo[] result = (BlockInfo[]) null;

		try {
			racf = new RandomAccessFile(file, "r");
			if (start == -1)  {
				start = 0;
			}
			if (end == -1)  {
				end = racf.length();
			}
			if (end > metaDataBlockSize * 2) {
				result = new BlockInfo[2];

				byte[] bytes = new byte[metaDataBlockSize];
				racf.seek(start);
				racf.read(bytes);
				result[0] = new BlockInfo(0, bytes);

				long p = end - metaDataBlockSize;
				racf.seek(p);
				bytes = new byte[metaDataBlockSize];
				racf.read(bytes);
				result[1] = new BlockInfo(p, bytes);
			} else {
				result = new BlockInfo[1];
				byte[] bytes = new byte[(int) racf.length()];
				racf.read(bytes);
				result[0] = new BlockInfo(0, bytes);
			}
			// Also overwrites this reader's bomChars.
			bomChars = ZalmerioI18nUtil.getBomBytesCount(result[0].bytes);
		} catch (Exception ex) {
			log.error("Failed to read block info", ex);

		} finally {
			closeFile(racf);
		}
		return result;
	}

	public void readAndUpdateLineNumber(long pointer) throws IOException {
		return;
	}
	
	public boolean isForwardReading() {		
		return forwardReading;
	}
		
	public void setForwardReading(boolean forwardReading) {
		this.forwardReading = forwardReading;
	}
	
	public boolean isKeepCompareInfo() {
		return keepCompareInfo;
	}
	
	/**
	 * Sets the keep compare information flag; turning it on for a set file
	 * updates the compare information
	 * 
	 * @param keepCompareInfo
	 */
	public void setKeepCompareInfo(boolean keepCompareInfo) {
	
		if (this.keepCompareInfo != keepCompareInfo && file != null) {
			if (keepCompareInfo) {
				this.keepCompareInfo = keepCompareInfo;
				updateCompareInfo();
			} else {
				this.keepCompareInfo = keepCompareInfo;
			}				
		} else {
			this.keepCompareInfo = keepCompareInfo;
		}
	}

	public boolean isError() {		
		return isError;
	}

	public void setError(boolean isError) {
		this.isError = isError;
	}

	public boolean isBufferUpdated() {
		return bufferUpdated;
	}

	public void setBufferUpdated(boolean bufferUpdated) {
		this.bufferUpdated = bufferUpdated;
	}

	public boolean isUpdateBufferFinishedOk() {		
		return updateBufferFinishedOk;
	}	
		
	public void setUpdateBufferFinishedOk(boolean updateBufferFinishedOk) {
		this.updateBufferFinishedOk = updateBufferFinishedOk;
	}
}
