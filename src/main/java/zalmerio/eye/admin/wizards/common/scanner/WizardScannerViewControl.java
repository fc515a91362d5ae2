/*
 * Scans a directory tree, on this host or through the account's media. It keeps the files the
 * include, exclude, suffix, keep-pattern and time-rule settings accept, and groups each
 * directory's files by a name pattern. For each group it suggests a record pattern from the
 * group's first file. doNext replaces the wizard's data with one folder node for each directory
 * that holds logs; each node contains one result for each group and the folders beneath it.
 * Directories that hold nothing kept are left out. The stopped flag is checked throughout, so a
 * stop ends the walk early and makes doNext return false.
 */
package zalmerio.eye.admin.wizards.common.scanner;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import zalmerio.config.Configuration;
import zalmerio.eye.Module;
import zalmerio.eye.admin.patterns.PatternAdminHelper;
import zalmerio.eye.admin.wizards.common.WizardNode;
import zalmerio.eye.admin.wizards.common.WizardViewControl;
import zalmerio.eye.admin.wizards.common.nodes.WizardModuleNode;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.knowledge.log.LogAdminResult;
import zalmerio.eye.media.Media;
import zalmerio.eye.media.MediaManager;
import zalmerio.eye.media.XFileInfo;

/**
 * The scanner step of the directory scanner wizard: it walks a directory tree (on this host, or
 * through the account's media), keeps the log files the settings select, groups each
 * directory's files by name pattern (with name pattern logic 1, rotated files such as
 * "app.log.1" and "app.2024-01-01.log" go with "app.log" under "app{string}.log"), suggests a
 * record pattern for each group from its first lines, and puts the result in the wizard's data:
 * one folder a directory holding logs and one log a group. The list step then creates them.
 */
public class WizardScannerViewControl extends WizardViewControl {

	/**
	 * Read once when the class loads, so a changed property applies only after the class is loaded
	 * again.
	 */
	public static final double CPU_LOCAL_LIMIT = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("wizard.scanner.cpuLocalLimit", -1);
	public static final long CPU_LIMIT_MIN_CALLS = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("wizard.scanner.cpuLimitMinCalls", 100);
	public static final long CPU_LIMIT_MIN_TIME = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("wizard.scanner.cpuLimitMinTime", 100);

	/**
	 * The number of non-blank lines read from a file to suggest its record pattern.
	 */
	public static final int LINES_TO_READ = 20;

	protected String rootDirectory;
	protected String topRootDirectory;
	protected String host;
	protected String locationType;
	protected String filesToInclude;
	protected String filesToExclude;
	protected String directoriesToInclude;
	protected String directoriesToExclude;
	/**
	 * A negative value means no depth limit. With 0, only the root's own files are scanned; with
	 * 1, the root and its direct sub directories are scanned.
	 */
	protected int subdirsScanLevel = -1;
	protected int scanMethod = 0;
	/**
	 * With 0, file names are used as they are; with any other value, numbers and dates in the name
	 * become variable.
	 */
	protected int namePatternLogic = 1;
	protected String[] fileSuffixesToIgnore;
	protected Pattern[] filePatternsToKeep;
	protected FilterCollection timeRule;
	protected int fileModificationFilterType = 0;
	/**
	 * Maps a directory, as a File, to a list of NamePatternWrapper; files these wrappers accept
	 * are left out of the groups.
	 */
	protected HashMap availableScannerLogs;
	protected String logEntryPoint;
	protected boolean showScanConMsg = true;

	protected Media media;
	/**
	 * Counts groups, one for each log result, not the files inside them.
	 */
	protected int logsFound = 0;

