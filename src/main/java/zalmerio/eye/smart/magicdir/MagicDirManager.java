/*
 * Keeps one shared registry of MagicDir objects keyed by id, filled once from MagicDirectories.xml
 * under the configuration directory when the class is initialized. setConfiguration reads each
 * MagicDir element into the map, and getConfiguration with save writes the whole map back, wrapped
 * in the root element from XMLUtil. addMagicDir registers a directory, merging fields from an
 * entry that already has the same id, and for recursive directories it links sub-directories to it
 * as members by id. removeMagicDir drops an entry, takes its id out of its parent's member list,
 * and saves.
 */
package zalmerio.eye.smart.magicdir;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.Configuration;
import zalmerio.eye.Module;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.ZalmerioNode;
import zalmerio.eye.util.XMLUtil;

public class MagicDirManager extends ZalmerioNode {

	private static final long serialVersionUID = 4094911314732307634L;

	public static final String MAGIC_DIR_CONF_DIR = Configuration.ZALMERIO_ROOT_PATH
			+ "conf/magicdirectories/";

	public static final String MAGIC_DIRECTORIES_TAG = "MagicDirectories";

	public static final String MAGIC_DIR_TAG = "MagicDir";

	public static final String MAGIC_CONF_FILE_NAME = "MagicDirectories.xml";

	static Logger log = Logger.getLogger(MagicDirManager.class);

	private static MagicDirManager current = new MagicDirManager();

	private HashMap mdMap;

	/**
	 * Read failures are logged inside loadManagerFromFile, so the instance is still created,
	 * possibly with an empty map.
	 */
	private MagicDirManager() {
		mdMap = new HashMap();
		try {
			loadManagerFromFile();
		} catch (IOException e) {
			System.err.println(e);
		}
	}

	/**
	 * Expects the document's first child to be an element that contains a MagicDirectories
	 * element, and only the first such element is applied.
	 */
	private void loadManagerFromFile() throws IOException {
		MagicDirManager manager = null;
		FileInputStream fi = null;
		DocumentBuilder builder;
		File file = new File(MAGIC_DIR_CONF_DIR + "MagicDirectories.xml");
		try {
			fi = new FileInputStream(file);
			builder = XMLUtil.createDocumentBuilder();
			Document doc = builder.parse(fi);
			if (doc != null) {
				Element e = (Element) doc.getFirstChild();
				NodeList list = e.getElementsByTagName(MAGIC_DIRECTORIES_TAG);
				setConfiguration((Element) list.item(0));
			}

		} catch (Exception e) {
			System.err.println(e);
			log.error(e);
		} finally {
			try {
				fi.close();
			} catch (Exception e) {
				log.error(e);

			}

		}

	}

	synchronized public static MagicDirManager getInstance() {
		return current;
	}

