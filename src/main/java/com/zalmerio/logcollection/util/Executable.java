/*
 * Runs one configured command either as a local process or over an SSH session, and packs its
 * output and exit status into an ExecutionResult. setConfiguration fills the fields from XML
 * attributes and an optional StreamInteractorFlow child element, and getConfiguration writes them
 * back. setLocation supplies the account that run() inspects to choose a path. The local path
 * starts the process through Runtime.exec and passes its streams to IOStreamInteractor. The SSH
 * path sends the command through a TelShManager, can first build that command from a local script
 * file, and can append the reply to a file.
 */
package com.zalmerio.logcollection.util;

import com.zalmerio.logcollection.locations.LocationInfo;
import com.zalmerio.logcollection.locations.ssh.SSHLocationInfo;
import com.zalmerio.logcollection.tools.LogCollectionSystemInfo;
import com.zalmerio.logcollection.util.streams.IOStreamInteractor;
import com.zalmerio.logcollection.util.streams.StreamInteractorFlow;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.media.Account;
import zalmerio.eye.media.MediaManager;
import zalmerio.eye.media.telsh.TelShManager;
import zalmerio.eye.media.telsh.TelnetAccount;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class Executable {

	public static final String EXECUTABLE_TAG = "Executable";
	public static final String EXE_PTH_ATT    = "exePath";
	public static final String EXE_ARG_ATT    = "exeArgs";
	public static final String EXE_ENVP_ATT   = "exeEnvp";
	public static final String EXE_DIR_ATT    = "exeDir";
	public static final String ACCOUNT_ID_ATT    = "accountId";
	public static final String OUTPUT_TARGET_FILE_ATT    = "exeOutputTargetFile";
	public static final String ADD_OPTIONAL_PARAMS_ATT = "addOptionalParams";

	protected static final Logger log = Logger.getLogger(Executable.class);
	protected LocationInfo location;
	protected String exePath = "";
	protected String exeArguments = "";
	protected String exeDir = "";
	protected String exeEnvp = "";
	protected String accountId = null;
	protected String exeOutputTargetFile = null;
	/**
	 * Read from the XML with a default of true, so a missing attribute turns on the timestamp,
	 * account, host and user prefix in the output file.
	 */
	protected boolean addOptionalParams;
	/**
	 * Stays null unless the configuration holds a StreamInteractorFlow element; it is handed to
	 * the stream interactor on each local run.
	 */
	protected StreamInteractorFlow flow;

	public boolean init() {
		return true;
	}

	public void connect() {
	}

	/**
	 * Only an account whose type is exactly "ssh" goes remote; with no location, or any other
	 * account type, the command runs locally.
	 */
	public ExecutionResult run() {
		Account acc = getAccount();
		if (acc != null && acc.getType().equals("ssh")) {
			return executeSshExe();
		} else {
			return executeExe();
		}
	}

	protected Account getAccount() {
		if (location != null) {
			return location.getAccount();
		}
		return null;
	}

	public ExecutionResult executeExe() {

		// 0 marks Windows and 1 any other OS.
		int os = LogCollectionSystemInfo.isWindows() ? 0 : 1;

		ExecutionResult result = new ExecutionResult(os);
		try {
			Runtime run = Runtime.getRuntime();
			// The environment attribute is split on spaces, so "A=1 B=2" becomes {"A=1", "B=2"},
			// and a value that contains a space cannot be expressed.
			StringTokenizer token = new StringTokenizer(getExeEnvp(), " ");
			String[] envp = new String[token.countTokens()];
			int i = 0;
			while (token.hasMoreTokens()) {
				envp[i] = token.nextToken();
				i++;
			}
			File f = null;
			// A null working directory makes Runtime.exec use this JVM's current directory;
			// otherwise environment variables in the path are expanded first.
			if (getExeDir().equals("")) {
				f = null;
			}
			else {
				f = new File(ZalmerioUtil.replaceWithEnvVariables(getExeDir()));
			}
			// Runtime.exec gives the child an empty environment for an empty array but the
			// parent's environment for null, so configuring no variables means the child inherits
			// them.
			if (envp.length == 0) {
				envp = null;
			}
			// Runtime.exec splits this string on whitespace, so quoted arguments are not kept
			// together.
			String cmd = exePath + " " + exeArguments;
			if (log.isDebugEnabled())
				log.debug("running task execute command -" + cmd);
			Process proc = run.exec(cmd, envp, f);
			if (proc != null) {
				IOStreamInteractor streamInteractor;
				streamInteractor = new IOStreamInteractor(proc.getInputStream(), proc.getErrorStream(), proc.getOutputStream());
				streamInteractor.setFlow(flow);
				// Stream handling is invoked in this thread before waitFor, and the collected
				// messages are read only after the exit code is known.
				streamInteractor.run();

				int exitVal = proc.waitFor();
				List msgs = streamInteractor.getOutputMessages();
				result.setOutput(msgs);
				result.setExecutionStatus(exitVal);
			}
		}catch (Exception e) {
			// On any failure the result keeps only the OS code, and output and status stay as the
			// constructor left them.
			log.error("failed to execute batch collection adapter", e);
		}
		return result;
	}

	public ExecutionResult executeSshExe() {
		Account account = getAccount();
		// Any account that is not a TelnetAccount, including no account at all, yields null rather
		// than a result.
		if (account != null && account instanceof TelnetAccount) {
			ExecutionResult result = new ExecutionResult();
			result.setOs(1);
			TelShManager mgr = (TelShManager) MediaManager.newInstace().getMediaByAccount((TelnetAccount)account);
			mgr.setAccount((TelnetAccount)account);
			try {
				// A file: URI names a local script whose lines are joined, separated by spaces,
				// into one remote command.
				if (exePath.startsWith("file:")){
					BufferedReader reader = null;
					try {
						File f = new File(new URI(exePath));
						// With the default empty argument string, split returns one empty element,
						// so $0 is still replaced, by nothing.
						String[] args = exeArguments == null ? new String[0] : exeArguments.split("\\s");
						if (f.exists()) {
							StringBuffer buffer = new StringBuffer();
							reader = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
							String line = null;
							while ((line = reader.readLine()) != null) {
								// replace the $0..$n placeholders of the script with the arguments
								for(int i = 0; i < args.length; i ++){
									// Example: with arguments "a.log 50" the line "tail -n $1 $0"
									// becomes "tail -n 50 a.log".
									line = ZalmerioUtil.replaceAll(line, "$" + i, args[i]);
								}
								buffer.append(line);
								buffer.append(" ");
							}
							// exePath is overwritten with the expanded script and the arguments
							// are cleared, so later calls on this object send that text directly
							// instead of reading the file again.
							exePath = buffer.toString();
							exeArguments = "";
						} else {
							log.error("No file to execute " + f);
							// A missing script returns null, unlike a read failure, which returns
							// a result with status 1.
							return null;
						}
					} catch(Exception e){
						log.error("Failed to execute ssh script for " + exePath, e);
						result.setExecutionStatus(1);
						return result;
					} finally {
						if (reader != null) {
							// An exception thrown by close reaches the outer catch and sets status
							// 1.
							reader.close();
						}
					}

				}
				String cmd = exePath + " " + exeArguments;
				if(getExeOutputTargetFile() != null && ! getExeOutputTargetFile().equals("")) {
					String sshOutput = mgr.executeCommand(cmd, true);
					List list = new LinkedList();
					list.add(sshOutput);
					result.setOutput(list);

					// Environment variables are expanded first, then the [ACCOUNT_NAME],
					// [HOST_NAME] and [USERNAME] tokens; for example "/logs/[HOST_NAME].log" on
					// host h1 gives "/logs/h1.log". A null value among the three makes
					// Properties.put throw, which ends in status 1.
					String outputTargetFile = ZalmerioUtil.replaceWithEnvVariables(getExeOutputTargetFile());
					Properties prop = new Properties();
					prop.put("[ACCOUNT_NAME]", account.getAccountName());
					prop.put("[HOST_NAME]", account.getHost());
					prop.put("[USERNAME]", ((TelnetAccount)account).getUserName());
					for (Object key : prop.keySet()) {
						outputTargetFile = ZalmerioUtil.replaceAll(outputTargetFile, (String) key, (String) prop.get(key));
					}

					
					File outputFile = new File(outputTargetFile);
					File dir = outputFile.getParentFile();
					// Missing parent directories are created; a bare file name has no parent and
					// is resolved against the working directory.
					if(dir != null && ! dir.exists()){
						dir.mkdirs();
					}

					// The file is opened in append mode, so each run adds to it instead of
					// replacing it, and no line break is written after the output.
					PrintWriter pw = new PrintWriter(new FileOutputStream(outputFile,true));
					if(addOptionalParams) {
						SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss,SSS");
						pw.print("[" + sdf.format(new Date(System.currentTimeMillis())) + "] ");
						pw.print("[" + account.getAccountName() + "] ");
						pw.print("[" + account.getHost() + "] ");
						pw.print("[" + ((TelnetAccount)account).getUserName() + "] ");
					}
					pw.print(sshOutput);
					pw.flush();
					pw.close();
				}
				else{
					String output =  mgr.executeCommand(cmd, true);
					List list = new LinkedList();
					list.add(output);
					result.setOutput(list);
				}
				// Status 0 only means no exception occurred; the remote command's own exit code is
				// not read here.
				result.setExecutionStatus(0);
			} catch (Exception e) {
				result.setExecutionStatus(1);
				log.error("failed to execute executable task!", e);
			}
			return result;
		}
		return null;
	}

	public void close() {
	}

	public void stop() {
	}

	public void setConfiguration(Element elem) {
		// Attributes missing from the element arrive as null; the args, dir and envp setters turn
		// that into an empty string, while path, account id and output file stay null.
		setExePath(XMLUtil.getAttribute(elem, EXE_PTH_ATT, null));
		setExeArgs(XMLUtil.getAttribute(elem, EXE_ARG_ATT, null));
		setExeDir(XMLUtil.getAttribute(elem, EXE_DIR_ATT, null));
		setExeEnvp(XMLUtil.getAttribute(elem, EXE_ENVP_ATT, null));
		setAccountId(XMLUtil.getAttribute(elem, ACCOUNT_ID_ATT, null));
		setExeOutputTargetFile(XMLUtil.getAttribute(elem, OUTPUT_TARGET_FILE_ATT, null));
		setAddOptionalParams(XMLUtil.getAttribute(elem, ADD_OPTIONAL_PARAMS_ATT, true));

		Element flowElem = XMLUtil.getFirstElementByTagName(elem, "StreamInteractorFlow");
		// Without this child element, any flow set earlier is kept.
		if (flowElem != null) {
			flow = new StreamInteractorFlow();
			flow.setConfiguration(flowElem);
		}
	}

	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(EXECUTABLE_TAG);
		// classKey is fixed to this class name, even when a subclass writes its configuration.
		elem.setAttribute("classKey", "com.zalmerio.logcollection.util.Executable");
		if (getExePath() != null) {
			elem.setAttribute(EXE_PTH_ATT, getExePath());
		}
		if (getExeArgs() != null) {
			elem.setAttribute(EXE_ARG_ATT, getExeArgs());
		}
		if (getExeDir() != null) {
			elem.setAttribute(EXE_DIR_ATT, getExeDir());
		}
		if (getExeEnvp() != null) {
			elem.setAttribute(EXE_ENVP_ATT, getExeEnvp());
		}
		if(getAccountId() != null) {
			elem.setAttribute(ACCOUNT_ID_ATT, getAccountId());
		}
		if(getExeOutputTargetFile() != null) {
			elem.setAttribute(OUTPUT_TARGET_FILE_ATT, getExeOutputTargetFile());
		}

		// Always written, so a round trip keeps an explicit false.
		elem.setAttribute(ADD_OPTIONAL_PARAMS_ATT, String.valueOf(isAddOptionalParams()));

		if (flow != null) {
			Element flowElem = flow.getConfiguration(doc);
			if (flowElem != null) {
				elem.appendChild(flowElem);
			}
		}
		return elem;
	}

	public LocationInfo getLocation() {
		return location;
	}

	public void setLocation(LocationInfo location) {
		this.location = location;
	}

	public String getExeArgs() {
		return exeArguments;
	}

	public void setExeArgs(String exeArguments) {
		// Null is stored as "" so the command built as path plus space plus arguments never
		// contains the text "null".
		if (exeArguments == null) {
			exeArguments = "";
		}
		this.exeArguments = exeArguments;
	}

	public String getExePath() {
		return exePath;
	}

	public void setExePath(String exePath) {
		this.exePath = exePath;
	}

	public String getExeDir() {
		return exeDir;
	}

	public void setExeDir(String exeDir) {
		// Normalised to "" because executeExe compares it with equals and treats "" as no working
		// directory.
		if (exeDir == null) {
			exeDir = "";
		}
		this.exeDir = exeDir;
	}

	public String getExeEnvp() {
		return exeEnvp;
	}

	public void setExeEnvp(String exeEnvp) {
		// Normalised to "" because executeExe tokenizes it and treats zero tokens as inheriting
		// the parent environment.
		if (exeEnvp == null) {
			exeEnvp = "";
		}
		this.exeEnvp = exeEnvp;
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public String getExeOutputTargetFile() {
		return exeOutputTargetFile;
	}

	public boolean isAddOptionalParams() {
		return addOptionalParams;
	}

	public void setAddOptionalParams(boolean addOptionalParams) {
		this.addOptionalParams = addOptionalParams;
	}

	public void setExeOutputTargetFile(String exeOutputTargetFile) {
		this.exeOutputTargetFile = exeOutputTargetFile;
	}

	/**
	 * Manual check: runs a command through an SSH-flagged account, waits five seconds, then runs a
	 * second command that kills the process by its pid file.
	 */
	public static void main(String[] args) {
		Executable exec = new Executable();
		TelnetAccount acc = new TelnetAccount();
		acc.setIsSsh(true);
		acc.setNetAddress("10.0.0.12");
		acc.setPort(22);
		acc.setUserName("root");
		acc.setUseEncrypt(false);
		acc.setPassword("PASSWORD_PLACEHOLDER");
		LocationInfo locInfo = new SSHLocationInfo();
		locInfo.setAccount(acc);
		exec.setLocation(locInfo);
		exec.setExePath("syslogd -m 0");
		exec.run();
		System.out.println("start waiting");
		try {
			Thread.sleep(5000);
		}catch (InterruptedException e) {
			e.printStackTrace();
		}
		System.out.println("finished waiting");
		exec.setExePath("kill `cat /var/run/syslogd.pid`");
		exec.run();
	}

 }
