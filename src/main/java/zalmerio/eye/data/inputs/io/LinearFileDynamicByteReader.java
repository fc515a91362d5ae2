/*
 * Serves random byte access, line navigation and line counting over a plain, zip-entry or gzip
 * input through a sliding in-memory window, so that most reads are served from memory rather than
 * the file. Every read, readByte and prevByte call checks whether the pointer lies inside
 * [startBuffer, endBuffer) and calls updateBuffer when it does not. updateBuffer fills a window of
 * up to readingBlock bytes around the pointer and reuses any overlap with the old window. The
 * bytes come from one of three FileHandler strategies picked in setFile. The compressed handlers
 * emulate seeking by skipping, or by reopening and skipping from the start. calculateBlocksLimit
 * sizes the window from the input length, the data view mode and the number of concurrent readers.
 */
package zalmerio.eye.data.inputs.io;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.data.util.InnerZipFile;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.ZalmerioI18nUtil;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * Block - based byte reader for input files 
 *
 */
public class LinearFileDynamicByteReader extends LinearFileReader {
	static Logger log = Logger.getLogger(LinearFileDynamicByteReader.class);
	
	/**
	 * Block sizes come from configuration with the shown defaults; MIN_READ_BLOCK and
	 * MAX_READ_BLOCK bound the window for a single reader, and MIN_PERCENT_READ_BLOCK is used as a
	 * divisor, so the default 10 makes the window one tenth of the input size before clamping.
	 */
	public static final int MIN_READ_BLOCK = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("dataSource.inputs.io.dynamiicBteReader.minReadBlock", 1000000);
	public static final int MIN_PERCENT_READ_BLOCK = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("dataSource.inputs.io.dynamiicBteReader.minPercentBlock", 10);
	public static final int MAX_READ_BLOCK = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("dataSource.inputs.io.dynamiicBteReader.maxReadBlock", 10000000);
	public static final int ADMIN_READ_BLOCK = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("dataSource.inputs.io.dynamiicBteReader.adminReadBlock", 10000);
	/**
	 * Lower window bound used instead of MIN_READ_BLOCK when more than one reader shares the work,
	 * so that dividing MAX_READ_BLOCK by the reader count can go below one million bytes.
	 */
	public static final int MIN_DIVISION_BLOCK = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("dataSource.inputs.io.dynamiicBteReader.minDivisionBlock", 10000);
	/**
	 * Largest value an unsigned 4-byte field can hold; readGzipLength compares its size estimate
	 * against it to decide whether the gzip trailer can be trusted.
	 */
	public static final long MAX_UNCOMPRESSED_SIZE = 4294967295L;
	
	
	/** buffer of data from file */
	protected byte[] buffer;
	/** start buffered record */
	protected long startBuffer;
	/** end buffered record */
	protected long endBuffer;
	/** pointer to byte in file */
	protected long pointer;
	
	/**
	 * Current window size in bytes; calculateBlocksLimit resets it whenever the file, the view
	 * mode or the reader count changes.
	 */
	protected int readingBlock = MIN_READ_BLOCK;
	/**
	 * Cached input length, -1 while unknown; length() refreshes it, and readByte0, seek and
	 * goPrevLine read it without recomputing.
	 */
	protected long lastLength = -1;
	
	/**
	 * Strategy that does the actual file access; it is replaced in setFile and closed at the end
	 * of every updateBuffer unless stayOpen is set.
	 */
	protected FileHandler fileHandler;
	
	/**
	 * In forward reading, caps how many bytes before the pointer updateBuffer keeps, so that most
	 * of the window lies ahead of the pointer.
	 */
	protected int bufferBackOffest = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("dataSource.inputs.io.dynamiicBteReader.bufferBackOffest", 5000);
	
	static Class classRef;
	
	
	/**
	 * Common contract for the three access strategies: open before seek and read, close
	 * afterwards; length defaults to the on-disk size, which only suits uncompressed files.
	 */
	abstract class FileHandler {
		/**
		 * While true, close() leaves the stream open; updateLastLineNumber sets it so that a full
		 * scan does not reopen a compressed stream on every window refill.
		 */
		protected boolean stayOpen = false;
		public FileHandler() {
		}
		public abstract void close() throws IOException;
		public abstract void open() throws IOException;
		public abstract void seek(long pos) throws IOException;
		public abstract void read(byte[] bytes, int off, int len) throws IOException;
		public long length() throws IOException {
			return file.length();
		}
		public long getSize() throws Exception {
			return length();
		}
		public void dispose() {
			
		}
		public void setStayOpen(boolean stayOpen) {
			this.stayOpen = stayOpen;
		}
		public void updateByDataViewMode() {}
	}
	
	/**
	 * Plain-file strategy that opens a RandomAccessFile lazily on the first open() and seeks
	 * directly to any position.
	 */
	class RandomAccessFileHandler extends FileHandler {
		RandomAccessFile racf = null;
		RandomAccessFileHandler() {
			super();
		}
		@Override
		public void close() throws IOException {
			if (racf != null && !stayOpen) {
				closeFile(racf);
				racf = null;
			}
		}
		@Override
		public void open() throws IOException {
			if (this.racf == null) {
				this.racf = new RandomAccessFile(file, "r");
			}
		}
		@Override
		public void read(byte[] bytes, int off, int len) throws IOException {
			this.racf.read(bytes, off, len);
		}
		@Override
		public void seek(long pos) throws IOException {
			this.racf.seek(pos);
		}
	}
	
