/*
 * Serves a remote file's bytes through SSH handlers from a sliding in-memory window. readByte,
 * readByte0, prevByte and read(byte[]) take bytes from buffer and call updateBuffer whenever the
 * pointer leaves [bufferStart, bufferEnd). updateBuffer picks a handler call (forward or backward
 * window, direct read, go to start or end, reopen after growth) from where the pointer sits
 * relative to the buffer marks. An online handler on a long-lived session feeds that buffer, and
 * in fast-read view modes a background runner thread prefetches its next window. A separate
 * offline handler, prepared and closed around each call, serves block metadata, random reads and
 * equality checks; setMedia must come before init, which dereferences media.
 */
package zalmerio.eye.data.inputs.io;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.log4j.Logger;

import zalmerio.eye.data.log.external.MediaFile;
import zalmerio.eye.media.telsh.SSHFileHandlerRunner;
import zalmerio.eye.media.telsh.SshFileHandler;
import zalmerio.eye.media.telsh.SshFileHandlerResult;
import zalmerio.eye.media.telsh.TelShManager;
import zalmerio.eye.media.telsh.TelShSession;
import zalmerio.eye.media.telsh.TelShSessionRequest;
import zalmerio.eye.util.ZalmerioI18nUtil;

public class LinearFileSshMediaReader extends LinearFileReader {
	static Logger log = Logger.getLogger(LinearFileSshMediaReader.class);
	protected int defaultBlockSize;
	protected int terminalCols;
	protected int minTerminalRows;
	protected int maxTerminalRows;	
	/**
	 * Semicolon-separated list of data view modes that use background prefetch; parsed by
	 * initFastReadModes into fastReadModes.
	 */
	protected String fastReadModesStr;
	/**
	 * When true, the whole buffer is appended to the index-error log message in the byte readers.
	 */
	protected boolean doPrintBytesToLog = false;
	protected TelShManager media;
	protected TelShSession onlineSession;
	/**
	 * Serves the sliding buffer; the offline handler is supplied from outside through
	 * setOfflineHandler.
	 */
	protected SshFileHandler onlineHandler;
	protected SshFileHandler offlineHandler;
	protected boolean initialized = false;
	/**
	 * True only after initSession succeeds on the current online handler; reset whenever
	 * updateBuffer builds a new handler.
	 */
	protected boolean onlineShellStarted = false;
	
	/**
	 * Set by dispose so that failures during an in-flight read are neither logged nor reported as
	 * finished-ok.
	 */
	protected boolean isCancel = false;
	/**
	 * Holds the bytes of file positions [bufferStart, bufferEnd), so buffer[i] is position
	 * bufferStart + i; bufferMiddle splits the older window from the newest one added.
	 */
	protected byte[] buffer;
	protected long bufferStart;
	protected long bufferMiddle;
	protected long bufferEnd;
	/**
	 * Absolute file position of the next byte to read.
	 */
	protected long pointer;	
	protected int terminalRows;	
	
	protected HashSet fastReadModes = null;
	protected SSHFileHandlerRunner handlerRunner = null;
	protected Thread handlerRunerThread = null;
	/**
	 * Guards creating, starting and disposing the runner and its thread so they never interleave.
	 */
	protected Object handlerRunnerLock = new Object();
		
	public LinearFileSshMediaReader(){
		super();
		// Line tracking is switched off for this reader; isUpdateLines also always answers false.
		updateLines = false;
	}
	
	public LinearFileSshMediaReader(File f){
		super(f);
		updateLines = false;
	}
	
	protected void initFastReadModes(){
		// String.split drops trailing empty items, so the default "-1;" yields the single mode
		// "-1" and "2;5" yields "2" and "5".
		String[] fastReadModesArr = fastReadModesStr.split(";");		
		fastReadModes = new HashSet();
		for (int i = 0; i < fastReadModesArr.length; i++){
			fastReadModes.add(String.valueOf(fastReadModesArr[i]));
		}
	}
	
	/**
	 * With all marks at zero, any non-negative pointer satisfies pointer >= bufferEnd, so the next
	 * byte read always triggers updateBuffer.
	 */
	public void clearBuffer(){
		buffer = new byte[0];
		bufferStart = 0;
		bufferMiddle = 0;
		bufferEnd = 0;
	}

	@Override
	public void dispose() {
		if (log.isDebugEnabled()){
			log.debug("Started dispose with file " + file.getPath());
		}
		// Set before anything is torn down, so an updateBuffer still running sees the cancel and
		// stays quiet.
		isCancel = true;
		super.dispose();
		clearBuffer();
		// The runner reads through onlineHandler, so it is stopped before that handler is
		// disposed.
		closeHandlerRunner();
		if (onlineHandler != null){
			if (log.isDebugEnabled()){
				log.debug("Started disposing onlineHandler with file " + file.getPath());
			}
			onlineHandler.dispose();
			if (log.isDebugEnabled()){
				log.debug("Finished disposing onlineHandler with file " + file.getPath());
			}
			onlineHandler = null;
		}
		if (onlineSession != null){
			try {
				media.closeSession(onlineSession);
			} catch (IOException e) {
				log.error("failed to close session for file" + file.getPath(), e);
			}
			onlineSession = null;
		}
		initialized = false;
		onlineShellStarted = false;
		if (log.isDebugEnabled()){
			log.debug("Finished dispose with file " + file.getPath());
		}
	}
	
