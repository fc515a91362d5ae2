/*
 * Finds installations of the application described by a UnixSignature, either on the local machine
 * or on a remote host reached through a shell session. discover() tries up to four strategies in a
 * fixed order: a search command that yields a version and then a path, a process listing, a web
 * container property (local WAR deployments only), and a list of default paths. Each strategy adds
 * the signatures it finds to the inherited list. Remote lookups share one shell opened by
 * prepareMedia and closed by releaseMedia: each command is written to the shell's output stream,
 * and its reply is read line by line up to an echoed end marker. Local lookups run Runtime.exec,
 * with two InputConsumer threads draining the child's stdout and stderr.
 */
package zalmerio.eye.admin.wizards.common.signatures.helpers;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.admin.wizards.common.signatures.UnixSignature;
import zalmerio.eye.data.inputs.io.LinearFileSshMediaReader;
import zalmerio.eye.data.log.external.MediaFile;
import zalmerio.eye.media.XFileInfo;
import zalmerio.eye.media.telsh.SshFileHandler;
import zalmerio.eye.media.telsh.TelShManager;
import zalmerio.eye.media.telsh.TelShSession;
import zalmerio.eye.util.ZalmerioUtil;

public class UnixSignatureHelper extends WizardSignatureHelper {

	protected final static Logger log = Logger.getLogger(UnixSignatureHelper.class);

	/**
	 * Same object handed to the superclass, kept under its concrete type so the Unix-specific
	 * getters can be called without casts.
	 */
	protected UnixSignature unixSignature = null;
	/**
	 * Chooses which per-OS variant of the search command, process command and regexps is used; it
	 * is passed to every such getter and stays null until setOsType is called.
	 */
	protected String osType = null;
	/**
	 * Set by prepareMedia from the inherited media when a host is known; stays null for localhost,
	 * where none of the network methods run.
	 */
	protected TelShManager telshMedia = null;
	/**
	 * Shell session and its two streams, shared by every network lookup; they are only usable
	 * between a successful prepareMedia and releaseMedia.
	 */
	protected TelShSession session = null;
	protected OutputStream output = null;
	protected BufferedReader reader = null;
	
	public UnixSignatureHelper(UnixSignature unixSignature) {
		super(unixSignature);
		
		this.unixSignature = unixSignature;
	}

	public String getOsType() {
		return osType;
	}

	public void setOsType(String osType) {
		this.osType = osType;
	}

	/**
	 * Only the first two strategies and the default-path step need the remote shell, and prepared
	 * stays true on localhost. The search-command result is added without the isPathUnique check
	 * that every later strategy applies. Exceptions are logged rather than rethrown, so a partial
	 * result is still returned.
	 */
	@Override
	public ApplicationDiscoveryResult discover() {
		
		ApplicationDiscoveryResult result = new ApplicationDiscoveryResult();
		boolean prepared = true;
		ApplicationSignature applicationSignature = null;
		
		try {
			if (!isLocalhost()) {
				prepared = prepareMedia();
			}
			
			if (prepared) {
				// discoverByDefaultPathOnly turns off all three search-based strategies, leaving
				// only the default-path scan.
				if (!discoverByDefaultPathOnly && useSearchCommand()) {
					applicationSignature = discoverByCommand();
					if (applicationSignature != null) {
						result.setDiscovered(true);
						applicationSignatures.add(applicationSignature);
					}
				}
				
				if (!discoverByDefaultPathOnly && useProcessSearch()) {
					applicationSignature = discoverByProcess();
					if (applicationSignature != null && isPathUnique(applicationSignature.getPath())) {
						result.setDiscovered(true);
						applicationSignatures.add(applicationSignature);
					}
				}
				
				if (!discoverByDefaultPathOnly 
						&& isLocalhost()
						&& Configuration.isWar()
						&& isUseWebContainerProperty()) {
					applicationSignature = discoverByWebContainerProperty();
					if (applicationSignature != null && isPathUnique(applicationSignature.getPath())) {
						result.setDiscovered(true);
						applicationSignatures.add(applicationSignature);
					}
				}
				
				if (unixSignature.getDefaultPath() != null) {
					ArrayList defaultPathSignatures = discoverByDefaultPath();
					for (int i = 0; i < defaultPathSignatures.size(); i++) {
						applicationSignature = (ApplicationSignature)defaultPathSignatures.get(i);
						if (isPathUnique(applicationSignature.getPath())) {
							result.setDiscovered(true);
							applicationSignatures.add(applicationSignature);
						}
					}
					
					// Carries the message set by the most recent default-path entry that could not
					// be found, even when another entry succeeded.
					if (getErrorMeassge() != null) {
						result.setMessage(getErrorMeassge());
					}
				}
			}
		} catch (Exception e) {
			log.error("Failed to discover " + unixSignature.getWizardInfo().getName(), e);
		} finally {
			// Runs in finally so the remote session is closed even when a strategy throws.
			if (!isLocalhost()) {
				releaseMedia();
			}
		}
		
		// Signatures are attached only when at least one was found; otherwise the result holds at
		// most the error message.
		if (result != null && result.isDiscovered()) {
			result.setApplicationSignatures(applicationSignatures);
		}
		
		return result;
	}

