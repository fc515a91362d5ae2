/*
 * Builds a log browsing manager for one log file. It reads up to the first 200 lines of the file
 * at fullPath, asks PatternDetector for a record pattern from them, and configures a
 * SimpleLogBrowserBuilder with the directory, file-name pattern, description, time zone and name.
 * The path constructor derives the directory, name pattern and name through updatePaths. With the
 * no-argument constructor the caller must set them, and fullPath, before calling
 * createLogBrowsing. Any failure while reading or building is logged and yields null.
 */
package zalmerio.eye.smart;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.log4j.Logger;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.admin.builders.SimpleLogBrowserBuilder;
import zalmerio.eye.data.util.NameExpression;
import zalmerio.eye.smart.patternrec.PatternDetector;
import zalmerio.eye.smart.patternrec.PatternInput;
import zalmerio.eye.smart.patternrec.PatternOutput;
import zalmerio.eye.util.NamePattern;
import zalmerio.eye.util.WebUtil;

public class LogInserter {

	protected static final Logger log = Logger.getLogger(LogInserter.class);

	/**
	 * Upper bound on the number of lines read from the file and handed to pattern detection.
	 */
	private int max = 200;

	private String modId = "";

	private String logName = "";

	private String logDesc = "QuickLog";

	private String logDir = "";

	private String logNamePat = "";

	private String logDataPat = "{string}";

	private String fullPath = "";

	private String logTimeZone = "";

	public LogInserter() {
	}

	public LogInserter(String path) {
		this.fullPath = path;
		updatePaths(this.fullPath);
	}
	
	/**
	 * Splits the path at its last separator, so "/var/log/app.log" gives logDir "/var/log/" and a
	 * raw name pattern of "app.log". If no separator is found, index stays -1, so logDir becomes
	 * "" and the whole path is the name pattern. A null path returns early and leaves every field
	 * unchanged.
	 */
	void updatePaths(String fullPath){
		if(fullPath == null) return;
		
		// A backslash is only looked for when the path has no forward slash at all.
		int index = fullPath.lastIndexOf("/");
		// leading OS differences
		if (index < 0)
			index = fullPath.lastIndexOf("\\");
		
		logDir = fullPath.substring(0, index + 1);
		logNamePat = fullPath.substring(index + 1, fullPath.length());

		NamePattern np = new NamePattern(logNamePat);
		logNamePat = np.getRegExp();		
		// The name is the converted pattern with every "{string}" placeholder removed, then passed
		// through WebUtil.removeSpecialCharecter.
		logName = logNamePat.replaceAll("\\{string\\}", "");
		logName = WebUtil.removeSpecialCharecter(logName);
		
	}

	public LogBrowsingManager createLogBrowsing() {
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(
					new FileInputStream(fullPath)));
			ArrayList list = new ArrayList();
			String line = null;
			// Stops at whichever comes first, max lines or end of file, so a 50-line file yields
			// 50 entries.
			for (int i = 0; i < max && ((line = br.readLine()) != null); i++) {
				list.add(line);
			}
			br.close();
			SimpleLogBrowserBuilder builder = new SimpleLogBrowserBuilder();
			builder.setLogsDirectory(logDir);
			builder.setLogsFileNamePattern(logNamePat);
			builder.setLogDescription(logDesc);
			builder.setTimeZoneId(logTimeZone);
			builder.setName(logName);
			// An empty line list makes getFirstMatchPattern return "{string}".
			String pattern = getFirstMatchPattern(list.toArray());
			builder.addRecordPattern(pattern);

			// One name expression, built from the log directory and the log name, is handed to the
			// builder as its only entry.
			NameExpression nexpr = new NameExpression();
			nexpr.setDirectory(logDir);
			nexpr.setZalmerioNamePatternsStr(logName);

			ArrayList l = new ArrayList();
			l.add(nexpr);

			builder.setNameExprList(l);

			builder.updateBuilder();
			LogBrowsingManager lbn = builder.getLogBrowserManager();
			lbn.setUsingProxy(false);
			return lbn;
		} catch (Exception e) {
			log.error("Failed to create log brosing manager", e);
		}
		return null;
	}

	/**
	 * Returns the first detected pattern, trimmed. It returns "{string}" when there are no lines,
	 * the detector gives no output or an empty list, or anything throws.
	 */
	protected String getFirstMatchPattern(Object[] logLines) {
		if (logLines == null || logLines.length == 0)
			return "{string}";
		try {
			PatternInput input = new PatternInput(logLines);
			PatternDetector prec = new PatternDetector();
			PatternOutput out = prec.process(input);
			ArrayList pl = null;
			if (out != null) {
				// The result is cast to ArrayList; a ClassCastException is caught below and also
				// gives "{string}".
				pl = (ArrayList) out.getResult();
			}
			if (pl != null && pl.size() >= 1) {
				return pl.get(0).toString().trim();
			}
			return "{string}";

		} catch (Exception e) {
			log.error("Error creating pattern", e);
			return "{string}";
		}
	}

	public String toString() {
		return "LogInserter";
	}

	public String getLogTimeZone() {
		return logTimeZone;
	}

	public void setLogTimeZone(String timeZone) {
		this.logTimeZone = timeZone;
	}

	public String getLogDataPat() {
		return logDataPat;
	}

	public String getLogDesc() {
		return logDesc;
	}

	public String getLogDir() {
		return logDir;
	}

	public String getLogName() {
		return logName;
	}

	public String getLogNamePat() {
		return logNamePat;
	}

	public String getModId() {
		return modId;
	}

	public String getFullPath() {
		return fullPath;
	}

	public void setLogDataPat(String dataPat) {
		this.logDataPat = dataPat;
	}

	public void setLogDesc(String desc) {
		this.logDesc = desc;
	}

	public void setLogDir(String dir) {
		this.logDir = dir;
	}

	public void setLogName(String name) {
		this.logName = name;
	}

	public void setLogNamePat(String namePat) {
		this.logNamePat = namePat;
	}

	public void setModId(String modId) {
		this.modId = modId;
	}

	/**
	 * Unlike the path constructor, this setter does not call updatePaths, so logDir, logNamePat
	 * and logName must be set separately, as MagicDir.run does.
	 */
	public void setFullPath(String path) {
		this.fullPath = path;
	}

}
