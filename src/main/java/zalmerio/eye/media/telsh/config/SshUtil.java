/*
 * Builds the shell command strings used to page, list, measure, create and delete files on an SSH
 * host, from templates taken from an SshConfiguration found by a query. update loads every
 * template, with a built-in default, into the fields. Each construct method then copies one
 * template, swaps placeholders such as [PATH], [FILE] and [OPTIONS] for shell-escaped values, and
 * returns the text without running it. A path like "archive.tar?inner/file" is split at its first
 * '?', and isTar, isGzip and isInnerGzip pick the tar, gzip or plain template from the extensions.
 */
package zalmerio.eye.media.telsh.config;

import org.apache.log4j.Logger;

import zalmerio.config.ClassResourceManager;
import zalmerio.eye.util.ZalmerioUtil;

public class SshUtil {
	/**
	 * Messages go to the logger category of ClassResourceManager, not of SshUtil.
	 */
	static Logger log = Logger.getLogger(ClassResourceManager.class);

	/**
	 * Temp names are this prefix, an underscore and the current time in milliseconds.
	 */
	public static final String ZALMERIO_TEMP_FILE_NAME = "ZALMERIO_TEMP";
	/**
	 * Null when the lookup in update found nothing; every getter checks it and falls back to its
	 * default.
	 */
	protected SshConfiguration sshConfiguration;
	/**
	 * Each template field holds placeholders in square brackets that the construct methods replace
	 * per call.
	 */
	protected String lessCommand;
	protected String lessCommandOptions;
	protected String tarLessCommand;
	protected String tarInnerGzipLessCommand;
	protected String tarGzipLessCommand;
	protected String tarGzipInnerGzipLessCommand;
	protected String gzipLessCommand;
	protected String lsCommand;
	protected String lsCommandNamePattern;
	protected String tarLsCommand;
	protected String tarGzipLsCommand;
	protected String filePermissionsCommand;
	protected String headCommand;
	protected String gzipLengthCommand;
	protected String tarLengthCommand;
	protected String tarGzipLengthCommand;
	protected String tarInnerGzipLengthCommand;
	protected String tarGzipInnerGzipLengthCommand;
	protected String mkDirCommand;
	protected String createFileCommand;
	protected String deleteFileCommand;
	protected String fileTypeCommand;
	protected String dateCommand;

	/**
	 * When true, constructLessCommand appends "; echo endLessCommand", so the output ends with a
	 * marker line once less exits.
	 */
	protected boolean doEchoEndLessCommand;
	protected int numOfMediasToKeepAlive;

	/**
	 * All lookup and template loading happens in update, so a later update call replaces every
	 * field the same way.
	 */
	public SshUtil(SshConfigurationQuery sshConfigurationQuery) {
		update(sshConfigurationQuery);
	}

	/**
	 * A failed lookup is only logged; the getters with defaults then return those defaults, so no
	 * template field is left null.
	 */
	public void update(SshConfigurationQuery sshConfigurationQuery) {
		sshConfiguration = SshConfigurationManager.getInstance()
				.getSshConfiguration(sshConfigurationQuery);
		if (sshConfiguration == null) {
			log
					.error("Failed to get ssh configuration, query is: "
							+ sshConfigurationQuery);
		}

		lessCommand = getProperty("lessCommand",
				"less [OPTIONS] [PATH]");
		lessCommandOptions = getProperty("lessCommandOptions",
				"-n -U -f -Ps%bt-%bB -~");
		tarLessCommand = getProperty("tarLessCommand",
				"tar xfO [PATH] [FILE] | less [OPTIONS]");
		tarInnerGzipLessCommand = getProperty("tarInnerGzipLessCommand",
				"tar xfO [PATH] [FILE] | gunzip -c | less [OPTIONS]");
		tarGzipLessCommand = getProperty("tarGzipLessCommand",
				"tar zxfO [PATH] [FILE] | less [OPTIONS]");
		tarGzipInnerGzipLessCommand = getProperty(
				"tarGzipInnerGzipLessCommand",
				"tar zxfO [PATH] [FILE] | gunzip -c | less [OPTIONS]");
		gzipLessCommand = getProperty("gzipLessCommand",
				"gunzip -c [PATH] | less [OPTIONS]");
		lsCommand = getProperty("lsCommand", "ls -ltA --color=never [PATH]");
		lsCommandNamePattern = getProperty("lsCommandNamePattern",
				"ls -ltAd --color=never [PATH]");
		tarLsCommand = getProperty("tarLsCommand", "tar tvf [PATH]");
		tarGzipLsCommand = getProperty("tarGzipLsCommand", "tar ztvf [PATH]");
		filePermissionsCommand = getProperty("filePermissionsCommand",
				"head -1 [PATH]");
		headCommand = getProperty("headCommand", "head -[NUM_OF_LINES] [PATH]");
		gzipLengthCommand = getProperty("gzipLengthCommand", "gzip -l [PATH]");
		tarLengthCommand = getProperty("tarLengthCommand",
				"tar xfO [PATH] | wc -c");
		tarGzipLengthCommand = getProperty("tarGzipLengthCommand",
				"tar zxfO [PATH] | wc -c");
		tarInnerGzipLengthCommand = getProperty("tarInnerGzipLengthCommand",
				"tar xfO [PATH] [FILE] | gunzip -c | wc -c");
		tarGzipInnerGzipLengthCommand = getProperty(
				"tarGzipInnerGzipLengthCommand",
				"tar zxfO [PATH] [FILE] | gunzip -c | wc -c");
		// The configuration key is spelled mkdirCommand, with a lower-case d, unlike the field.
		mkDirCommand = getProperty("mkdirCommand", "mkdir [PATH]");
		createFileCommand = getProperty("createFileCommand",
				"echo [TEXT] >> [FILE]");
		deleteFileCommand = getProperty("deleteFileCommand", "rm -f [FILE]");
		fileTypeCommand = getProperty("fileTypeCommand", "file [PATH]");

		doEchoEndLessCommand = getPropertyAsBoolean("doEchoEndLessCommand",
				false);
		numOfMediasToKeepAlive = getPropertyAsInt("numOfMediasToKeepAlive", 1);

		dateCommand = getProperty("dateCommand", "date");

	}