	protected void closeHandlerRunner(){
		// Interrupting and nulling the thread under the lock keeps prepareNextWindowFromRunner
		// from starting a fresh thread halfway through teardown.
		synchronized (handlerRunnerLock){
			if (handlerRunerThread != null){
				handlerRunerThread.interrupt();
				handlerRunerThread = null;
			}
			
			if (handlerRunner != null){
				handlerRunner.dispose();
				handlerRunner = null;
			}
		}
	}

	/**
	 * Loads the window the pointer needs; callers check isUpdateBufferFinishedOk afterwards, and
	 * only one branch below runs per call.
	 */
	public void updateBuffer() throws IOException{
		isCancel = false;
		long fLength = length();
		// length() returns -1 when there is no file or its length cannot be read; the buffer is
		// emptied so readers return -1.
		if (fLength == -1){
			clearBuffer();
			return;
		}
		// Stays false unless a branch completes; every early return without success leaves readers
		// returning -1.
		setUpdateBufferFinishedOk(false);
		int copyLength1 = 0;
		int copyLength2 = 0;
		SshFileHandlerResult result = null;
		byte[] bytes;
		if (!initialized){
			init();
		}
		if (initialized){
			// A fresh handler needs its shell set up again, which is why onlineShellStarted is
			// cleared here.
			if (onlineHandler == null || !onlineHandler.canBeUsed()){
				onlineShellStarted = false;
				TelShSessionRequest sessionRequest = new TelShSessionRequest();
				sessionRequest.setLargeWindows(true);
				onlineSession = media.getSession(sessionRequest);
				if (onlineSession == null){
					log.error("Failed to get new session for online handler of file " + file.getName(), new Throwable());
					return;
				}				
				calculateTerminalRows();
				onlineHandler = media.createSshhandler(onlineSession, true, terminalCols, terminalRows, -1);
				onlineHandler.setFastForward(isFastForward());
				onlineHandler.setLength(file.length());
			}
			if (!onlineShellStarted){
				onlineShellStarted = initSession(onlineHandler);
			}
		}
		if (initialized && onlineShellStarted){
			if (log.isDebugEnabled()){
				log.debug("Updating buffer: pointer = " + pointer + ", bufferStart = " + bufferStart
						+ ", bufferMiddle = " + bufferMiddle + ", bufferEnd = " + bufferEnd +
						", bufferLength = " + buffer.length + " with file " + file.getPath());
			}
			
			boolean setUpdate = true;
			boolean setUpdateBufferFinished = true;
			try{
				// On the first use of a handler, opening may already produce a window that covers
				// the pointer, in which case nothing else is needed.
				if (!onlineHandler.isOpened() && pointer != bufferStart){
					result = onlineHandler.open(file.getPath(), updateLines);
					if (result != null){
						updateBufferData(result);
						if (pointer >= bufferStart && pointer < bufferEnd){
							if (!isCancel){
								setUpdateBufferFinishedOk(true);
							}
							setBufferUpdated(true);
							return;
						}
					}
				}

				// Prefetched windows are appended whatever the pointer is. If middle equals end
				// the whole buffer is kept; otherwise [start, middle) is dropped. Example: buffer
				// [0,200) middle 100 plus a 100-byte result ending at 300 gives [100,300) middle
				// 200.
				if (isBackgroundMode() && handlerRunner != null){
					result = getNextResultFromRunner();
					if (result != null){
						if (result.isNotConsistent()){
							adjustNonConsistentResult(result);
						}else{
							if (bufferMiddle == bufferEnd){
								copyLength1 = (int)(bufferMiddle - bufferStart);
								copyLength2 = result.getLength();									
								bytes = new byte[copyLength1 + copyLength2];
								System.arraycopy(buffer, 0, bytes, 0, copyLength1);
								System.arraycopy(result.getBytes(), 0, bytes, copyLength1, copyLength2);
								updateBufferData(bufferStart, bufferMiddle, result.getEndPosition(), bytes);
							}else{
								copyLength1 = (int)(bufferEnd - bufferMiddle);
								copyLength2 = result.getLength();									
								bytes = new byte[copyLength2 + copyLength1];
								System.arraycopy(buffer, (int)(bufferMiddle - bufferStart), bytes, 0, copyLength1);
								System.arraycopy(result.getBytes(), 0, bytes, copyLength1, copyLength2);
								updateBufferData(bufferMiddle, bufferEnd, result.getEndPosition(), bytes);
							}
							
						}
						if (!isCancel){
							setUpdateBufferFinishedOk(true);
						}
					}
					setBufferUpdated(true);
					return;
				}else if (pointer < bufferStart - 1){
					if (pointer == 0){
						result = onlineHandler.goToBeginning();
					}else{
						result = onlineHandler.read(pointer, -1);
					}
					if (result != null){
						if (result.isNotConsistent()){
							adjustNonConsistentResult(result);
						}else{
							updateBufferData(result);
						}
					}else{
						setUpdateBufferFinished = false;
					}
				}else if (pointer == bufferStart - 1){
					boolean needToRead = true;
					if (bufferStart != onlineHandler.getWindowStart()){
						if (bufferMiddle == onlineHandler.getWindowStart()){
							result = onlineHandler.backwardOneWindow();
							if (result == null){
								needToRead = false;
								setUpdateBufferFinished = false;
							}
						}else{
							needToRead = false;
							result = onlineHandler.read(pointer, -1);
							if (result != null){
								if (result.isNotConsistent()){
									adjustNonConsistentResult(result);
								}else{
									updateBufferData(result);
								}
							}else{
								setUpdateBufferFinished = false;
							}
						}							
					}
					if (needToRead){							
						result = onlineHandler.backwardOneWindow();
						if (result != null){
							if (result.isNotConsistent()){
								adjustNonConsistentResult(result);
							}else{
								// Prepends the new window and keeps only the older half. Example:
								// buffer [200,400) middle 300 and a result [100,200) give
								// [100,300) middle 200.
								copyLength1 = (int)(bufferMiddle - bufferStart);
								copyLength2 = result.getLength();									
								bytes = new byte[copyLength2 + copyLength1];//respect middle
								System.arraycopy(buffer, 0, bytes, copyLength2, copyLength1);
								System.arraycopy(result.getBytes(), 0, bytes, 0, copyLength2);
								updateBufferData(result.getStartPosition(), bufferStart, bufferMiddle, bytes);
							}
						}else{
							setUpdateBufferFinished = false;
						}
					}
				}else if (pointer == bufferStart){
					// At bufferStart only an unopened handler is acted on; after the first open,
					// background prefetch starts if bytes remain past bufferEnd.
					if (!onlineHandler.isOpened()){
						result = onlineHandler.open(file.getPath(), updateLines);
						if (result != null){
							if (result.isNotConsistent()){
								adjustNonConsistentResult(result);
							}else{
								updateBufferData(result);
							}
							if (isBackgroundMode() && bufferEnd < length()){
								prepareNextWindowFromRunner("FirstTime");
							}
						}else{
							setUpdateBufferFinished = false;
						}							
					}
				}else if (length() > onlineHandler.getLength() && pointer >= onlineHandler.getLength()
						&& pointer < length()){
					onlineHandler.setLength(length());
					result = onlineHandler.reOpen(file.getPath(), updateLines);
					if (result != null){
						result = onlineHandler.read(pointer, -1);
						if (result != null){
							if (result.isNotConsistent()){
								adjustNonConsistentResult(result);
							}else{
								updateBufferData(result);
							}
						}else{
							setUpdateBufferFinished = false;
						}
					}else{
						setUpdateBufferFinished = false;
					}						
				}else if (pointer == bufferMiddle){
					result = onlineHandler.forwardOneWindow();
					if (result != null){
						if (result.isNotConsistent()){
							adjustNonConsistentResult(result);
						}else{
							copyLength1 = (int)(bufferMiddle - bufferStart);
							copyLength2 = result.getLength();
							bytes = new byte[copyLength1 + copyLength2];	//respect middle								
							System.arraycopy(buffer, 0, bytes, 0, copyLength1);
							System.arraycopy(result.getBytes(), 0, bytes, copyLength1, copyLength2);
							updateBufferData(bufferStart, bufferMiddle, result.getEndPosition(), bytes);
						}
					}else{
						setUpdateBufferFinished = false;
					}
				}else if (pointer == bufferEnd){
					boolean needToRead = true;
					// Same realignment as the backward case: if the handler window ends at
					// bufferMiddle, one extra forward step catches it up. Any other mismatch reads
					// directly at the pointer.
					if (bufferEnd != onlineHandler.getWindowEnd()){
						if (bufferMiddle == onlineHandler.getWindowEnd()){
							result = onlineHandler.forwardOneWindow();
							if (result == null){
								needToRead = false;
								setUpdateBufferFinished = false;
							}
						}else{
							needToRead = false;
							result = onlineHandler.read(pointer, -1);
							if (result != null){
								if (result.isNotConsistent()){
									adjustNonConsistentResult(result);
								}else{
									updateBufferData(result);
								}
							}else{
								setUpdateBufferFinished = false;
							}
						}							
					}							
					if (needToRead){
						result = onlineHandler.forwardOneWindow();
						if (result != null){
							if (result.isNotConsistent()){
								adjustNonConsistentResult(result);
							}else{
								// Keeps [middle, end) and adds the new window. Example: [0,200)
								// middle 100 and a result [200,300) give [100,300) middle 200.
								copyLength1 = (int)(bufferEnd - bufferMiddle);
								copyLength2 = result.getLength();									
								bytes = new byte[copyLength2 + copyLength1];//respect middle
								System.arraycopy(buffer, (int)(bufferMiddle - bufferStart), bytes, 0, copyLength1);
								System.arraycopy(result.getBytes(), 0, bytes, copyLength1, copyLength2);
								updateBufferData(bufferMiddle, bufferEnd, result.getEndPosition(), bytes);
							}
						}else{
							setUpdateBufferFinished = false;
						}
					}				
				}else if (pointer == length() - 1){
					boolean needToRead = true;
					if (length() > onlineHandler.getLength()){
						onlineHandler.setLength(length());
						result = onlineHandler.reOpen(file.getPath(), updateLines);
						if (result == null){
							needToRead = false;
							setUpdateBufferFinished = false;
						}
					}
					
					if (needToRead){
						result = onlineHandler.goToEnd();
						if (result != null){
							if (result.isNotConsistent()){
								adjustNonConsistentResult(result);
							}else{
								// The end window is replaced by a direct read at the pointer only
								// when it reaches past both the pointer and the current length.
								if (pointer < result.getEndPosition() && length() < result.getEndPosition()){
									result = onlineHandler.read(pointer, -1);
									if (result != null){
										if (result.isNotConsistent()){
											adjustNonConsistentResult(result);
										}else{
											updateBufferData(result);
										}
									}else{
										setUpdateBufferFinished = false;
									}
								}else{
									updateBufferData(result);
								}
							}
						}else{
							setUpdateBufferFinished = false;
						}
					}
				}else if (pointer > bufferEnd){
					result = onlineHandler.read(pointer, -1);
					if (result != null){
						if (result.isNotConsistent()){
							adjustNonConsistentResult(result);
						}else{
							updateBufferData(result);
						}
					}else{
						setUpdateBufferFinished = false;
					}
				}else{
					setUpdate = false;
					setUpdateBufferFinished = false;
					log.error("updateBuffer will have no effect on the buffer: pointer = " + pointer + ", bufferStart = " + bufferStart 
							+ ", bufferMiddle = " + bufferMiddle + ", bufferEnd = " + bufferEnd + ", bufferLength = " + buffer.length, new Throwable());
				}
			}catch (Exception e){
				setUpdateBufferFinished = false;
				if (!isCancel){
					log.error("Failed to update the buffer for file " + ((file != null) ? file.getPath() : ""), e);
					setError(true);
					if (e instanceof IOException){
						throw (IOException)e;
					}
					
					try{
						throw (IOException)(new IOException(e.getMessage()).initCause(e));
					}catch (Throwable t){
						throw new IOException(e.getMessage());
					}
				}
			}
			
			// Cleared only by the no-effect branch, so every other outcome marks the buffer as
			// updated.
			if (setUpdate){
				setBufferUpdated(true);
			}
			if (setUpdateBufferFinished && !isCancel){
				setUpdateBufferFinishedOk(true);
			}
		}else{
			log.error("Online shell not started, cannot update buffer for file " + file.getPath(), new Throwable());
			setError(true);
		}
		
	}
	
