/*
 * Tracks one session's id and last use in milliseconds. The time starts when the object is created
 * and is refreshed by setLastAccessTime, which callers must call on each use to keep the session
 * alive.
 */
package zalmerio.eye.remote;

/**
 * A remote client's session on this server: its id and when it was last used (sessions unused for
 * longer than RemoteSessionMgr's time-out are dropped). Subclasses hold the session's objects.
 */
public class Session {

	protected String id;

	public long lastAccessTime = System.currentTimeMillis();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setLastAccessTime() {
		lastAccessTime = System.currentTimeMillis();
	}

	public long getLastAccessTime() {
		return lastAccessTime;
	}
}