	/**
	 * The path is looked up only after a version was found, so a search that yields no version
	 * never runs the path command. The return value of validateAppPermissions is not used here.
	 */
	protected ApplicationSignature discoverByCommand() {
		
		ApplicationSignature applicationSignature = null;
		String path = null;
		String version = null;
		
		version = discoverVersionByCommand();
		if (version != null) {
			path = discoverPathByCommand();
			if (path != null) {
				applicationSignature = createApplicationSignature(path, version, "/");
				validateAppPermissions(applicationSignature);
			}
		}
		
		return applicationSignature;
	}

	protected String discoverVersionByCommand() {
		
		String version = null;
		
		if (isLocalhost()) {
			version = getLocalVersionByCommand();
		} else {
			try {
				version = getNetworkVersionByCommand();
			} catch (Exception e) {
				log.error("Cannot get version from command " + unixSignature.getSearchInstallationCommand(getOsType()) +
					" with search term " + unixSignature.getSearchTerm() + " for account " + account.getAccountName(), e);
			}
		}
		
		return version;
	}

	/**
	 * Runs with writeErrorToLog false, so a non-zero exit just yields null. The first output line
	 * whose text the version regexp extracts a value from wins, and later lines are ignored.
	 */
	protected String getLocalVersionByCommand() {
		
		String version = null;
		String versionRegexp = null;
		String processCommand = null;
		String processOutput = null;
		String currentLine = null;
		
		StringTokenizer tokenizer = null;
		
		versionRegexp = unixSignature.getSearchInstallationRegexp(getOsType());
		
		processCommand = unixSignature.getSearchInstallationCommand(getOsType()) + " " +
								unixSignature.getSearchTerm();
		
		processOutput = executeLocalProcess(processCommand, false);
		
		if (processOutput != null) {
			tokenizer = new StringTokenizer(processOutput, "\n");
			
			while (tokenizer.hasMoreTokens()) {
				currentLine = tokenizer.nextToken();
				
				version = getRegexpValue(currentLine, versionRegexp, true);
				if (version != null) {
					break;
				}
			}
		}
		
		return version;
	}

	/**
	 * The appended echo makes the shell print a marker once the search command finishes, so the
	 * reader knows where this reply ends. readLine blocks until the marker or end of stream
	 * arrives.
	 */
	protected String getNetworkVersionByCommand() throws IOException {
		
		String version = null;
		String currentLine = null;
		
		String installationCommand = unixSignature.getSearchInstallationCommand(getOsType()) + " " +
										unixSignature.getSearchTerm() + " ; echo endSearchInstallationCommand\n";
		output.write(installationCommand.getBytes());
		output.flush();
		
		currentLine = reader.readLine();
		while (currentLine != null && !isEndOfPattern(currentLine, "endSearchInstallationCommand")) {
			
			// On a match, the remaining lines up to the marker are still consumed. Otherwise they
			// would stay in the reader and be parsed as part of the next command's reply.
			version = getRegexpValue(currentLine, unixSignature.getSearchInstallationRegexp(getOsType()), true);
			if (version != null) {
				do {
					currentLine = reader.readLine();
				} while (currentLine != null && !isEndOfPattern(currentLine, "endSearchInstallationCommand"));
				break;
			}
			
			currentLine = reader.readLine();
		}
		
		return version;
	}

	protected String discoverPathByCommand() {
		
		String path = null;
		
		if (isLocalhost()) {
			path = getLocalPathByCommand();
		} else {
			try {
				path = getNetworkPathByCommand();
			} catch (Exception e) {
				log.error("Cannot get file location from command " + unixSignature.getSearchInstallationCommand(getOsType()) +
					" with search term " + unixSignature.getSearchTerm() + " for account " + account.getAccountName(), e);
			}
		}
		
		return path;
	}

	/**
	 * Exec does not pass the command through a shell, so a pipe to grep cannot be used. Instead,
	 * lines are filtered in Java by the grep term before the path regexp is applied.
	 */
	protected String getLocalPathByCommand() {
		
		String path = null;
		String processCommand = null;
		String processOutput = null;
		String currentLine = null;
		
		StringTokenizer tokenizer = null;
		
		processCommand = constructLocalSearchPathCommand();
		
		processOutput = executeLocalProcess(processCommand, true);
		
		if (processOutput != null) {
			tokenizer = new StringTokenizer(processOutput, "\n");
			
			while (tokenizer.hasMoreTokens()) {
				currentLine = tokenizer.nextToken();
				
				if (currentLine.indexOf(unixSignature.getSearchPathGrepTerm()) > -1) {
					path = getRegexpValue(currentLine, unixSignature.getSearchPathRegexp(), true);
					if (path != null) {
						break;
					}
				}
			}
		}
		
		return path;
	}

