package zalmerio.eye.media.telsh;

import com.sshtools.j2ssh.connection.Channel;
import com.sshtools.j2ssh.connection.ChannelEventAdapter;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zalmerio.eye.common.DataStatus;
import zalmerio.eye.media.telsh.config.SshUtil;
import zalmerio.eye.util.BlockingQueue;

/**
 * This  class is responsible to execute various commands of less
 * 
 */
public class LessFileHandler extends SshFileHandler {
	
	/** Properties section start */
	protected int inputQueueSize;
	protected long timeoutWithoutBlock;
	protected int defaultReadTimeout;
	protected int lessReadTimeout;
	protected int gzipReadTimeout;
	protected int gzipReadTimeoutFactor;
	
	protected int writeTimeout;
	protected String initCommands;
	protected String initCommandsDelimiter;
	protected String exitInitCommand;
	protected String terminalType;
	protected String zalmerioPrompt;
	protected boolean wrapAfter1023;
	protected int newLineSuffix;
	protected String headerListStr;
	protected String headerListStrDelimiter;
	protected String helpPromptStr;
	protected String helpPromptStrDelimiter;
	protected String stringEncoding;
	protected String promptStartColorSymbol;
	protected long lastCloseLessInterval;
	protected long lessCloseSleepInterval;
	protected long lessValidateLengthBuffer;
	protected boolean doEchoEndLessCommand;
	protected boolean doPrintBytesToLog = false;
	/** Properties section end */

	private final String LINE_SEPERATOR = "\n";
	/**
	 * The number of bytes before a closing color sequence that isEndOfWindowPrompt checks against
	 * the non-prompt forms.
	 */
	private final int BYTES_SHORT_TAIL = 3;
	
	private TelShSession session;
	private OutputStream output;
	private BlockingQueue listenerQueue;
	private int readTimeout;
	private int readSleepInterval;
	private Thread listenerThread;
	private SshFileHandlerListener listener;
	private SSHFileChannelEventListener channelListener;
	private boolean useChannelListener = false;
	private int terminalCols;
	private int terminalRows;
	private ArrayList headerList = null; 
	private ArrayList helpPromptList = null;

	// required in order to get the properties
	private TelShManager media;
	
	/**
	 * Filled only when doPrintBytesToLog is set, and used in error messages.
	 */
	private byte[] lastUnfilteredBytes;
	/**
	 * Stays -1 until the first close.
	 */
	private long lastCloseLessTimestamp = -1;

	/**
	 * Constructor
	 * 
	 * @param session The SSH session
	 * @param terminalCols
	 * @param termimalRows
	 * @param media The media that called this handler
	 * @param isOnline
	 */
	public LessFileHandler(TelShSession session,
			               int terminalCols,
			               int terminalRows,
			               TelShManager media, boolean isOnline) {
		super();

		this.session = session;
		this.media = media;
		// Must run before the queue is built, since inputQueueSize and timeoutWithoutBlock come
		// from it. Without media or its SshUtil, the fields keep Java defaults.
		updateFromSshUtil();			   
		output = session.getOutputStream();
		
		listenerQueue = new BlockingQueue(inputQueueSize);
		listenerQueue.setBlockOnMax(false);
		listenerQueue.setTimeoutWithoutBlock(timeoutWithoutBlock);

		readTimeout = defaultReadTimeout;
		this.terminalCols = terminalCols;
		this.terminalRows = terminalRows;
		this.isOnline = isOnline;
		
		headerList = createHeaderList();
		helpPromptList = createHelpPromptList();
		
		if (useChannelListener && session instanceof DefaultTelShSession) {
			// use the channel event listener instead of a reader thread
			channelListener = new SSHFileChannelEventListener();
			((DefaultTelShSession)session).getSessionChannelClient().addEventListener(channelListener);
		} else {
			
			// A background thread copies the session input into listenerQueue, where readInput
			// consumes it.
			listener = new SshFileHandlerListener(session.getInputStream());
			listenerThread = new Thread(listener);
			listenerThread.start();
		}
	}

	/**
	 * Updated the properties from the sshUtil object
	 */
	protected void updateFromSshUtil() {
	    // required in order to get the properties
		if (media != null) {
			SshUtil sshUtil = media.getSshUtil();
			if (sshUtil != null) {
				inputQueueSize = sshUtil.getPropertyAsInt("inputQueueSize", 50000); 
				timeoutWithoutBlock = sshUtil.getPropertyAsLong("timeoutWithoutBlock", 3000l);
				defaultReadTimeout = sshUtil.getPropertyAsInt("readTimeout", 500);
				lessReadTimeout = sshUtil.getPropertyAsInt("lessReadTimeout", 3000);
				gzipReadTimeout = sshUtil.getPropertyAsInt("gzipReadTimeout", 60000);
				gzipReadTimeoutFactor = sshUtil.getPropertyAsInt("gzipReadTimeoutFactor", 536870912);
				readSleepInterval = sshUtil.getPropertyAsInt("readSleepInterval", 10); 
				writeTimeout = sshUtil.getPropertyAsInt("writeTimeout", 200);
				// Split on initCommandsDelimiter and sent one per line. The PS1 value must match
				// zalmerioPrompt, which removeZalmerioPrompt looks for.
				initCommands = sshUtil.getProperty("initCommands", "bash;PS1=\"[zalmerioPropt]$\";stty -echo;");
				initCommandsDelimiter = sshUtil.getProperty("initCommandsDelimiter", ";");
				exitInitCommand =  sshUtil.getProperty("exitInitCommand", "exit");				
				terminalType = sshUtil.getProperty("terminalType", "vt100");
				// Must equal the PS1 set by initCommands.
				zalmerioPrompt = sshUtil.getProperty("zalmerioPrompt", "[zalmerioPropt]$");
				wrapAfter1023 = sshUtil.getPropertyAsBoolean("wrapAfter1023", false);
				// Used only when wrapAfter1023 is set.
				newLineSuffix = sshUtil.getPropertyAsInt("newLineSuffix", 2);
				headerListStr = sshUtil.getProperty("headerList", "...skipping...;Calculating line numbers... (interrupt to abort);Determining length of file... (interrupt to abort)");
				headerListStrDelimiter = sshUtil.getProperty("headerListDelimiter", ";");
				helpPromptStr = sshUtil.getProperty("helpPromptStr", "HELP -- Press RETURN for more, or q when done");
				helpPromptStrDelimiter = sshUtil.getProperty("helpPromptDelimiter", ";");
				stringEncoding = sshUtil.getProperty("stringEncoding", "ASCII");
				// Compared with single tokens of the closing color parameters in
				// isEndOfWindowPrompt.
				promptStartColorSymbol = sshUtil.getProperty("promptStartColorSymbol", "7");
				lastCloseLessInterval = sshUtil.getPropertyAsLong("lastCloseLessInterval", 1000l);
				// -1 disables the pause after q.
				lessCloseSleepInterval = sshUtil.getPropertyAsLong("lessCloseSleepInterval", -1l);
				// The largest shortfall, in bytes, that validateResultLength pads with spaces.
				lessValidateLengthBuffer = sshUtil.getPropertyAsLong("lessValidateLengthBuffer", 1000);
				doEchoEndLessCommand = sshUtil.getPropertyAsBoolean("doEchoEndLessCommand", false);
				doPrintBytesToLog = sshUtil.getPropertyAsBoolean("doPrintBytesToLog", false);
			}
		}
	}

