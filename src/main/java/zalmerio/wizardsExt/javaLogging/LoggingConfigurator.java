/*
 * Reads a java.util.logging properties file and turns the file its FileHandler writes into one log
 * description. Placeholders in the file path are replaced by directories or by a {string}
 * wildcard. The path is then split into a directory and a file name, and the fixed SimpleFormatter
 * pattern is attached. The input file, the list of results, wizardInfo and the logger are
 * inherited, and a file with no handler path adds nothing.
 */
package zalmerio.wizardsExt.javaLogging;

import java.io.InputStream;
import java.util.Properties;

import zalmerio.eye.admin.wizards.common.config.WizardConfigurationPatternInfo;
import zalmerio.eye.admin.wizards.common.config.WizardConfigurator;

/**
 * Configurator for a java.util.logging configuration file (logging.properties): the file its
 * FileHandler writes ("java.util.logging.FileHandler.pattern", with %h the user home and %t the
 * temporary directory) becomes a log read with the SimpleFormatter's two-line record pattern.
 */
public class LoggingConfigurator extends WizardConfigurator {

	public static final String FILE_HANDLER_PATTERN_KEY = "java.util.logging.FileHandler.pattern";

	protected static final String SIMPLE_FORMATTER_PATTERN = "{date:Date,MMM dd, yyyy h:mm:ss a} {string:Source}\n{priority:Level,SEVERE;WARNING;INFO;CONFIG;FINE;FINER;FINEST}: {string:Message}";

	/**
	 * The log of one java.util.logging file handler.
	 */
	public static class JavaLoggingLogInfo extends WizardConfigurationPatternInfo {
	}

	public void parseConfiguration() {
		InputStream input = null;
		try {
			// A file that gives no stream ends the call without adding anything.
			input = getInputStream(file);
			if (input == null) {
				return;
			}
			Properties prop = new Properties();
			prop.load(input);
			String path = prop.getProperty(FILE_HANDLER_PATTERN_KEY);
			if (path == null || path.length() == 0) {
				return;
			}
			// Backslashes are turned into slashes before the directory becomes the replaceAll
			// replacement, where a backslash would be read as an escape.
			path = path.replaceAll("%h", System.getProperty("user.home").replace('\\', '/'));
			path = path.replaceAll("%t", System.getProperty("java.io.tmpdir").replace('\\', '/'));
			// The generation and unique-number placeholders become wildcards, so with home /home/u
			// the path "%h/java%u.log" becomes "/home/u/java{string}.log".
			path = path.replaceAll("%[gu]", "{string}");
			path = path.replaceAll("%%", "%");
			JavaLoggingLogInfo info = new JavaLoggingLogInfo();
			String name = getLogName(path);
			info.setName(name);
			info.setDescription(name);
			info.setFileDir(getLogDir(path));
			info.setFileNamePattern(name);
			info.setPattern(SIMPLE_FORMATTER_PATTERN);
			info.setActualFilePath(getActualFilePath());
			// The account is copied only when wizard information is present; otherwise the log has
			// none.
			if (wizardInfo != null) {
				info.setAccount(wizardInfo.getAccount());
			}
			list.add(info);
		} catch (Exception e) {
			log.error("Failed to parse java logging configuration " + file, e);
		} finally {
			// Close failures are swallowed so that they cannot hide a log already added or an
			// error already logged.
			try {
				if (input != null)
					input.close();
			} catch (Exception e) {
			}
		}
	}

	protected String getLogName(String path) {
		// The last separator of either kind counts, so "C:/logs\\a.log" gives "a.log", and a path
		// with no separator is returned whole.
		int index = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
		return index != -1 ? path.substring(index + 1) : path;
	}
}