	/**
	 * Same marker protocol as getNetworkVersionByCommand. Here the grep runs in the remote shell,
	 * so every line read already contains the grep term.
	 */
	protected String getNetworkPathByCommand() throws IOException {
		
		String path = null;
		String currentLine = null;
		
		String searchPathCommand = constructNetworkSearchPathCommand();
		output.write(searchPathCommand.getBytes());
		output.flush();
		
		currentLine = reader.readLine();
		while (currentLine != null && !isEndOfPattern(currentLine, "endSearchPathCommand")) {
			
			path = getRegexpValue(currentLine, unixSignature.getSearchPathRegexp(), true);
			if (path != null) {
				do {
					currentLine = reader.readLine();
				} while (currentLine != null && !isEndOfPattern(currentLine, "endSearchPathCommand"));
				break;
			}
			
			currentLine = reader.readLine();
		}
		
		return path;
	}

	/**
	 * Every one of the six settings must be non-null and non-empty; a single missing value skips
	 * the search-command strategy entirely.
	 */
	protected boolean useSearchCommand() {
		
		if (unixSignature.getSearchInstallationCommand(getOsType()) != null &&
				!unixSignature.getSearchInstallationCommand(getOsType()).equals("") &&
				unixSignature.getSearchInstallationRegexp(getOsType()) != null &&
				!unixSignature.getSearchInstallationRegexp(getOsType()).equals("") &&
				unixSignature.getSearchPathCommand(getOsType()) != null &&
				!unixSignature.getSearchPathCommand(getOsType()).equals("") &&
				unixSignature.getSearchPathRegexp() != null &&
				!unixSignature.getSearchPathRegexp().equals("") &&
				unixSignature.getSearchPathGrepTerm() != null &&
				!unixSignature.getSearchPathGrepTerm().equals("") &&
				unixSignature.getSearchTerm() != null &&
				!unixSignature.getSearchTerm().equals("")) {
			return true;
		} else {
			return false;
		}
	}

	protected String constructLocalSearchPathCommand() {
		
		return unixSignature.getSearchPathCommand(getOsType()) + " " + unixSignature.getSearchTerm();
	}

	/**
	 * For path command X, term T and grep term G this yields "X T | grep G ; echo
	 * endSearchPathCommand" plus a newline, which the shell runs as one line.
	 */
	protected String constructNetworkSearchPathCommand() {
		
		return unixSignature.getSearchPathCommand(getOsType()) + " " + unixSignature.getSearchTerm() +
				" | grep " + unixSignature.getSearchPathGrepTerm() + " ; echo endSearchPathCommand" + "\n";
	}

	/**
	 * Unlike the command strategy, the version here is derived from the found path, and the
	 * signature is created only when that version is non-null and supported.
	 */
	protected ApplicationSignature discoverByProcess() {
		
		ApplicationSignature applicationSignature = null;
		String path = null;
		String version = null;

		path = discoverPathByProcess();
		if (path != null) {
			version = getVersionFromPath(path);
			if (version != null && isVersionSupported(version)) {
				applicationSignature = createApplicationSignature(path, version, "/");
				validateAppPermissions(applicationSignature);
			}
		}

		return applicationSignature;
	}

	protected String discoverPathByProcess() {
		
		String path = null;
		
		if (isLocalhost()) {
			path = getLocalPathByProcess();
		} else {
			try {
				path = getNetworkPathByProcess();
			} catch (Exception e) {
				log.error("Cannot get path from process ps -ef | grep " + unixSignature.getProcessGrepTerm() +
					" for account " + account.getAccountName(), e);
			}
		}
		
		return path;
	}

	/**
	 * Lines are first filtered by the grep term, then reduced to capture group 1 of the process
	 * regexp. When a process path regexp is set, it narrows that group further; otherwise the
	 * whole group is taken as the path. The first non-null path stops the scan.
	 */
	protected String getLocalPathByProcess() {
		
		String path = null;
		String processCommand = null;
		String processOutput = null;
		String processExpression = null;
		String currentLine = null;
		
		StringTokenizer tokenizer = null;
		
		processCommand = unixSignature.getProcessCommand(getOsType());
		
		processOutput = executeLocalProcess(processCommand, true);
		
		if (processOutput != null) {
			tokenizer = new StringTokenizer(processOutput, "\n");
			
			while (tokenizer.hasMoreTokens()) {
				currentLine = tokenizer.nextToken();
				
				if (currentLine.indexOf(unixSignature.getProcessGrepTerm()) > -1) {
					processExpression = getProcessExpression(currentLine);
					if (processExpression != null) {
						
						if (unixSignature.getProcessPathRegexp() != null &&
								!unixSignature.getProcessPathRegexp().equals("")) {
							path = getRegexpValue(processExpression, unixSignature.getProcessPathRegexp(), true);
						} else {
							path = processExpression;
						}
						
						if (path != null) {
							break;
						}
					}
				}
			}
		}
		
		return path;
	}