	/**
	 * Without a configuration the getters without a default return null, -1 or false, which a
	 * caller cannot tell from a configured value of -1 or false.
	 */
	public String getProperty(String key) {
		if (sshConfiguration == null) {
			return null;
		}

		return sshConfiguration.getProperty(key);
	}

	public String getProperty(String key, String defaultValue) {
		if (sshConfiguration == null) {
			return defaultValue;
		}

		return sshConfiguration.getProperty(key, defaultValue);
	}

	public int getPropertyAsInt(String key) {
		if (sshConfiguration == null) {
			return -1;
		}

		return sshConfiguration.getPropertyAsInt(key);
	}

	public int getPropertyAsInt(String key, int defaultValue) {
		if (sshConfiguration == null) {
			return defaultValue;
		}

		return sshConfiguration.getPropertyAsInt(key, defaultValue);
	}

	public long getPropertyAsLong(String key) {
		if (sshConfiguration == null) {
			return -1;
		}

		return sshConfiguration.getPropertyAsLong(key);
	}

	public long getPropertyAsLong(String key, long defaultValue) {
		if (sshConfiguration == null) {
			return defaultValue;
		}

		return sshConfiguration.getPropertyAsLong(key, defaultValue);
	}

	public double getPropertyAsDouble(String key) {
		if (sshConfiguration == null) {
			return -1;
		}

		return sshConfiguration.getPropertyAsDouble(key);
	}

	public double getPropertyAsDouble(String key, double defaultValue) {
		if (sshConfiguration == null) {
			return defaultValue;
		}

		return sshConfiguration.getPropertyAsDouble(key, defaultValue);
	}

	public boolean getPropertyAsBoolean(String key) {
		if (sshConfiguration == null) {
			return false;
		}

		return sshConfiguration.getPropertyAsBoolean(key);
	}

	public boolean getPropertyAsBoolean(String key, boolean defaultValue) {
		if (sshConfiguration == null) {
			return defaultValue;
		}

		return sshConfiguration.getPropertyAsBoolean(key, defaultValue);
	}