	/**
	 * Scans the root directory and replaces the wizard's data with what it found.
	 */
	public boolean doNext() {
		clearErrorModel();
		// Reset here so that a stop during an earlier scan does not cut this one short.
		stopped = false;
		logsFound = 0;
		if (rootDirectory == null || rootDirectory.length() == 0) {
			errorModel.addError("No directory to scan was specified");
			return false;
		}
		// With an account, the walk goes through the account's media, which must connect; without
		// one, the root must be a local directory.
		if (account != null) {
			media = MediaManager.newInstace().getMediaByAccount(account);
			if (media == null || !media.connect(account)) {
				errorModel.addError("Failed to connect to " + account.getAccountName());
				return false;
			}
		} else if (!new File(rootDirectory).isDirectory()) {
			errorModel.addError("The directory " + rootDirectory + " does not exist");
			return false;
		}
		// Every date filter is refreshed once before the walk, ahead of any isFileKept call.
		prepareTimeRule();
		WizardNode data = getData();
		if (data == null) {
			data = new WizardModuleNode();
			setData(data);
		}
		// The previous scan's result is dropped. If nothing is kept this time, the data is left
		// with no children.
		data.clearChilds();
		if (status != null) {
			status.setCurrentStatus("Scanning " + rootDirectory);
		}
		try {
			WizardModuleNode rootModule = scanDirectory(rootDirectory, 0);
			if (rootModule != null) {
				data.addChild(rootModule);
			}
		} finally {
			// The media is closed and cleared even if the walk throws, so the next call starts
			// without a connection.
			if (media != null) {
				media.close();
				media = null;
			}
		}
		if (status != null) {
			status.setCurrentStatus(logsFound + " logs found under " + rootDirectory);
		}
		// A stop still leaves the partial tree that was already added to the data.
		return !stopped;
	}

	protected void prepareTimeRule() {
		if (timeRule == null) {
			return;
		}
		List filters = timeRule.getFilters();
		// Only DateFilter entries are refreshed; other filters in the rule are left alone.
		for (int i = 0; filters != null && i < filters.size(); i++) {
			if (filters.get(i) instanceof DateFilter) {
				((DateFilter) filters.get(i)).updateMinTime();
			}
		}
	}

	/**
	 * The folder node of the directory with its logs and sub folders, or null when nothing was
	 * kept under it.
	 */
	protected WizardModuleNode scanDirectory(String dir, int level) {
		if (stopped) {
			return null;
		}
		List files = new ArrayList();
		List dirs = new ArrayList();
		listDirectory(dir, files, dirs);
		WizardModuleNode node = new WizardModuleNode();
		Module mod = new Module();
		mod.setName(getName(dir));
		node.setValue(mod);
		node.setName(mod.getName());
		node.setSelected(true);
		// Each group's first file is the one whose lines are read to suggest the group's record
		// pattern.
		Map groups = groupFiles(dir, files);
		Iterator it = groups.entrySet().iterator();
		while (it.hasNext() && !stopped) {
			Map.Entry entry = (Map.Entry) it.next();
			String namePattern = (String) entry.getKey();
			List group = (List) entry.getValue();
			String dataPattern = suggestPattern(dir, (String) group.get(0));
			WizardScannerResult result = new WizardScannerResult(dir, namePattern, dataPattern, wizardInfo);
			result.setSelected(true);
			if (logEntryPoint != null) {
				result.setLogEntryPoint(logEntryPoint);
			}
			node.addChild(result);
			logsFound++;
		}
		// The root is at level 0. With subdirsScanLevel 2, the walk reaches levels 1 and 2 but
		// does not list the sub directories of a level-2 directory.
		if (subdirsScanLevel < 0 || level < subdirsScanLevel) {
			for (int i = 0; i < dirs.size() && !stopped; i++) {
				String sub = (String) dirs.get(i);
				// The directory include and exclude lists test only a sub directory's own name;
				// the root directory is always scanned.
				if (!isAccepted(getName(sub), directoriesToInclude, directoriesToExclude)) {
					continue;
				}
				WizardModuleNode child = scanDirectory(sub, level + 1);
				if (child != null) {
					node.addChild(child);
				}
			}
		}
		// A directory with no logs and no kept sub folders gives null, so empty branches are
		// pruned from the tree.
		return node.getChildsCount() > 0 ? node : null;
	}

