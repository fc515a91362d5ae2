/*
 * Hands out database medias per account through a single shared instance. A media made by
 * createNewMedia is a HeldDBMedia whose close() does nothing. It is stored in threadMedias under
 * its thread, so getDBMedia called from that thread returns the same connection for the same
 * account. Only closeMedia, either overload, or clearAllMedias really closes a held media and
 * removes it from the map. Every method that touches the map is synchronized on the manager, while
 * plain medias are opened outside that lock.
 */
package zalmerio.logic.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.eye.media.db.DBAccount;
import zalmerio.eye.media.db.DBMedia;

/**
 * Hands out the database medias of the logic module. A thread can hold a media of its own per
 * account (createNewMedia): while it holds it, getDBMedia gives that same media back and closing
 * it through close() keeps it open, until closeMedia releases it. Without one, getDBMedia opens a
 * new media that the caller closes.
 */
public class LogicMediaManager {

	protected static Logger log = Logger.getLogger(LogicMediaManager.class);

	/**
	 * Made eagerly, so getInstance never returns null and no locking is needed to reach it.
	 */
	private static LogicMediaManager current = new LogicMediaManager();

	/**
	 * Thread to its held medias
	 */
	protected HashMap threadMedias = new HashMap();

	protected LogicMediaManager() {
	}

	public static LogicMediaManager getInstance() {
		return current;
	}

	/**
	 * A media held by a thread: close() leaves it connected.
	 */
	protected static class HeldDBMedia extends DBMedia {
		private static final long serialVersionUID = -1245361640331447213L;

		protected DBAccount heldAccount;
		protected Thread owner;

		/**
		 * Returning without disconnecting lets code that closes whatever getDBMedia gave it run
		 * unchanged while the thread's held connection stays open.
		 */
		public boolean close() {
			return true;
		}

		/**
		 * The only path that really disconnects a held media.
		 */
		protected boolean release() {
			return super.close();
		}
	}

	/**
	 * @return a new connected media for the account, or null when there is no account or it does not
	 *         connect
	 */
	public DBMedia createNewDBMedia(DBAccount account) {
		if (account == null) {
			return null;
		}
		DBMedia db = new DBMedia();
		if (!db.connect(account)) {
			log.error("Failed to connect to " + account.getId());
			return null;
		}
		return db;
	}

	/**
	 * Opens a media for the account that the thread holds until closeMedia. A media the thread
	 * already holds for the account is replaced.
	 */
	public synchronized DBMedia createNewMedia(DBAccount account, Thread thread) {
		if (account == null) {
			return null;
		}
		HeldDBMedia db = new HeldDBMedia();
		// On a failed connect the method returns before the map is touched, so any media the
		// thread already holds for the account stays held.
		if (!db.connect(account)) {
			log.error("Failed to connect to " + account.getId());
			return null;
		}
		db.heldAccount = account;
		db.owner = thread;
		List list = (List) threadMedias.get(thread);
		if (list == null) {
			list = new ArrayList();
			threadMedias.put(thread, list);
		}
		for (Iterator it = list.iterator(); it.hasNext();) {
			HeldDBMedia old = (HeldDBMedia) it.next();
			// Two accounts match when they are the same object or share a non-null id; an account
			// with a null id matches only itself.
			if (old.heldAccount == account || (account.getId() != null && account.getId().equals(old.heldAccount.getId()))) {
				// The old media is disconnected before it leaves the list, so a replaced
				// connection is not left open.
				old.release();
				it.remove();
			}
		}
		list.add(db);
		return db;
	}

	/**
	 * @return the media the current thread holds for the account, else a new connected media (null
	 *         when it does not connect)
	 */
	public DBMedia getDBMedia(DBAccount account) {
		if (account == null) {
			return null;
		}
		// Only the lookup holds the lock; a new plain media is connected after it is released, so
		// a slow connect does not block other threads.
		synchronized (this) {
			List list = (List) threadMedias.get(Thread.currentThread());
			if (list != null) {
				for (int i = 0; i < list.size(); i++) {
					HeldDBMedia db = (HeldDBMedia) list.get(i);
					if (db.heldAccount == account || (account.getId() != null && account.getId().equals(db.heldAccount.getId()))) {
						// A held media found disconnected is reconnected with its own account
						// before it is returned.
						if (!db.isConnected()) {
							db.connect(db.heldAccount);
						}
						return db;
					}
				}
			}
		}
		// Reached when the thread holds nothing for the account; this media is not stored, so the
		// caller's close() disconnects it.
		return createNewDBMedia(account);
	}

	/**
	 * Closes the media; a held one is released from its thread.
	 */
	public synchronized void closeMedia(DBMedia db) {
		if (db == null) {
			return;
		}
		if (db instanceof HeldDBMedia) {
			HeldDBMedia held = (HeldDBMedia) db;
			// The list is found through the media's owner rather than the calling thread, so any
			// thread can release another thread's media.
			List list = (List) threadMedias.get(held.owner);
			if (list != null) {
				list.remove(held);
				if (list.isEmpty()) {
					// An emptied list is dropped so that the map keeps no keys without medias.
					threadMedias.remove(held.owner);
				}
			}
			held.release();
		} else {
			// A plain media is just closed; the map is not consulted.
			db.close();
		}
	}

	/**
	 * Closes every media the thread holds.
	 */
	public synchronized void closeMedia(Thread thread) {
		// The entry is removed before its medias are released, so even if a release throws, the
		// thread is no longer in the map.
		List list = (List) threadMedias.remove(thread);
		if (list == null) {
			return;
		}
		for (int i = 0; i < list.size(); i++) {
			((HeldDBMedia) list.get(i)).release();
		}
	}

	public synchronized void clearAllMedias() {
		for (Iterator it = threadMedias.values().iterator(); it.hasNext();) {
			List list = (List) it.next();
			for (int i = 0; i < list.size(); i++) {
				((HeldDBMedia) list.get(i)).release();
			}
		}
		// Every held media has been released above, so clearing the map leaves none open.
		threadMedias.clear();
	}
}
