/*
 * Holds each collection unit's configuration as a parsed XML element in a map keyed by unit id,
 * mirrors it to one file per unit in UNITS_DIR, and keeps the scheduler in step. loadAll replaces
 * the whole map from disk. store and removeCollectionUnit change one entry and its file. All three
 * end by calling schedule for the ids they touched and then fileWatcher.updateLastChanged. Reads
 * copy the element reference under the monitor and build CollectionUnit objects outside it. The
 * constructor loads every unit once, so units are scheduled as soon as the manager exists.
 */
package com.zalmerio.logcollection;

import com.zalmerio.logcollection.admin.CollectionUnitAdminRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.scheduler.ZalmeRioScheduleFactory;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.FileWatcher;
import zalmerio.eye.util.XMLUtil;

/**
 * Keeps the configuration of every collection unit, one XML file a unit under
 * LogCollectionManager.CONF_DIR + "units/", and schedules the units' collection jobs.
 * <p>
 * A run disposes the unit it ran and a collection flow hands out its tasks only once, so every
 * getter builds new CollectionUnit objects from the stored configuration: callers may run or
 * dispose what they get without touching the stored units.
 */
public class CollectionUnitsManager {

	protected static final Logger log = Logger.getLogger(CollectionUnitsManager.class);

	/**
	 * The path is resolved against the CONF_DIR of LogCollectionManager; getUnitFile and the file
	 * watcher both use this directory.
	 */
	public static final String UNITS_DIR = LogCollectionManager.CONF_DIR + "units/";

	/**
	 * Orders units by name ignoring case, with null names first and two null names equal; for
	 * example null, "alpha", "Beta" sort in that order.
	 */
	protected static final Comparator NAME_COMP = new Comparator() {
		public int compare(Object o1, Object o2) {
			String n1 = ((CollectionUnit) o1).getName();
			String n2 = ((CollectionUnit) o2).getName();
			if (n1 == null)
				return n2 == null ? 0 : -1;
			if (n2 == null)
				return 1;
			return n1.compareToIgnoreCase(n2);
		}
	};

	/** unit id -> CollectionUnit element */
	protected HashMap units = new HashMap();

	/**
	 * Watches UNITS_DIR; checkForChanged polls it to decide whether to reload.
	 */
	protected FileWatcher fileWatcher;

	/**
	 * The manager is taken only to pass it to loadAll; the first load schedules every unit found
	 * on disk.
	 */
	public CollectionUnitsManager(LogCollectionManager mgr) {
		fileWatcher = new FileWatcher(new File(UNITS_DIR));
		// Counting a change of the directory itself lets added or deleted unit files, not just
		// edited ones, count as a change.
		fileWatcher.setIncludeDirectoryModified(true);
		loadAll(mgr);
	}

	/**
	 * Reads every unit file again and reschedules the units. Units whose file is gone lose their
	 * schedule.
	 */
	public synchronized void loadAll(LogCollectionManager mgr) {
		// The new map is filled completely before it replaces units, so the old ids are still
		// there for the unscheduling pass below.
		HashMap loaded = new HashMap();
		File dir = new File(UNITS_DIR);
		File[] files = dir.listFiles();
		// listFiles returns null when the directory is missing or unreadable; the loop then runs
		// zero times and every previous unit is unscheduled.
		for (int i = 0; files != null && i < files.length; i++) {
			// Only regular files ending in .xml count; subdirectories and other files are ignored.
			if (!files[i].isFile() || !files[i].getName().endsWith(".xml")) {
				continue;
			}
			try {
				Document doc = XMLUtil.parseXML(files[i]);
				Element elem = doc != null ? doc.getDocumentElement() : null;
				// A file is keyed by the ID_ATT attribute of its root element, not by its file
				// name; a file without it is skipped, and when two files carry the same id the one
				// listed later wins.
				String id = elem != null ? XMLUtil.getAttribute(elem, CollectionUnit.ID_ATT, null) : null;
				if (id != null) {
					loaded.put(id, elem);
				}
			} catch (Exception e) {
				// One unreadable file is logged and skipped so the rest still load.
				log.error("Failed to load collection unit " + files[i], e);
			}
		}
		// Ids known before but missing now get a null operation, which schedule turns into an
		// empty list that clears their jobs; this pass must run before units is replaced.
		Iterator it = units.keySet().iterator();
		while (it.hasNext()) {
			String id = (String) it.next();
			if (!loaded.containsKey(id)) {
				schedule(id, null);
			}
		}
		units = loaded;
		it = units.entrySet().iterator();
		while (it.hasNext()) {
			java.util.Map.Entry entry = (java.util.Map.Entry) it.next();
			// Every loaded unit is rescheduled, even unchanged ones; a unit with no schedule
			// element gets null from createSchedOp and so has its jobs cleared.
			schedule((String) entry.getKey(), createSchedOp((Element) entry.getValue()));
		}
		// Records the state just read, so the watcher's baseline matches the files loaded.
		fileWatcher.updateLastChanged();
	}

