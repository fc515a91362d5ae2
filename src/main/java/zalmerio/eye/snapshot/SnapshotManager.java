/*
 * Singleton that keeps the snapshots stored under SNAPSHOTS_PATH. Each snapshot is a directory
 * with conf/snapshot.xml. Construction scans that directory into an id map and a list. The
 * snapshotsMap monitor guards both during bulk changes, and add, update and remove keep disk, map
 * and list in step. Readers receive clones rather than the stored objects. A separate pair of
 * maps, guarded by the IdToUser monitor, records which user activated a snapshot and when. Locks
 * lapse after ACTIVE_TIME_LIMIT seconds.
 */
package zalmerio.eye.snapshot;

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

import zalmerio.config.Configuration;
import zalmerio.eye.security.WebSecurityManager;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.XMLUtil;

public class SnapshotManager {
	/**
	 * Created lazily by getInstance under the class lock.
	 */
	private static SnapshotManager curent;

	/**
	 * Lock lifetime in seconds, read once at construction; the default is 600, ten minutes.
	 */
	final int ACTIVE_TIME_LIMIT = Configuration.getInstance()
			.getPropertiesManager().getPropertyAsInt(
					"snapshot.defaultLockTimeInSec", 10 * 60);

	/**
	 * Each snapshot directory below this is named by the snapshot id.
	 */
	public final String SNAPSHOTS_PATH = Configuration.ZALMERIO_ROOT_PATH
			+ "platform/snapshots";

	public static SnapshotCreatedABCComparator abcComp = new SnapshotCreatedABCComparator();
	public static SnapshotCreatedTimeComparator timeComp = new SnapshotCreatedTimeComparator();

	protected static Logger log = Logger.getLogger(SnapshotManager.class);
	/**
	 * Maps id to stored snapshot and also serves as the lock for both collections; snapshots holds
	 * the same objects in load or add order.
	 */
	protected HashMap snapshotsMap = new HashMap();
	protected LinkedList snapshots = new LinkedList();
	/**
	 * Maps id to activation start millis and id to the holder; both are changed only under the
	 * IdToUser monitor.
	 */
	protected HashMap IdToActivateStartTime = new HashMap();
	protected HashMap IdToUser = new HashMap();

	private SnapshotManager() {

		init();
	}

	/**
	 * Singleton
	 */
	public static synchronized SnapshotManager getInstance() {
		if (curent == null) {
			curent = new SnapshotManager();
		}
		return curent;
	}

	/**
	 * Returns a clone so callers cannot alter the stored snapshot. If cloning fails, a placeholder
	 * with id and name "N/A" is returned instead of null.
	 */
	public Snapshot getSnapshot(String snapId) {

		if (snapshotsMap == null || snapshotsMap.isEmpty()
				|| snapshotsMap.containsKey(snapId) == false)
			return null;

		Snapshot result = (Snapshot) snapshotsMap.get(snapId);

		if (result != null) {
			try {
				// clone snapshot
				result = (Snapshot) result.clone();
			} catch (Exception e) {
				log.error("Failed to clone snapshot ", e);
				result = new Snapshot();
				result.setId("N/A");
				result.setName("N/A");
				result.setType("Snapshot");
			}
		}

		return result;
	}

	public HashMap getSnapshotsMap() {
		return snapshotsMap;
	}

	public void setSnapshotsMap(HashMap snapshotsMap) {
		this.snapshotsMap = snapshotsMap;
	}

	/**
	 * Defaults to newest-first ordering.
	 */
	public Snapshot[] getSnapshots(UserContext userContext) {
		return getSnapshots(userContext, false);
	}

	public Snapshot[] getSnapshots(UserContext userContext, boolean sortByABC) {

		if (snapshots == null || snapshots.isEmpty())
			return new Snapshot[0];

		// The "viewSnapshots" check runs only for a non-null context; a null context skips it.
		if (userContext != null
				&& WebSecurityManager.getInstance().isHavePermission(
						userContext, "viewSnapshots") == false) {
			return new Snapshot[0];
		}

		Snapshot[] result = null;
		synchronized (snapshotsMap) {

			// Remove all not permitted snapshots
			// sort logs list
			LinkedList list = getOnlyPermittedSnapshots(userContext);

			if (sortByABC)
				Collections.sort(list, abcComp);
			else
				Collections.sort(list, timeComp);

			if (list == null) {
				return new Snapshot[0];
			}

			// Example: with 620 permitted snapshots and the default cap of 500, only the first 500
			// in the chosen order are returned.
			int MAX_SNAPSHOTS_IN_TREE = Configuration.getInstance()
					.getPropertiesManager().getPropertyAsInt(
							"snapshot.maxSnapshotsInTree", 500);

			if (list.size() > MAX_SNAPSHOTS_IN_TREE) {

				List permitted = list.subList(0, MAX_SNAPSHOTS_IN_TREE);

				result = (Snapshot[]) permitted.toArray(new Snapshot[permitted
						.size()]);
			} else {
				result = (Snapshot[]) list
						.toArray(new Snapshot[list.size()]);
			}
		}

		if (result != null)
			return result;

		return new Snapshot[0];
	}