	/**
	 * The runner object is reused, but each call starts a new thread over it; the name only labels
	 * the thread.
	 */
	private void prepareNextWindowFromRunner(String name){
		synchronized (handlerRunnerLock){
			if (handlerRunner == null){
				handlerRunner = new SSHFileHandlerRunner(onlineHandler);
			}
			handlerRunerThread = new Thread(handlerRunner, name);
			handlerRunerThread.start();
		}			
	}
	
	/**
	 * Blocks until the running prefetch has finished, takes its window, and then starts the next
	 * prefetch unless the runner reached end of file. A runner error becomes an IOException.
	 */
	private SshFileHandlerResult getNextResultFromRunner() throws IOException{
		SshFileHandlerResult result = null;
		// Read into a local so that closeHandlerRunner nulling the field concurrently cannot cause
		// a null dereference here.
		SSHFileHandlerRunner currentRunner = handlerRunner;
		if (currentRunner == null){
			prepareNextWindowFromRunner("NotExpected");
			currentRunner = handlerRunner;
		}
		if (currentRunner != null){
			waitForRunnerThread();
			if (currentRunner.isError()){
				log.error("Failed to get next result from runner of file " + file.getName(), new Throwable());
				throw new IOException("Failed to get next windows from runner");
			}
			result = currentRunner.getNextResult();
			if (!currentRunner.isEOF()){
				prepareNextWindowFromRunner("Regular");
			}
			currentRunner.clearError();
		}		
		return result;
	}
	