	/**
	 * Reloads the units when another node changed their files.
	 */
	public void checkForChanged() {
		if (fileWatcher.isFileChanged(true)) {
			// There is no manager argument here, so the LogCollectionManager singleton is passed;
			// loadAll takes the monitor itself.
			loadAll(LogCollectionManager.getInstance());
		}
	}

	/**
	 * A new unit built from the stored configuration, or null for an unknown id.
	 */
	public CollectionUnit getCollectionUnit(String id) {
		Element elem;
		synchronized (this) {
			// Only the map lookup is synchronized, and a null id returns null without touching the
			// map.
			elem = id != null ? (Element) units.get(id) : null;
		}
		if (elem == null) {
			return null;
		}
		// Each call yields a separate object, so getting the same id twice gives two independent
		// units.
		CollectionUnit cu = new CollectionUnit();
		cu.setConfiguration(elem);
		return cu;
	}

	/**
	 * The stored CollectionHandler element with that id, or null.
	 */
	public synchronized Element getCollectionHandlerElement(String chId) {
		if (chId == null) {
			return null;
		}
		// Scans every unit and compares the id attribute of each unit's first CollectionHandler
		// child; the first match in HashMap order is returned, and it is the stored element
		// itself.
		Iterator it = units.values().iterator();
		while (it.hasNext()) {
			Element chElem = XMLUtil.getFirstElementByTagName((Element) it.next(), "CollectionHandler");
			if (chElem != null && chId.equals(XMLUtil.getAttribute(chElem, "id", null))) {
				return chElem;
			}
		}
		return null;
	}

	/**
	 * All units, sorted by name.
	 */
	public CollectionUnit[] getAllCollectionUnits() {
		List ids;
		synchronized (this) {
			// The ids are copied under the monitor and the units are built outside it; an id
			// removed in between makes getCollectionUnit return null, which is skipped below.
			ids = new ArrayList(units.keySet());
		}
		List list = new LinkedList();
		for (int i = 0; i < ids.size(); i++) {
			CollectionUnit cu = getCollectionUnit((String) ids.get(i));
			if (cu != null) {
				list.add(cu);
			}
		}
		Collections.sort(list, NAME_COMP);
		return (CollectionUnit[]) list.toArray(new CollectionUnit[list.size()]);
	}

	/**
	 * The units the user may see; all units when there is no user context.
	 */
	public CollectionUnit[] getAllCollectionUnits(UserContext userContext) {
		CollectionUnit[] all = getAllCollectionUnits();
		if (userContext == null) {
			return all;
		}
		List list = new LinkedList();
		for (int i = 0; i < all.length; i++) {
			// Visibility is decided per unit by the user context; the result keeps the name order
			// of getAllCollectionUnits.
			if (userContext.isCollectionUnitVisible(all[i])) {
				list.add(all[i]);
			}
		}
		return (CollectionUnit[]) list.toArray(new CollectionUnit[list.size()]);
	}

