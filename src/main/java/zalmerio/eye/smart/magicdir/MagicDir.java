/*
 * Maps a file-system directory onto a module. run groups the directory's files by detected name
 * patterns and adds one log browsing manager per pattern to the module whose id is in moduleId. It
 * skips patterns that the filter's name expressions reject or that the module already holds.
 * moduleId must be set, through createModule or setModuleId, before run, because run looks the
 * module up by that id. Configuration round-trips through one XML element that holds the
 * directory, recursion flag, owner and ids, a SubMagicDir child per member id, and a nested filter
 * element. getSubMagicDirs derives unsaved child instances, one per subdirectory.
 */
package zalmerio.eye.smart.magicdir;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.Module;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteAdministrator;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.ZalmerioNode;
import zalmerio.eye.admin.helpers.LogAdminHelper;
import zalmerio.eye.admin.parsers.DefaultZalmerioParser;
import zalmerio.eye.data.log.files.MultiFilesDataSource;
import zalmerio.eye.smart.LogInserter;
import zalmerio.eye.util.XMLUtil;

/**
 * A magic dir is a directory whose files are grouped by detected name patterns.
 * Each name pattern that passes the filter is turned into a log browsing entity
 * of the magic dir's module.
 */

public class MagicDir extends ZalmerioNode {
	private static final long serialVersionUID = 2105049631099241030L;

	public static final String MAGIC_DIR_TAG = "MagicDir";

	public static final String SUB_MAGIC_DIRS_TAG = "SubMagicDir";

	private static final String MAGIC_DIR_FILTER_TAG = "MagicDirFilter";

	/* attributes keys */
	public static final String DIRECTORY_ATT = "directory";

	public static final String FILTER_ATT = "filter";

	public static final String RECURSE_DIR_ATT = "recurse";

	public static final String OWNER_ATT = "owner";

	public static final String PARENT_MAGIC_DIR_ID_ATT = "parentMagicDirID";

	public static final String PARENT_MODULE_ID_ATT = "parentModuleID";

	public static final String MODULE_ID_ATT = "moduleID";

	public static final String LOG_TYPE = "Log";

	/* attributes values */
	private String directory = "";

	private boolean recurseDirs = false;

	private String owner = "";

	private String parentModuleId = "";

	private String moduleId = "";

	private String parentMagicDirId = "";

	/**
	 * Ids of sub magic dirs; each is written as the id attribute of a SubMagicDir child element.
	 */
	private ArrayList members = new ArrayList();

	private MagicDirFilter filter = new MagicDirFilter();

	/**
	 * Separator used only by run to join the directory and the file name.
	 */
	private static String sep = "/";

	public String getTagName() {
		return MAGIC_DIR_TAG;
	}

	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(MAGIC_DIR_TAG);
		updateBasicMemberConfiguration(doc, elem);
		elem.setAttribute(DIRECTORY_ATT, getDirectory());
		elem.setAttribute(RECURSE_DIR_ATT, String.valueOf(isRecurseDirs()));
		elem.setAttribute(OWNER_ATT, getOwner());
		elem.setAttribute(PARENT_MODULE_ID_ATT, parentModuleId);
		elem.setAttribute(MODULE_ID_ATT, moduleId);
		elem.setAttribute(PARENT_MAGIC_DIR_ID_ATT, parentMagicDirId);

		if (members != null) {
			for (int i = 0; i < members.size(); i++) {
				Element member = doc.createElement(SUB_MAGIC_DIRS_TAG);
				member.setAttribute("id", (String) members.get(i));
				elem.appendChild(member);
			}
		}

		Element filterElement = filter.getConfiguration(doc);
		elem.appendChild(filterElement);