	/**
	 * Builds the new map and list locally, then swaps them in within one synchronized block. A
	 * missing directory is created, and if creation fails or the directory is empty, the
	 * collections stay empty.
	 */
	protected void init() {

		File f = new File(SNAPSHOTS_PATH).getAbsoluteFile();

		if (f.exists() == false) {
			if (f.mkdirs() == false)
				return;
		}

		File[] files = f.listFiles();

		if (files == null || files.length <= 0)
			return;

		HashMap map = new HashMap();

		ArrayList list = new ArrayList();

		for (int i = 0; i < files.length; i++) {
			File file = files[i];

			Snapshot snap = initSnapshot(file);

			if (snap != null) {
				// Snapshots sharing an id keep the last one in the map but all of them in the
				// list.
				map.put(snap.getId(), snap);
				list.add(snap);
			}
		}

		synchronized (snapshotsMap) {
			snapshotsMap.clear();
			snapshots.clear();
			snapshotsMap.putAll(map);
			snapshots.addAll(list);
		}
	}

	/**
	 * Returns null when conf/snapshot.xml is missing or fails to parse (logged). The created time
	 * comes from the directory's modification time.
	 */
	protected Snapshot initSnapshot(File snapshotDir) {

		File snapConfFile = new File(snapshotDir, "conf/snapshot.xml");

		if (snapConfFile.exists()) {
			try {
				Document doc = XMLUtil.parseXML(snapConfFile.getAbsolutePath());

				Element elem = doc.getDocumentElement();

				if (elem != null) {
					Snapshot snap = new Snapshot();
					snap.setBaseDir(snapshotDir);
					snap.setConfiguration(elem);
					snap.setCreatedTime(snapshotDir.lastModified());
					return snap;
				}
			} catch (Exception e) {
				log.error("Failed to load snapshot configuration "
						+ snapConfFile, e);
			}
		}

		return null;
	}

	public Snapshot addSnapshot(Snapshot snapshot) {

		return addSnapshot(snapshot, null);
	}

	/**
	 * Stores a clone and returns a second clone, so neither the caller's object nor the returned
	 * one aliases the stored snapshot. If saving fails, nothing is stored and null is returned. A
	 * clone failure falls back to a bare copy with only id, name and type.
	 */
	public Snapshot addSnapshot(Snapshot snapshot, UserContext userContext) {

		if (snapshot == null)
			return null;

		// clone snapshot
		Snapshot copyForActiveGroup = null;
		try {

			copyForActiveGroup = (Snapshot) snapshot.clone();

		} catch (Exception e) {
			log.error("Failed to clone snapshot ", e);
			copyForActiveGroup = new Snapshot();
			copyForActiveGroup.setId(snapshot.getId());
			copyForActiveGroup.setName(snapshot.getName());
			copyForActiveGroup.setType("Snapshot");
		}

		synchronized (snapshotsMap) {
			if (saveSnapshot(copyForActiveGroup, userContext) == false)
				return null;

			snapshots.add(copyForActiveGroup);
			snapshotsMap.put(copyForActiveGroup.getId(), copyForActiveGroup);
		}

		// clone snapshot
		try {

			copyForActiveGroup = (Snapshot) copyForActiveGroup.clone();

		} catch (Exception e) {
			log.error("Failed to clone snapshot ", e);
			copyForActiveGroup = new Snapshot();
			copyForActiveGroup.setId(snapshot.getId());
			copyForActiveGroup.setName(snapshot.getName());
			copyForActiveGroup.setType("Snapshot");
		}

		return copyForActiveGroup;
	}