	/**
	 * Lets the unit's parts see the request (action 1 = update), then stores and schedules the
	 * unit and links it to its parent.
	 */
	public void saveCollectionUnit(CollectionUnit cu, CollectionUnitAdminRequest request) {
		// The id is both the map key and the file name, so a unit without one is ignored without
		// any message.
		if (cu == null || cu.getId() == null) {
			return;
		}
		// update runs before store, so whatever the request changes in the unit is part of what
		// gets written.
		cu.update(request);
		store(cu);
		String parentId = cu.getParentId();
		// An empty parent id counts as no parent.
		if (parentId != null && parentId.length() > 0) {
			CollectionUnit parent = getCollectionUnit(parentId);
			// The parent is rebuilt from its stored configuration and is changed and stored only
			// when its child list is missing or lacks this id, so saving a unit twice links it
			// once.
			if (parent != null && (parent.getChildrenIds() == null || !parent.getChildrenIds().contains(cu.getId()))) {
				parent.addChildId(cu.getId());
				store(parent);
			}
		}
	}

	public void removeCollectionUnit(String id) {
		// Builds a default request with action 2 for callers that have none.
		removeCollectionUnit(id, new CollectionUnitAdminRequest(2));
	}

	/**
	 * Lets the unit's parts see the request (action 2 = delete), then drops its file and
	 * schedule.
	 */
	public void removeCollectionUnit(String id, CollectionUnitAdminRequest request) {
		// The unit is built first so its parts see the request; an unknown id does nothing, not
		// even a file deletion.
		CollectionUnit cu = getCollectionUnit(id);
		if (cu == null) {
			return;
		}
		cu.update(request);
		synchronized (this) {
			units.remove(id);
		}
		File file = getUnitFile(id);
		if (file.exists()) {
			try {
				FileUtil.deleteFile(file);
			} catch (Exception e) {
				// A failed delete is only logged; the unit is still dropped from the map and
				// unscheduled, but a later loadAll reads a leftover file back in.
				log.error("Failed to delete collection unit file " + file, e);
			}
		}
		// A null operation clears the unit's jobs.
		schedule(id, null);
		fileWatcher.updateLastChanged();
	}

	/**
	 * Only the parent's child list changes and is stored; the child's own configuration is left as
	 * it is.
	 */
	public void removeCollectionUnitFromParent(CollectionUnit cu, CollectionUnit parent) {
		if (cu == null || parent == null) {
			return;
		}
		parent.removeChildId(cu.getId());
		store(parent);
	}

	/**
	 * The file is written first, then the map entry is replaced and the unit rescheduled; the
	 * element kept in the map is the one just serialized, so getters see exactly what was written.
	 */
	protected void store(CollectionUnit cu) {
		Document doc = XMLUtil.buildXml();
		Element elem = cu.getConfiguration(doc);
		doc.appendChild(elem);
		File file = getUnitFile(cu.getId());
		// mkdirs creates UNITS_DIR on the first store.
		file.getParentFile().mkdirs();
		XMLUtil.saveXml(doc, file);
		synchronized (this) {
			units.put(cu.getId(), elem);
		}
		// Here the schedule comes from the unit object through getSchedOp, while loadAll derives
		// it from the XML through createSchedOp.
		schedule(cu.getId(), cu.getSchedOp());
		fileWatcher.updateLastChanged();
	}

	protected File getUnitFile(String id) {
		// For example, id "u1" maps to UNITS_DIR + "u1.xml".
		return new File(UNITS_DIR, id + ".xml");
	}

	protected XpoScheduledOperation createSchedOp(Element unitElem) {
		// Only the first SCHEDULE_TAG element of the unit counts; without one the unit has no
		// schedule.
		Element jobElem = XMLUtil.getFirstElementByTagName(unitElem, XpoScheduledOperation.SCHEDULE_TAG);
		if (jobElem == null) {
			return null;
		}
		XpoScheduledOperation op = new XpoScheduledOperation();
		op.setConfiguration(jobElem);
		op.setExternal(true);
		return op;
	}

	/**
	 * Registers the unit's schedule with the scheduler under the unit id; null removes it.
	 */
	protected void schedule(String id, XpoScheduledOperation op) {
		try {
			List list = new LinkedList();
			// An operation without details is handled like none: the list stays empty and the id's
			// jobs are cleared.
			if (op != null && op.getDetails() != null) {
				list.add(op);
			}
			ZalmeRioScheduleFactory.getSchdulingManager().setScheduledOps(id, list);
		} catch (Throwable t) {
			log.error("Failed to schedule collection unit " + id, t);
		}
	}
}