		return elem;
	}

	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		setDirectory(elem.getAttribute(DIRECTORY_ATT));
		// Only the exact string "true" sets recursion. A missing attribute gives an empty string
		// from DOM getAttribute and therefore false.
		setRecurseDirs(elem.getAttribute(RECURSE_DIR_ATT).equals("true"));
		setOwner(elem.getAttribute(OWNER_ATT));
		setParentModuleId(elem.getAttribute(PARENT_MODULE_ID_ATT));
		setModuleId(elem.getAttribute(MODULE_ID_ATT));
		setParentMagicDirId(elem.getAttribute(PARENT_MAGIC_DIR_ID_ATT));

		List list = XMLUtil.getChildsElementsByTagName(elem, SUB_MAGIC_DIRS_TAG);
		for (int i = 0; i < list.size(); i++) {
			Element e = (Element) list.get(i);
			// Ids are appended to the current list, so entries already present are kept.
			members.add(e.getAttribute("id"));
		}

		// getElementsByTagName searches all descendants, and the first MagicDirFilter element
		// found configures the filter.
		NodeList nList = elem.getElementsByTagName(MAGIC_DIR_FILTER_TAG);
		if (nList != null) {
			Element filterElement = (Element) nList.item(0);
			filter.setConfiguration(filterElement);
		}
	}

	/**
	 * Builds a module from this node's name, owner and description and attaches it under the
	 * module found by parentModuleId. It stores the id returned by addModule in moduleId; on any
	 * exception it prints to stderr and moduleId keeps its old value.
	 */
	protected void createModule() {
		SiteManagment mgmt = SiteManagment.getInstance();
		SiteAdministrator admin = SiteManagment.getAdminInstance();
		Module mod = new Module();
		mod.setName(getName());
		mod.setOwner(getOwner());
		mod.setDescription(getDescription());

		try {
			Module parent = mgmt.getModuleFromId(parentModuleId);
			moduleId = admin.addModule(mod, parent);
		} catch (Exception e) {
			System.err.println("Could not create Module");
			System.err.println(e);
		}
	}

	public void run() throws Exception {
		Map map = getNamePatterns();
		Iterator it = map.entrySet().iterator();
		run(it);
	}

	/**
	 * Each entry's key is treated as a log file name pattern and its value as a file name that the
	 * pattern covers.
	 */
	public void run(Iterator it) throws Exception {
		SiteManagment mgmt = SiteManagment.getInstance();
		SiteAdministrator admin = SiteManagment.getAdminInstance();
		Module mod = mgmt.getModuleFromId(moduleId);

		// get time zone
		boolean isUsingDefaultTimeZone = true;
		TimeZone defaultZone = TimeZone.getDefault();

		// The flag is a local set to true and never changed, so the JVM default zone id is always
		// used.
		String timeZoneId = (isUsingDefaultTimeZone) ? defaultZone.getID()
				: "";

		LogBrowsingManager lbm = null;
		// One inserter serves every entry; each field that createLogBrowsing reads is reset on
		// each pass, so no value leaks between entries.
		LogInserter li = new LogInserter();
		// Create LogBrowsingManager
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			String logFilePattern = (String) entry.getKey();
			String logFileName = (String) entry.getValue();

			// Filter LogFilePattern
			HashSet set = filter.getNamePatternFilesList(directory);
			// && binds tighter than ||. An entry is skipped when the type is "EXCLUDE" and the
			// file is in the set, or the type is "INCLUDE" and the file is not in the set, or the
			// pattern already exists in the module. Any other type value filters nothing by name.
			if (filter.getNameExpType().equals("EXCLUDE") && set.contains(logFileName)
					|| filter.getNameExpType().equals("INCLUDE") && !set.contains(logFileName)
					|| checkLogFilePatternExists(mod, mgmt, logFilePattern)) {
				continue;
			}

			String logName = getLogName(logFileName);

			li.setLogDir(directory);
			li.setLogNamePat(logFilePattern);
			li.setLogName(logName);
			li.setLogDesc(logName);
			li.setLogTimeZone(timeZoneId);
			// The file path is always joined with "/", whatever separator the directory uses.
			li.setFullPath(directory + sep + logFileName);

			lbm = li.createLogBrowsing();

			String[] lines = LogAdminHelper.readLines(lbm, 20);
			boolean existLines = false;
			for (int i = 0; i < lines.length; i++) {
				if (lines[i] != null && lines[i].length() > 0) {
					existLines = true;
				}
			}

			admin.addLogBrowser(lbm, mod);
		}

	}

	/**
	 * Cuts the last extension only when the dot is not the first character, so ".log" stays
	 * ".log". If the name has an ASCII letter, digits, brackets, braces, parentheses and hyphens
	 * are removed, then leading and trailing punctuation runs are stripped. Example: "app_01.log"
	 * becomes "app_01", then "app_", then "app". A name without letters, such as "123.log", only
	 * loses its extension and gives "123".
	 */
	private String getLogName(String logFileName) {
		String logName = logFileName;
		// cut extension if exists
		int lastDot = logName.lastIndexOf('.');
		if (lastDot > 0) {
			logName = logName.substring(0, lastDot);
		}

		// letters, and digits plus some frequently needed punctuation
		Pattern pWordChars = Pattern.compile("[a-zA-Z]");
		Matcher mWordChars = pWordChars.matcher(logName);
		Pattern pOtherChars = Pattern.compile("[\\d\\[\\]\\{\\}\\(\\)-]");
		Matcher mOtherChars = pOtherChars.matcher(logName);

		if (mWordChars.find()) {
			// remove any other characters that are not wordChars
			logName = mOtherChars.replaceAll("");

			// remove leading punctuation !
			Pattern pstart = Pattern.compile("^[_\\.\\p{Punct}]+");
			Matcher mstart = pstart.matcher(logName);
			logName = mstart.replaceAll("");

			// remove trailing punctuation
			Pattern pend = Pattern.compile("[_\\.\\p{Punct}]+$");
			Matcher mend = pend.matcher(logName);
			logName = mend.replaceAll("");
		}
		return logName;
	}

	/**
	 * Checks every member of type "Log" in the module, fetches its manager and compares each of
	 * its file patterns to the given one by exact string equality.
	 */
	boolean checkLogFilePatternExists(Module mod, SiteManagment mgmt, String logFilePattern)
			throws Exception {
		List list = mod.getModuleMembers();
		for (int j = 0; j < list.size(); j++) {
			ModuleMember modMem = (ModuleMember) list.get(j);
			if (modMem.getType().equals(LOG_TYPE)) {
				LogBrowsingManager logbm = mgmt
						.getLogBrowserManager(modMem.getId());
				List lfpList = LogAdminHelper.getLogFilesPattern(logbm);
				for (Iterator lfpIt = lfpList.iterator(); lfpIt.hasNext();) {
					String lfpName = (String) lfpIt.next();
					if (lfpName.equals(logFilePattern)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * File.list returns null when the directory does not exist or is not a directory; otherwise it
	 * returns the names that the filter's filename filter accepts.
	 */
	public String[] getFiles() {
		File file = new File(getDirectory());
		return file.list(filter.getFileNameFilter());
	}

	public Map getNamePatterns() {
		NamePatternInput input = new NamePatternInput(getFiles());
		NamePatternDetector detect = new NamePatternDetector();
		NamePatternOutput output = detect.process(input);
		return output.getResult();
	}

	public void printNamePatterns() {
		System.out.println("Name Patterns: ");
		Iterator it = getNamePatterns().keySet().iterator();
		while (it.hasNext()) {
			System.out.println(it.next());
		}
	}

	/**
	 * Returns the names of entries that are themselves directories, or null when the directory
	 * cannot be listed.
	 */
	public String[] getSubDirectories() {
		File file = new File(getDirectory());
		String[] files = file.list(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return new File(dir.getPath() + "/" + name).isDirectory();
			}
		});
		return files;
	}

	/**
	 * For directory "/logs", name "web" and a subdirectory "a", the child gets directory "/logs/a"
	 * and name "web_a". The child has an empty id and an empty parent module id, and this node's
	 * id as its parent magic dir id. A backslash is used as separator when the directory already
	 * contains one. The result is null when the subdirectories cannot be listed.
	 */
	public MagicDir[] getSubMagicDirs() {
		String[] files = getSubDirectories();
		if (files != null) {
			MagicDir[] subMagicDirs = new MagicDir[files.length];
			for (int i = 0; i < files.length; i++) {
				MagicDir magicDir = new MagicDir();
				magicDir.setId("");
				String sep = directory.indexOf("\\") != -1 ? "\\" : "/";
				magicDir.setDirectory(directory + sep + files[i]);
				magicDir.setName(name + "_" + files[i]);
				magicDir.setOwner(owner);
				magicDir.setDescription(description + "_" + files[i]);
				magicDir.setParentModuleId("");
				magicDir.setParentMagicDirId(id);
				// The child gets its own copy of the filter, so changing the child's filter
				// settings leaves this node's filter as it is.
				magicDir.setFilter((MagicDirFilter) filter.clone());
				magicDir.setRecurseDirs(recurseDirs);
				subMagicDirs[i] = magicDir;
			}
			return subMagicDirs;
		}
		return null;
	}

	protected void addMember(String memId) {
		members.add(memId);
	}

	protected void removeMember(String memId) {
		members.remove(memId);
	}

	protected void removeAllMembers() {
		members.clear();
	}

	protected List getNamePatternFilesList() throws Exception {
		ArrayList list = new ArrayList();

		MultiFilesDataSource mds = new MultiFilesDataSource();
		List zalmerioList = new ArrayList();
		zalmerioList.add("localhost_log.{string}.txt");
		DefaultZalmerioParser parser = new DefaultZalmerioParser("localhost_log.{string}.txt");
		parser.parse();
		List patternList = new ArrayList();
		patternList.add(parser.getHead().getPatternToEnd());
		mds.getFileList();

		return list;
	}

	/**
	 * Orders magic dirs by name, using String.compareTo.
	 */
	public static class NameComp implements Comparator {
		public int compare(Object o1, Object o2) {
			return ((MagicDir) o1).getName().compareTo(((MagicDir) o2).getName());
		}
	}

	public String getDirectory() {
		return directory;
	}

	public void setDirectory(String directory) {
		this.directory = directory;
	}

	public MagicDirFilter getFilter() {
		return filter;
	}

	public void setFilter(MagicDirFilter filter) {
		this.filter = filter;
	}

	public boolean isRecurseDirs() {
		return recurseDirs;
	}

	/**
	 * Returns "true" or an empty string, never "false".
	 */
	public String isRecurseDirStr() {
		String result = "";
		if (isRecurseDirs()) {
			result = "true";
		}
		return result;
	}

	public void setRecurseDirs(boolean recurseDirs) {
		this.recurseDirs = recurseDirs;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public String getParentModuleId() {
		return parentModuleId;
	}

	public void setParentModuleId(String parentModuleId) {
		this.parentModuleId = parentModuleId;
	}

	public String getModuleId() {
		return moduleId;
	}

	public void setModuleId(String moduleId) {
		this.moduleId = moduleId;
	}

	public ArrayList getMembers() {
		return members;
	}

	public void setMembers(ArrayList list) {
		members = list;
	}

	public String getParentMagicDirId() {
		return parentMagicDirId;
	}

	public void setParentMagicDirId(String parentMagicDirId) {
		this.parentMagicDirId = parentMagicDirId;
	}
}