	/**
	 * Returns false for a missing or empty name, or a directory or save failure. A snapshot
	 * without an id gets one generated before its directory is created.
	 */
	protected boolean saveSnapshot(Snapshot snapshot, UserContext userContext) {

		if (snapshot == null || snapshot.getName() == null
				|| snapshot.getName().length() == 0)
			return false;

		if (snapshot.getId() == null || snapshot.getId().length() == 0) {

			String name = snapshot.getName();

			// sleep, so that two different snapshots get different
			// time stamps.
			try {
				// Consecutive calls then differ by at least one millisecond, which keeps generated
				// ids distinct.
				Thread.sleep(1);
			} catch (Exception e) {
			}

			String id = String.valueOf(System.currentTimeMillis());

			if (name != null && name.trim().length() > 0) {
				boolean appendName = true;

				for (int i = 0; i < name.length(); i++) {
					// Any character above 0x80 leaves the id as the bare timestamp.
					if (name.charAt(i) > 0x80) {
						appendName = false;
						break;
					}
				}

				if (appendName) {
					// Runs of whitespace, '|', '-', '/' or '\' become '_'. Example: "My test/run"
					// at millis 1000 gives id "My_test_run_1000".
					name = name.replaceAll("[\\s|\\-/\\\\]+", "_");

					id = name + "_" + id;
				}
			}

			// This is a second clock read, so it can differ slightly from the timestamp in the id.
			snapshot.setCreatedTime(System.currentTimeMillis());
			snapshot.setId(id);
		}

		try {
			// create directory for snapshot
			File snapDir = new File(SNAPSHOTS_PATH + "/" + snapshot.getId())
					.getAbsoluteFile();
			if (snapDir.exists() == false) {
				if (snapDir.mkdirs() == false)
					return false;
			}

			snapshot.setBaseDir(snapDir);

			snapshot.save();
			return true;
		} catch (Exception e) {
			log.error("Failed to save snapshot " + snapshot.getId()
					+ " with name " + snapshot.getName(), e);
		}

		return false;
	}

	/**
	 * Deletes the directory (failures are logged), drops the map entry and the first list entry
	 * whose id matches case-insensitively, then clears any lock. Holds snapshotsMap, then
	 * IdToUser.
	 */
	public void removeSnapshot(String id) {
		synchronized (snapshotsMap) {
			Snapshot snapshot = (Snapshot) snapshotsMap.get(id);

			if (snapshot == null)
				return;

			File snapDir = snapshot.getBaseDir();

			if (snapDir != null && snapDir.exists()) {

				snapDir = snapDir.getAbsoluteFile();

				try {
					FileUtil.deleteFile(snapDir);
				} catch (Exception e) {
					log.error("Failed to delete snapshot " + id
							+ " from dir " + snapDir, e);
				}
			}

			snapshotsMap.remove(id);

			// clean snapshotList
			for (int i = 0; snapshots != null && i < snapshots.size(); i++) {

				Snapshot snap = (Snapshot) snapshots.get(i);

				if (snap != null && snap.getId().equalsIgnoreCase(id)) {
					snapshots.remove(i);
					break;
				}
			}

			removeSnapshotFromMap(id, null);
		}
	}