	/**
	 * Entries are added without clearing the map, so an entry with the same id replaces the
	 * earlier one and all other entries stay.
	 */
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);

		LinkedList memList = new LinkedList();
		NodeList list = elem.getElementsByTagName(MAGIC_DIR_TAG);
		int number = list.getLength();
		MagicDir md = null;
		for (int i = 0; i < number; i++) {
			md = new MagicDir();
			md.setConfiguration((Element) list.item(i));
			memList.add(md);
			mdMap.put(md.getId(), md);
		}

	}

	/**
	 * Child elements follow the HashMap's iteration order, not the name order that getMagicDirList
	 * gives.
	 */
	public Element getConfiguration(Document doc) {
		LinkedList members = new LinkedList(mdMap.values());
		Element elem = doc.createElement(MAGIC_DIRECTORIES_TAG);
		updateBasicMemberConfiguration(doc, elem);
		MagicDir md = null;
		for (int i = 0; i < members.size(); i++) {
			md = (MagicDir) members.get(i);
			if (md != null) {
				elem.appendChild(md.getConfiguration(doc));
			}
		}
		return elem;
	}

	/**
	 * Returns the id under which md was stored, which is generated when md has none.
	 */
	public String addMagicDir(MagicDir md, boolean save) throws Exception {
		String mdId = md.getId();

		// For example, the name " Photos " read at 12345 ms gives the id "Photos12345".
		if (mdId == null || mdId.equals("")) {
			mdId = md.getName().trim() + String.valueOf(System.currentTimeMillis());
			md.setId(mdId);

		} else {
			MagicDir mdFound = getMagicDir(mdId);
			// When the id is already stored, the new object keeps the old module id and parent id
			// if those are set, and keeps the old members only if the recursion flag is unchanged.
			if (mdFound != null) {

				if (mdFound.getModuleId() != null && !mdFound.getModuleId().equals(""))
					md.setModuleId(mdFound.getModuleId());
				if (mdFound.isRecurseDirs() == md.isRecurseDirs())
					md.setMembers(mdFound.getMembers());
				if (mdFound.getParentMagicDirId() != null && !mdFound.getParentMagicDirId().equals(""))
					md.setParentMagicDirId(mdFound.getParentMagicDirId());

			}
		}
		// The entry is stored before its sub-directories are handled, so they can be found under
		// mdId while the loop runs.
		mdMap.put(mdId, md);
		if ((md.isRecurseDirs())) {
			// The members are rebuilt from the current sub-directories, which replaces any members
			// carried over from the old entry.
			md.removeAllMembers();
			MagicDir[] mdirs = md.getSubMagicDirs();
			if (mdirs != null) {
				for (int i = 0; i < mdirs.length; i++) {
					String d = mdirs[i].getDirectory();
					boolean add = true;
					// an existing magic dir for the same directory becomes a member instead of a new one
					Iterator it = getMagicDirList().iterator();
					while (it.hasNext()) {
						MagicDir magicd = (MagicDir) it.next();
						if (magicd.getDirectory().equals(d)) {
							// A reused entry takes on the parent's recursion flag, its id and a
							// clone of its filter, so a later change to the parent's filter does
							// not reach it.
							magicd.setRecurseDirs(md.isRecurseDirs());
							magicd.setParentMagicDirId(mdId);
							magicd.setFilter((MagicDirFilter) md.getFilter()
									.clone());
							if (md.getModuleId() != null
									&& !md.getModuleId().equals(""))
								magicd.setParentModuleId(md.getModuleId());
							add = false;
							md.addMember(magicd.getId());
							break;
						}

					}
					if (add) {
						// Nested calls pass false so that the file is written only once, by the
						// top-level call.
						String memId = addMagicDir(mdirs[i], false);
						md.addMember(memId);
					}

				}
			}
		}

		if (save) {
			save();
		}
		return mdId;
	}

	/**
	 * Rewrites the whole file from the in-memory map, wrapped in the zalmerio root element.
	 */
	public void save() throws Exception {
		String file = MAGIC_DIR_CONF_DIR + MAGIC_CONF_FILE_NAME;
		Document doc = XMLUtil.buildXml();
		Element elem = XMLUtil.createZalmerioElement(doc);
		Element elemx = getConfiguration(doc);
		elem.appendChild(elemx);
		doc.appendChild(elem);
		XMLUtil.saveXml(doc, new File(file));
	}

	/**
	 * The id leaves the map before the parent is looked up, and errors while updating the parent
	 * are printed, not thrown, so the file is saved in every case.
	 */
	public void removeMagicDir(String mdId) throws Exception {
		MagicDir md = getMagicDir(mdId);
		mdMap.remove(mdId);

		try {
			if (md.getParentMagicDirId() != null
					&& !md.getParentMagicDirId().equals("")) {
				MagicDir p = getMagicDir(md.getParentMagicDirId());

				if (p != null && !p.getMembers().isEmpty()
						&& p.getMembers().contains(mdId)) {
					p.removeMember(mdId);
					System.err.println("remove magic dir id from parent failed");
				}
			}
		} catch (Exception e) {
			System.err.println("error occured while removing id from parent");
		}

		save();
	}

	/**
	 * Each member gets the parent's module id when it has no parent module id yet or the parent's
	 * module cannot be found.
	 */
	public void setSubMagicDirsParentModule(MagicDir parent) {
		SiteManagment mgmt = SiteManagment.getInstance();

		List list = parent.getMembers();
		Iterator it = list.iterator();
		while (it.hasNext()) {
			String memId = (String) it.next();
			MagicDir md = getMagicDir(memId);
			Module parentMod = null;
			try {
				// A lookup that throws is treated the same as a module that does not exist.
				parentMod = mgmt.getModuleFromId(parent.getModuleId());
			} catch (Exception e) {
				System.err.println("Parent module not available");
			}
			if (md.getParentModuleId() == null
					|| md.getParentModuleId().equals("") || parentMod == null) {
				md.setParentModuleId(parent.getModuleId());

			}
		}

	}

	/**
	 * A module is created and the file saved only when md has no module id or its id does not
	 * resolve to a module.
	 */
	public void createMagicDirModule(MagicDir md) throws Exception {
		SiteManagment mgmt = SiteManagment.getInstance();

		String modId = md.getModuleId();
		boolean modExists = false;

		Module mod = null;
		if (modId != null && modId.length() > 0) {
			mod = mgmt.getModuleFromId(modId);

		}
		mgmt.getAllModules();

		if (modId == null || modId.equals("") || (mod == null)) {
			md.createModule();
			save();
		}

	}

	public MagicDir getMagicDir(String mdid) {
		return (MagicDir) mdMap.get(mdid);

	}

	public String getTagName() {
		return MAGIC_DIRECTORIES_TAG;
	}

	/**
	 * Returns a new list sorted with MagicDir.NameComp, so changing the list does not change the
	 * map.
	 */
	public List getMagicDirList() {
		LinkedList members = new LinkedList(mdMap.values());
		Collections.sort(members, new MagicDir.NameComp());
		return members;
	}
}