	/**
	 * The grep runs in the remote shell. After the first path is found, the rest of the reply is
	 * drained to the end marker so it does not leak into the next command.
	 */
	protected String getNetworkPathByProcess() throws IOException {
		
		String path = null;
		String processCommand = null;
		String processExpression = null;
		String currentLine = null;
		
		processCommand = unixSignature.getProcessCommand(getOsType()) + " | grep " + unixSignature.getProcessGrepTerm() +
							" ; echo endSearchProcessCommand" + "\n";
		
		output.write(processCommand.getBytes());
		output.flush();
		
		currentLine = reader.readLine();
		while (currentLine != null && !isEndOfPattern(currentLine, "endSearchProcessCommand")) {
			
			processExpression = getProcessExpression(currentLine);
			if (processExpression != null) {
				
				if (unixSignature.getProcessPathRegexp() != null &&
						!unixSignature.getProcessPathRegexp().equals("")) {
					path = getRegexpValue(processExpression, unixSignature.getProcessPathRegexp(), true);
				} else {
					path = processExpression;
				}
				
				if (path != null) {
					do {
						currentLine = reader.readLine();
					} while (currentLine != null && !isEndOfPattern(currentLine, "endSearchProcessCommand"));
					break;
				}
			}
			
			currentLine = reader.readLine();
		}
		
		return path;
	}

	/**
	 * The pattern is recompiled on every call. matches() requires the whole line to match, and
	 * group 1 is returned, so the regexp needs at least one capture group; otherwise Matcher.group
	 * throws IndexOutOfBoundsException. DOTALL lets a dot also match line terminators.
	 */
	protected String getProcessExpression(String line) {
		
		String processExpression = null;
		
		String regexp = unixSignature.getProcessRegexp();
		Pattern p = Pattern.compile(regexp, Pattern.DOTALL);
		Matcher m = p.matcher(line);
		
		if (m.matches()) {
			processExpression = m.group(1);
		}
		
		return processExpression;
	}

	/**
	 * Only the grep term and process regexp are required; the process path regexp is optional and
	 * the process command is not checked here.
	 */
	protected boolean useProcessSearch() {
		
		if (unixSignature.getProcessGrepTerm() != null &&
				!unixSignature.getProcessGrepTerm().equals("") &&
				unixSignature.getProcessRegexp() != null &&
				!unixSignature.getProcessRegexp().equals("")) {

			return true;
		} else {
			return false;
		}
	}

	/**
	 * The default path is a ';'-separated list such as "/opt/app;/usr/local/app-*", and each entry
	 * is resolved separately. The list built here is local and shadows the inherited field of the
	 * same name; discover() checks uniqueness again when merging it.
	 */
	protected ArrayList discoverByDefaultPath() {
		
		ArrayList paths = null;
		ArrayList applicationSignatures = new ArrayList();
		ApplicationSignature applicationSignature = null;
		StringTokenizer tokenizer = new StringTokenizer(unixSignature.getDefaultPath(), ";");
		String currentToken = null;
		
		String path = null;
		String version = null;
		
		while(tokenizer.hasMoreTokens()) {
			currentToken = tokenizer.nextToken();
			
			if (isLocalhost()) {
				paths = getLocalPathFromDefaultPath(currentToken);
			} else {
				try {
					paths = getNetworkPathFromDefaultPath(currentToken);
				} catch (Exception e) {
					log.error("Cannot get file location from default path " + currentToken + " for account " + account.getAccountName(), e);
				}
			}
			
			if (paths != null && paths.size() > 0) {
				for (int i = 0; i < paths.size(); i++) {
					path = (String)paths.get(i);
					version = getVersionFromPath(path); 
					// When version checking is off, a signature is created even if no version
					// could be determined, in which case version is null.
					if ((version != null && isVersionSupported(version)) || !unixSignature.isCheckVersion()) {
						applicationSignature = createApplicationSignature(path, version, "/");
						validateAppPermissions(applicationSignature);
						
						if (isPathUnique(applicationSignature.getPath())) {
							applicationSignatures.add(applicationSignature);
						}
					}
				}
			}
		}		
		
		return applicationSignatures;
	}

	/**
	 * Entries containing '*' go to the wildcard lookup. A plain entry must exist on disk;
	 * otherwise it records an error message that discover copies into the result, and an empty
	 * list is returned.
	 */
	protected ArrayList getLocalPathFromDefaultPath(String defaultPath) {
		
		ArrayList paths = new ArrayList();
		File f = null;
		
		if (defaultPath.indexOf("*") > -1) {
			paths = getLocalPathFromWildcardDefaultPath(defaultPath);
		} else {
			f = new File(defaultPath);
			if (f.exists()) {
				paths.add(f.getAbsolutePath());
			} else {
				setErrorMeassge("The specified path " + defaultPath + " does not exist");
			}
		}
		
		return paths;
	}