	/**
	 * Example: "logs.tar.gz?app/x.log.gz" gives tarPath "logs.tar.gz" and file "app/x.log.gz";
	 * isGzip sees ".tar.gz" and the member ends in ".gz", so the default becomes "tar zxfO
	 * logs.tar.gz app/x.log.gz | gunzip -c | less" plus the options.
	 */
	public String constructLessCommand(String path, int lessVersion,
			boolean calculateLineNumbers) {
		String command = "";

		if (isTar(path)) {
			String tarPath = path;
			String file = "";
			String innerTarName = null;

			// a path of the form "archive.tar?inner/file" addresses a file inside the archive
			int index = tarPath.indexOf("?");
			// Without a '?', file stays empty and [FILE] becomes an empty string, so tar streams
			// every member of the archive into less.
			if (index > -1) {
				tarPath = path.substring(0, index);
				file = path.substring(index + 1);
				innerTarName = path.substring(index + 1);
			}

			if (isGzip(path)) {
				// innerTarName is null only when there was no '?', which selects the template
				// without gunzip.
				if (innerTarName == null || !isInnerGzip(innerTarName)) {
					command = tarGzipLessCommand;
				} else {
					command = tarGzipInnerGzipLessCommand;
				}
			} else {
				if (innerTarName == null || !isInnerGzip(innerTarName)) {
					command = tarLessCommand;
				} else {
					command = tarInnerGzipLessCommand;
				}
			}

			command = ZalmerioUtil.replaceAll(command, "[PATH]",
					quoteForShell(tarPath, false));
			command = ZalmerioUtil.replaceAll(command, "[FILE]",
					quoteForShell(file, false));
			// The options are inserted without escaping, because they are several flags meant to
			// be split by the shell.
			command = ZalmerioUtil.replaceAll(command, "[OPTIONS]",
					lessCommandOptions);
		} else if (isGzip(path)) {
			command = gzipLessCommand;
			command = ZalmerioUtil.replaceAll(command, "[PATH]",
					quoteForShell(path, false));
			command = ZalmerioUtil.replaceAll(command, "[OPTIONS]",
					lessCommandOptions);
		} else {
			command = lessCommand;
			command = ZalmerioUtil.replaceAll(command, "[PATH]",
					quoteForShell(path, false));

			command = ZalmerioUtil.replaceAll(command, "[OPTIONS]",
					lessCommandOptions);
		}

		if (doEchoEndLessCommand) {
			command += " ; echo endLessCommand";
		}

		return command;
	}

	public String constructLsCommand(String path) {
		return constructLsCommand(path, false);
	}

	public String constructLsCommand(String path,
			boolean useNamePatternInLsCommand) {
		String command = lsCommand;

		if (useNamePatternInLsCommand) {
			command = lsCommandNamePattern;
		}

		command = ZalmerioUtil.replaceAll(command, "[PATH]", quoteForShell(
				path, useNamePatternInLsCommand));

		return command;
	}

	/**
	 * The z variant is chosen for ".gz" or ".tgz" archives so that tar decompresses while listing.
	 */
	public String constructTarLsCommand(String path) {
		String tarCommand = "";
		if (isGzip(path)) {
			tarCommand = tarGzipLsCommand;
		} else {
			tarCommand = tarLsCommand;
		}

		String command = tarCommand;
		command = ZalmerioUtil.replaceAll(command, "[PATH]", quoteForShell(
				path, false));

		return command;
	}

	/**
	 * The default template reads the file's first line; it does not print its mode bits.
	 */
	public String constructFilePermissionsCommand(String path) {
		String command = filePermissionsCommand;
		command = ZalmerioUtil.replaceAll(command, "[PATH]", quoteForShell(
				path, false));

		return command;
	}

	/**
	 * numOfLines is inserted as a decimal number, so 20 and "a.log" give "head -20 a.log".
	 */
	public String constructReadHeadCommand(String path, int numOfLines) {
		String command = headCommand;
		command = ZalmerioUtil.replaceAll(command, "[PATH]", quoteForShell(
				path, false));
		command = ZalmerioUtil.replaceAll(command, "[NUM_OF_LINES]", Integer
				.toString(numOfLines));

		return command;
	}

	public String constructGzipLengthCommand(String path) {
		String command = gzipLengthCommand;
		command = ZalmerioUtil.replaceAll(command, "[PATH]", quoteForShell(
				path, false));

		return command;
	}

	/**
	 * Counts the bytes of every member extracted to stdout, so the total covers the whole archive.
	 */
	public String constructTarLengthCommand(String path) {
		String command = tarLengthCommand;
		command = ZalmerioUtil.replaceAll(command, "[PATH]", quoteForShell(
				path, false));

		return command;
	}

	public String constructTarGzipLengthCommand(String path) {
		String command = tarGzipLengthCommand;
		command = ZalmerioUtil.replaceAll(command, "[PATH]", quoteForShell(
				path, false));

		return command;
	}

	/**
	 * The archive part decides the z variant, and the member after '?' is always passed through
	 * gunzip. Without a '?', [FILE] becomes empty.
	 */
	public String constructInnerGzipLengthCommand(String path) {
		String command = "";

		String tarPath = path;
		String file = "";

		int index = tarPath.indexOf("?");
		if (index > -1) {
			tarPath = path.substring(0, index);
			file = path.substring(index + 1);
			path = path.substring(0, index);
		}

		if (isGzip(path)) {
			command = tarGzipInnerGzipLengthCommand;
		} else {
			command = tarInnerGzipLengthCommand;
		}

		command = ZalmerioUtil.replaceAll(command, "[PATH]", quoteForShell(
				tarPath, false));
		command = ZalmerioUtil.replaceAll(command, "[FILE]", quoteForShell(
				file, false));

		return command;
	}

