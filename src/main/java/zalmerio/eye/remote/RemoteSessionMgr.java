/*
 * Keeps one process-wide registry of Session objects keyed by string ids, created eagerly and held
 * in a Hashtable. A session is keyed by a generated UID string or by a key the caller supplies,
 * and that key is also stored in the session. Each lookup refreshes the session's last access
 * time. clearObjects drops entries idle longer than the 30-minute timeout, so something must call
 * it periodically for expiry to happen.
 */
package zalmerio.eye.remote;

import java.rmi.server.UID;
import java.util.Enumeration;
import java.util.Hashtable;

public class RemoteSessionMgr {
	private final int TIME_OUT = 30 * 60 * 1000; // 30 min
	private static RemoteSessionMgr current = new RemoteSessionMgr();
	private Hashtable hash = null;

	private RemoteSessionMgr() {
		this.hash = new Hashtable();
	}

	public static synchronized RemoteSessionMgr getInstance() {
		return current;
	}

	public String registerSession(Object val) {
		// UID gives a key unique within this host, so callers need not choose one.
		String key = (new UID()).toString();
		return registerSession(val, key);

	}

	public String registerSession(Object val, String key) {
		// val must be a Session or this throws ClassCastException. A null key stores nothing and
		// returns null, and a duplicate key replaces the earlier entry.
		Session ses = (Session) val;
		if (key != null) {
			ses.setId(key);
			hash.put(key, val);
			return key;
		} else {
			return null;
		}
	}

	public boolean unregisterSsesion(String key) {
		if ((key != null) && (hash.get(key) != null)) {
			hash.remove(key);
			return true;
		} else {
			return false;
		}
	}

	public Session getSession(String key) {
		Session ses = (Session) hash.get(key);
		if (ses != null) {
			ses.setLastAccessTime();
		}
		return (Session) hash.get(key);
	}

	// call clearObjects() after time-out
	// to clear the objects you forgot/lost to unregister
	public void clearObjects() {

		Enumeration enumeration = hash.keys();
		String el = null;
		Session ses = null;
		while (enumeration.hasMoreElements()) {
			el = (String) enumeration.nextElement();
			ses = (Session) hash.get(el);

			// For example, a session last accessed 31 minutes ago has an age of 1,860,000 ms,
			// which exceeds 1,800,000, so it is removed.
			if (System.currentTimeMillis() - ses.lastAccessTime > TIME_OUT) {
				hash.remove(el);
			}
		}
	}
}