	/**
	 * Reads one entry of a zip archive as a forward-only stream and tracks the stream position in
	 * currPos so that seek can skip forward or reopen to go back.
	 */
	class ZipFileHandler extends FileHandler {
		long len = -1;
		BufferedInputStream is = null;
		ZipFile zipFile = null;
		long currPos = 0;
		ZipEntry entry = null;
		/**
		 * Set when open, read or seek fails; it forces close() to release the stream even in view
		 * modes that would otherwise keep it open, so that the next open() starts a fresh stream.
		 */
		boolean isStreamError = false;
		
		public ZipFileHandler() {
			super();
		}
		public ZipFileHandler(ZipEntry entry) {
			super();
			this.entry = entry;
		}
		@Override
		public void close() throws IOException {
			// In view modes 2, 3, 4, 6 and 7 the stream stays open between window refills, so that
			// sequential reads continue from currPos instead of decompressing again from the entry
			// start.
			if (is != null && !stayOpen && 
					((getDataViewMode() != 3 
					&& getDataViewMode() != 4
					&& getDataViewMode() != 6 
					&& getDataViewMode() != 2
					&& getDataViewMode() != 7) || isStreamError)) {
				close0();
				
			}
		}

		/**
		 * Unconditionally releases the stream and the archive and resets currPos to 0, matching a
		 * freshly opened stream.
		 */
		public void close0() throws IOException {
			if (is != null) {
				is.close();
			}
			if (zipFile != null) {
				zipFile.close();
			}
			is = null;
			zipFile = null;
			currPos = 0;
		}
		@Override
		public void open() throws IOException {
			if (this.is == null) {
				isStreamError = false;
				try {
					ZipEntry entry = getZipEntry();
					if (zipFile == null) {
						zipFile = new ZipFile(file, ZipFile.OPEN_READ);
					}
					this.is = new BufferedInputStream(zipFile.getInputStream(entry));
				} catch (IOException e) {
					isStreamError = true;
					log.error("Failed to open zip file " + (file == null ? "N/A" : file.getAbsolutePath()), e);
					throw e;
				}
			}
		}
		/**
		 * Uses the entry given to the constructor, otherwise the first non-directory entry, which
		 * is cached in entry; if every entry is a directory, the last one is kept, and for an
		 * archive with no entries the result is null.
		 */
		protected ZipEntry getZipEntry() throws IOException {
			if (entry != null) {
				return entry;
			}
			if (zipFile == null) {
				zipFile = new ZipFile(file, ZipFile.OPEN_READ);
			}
			Enumeration e = zipFile.entries();
			while (e.hasMoreElements()){
				entry = (ZipEntry)e.nextElement();
				if (!entry.isDirectory()) {
					break;
				}
			}
			return entry;
		}
		
		@Override
		public void read(byte[] bytes, int off, int len) throws IOException {
			try {
				int bRead = this.is.read(bytes, off, len);
				currPos+=bRead;
			} catch (IOException e) {
				isStreamError = true;
				log.error("Failed to read zip file " + (file == null ? "N/A" : file.getAbsolutePath()), e);
				throw e;
			}
			
		}
		@Override
		public void seek(long pos) throws IOException {
			try {
				// Stream positions only move forward, so a forward seek skips the gap and a
				// backward seek reopens the entry and skips from its start.
				if (pos == this.currPos) {
					return;
				}
				if (pos > this.currPos) {
					long toSkip = pos - currPos;
					while (toSkip > 0) {
						// skip may return fewer bytes than asked, so it is repeated until the gap
						// is covered or the stream yields nothing more.
						long skipped = is.skip(toSkip);
						if (skipped <= 0) {
							break;
						}
						toSkip -= skipped;
					}
				} else {
					close0();
					open();
					is.skip(pos);
				}
				currPos = pos;
			} catch (IOException e) {
				isStreamError = true;
				log.error("Failed to seek zip file " + (file == null ? "N/A" : file.getAbsolutePath()), e);
				throw e;
			}

		}
		@Override
		public long length() throws IOException {
			// The entry size is cached once it is known; ZipEntry.getSize returns -1 when the
			// archive does not record it, and then it is fetched again on the next call.
			if (len >= 0) {
				return len;
			}
			ZipEntry entry = getZipEntry();
			len = entry.getSize();
			// If the archive was opened here only to look up the entry, it is closed again so that
			// a length query leaves no file open.
			if (is == null && zipFile != null) {
				zipFile.close();
				zipFile = null;	
			}
			return len;
		}
		@Override
		public synchronized void dispose() {
			super.dispose();
			try {
				close0();
			} catch (Exception e) {}
		}
	}
	
	/**
	 * Decompresses a .gz file as a forward-only stream; the position is tracked in currPos, and
	 * the uncompressed length is taken from the trailer or counted once and cached.
	 */
	class GZipFileHandler extends FileHandler {
		long len = -1;
		long size = -1;
		BufferedInputStream is = null;
		ZipFile zipFile = null;
		long currPos = 0;
		ZipEntry entry = null;
		boolean isStreamError = false;
		