	/**
	 * Uses a local copy for the same reason; an interrupt during join is ignored and the method
	 * just returns.
	 */
	protected void waitForRunnerThread(){
		Thread currentHandlerRunerThread = handlerRunerThread;
		if (currentHandlerRunerThread != null && currentHandlerRunerThread.isAlive()){
			try {
				currentHandlerRunerThread.join();
			} catch (InterruptedException e) {
			}
		}
	}
	
	protected boolean isBackgroundMode(){
		boolean isBackgroundMode = false;
		// The view mode is compared as text; with the default set this holds only in mode -1.
		isBackgroundMode = (fastReadModes != null && fastReadModes.contains(String.valueOf(dataViewMode)));
		return isBackgroundMode;
	}
	
	/**
	 * Replaces the passed result with the handler's current window and stores it as one window
	 * (middle set to end), so the next forward append keeps all of it. A window reaching past the
	 * known length raises both the file's length and lastLength; this needs file to be a
	 * MediaFile.
	 */
	private void adjustNonConsistentResult(SshFileHandlerResult result){
		try {
			result = onlineHandler.getCurrentWindow();
			if (result != null){
				result.setMiddlePosition(result.getEndPosition());
				updateBufferData(result);
				if (result.getEndPosition() > length()){
					long newLength = result.getEndPosition();
					((MediaFile)file).setLength(newLength);
					lastLength = newLength;
				}					
				return;
			}
		} catch (IOException e) {
			log.error("Failed to adjust non consistent result", e);
		}
	}
	