	/**
	 * Can this handler be used to execute a command
	 * @return true/false
	 */
	public boolean canBeUsed() {
		// check if the session is usable
		if (media != null && getSession() != null && getSession().isOpen() &&
			media.isSessionCanBeUsed(getSession())) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Creates the header list
	 * @return holds the header list
	 */
	private ArrayList createHeaderList() {
		
		ArrayList headerList = null; 
		StringTokenizer tokenizer = null;
		String currentToken = null;
		
		headerList = new ArrayList();
		// StringTokenizer drops empty tokens, so doubled delimiters add no entries.
		tokenizer = new StringTokenizer(headerListStr, headerListStrDelimiter);
		
		while (tokenizer.hasMoreTokens()) {
			currentToken = tokenizer.nextToken();
			headerList.add(currentToken);
		}
		
		return headerList;
	}

	/**
	 * Creates the help prompt list
	 * @return holds the help prompt list
	 */
	private ArrayList createHelpPromptList() {
		
		ArrayList helpPromptList = null; 
		StringTokenizer tokenizer = null;
		String currentToken = null;
		
		helpPromptList = new ArrayList(); 
		tokenizer = new StringTokenizer(helpPromptStr, helpPromptStrDelimiter);
		
		while (tokenizer.hasMoreTokens()) {
			currentToken = tokenizer.nextToken();
			helpPromptList.add(currentToken);
		}
		
		return helpPromptList;
	}

	/** 
	 * Write debug message to the log, with relevant less version number
	 * @param message
	 */
	protected void writeDebugMessage(String message) {
		// The less version is looked up only when debug logging is on.
		if (log.isDebugEnabled()) {
			log.debug("(less version is " + media.getLessVersion() + ") " + message);
		}
	}

	/**
	 * Sets the output printer and the shell
	 */
	public boolean initSession(TelShManager media) throws IOException {

		boolean result = false;
		
		writeDebugMessage("Started initSession for account " + media.getAccount().getAccountName() + " in " + ((isOnline?"online":"offline")) + " handler of file " + filePath);

		// The order is pseudo terminal, shell, post-login commands, then init commands. Both
		// failure paths return false with sub-status 4.
		if (media.requestPseudoTerminal(getSession(), getTerminalType(), terminalCols, terminalRows)) {
			// start as a shell session
			if (media.startShell(getSession())) {
				// execute the post login commands if exist
				media.executePostLoginCommands(getSession());

				// Init commands are sent without reading. clearInput(false) then reads until the
				// output goes idle, so their output never reaches the first less read.
				executeInitCommands(); // execute initialization commands to make output cleaner
				
				// read through all the previous messages
				clearInput(false);
				result = true;
			} else {
				log.error("Failed to start shell for account " + media.getAccount().getAccountName() + " in " + ((isOnline?"online":"offline")) +
						                  " handler of file " + filePath + ", remote environment is: " + getRemoteEnvToString(), new Throwable());
				setFailedStatus("Failed to start session to account " + media.getAccount().getAccountName(), 4);
			}
		} else {
			log.error("Failed to get pseudo terminal for account " + media.getAccount().getAccountName() + " in " + ((isOnline?"online":"offline")) +
                    " handler of file " + filePath + ", remote environment is: " + getRemoteEnvToString(), new Throwable());
			setFailedStatus("Failed to start session to account " + media.getAccount().getAccountName(), 
					             4);
		}

		writeDebugMessage("Finished initSession for account " + media.getAccount().getAccountName() + " in " + ((isOnline?"online":"offline")) + " handler of file " + filePath);
		
		return result;
	}

	/**
	 * Clears all input
	 * 
	 * @param emptyQueue
	 *            if true, then the input queue will be emptied
	 * @throws IOException
	 */
	public void clearInput(boolean emptyQueue) {

		writeDebugMessage("start clearInput (" + emptyQueue + ") in " + ((isOnline?"online":"offline")) + " handler of file " + filePath);

		// true drops queued messages without reading them. false reads and discards output until
		// it goes idle, with timeouts allowed.
		if (emptyQueue) {
			if (listenerQueue != null) {
				while (listenerQueue.size() != 0) {
					listenerQueue.pop();
				}
			}
		} else {
			try {
				readInput(false, true, null);
			} catch (IOException e) {
				log.error("Failed to clear input in " + ((isOnline?"online":"offline")) + " handler of file " + filePath +
						   ", remote environment is: " + getRemoteEnvToString(), e);
			}
		}

		writeDebugMessage("finish clearInput (" + emptyQueue + ") in " + ((isOnline?"online":"offline")) + " handler of file " + filePath);
	}

	/**
	 * Calls close and open on the file
	 */
	public SshFileHandlerResult reOpen(String path, boolean calculateLineNumbers) throws IOException {

		writeDebugMessage("start reopen path " + path + " in " + ((isOnline?"online":"offline")) + " handler of file " + filePath);

		SshFileHandlerResult result = null;

		if (isOpened) {
			close();
		}

		if (!isOpened) {
			result = open(path, calculateLineNumbers);
		}

		writeDebugMessage("finish reopen path " + path + " in " + ((isOnline?"online":"offline")) + " handler of file " + filePath);
		
		return result;
	}

	/**
	 * Opens a file with the less command
	 * 
	 * @param path
	 *            the file's path
	 * @param calculateLineNumbers
	 *            should the line numbers be calculated
	 */
	public SshFileHandlerResult open(String path, boolean calculateLineNumbers)
		throws IOException {

		writeDebugMessage("start open path " + path + " in " + ((isOnline?"online":"offline")) + " handler of file " + filePath);

		SshFileHandlerResult result = null;
		String command = "";

		this.filePath = path;
		// Opening while less is already running is refused with a failed status and a null result.
		if (!isOpened) {
			// Drops queued output from earlier commands so that it is not parsed as part of this
			// file.
			clearInput(true);

			// A value of -1 means less was never closed. Within lastCloseLessInterval of a close,
			// a marker is echoed and read back, so output still arriving from that close is
			// consumed before less starts.
			if (lastCloseLessTimestamp != -1 && System.currentTimeMillis() - lastCloseLessTimestamp < lastCloseLessInterval) {
				// less was closed only a moment ago, echo a marker and wait for it first
				executeCommand("echo startLessCommand", true, false, true, "startLessCommand");
			}

			// construct the less shell command and use it
			command = media.getSshUtil().constructLessCommand(path, media.getLessVersion(), calculateLineNumbers);

			if (media.getSshUtil().isGzip(path) || media.getSshUtil().isInnerGzip(path)) {
				// Gzip files scale the timeout with the length. Example with the defaults: a
				// length of 1610612736 gives 1610612736 / 536870912 = 3, and 3 * 60000 = 180000
				// ms. Lengths under half the factor round to 0 and are raised to 1.
				int factor = Math.round(((float)length) / gzipReadTimeoutFactor);
				if (factor == 0) {
					factor = 1;
				}
				readTimeout = factor * gzipReadTimeout;
			} else {
				readTimeout = lessReadTimeout;
			}
			// The timeout chosen above stays in force for every command until close restores
			// defaultReadTimeout.
			try {
				result = executeCommand(command, true, true, false, null);
			} catch (SSHLessException e) {
				// isOpened is forced so that close sends q to leave less before the exception is
				// rethrown.
				isOpened = true;
				close();
				throw e;
			}				
			if (result != null) {
				// When the output starts with the echoed command, those bytes are cut off.
				if (result.getLength() >= command.length()) {
					byte[] headerBytes = new byte[command.length()];
					System.arraycopy(result.getBytes(), 0, headerBytes, 0,
							headerBytes.length);
					String header = new String(headerBytes);
					if (header.equals(command)) {
						byte[] resultBytes = new byte[result.getLength()
								- headerBytes.length];
						System.arraycopy(result.getBytes(),
								headerBytes.length, resultBytes, 0,
								resultBytes.length);
						result.setBytes(resultBytes);
					}
				}
				// The handler counts as opened only when the command returned output.
				isOpened = true;
			}
		} else {
			log.error("Cannot execute the less command in " + ((isOnline?"online":"offline")) + " handler of file " + path + 
					  " when less is already running, remote environment is: " + getRemoteEnvToString(), new Throwable());
			setFailedStatus("An error occurred, please try again", -1);
		}

		writeDebugMessage("finish open path " + path + " in " + ((isOnline?"online":"offline")) + " handler of file " + filePath);
		
		return result;
	}

	/**
	 * Executes the q command
	 */
	public void close() throws IOException {

		writeDebugMessage("start closeLess in " + ((isOnline?"online":"offline")) + " handler of file " + filePath);

		// The superclass close runs first, whether or not less is open.
		super.close();
		
		if (isOpened) {
			logCommand("sendCommand", "q");
			// ignoreCancel lets q through even after a cancel, which dispose relies on.
			sendCommand("q", false, true);

			// Reads until the endLessCommand marker appears or input goes idle; a timeout here is
			// not an error.
			if (doEchoEndLessCommand) {
				readInput(false, true, "endLessCommand");
			}

			isOpened = false;
			// open uses this time to decide whether to wait for a marker echo first.
			lastCloseLessTimestamp = System.currentTimeMillis();

			try {
				// The default of -1 means no pause; only positive values sleep.
				if (lessCloseSleepInterval > 0) {
					Thread.sleep(lessCloseSleepInterval);
				}
			} catch (Exception e) {
			}
		}
		
		// Reset even when less was not open, undoing the longer timeout chosen in open.
		readTimeout = defaultReadTimeout;
		filePath = null;

		writeDebugMessage("finish closeLess in " + ((isOnline?"online":"offline")) + " handler of file " + filePath);
	}

	/**
	 * Executes the f command
	 * 
	 * @return the bytes found
	 */
	public SshFileHandlerResult forwardOneWindow() throws IOException {
		
		logCommand("sendCommand", "f");
		SshFileHandlerResult result = sendCommand("f", true);
		if (result != null) {
			// Once the window reaches the known length, a span that disagrees with the data is
			// fixed by deriving start from end. length grows if less reports a larger end.
			// Example: length 10000 and window 9000-10240 with 1000 bytes set start to 9240 and
			// length to 10240.
			if (result.getEndPosition() >= length) {
				if (result.getEndPosition() - result.getStartPosition() != result.getLength()) {
					result.setStartPosition(result.getEndPosition() - result.getLength());
					result.setNotConsistent(true);						
				}
				if (result.getEndPosition() > length) {
					length = result.getEndPosition();
				}
			}
			validateResultLength(result, "sendCommand", "f", true);
			logCommandResult(result, "sendCommand", "f");
		}

		return result;
	}

	/**
	 * Executes the b command
	 * 
	 * @return the bytes found
	 */
	public SshFileHandlerResult backwardOneWindow() throws IOException {

		logCommand("sendCommand", "b");
		SshFileHandlerResult result = sendCommand("b", true);
		if (result != null) {
			// Only a window at position 0 is trusted for its start, and its end is then derived
			// from the data. Example: 0-1500 with 1200 bytes gives an end of 1200.
			if (result.getStartPosition() == 0 && result.getEndPosition() - result.getStartPosition() != result.getLength()) {
				result.setEndPosition(result.getStartPosition() + result.getLength());
				result.setNotConsistent(true);
			}
			validateResultLength(result, "sendCommand", "b", true);
			logCommandResult(result, "sendCommand", "b");
		}

		return result;
	}

	/**
	 * Refreshes the current window
	 */
	public SshFileHandlerResult getCurrentWindow() throws IOException {
		
		SshFileHandlerResult result = null;
		byte[] bytes = null;

		logCommand("sendCommand", "r");
		result = sendCommand("r", true);
		if (result != null) {
			// Header lines, such as the skipping notice, can precede the text and are stripped
			// from the front.
			bytes = removeFirstLineHeaders(result.getBytes());
			result.setBytes(bytes);
			validateResultLength(result, "sendCommand", "r", true);
			logCommandResult(result, "sendCommand", "r");
		}

		return result;
	}

	/**
	 * Executes the g command
	 */
	public SshFileHandlerResult goToBeginning() throws IOException {
		
		SshFileHandlerResult result = null;
		byte[] bytes = null;

		logCommand("sendCommand", "g");
		result = sendCommand("g", true);
		if (result != null) {
			bytes = removeFirstLineHeaders(result.getBytes());
			result.setBytes(bytes);
			// From the beginning the start is trusted and the end is derived; the result is marked
			// not consistent.
			if (result.getEndPosition() - result.getStartPosition() != result.getLength()) {
				result.setEndPosition(result.getStartPosition() + result.getLength());
				result.setNotConsistent(true);						
			}
			validateResultLength(result, "sendCommand", "g", true);
			logCommandResult(result, "sendCommand", "g");
		}

		return result;
	}

	/**
	 * Executes the percentage command
	 */
	public SshFileHandlerResult goToPercentage(int percentage) throws IOException {
		
		SshFileHandlerResult result = null;
		byte[] bytes = null;

		logCommand("sendCommand", percentage + "p");
		result = sendCommand(percentage + "p", true);
		if (result != null) {
			bytes = result.getBytes();
			// The text ':' followed by the percentage, and any header lines, are removed. After
			// reversal they sit at the end, so they are removed from there.
			if (result.isReverseLineOrder()) {
				bytes = removeLastLineHeader(":" + Integer.toString(percentage), bytes);
				bytes = removeLastLineHeaders(bytes);
			} else {
				bytes = removeFirstLineHeader(":" + Integer.toString(percentage), bytes);
				bytes = removeFirstLineHeaders(bytes);
			}
			result.setBytes(bytes);
			if (result.getEndPosition() - result.getStartPosition() != result.getLength()) {
				result.setEndPosition(result.getStartPosition() + result.getLength());
				result.setNotConsistent(true);						
			}
			validateResultLength(result, "sendCommand", percentage + "p", true);
			logCommandResult(result, "sendCommand", percentage + "p");
		}

		return result;
	}

	/**
	 * Executes the G command
	 * @return the bytes found
	 */
	public SshFileHandlerResult goToEnd() throws IOException {
		
		SshFileHandlerResult result = null;
		byte[] bytes = null;

		logCommand("sendCommand", "G");
		result = sendCommand("G", true);
		if (result != null) {
			bytes = removeFirstLineHeaders(result.getBytes());
			result.setBytes(bytes);			
			// From the end the end position is trusted and the start is derived.
			if (result.getEndPosition() - result.getStartPosition() != result.getLength()) {
				result.setStartPosition(result.getEndPosition() - result.getLength());
				result.setNotConsistent(true);						
			}
			validateResultLength(result, "sendCommand", "G", true);
			logCommandResult(result, "sendCommand", "G");
		}

		return result;
	}

	/**
	 * Sends a command to less
	 * 
	 * @param command
	 *            contains the lees command to execute
	 * @param readInput
	 *            if the result should be read
	 */
	private SshFileHandlerResult sendCommand(String command, boolean readInput)
			throws IOException {

		return sendCommand(command, readInput, false);
	}

	/**
	 * Sends a command to less
	 * 
	 * @param command
	 *            contains the lees command to execute
	 * @param readInput
	 *            if the result should be read
	 * @param ignoreCancel
	 *            allow execution to proceed although cancel flag is on
	 */
	private SshFileHandlerResult sendCommand(String command, boolean readInput, boolean ignoreCancel)
			throws IOException {
		
		writeDebugMessage("start sendCommand " + command + " in " + ((isOnline?"online":"offline")) + " handler of file " + filePath);

		SshFileHandlerResult result = null;
		// A cancel blocks commands unless ignoreCancel is set. A cancelled call returns null
		// quietly; a call made while less is not opened and not cancelled throws.
		if (isOpened && (ignoreCancel || !isCancel)) {
			if (media.isSessionCanBeUsed(session) && session.isOpen() && session.hasPseudoTerminal()) {
				try {
					writeDebugMessage("start output.write in " + ((isOnline?"online":"offline")) + " handler of file " + filePath);
					// Sent without a newline, since less acts on single keys. executeCommand, by
					// contrast, ends every command with a newline.
					output.write((command.getBytes()));
					output.flush();
					writeDebugMessage("finish output.write in " + ((isOnline?"online":"offline")) + " handler of file " + filePath);
					if (readInput) {
						result = readInput(true, false, null);
						if (result != null) {
							// A window that reports an end of 0 but has data, or a non-zero end
							// with no data, is rejected with SSHLessException unless cancelled.
							if (!isCancel && 
								((result.getEndPosition() == 0 && result.getLength() != 0) || 
								 (result.getEndPosition() != 0 && result.getLength() == 0))) {
								StringBuffer exceptionMessage = new StringBuffer();
								exceptionMessage.append("Window stats don't make sense: " + filePath + 
										                " sendCommand " + command + 
										                ", windowStart = " + result.getStartPosition() +
										                ", windowEnd = " + result.getEndPosition() +
										                ", windowLength = " + result.getLength() +
								                        ", fileLength = " + getLength() + " in " + ((isOnline?"online":"offline")) +
								                        " handler, remote environment is: " + getRemoteEnvToString());
								if (doPrintBytesToLog) {
									if (lastUnfilteredBytes != null) {
										exceptionMessage.append(LINE_SEPERATOR);
										exceptionMessage.append("unfiltered bytes are:");
										exceptionMessage.append(LINE_SEPERATOR);
										exceptionMessage.append(new String(lastUnfilteredBytes, stringEncoding));
										exceptionMessage.append(LINE_SEPERATOR);
										exceptionMessage.append("******************************************************");
									}
									exceptionMessage.append(LINE_SEPERATOR);
									exceptionMessage.append("result is:");
									exceptionMessage.append(LINE_SEPERATOR);
									exceptionMessage.append(new String(result.getBytes(), stringEncoding));
								}
								throw new SSHLessException(exceptionMessage.toString());
							}
						} else {
							// A null result is an error only when the read was not cancelled and
							// no failed status was set.
							if ((isCancel == true) || (getStatus() != null && getStatus().isFailed() == true)) {
								// ignore
							} else {
								throw new IOException("Result of readInput is null after sending command " + command + 
										               " in " + ((isOnline?"online":"offline")) + " handler of file " + filePath +
										               ", remote environment is: " + getRemoteEnvToString());
							}
						}
					}
				} catch (IOException e) {
					log.error("Failed to send command " + command + " to the output stream in " + ((isOnline?"online":"offline")) +
							   " handler of file " + filePath + ", remote environment is: " + getRemoteEnvToString(), e);
					throw e;
				}
			} else {
				log.error("Cannot send command " + command + " in " + ((isOnline?"online":"offline")) + " handler of file " + filePath + 
						   " when session is not usable, media.isSessionCanBeUsed(session)=" + media.isSessionCanBeUsed(session) + 
						   ", session.isOpen()=" + session.isOpen() + ", session.hasPseudoTerminal()=" + session.hasPseudoTerminal() +
						   ", remote environment is: " + getRemoteEnvToString(), new Throwable());
			}
		} else {
			if (isCancel) {
				// ignore
			} else {
				throw new IOException("Cannot send command " + command + "  in " + ((isOnline?"online":"offline")) + " handler of file " + filePath +
						               " when less is not opened, remote environment is: " + getRemoteEnvToString());
			}
		}
		
		writeDebugMessage("finish sendCommand " + command + " in " + ((isOnline?"online":"offline")) + " handler of file " + filePath);
		
		return result;
	}

	/**
	 * Validates that the found window is at the length it is supposed to be
	 * 
	 * @param result
	 *            result which is being examined
	 * @param caller
	 *            a description of the calling function
	 * @param command
	 * 			  the original command                
	 * @param throwException
     *            should an exception be thrown if the result cannot be validated
	 * @return true/false (wether or not the window could be adjusted)
	 */
	private boolean validateResultLength(SshFileHandlerResult result, 
                                         String caller,
                                         String command,
                                         boolean throwException) throws IOException {
		boolean validated = false;
 				
		// span is end minus start. The rules below reconcile it with the data length in order, and
		// the first one that matches wins.
		long originalWindowSize = result.getEndPosition() - result.getStartPosition();
		
		if (originalWindowSize != result.getLength()) { 
			// One extra byte is dropped from the end. Example: 0-100 with 101 bytes keeps the
			// first 100.
			if (originalWindowSize == result.getLength() - 1) {
				// the result holds one character more than the window, remove the extra character

				byte[] tmp = new byte[result.getLength() - 1];
				System.arraycopy(result.getBytes(), 0, tmp, 0, tmp.length);									
				result.setBytes(tmp);
				validated = true;
			} else if (originalWindowSize == result.getLength() + result.getNumOfRemovedEndsOfLine()) {
				// the difference equals the soft line wraps removed while filtering,
				// add the missing ends of lines to the end of the data

				byte[] tmp = new byte[result.getLength() + result.getNumOfRemovedEndsOfLine()];
				// The soft-wrap newlines removed by filterBytes are appended as '\n' at the end,
				// not at their original positions. Example: span 1002 with 1000 bytes and 2
				// removed newlines gives the 1000 bytes plus two newlines.
				System.arraycopy(result.getBytes(), 0, tmp, 0, result.getLength());
				for (int i = 0; i < result.getNumOfRemovedEndsOfLine(); i++) {
					tmp[result.getLength() + i] = '\n';
				}									
				result.setBytes(tmp);
				validated = true;
			} else if (originalWindowSize < result.getLength()) {
				// this is to handle the case where we have windowEnd - windowStart < windowLength
				// in this case cut the data to the window size

				if (log.isDebugEnabled()) {
					// print missing data message only for log level == debug

					StringBuffer exceptionMessage = new StringBuffer();
					exceptionMessage.append("Window stats don't make sense: " + filePath +
							                " sendCommand " + command + ", windowStart = " + result.getStartPosition() +
							                ", windowEnd = " + result.getEndPosition() +
							                ", windowLength = " + result.getLength() +
							                ", fileLength = " + getLength() + " in " + ((isOnline?"online":"offline")) +
							                " handler, adjusting result, remote environment is: " + getRemoteEnvToString());
					if (doPrintBytesToLog) {
						if (lastUnfilteredBytes != null) {
							exceptionMessage.append(LINE_SEPERATOR);
							exceptionMessage.append("unfiltered bytes are:");
							exceptionMessage.append(LINE_SEPERATOR);
							exceptionMessage.append(new String(lastUnfilteredBytes, stringEncoding));
							exceptionMessage.append(LINE_SEPERATOR);
							exceptionMessage.append("******************************************************");
						}
						exceptionMessage.append(LINE_SEPERATOR);
						exceptionMessage.append("result is:");
						exceptionMessage.append(LINE_SEPERATOR);
						exceptionMessage.append(new String(result.getBytes(), stringEncoding));
					}
					log.debug(exceptionMessage.toString(), new Throwable());
				}
				// Example: span 800 with 900 bytes keeps the first 800.
				byte[] tmp = new byte[(int)originalWindowSize];
				System.arraycopy(result.getBytes(), 0, tmp, 0, tmp.length);									
				result.setBytes(tmp);
				validated = true;
			} else if (originalWindowSize - result.getLength() < lessValidateLengthBuffer) {
				// this is to handle the case where we have windowEnd - windowStart > windowLength
				// but it doesn't exceed the configured padding buffer.

				if (log.isDebugEnabled()) {
					// print missing data message only for log level == debug

					StringBuffer exceptionMessage = new StringBuffer();
					exceptionMessage.append("Window stats don't make sense: " + filePath + 
							                " sendCommand " + command + ", windowStart = " + result.getStartPosition() +
							                ", windowEnd = " + result.getEndPosition() +
							                ", windowLength = " + result.getLength() +
							                ", fileLength = " + getLength() + " in " + ((isOnline?"online":"offline")) +
							                " handler, padding end of result, remote environment is: " + getRemoteEnvToString());
					if (doPrintBytesToLog) {
						if (lastUnfilteredBytes != null) {
							exceptionMessage.append(LINE_SEPERATOR);
							exceptionMessage.append("unfiltered bytes are:");
							exceptionMessage.append(LINE_SEPERATOR);
							exceptionMessage.append(new String(lastUnfilteredBytes, stringEncoding));
							exceptionMessage.append(LINE_SEPERATOR);
							exceptionMessage.append("******************************************************");
						}
						exceptionMessage.append(LINE_SEPERATOR);
						exceptionMessage.append("result is:");
						exceptionMessage.append(LINE_SEPERATOR);
						exceptionMessage.append(new String(result.getBytes(), stringEncoding));
					}
					log.debug(exceptionMessage.toString(), new Throwable());
				}
				// A shortfall below lessValidateLengthBuffer is padded with spaces. Example with
				// the default 1000: span 1500 with 1200 bytes gets 300 spaces.
				byte[] tmp = new byte[(int)originalWindowSize];
				System.arraycopy(result.getBytes(), 0, tmp, 0, result.getLength());
				long paddingCount = originalWindowSize - result.getLength();
				for (int i = 0; i < paddingCount; i++) {
					tmp[result.getLength() + i] = ' ';
				}									
				result.setBytes(tmp);
				validated = true;
			} else if (throwException) {
				// A larger gap throws only when throwException is set; otherwise false is returned
				// and the result is left as it was.
				StringBuffer exceptionMessage = new StringBuffer();
				exceptionMessage.append("Window stats don't make sense: " + filePath + 
												" sendCommand " + command + ", windowStart = " + result.getStartPosition() +
												", windowEnd = " + result.getEndPosition() +
												", windowLength = " + result.getLength() +
												", fileLength = " + getLength() + " in " + ((isOnline?"online":"offline")) +
												" handler, remote environment is: " + getRemoteEnvToString());
				if (doPrintBytesToLog) {
					if (lastUnfilteredBytes != null) {
						exceptionMessage.append(LINE_SEPERATOR);
						exceptionMessage.append("unfiltered bytes are:");
						exceptionMessage.append(LINE_SEPERATOR);
						exceptionMessage.append(new String(lastUnfilteredBytes, stringEncoding));
						exceptionMessage.append(LINE_SEPERATOR);
						exceptionMessage.append("******************************************************");
					}
					exceptionMessage.append(LINE_SEPERATOR);
					exceptionMessage.append("result is:");
					exceptionMessage.append(LINE_SEPERATOR);
					exceptionMessage.append(new String(result.getBytes(), stringEncoding));
				}
				throw new SSHLessException(exceptionMessage.toString());
			}
		} else {
			// result is ok
			validated = true;
		}

		return validated;
	}

	/**
	 * Executes the initCommands configuration property
	 * 
	 * @throws IOException
	 */
	public void executeInitCommands() throws IOException {

		writeDebugMessage("start executeInitCommands in " + ((isOnline?"online":"offline")) + " handler of file " + filePath);

		// StringTokenizer drops empty tokens, so repeated delimiters give no empty commands, and a
		// command cannot itself contain the delimiter.
		StringTokenizer tokenizer = new StringTokenizer(initCommands,
				initCommandsDelimiter);
		String currentCommand = null;
		try {
			while (tokenizer.hasMoreTokens()) {
				currentCommand =  tokenizer.nextToken();
				// No output is read here; initSession drains it afterwards.
				executeCommand(currentCommand, false, false, true, null);
			}
		} catch (IOException e) {
			log.error("Failed to execute initialization commands in " + ((isOnline?"online":"offline")) + " handler of file " + filePath + 
					   ", remote environment is: " + getRemoteEnvToString(), e);
			throw e;
		}

		writeDebugMessage("finish executeInitCommands in " + ((isOnline?"online":"offline")) + " handler of file " + filePath);
	}

	/**
	 * Executes any command
	 *  
	 * @param command
	 *            the command
	 * @param readInput
	 *            if the result should be read
	 * @param filterInput
	 *            filter the bytes or just keep it as is
	 * @param allowTimeout
	 *            allow timeout
	 * @param stopSign
	 * 			 stop further reading after we find this SUBSTRING          
     * @return the bytes found if readInput and filterInput are true
	 */
	public SshFileHandlerResult executeCommand(String command,
			                                   boolean readInput, 
                                               boolean filterInput,
                                               boolean allowTimeout,
                                               String stopSign) throws IOException {

		writeDebugMessage("start executeCommand " + command + " in " + ((isOnline?"online":"offline")) + " handler of file " + filePath);

		SshFileHandlerResult result = null;

		try {
			if (media.isSessionCanBeUsed(session) && session.isOpen() && session.hasPseudoTerminal()) {
				// prepareCommand may rewrite the command. The rewritten text is what is sent and
				// what is searched for in the output below.
				command = media.prepareCommand(command); 
				logCommand("executeCommand", command);
				writeDebugMessage("start output.write in " + ((isOnline?"online":"offline")) + " handler of file " + filePath);
				// Every command ends with a newline so that the shell runs it.
				output.write((command + LINE_SEPERATOR).getBytes());
				output.flush();
				writeDebugMessage("finish output.write in " + ((isOnline?"online":"offline")) + " handler of file " + filePath);

				if (readInput) {
					result = readInput(filterInput, allowTimeout, stopSign);
					if (result != null) {
						// Only filtered reads are checked. A read whose data cannot be squared
						// with its range throws SSHLessException unless cancelled.
						if (filterInput && 
							((result.getEndPosition() == 0 && result.getLength() != 0) ||
							 (result.getEndPosition() != 0 && result.getLength() == 0) || 
							 ((result.getEndPosition() - result.getStartPosition()) != result.getLength()))) {

							// here we need to adjust some stuff
							boolean fixed = false;
							byte[] tmp = null;
							// Everything up to and including the last occurrence of the command
							// text is cut from the result, together with a following \r and \n.
							int index = (new String(result.getBytes(), stringEncoding)).lastIndexOf(command);
							if (index > -1) {
								// the result probably contains the original command, remove it
								if (log.isDebugEnabled()) {
									log.debug("Found the command " + command + " in the result, trying to remove");
								}
								int startIndex = index + command.length();
								if (startIndex < result.getLength() && result.getBytes()[startIndex] == '\r') {
									startIndex++;
								}
								if (startIndex < result.getLength() && result.getBytes()[startIndex] == '\n') {
									startIndex++;
								}
								tmp = new byte[result.getLength() - startIndex]; 
								if (result.getLength() >= startIndex) {
									System.arraycopy(result.getBytes(), startIndex, tmp, 0, tmp.length);
									result.setBytes(tmp);
									fixed = true;	
									if (log.isDebugEnabled()) {
										log.debug("Removed the command " + command + " from the result");
									}
								}
							} else if (result.getLength() > 0 && result.getBytes()[0] == '\n'
									&& result.getEndPosition() - result.getStartPosition() == result.getLength() - 1) {
								// With the echo off the command is not in the output, but the end
								// of its line may be: the one byte too many is that leading newline.
								tmp = new byte[result.getLength() - 1];
								System.arraycopy(result.getBytes(), 1, tmp, 0, tmp.length);
								result.setBytes(tmp);
								fixed = true;
							} else if (validateResultLength(result, "executeCommand", command, false)) {
								// When the command text is not in the output, the length rules of
								// validateResultLength are tried without throwing.
								fixed = true;
							}

							if (!isCancel && !fixed) {
								StringBuffer exceptionMessage = new StringBuffer();
								exceptionMessage.append("Window stats don't make sense: " + filePath + 
										                " executeCommand " + command + ", windowStart = " + result.getStartPosition() +
										                ", windowEnd = " + result.getEndPosition() +
										                ", windowLength = " + result.getLength() +
										                ", fileLength = " + getLength() + " in " + ((isOnline?"online":"offline")) +
										                " handler, remote environment is: " + getRemoteEnvToString());
								if (doPrintBytesToLog) {
									if (lastUnfilteredBytes != null) {
										exceptionMessage.append(LINE_SEPERATOR);
										exceptionMessage.append("unfiltered bytes are:");
										exceptionMessage.append(LINE_SEPERATOR);
										exceptionMessage.append(new String(lastUnfilteredBytes, stringEncoding));
										exceptionMessage.append(LINE_SEPERATOR);
										exceptionMessage.append("******************************************************");
									}
									exceptionMessage.append(LINE_SEPERATOR);
									exceptionMessage.append("result is:");
									exceptionMessage.append(LINE_SEPERATOR);
									exceptionMessage.append(new String(result.getBytes(), stringEncoding));
								}
								throw new SSHLessException(exceptionMessage.toString());
							}
						}
						logCommandResult(result, "executeCommand", command);
					} else {
						if ((isCancel == true) || (getStatus() != null && getStatus().isFailed() == true)) {
							// ignore
						} else {
							throw new IOException("Result of readInput is null after executing command " + command + " in " + ((isOnline?"online":"offline")) + 
									               " handler of file " + filePath + ", remote environment is: " + getRemoteEnvToString());
						}
					}
				}
			} else {
				log.error("Cannot execute command " + command + " in " + ((isOnline?"online":"offline")) + " handler of file " + filePath +
						   " when session is not usable, media.isSessionCanBeUsed(session)=" + media.isSessionCanBeUsed(session) + 
						   ", session.isOpen()=" + session.isOpen() + ", session.hasPseudoTerminal()=" + session.hasPseudoTerminal()+
						   ", remote environment is: " + getRemoteEnvToString(), new Throwable());
			}
		} catch (IOException e) {
			log.error("Failed to execute command " + command + " in " + ((isOnline?"online":"offline")) + " handler of file " + filePath +
					   ", remote environment is: " + getRemoteEnvToString(), e);
			throw e;
		}

		writeDebugMessage("finish executeCommand " + command + " in " + ((isOnline?"online":"offline")) + " handler of file " + filePath);
		
		return result;
	}

	/**
	 * Pops the result from queue and parses it
	 * 
	 * @param filterInput
	 *            if the input should be filtered
	 * @param allowTimeout
	 *            if timeouts are allowed
	 * @param stopSign
	 * 			  stop further sleep                
	 * @return the filtered bytes
	 */
	private SshFileHandlerResult readInput(boolean filterInput, boolean allowTimeout, String stopSign) throws IOException {

		writeDebugMessage("start readInput in " + ((isOnline?"online":"offline")) + " handler of file " + filePath);

		SshFileHandlerResult result = null;
		byte[] bytes = new byte[0];
		byte[] tmp = null;
		long previousTimestamp = 0l;
		long elapsedTime = 0l;
		IncomingMessage message = null;
		// Reset so that the debug dump in a later exception never shows bytes from an earlier
		// read.
		lastUnfilteredBytes = null;
		
		// Cleared so that only a failure during this read makes it return null.
		clearStatus();
		
		previousTimestamp = System.currentTimeMillis();
		// readTimeout is an idle limit: the clock restarts with each message, so reading continues
		// as long as data keeps arriving. Example with 500 ms: messages every 400 ms keep the loop
		// going, and it ends 500 ms after the last one. It ends at once when a window prompt or
		// stopSign appears.
		while (!isCancel && ((listenerQueue != null && listenerQueue.size() != 0) || 
				             elapsedTime < readTimeout)) {
			if (listenerQueue.size() != 0) {
				message = (IncomingMessage)listenerQueue.pop();
				// Each message is appended to everything read so far, so the prompt and stop-sign
				// checks see the whole accumulated output.
				tmp = new byte[bytes.length + message.getLength()];
				System.arraycopy(bytes, 0, tmp, 0, bytes.length);
				System.arraycopy(message.bytes, 0, tmp, bytes.length, message.getLength());
				bytes = tmp;
				// Releases the message buffer, whose bytes now live in the accumulated array.
				message.bytes = null;
			
				if (isEndOfWindowPrompt(bytes)) {
					writeDebugMessage("Found the end-of-prompt pattern - quiting read from queue in " + ((isOnline?"online":"offline")) + " handler of file " + filePath);
					break;
				} else if (stopSign != null && (new String(bytes, stringEncoding)).indexOf(stopSign) > -1) {
					// The stop sign is searched in the whole accumulated text, so it matches even
					// when it was split across two messages.
					writeDebugMessage("Found the " + stopSign + " stop sign");
					break;
				}
				previousTimestamp = System.currentTimeMillis();
			} else { 
				try { 
					Thread.sleep(readSleepInterval);
				} catch (InterruptedException e) {}
			}
			elapsedTime = System.currentTimeMillis() - previousTimestamp;
		}

		if (!isCancel) {
			// Only a read that may not time out treats an idle end as an error. Text "permission
			// denied", in any case, turns into a failed status instead of an exception.
			if (allowTimeout == false && elapsedTime >= readTimeout) {
				if (((new String(bytes)).toLowerCase()).indexOf("permission denied") > -1) {
					// just set the failed status, don't throw exception
					setFailedStatus("No read permissions for file " + filePath, -1);
				} else {
					if (doPrintBytesToLog) {
						log.debug("Read timed out, bytes are:" + LINE_SEPERATOR + new String(bytes, stringEncoding));
					}
					throw new IOException("Read operation timed out in " + ((isOnline?"online":"offline")) + " handler of file " + filePath + 
							               ", readTimeOut is " + readTimeout + ", remote environment is: " + getRemoteEnvToString());
				}
			}
		}

		// Cancellation or a failed status always yields null. Callers treat null as an error only
		// when neither applies.
		if (isCancel || (getStatus() != null && getStatus().isFailed())) {
			result = null;
		} else {
			if (doPrintBytesToLog) {
				lastUnfilteredBytes = new byte[bytes.length];
				System.arraycopy(bytes, 0, lastUnfilteredBytes, 0, bytes.length);
			}
			if (filterInput) {
				result = filterBytes(bytes);			
				if (result != null) {
					// Reversed output is put back in file order before the shell prompt and the
					// range are handled.
					if (result.isReverseLineOrder()) {
						writeDebugMessage("Reversing lines order in " + ((isOnline?"online":"offline")) + " handler of file " + filePath);
						result.setBytes(reverseLinesOrder(result.getBytes()));
					}
				} else {
					if (isCancel == false) {
						log.error("Result of filterBytes is null in " + ((isOnline?"online":"offline")) + " handler of file " + filePath + 
								   ", remote environment is: " + getRemoteEnvToString(), new Throwable());
					}
				}
			} else {
				result = new SshFileHandlerResult(bytes);
			}
	
			if (!isCancel && result != null) {
				if (filterInput) {
					// Keeps only the output after the last shell prompt, then reads the window
					// range from the parsed prompt.
					removeZalmerioPrompt(result);
					handleBytesRange(result);
					
					// A non-empty prompt other than 0-0 with an end position of 0 means the range
					// could not be read. If that prompt matches a help prompt entry, q is sent and
					// the result is dropped.
					if (allowTimeout == false && 
						result.getPrompt() != null && 
		                result.getPrompt().equals("") == false && 
		                result.getPrompt().equals("0-0") == false && result.getEndPosition() == 0) {
	
						if (isCancel == false) {
							log.error("result prompt is: " + result.getPrompt() + " in " + ((isOnline?"online":"offline")) + " handler of file " + filePath + 
									  ", remote environment is: " + getRemoteEnvToString(), new Throwable());
						}
						// this a mistakenly caught less help
						if (isHelpPromptPattern(result.getPrompt())) {
							log.error("quiting less help in " + ((isOnline?"online":"offline")) + " handler of file " + filePath +
									   ", remote environment is: " + getRemoteEnvToString(), new Throwable());
							// Sent without reading its output.
							sendCommand("q", false);
							result = null;
						}
					}
				}
			}
		}

		writeDebugMessage("finish readInput in " + ((isOnline?"online":"offline")) + " handler of file " + filePath);

		return result;
	}

	/**
	 * Parses the tail of the bytes array and checks if it matches the regular
	 * less prompt or not
	 * 
	 * @param bytes
	 *            this contains bytes array
	 * @return true/false
	 */
	private boolean isEndOfWindowPrompt(byte[] bytes) {
		// Returns true only when the buffer ends with a colored value that contains '-' after its
		// first character and is closed by a color sequence. readInput uses this to stop reading
		// once a whole window and its prompt have arrived. Example: for a buffer ending in
		// ESC[1m0-4096ESC[0m, the closing parameters are "0" and the three bytes before the
		// closing ESC are "096". The value "0-4096" has '-' at position 1, so the result is true.
		boolean result = false;

		byte[] tail = null;
		int index = 0;
		int tailBackOffset = 0;
		int tailLength = 0;
		StringBuffer colorControl = new StringBuffer();
		StringTokenizer tokenizer = null;
		String currentColorCommand = null;

		// The buffer must end in 'm' or 'K'. When it ends in 'K' and the byte three back is 'm',
		// the trailing three-byte sequence is skipped and parsing starts just before that 'm'.
		if (bytes[bytes.length - 1] == 'm' || bytes[bytes.length - 1] == 'K') {
			if (bytes.length - 4 >= 0 && bytes[bytes.length - 1] == 'K'
					&& bytes[bytes.length - 4] == 'm') {
				index = bytes.length - 5;
			} else {
				index = bytes.length - 2;
			}

			// read color codes
			while (index >= 0
					&& (((bytes[index] >= '0') && (bytes[index] <= '9')) || (bytes[index] == ' ') || bytes[index] == ';')) {
				// Parameters are collected walking backwards, so each token is its parameter
				// reversed: 27 reads as 72. The default single-digit symbol reads the same either
				// way.
				colorControl.append((char) (bytes[index]));
				index--;
			}
			if (bytes[index] == '[') { // end of start CSI
				if (index - 1 >= 0 && bytes[index - 1] == 27) { // esc[
					// esc has ascii code of 27
					tokenizer = new StringTokenizer(colorControl.toString(), ";");
					while (tokenizer.hasMoreTokens()) {
						currentColorCommand = tokenizer.nextToken();
						
						// If the closing sequence carries promptStartColorSymbol, the value before
						// it does not count as a finished prompt.
						if (currentColorCommand.compareTo(promptStartColorSymbol) == 0) {
							// the prompt start color symbol means this is not the end of the window
							return false;
						}
					}
				} else {
					// some wrong sequence
					return false;
				}
			} else {
				// some wrong sequence
				return false;
			}

			index--; // skip the [
			// After skipping the '[', index points at the ESC of the closing sequence, so the tail
			// is the three bytes just before it, the end of the colored text. Example: an ESC at
			// 40 in a 44-byte buffer gives an offset of 44 - 40 + 3 = 7, which copies bytes 37 to
			// 39. With index 3 or less the copy starts at byte 0.
			tailBackOffset = (index > BYTES_SHORT_TAIL ? bytes.length - index
					+ BYTES_SHORT_TAIL : bytes.length);
			tailLength = bytes.length > BYTES_SHORT_TAIL ? BYTES_SHORT_TAIL
					: bytes.length;
			tail = getBytesTail(bytes, tailBackOffset, tailLength);

			// the tail prompt can be : ^X^X, ESC, or 3 characters length
			// string, or any header from headerList  
			// if it is any of the above, then it is not the prompt
			if (tail.length >= 2 && tail[1] == '^') {
				return false;
			} else if (tail.length >= 3 && tail[0] == 69 && tail[1] == 83
					&& tail[2] == 67) {
				return false;
			} else if (tail.length >= 3 && tail[2] == '>') {
				return false;
			} else if (isHeaderPattern(tail)) {
				return false;
			}

			// The colored text ends at the closing ESC. Scanning back stops at the previous ESC or
			// newline, and the bytes after that must be '[', parameters and 'm', otherwise this is
			// not a prompt.
			String coloredValue = null;
			byte[] coloredValueArr = null;
			int coloredValueStart = 0;
			int coloredValueEnd = index;
			index--;

			while (index >= 0 && bytes[index] != '\n' && bytes[index] != 27) {
				index--;
			}

			// bytes can be '\n' or esc
			// ensure the first character after it is '['
			index++;
			if (bytes[index] != '[') {
				return false;
			}

			index++;
			while (index < coloredValueEnd
					&& (((bytes[index] >= '0') && (bytes[index] <= '9'))
							|| (bytes[index] == ' ') || bytes[index] == ';')) {
				index++;
			}

			if (bytes[index] != 'm') {
				return false;
			}

			coloredValueStart = index + 1;
			coloredValueArr = new byte[coloredValueEnd - coloredValueStart];
			System.arraycopy(bytes, coloredValueStart, coloredValueArr, 0,
					coloredValueArr.length);
			coloredValue = new String(coloredValueArr);

			// The test is indexOf > 0, so a value that only starts with '-', or has no '-', is not
			// an end of window.
			if (coloredValue.indexOf("-") > 0) {
				if (log.isDebugEnabled()) {
					log.debug("end-of-window value is " + coloredValue);
				}
				result = true;
			} else {
				result = false;
			}
		} else {
			result = false;
		}

		return result;
	}

	/**
	 * Filters less color characters from the bytes array
	 * 
	 * @param buffer
	 *            contains the input buffer
	 * @return the filtered bytes
	 */
	private SshFileHandlerResult filterBytes(byte[] buffer) {

		writeDebugMessage("start filterBytes in " + ((isOnline?"online":"offline")) + " handler of file " + filePath);

		SshFileHandlerResult result = null;

		int bufferLength = buffer.length;
		// tmp receives the file text that is kept. filteredBytes receives every byte that is
		// dropped and is only written to the debug log. Both are sized to the input buffer.
		byte[] tmp = new byte[bufferLength];
		byte[] filteredBytes = new byte[buffer.length];
		
		String promptValue = null;
		String coloredValue = null;
		int count = 0;
		int filteredBytesCount = 0;
		int charactersInLine = 0;
		int coloredValueStart = 0;
		int coloredValueCount = 0;
		int numOfRemovedEndsOfLine = 0;
		boolean reverseLineOrder = false;		

		try {
			for (int i = 0; i < bufferLength; i++) {

				// An ESC (27) starts a sequence, and the ESC and the sequence bytes go to
				// filteredBytes. An ESC at the very end of the buffer makes buffer[index] throw;
				// that is caught below and the method returns null.
				if (buffer[i] == 27) {
					int index = i;
					
					// store esc (27)
					filteredBytes[filteredBytesCount++] = buffer[index];
					
					index++;
					byte b = buffer[index];
					
					// check if it is of the CSI sequence
					if (b == '[') {
						// store [ sign
						filteredBytes[filteredBytesCount++] = buffer[index];
						// advance the index to the next character
						index++;
						b = buffer[index];

						// A CSI sequence runs until a letter or '>' (see isEndOfCsi); its
						// parameter bytes are dropped.
						while (!isEndOfCsi(b)) { 
							// store any character that belongs to the CSI sequence  
							filteredBytes[filteredBytesCount++] = buffer[index];
							index++;
							b = buffer[index];
						}

						switch (b) {
						case 'm' : // color code
	
							// For a color sequence, the text up to the next ESC[ is the colored
							// value. It is dropped from the output and replaced according to its
							// form below. i is left on the closing 'm', which the for loop then
							// steps past.
							coloredValueCount = 0;
							coloredValueStart = index + 1;
							i = coloredValueStart;
	
							// If no further ESC[ follows, the value stops one byte before the end
							// of the buffer.
							while (i + 1 < bufferLength
									&& (buffer[i] != 27 || buffer[i + 1] != '[')) {
								// this handles an unclosed color pattern
								filteredBytes[filteredBytesCount++] = buffer[i];
								i++;
								coloredValueCount++;
							}
	
							// Drops the closing sequence through its 'm'.
							while (i < bufferLength && buffer[i] != 'm') {
								filteredBytes[filteredBytesCount++] = buffer[i];
								i++;
							}
	
							byte[] coloredValueArr = new byte[coloredValueCount];
							System.arraycopy(buffer, coloredValueStart,
									coloredValueArr, 0, coloredValueCount);
							
							// The forms handled below are:
							coloredValue = (new String(coloredValueArr)).trim();
	
							if (coloredValue.startsWith("^")) {
								// the character is ^X, trim the ^ sign and write
								// the ascii char
								byte[] asciiBytes = getAsciiCharsAsBytes(coloredValue);
								for (int j = 0; j < asciiBytes.length; j++) {
									tmp[count++] = asciiBytes[j];
									charactersInLine++;
								}
							} else if (coloredValue.toLowerCase().startsWith("esc")) {
								// the character is escX, write ESC sign
								tmp[count++] = 27;
								charactersInLine++;
								// remove the esc sign
								String tmpColoredValue = coloredValue.substring("esc".length());
								if (tmpColoredValue.startsWith("^")) { 
									// write the character without the esc part
									byte[] asciiBytes = getAsciiCharsAsBytes(tmpColoredValue);
									for (int j = 0; j < asciiBytes.length; j++) {
										tmp[count++] = asciiBytes[j];
										charactersInLine++;
									}
								}
							} else if (coloredValue.toLowerCase().startsWith("<") &&
									   coloredValue.toLowerCase().endsWith(">")) {
								// Example: "<a><b>" writes two 0 bytes.
								Pattern p = Pattern.compile("<[^>]+>");
								Matcher m = p.matcher(coloredValue);
								while (m.find()) {
									tmp[count++] = 0;
									charactersInLine++;
									if (log.isDebugEnabled()) {
										log.debug("wrote null (0) instead of " + m.group() + 
												" in byte " + (windowEnd + count) + " in " + ((isOnline?"online":"offline")) + 
												" handler of file " + filePath);
									}
								}
								
							} else if (coloredValue.indexOf("-") == -1 && 
									                           !isHeaderPattern(coloredValue)) {
								// if it is not of prompt type and not of any type 
								// to be filtered then write an space and issue an error message
								
								tmp[count++] = ' ';
								charactersInLine++;
								log.error("Found an unknown pattern " + coloredValue + " in byte " + (windowEnd + count) + 
										   " in " + ((isOnline?"online":"offline")) + " handler of file " + filePath);
							}
	
							// If several values contain '-', the last one in the buffer becomes
							// promptValue, which handleBytesRange later parses.
							if (coloredValue != null && coloredValue.indexOf("-") != -1) {
								// this is probably the less prompt, since it
								// must conatin "-"
								promptValue = coloredValue;
							}
							break;
						default :
							// Any other CSI final byte drops the whole sequence and writes
							// nothing.
							i = index;
							filteredBytes[filteredBytesCount++] = buffer[i];
						}
					} else { // the pattern is of any kind except the CSI sequence
						switch (b) {
						case '7' : // save state
						case '8' : // restore state
						case 'c' : // reset to initial
						case '=' : // alt keypad
						case '>' : // keypad
						case 'D' : // index
						case 'H' : // tab set
						case 'Z' : // terminal id request
						case 'E' : // next line
							// These two-byte sequences are dropped entirely.
							i = index;
							filteredBytes[filteredBytesCount++] = buffer[index];
							break;
						case 'M' :  
							// reverse index
							filteredBytes[filteredBytesCount++] = buffer[index];
							i = index;
							// reverse the line order when an 'H' precedes the esc and the byte before it is not SI (15)
							if (buffer[index - 2] == 'H' && buffer[index - 5] != 15) {
								reverseLineOrder = true;
							}
							break;
						case '#' :  
							// set line width
							filteredBytes[filteredBytesCount++] = buffer[index];
							// With a digit after '#', ESC, '#' and the digit are all dropped.
							// Otherwise only ESC and '#' are dropped.
							if (index + 1 < bufferLength &&
								((buffer[index + 1] >= 48) && (buffer[index + 1] <= 57))) {
								filteredBytes[filteredBytesCount++] = buffer[index + 1];
								i = index + 1;
							} else {
								i = index;
							}
							break; 
						default  :  
							// for unknown types only the ESC is removed, the next character is handled as text
							break;
						}								
					}
					
				} else if (buffer[i] == 7) {
					// Byte 7 is dropped from the output.
					filteredBytes[filteredBytesCount++] = buffer[i];
				} else if (i + 1 < bufferLength && buffer[i + 1] == 8) {
					// A byte followed by byte 8 is dropped along with the 8. So for "a", 8, "b"
					// only "b" is kept, and only "b" counts toward charactersInLine.
					filteredBytes[filteredBytesCount++] = buffer[i];
					i++;
					filteredBytes[filteredBytesCount++] = buffer[i];
				} else if (buffer[i] == 8) {
					filteredBytes[filteredBytesCount++] = buffer[i];
				} else if (buffer[i] == '\r') {
					// store it, it might be the prompt
					filteredBytes[filteredBytesCount++] = buffer[i];
				} else if (buffer[i] == '\n') {
					// charactersInLine counts kept characters since the last kept newline and is
					// not reset at a soft wrap. Example with terminalCols 80: a 100-character line
					// arrives as 80 characters, a newline and 20 characters. The first newline (80
					// % 80 == 0) is dropped and counted; the second, at 100, is kept and resets
					// the count.
					if (charactersInLine != 0 && charactersInLine % terminalCols == 0) {
						// this new line is a soft line wrap, keep it out of the result
						filteredBytes[filteredBytesCount++] = buffer[i];
						// increment number of new line in order to know the real
						// window length for validation purposes
						numOfRemovedEndsOfLine++;
					} else if (wrapAfter1023 && charactersInLine != 0 &&
							(charactersInLine + newLineSuffix) % terminalCols == 0) {
						// this new line is a soft line wrap, keep it out of the result
						// and increment the characters by the new line suffix
						filteredBytes[filteredBytesCount++] = buffer[i];
						// Applies only with wrapAfter1023: a newline that arrives newLineSuffix
						// short of a multiple of terminalCols is also a wrap. Example with 80
						// columns and suffix 2: a newline after 78 characters is dropped and the
						// count jumps to 80.
						charactersInLine = charactersInLine + newLineSuffix;
						// increment number of new line in order to know the real
						// window length for validation purposes
						numOfRemovedEndsOfLine++;
					} else {
						// we have a new line, therefore we can add the tmp to the result
						tmp[count++] = buffer[i];
						charactersInLine = 0;
					}
				} else if (buffer[i] == 15) {
					// store it, it might be the prompt
					filteredBytes[filteredBytesCount++] = buffer[i];
				} else {
					tmp[count++] = buffer[i];
					charactersInLine++;
				}
			}
	
			// The result is trimmed to the kept bytes. The prompt, the reverse flag and the count
			// of dropped wrap newlines travel with it, for readInput and validateResultLength.
			byte[] newBuffer = new byte[count];
			System.arraycopy(tmp, 0, newBuffer, 0, count);
			result = new SshFileHandlerResult(newBuffer);
			result.setPrompt(promptValue);
			result.setReverseLineOrder(reverseLineOrder);
			result.setNumOfRemovedEndsOfLine(numOfRemovedEndsOfLine);
			if (doPrintBytesToLog && filteredBytesCount > 0) {
				byte[] shortFilteredBytes = new byte[filteredBytesCount];
				System.arraycopy(filteredBytes, 0, shortFilteredBytes, 0, filteredBytesCount);
				String filtered = new String(shortFilteredBytes, stringEncoding);
				log.debug("filterBytes in " + ((isOnline?"online":"offline")) + " handler of file " + filePath + 
						   ", original buffer size = " + buffer.length + ", " +
						   "filtered result size = " + count + ", " +
						   "number of filtered bytes = " + filteredBytesCount + ", " +
						   "filtered bytes are:" + filtered);
			}

		} catch (Exception e) {
			// Any exception during filtering, such as a sequence cut off at the end of the buffer,
			// leaves result null. readInput logs that and returns null.
			log.error("Failed while filtering bytes in " + ((isOnline?"online":"offline")) + " handler of file " + filePath + 
					   ", remote environment is: " + getRemoteEnvToString(), e);
		}
		
		writeDebugMessage("finish filterBytes in " + ((isOnline?"online":"offline")) + " handler of file " + filePath);
		
		return result;
	}

	/**
	 * Checks whether the byte indicates the end of a CSI pattern
	 * 
	 * @param b the byte
	 * @return true/false
	 */
	private boolean isEndOfCsi(byte b) {

		// Letters end a sequence, and so does '>'. Digits, ';' and other bytes do not.
		if (b == '>' || ( b >= 'A' && b <= 'Z') || (b >= 'a' && b <= 'z')) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Fetches the ascii code of a ^X pattern
	 * 
	 * @param str
	 *            the pattern
	 * @return the symbol
	 */
	private byte[] getAsciiCharsAsBytes(String str) {

		// Each ^X pair yields one byte, so the array holds length / 2 entries and an odd trailing
		// character is ignored. Only the second character of each pair is read.
		byte[] bytes = new byte[str.length() / 2];
		int patternLength = 2; // ^X means 2 bytes
		int patternEnd = 0;
		String tmpPattern = null;
		char asciiChar = 0;
		byte aciiByte = 0;
		int index = 0;
		String tmpPrompt = str;

		while (tmpPrompt.length() >= patternLength) {
			patternEnd = patternLength;
			tmpPattern = tmpPrompt.substring(0, patternEnd);

			asciiChar = tmpPattern.charAt(1);
			aciiByte = (byte) asciiChar;

			// Example: "^M" gives 77 - 64 = 13, and "^[" gives 91 - 64 = 27.
			bytes[index++] = (byte) (aciiByte - 64); // 64 is the ascii code of @
			tmpPrompt =  tmpPrompt.substring(patternLength);
		}

		return bytes;
	}

	/**
	 * Constructs a new tail (end) byte array from the given bytes, given the
	 * arguments
	 * 
	 * @param bytes
	 *            the original byte arrays
	 * @param tailBackOffset
	 *            the back offset to start from
	 * @param tailLength
	 *            the extracted tail length
	 * @return the tail byte array
	 */
	private byte[] getBytesTail(byte[] bytes, int tailBackOffset, int tailLength) {

		byte[] tail = null;
		int copyLength = 0;
		int bytesLength = 0;

		bytesLength = bytes.length;
		copyLength = tailLength;
		tail = new byte[copyLength];
		System.arraycopy(bytes, bytesLength - tailBackOffset, tail, 0,
				copyLength);

		return tail;
	}

	/**
	 * Checks whether the input pattern is of header type
	 * 
	 * @param bytes
	 *            the pattern bytes
	 * @return true/false
	 */
	private boolean isHeaderPattern(byte[] bytes) {
		
		String str = null;
		
		// An unsupported stringEncoding makes the test return false.
		try {
			str = new String(bytes, stringEncoding);
		} catch (UnsupportedEncodingException e) {}

		if (str != null) {
			return isHeaderPattern(str);
		} else {
			return false;
		}
	}

	/**
	 * Checks whether the input pattern is of header type
	 * 
	 * @param str
	 *            the pattern
	 * @return true/false
	 */
	private boolean isHeaderPattern(String str) {
		boolean result = false;
		String currentHeader = null;
		
		for (int i = 0; i < headerList.size(); i++) {
			currentHeader = (String) headerList.get(i);
			// Matches when str occurs anywhere inside a configured header, not the other way
			// round, so a three-byte tail such as "ski" matches "...skipping...". With an empty
			// header list nothing matches.
			if (currentHeader.indexOf(str) > -1) {
				result = true;
				
				if (log.isDebugEnabled()) {
					log.debug("Identified header " + str + " of pattern " + currentHeader +
							  " in " + ((isOnline?"online":"offline")) + " handler of file " + filePath);
				}
				break;
			}
		}

		return result;
	}

	/**
	 * Checks whether the input pattern is of help prompt type
	 * 
	 * @param str
	 *            the pattern
	 * @return true/false
	 */
	private boolean isHelpPromptPattern(String str) {
		boolean result = false;
		String currentHelpPrompt = null;
		
		for (int i = 0; i < helpPromptList.size(); i++) {
			currentHelpPrompt = (String) helpPromptList.get(i);
			// The same containment test as isHeaderPattern: the prompt must occur inside a help
			// prompt entry.
			if (currentHelpPrompt.indexOf(str) > -1) {
				result = true;
				
				if (log.isDebugEnabled()) {
					log.debug("Identified help prompt " + str + " of pattern " + currentHelpPrompt +
							  " in " + ((isOnline?"online":"offline")) + " handler of file " + filePath);
				}
				break;
			}
		}

		return result;
	}

	/**
	 * Reverse the lines order of a byte array
	 * 
	 * @param bytes
	 *            the original order bytes
	 * @return the reversed order bytes
	 */
	private byte[] reverseLinesOrder(byte[] bytes) {

		// Each line keeps its own trailing newline, so a last line without one ends up joined to
		// the next. Example: "a\nb\nc" becomes "cb\na\n".
		StringBuffer result = new StringBuffer();
		StringBuffer tmp = null;
		InputStreamReader reader = new InputStreamReader(new ByteArrayInputStream(bytes));
		int read = -1;

		try {

			while ((read = reader.read()) != -1) {
				tmp = new StringBuffer();
				tmp.append((char) read);
				read = reader.read();
				while (read != -1 && read != 10) {
					tmp.append((char) read);
					read = reader.read();
				}
				if (read == 10) {
					tmp.append((char) read);
				}
				result.insert(0, tmp.toString());
			}
		} catch (Exception e) {
			log.error("Failed to reverse lines order in " + ((isOnline?"online":"offline")) + " handler of file " + filePath + 
					   ", remote environment is: " + getRemoteEnvToString(), e);
		}

		return result.toString().getBytes();
	}

	/**
	 * Removes any first lines even though it is header (it might accidently been read)
	 * 
	 * @param bytes
	 *            the original bytes
	 * @return the filtered bytes
	 */
	private byte[] removeFirstLineHeaders(byte[] bytes) {

		byte[] result = null;
		
		result = bytes;
		for (int i = 0; i < headerList.size(); i++) {
			result = removeFirstLineHeader((String) headerList.get(i), result);
		}
		
		return result;
	}

	/**
	 * Removes the first line header
	 * 
	 * @param header
	 *            the header to look for
	 * @param bytes
	 *            the original bytes
	 * @return the filtered bytes
	 */
	private byte[] removeFirstLineHeader(String header, byte[] bytes) {

		byte[] tmp = null;
		int headerLength = header.length();
		int newLineCount = 0;

		// The header must start at byte 0; a header found anywhere else is left in place.
		if (bytes != null && headerLength <= bytes.length) {
			tmp = new byte[headerLength];
			System.arraycopy(bytes, 0, tmp, 0, headerLength);

			String s = new String(tmp); 
			if (s.compareTo(header) == 0) {
				writeDebugMessage("Found the header " + header + " in " + ((isOnline?"online":"offline")) + " handler of file " + filePath + ", will remove it");
				if (headerLength < bytes.length) {
					// One following \r, \r\n or \n is removed together with the header.
					if (bytes[headerLength] == 13) {
						newLineCount++;
						if (headerLength + 1 < bytes.length && bytes[headerLength + 1] == 10) {
							newLineCount++;
						}
					} else if (bytes[headerLength] == 10) {
						newLineCount++;
					}
				}
				headerLength += newLineCount;
				tmp = new byte[bytes.length - headerLength];
				System.arraycopy(bytes, headerLength, tmp, 0, tmp.length);
			} else {
				// the header is not near the beginning
				tmp = bytes;
			}
		} else {
			// too short to contain a header
			tmp = bytes;
		}
		
		return tmp;
	}

	/**
	 * Removes any last lines if it is header (it might accidently been read)
	 * 
	 * @param bytes
	 *            the original bytes
	 * @return the filtered bytes
	 */
	private byte[] removeLastLineHeaders(byte[] bytes) {

		byte[] result = null;
		
		result = bytes;
		for (int i = 0; i < headerList.size(); i++) {
			result = removeLastLineHeader((String) headerList.get(i), result);
		}
		
		return result;
	}

	/**
	 * Removes the last line header
	 * 
	 * @param header
	 *            the header to look for
	 * @param bytes
	 *            the original bytes
	 * @return the filtered bytes
	 */
	private byte[] removeLastLineHeader(String header, byte[] bytes) {

		byte[] tmp = null;
		int headerLength = header.length();
		StringBuffer buffer = null;
		String possibleHeader = null;
		int index = 0;
		int possibleHeaderStartIndex = 0;

		try {
			if (bytes != null && headerLength <= bytes.length) {
				buffer = new StringBuffer(new String(bytes, Charset.forName("ISO-8859-1")));

				// read the buffer from tail to the line break, skipping the last character
				index = buffer.length() - 2;
				// The scan starts two characters from the end, so a trailing newline belongs to
				// the last line rather than marking its start.
				while (index >= 0 && buffer.charAt(index) != '\n') {
					index--;
				}
				
				if (index < 0) {
					// headerStartIndex is start of the buffer
					possibleHeaderStartIndex = 0;
				} else {
					possibleHeaderStartIndex = index + 1;
				}
				
				if (possibleHeaderStartIndex + headerLength <= buffer.length()) {
					possibleHeader = buffer.substring(
										possibleHeaderStartIndex, 
										possibleHeaderStartIndex + headerLength);

					// Only the header text is deleted; the line breaks around it stay.
					if (possibleHeader.compareTo(header) == 0) {
						// the possible header is a header
						buffer.delete(possibleHeaderStartIndex, 
									  possibleHeaderStartIndex + headerLength);
					}
					
					tmp = buffer.toString().getBytes(Charset.forName("ISO-8859-1"));
				} else {
					// the header is not near the end
					tmp = bytes;
				}
			} else {
				// too short to contain a header
				tmp = bytes;
			}
		} catch (Exception e) {
			String message = "Failed to remove header in " + ((isOnline?"online":"offline")) + " handler of file " + filePath;
			if (doPrintBytesToLog) {
				message = "Failed to remove header from string " + ((buffer != null)?buffer.toString():"") + 
	                        " in " + ((isOnline?"online":"offline")) + " handler of file " + filePath;
			}
			log.error(message, e);
		}

		return tmp;
	}

	/**
	 * Removes the zalmerio from the result
	 * 
	 * @param result
	 *            the bytes result to remove zalmerio from
	 */
	private void removeZalmerioPrompt(SshFileHandlerResult result) {

		byte[] tmp = null;
		String s = new String(result.getBytes(), Charset.forName("ISO-8859-1"));
		// Keeps what follows the last shell prompt. Examples: "A[p]B" keeps "B"; "A[p]B[p]" also
		// keeps "B", because a prompt at the very end is skipped; "B[p]" keeps "B". Without a
		// prompt the result is unchanged.
		int promptIndex = s.lastIndexOf(zalmerioPrompt);
		int dataStartIndex = promptIndex + zalmerioPrompt.length();

		if (promptIndex > -1) {
			// when the prompt is at the very end of the result, the data
			// starts after the prompt occurrence before it
			if (dataStartIndex == s.length()) {
				s = s.substring(0, promptIndex);
				promptIndex = s.lastIndexOf(zalmerioPrompt);
				dataStartIndex = promptIndex + zalmerioPrompt.length();
			}
			
			if (promptIndex == -1) {
				dataStartIndex = 0;
			}
			// The copy length comes from the shortened string, so a trailing prompt is left out.
			tmp = new byte[s.length() - dataStartIndex];
			System.arraycopy(result.getBytes(), dataStartIndex, tmp, 0, tmp.length);
			result.setBytes(tmp);
		}
	}

	/**
	 * Handles the bytes range
	 * 
	 * @param result
	 *            contains the filtering result
	 */
	private void handleBytesRange(SshFileHandlerResult result) {

		writeDebugMessage("start handleBytesRange in " + ((isOnline?"online":"offline")) + " handler of file " + filePath);

		StringTokenizer tokenizer = null;
		String firstPart = null;
		String secondPart = null;
		String thirdPart = null;
		long promptResult = -1;
		String promptResultStr = result.getPrompt();

		if (promptResultStr != null) {
			try {

				// The prompt has the form start-end or start-end-line. Example: "1024-2048" sets
				// windowStart to 1024 and windowEnd to 2048, both on the handler and on the
				// result. StringTokenizer skips empty tokens, so a leading '-' shifts the parts.
				tokenizer = new StringTokenizer(promptResultStr, "-");
				if (tokenizer.hasMoreTokens()) {
					firstPart = tokenizer.nextToken();
					// compareTo("") > 0 holds for any non-empty token. A missing part stores -1 as
					// the position.
					if (firstPart != null && firstPart.compareTo("") > 0) {
						promptResult = Long.parseLong(firstPart);
						// windowStart is updated here
						windowStart = promptResult;
						writeDebugMessage("windowStart is " + windowStart + " in " + ((isOnline?"online":"offline")) + " handler of file " + filePath);
					} else {
						promptResult = -1;
					}
					result.setStartPosition(promptResult);
					result.setOriginalStartPosition(promptResult);
				}

				if (tokenizer.hasMoreTokens()) {
					secondPart = tokenizer.nextToken();
					if (secondPart != null && secondPart.compareTo("") > 0) {
						promptResult = Long.parseLong(secondPart);
						windowEnd = promptResult;
						writeDebugMessage("windowEnd is " + windowEnd + " in " + ((isOnline?"online":"offline")) + " handler of file " + filePath);
					} else {
						promptResult = -1;
					}
					result.setEndPosition(promptResult);
					result.setOriginalEndPosition(promptResult);
				}

				if (tokenizer.hasMoreTokens()) {
					// this is the line number
					thirdPart = tokenizer.nextToken();
					if (thirdPart != null && thirdPart.compareTo("?") != 0) {
						promptResult = Long.parseLong(thirdPart);
					} else {
						promptResult = -1;
					}
					writeDebugMessage("lineNumber is " + promptResult + " in " + ((isOnline?"online":"offline")) + " handler of file " + filePath);
					result.setLineNumber((int) promptResult);
				}
			} catch (Exception e) {
				// A non-numeric part stops parsing there; positions already stored keep their
				// values.
				log.warn("Cannot parse prompt " + promptResultStr + " in " + ((isOnline?"online":"offline")) + " handler of file " + filePath + 
						  ", remote environment is: " + getRemoteEnvToString(), e);
			}
		} else {
			log.info("Cannot handle prompt when it is null in " + ((isOnline?"online":"offline")) + " handler of file " + filePath + 
					  ", remote environment is: " + getRemoteEnvToString());
		}

		writeDebugMessage("finish handleBytesRange in " + ((isOnline?"online":"offline")) + " handler of file " + filePath);
	}

	/**
	 * Reads count bytes from the given startPos.
	 * 
	 * @param startPos
	 *            the start position
	 * @param count
	 *            the amount of bytes to read from the start position
	 * @return the resulting bytes (in the form of an input stream)
	 */
	public SshFileHandlerResult read(long startPos, int count) {

		float percentage = 0;
		float roundedPercentage = 0;
		float windowStartPercentage = 0;
		float windowEndPercentage = 0;
		SshFileHandlerResult result = null;
		SshFileHandlerResult bufferResult = null;

		boolean goForward = true;
		boolean doGoTo = false;

		writeDebugMessage("Started reading " + count + " bytes from position " + startPos + 
		                   ", windowStart is " + windowStart +
						   ", windowEnd is " + windowEnd + " in " + ((isOnline?"online":"offline")) + " handler of file " + filePath);

		try {
			// When the range lies inside the known window, the window is refreshed with r instead
			// of moving, and the middle position is set to its end.
			if (startPos >= windowStart && (startPos + count) <= windowEnd) {
				// details are already known
				result = getCurrentWindow(); //cause window might change
				if (result != null) {
					result.setMiddlePosition(result.getEndPosition());
				}
			} else {
				// Otherwise the target is located as a percentage of length. Example: length 10000
				// and startPos 4630 give 46.3, which rounds to 46. When the value rounds down, the
				// target lies after the mark and paging defaults to forward; when it rounds up,
				// paging defaults to backward.
				percentage = getPercentage(startPos);

				// With length 0, getPercentage returns -1, which fails this test. The error below
				// is not logged in that case, and the result stays null. A startPos beyond length
				// gives more than 100 and is logged.
				if (percentage > -1 && percentage <= 100) {

					// At 100 the read jumps to the end with G, and any further windows are
					// gathered backwards.
					if (percentage == 100) {
						result = goToEnd();
						goForward = false;
					} else {
						// find the nearest percentage
						windowStartPercentage = getPercentage(windowStart);
						windowEndPercentage = getPercentage(windowEnd);
						roundedPercentage = Math.round(percentage);
						if (roundedPercentage >= percentage) {
							if ((windowStartPercentage < roundedPercentage)
									&& (windowEndPercentage >= roundedPercentage)) {
								goForward = false;
								doGoTo = false;
							} else if (windowStartPercentage > roundedPercentage) {
								goForward = false;
								doGoTo = true;
							} else if (windowStartPercentage == roundedPercentage) {
								doGoTo = false;
							} else if ((windowEndPercentage <= roundedPercentage)
									&& (windowStartPercentage > percentage)) {
								goForward = false;
								doGoTo = false;
							} else if (windowEndPercentage <= percentage) {
								if (roundedPercentage - percentage >= percentage
										- windowEndPercentage) {
									// the window end is closer than the rounded percentage, go forward
									goForward = true;
									doGoTo = false;
								} else {
									// the rounded percentage is closer, go to it
									goForward = false;
									doGoTo = true;
								}
							} else {
								goForward = false;
								doGoTo = true;

								log.error("Read algorithm has failed to detect the following situation: " + 
										   "startPos is " + startPos + 
										   ", percentage is " + percentage + 
										   ", roundedPercentage is " + roundedPercentage +
										   ", windowStartPercentage is " + windowStartPercentage +
										   ", windowEndPercentage is " + windowEndPercentage + " in " + ((isOnline?"online":"offline")) + " handler of file " + filePath +
										   ", remote environment is: " + getRemoteEnvToString(), new Throwable());
							}
						} else { // roundedPrecentage < percentage
							if (windowStartPercentage <= roundedPercentage
									&& windowEndPercentage > roundedPercentage) {
								goForward = true;
								doGoTo = false;
							} else if (windowEndPercentage < roundedPercentage) {
								// the rounded percentage is after the end of the window, go to it
								goForward = true;
								doGoTo = true;
							} else if (windowEndPercentage == roundedPercentage) {
								goForward = true;
								doGoTo = false;
							} else if ((windowStartPercentage >= roundedPercentage)
									&& (windowEndPercentage < percentage)) {
								goForward = true;
								doGoTo = false;
							} else if (windowStartPercentage >= percentage) {
								if (percentage - roundedPercentage >= windowStartPercentage
										- percentage) {
									goForward = false;
									doGoTo = false;
								} else {
									goForward = true;
									doGoTo = true;
								}
							} else {
								goForward = true;
								doGoTo = true;

								log.error("Read algorithm has failed to detect the following situation: " + 
										   "startPos is " + startPos + 
										   ", percentage is " + percentage + 
										   ", roundedPercentage is " + roundedPercentage +
										   ", windowStartPercentage is " + windowStartPercentage +
										   ", windowEndPercentage is " + windowEndPercentage + " in " + ((isOnline?"online":"offline")) + " handler of file " + filePath +
										   ", remote environment is: " + getRemoteEnvToString(), new Throwable());
							}
						}
						// The window returned after a percentage jump need not start at the
						// target.
						if (doGoTo) {
							result = goToPercentage((int) roundedPercentage);
							if (result != null && result.isNotConsistent()) {
								result = adjustNonConsistentResult(result);
							}
						}

						if (!(startPos >= windowStart && startPos < windowEnd)) {
							// After a jump, the direction is corrected so that paging moves toward
							// startPos.
							if (result != null && doGoTo) {
								// the percentage does not match window starts exactly,
								// so make sure the direction points towards startPos
								if (goForward && result.getStartPosition() > startPos) {
									goForward = false;
								} else if (!goForward && result.getEndPosition() < startPos) {
									goForward = true;
								}
							}
							// Pages one window at a time until a window contains startPos, the
							// read is cancelled, or paging returns null. Without a prior jump,
							// paging starts from the current position.
							do {
								if (isCancel || (result != null &&
										startPos >= result.getStartPosition() && startPos < result.getEndPosition())) {
									break;
								}

								if (doGoTo == false) {
									doGoTo = true;
								}

								if (goForward) {
									result = forwardOneWindow();
								} else {
									result = backwardOneWindow();
								}
							} while (result != null);
						} else {
							result = getCurrentWindow(); // cause window might change
							if (result != null) {
								result.setMiddlePosition(result.getEndPosition());
							}
						}
					}

					// A count of -1 means no size limit, and no extra windows are gathered.
					// Otherwise neighbouring windows are merged until at least count bytes are
					// held or paging returns null.
					while (isCancel == false && count != -1 && 
							result != null && count > result.getLength()) {
						bufferResult = new SshFileHandlerResult();
						bufferResult.setBytes(result.getBytes());
						bufferResult.setStartPosition(result.getStartPosition());
						bufferResult.setMiddlePosition(result.getEndPosition());
						bufferResult.setEndPosition(result.getEndPosition());

						// A forward merge appends the new window and keeps the first window's
						// start; the middle marks where the first window ended.
						if (goForward) {
							// add the next window
							result = forwardOneWindow();
							if (result != null) {
								// merge the next window with the previous one
								byte[] bytes = new byte[bufferResult.getLength() + result.getLength()];
								System.arraycopy(bufferResult.getBytes(), 0, bytes, 0, bufferResult.getLength());
								System.arraycopy(result.getBytes(), 0, bytes, bufferResult.getLength(), result.getLength());
								result.setBytes(bytes);
								result.setStartPosition(bufferResult.getStartPosition());
								result.setMiddlePosition(bufferResult.getMiddlePosition());
								result.setEndPosition(result.getEndPosition());
							} else {
								// the current result will be what we have for now
								break;
							}
						} else {
							// A backward merge prepends the new window and keeps the later
							// window's end.
							result = backwardOneWindow();
							if (result != null) {
								// merge the next window with the previous one
								byte[] bytes = new byte[bufferResult.getLength() + result.getLength()];
								System.arraycopy(result.getBytes(), 0, bytes, 0, result.getLength());
								System.arraycopy(bufferResult.getBytes(), 0, bytes, result.getLength(), bufferResult.getLength());
								result.setBytes(bytes);
								result.setStartPosition(result.getStartPosition());
								result.setMiddlePosition(result.getMiddlePosition());
								result.setEndPosition(bufferResult.getEndPosition());
							} else {
								// the current result will be what we have for now
								break;
							}
						}
					}

				} else {
					if (percentage < -1 || percentage > 100) {
						log.error("Cannot go to a percentage, percentage is " + percentage + 
								  ", length is " + length + ", startPos is " + startPos + ", count is " + count + " in " + ((isOnline?"online":"offline")) + " handler " +
								  "of file " + filePath + ", remote environment is: " + getRemoteEnvToString(), new Throwable());
					}
				}
			}

			// adjustResult is called only when the data starts before startPos or holds more than
			// count bytes.
			if (count != -1 && result != null && 
				(startPos > result.getStartPosition() || result.getLength() > count)) {

				// adjust result
				adjustResult(result, startPos, count);
			}

			if (result != null) {
				writeDebugMessage("Reading result is: startPosition = " + result.getStartPosition() +
						           ", endPosition = " + result.getEndPosition() + " in " + ((isOnline?"online":"offline")) + " handler of file " + filePath);
			}
		} catch (IOException e) {
			// IOException and ArrayIndexOutOfBoundsException are logged, not thrown. The method
			// then returns whatever result held at that point, possibly null.
			log.error("Failed to read " + count + " bytes from position " + startPos + " in " + 
					   ((isOnline?"online":"offline")) + " handler of file " + filePath + ", remote environment is: " + getRemoteEnvToString(), e);
		} catch (ArrayIndexOutOfBoundsException ae) {
			log.error("Failed to read " + count + " bytes from position " + startPos + " in " + 
					  ((isOnline?"online":"offline")) + " handler of file " + filePath + ", remote environment is: " + getRemoteEnvToString(), ae);
		}

		writeDebugMessage("Finished reading " + count + " bytes from position " + startPos + 
				           ", windowStart is " + windowStart +
						   ", windowEnd is " + windowEnd + 
						   ", length = " + (result == null ? "N/A" : result.getLength() + "") + 
						   " in " + ((isOnline?"online":"offline")) + " handler of file " + filePath);
		
		return result;
	}

	/**
	 * Adjust a result that was detected to be non consistent (start, middle, end positions are not consistent)
	 * 
	 * @param result the result to adjust
	 */
	private SshFileHandlerResult adjustNonConsistentResult(SshFileHandlerResult result) {

		try {
			// Sends r; the prompt parse of the reply updates windowStart and windowEnd.
			result = getCurrentWindow(); // cause window might change
			if (result != null) {
				result.setMiddlePosition(result.getEndPosition());
				result.setNotConsistent(false);
			}
		} catch (IOException e) {
			log.error("Failed to adjust non consistent result in " + ((isOnline?"online":"offline")) + 
					   " handler of file " + filePath, e);
		}
		return result;
	}

	/**
	 * Calculate the percentage a given position is from the file.
	 * 
	 * @param pos
	 *            the given position
	 * @return the percentage or -1
	 */
	private float getPercentage(long pos) {
		float percentage;

		// A length of 0 yields -1, which read treats as no position.
		if (length == 0) {
			writeDebugMessage("Cannot calculate percentage when file length is 0 in " + ((isOnline?"online":"offline")) + " handler of file " + filePath);
			return -1;
		}

		// Example: pos 2500 of length 10000 gives 25.0.
		percentage = ((float) pos) / length;

		return percentage * 100;
	}
	
	/**
	 * Getter for the session
	 * @return the session
	 */
	public TelShSession getSession() {
		return session;
	}

	/**
	 * Closes input and output streams, sessions and channels
	 */
	public void dispose() {
		writeDebugMessage("Started dispose in " + ((isOnline?"online":"offline")) + " handler of file " + filePath);
		
		super.dispose();	
		try {
			// Set first so that readInput and sendCommand stop early; close still sends q because
			// it passes ignoreCancel.
			isCancel = true;
			if (media.isSessionCanBeUsed(session) && session.isOpen() && session.hasPseudoTerminal()) {
				if (isOpened) {
					close();
					
					// empty the queue so that the next usage of this listener will not be affected
					clearInput(true);
				}

				// Sent without reading its output. The default exit pairs with the bash that the
				// default initCommands start.
				if (exitInitCommand != null && exitInitCommand.length() > 0) {
					executeCommand(exitInitCommand, false, false, true, null);
				}
			}
			
			// Once isStopped is set, nothing the reader reads is pushed to the queue.
			if (channelListener != null) {
				// dispose the listener
				channelListener.dispose();
			} else {
				// stop and dispose the queue
				listener.dispose();
				listenerThread.interrupt();
				listenerThread = null;
			}
			if (listenerQueue != null) {
				listenerQueue.dispose();
				listenerQueue = null;
			}

			clearStatus();
		} catch (Exception e) {
			log.error("Failed to dispose in " + ((isOnline?"online":"offline")) + " handler of file " + filePath + 
					   ", remote environment is: " + getRemoteEnvToString(), e);
		}
		isOpened = false;
		filePath = null;
		
		writeDebugMessage("Finished dispose in " + ((isOnline?"online":"offline")) + " handler of file " + filePath);
	}

	/**
	 * Getter for the terminal type
	 * @return the terminalType
	 */
	public String getTerminalType() {
		return terminalType;
	}

	/**
	 * Sets an error status
	 * @param message the message to set
	 */
	protected void setFailedStatus(String message, int subStatus) {

		// A sub-status of -1 means none is recorded.
		if (subStatus > -1) {
			setStatus(new DataStatus(2, message, subStatus));
		} else {
			setStatus(new DataStatus(2, message));
		}
	}
	
	/**
	 * Sets the new media for the handler
	 * @param media
	 */
	public void setMedia(TelShManager media) {

		this.media = media;
	}

	/**
	 * Creates a string description of the remote environment of the less for
	 * debugging purposes
	 * @return the description of the remote environment
	 */
	private String getRemoteEnvToString() {

		StringBuffer buffer = new StringBuffer();

		buffer.append("less version = ");
		buffer.append(media.getLessVersion());
		buffer.append(", ");
		
		Properties prop = media.getRemoteEnv();
		if (prop != null) {
			Enumeration e = prop.propertyNames();
			String key = null, value = null;
			while (e.hasMoreElements()) {
				key = (String)e.nextElement();
				value = prop.getProperty(key);
				if (value != null) {
					buffer.append(key);
					buffer.append(" = ");
					buffer.append(value);
					buffer.append(", ");
				}
			}
		}
		
		return buffer.toString();
	}

	/**
	 * Getter for readTimeout
	 * 
	 * @return the readTimeout
	 */
	public int getReadTimeout() {
		return readTimeout;
	}

	/**
	 * Setter for readTimeout
	 * 
	 * @param readTimeout the readTimeout to set
	 */
	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}

	/** 
	 * Calculates the read timeout based on the file's size and type.
	 * 
	 * @param path the path of the file
	 * 
	 * @return the resulting timeout
	 */
	public int calculateReadTimeout(String path) {

		// The same gzip scaling as in open; any other file keeps the current readTimeout.
		int readTimeout = this.readTimeout;
		
		if (media.getSshUtil().isGzip(path) || media.getSshUtil().isInnerGzip(path)) {
			int factor = Math.round(((float)length) / gzipReadTimeoutFactor);
			if (factor == 0) {
				factor = 1;
			}
			readTimeout = factor * gzipReadTimeout;
		} else {
			readTimeout = this.readTimeout;
		}
		
		return readTimeout;
	}

	/**
	 * Writes a debug message for every command
	 * 
	 * @param caller
	 *            the calling method
	 * @param command
	 *            the command executed
	 */
	private void logCommand(String caller, String command) {

		writeDebugMessage(filePath + " " + caller + " " + command + " in " + ((isOnline?"online":"offline")) + " handler");
	}

	/**
	 * Writes a debug message for every command result
	 * 
	 * @param result
	 *            the command result
	 * @param caller
	 *            the calling method
	 * @param command
	 *            the command executed
	 */
	private void logCommandResult(SshFileHandlerResult result, String caller, String command) {

		writeDebugMessage(filePath + " " + caller + " " + command + " result, windowStart = " + result.getStartPosition() +
				           ", windowEnd = " + result.getEndPosition() + ", windowLength = " + result.getLength() +
				           ", fileLength = " + getLength() + " in " + ((isOnline?"online":"offline")) + " handler");
	}

	/**
	 * Determine the length of the inner gzip file (zip in zip)
	 * 
	 * @param file file with gzip
	 * 
	 * @return long uncompressed file length
	 */
	public long getInnerGzipLength(File file) {

		if (log.isDebugEnabled()) {
			log.debug("start getInnerGzipLength of file " + file.getPath());
		}
		
		long uncompressedLength = 0;
		SshFileHandlerResult result = null;
		BufferedReader reader = null;
		String str = null, command = null;
		
		try {
			// Each marker is quoted in two halves, so only the shell's output contains the joined
			// words startGunzipCommand and endGunzipCommand. An echoed command line still shows
			// the quotes and does not match the stop sign.
			command = "echo 'start''GunzipCommand' ; " + 
			           media.getSshUtil().constructInnerGzipLengthCommand(file.getPath()) + 
				       " ; echo 'end''GunzipCommand'";
			// The timeout is raised for this one command and restored after it returns.
			int readTimeout = getReadTimeout();
			setReadTimeout(calculateReadTimeout(file.getPath()));
			result = executeCommand(command, true, false, true, "endGunzipCommand");
			setReadTimeout(readTimeout);
            
			if (result != null) {
				str = new String(result.getBytes());
	
				reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(result.getBytes())));
				str = reader.readLine();
	
				if (log.isDebugEnabled()) {
					log.debug(str);
				}

				// Lines before the start marker are skipped. Each line after it, up to the end
				// marker, is parsed, and the last one decides the value. A non-numeric line gives
				// -1, and no lines between the markers leaves 0.
				while (str != null && str.indexOf("startGunzipCommand") == -1) {
					str = reader.readLine();

					if (log.isDebugEnabled()) {
						log.debug(str);
					}
				}

				if (str != null) {
					str = reader.readLine();
					
					if (log.isDebugEnabled()) {
						log.debug(str);
					}
				}

				while (str != null && str.indexOf("endGunzipCommand") == -1) {
					try {
						uncompressedLength = Long.parseLong(str);
					} catch (NumberFormatException e) {
						uncompressedLength = -1;
					}
					str = reader.readLine();

					if (log.isDebugEnabled()) {
						log.debug(str);
					}
				}
			}
		}
		catch (IOException e) {
			log.error("Unable to update GZip lengths", e);
		}