	public boolean hasSnapshots() {

		if (snapshots != null && !snapshots.isEmpty()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Case-insensitive and stops at the first match.
	 */
	public boolean isSnapshotNameExist(String name) {

		if (snapshots != null && !snapshots.isEmpty()) {
			boolean isExists = false;
			for (Iterator it = snapshots.iterator(); !isExists && it.hasNext();) {
				Snapshot snapshot = (Snapshot) it.next();
				if (snapshot != null
						&& snapshot.getName().equalsIgnoreCase(name)) {
					isExists = true;
				}
			}
			return isExists;
		}
		return false;
	}

	/**
	 * Overwrites any existing holder without checking whether the earlier lock is still live.
	 */
	public void updateActiveSnapshotInfo(String id, UserContext userContext) {
		long now = System.currentTimeMillis();

		synchronized (IdToUser) {
			IdToActivateStartTime.put(id, new Long(now));
			IdToUser.put(id, userContext);
		}

	}

	/**
	 * Compares holders only; the activation time is not consulted, so this stays true after the
	 * limit passes.
	 */
	public boolean isLockedByMe(String id, UserContext context) {
		UserContext owner = (UserContext) IdToUser.get(id);

		if (owner != null && owner.equals(context))
			return true;

		return false;
	}

	/**
	 * True only when the activation is within the limit, a caller is given, and a different user
	 * holds it. Integer seconds: 600.9 s gives 600, which is not over the default 600, so the lock
	 * still holds.
	 */
	public boolean isSnapshotLocked(String id, UserContext userContext) {
		if (id == null || IdToActivateStartTime == null
				|| IdToActivateStartTime.isEmpty()
				|| !IdToActivateStartTime.containsKey(id)) {
			return false;
		}
		long now = System.currentTimeMillis();
		long activateTime = ((Long) IdToActivateStartTime.get(id)).longValue();
		long diff = (now - activateTime) / 1000;
		if (diff > ACTIVE_TIME_LIMIT) {
			return false;
		}
		if (userContext == null) {
			return false;
		}
		UserContext owner = (UserContext) IdToUser.get(id);
		if (owner != null && !userContext.equals(owner)) {
			return true;
		}
		return false;
	}

	/**
	 * With a context, only the recorded holder can release; a null context releases
	 * unconditionally.
	 */
	public void removeSnapshotFromMap(String id, UserContext context) {

		synchronized (IdToUser) {
			if (context != null) {
				UserContext owner = (UserContext) IdToUser.get(id);
				if (owner == null || !context.equals(owner)) {
					return;
				}
			}
			if (IdToActivateStartTime.containsKey(id))
				IdToActivateStartTime.remove(id);

			if (IdToUser.containsKey(id))
				IdToUser.remove(id);
		}
	}

	/**
	 * Admins, or everyone when security is disabled, receive clones of all snapshots. Otherwise
	 * each stored snapshot's permissions are recomputed in place for this user, and it is included
	 * only if it has at least one permitted log.
	 */
	protected LinkedList getOnlyPermittedSnapshots(UserContext userContext) {

		LinkedList result = new LinkedList();

		if (snapshots == null || snapshots.isEmpty())
			return result;

		for (Iterator iter = snapshots.iterator(); iter.hasNext();) {

			Snapshot snapshot = (Snapshot) iter.next();

			if (snapshot != null) {
				try {
					boolean isAdmin = userContext == null ? false : (userContext
							.getUser() == null ? false : userContext.getUser()
							.isAdmin());

					boolean isSecurityEnabled = WebSecurityManager
							.getInstance().isSecurityEnabled();

					boolean checkPermissions = isSecurityEnabled && !isAdmin;

					if (checkPermissions) {
						// update snapshot permissions, then clone snapshot and
						// add to list
						snapshot.updateSnapshotDataPermissions(userContext,
								snapshot.baseDir);
					}

					if (!checkPermissions
							|| snapshot.getPermittedLogsNumber() > 0) {
						result.add(snapshot.clone());
					}
				} catch (CloneNotSupportedException e) {
					log.error("Failed to clone snapshot ", e);
					Snapshot temp = new Snapshot();
					temp.setId("N/A");
					temp.setName("N/A");
					temp.setType("Snapshot");
					result.add(temp);
				}
			}
		}

		return result;

	}

	/**
	 * Newest first: created times 200 and 100 order 200 ahead.
	 */
	public static class SnapshotCreatedTimeComparator implements Comparator {
		public int compare(Object o1, Object o2) {
			Snapshot ls1 = (Snapshot) o1;
			Snapshot ls2 = (Snapshot) o2;

			long l1 = ls1.getCreatedTime();
			long l2 = ls2.getCreatedTime();

			Long ln1 = new Long(l1);
			Long ln2 = new Long(l2);

			return ln2.compareTo(ln1);
		}
	}

	/**
	 * Ascending by name, ignoring case.
	 */
	public static class SnapshotCreatedABCComparator implements Comparator {
		public int compare(Object o1, Object o2) {
			Snapshot ls1 = (Snapshot) o1;
			Snapshot ls2 = (Snapshot) o2;

			String l1 = ls1.getName();
			String l2 = ls2.getName();

			return l1.compareToIgnoreCase(l2);
		}
	}

	/**
	 * Updates the given object and the list entry with the same id in place. The map entry is
	 * replaced only if the id is already present. The snapshot is then saved again, which rewrites
	 * its directory contents.
	 */
	public void updateSnapshot(Snapshot snapshot, String name,
			String description, UserContext userContext) {
		if (snapshot == null) {
			return;
		}

		snapshot.setName(name);
		snapshot.setDescription(description);
		if (snapshotsMap != null
				&& snapshotsMap.containsKey(snapshot.getId())) {
			snapshotsMap.put(snapshot.getId(), snapshot);
		}

		for (int i = 0; snapshots != null && i < snapshots.size(); i++) {

			Snapshot snapToUpdate = (Snapshot) snapshots.get(i);

			if (snapToUpdate != null
					&& snapToUpdate.getId().equalsIgnoreCase(snapshot.getId())) {
				snapToUpdate.setName(name);
				snapToUpdate.setDescription(description);
				break;
			}
		}
		saveSnapshot(snapshot, userContext);
	}
}