	private void updateBufferData(SshFileHandlerResult result){
		// A single fresh window: middle equals end, so later forward appends keep the whole of it.
		updateBufferData(result.getStartPosition(), result.getEndPosition(), result.getEndPosition(), result.getBytes());
	}
	
	private void updateBufferData(long bufferStart, long bufferMiddle, long bufferEnd, byte[] bytes){
		this.bufferStart = bufferStart;
		this.bufferMiddle = bufferMiddle;
		this.bufferEnd = bufferEnd;
		this.buffer = bytes;		
	}
	
	public void setFile(File f, String type){
		super.setFile(f, type);
		pointer = 0;
		// Always yields -1 here, because isUpdateLines is always false.
		currentLineNumber = (isUpdateLines()) ? 0 : -1;
		clearBuffer();
	}
	
	protected void updateCompareInfo(){
		// Comparison info needs the offline SSH path, so it is skipped until media is set.
		if (media != null){		
			super.updateCompareInfo();
		}
	}
	
	public void updateBlocksInfo(){
		updateBlocksInfo(blockSize);
	}
	
	/**
	 * Reads the first min(file length, metaDataBlockSize) bytes and stores them as the only block,
	 * at position 0, together with its BOM byte count. Example: a 300-byte file with block size
	 * 512 copies 300 bytes. The array is sized before the copy, so a shorter result leaves
	 * trailing zeros.
	 */
	protected void updateBlocksInfo(int metaDataBlockSize){
		isCancel = false;
		SshFileHandlerResult result = null;
		int copyLength = 0;
		initOfflineHandler();
		
		try {			
			if (file.length() > metaDataBlockSize){
				copyLength = metaDataBlockSize;
			}else{
				copyLength = (int)file.length();
			}
			byte[] bytes = new byte[copyLength];						
			result = offlineHandler.open(file.getPath(), false);			
			if (result != null){				
				copyLength = (result.getLength() > copyLength) ? copyLength : result.getLength();									
				System.arraycopy(result.getBytes(), 0, bytes, 0, copyLength);
				this.blocks = new BlockInfo[1];
				this.blocks[0] = new BlockInfo(0, bytes);
				this.bomChars = ZalmerioI18nUtil.getBomBytesCount(this.blocks[0].bytes);
			}else{
				if (!isCancel){
					if (offlineHandler.getStatus() == null 
							|| !offlineHandler.getStatus().isFailed()){
						log.error("Result of openning file " + file.getPath() + " is null", new Throwable());
					}
					setError(true);
					this.blocks = null;
				}
			}
		} catch (Exception e) {
			log.error("Failed to update block info for file " + file.getPath(), e);
			setError(true);
			this.blocks = null;
		}
		// Reached on every path, including failures, because the catch above handles all
		// exceptions.
		disposeOfflineHandler();
	}
	
	public BlockInfo[] getBlocks(long start, long end){
		return getBlocks(start, end, blockSize);
	}
	
	/**
	 * Cached blocks are returned unless the array is missing or empty. Only a missing or empty
	 * array triggers a fresh read.
	 */
	public BlockInfo[] getBlocks(long start, long end, int metaDataBlockSize){
		isCancel = false;
		// Both bounds -1 means "whatever is cached", even when blocks is null.
		if (start == -1 && end == -1){
			return blocks;
		}else if (blocks != null && blocks.length > 0){
			return blocks;
		}
		updateBlocksInfo(metaDataBlockSize);
		return blocks;
	}	
	
	/**
	 * Returns the bytes from the offline handler, or null on failure. len is first clamped to the
	 * file end: pos 90, len 20, length 100 gives len 10. If the length cannot be read, the clamp
	 * is skipped.
	 */
	public byte[] read(long pos, int len, boolean deflate){
		isCancel = false;
		byte[] bytes = (byte[])null;
		SshFileHandlerResult result = null;

		try {
			if (pos + len > length()){
				len = (int)length() - (int)pos;				
			}
		} catch (IOException e) {			
		}

		initOfflineHandler();
		try {
			result = offlineHandler.open(file.getPath(), false);
			if (result != null){
				if (this.length() > 0){
					// A range inside the window from open is trimmed in place; otherwise a
					// separate read fetches it. For an empty file, the open result is returned as
					// it is.
					if (pos >= result.getStartPosition() && pos + len <= result.getEndPosition()){
						offlineHandler.adjustResult(result, pos, len);
					}else{
						result = offlineHandler.read(pos, len);
					}
				}
				if (result != null){
					bytes = result.getBytes();
				}else{
					if (!isCancel){
						log.error("Result of reading " + len + " bytes from position " + pos 
								+ " from file " + file.getPath() + " is null.", new Throwable());
						setError(true);
					}
				}				
			}else{
				if (!isCancel){
					if (offlineHandler.getStatus() == null 
							|| !offlineHandler.getStatus().isFailed()){
						log.error("Result of openning file " + file.getPath() + " is null.", new Throwable());
					}
					setError(true);
				}
			}
		} catch (IOException e) {
			log.error("Failed to read " + len + " bytes from position " + pos + " from file " 
					+ file.getPath(), e);
			setError(true);
		}				
		disposeOfflineHandler();
		return bytes;
	}
	