		public GZipFileHandler() {
			super();
		}
		@Override
		public void close() throws IOException {
			// Same keep-open rule as the zip handler: in the listed view modes the stream survives
			// between refills unless a stream error was recorded.
			if (is != null && !stayOpen && 
					((getDataViewMode() != 3 
					&& getDataViewMode() != 4
					&& getDataViewMode() != 6 
					&& getDataViewMode() != 2
					&& getDataViewMode() != 7) || isStreamError)) {
				close0();
			}
		}
		protected void close0() throws IOException {
			is.close();
			is = null;
			currPos = 0;
		}
		/**
		 * Releases the stream regardless of stayOpen or view mode and resets the position,
		 * ignoring close errors.
		 */
		public synchronized void dispose() {
			super.dispose();
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}
				is = null;
				currPos = 0;
			}
		}
		@Override
		public void open() throws IOException {
			if (this.is == null) {
				isStreamError = false;
				try {
					this.is = new BufferedInputStream(new GZIPInputStream(new FileInputStream(file)));
				} catch (IOException e) {
					isStreamError = true;
					log.error("Failed to open gzip file " + (file == null ? "N/A" : file.getAbsolutePath()), e);
					throw e;
				}
			}
		}
		@Override
		public void read(byte[] bytes, int off, int len) throws IOException {
			try {
				int bRead = this.is.read(bytes, off, len);
				currPos+=bRead;
			} catch (IOException e) {
				isStreamError = true;
				log.error("Failed to read gzip file " + (file == null ? "N/A" : file.getAbsolutePath()), e);
				throw e;
			}
			
		}
		@Override
		public void seek(long pos) throws IOException {
			try {
				if (pos == this.currPos) {
					return;
				}
				// A single skip is tried first; if it moves fewer bytes than needed, the stream is
				// reopened and skipped from the start to the absolute position.
				if (pos > this.currPos) {
					long l = is.skip(pos - currPos);
					if (l < pos - currPos) {
						close0();
						open();
						is.skip(pos);
					}
				} else {
					// gzip streams can't go back, so reopen and skip from the start
					close0();
					open();
					is.skip(pos);
				}
				currPos = pos;
			} catch (IOException e) {
				isStreamError = true;
				log.error("Failed to seek gzip file " + (file == null ? "N/A" : file.getAbsolutePath()), e);
				throw e;
			}
		}
		
		@Override
		public long getSize() throws Exception {
			return length();
		}
		@Override
		public long length() throws IOException {
			if (len >= 0) {
				return len;
			}
			// An empty file starts at zero, and readGzipLength also returns 0 for files shorter
			// than four bytes; a negative result from it, or a failure (which is only logged),
			// triggers the full count below.
			if (file.length() == 0) {
				len = 0;
			}
			try {
				len = readGzipLength(file);
			} catch (Exception e) {
				log.error("Failed to read gzip length", e);
			}
			// The trailer could not be read or its size may have wrapped, so the whole stream is
			// decompressed and the skipped bytes are counted. This is costly, but the result is cached in len.
			if (len < 0) {
				BufferedInputStream isTmp = new BufferedInputStream(new GZIPInputStream(new FileInputStream(file)));
				len = 0;
				long skipped;
				// Skipping Long.MAX_VALUE repeatedly advances through the whole decompressed
				// stream; the loop ends when skip returns 0, and the sum is the uncompressed
				// length.
				while ((skipped = isTmp.skip(Long.MAX_VALUE)) > 0) {
					len += skipped;
				}
				isTmp.close();
			}
			return len;
		}
		/**
		 * Unless the new view mode is 4, the handler tries to release its stream; close() still
		 * applies its own mode and stayOpen checks.
		 */
		public void updateByDataViewMode() {
			if (getDataViewMode() != 4) {
				try {
					close();
				} catch (IOException e) {
					log.error("Failed to close reader", e);
				}
			}
		}
	}
	
	/**
	 * Returns the uncompressed size stored in the gzip trailer, 0 for files shorter than four
	 * bytes, or -1 when the value might have wrapped past 4 bytes.
	 */
	private static final long readGzipLength(java.io.File file) throws IOException {
        final byte[] tmp = new byte[4];
        RandomAccessFile f = null;
        long len = 0;
        try {
            f = new RandomAccessFile(file, "r");
            long fLen = file.length();
            if (fLen < tmp.length) return 0;
            // the gzip trailer holds the uncompressed size in its last 4 bytes
            f.seek(fLen - tmp.length);
            f.read(tmp);
            // The trailer field holds the size only modulo 2^32; the estimate of twenty times the
            // compressed size decides trust. For example, a 100,000,000-byte file gives
            // 2,000,000,000, which is below MAX_UNCOMPRESSED_SIZE, so the trailer is used, while a
            // 300,000,000-byte file gives 6,000,000,000 and returns -1.
            long uncompressedLength = read4(tmp, 0);

            long compressedLength = file.length();
            // estimate whether the 4 byte size may have wrapped around
            long expectedUncompressedLength = 20L * compressedLength;
            // The trailer alone cannot tell how often it wrapped, so -1 leaves the length to a
            // full count of the decompressed data.
            if (expectedUncompressedLength > MAX_UNCOMPRESSED_SIZE) {
            	return -1;
            }
            len = uncompressedLength;
            return len;
        } finally {
            if (f != null) {
                f.close();
            }
        }
    }
	
	/**
	 * Assembles an unsigned little-endian 32-bit value; masking with 0xffL stops sign extension,
	 * so bytes {0x10, 0x01, 0x00, 0x00} give 16 + 256 = 272, and a byte 0xFF contributes 255
	 * rather than -1.
	 */
	private static final long read4(final byte[] buf, final int offset) throws IOException {
        return (((buf[offset + 3] & 0xffL) << 24) +
                ((buf[offset + 2] & 0xffL) << 16) +
                ((buf[offset + 1] & 0xffL) << 8) +
                (buf[offset + 0] & 0xffL));
    }
	/**
	 * Empty constructor
	 */
	public LinearFileDynamicByteReader() {
		
	}
	
	/**
	 * Use file as source for reader, read through a RandomAccessFile based handler
	 * @param f
	 */
	public LinearFileDynamicByteReader(File f) {
		super(f);
		// A file passed here is always read as a plain file; compressed inputs are recognised only
		// through setFile.
		fileHandler = new RandomAccessFileHandler();
	}
	
	/**
	 * Releases the buffer and handler streams if the reader is collected without an explicit
	 * dispose.
	 */
	public void finalize() throws Throwable {
        super.finalize();
        dispose();
    }
	
	/* (non-Javadoc)
	 * @see zalmerio.eye.data.inputs.io.LinearFileReader#updateFile(java.io.File, java.lang.String)
	 */
	public void updateFile(File f, String type) {
		super.updateFile(f, type);
	}
	
	/* (non-Javadoc)
	 * @see zalmerio.eye.data.inputs.io.LinearFileReader#setFile(java.io.File, java.lang.String)
	 */
	public void setFile(File f, String type) {
		// Picks the handler: an InnerZipFile reads its own entry; otherwise the type, or the file
		// extension when type is null, chooses zip, gzip or plain access, and any failure while
		// probing falls back to plain access. All reading state is then reset for the new file.
		super.setFile(f, type);
		try {
		if (f instanceof InnerZipFile){
			InnerZipFile innerF = (InnerZipFile) f;
			fileHandler = new ZipFileHandler(innerF.getEntry());
		} else if (type == null) {
			if ((f.getName().toLowerCase().endsWith(".gz"))) {
				fileHandler = new GZipFileHandler();
			} else if (f.getName().toLowerCase().endsWith(".zip")) {
				// The archive is opened and closed once only to check that it is a readable zip;
				// an exception here lands in the catch block and selects plain access.
				ZipFile z = new ZipFile(f, ZipFile.OPEN_READ);
				z.close();
				fileHandler = new ZipFileHandler();
			} else {
				fileHandler = new RandomAccessFileHandler();
			}
		} else if (type.equals("zip")) {
			ZipFile z = new ZipFile(f, ZipFile.OPEN_READ);
			z.close();
			fileHandler = new ZipFileHandler();
		} else if (type.equals("gzip")) {
			fileHandler = new GZipFileHandler();
			// The gzip length is computed up front, which can decompress the whole file; if that
			// throws, the catch switches to plain access.
			fileHandler.length();
		} else {
			fileHandler = new RandomAccessFileHandler();
		}
		} catch (Exception e) {
			fileHandler = new RandomAccessFileHandler();
		}
		// Position, cached length and window are reset so that no bytes of the previous file are
		// served from the old buffer.
		pointer = 0;
		currentLineNumber = updateLines ? 0 : -1;
		lastLength = -1;
		clearBuffer();
		calculateBlocksLimit();
	}
	
	/* (non-Javadoc)
	 * @see zalmerio.eye.data.inputs.io.LinearFileReader#setDataViewMode(int)
	 */
	public void setDataViewMode(int dataViewMode) {
		// The window size depends on the view mode, so it is recomputed only when the mode
		// actually changes.
		boolean change = (this.dataViewMode != dataViewMode);
		super.setDataViewMode(dataViewMode);
		if (change) {
			calculateBlocksLimit();
		}
	}
	
	/**
	 * View mode 1 uses the fixed ADMIN_READ_BLOCK; otherwise the window is one
	 * MIN_PERCENT_READ_BLOCK-th of the size, clamped between a minimum and a per-reader maximum.
	 * With defaults and one reader, a 50,000,000-byte file gives 5,000,000 and a 200,000,000-byte
	 * file is clamped to 10,000,000; with four readers the maximum is 2,500,000 and the minimum
	 * 10,000.
	 */
	protected void calculateBlocksLimit() {
		try {
		if (getDataViewMode() == 1) {
			readingBlock = ADMIN_READ_BLOCK;
		} else {
			long fLength = getSize();
			// A zero totalReaders throws here; the exception is logged and readingBlock keeps its
			// previous value.
			int maxBlock = MAX_READ_BLOCK / totalReaders;
			int minBlock = totalReaders > 1 ? MIN_DIVISION_BLOCK : MIN_READ_BLOCK;
			if (maxBlock < minBlock) {
				maxBlock = minBlock;
			}
			readingBlock = (int)(fLength / MIN_PERCENT_READ_BLOCK);
			readingBlock = readingBlock < minBlock ? minBlock : (readingBlock > maxBlock ? maxBlock : readingBlock);
		}
		} catch (Exception e) {
			log.error("Failed to calculate reading block", e);
		}
	}
	
	/* (non-Javadoc)
	 * @see zalmerio.eye.data.inputs.io.LinearFileReader#setTotalReaders(int)
	 */
	public void setTotalReaders(int totalReaders) {
		super.setTotalReaders(totalReaders);
		// Without a file there is no size to base the window on, so the recalculation waits for
		// setFile.
		if (file != null) {
			calculateBlocksLimit();
		}
	}
	
	/**
	 * Update buffer<br>
	 * buffered data is used to speed up IO operations<br>
	 * buffer query is done before read/seek
	 * @throws IOException
	 */
	public void updateBuffer() throws IOException {
		// Loads a window of up to readingBlock bytes around the pointer: copyLen bytes before it
		// and copyLen1 from it on, shifted inward at either end of the input. With a window of
		// 1,000,000 over 10,000,000 bytes and the pointer at 5,000,000, the window is [4,500,000,
		// 5,500,000); forward reading keeps only bufferBackOffest bytes behind, giving [4,995,000,
		// 5,500,000).
		long fLength = length();
		if (fLength == -1) {
			clearBuffer();
			return;
		}
		int len = -1;
		try {
			// A negative length is handled above, so len is the smaller of readingBlock and the
			// input length; num splits it evenly before and after the pointer.
			len = fLength > readingBlock? readingBlock : (int)fLength;
			int num = len / 2;
			long lastPart = fLength - pointer;
			long firstPart = pointer;
			int copyLen = num;
			int copyLen1 = num;
			boolean forward = forwardReading || getDataViewMode() == 6 || getDataViewMode() == 7;
			if (forward) {
				copyLen = bufferBackOffest > copyLen ? copyLen : bufferBackOffest;
				if (copyLen1 + pointer > fLength) {
					copyLen1 = (int)(fLength - pointer);
				} 
			}
			// Near the end the after-part is cut to what remains, and outside forward reading the
			// unused share moves behind the pointer: pointer 9,800,000 gives copyLen 800,000,
			// copyLen1 200,000 and window [9,000,000, 10,000,000). Near the start the reverse
			// happens: pointer 100,000 gives window [0, 1,000,000).
			if (lastPart < copyLen1) {
				if (!forward) {
					copyLen = len - (int)lastPart;
					copyLen = copyLen > firstPart ? (int)firstPart : copyLen;
				}
				copyLen1 = (int)lastPart;
			} else if (firstPart < copyLen) {
				copyLen1 = len - (int)firstPart;
				copyLen1 = copyLen1 > lastPart ? (int)lastPart : copyLen1;
				copyLen = (int)firstPart;
			}
			// The final window is [startCopy, endCopy), and its length equals the array size,
			// which keeps the invariant buffer.length == endBuffer - startBuffer.
			len = copyLen + copyLen1;
			long startCopy = pointer - copyLen;
			long endCopy = pointer + copyLen1;
			
			byte[] bytes = new byte[len];
			// The new window starts inside the old one, so the overlapping tail is copied from
			// memory and only the bytes beyond endBuffer are read from the file.
			if (startCopy >= startBuffer && startCopy < endBuffer) {
				long readLen0 = (int)(endBuffer - startCopy);
				int readLen = readLen0 > len ? len : (int)readLen0;
				System.arraycopy(buffer, (int)(startCopy - startBuffer), bytes, 0, readLen);
				if (len > readLen) {
					int readLen1 = len - readLen;
					fileHandler.open();
					fileHandler.seek(endBuffer);
					fileHandler.read(bytes, readLen, readLen1);
				}
				
			} else if (startCopy < startBuffer) {
				// The new window starts before the old one: the part up to startBuffer is read
				// from the file, the old buffer is copied after it, and any remainder beyond
				// endBuffer is read last.
				fileHandler.open();
				fileHandler.seek(startCopy);
				long readLen0 = startBuffer - startCopy;
				int readLen = readLen0 > len ? len : (int)readLen0;
				fileHandler.read(bytes, 0, readLen);
				if (len > readLen) {
					int readLen1 = (int)(endBuffer - startBuffer);
					int len1 = len - readLen;
					readLen1 = readLen1 > len1 ? len1 : readLen1;
					System.arraycopy(buffer, 0, bytes, readLen, readLen1);
					if (len1 > readLen1) {
						int readLen2 = len1 - readLen1;
						fileHandler.seek(endBuffer);
						fileHandler.read(bytes, readLen + readLen1, readLen2);
					}
				}
				
			} else {
				// No reusable overlap, so the whole window is read from the file.
				fileHandler.open();
				fileHandler.seek(startCopy);
				fileHandler.read(bytes, 0, len);
			}
			startBuffer = startCopy;
			endBuffer = endCopy;
			buffer = bytes;
			setBufferUpdated(true);
		} finally {
			// The handler is closed after every refill; stayOpen and the compressed handlers'
			// view-mode rules decide whether the stream really closes.
			if (fileHandler != null) {
				fileHandler.close();
			}
		}
	}
	/**
	 * Clear buffered data
	 */
	public void clearBuffer() {
		// An empty window makes every pointer fall outside it, so the next read triggers
		// updateBuffer.
		buffer = new byte[0];
		startBuffer = 0;
		endBuffer = 0;
	}
	
	/**
	 * Drops the buffer and forces the handler to release its streams whatever its stayOpen or view
	 * mode.
	 */
	public void dispose() {
		super.dispose();
		clearBuffer();
		if (fileHandler != null) {
			fileHandler.dispose();
		}
	}
	
	/* (non-Javadoc)
	 * @see zalmerio.eye.data.inputs.io.LinearFileReader#readByte0()
	 */
	public byte readByte0() throws IOException {
		// Depends on lastLength, which setFile resets to -1, so this returns -1 until length() has
		// run; it also counts newlines into currentLineNumber when line tracking is on.
		if (pointer >= lastLength) {
			return -1;
		}
		if (pointer < startBuffer || pointer >= endBuffer) {
			updateBuffer();
		}
		if (buffer.length == 0) {
			return -1;
		}
		byte b = buffer[(int)(pointer - startBuffer)];
		pointer++;
		if ((char)b == '\n' && isUpdateLines()) {
			currentLineNumber++;
		}
		return b;
	}
	
	/**
	 * Steps back byte by byte through prevByte and decrements currentLineNumber for each newline
	 * crossed, keeping the line counter in step with readByte0; failures are logged, not thrown.
	 */
	public void goBack(int amount) {
		try {
			for (int i=amount;i>0;i--) {
				byte b = prevByte();
				if ((char)b == '\n' && isUpdateLines()) {
					currentLineNumber--;
				}
			}
		} catch (Exception e) {
			log.error("failed to go back - pointer=" + pointer + "; amount="+amount+"; startBuffer=" + startBuffer, e);
		}
	}
	
	/* (non-Javadoc)
	 * @see zalmerio.eye.data.inputs.io.LinearFileReader#readByte()
	 */
	public byte readByte() throws IOException {
		// Queries length() only on a window miss, so reads inside the window cost no file access;
		// the end of data returns -1, the same value as a 0xFF byte.
		if (pointer < startBuffer || pointer >= endBuffer) {
			if (pointer >= length()) {
				return -1;
			}
			updateBuffer();
		}
		if (buffer.length == 0) {
			return -1;
		}
		byte b = buffer[(int)(pointer - startBuffer)];
		pointer++;
		return b;
	}
	
	/**
	 * The pointer is decremented first, so the returned byte is the one now under the pointer, and
	 * a following readByte returns it again; at position 0 it returns -1 without moving.
	 */
	public byte prevByte() throws IOException {
		if (pointer == 0) {
			return -1;
		}
		pointer--;
		if (pointer < startBuffer || pointer >= endBuffer) {
			updateBuffer();
		}
		if (buffer.length == 0) {
			return -1;
		}
		return buffer[(int)(pointer - startBuffer)];
	}
	/**
	 * Copies up to bytes.length bytes from the pointer and returns how many were copied, 0 at end
	 * of data; the count can be smaller than requested when the refilled window ends before the
	 * request does.
	 */
	public int read(byte[] bytes) throws IOException {
		if (getPointer() >= length()) {
			return 0;
		}
		int num = (int)(length() - pointer);
		num = num > bytes.length ? bytes.length : num;
		// A refill is triggered unless the whole requested range lies strictly inside the current
		// window.
		if (pointer < startBuffer || pointer+num >= endBuffer) {
			updateBuffer();
		}
		if (pointer + num > endBuffer) {
			num = (int)(endBuffer - pointer);
		}
		System.arraycopy(buffer, (int)(pointer - startBuffer), bytes, 0, num);
		pointer+=num;
		return num;
	}
	/* (non-Javadoc)
	 * @see zalmerio.eye.data.inputs.io.LinearFileReader#getPointer()
	 */
	public long getPointer() throws IOException {
		return pointer;
	}
	
	/* (non-Javadoc)
	 * @see zalmerio.eye.data.inputs.io.LinearFileReader#getLastLength()
	 */
	protected long getLastLength() {
		return lastLength;
	}
	/* (non-Javadoc)
	 * @see zalmerio.eye.data.inputs.io.LinearFileReader#length()
	 */
	public long length() throws IOException {
		// Returns -1 when no file is set or the handler fails, and stores a successful result in
		// lastLength for readByte0 and seek.
		if (file == null) {
			return -1;
		}
		try {
			lastLength = fileHandler.length();
		} catch (Exception e) {
			log.error("Failed to get length from file handler for file "+getFile(), e);
			return -1;
		}
		return lastLength;
	}
	/* (non-Javadoc)
	 * @see zalmerio.eye.data.inputs.io.LinearFileReader#getSize()
	 */
	public long getSize() throws Exception {
		// Uses the handler's size, so compressed inputs report their uncompressed size; failures
		// are logged and give -1.
		if (file == null) {
			return -1;
		}
		try {
			return fileHandler.getSize();
		} catch (Exception e) {
			log.error("Failed to get size from file handler for file "+getFile(), e);
			return -1;
		}
	}
	
	/* (non-Javadoc)
	 * @see zalmerio.eye.data.inputs.io.LinearFileReader#seek(long)
	 */
	public void seek(long pos) throws IOException {
		// Out-of-range positions are ignored silently; lastLength is checked first so that
		// length() is only queried when pos lies beyond the cached value. A position equal to the
		// length is accepted.
		if (pos < 0 || (pos > lastLength && pos > length())) {
			return;
		}
		pointer = pos;
	}
	
	/**
	 * Walks backwards until it meets any byte in checkBytes, leaving the pointer on that byte, or
	 * returns -1 at the start of data; a null array behaves like a single prevByte.
	 */
	public byte prevByte(byte[] checkBytes) throws IOException {
		byte b = prevByte();
		if (checkBytes == null) {
			return b;
		}
		while (b != -1) {
			for (int i=0;i<checkBytes.length;i++) {
				if (b == checkBytes[i]) {
					return b;
				}
			}
			b = prevByte();
		}
		return b;
	}
	
	/**
	 * Advances past the next line terminator, accepting \n, \r and \r\n, and consumes the second
	 * byte of each character in UTF-16LE; returns true when a terminator was passed and false when
	 * the end of data was reached first.
	 */
	public boolean goNextLine() throws IOException {
		boolean eol = false;
        int c = -1;
        while(true) {
			long before = getPointer();
			c = readByte();
			// A 0xFF data byte also reads as -1, but unlike the end of data it moves the pointer.
			if (c == -1 && getPointer() > before) {
				c = 0xFF;
			}
			switch (c) {
			case -1:
				if (isUTF16LE) {
					readByte(); // second byte of a UTF-16LE char
				}
				eol = true;
				break;
			case '\n':
				if (isUTF16LE) {
					readByte();
				}
				eol = true;
				break;
			case '\r':
				eol = true;
				long cur = getPointer();
				if (isUTF16LE) {
					readByte();
				}
				// A lone \r is a full terminator, so when the next byte is not \n the pointer
				// returns to cur rather than consuming that byte.
				if ((readByte()) != '\n') {
					seek(cur);
				} else if (isUTF16LE) {
					readByte();
				}
				
				break;
			}
			if (eol) {
				if (c != -1) {
					return true;
				} else {
					return false;
				}
			}
		}
	}
	
	/**
	 * Moves the pointer to the start of the previous line by walking back with prevChar, two steps
	 * per character in UTF-16LE, and returns false when the walk reaches the start of data (-1).
	 */
	public boolean goPrevLine() throws IOException {
		int b = 0;
		// At the very end of data with no trailing terminator, the pointer sits inside the last
		// line, so only that line's start has to be found rather than the start of the line before
		// it.
		boolean isEnd = lastLength > 0 && getPointer() == lastLength;
		byte[] bytes = new byte[]{'\n'};
		
		b = prevChar();
		if (isUTF16LE) {
			b = prevChar(); // second byte of a UTF-16LE char
		}
		// From a line start, the first prevChar lands on the previous line's terminator; otherwise
		// the loop below walks back to the current line's starting terminator.
		isEnd = isEnd && b != '\n' && b != '\r';
		if (!isEnd) {
			while (b != '\n' && b != -1 && b != '\r') {
				b = prevChar();
				if (isUTF16LE) {
					b = prevChar();
				}
			}
		}
		if (b == -1) {
			return false;
		}
		
		// Steps over the terminator just found, and over the \r of a \r\n pair, so that the next
		// loop scans the previous line's content.
		if (!isEnd) {
			b = prevChar();
			if (isUTF16LE) {
				b = prevChar();
			}
			if (b == '\r') {
				b = prevChar();
				if (isUTF16LE) {
					b = prevChar();
				}
			}
		}
		
		while (b != '\n' && b != '\r' && b != -1) {
			b = prevChar();
			if (isUTF16LE) {
				b = prevChar();
			}
		}
		
		// The walk stops on the terminator before the wanted line, so the pointer moves forward by
		// one character to the line's first byte.
		if ((b == '\r' || b == '\n') && b!=-1) {
			seek(getPointer() + (isUTF16LE ? 2 : 1));
		} 
		if (b != -1) {return true;}else{return false;}
	}
	
	/* (non-Javadoc)
	 * @see zalmerio.eye.data.inputs.io.LinearFileReader#updateLastLineNumber(long)
	 */
	protected void updateLastLineNumber(long pointer) throws IOException {
		int result = 0;
		long len = 0;
		long fileLength;
		long currPointer = getPointer();
		// A target beyond the cached position resumes counting from the cached line start and
		// number instead of rescanning from 0.
		if (pointer > lastLineNumberLength && lastLineNumberLength >= 0) {
			seek(lastLineNumberLength);
			len = lastLineNumberLength;
			fileLength = lastLineNumberLength;
			result = lastLineNumber;
		} else {
			seek(0);
			fileLength = 0;
		}
		
		int currLine = result;
		boolean not_eof = false;
		// Keeps the handler open during the scan so that window refills do not reopen, and for
		// compressed files re-decompress, the stream each time.
		fileHandler.setStayOpen(true);
		// goNextLine runs before the position test, so the loop stops one line after the line that
		// holds pointer, and result and len keep the last line start below pointer.
		while ((not_eof = goNextLine()) && fileLength < pointer) {
			result = currLine;
			len = fileLength;
			currLine++;
			fileLength = getPointer();
		}
		fileHandler.setStayOpen(false);
		fileHandler.close();
		
		// When the data ended before reaching pointer, the last counted line and its start
		// position are used.
		if (not_eof) {
		} else {
			result = currLine;
			len = fileLength;
		}
		seek(currPointer);
		lastLineNumberLength = len;
		lastLineNumber = result;
	}
	
	
	/**
	 * Steps one line at a time from currentLineNumber towards lineNumber and stops early when
	 * goNextLine or goPrevLine reports no further line, leaving currentLineNumber at the line
	 * actually reached.
	 */
	protected void goToLine(int lineNumber, boolean isForward) throws IOException {
		
		int currLine = currentLineNumber;
		while (currLine != lineNumber && (isForward ? goNextLine() : goPrevLine())) {
			if (isForward) {
				currLine++;
			}else{
				currLine--;
			}
		}
		currentLineNumber = currLine;
	}
	
	/**
	 * Find line number where byte pointer=pointer+len is located 
	 * @param len
	 * @return
	 */
	public int findLineNumber(long len) {
		// Counts from the current pointer plus len and returns lastLineNumber; errors are logged
		// and the previous lastLineNumber is returned.
		try {
			super.updateLastLineNumber(pointer+len);
		} catch (Exception e) {
			log.error("error retreiving line number", e);
		}
		return lastLineNumber;
	}

	/* (non-Javadoc)
	 * @see zalmerio.eye.data.inputs.io.LinearFileReader#setUpdateLines(boolean)
	 */
	public void setUpdateLines(boolean updateLines) {
		super.setUpdateLines(updateLines);
		// Turning tracking on restarts the counter at 0, so it is only correct when the pointer is
		// at the start of data.
		if (updateLines) {
			this.currentLineNumber = 0;
		}
	}

	/* (non-Javadoc)
	 * @see zalmerio.eye.data.inputs.io.LinearFileReader#readAndUpdateLineNumber(long)
	 */
	public void readAndUpdateLineNumber(long goToPointer) throws IOException {
		// Clamps the target to the input length, then moves line by line with readLine or prevLine
		// until the pointer passes the target or no line remains, so the pointer ends on a line
		// boundary rather than exactly at goToPointer.
		int line = -1;
		long len = length();
		if (goToPointer > len) {
			goToPointer = len;
		}
		if (pointer <= goToPointer) {
			while (pointer < goToPointer && readLine() != null ) {
			}
		} else {
			while (pointer > (goToPointer) && prevLine() != null) {
			}
		}
	}

	public int getReadingBlock() {
		return readingBlock;
	}

	public void setReadingBlock(int readingBlock) {
		this.readingBlock = readingBlock;
	}

	/**
	 * Close underlying file handler
	 * @throws Exception
	 */
	public void closeFileHandler() throws Exception {
		// Subject to the handler's stayOpen and view-mode checks, so the stream may stay open.
		fileHandler.close();
	}
	/**
	 * Get buffered string.
	 * @param abs
	 * @param len
	 * @return
	 */
	public String getStringFromBuffer(int abs, int len) {
		// abs is an absolute file offset converted to a buffer index; the range must lie inside
		// the current window, and the bytes are decoded with the platform default charset.
		return new String(buffer, abs-(int)startBuffer, len);
	}

	@Override
	protected void updateByDataViewMode() {
		// Lets the active handler react to a view mode change; only the gzip handler does
		// anything.
		if (fileHandler != null) {
			fileHandler.updateByDataViewMode();
		}
	}
	
	/**
	 * Reads numBytes from the pointer and returns them as hex, reversing their order when asked;
	 * null when fewer bytes remain, although the pointer still advances over what was read.
	 */
	public String readHex(boolean reverse, int numBytes) throws Exception {
		byte[] bytes = new byte[numBytes];
		int read = read(bytes);
		if (read < bytes.length) {
			return null;
		}
		if (reverse) {
			bytes = FileUtil.updateReverseBytes(bytes);
		}
		return ZalmerioUtil.bytesToHex(bytes);
	}
	
	/**
	 * Same pattern for 4, 8 and 2 bytes: a short read returns -1, otherwise FileUtil decodes the
	 * bytes after an optional reversal.
	 */
	public int readInt(boolean reverse) throws Exception {
		byte[] bytes = new byte[4];
		int read = read(bytes);
		if (read < bytes.length) {
			return -1;
		}
		if (reverse) {
			bytes = FileUtil.updateReverseBytes(bytes);
		}
		return FileUtil.readInt(bytes);
	}
	
	public long readLong(boolean reverse) throws Exception {
		byte[] bytes = new byte[8];
		int read = read(bytes);
		if (read < bytes.length) {
			return -1;
		}
		if (reverse) {
			bytes = FileUtil.updateReverseBytes(bytes);
		}
		return FileUtil.readLong(bytes);
	}
	
	public int readShort(boolean reverse) throws Exception {
		byte[] bytes = new byte[2];
		int read = read(bytes);
		if (read < bytes.length) {
			return -1;
		}
		if (reverse) {
			bytes = FileUtil.updateReverseBytes(bytes);
		}
		return FileUtil.readShort(bytes);
	}

	/**
	 * Reads a range through a fresh handler or RandomAccessFile, so the shared window and the main
	 * handler's position stay untouched; returns null if it fails before the array is allocated.
	 */
	@Override
	public byte[] read(long pos, int len, boolean deflate) {
		byte[] bytes = null;
		// With deflate set, pos counts uncompressed bytes, so a gzip read decompresses from the
		// start up to pos.
		if (deflate && fileHandler instanceof GZipFileHandler) {
			GZipFileHandler fh = null;
			try {
				fh = new GZipFileHandler();
				fh.open();
				fh.seek(pos);
				bytes = new byte[len];
				fh.read(bytes, 0, len);
			} catch (Exception e) {
				log.error("Failed to read gzip file", e);
			} finally {
				if (fh != null) {
					try {
						fh.close0();
					} catch (IOException e) {
						log.error("Failed to close gzip file", e);
					}
				}
			}
		} else if (deflate && fileHandler instanceof ZipFileHandler) {
			ZipFileHandler fh = null;
			try {
				// The new handler reuses the entry of the current one so that it reads the same
				// archive member.
				fh = new ZipFileHandler(((ZipFileHandler) fileHandler).entry);
				fh.open();
				fh.length();
				fh.seek(pos);
				bytes = new byte[len];
				fh.read(bytes, 0, len);
			} catch (Exception e) {
				log.error("Failed to read zip file", e);
			} finally {
				if (fh != null) {
					try {
						fh.close0();
					} catch (IOException e) {
						log.error("Failed to close zip file", e);
					}
				}
			}
		} else {
			// Without deflate, or for plain files, pos is a raw byte offset in the file on disk.
			RandomAccessFile racf = null;
			try {
				racf = new RandomAccessFile(file, "r");
				racf.seek(pos);
				bytes = new byte[len];
				racf.read(bytes);
			} catch (Exception e) {
				log.error("Failed to read file", e);
			} finally {
				closeFile(racf);
			}
		}
		return bytes;
	}

	
	/**
	 * With real data requested, samples the first and last blockSize bytes, or the whole file when
	 * it is no longer than two blocks, then derives the BOM length from the first block and sets
	 * the UTF-16LE flag from the encoding.
	 */
	public BlockInfo[] getBlocks(boolean readActualData) {
		if (!readActualData) {
			return super.getBlocks(readActualData);
		}
		BlockInfo[] blocks = null;
		try {
			// file.length() is the size on disk, so the block positions are raw file offsets even
			// for compressed inputs.
			if (file.length() > blockSize * 2) {
				blocks = new BlockInfo[2];
				byte[] bytes = read(0, blockSize);
				blocks[0] = new BlockInfo(0, bytes);
				long p = file.length() - blockSize;
				
				bytes = read(p, blockSize);
				blocks[1] = new BlockInfo(p, bytes);
			} else {
				blocks = new BlockInfo[1];
				byte[] bytes = read(0, (int)file.length());
				blocks[0] = new BlockInfo(0, bytes);
			}
			// The BOM is looked for only in the first block because it can only appear at offset
			// 0.
			bomChars = ZalmerioI18nUtil.getBomBytesCount(blocks[0].bytes);
			if(enc != null && enc.equals("UTF-16LE")) {
				isUTF16LE = true;
			}
		} catch (Exception e) {
			log.error("Failed to update block info", e);
		}
		
		return blocks;
	}

}