		if (log.isDebugEnabled()) {
			log.debug("start getInnerGzipLength of file " + file.getPath() + ", uncompressedLength=" + uncompressedLength);
		}
		
		return uncompressedLength;
	}

	/**
	 * This class makes it easier to encapsulate a message and sub methods applied on it
	 */
	class IncomingMessage {

		/**
		 * bytes may be longer than length; only the first length bytes are data. readInput sets
		 * bytes to null once it has copied them out.
		 */
		private byte[] bytes;
		private int length;
		
		/**
		 * Constructor
		 * @param bytes the bytes as arrived from the process input stream
		 */
		public IncomingMessage(byte[] bytes) {
			this(bytes, bytes.length);
		}
		
		/**
		 * Constructor
		 * @param bytes the bytes as arrived from the process input stream
		 * @param length the bytes' length
		 */
		public IncomingMessage(byte[] bytes, int length) {
			this.bytes = bytes;
			this.length = length;
		}
		
		/**
		 * Getter for bytes
		 * @return the bytes
		 */
		public byte[] getBytes() {
			return bytes;
		}
		
		/**
		 * Getter for length
		 * @return the length
		 */
		public int getLength() {
			return length;
		}
		
		/**
		 * Fetches the end of the input stream
		 * 
		 * @param length
		 *            the wanted tail length
		 *            
		 * @return tail bytes
		 */
		public byte[] getTail(int length) {
			// A request longer than the data is clamped, so the tail holds at most length bytes.
			if (length > this.length) {
				length = this.length;
			}
			
			byte[] bytes = new byte[length];
				
			System.arraycopy(this.bytes, this.length - length, bytes, 0, length);

			return bytes;
		}
		
		/**
		 * Override toString
		 */
		public String toString() {
			String s = new String(bytes);
			return s.substring(0, length);
		}
	}

	/**
	 * This class runs as a thread and listens to stdout of the less command. 
	 * It continuously push incoming messages to the listener queue  
	 */
	class SshFileHandlerListener implements Runnable {
		 
		protected int inputReadSize;
		InputStream input;
		byte[] bytes;
		IncomingMessage message;
		boolean isStopped = false;
		
		/**
		 * Constructor
		 * @param input 
		 */
		public SshFileHandlerListener(InputStream input) {
			this.input = input;
			updateFromSshUtil();
			resetBytes();
		}
		
		/**
		 * Updates from sshUtil
		 */
		protected void updateFromSshUtil() {
		    // required in order to get the properties
			if (media != null) {
				inputReadSize = media.getSshUtil().getPropertyAsInt("inputReadSize", 4096);
			}
		}

		/**
		 * Reads the input stream and pushes the messages to the listener queue
		 */
		public void run() {
			int read = 0;
			
			writeDebugMessage("Starting to listen on input stream in " + ((isOnline?"online":"offline")) + " handler of file " + filePath);

			// The loop ends on end of stream, on dispose, or on any IOException, because read is
			// set to -1 before each attempt. Only IOExceptions other than interruptions are
			// logged.
			while (read > -1 && isStopped == false) {

				read = -1;
				
				try { 
					read = input.read(bytes, 0, bytes.length);
					// Bytes read after dispose are discarded.
					if (!isStopped) {
						
						if ( read > 0) {
							message = new IncomingMessage(bytes, read);
							if (listenerQueue != null) {
								listenerQueue.push(message);
							} else {
								log.error("Cannot push message to queue when it is null in " + ((isOnline?"online":"offline")) + " handler of file " + filePath + 
										   ", remote environment is: " + getRemoteEnvToString(), new Throwable());
							}
						}
						
						// A fresh array is allocated after every read because the queued
						// IncomingMessage keeps a reference to the previous one. Reusing that
						// array would overwrite data still waiting in the queue.
						resetBytes();
					}
				} catch (IOException e) {
					if ((e instanceof InterruptedIOException) == false){
						log.error("Failed to read from input stream in " + ((isOnline?"online":"offline")) + " handler of file " + filePath + 
								   ", remote environment is: " + getRemoteEnvToString(), e);
					}
				}
			}
			writeDebugMessage("Stopping to listen on input stream in " + ((isOnline?"online":"offline")) + " handler of file " + filePath + ", read = " + read + ", isStopped = " + isStopped);
		}

		/**
		 * Resets the bytes array 
		 */
		public void resetBytes() {
			this.bytes = new byte[this.inputReadSize];
		}
		
		/**
		 * Interrupts the listener
		 */
		public void dispose() {
			isStopped = true;
		}
	}

	/**
	 * This class runs as an SSHEventListener and pushes all received messages to the listener queue 
	 * It continuously push incoming messages to the listener queue  
	 */
	class SSHFileChannelEventListener extends ChannelEventAdapter {

		boolean isStopped = false;
		
		/**
		 * Pushes data to queue
		 * @param channel the channel
		 * @param data the received data
		 */
		public void onDataReceived(Channel channel, byte[] data) {

			// The data array is queued as received; no copy is made here.
			if (!isStopped) {
				IncomingMessage message = new IncomingMessage(data);
				
				if (listenerQueue != null) {
					listenerQueue.push(message);
				} else {
					log.error("Cannot push message to queue when it is null in " + ((isOnline?"online":"offline")) + " handler of file " + filePath, new Throwable());
				}
			}
		}

		/**
		 * Interrupts the listener
		 */
		public void dispose() {
			isStopped = true;
		}
	}
}