	/**
	 * The directory's files that the settings keep and its sub directories (full paths).
	 */
	protected void listDirectory(String dir, List files, List dirs) {
		if (media != null) {
			XFileInfo[] infos = media.getFileList(dir);
			for (int i = 0; infos != null && i < infos.length; i++) {
				// Sub directories are collected as full paths, joined with a single "/", while
				// files are collected as bare names, the same as in the local branch below.
				String path = dir.endsWith("/") ? dir + infos[i].getName() : dir + "/" + infos[i].getName();
				if (infos[i].isDirectory()) {
					dirs.add(path);
				} else if (isFileKept(infos[i].getName(), infos[i].getLastupdate())) {
					files.add(infos[i].getName());
				}
			}
			return;
		}
		File[] children = new File(dir).listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			if (children[i].isDirectory()) {
				dirs.add(children[i].getPath());
			} else if (isFileKept(children[i].getName(), children[i].lastModified())) {
				files.add(children[i].getName());
			}
		}
		// Sorting fixes the order of the groups and decides which file of a group comes first.
		java.util.Collections.sort(files);
		java.util.Collections.sort(dirs);
	}

	protected boolean isFileKept(String name, long lastModified) {
		boolean keep = false;
		// A name matching a keep pattern skips the suffix and include/exclude checks, but it must
		// still pass the time rule. For example, with a keep pattern "app\..*" and ".gz" ignored,
		// "app.log.gz" is kept.
		for (int i = 0; filePatternsToKeep != null && i < filePatternsToKeep.length; i++) {
			if (filePatternsToKeep[i].matcher(name).matches()) {
				keep = true;
				break;
			}
		}
		if (!keep) {
			for (int i = 0; fileSuffixesToIgnore != null && i < fileSuffixesToIgnore.length; i++) {
				String suffix = fileSuffixesToIgnore[i].trim();
				// Blank suffixes are skipped; suffixes are compared without regard to case, so
				// ".GZ" also drops "a.gz".
				if (suffix.length() > 0 && name.toLowerCase().endsWith(suffix.toLowerCase())) {
					return false;
				}
			}
			if (!isAccepted(name, filesToInclude, filesToExclude)) {
				return false;
			}
		}
		if (timeRule != null) {
			List filters = timeRule.getFilters();
			for (int i = 0; filters != null && i < filters.size(); i++) {
				// A file is dropped if any one date filter rejects its modification time.
				if (filters.get(i) instanceof DateFilter && !((DateFilter) filters.get(i)).isDateAccepted(new Date(lastModified))) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Whether a name passes comma separated include and exclude lists of wildcard patterns (* and
	 * ?); an empty include list takes every name.
	 */
	protected static boolean isAccepted(String name, String include, String exclude) {
		// With include "*.log" and exclude "debug*", "app.log" passes, while "debug.log" and
		// "app.txt" do not.
		if (include != null && include.trim().length() > 0 && !matchesAny(name, include)) {
			return false;
		}
		return exclude == null || exclude.trim().length() == 0 || !matchesAny(name, exclude);
	}

	protected static boolean matchesAny(String name, String wildcards) {
		String[] list = wildcards.split(",");
		for (int i = 0; i < list.length; i++) {
			String w = list[i].trim();
			if (w.length() == 0) {
				continue;
			}
			// '*' becomes ".*" and '?' becomes '.'; every other character is quoted, so a '.' in
			// "app?.log" matches only a dot. The whole name must match, ignoring case.
			StringBuffer regex = new StringBuffer();
			for (int j = 0; j < w.length(); j++) {
				char c = w.charAt(j);
				if (c == '*') {
					regex.append(".*");
				} else if (c == '?') {
					regex.append('.');
				} else {
					regex.append(Pattern.quote(String.valueOf(c)));
				}
			}
			if (Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE).matcher(name).matches()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Groups the files by name pattern, leaving out the files a log of an earlier scan already
	 * reads.
	 */
	protected Map groupFiles(String dir, List files) {
		// The lookup uses a File built from the directory string, so it finds only entries stored
		// under an equal File.
		List known = availableScannerLogs != null ? (List) availableScannerLogs.get(new File(dir)) : null;
		// Insertion order is kept, so groups follow the sorted order of their first files.
		Map groups = new LinkedHashMap();
		for (int i = 0; i < files.size(); i++) {
			String name = (String) files.get(i);
			if (isKnown(known, name)) {
				continue;
			}
			String pattern = getNamePattern(name);
			List group = (List) groups.get(pattern);
			if (group == null) {
				group = new ArrayList();
				groups.put(pattern, group);
			}
			group.add(name);
		}
		// the plain name's group goes with the variable one of the same name: "app.log",
		// "app.log.1" and "app.2024-01-01.log" all under "app{string}.log"
		Iterator it = new ArrayList(groups.keySet()).iterator();
		while (it.hasNext()) {
			String pattern = (String) it.next();
			// Only a "{string}" placed directly before .log, .txt, .out or .err is stripped, so
			// "app{string}.log" is paired with "app.log".
			String plain = pattern.replaceFirst("\\{string\\}(\\.log|\\.txt|\\.out|\\.err)$", "$1");
			// The plain group's files are appended after the variable group's own files, so the
			// first file of the merged group does not change.
			if (!plain.equals(pattern) && groups.containsKey(plain)) {
				((List) groups.get(pattern)).addAll((List) groups.remove(plain));
			}
		}
		return groups;
	}

	protected boolean isKnown(List known, String name) {
		for (int i = 0; known != null && i < known.size(); i++) {
			NamePatternWrapper wrapper = (NamePatternWrapper) known.get(i);
			if (wrapper.nameExpression != null && wrapper.nameExpression.accept(name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The name pattern of a file. With name pattern logic 0 the name itself; otherwise numbers
	 * (and dates) in the name are made variable, and a number after the file's extension goes:
	 * "app.log.1" gives "app.log", "app.2024-01-01.log" gives "app{string}.log".
	 */
	protected String getNamePattern(String name) {
		// Quotes are doubled before the braces are wrapped in quotes; done the other way round,
		// the added quotes would be doubled too. For example, "a{b}.log" gives "a'{'b'}'.log".
		String pattern = name.replaceAll("'", "''").replaceAll("\\{", "'{'").replaceAll("\\}", "'}'");
		if (namePatternLogic == 0) {
			return pattern;
		}
		// A number after the extension is dropped: "app.log.1" becomes "app.log", and "x.out_2.3"
		// becomes "x.out".
		pattern = pattern.replaceAll("(\\.log|\\.txt|\\.out|\\.err)[._-]?\\d[\\d._-]*$", "$1");
		// A digit run is replaced together with one leading '.', '_' or '-' and its inner
		// separators: "app.2024-01-01.log" becomes "app{string}.log".
		pattern = pattern.replaceAll("[._-]?\\d(?:[\\d:]|[._-]\\d)*", "{string}");
		// Adjacent variable fields are merged into one "{string}".
		pattern = pattern.replaceAll("(\\{string\\})+", "{string}");
		return pattern;
	}

	/**
	 * The first record pattern suggested for the file's first lines, or "{string}".
	 */
	protected String suggestPattern(String dir, String fileName) {
		String[] lines = readLines(dir, fileName);
		// An empty file, or any scan through media, reads no lines and falls back to "{string}".
		if (lines.length > 0) {
			try {
				// The first result that is a LogAdminResult with a non-empty pattern is used; a
				// failure while suggesting is logged and falls back to "{string}".
				List suggestions = PatternAdminHelper.getPatternSuggestions(lines);
				for (int i = 0; suggestions != null && i < suggestions.size(); i++) {
					Object o = suggestions.get(i);
					if (o instanceof LogAdminResult && ((LogAdminResult) o).getZalmerioPattern() != null
							&& ((LogAdminResult) o).getZalmerioPattern().length() > 0) {
						return ((LogAdminResult) o).getZalmerioPattern();
					}
				}
			} catch (Exception e) {
				log.error("Failed to suggest a pattern for " + fileName, e);
			}
		}
		return "{string}";
	}

	protected String[] readLines(String dir, String fileName) {
		List lines = new ArrayList();
		// Files on media are not read here, so their groups always get "{string}".
		if (media != null) {
			return new String[0];
		}
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(new File(dir, fileName)));
			String line;
			// Blank lines are skipped and not counted, so up to 20 lines with content are read, or
			// fewer from a shorter file.
			while (lines.size() < LINES_TO_READ && (line = reader.readLine()) != null) {
				if (line.trim().length() > 0) {
					lines.add(line);
				}
			}
		} catch (Exception e) {
			log.error("Failed to read " + fileName, e);
		} finally {
			// Close errors are ignored, so whatever lines were read are still returned.
			try {
				if (reader != null)
					reader.close();
			} catch (Exception e) {
			}
		}
		return (String[]) lines.toArray(new String[lines.size()]);
	}

	protected static String getName(String path) {
		String p = path;
		// Trailing separators are removed first, so "/var/log/" gives "log" and "C:\logs\" gives
		// "logs"; a lone "/" is returned as it is.
		while (p.length() > 1 && (p.endsWith("/") || p.endsWith("\\"))) {
			p = p.substring(0, p.length() - 1);
		}
		int index = Math.max(p.lastIndexOf('/'), p.lastIndexOf('\\'));
		return index != -1 && index < p.length() - 1 ? p.substring(index + 1) : p;
	}

	public int getLogsFound() {
		return logsFound;
	}

	public String getRootDirectory() {
		return rootDirectory;
	}

	public void setRootDirectory(String rootDirectory) {
		this.rootDirectory = rootDirectory;
	}

	public void setTopRootDirectory(String topRootDirectory) {
		this.topRootDirectory = topRootDirectory;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public void setLocationType(String locationType) {
		this.locationType = locationType;
	}

	public void setFilesToInclude(String filesToInclude) {
		this.filesToInclude = filesToInclude;
	}

	public void setFilesToExclude(String filesToExclude) {
		this.filesToExclude = filesToExclude;
	}

	public void setDirectoriesToInclude(String directoriesToInclude) {
		this.directoriesToInclude = directoriesToInclude;
	}

	public void setDirectoriesToExclude(String directoriesToExclude) {
		this.directoriesToExclude = directoriesToExclude;
	}

	public void setSubdirsScanLevel(int subdirsScanLevel) {
		this.subdirsScanLevel = subdirsScanLevel;
	}

	public void setScanMethod(int scanMethod) {
		this.scanMethod = scanMethod;
	}

	public void setNamePatternLogic(int namePatternLogic) {
		this.namePatternLogic = namePatternLogic;
	}

	public void setFileSuffixesToIgnore(String[] fileSuffixesToIgnore) {
		this.fileSuffixesToIgnore = fileSuffixesToIgnore;
	}

	public void setFilePatternsToKeep(Pattern[] filePatternsToKeep) {
		this.filePatternsToKeep = filePatternsToKeep;
	}

	public void setTimeRule(FilterCollection timeRule) {
		this.timeRule = timeRule;
	}

	public void setFileModificationFilterType(int fileModificationFilterType) {
		this.fileModificationFilterType = fileModificationFilterType;
	}

	public void setAvailableScannerLogs(HashMap availableScannerLogs) {
		this.availableScannerLogs = availableScannerLogs;
	}

	public void setLogEntryPoint(String logEntryPoint) {
		this.logEntryPoint = logEntryPoint;
	}

	public void setShowScanConMsg(boolean showScanConMsg) {
		this.showScanConMsg = showScanConMsg;
	}
}