	/**
	 * Calls getList with 2 and, if that returns nothing, again with 1. The entry is accepted when
	 * either call lists anything, and it is stored as the path returned by telshMedia.getFullPath.
	 */
	protected ArrayList getNetworkPathFromDefaultPath(String defaultPath) {
		
		ArrayList paths = new ArrayList();
		XFileInfo[] files = null;
		
		if (defaultPath.indexOf("*") > -1) {
			paths = getNetworkPathFromWildcardDefaultPath(defaultPath);
		} else {
			files = telshMedia.getList(defaultPath, 2);
			if (files == null || files.length == 0) {
				files = telshMedia.getList(defaultPath, 1);
			}
			
			if (files != null && files.length > 0) {
				paths.add(telshMedia.getFullPath(defaultPath));
			} else {
				setErrorMeassge("The specified path " + defaultPath + " does not exist or you cannot access it");
			}
		}
		
		return paths;		
	}

	/**
	 * Splits the entry at the last '/' and the first '*'. The text between them is matched as a
	 * name prefix, and anything after '*' is ignored. For example, "/opt/app-*" lists "/opt", and
	 * entries "app-1.0" and "tool" yield only "/opt/app-1.0". The wildcard is therefore expected
	 * in the last path segment, and both files and directories qualify.
	 */
	protected ArrayList getLocalPathFromWildcardDefaultPath(String wildcardDefaultPath) {
		
		ArrayList paths = new ArrayList();
		File[] files = null;
		File tmp = null;
		
		int slashIndex = wildcardDefaultPath.lastIndexOf("/");
		int astericIndex = wildcardDefaultPath.indexOf("*");
		if (slashIndex > -1 && astericIndex > -1) {
			String path = wildcardDefaultPath.substring(0, slashIndex);
			String folderName = wildcardDefaultPath.substring(slashIndex + 1, astericIndex);

			File directory = new File(path);
			if (directory != null && directory.exists()) {
				files = directory.listFiles();
				
				if (files != null && files.length > 0) {
					
					for (int i = 0; i < files.length; i++) {
						tmp = files[i];
						
						if (tmp.getName().startsWith(folderName)) {
							paths.add(path + "/" + tmp.getName());
						}
					}
				}
			}
		} else {
			log.info("Cannot get network path from wildcard default path " + wildcardDefaultPath);
		}
		
		return paths;
	}

	/**
	 * Same prefix matching as the local variant, but the parent is listed through the remote shell
	 * with getList(path, 1).
	 */
	protected ArrayList getNetworkPathFromWildcardDefaultPath(String wildcardDefaultPath) {
		
		ArrayList paths = new ArrayList();
		XFileInfo[] files = null;
		XFileInfo tmp = null;
		
		int slashIndex = wildcardDefaultPath.lastIndexOf("/");
		int astericIndex = wildcardDefaultPath.indexOf("*");
		if (slashIndex > -1 && astericIndex > -1) {
			String path = wildcardDefaultPath.substring(0, slashIndex);
			String folderName = wildcardDefaultPath.substring(slashIndex + 1, astericIndex);
			
			files = telshMedia.getList(path, 1);
			if (files != null && files.length > 0) {
				
				for (int i = 0; i < files.length; i++) {
					tmp = files[i];
					
					if (tmp.getName().startsWith(folderName)) {
						paths.add(path + "/" + tmp.getName());
					}
				}
			}
		} else {
			log.info("Cannot get network path from wildcard default path " + wildcardDefaultPath + " on host " + getHost());
		}
		
		return paths;
	}

	/**
	 * A version is read from the installation only when the executable check exists and passes. If
	 * the check fails or is disabled, validateAppPermissions gives no passing wrapper, and the
	 * version falls back to the wizard's metadata when metadata is present.
	 */
	@Override
	protected String getVersionFromPath(String path) {
		
		String version = null;

		AppCanBeExecutedWrapper appCanBeExecutedWrapper = validateAppPermissions(path);
		if (appCanBeExecutedWrapper != null &&
				appCanBeExecutedWrapper.isCanBeExecuted()) {
			if (isLocalhost()) {
				version = getLocalVersionFromPath(path);
			} else {
				try {
					version = getNetworkVersionFromPath(path);
				} catch (Exception e) {
					log.error("Cannot get version from path " + path + " for account " + account.getAccountName(), e);
				}
			}
		} else if (unixSignature.getWizardInfo().getMetaData() != null) {
			version = unixSignature.getWizardInfo().getMetaData().getVersion();
		}

		return version;
	}

	/**
	 * Returns null in this class, so when the permission check passes, the version comes out null
	 * unless this method is overridden.
	 */
	protected String getLocalVersionFromPath(String path) {
		
		return null;
	}		

	protected String getNetworkVersionFromPath(String path) {
		
		return null;
	}
	