	/**
	 * Only the part before the first '?' counts, and case is ignored: "A.TGZ?x.txt" is gzip,
	 * "a.tar?x.gz" is not.
	 */
	public boolean isGzip(String path) {
		final String GZIP = ".gz";
		final String TAR_GZ = ".tgz";

		int index = path.indexOf("?");
		if (index > -1) {
			path = path.substring(0, index);
		}

		boolean isGzip = (path.toLowerCase().endsWith(GZIP) || path
				.toLowerCase().endsWith(TAR_GZ));

		return isGzip;
	}

	/**
	 * Unlike isGzip this check is case-sensitive, so an inner "X.GZ" is paged without gunzip.
	 */
	public boolean isInnerGzip(String path) {
		return (path.endsWith(".gz"));
	}

	/**
	 * ".tar.gz" and ".tgz" are also tar, so such paths reach the tar branch in
	 * constructLessCommand before the plain gzip one.
	 */
	public boolean isTar(String path) {
		final String TAR = ".tar";
		final String TAR_GZIP = ".tar.gz";
		final String TAR_GZ = ".tgz";

		int index = path.indexOf("?");
		if (index > -1) {
			path = path.substring(0, index);
		}

		boolean isTar = (path.toLowerCase().endsWith(TAR)
				|| path.toLowerCase().endsWith(TAR_GZIP) || path.toLowerCase()
				.endsWith(TAR_GZ));

		return isTar;
	}

	public String constructMkDirCommand(String path) {
		// mkdir test/a
		String command = mkDirCommand;
		command = ZalmerioUtil.replaceAll(command, "[PATH]", quoteForShell(
				path, false));

		return command;
	}

	/**
	 * The clock is read again for the echoed text, so that text can differ from the suffix of the
	 * file name.
	 */
	public String constructCreateFileCommand(String path) {
		String tmpFileName = ZALMERIO_TEMP_FILE_NAME + "_"
				+ System.currentTimeMillis();
		return constructCreateFileCommand(path, tmpFileName);
	}

	public String constructCreateFileCommand(String path, String tmpFileName) {
		// echo 1238740582724 >> test/ZALMERIO_TEMP_1238740582724
		String command = createFileCommand;
		// The text written is only a timestamp; any command that appends a line creates the file
		// if it is missing.
		command = ZalmerioUtil.replaceAll(command, "[TEXT]", String
				.valueOf(System.currentTimeMillis()));
		// A '/' is added only if missing. Example: "test" with "ZALMERIO_TEMP_1238740582724" gives
		// test/ZALMERIO_TEMP_1238740582724.
		path = path + ((path.endsWith("/")) ? "" : "/") + tmpFileName;
		command = ZalmerioUtil.replaceAll(command, "[FILE]", quoteForShell(
				path, false));

		return command;
	}

	public String getZalmerioTempFileName() {
		return ZALMERIO_TEMP_FILE_NAME + "_" + System.currentTimeMillis();
	}

	public String constructDeleteFileCommand(String path) {
		// rm -f test/b.xml
		String command = deleteFileCommand;
		command = ZalmerioUtil.replaceAll(command, "[FILE]", quoteForShell(
				path, false));

		return command;
	}

	public String constructFileTypeCommand(String path) {
		// file test/b.xml
		String command = fileTypeCommand;
		command = ZalmerioUtil.replaceAll(command, "[PATH]", quoteForShell(
				path, false));

		return command;
	}

	/**
	 * ASCII letters and digits and the characters /._-+,=:@%~ pass unchanged; anything else gets a
	 * backslash, so "my file;x" becomes "my\ file\;x". A non-ASCII letter such as é is also
	 * backslashed, which sh reads as the plain letter. A null value returns null.
	 */
	private static String quoteForShell(String value, boolean keepWildcards) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length() * 2);
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if ((c < 128 && Character.isLetterOrDigit(c))
					|| "/._-+,=:@%~".indexOf(c) >= 0
					|| (keepWildcards && "*?[]".indexOf(c) >= 0)) {
				sb.append(c);
			} else if (c == '\n') {
				sb.append("'\n'");
			} else {
				sb.append('\\').append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * The date template has no placeholders and is returned as configured.
	 */
	public String constructDateCommand() {
		String command = dateCommand;

		return command;
	}

	public int getNumOfMediasToKeepAlive() {
		return numOfMediasToKeepAlive;
	}

	/**
	 * Looks up the configuration for one host and prints three raw properties; with no matching
	 * configuration it prints null, -1 and null.
	 */
	public static void main(String[] args) {
		SshConfigurationQuery query = new SshConfigurationQuery();
		query.setHost("sshserver.example");
		SshUtil sshUtil = new SshUtil(query);

		System.out.println(sshUtil.getProperty("terminalType"));
		System.out.println(sshUtil.getPropertyAsInt("blockSize"));
		System.out.println(sshUtil.getProperty("lessVersionCommand"));
	}
}
