/*
 * Finds wizard.xml files under the site's wizard directory and turns each into a WizardInfo.
 * getAllWizards searches directories down to a fixed depth, loads each file through
 * getWizardFromFile and sorts the results by name. Lookup by id and the startup list both run that
 * full scan, so each call reads every file again. getWizardByPath instead resolves one directory
 * directly, trying the main wizard directory before the system one.
 */
package zalmerio.eye.admin.wizards.common;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.XMLUtil;

/**
 * Finds the wizards installed in the site: each wizard is a directory under WIZARD_DIR_PATH (the
 * product's own ones under SYSTEM_WIZARD_DIR_PATH) holding a wizard.xml whose Wizard element
 * describes it. The base directory given to the manager is handed to the wizards it loads (it
 * resolves the wizards' page paths).
 */
public class WizardManager {

	protected static final Logger log = Logger.getLogger(WizardManager.class);

	public static final String WIZARD_DIR_PATH = Configuration.ZALMERIO_SITE_ROOT + "wizards/";

	public static final String SYSTEM_WIZARD_DIR_PATH = WIZARD_DIR_PATH + "system/";

	public static final String WIZARD_FILE_NAME = "wizard.xml";

	protected String baseDirectory;

	/**
	 * Without a base directory, the WizardInfo objects it creates get null.
	 */
	public WizardManager() {
		this(null);
	}

	public WizardManager(String baseDirectory) {
		this.baseDirectory = baseDirectory;
	}

	/**
	 * The wizard described by a wizard.xml file, or null when the file cannot be read.
	 */
	public WizardInfo getWizardFromFile(File file) {
		if (file == null || !file.isFile()) {
			return null;
		}
		Document doc = XMLUtil.parseXML(file);
		// A file that does not parse into a document gives null.
		Element elem = doc != null ? doc.getDocumentElement() : null;
		if (elem == null) {
			return null;
		}
		// The root may itself be the Wizard element; otherwise a Wizard element is looked up under
		// it, so a file with another root element that contains one still loads.
		if (!elem.getTagName().equals(WizardInfo.WIZARD_ELE)) {
			elem = XMLUtil.getFirstElementByTagName(elem, WizardInfo.WIZARD_ELE);
			if (elem == null) {
				return null;
			}
		}
		// Each call builds a new WizardInfo, so two lookups of the same wizard give separate
		// objects.
		WizardInfo info = new WizardInfo(baseDirectory);
		info.setConfiguration(elem);
		return info;
	}

	/**
	 * The wizard in the directory path (relative to WIZARD_DIR_PATH, or to SYSTEM_WIZARD_DIR_PATH
	 * for the product's wizards), for example "system/scanner" or "scanner".
	 */
	public WizardInfo getWizardByPath(String path) throws Exception {
		if (path == null) {
			return null;
		}
		// For "scanner", WIZARD_DIR_PATH/scanner/wizard.xml is tried first, then
		// SYSTEM_WIZARD_DIR_PATH/scanner/wizard.xml; "system/scanner" is found on the first try
		// because the system directory lies under the main one.
		File file = new File(new File(WIZARD_DIR_PATH, path), WIZARD_FILE_NAME);
		if (!file.isFile()) {
			file = new File(new File(SYSTEM_WIZARD_DIR_PATH, path), WIZARD_FILE_NAME);
		}
		if (!file.isFile()) {
			// A missing file throws, but a file that exists and cannot be read still returns null
			// from getWizardFromFile.
			throw new Exception("No wizard found under " + path);
		}
		return getWizardFromFile(file);
	}

	public WizardInfo getWizardById(String id) throws Exception {
		if (id == null) {
			return null;
		}
		WizardInfo[] wizards = getAllWizards();
		// When two wizards share an id, the first one in name order wins.
		for (int i = 0; i < wizards.length; i++) {
			if (id.equals(wizards[i].getID())) {
				return wizards[i];
			}
		}
		return null;
	}

	/**
	 * Every wizard found under WIZARD_DIR_PATH, sorted by name.
	 */
	public WizardInfo[] getAllWizards() {
		List files = new ArrayList();
		// The scan starts at depth 0 at the wizard root; the system directory is one of its
		// subdirectories, so its wizards are included.
		findWizardFiles(new File(WIZARD_DIR_PATH), files, 0);
		List result = new ArrayList();
		for (int i = 0; i < files.size(); i++) {
			try {
				WizardInfo info = getWizardFromFile((File) files.get(i));
				if (info != null) {
					result.add(info);
				}
			} catch (Exception e) {
				// One wizard that fails to load is logged and skipped, and the others are still
				// returned.
				log.error("Failed to load wizard " + files.get(i), e);
			}
		}
		Collections.sort(result, new Comparator() {
			public int compare(Object o1, Object o2) {
				String n1 = ((WizardInfo) o1).getName();
				String n2 = ((WizardInfo) o2).getName();
				// Comparison ignores case, and a null name counts as an empty string, so it sorts
				// first.
				return (n1 == null ? "" : n1).compareToIgnoreCase(n2 == null ? "" : n2);
			}
		});
		return (WizardInfo[]) result.toArray(new WizardInfo[result.size()]);
	}

	protected void findWizardFiles(File dir, List files, int depth) {
		File[] children = dir.listFiles();
		// Directories at depths 0 to 2 are listed, so wizards/a/b/c/wizard.xml is found, but
		// wizards/a/b/c/d/wizard.xml is not, because the call for c runs at depth 3 and returns.
		if (children == null || depth > 2) {
			return;
		}
		for (int i = 0; i < children.length; i++) {
			if (children[i].isDirectory()) {
				File f = new File(children[i], WIZARD_FILE_NAME);
				// A directory that holds wizard.xml is not searched further, so wizards nested
				// inside another wizard's directory are not found.
				if (f.isFile()) {
					files.add(f);
				} else {
					findWizardFiles(children[i], files, depth + 1);
				}
			}
		}
	}

	/**
	 * The wizards that run at start-up (the automatic application detection): those marked
	 * "startup".
	 */
	public WizardInfo[] getStartupWizards(UserContext userContext) {
		WizardInfo[] wizards = getAllWizards();
		List result = new ArrayList();
		for (int i = 0; i < wizards.length; i++) {
			// Only wizards marked startup are kept, in the name order from getAllWizards.
			if (!wizards[i].isStartup()) {
				continue;
			}
			result.add(wizards[i]);
		}
		return (WizardInfo[]) result.toArray(new WizardInfo[result.size()]);
	}

	public String getBaseDirectory() {
		return baseDirectory;
	}
}