	/**
	 * False if the file is now shorter than the last length seen; true without reading if
	 * comparison info is not kept. Otherwise each stored block is read again and compared byte for
	 * byte. A block that would run past f's end, or a missing block array, gives false.
	 */
	public boolean checkEquals(File f){
		isCancel = false;
		if (lastLength > f.length()){
			return false;
		}
		if (!isKeepCompareInfo()){
			return true;
		}
		SshFileHandlerResult res = null;
		boolean result = true;
		initOfflineHandler();

		try {
			res = offlineHandler.open(f.getPath(), false);
			if (res != null){
				if (blocks != null){
					for (int i = 0; result && i < blocks.length; i++){
						if (f.length() - blocks[i].point >= blocks[i].bytes.length){
							// Only the block's start is tested against the current window, and res
							// is carried over from block to block.
							if (blocks[i].point >= res.getStartPosition() && blocks[i].point < res.getEndPosition()){
								offlineHandler.adjustResult(res, blocks[i].point, blocks[i].bytes.length);
							}else{
								res = offlineHandler.read(blocks[i].point, blocks[i].bytes.length);
							}
							if (res != null){								
								result = Arrays.equals(blocks[i].bytes, res.getBytes());								
							}else{
								if (!isCancel){
									log.error("Result of reading " + blocks[i].bytes.length + " bytes from position " + blocks[i].point 
											+ " from file " + file.getPath() + " is null.", new Throwable());
									setError(true);
								}
							}
						}else{
							result = false;
						}
					}					
				}else{
					result = false;
				}
			}else{
				if (!isCancel){
					if (offlineHandler.getStatus() == null 
							|| !offlineHandler.getStatus().isFailed()){
						log.error("Result of openning file " + f.getPath() + " is null.", new Throwable());
					}
					setError(true);
				}
			}
		} catch (IOException e) {
			log.error("Failed to read from file " + f.getPath(), e);
			setError(true);
			result = false;
		}
		disposeOfflineHandler();
		return result;
	}
	
	/**
	 * Steps back first and then loads if needed, so a failed load leaves the pointer moved back.
	 * At position 0 it returns -1 without moving.
	 */
	public byte prevByte() throws IOException{
		if (pointer == 0){
			return -1;
		}
		pointer -= 1;
		boolean calledUpdateBuffer = false;
		if (pointer < bufferStart || pointer >= bufferEnd){
			calledUpdateBuffer = true;
			updateBuffer();
		}		
		if (buffer.length == 0){
			return -1;		
		}
		if (calledUpdateBuffer && !isUpdateBufferFinishedOk()){
			return -1;
		}
		byte b = -1;
		try{
			b = buffer[(int)(pointer - bufferStart)];
		}catch (ArrayIndexOutOfBoundsException e){
			String message = "An error occured while reading from file " + file.getName() + ", pointer = " + pointer + 
				", bufferStart = " + bufferStart + ", bufferMiddle = " + bufferMiddle + ", bufferEnd = " + bufferEnd +
				", bufferLength = " + buffer.length;
			if (doPrintBytesToLog){
				message = message + ", buffer = " + (new String(buffer));			
			}
			log.error(message, e);
			throw e;
		}
		return b;
	}	
	
	public void seek(long pos, int lineNumber) throws IOException {
		// The line number is dropped, since no line numbers are kept.
		seek(pos);
	}
	
	/**
	 * Left empty because line tracking is disabled here.
	 */
	public void setCurrentLineNumber(int lineNumber){
		
	}
	
	/**
	 * Left empty for the same reason.
	 */
	protected void updateLastLineNumber(long goToPointer) throws IOException{
		
	}
	
	/**
	 * No line numbers are kept here: it only moves to the pointer.
	 */
	public void readAndUpdateLineNumber(long goToPointer) throws IOException{
		seek(goToPointer);
	}
	
	public boolean isUpdateLines(){		
		return false;
	}
	
	/**
	 * Ignored: isUpdateLines always returns false for this reader.
	 */
	public void setUpdateLines(boolean updateLines){
		
	}
	