	/**
	 * java.io.File is used only to split the path into parent and name. The parent is normalised
	 * to forward slashes because File may use backslashes on the machine running this code. The
	 * name must match an entry of the remote listing exactly.
	 */
	@Override
	protected boolean isNetworkFileExists(String filePath) {
		
		XFileInfo[] files = null;
		XFileInfo tmp = null;
		
		File file = new File(filePath);
		String parentPath = file.getParentFile().getPath();
		parentPath = ZalmerioUtil.replaceAll(parentPath, "\\", "/");
		
		files = telshMedia.getList(parentPath, 2);
		if (files != null && files.length > 0) {
			
			for (int i = 0; i < files.length; i++) {
				tmp = files[i];
				
				if (tmp.getName().equals(file.getName())) {
					return true;
				}
			}
			
			return false;
		} else {
			return false;
		}
	}
	
	/**
	 * The check setting is a ';'-separated list of entries prefixed with "file:" or "dir:", for
	 * example "file:bin/run;dir:lib". Checks run in order and stop at the first that passes. The
	 * wrapper returned is from the last check that produced one, so a failure reports that check's
	 * message. An entry with an unknown prefix is only logged. Returns null when the check is
	 * disabled.
	 */
	@Override
	protected AppCanBeExecutedWrapper validateAppPermissions(String path) {
		
		if (!isUseCanBeExecutedCheck()) {
			return null;
		}
		
		AppCanBeExecutedWrapper appCanBeExecutedWrapper = null;
		
		String[] canBeExecutedChecks = unixSignature.getCanBeExecutedCheck().split(";");
		String canBeExecutedCheck = null;
		
		if (canBeExecutedChecks != null && canBeExecutedChecks.length > 0) {
			
			for (int i = 0; i < canBeExecutedChecks.length; i++) {
				canBeExecutedCheck = canBeExecutedChecks[i];
				
				if (canBeExecutedCheck.startsWith("file:")) {
					canBeExecutedCheck = canBeExecutedCheck.substring("file:".length());
					appCanBeExecutedWrapper = validateFilePermissions(path, canBeExecutedCheck);
				} else if (canBeExecutedCheck.startsWith("dir:")) {
					canBeExecutedCheck = canBeExecutedCheck.substring("dir:".length());
					appCanBeExecutedWrapper = validateDirPermissions(path, canBeExecutedCheck);
				} else {
					log.error("Invalid type of check " + canBeExecutedCheck ,new Throwable());
				}
				
				if (appCanBeExecutedWrapper != null &&
						appCanBeExecutedWrapper.canBeExecuted) {
					break;
				}
			}
			
		}

		return appCanBeExecutedWrapper;		
	}
	
	protected AppCanBeExecutedWrapper validateFilePermissions(String path, String file) {
		
		AppCanBeExecutedWrapper appCanBeExecutedWrapper = null;
		
		if (isLocalhost()) {
			appCanBeExecutedWrapper = validateLocalFilePermissions(path, file);
		} else {
			try {
				appCanBeExecutedWrapper = validateNetworkFilePermissions(path, file);
			} catch (Exception e) {
				log.error("Cannot validate permissions of file " + file, e);
			}
		}
		
		return appCanBeExecutedWrapper;
	}
	
	/**
	 * Joins the install path and the relative file with exactly one slash, so "/opt/app" plus
	 * "bin/run" becomes "/opt/app/bin/run". A missing file and an unreadable file get different
	 * messages.
	 */
	protected AppCanBeExecutedWrapper validateLocalFilePermissions(String path, String file) {
		
		AppCanBeExecutedWrapper appCanBeExecutedWrapper = null;
		boolean canBeExecuted = true;
		String message = null;
		
		if (!path.endsWith("/")) {
			path += "/";
		}
		path += file;
		
		File f = new File(path);
		if (!f.exists()) {
			canBeExecuted = false;
			message = unixSignature.getWizardInfo().getName() + " was not found under the specified path";
		} else if (!f.canRead()) {
			canBeExecuted = false;
			message = "No read permissions";
		}
		
		appCanBeExecutedWrapper = new AppCanBeExecutedWrapper(canBeExecuted, message);
		
		return appCanBeExecutedWrapper;		
	}

	/**
	 * Any non-null message from the remote check is replaced by "No read permissions". A missing
	 * remote file is therefore reported the same way as an unreadable one.
	 */
	protected AppCanBeExecutedWrapper validateNetworkFilePermissions(String path, String file) throws IOException {
		
		AppCanBeExecutedWrapper appCanBeExecutedWrapper = null;
		boolean canBeExecuted = true;
		String message = null;
		
		message = telshMedia.validateFilePermissions(path, file);
		if (message != null) {
			canBeExecuted = false;
			message = "No read permissions"; 
		}
		
		appCanBeExecutedWrapper = new AppCanBeExecutedWrapper(canBeExecuted, message);
		
		return appCanBeExecutedWrapper;		
	}
	