	/**
	 * Returns -1 at or past the file end without loading anything; the pointer advances only after
	 * a byte is actually taken.
	 */
	public byte readByte() throws IOException{
		boolean calledUpdateBuffer = false;
		if (pointer < bufferStart || pointer >= bufferEnd){
			if (pointer >= length()){
				return -1;
			}
			calledUpdateBuffer = true;
			updateBuffer();
		}
		if (buffer.length == 0){
			return -1;
		}
		if (calledUpdateBuffer && !isUpdateBufferFinishedOk()){
			return -1;
		}
		byte b = -1;
		try{
			b = buffer[(int)(pointer - bufferStart)];
		}catch (ArrayIndexOutOfBoundsException e){
			String message = "An error occured while reading from file " + file.getName() + ", pointer = " + pointer + 
				", bufferStart = " + bufferStart + ", bufferMiddle = " + bufferMiddle + ", bufferEnd = " + bufferEnd +
				", bufferLength = " + buffer.length;
			if (doPrintBytesToLog){
				message = message + ", buffer = " + (new String(buffer));			
			}
			log.error(message, e);
			throw e;
		}
		pointer += 1;		
		return b;		
	}
	
	public byte readByte0() throws IOException{
		// Compares against the cached lastLength instead of calling length(). The newline count
		// below never runs here, because isUpdateLines is false.
		if (pointer == lastLength){
			return -1;
		}
		boolean calledUpdateBuffer = false;
		if (pointer < bufferStart || pointer >= bufferEnd){
			calledUpdateBuffer = true;
			updateBuffer();
		}
		if (buffer.length == 0){
			return -1;
		}
		if (calledUpdateBuffer && !isUpdateBufferFinishedOk()){
			return -1;
		}
		byte b = -1;
		try{
			b = buffer[(int)(pointer - bufferStart)];
		}catch (ArrayIndexOutOfBoundsException e){
			String message = "An error occured while reading from file " + file.getName() + ", pointer = " + pointer + 
				", bufferStart = " + bufferStart + ", bufferMiddle = " + bufferMiddle + ", bufferEnd = " + bufferEnd +
				", bufferLength = " + buffer.length;
			if (doPrintBytesToLog){
				message = message + ", buffer = " + (new String(buffer));			
			}
			log.error(message, e);
			throw e;
		}
		pointer += 1;		
		if ((char)b == '\n' && isUpdateLines()){
			currentLineNumber++;
		}
		return b;		
	}
	
	public void seek(long pos) throws IOException{
		// Accepts 0 through the larger of lastLength and the fresh length; anything else is
		// ignored silently. length() is called, and lastLength refreshed, only when pos exceeds
		// lastLength.
		if (pos >= 0 && (pos <= lastLength || pos <= length())){
			this.pointer = pos;
		}
	}
	
	public long getPointer() throws IOException{
		return pointer;
	}
	
	/**
	 * Refreshes lastLength on every call, which seek and readByte0 rely on.
	 */
	public long length() throws IOException{
		if (file == null){
			return -1;
		}
		try{
			lastLength = file.length();			
		}catch (Exception e){
			log.error("Failed to get length for file" + file.getPath(), e);
			return -1;
		}
		return lastLength;
		
	}
	
	/**
	 * Copies min(remaining, bytes.length) bytes. Returns 0 at the end, -1 when the update fails,
	 * otherwise the count. Reaching exactly bufferEnd also triggers an update. The copy assumes
	 * one updateBuffer call brings pointer through pointer + num into the buffer.
	 */
	public int read(byte[] bytes) throws IOException{
		if (getPointer() >= length()){
			return 0;
		}
		int num = (int)(length() - pointer);
		num = (num > bytes.length) ? bytes.length : num;
		boolean calledUpdateBuffer = false;
		if (pointer < bufferStart || pointer + num >= bufferEnd){
			calledUpdateBuffer = true;
			updateBuffer();
		}
		if (calledUpdateBuffer && !isUpdateBufferFinishedOk()){
			return -1;
		}
		System.arraycopy(buffer, (int)(pointer - bufferStart), bytes, 0, num);
		pointer += num;
		return num;
	}
	
	protected boolean isFastForward(){
		// True for every view mode except 2, 3, 4, 6 and 7.
		if (getDataViewMode() != 3 
				&& getDataViewMode() != 4
				&& getDataViewMode() != 6
				&& getDataViewMode() != 2
				&& getDataViewMode() != 7){
			return true;
		}
		return false;
	}
	
	/**
	 * Stops prefetching once the new mode is not a fast-read mode, and passes the mode's
	 * fast-forward setting to the live handler.
	 */
	protected void updateByDataViewMode(){
		if (!isBackgroundMode()){
			closeHandlerRunner();			
		}
		
		if (onlineHandler != null){
			onlineHandler.setFastForward(isFastForward());
		}
	}
	
	public void setMedia(TelShManager media){
		this.media = media;
		// Properties are read only from a non-null manager; comparison info is refreshed either
		// way when it is kept.
		if (media != null){
			updateFromSshUtil();
		}
		if (isKeepCompareInfo()){
			updateCompareInfo();
		}
	}
	