	protected AppCanBeExecutedWrapper validateDirPermissions(String path, String dir) {
		
		AppCanBeExecutedWrapper appCanBeExecutedWrapper = null;
		
		if (isLocalhost()) {
			appCanBeExecutedWrapper = validateLocalDirPermissions(path, dir);
		} else {
			try {
				appCanBeExecutedWrapper = validateNetworkDirPermissions(path, dir);
			} catch (Exception e) {
				log.error("Cannot validate permissions of directory " + dir, e);
			}
		}
		
		return appCanBeExecutedWrapper;
	}
	
	protected AppCanBeExecutedWrapper validateLocalDirPermissions(String path, String dir) {
		
		AppCanBeExecutedWrapper appCanBeExecutedWrapper = null;
		boolean canBeExecuted = true;
		String message = null;
		
		if (!path.endsWith("/")) {
			path += "/";
		}
		path += dir;
		
		File f = new File(path);
		if (!f.exists()) {
			canBeExecuted = false;
			message = unixSignature.getWizardInfo().getName() + " was not found under the specified path";
		} else if (!f.canRead()) {
			canBeExecuted = false;
			message = "No read permissions";
		}
		
		appCanBeExecutedWrapper = new AppCanBeExecutedWrapper(canBeExecuted, message);
		
		return appCanBeExecutedWrapper;		
	}
	
	/**
	 * Unlike the network file check, the directory path is joined here before being handed to the
	 * remote check.
	 */
	protected AppCanBeExecutedWrapper validateNetworkDirPermissions(String path, String dir) throws IOException {

		AppCanBeExecutedWrapper appCanBeExecutedWrapper = null;
		boolean canBeExecuted = true;
		String message = null;

		if (!path.endsWith("/")) {
			path += "/";
		}
		path += dir;
		
		message = telshMedia.validateDirPermissions(path);
		if (message != null) {
			canBeExecuted = false;
			message = "No read permissions"; 
		}
		
		appCanBeExecutedWrapper = new AppCanBeExecutedWrapper(canBeExecuted, message);
		
		return appCanBeExecutedWrapper;		
	}

	/**
	 * The shell echoes each typed command back. That echoed line also ends with the marker,
	 * because the marker is the last word of the command. Excluding lines containing "echo" keeps
	 * the echo from being taken as the end of the reply.
	 */
	protected boolean isEndOfPattern(String str, String pattern) {
		
		boolean isEndOfPattern = (str.endsWith(pattern) &&
									str.indexOf("echo") == -1);
		
		return isEndOfPattern;
	}
	
	/**
	 * Runtime.exec(String) splits the command on whitespace and runs it without a shell, so pipes
	 * and quoting are not interpreted. Both streams are drained on their own threads so the child
	 * cannot stall on a full pipe. Output is returned only on exit status 0, and stderr is read
	 * but discarded.
	 */
	protected String executeLocalProcess(String processCommand, boolean writeErrorToLog) {
		
		String processOutput = null;
		Process p = null;
		InputConsumer in = null, err = null;
		Thread inThread = null, errThread = null;
		
		if (log.isDebugEnabled()) {
			log.debug("Executing process " + processCommand);
		}
        
        try {
            p = Runtime.getRuntime().exec(processCommand); 

            in = new InputConsumer(p.getInputStream());
            inThread = new Thread(in);
            inThread.start();
            
            err = new InputConsumer(p.getErrorStream());
            errThread = new Thread(err);
            errThread.start();
            
            int exitVal = p.waitFor();
            if (exitVal == 0) {
            	// The joins wait until both consumers reach end of stream, so the collected output
            	// is complete before it is read.
            	inThread.join();
            	errThread.join();
            	processOutput = in.getPrompt();
            } else if (writeErrorToLog) {
            	log.error("Failed to execute process " + processCommand + ", exit value was " + exitVal);
            }
        } catch (Exception e) {
        	log.error("Failed to create process " + processCommand, e);
        } finally {
			// dispose only sets a flag that is checked between reads, so the interrupt is sent as
			// well.
			if (in != null) {
				in.dispose();
				inThread.interrupt();
				inThread = null;
			}
			if (err != null) {
				err.dispose();
				errThread.interrupt();
				errThread = null;
			}
        }
        
		return processOutput;
	}
	
	/**
	 * Returns true only when a connected manager yields a session, that session has or obtains a
	 * "dumb" pseudo-terminal, and a shell starts. Only then are output and reader set for the
	 * network lookups.
	 */
	protected boolean prepareMedia() {
		
		if (getHost() != null) {
			telshMedia = (TelShManager)media;
		}
		
		if (telshMedia != null && telshMedia.isConnected()) {
			session = telshMedia.getSession();
		
			if (session != null) {
				try {
	
					if (!session.hasPseudoTerminal() && !telshMedia.requestPseudoTerminal(session, "dumb", 500, 100)) {
						log.error("Failed to get pseudo terminal on host " + telshMedia.getAccount().getNetAddress(), new Throwable());
					} else {
						
						if (telshMedia.startShell(session)) {
							output = session.getOutputStream();
							reader = new BufferedReader(new InputStreamReader(session.getInputStream()));
							try {
								// Pauses 250 ms after the shell starts, before any command is
								// written to it; an interruption is ignored.
								Thread.sleep(250);
							} catch (InterruptedException e) {
							}
							return true;
						} else {
							log.error("Failed to start shell", new Throwable());
						}
					}
					
				} catch (Exception e) {
					log.error("Failed to prepare media for command " + unixSignature.getSearchInstallationCommand(getOsType()) +
							" with search term " + unixSignature.getSearchTerm() + " for account " + account.getAccountName(), e);
				}
			}
		}
		
		return false;
	}

	/**
	 * The streams are cleared even if closing fails. In that case session stays non-null, so a
	 * later call tries to close it again.
	 */
	protected void releaseMedia() {
		
		if (telshMedia != null && session != null) {
			try {
				telshMedia.closeSession(session);
				session = null;
			} catch (IOException e) {
				log.error("Faield to close session", e);
			}
			reader = null;
			output = null;
		}
	}

	/**
	 * Works on its own session from the given manager; the local session and reader shadow the
	 * fields of the same names. The file is located in its parent's listing to build a MediaFile
	 * with its size and modification time, and is then read from offset 0 for its whole length,
	 * cast to int. Returns null if there is no session, initSession fails, the file is not listed,
	 * or an IOException occurs. The session is closed in all cases.
	 */
	protected byte[] readFile(File file, TelShManager media) {
		
		LinearFileSshMediaReader reader = new LinearFileSshMediaReader();
		TelShSession session = media.getSession();
		if (session == null) {
			log.error("Failed to init session for file " + file, new Throwable());
			return null; 
		}
		SshFileHandler handler = media.createSshhandler(session, false, 5000, 100, 100000);
		byte[] bytes = null;
		
		try {
			if (handler.initSession(media)) {
				
				XFileInfo[] info = media.getFileList(getUnixStylePath(file.getParentFile()));
				
				XFileInfo currFile = null;
				MediaFile tmp = null;
				
				if (info != null) {
					for (int i = 0; i < info.length; i++) {
						currFile = info[i];
						
						if (currFile.getName().equals(file.getName())) {
							
							tmp = new MediaFile(currFile.getDirectory(), currFile.getName());
							tmp.setIsDirectory(false);
							tmp.setLength(currFile.getSize());
							tmp.setLastModified(currFile.getLastupdate());
							break;
						}
					}
				}
				
				if (tmp != null) {
					reader.setFile(tmp);
					reader.setOfflineHandler(handler);
					reader.setMedia(media);
					bytes = reader.read(0L, (int)tmp.length());
				}
			}
		} catch (IOException e) {
			//do nothing
		} finally {
			try {
				media.closeSession(session);
			} catch (Exception e) {
			}
		}
		
		return bytes;
	}

	/**
	 * Converts backslashes to forward slashes and makes the path absolute, so "opt\app" becomes
	 * "/opt/app"; a null directory gives null.
	 */
	protected String getUnixStylePath(File dir) {
		
		String path = null;
		
		if (dir != null) {
			path = dir.getPath().replaceAll("\\\\", "/");
			if (!path.startsWith("/")) {
				path = "/" + path;
			}
		}
		
		return path;
	}
	
	/**
	 * Drains a stream on its own thread into a buffer that other threads read through the
	 * synchronized accessors.
	 */
	public class InputConsumer implements Runnable {

		InputStream is = null;
		/**
		 * Created only when run starts, so getPrompt returns null until the thread has begun.
		 */
		StringBuffer prompt = null;
		boolean isStopped = false;
		
		public InputConsumer(InputStream is) {
			this.is = is;
		}

		/**
		 * Reads one byte at a time and casts each byte to a char, so each byte becomes one char
		 * without charset decoding. The loop ends at end of stream or once dispose has been called
		 * and the current read returns.
		 */
		public void run() {
			prompt = new StringBuffer();
    		BufferedInputStream bis = new BufferedInputStream(is);
    		int read = 0;
    		
    		while (!isStopped && read > -1) {
    			
    			try {
    				read = bis.read();
    				if (read > -1) {
    					synchronized (this) {
    						prompt.append((char)read);
    					}
    				}
    			} catch(Exception e) {
    				// Other exceptions are logged and the loop continues with the previous read
    				// value.
    				if (!(e instanceof InterruptedException)) {
    					log.error("Failed to consume input", e);
    				}
    			}
    		}
		}
		
		public synchronized String getPrompt() {
			if (prompt != null) {
				return prompt.toString();
			} else {
				return null;
			}
		}

		public synchronized boolean hasPrompt() {
			if (prompt != null && prompt.length() > 0) {
				return true;
			} else {
				return false;
			}
		}
		
		/**
		 * Replaces the buffer instead of emptying it; the swap is synchronized with the append in
		 * run.
		 */
		public synchronized void clearPrompt() {
			prompt = new StringBuffer();
		}

		public void dispose() {
			isStopped = true;
		}
	}
}