	protected void updateFromSshUtil(){
		// Defaults: blockSize 512, terminalCols 5000, rows between 101 and 1001, fast-read modes
		// "-1;". blockSize is reset to the default on every call.
		defaultBlockSize = media.getSshUtil().getPropertyAsInt("blockSize", 512);
		blockSize = defaultBlockSize;		
		terminalCols = media.getSshUtil().getPropertyAsInt("terminalCols", 5000);
		minTerminalRows = media.getSshUtil().getPropertyAsInt("minTerminalRows", 101);
		maxTerminalRows = media.getSshUtil().getPropertyAsInt("maxTerminalRows", 1001);
		fastReadModesStr = media.getSshUtil().getProperty("fastReadModes", "-1;");
		initFastReadModes();
		doPrintBytesToLog = media.getSshUtil().getPropertyAsBoolean("doPrintBytesToLog", false);		
	}
	
	/**
	 * Connects if needed and reuses the session when it is still usable. initialized becomes true
	 * only when a new session and online handler are created here. All other outcomes log an error
	 * and set the error flag.
	 */
	public void init(){
		if (log.isDebugEnabled()){
			log.debug("Started init with file " + file.getPath());
		}
		boolean isConnected = media.isConnected();
		boolean isSessionOpen = false;
		if (isConnected){
			if (onlineSession != null){				
				isSessionOpen = media.isSessionCanBeUsed(onlineSession) && onlineSession.isOpen();				
			}
		}else{
			isConnected = media.connect();
		}
		if (isConnected && !isSessionOpen){
			TelShSessionRequest sessionRequest = new TelShSessionRequest();
			sessionRequest.setLargeWindows(true);
			onlineSession = media.getSession(sessionRequest);
			if (onlineSession != null){
				calculateTerminalRows();
				onlineHandler = media.createSshhandler(onlineSession, true, terminalCols, terminalRows, -1);
				onlineHandler.setFastForward(isFastForward());
				onlineHandler.setLength(file.length());
				initialized = true;
			}else{
				log.error("Cannot create session for account " + media.getAccount().getAccountName(), new Throwable());
				setError(true);
			}
		}else{
			log.error("Cannot initialize when not connected to account " + media.getAccount().getAccountName(), new Throwable());
			setError(true);
		}
		if (log.isDebugEnabled()){
			log.debug("Finished init with file " + file.getPath());
		}
	}
	
	/**
	 * True only when the handler reports that its shell is set up; both a false answer and an
	 * IOException set the error flag.
	 */
	private boolean initSession(SshFileHandler handler){
		if (log.isDebugEnabled()){
			log.debug("Started initSession with file " + file.getPath());
		}
		boolean result = false;
		try {
			if (handler.initSession(media)){
				result = true;
			}else{
				log.error("Failed to initialize session for account " + media.getAccount().getAccountName(), new Throwable());
				setError(true);
			}
		} catch (IOException e) {
			log.error("Failed to initialize session for file " + file.getPath(), e);
			setError(true);
		}
		if (log.isDebugEnabled()){
			log.debug("Finished initSession with file " + file.getPath());
		}
		return result;		
	}
	
	public void setFileRef(File ref){
		// Unlike setFile, this does not reset the pointer or the buffer.
		file = ref;
	}
	
	/**
	 * Splits the maximum rows among the readers, with a floor at the minimum. Example: 1001 rows
	 * with 4 readers gives 250; with 20 readers it gives 50, raised to 101.
	 */
	private void calculateTerminalRows(){
		try{
			terminalRows = maxTerminalRows;
			if (totalReaders > 1){
				terminalRows = terminalRows / totalReaders;
			}
			if (terminalRows < minTerminalRows){
				terminalRows = minTerminalRows;
			}
		}catch (Exception e){
			log.error("Failed to calculate terminal rows", e);
		}		
	}
	
	public void setOfflineHandler(SshFileHandler handler){
		offlineHandler = handler;
	}
	
	/**
	 * Runs before every offline use so the handler knows the current length and starts with empty
	 * input.
	 */
	private void initOfflineHandler(){
		if (offlineHandler != null){
			if (log.isDebugEnabled()){
				log.debug("Started initOfflineHandler with file " + file.getPath());
			}
			offlineHandler.setLength(file.length());
			offlineHandler.clearInput(true);
			if (log.isDebugEnabled()){
				log.debug("Finished initOfflineHandler with file " + file.getPath());
			}
		}else{
			log.error("Cannot initialize offline handler in file " + file.getPath() + " when it is null", new Throwable());
		}
	}
	
	/**
	 * Close failures are only logged. The handler reference is kept, so the next offline call
	 * reuses the same object.
	 */
	private void disposeOfflineHandler(){
		if (offlineHandler != null){
			if (log.isDebugEnabled()){
				log.debug("Started disposeOfflineHandler with file " + file.getPath());
			}
			try {
				offlineHandler.close();
			} catch (IOException e) {
				log.error("Failed to dispose offline handler for file " + file.getPath(), e);
			}			
			if (log.isDebugEnabled()){
				log.debug("Finished disposeOfflineHandler with file " + file.getPath());
			}
		}else{
			log.error("Cannot dispose offline handler in file " + file.getPath() + " when it is null.", new Throwable());
		}
	}
	
	
}
