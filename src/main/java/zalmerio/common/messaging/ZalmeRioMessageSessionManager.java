/*
 * Maps generated ids to sessions under the manager's lock. Every register and lookup first sweeps
 * out sessions idle longer than sessionTimeOut, disposing them. Expiry therefore happens only when
 * the manager is used, not on a timer.
 */
package zalmerio.common.messaging;

import java.rmi.server.UID;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Keeps the messaging sessions by id. Sessions not used for the time out are dropped.
 */
public class ZalmeRioMessageSessionManager
{
	/**
	 * Time (ms) after its last message that a session is dropped.
	 */
	protected long sessionTimeOut = 30 * 60 * 1000;

	/**
	 * Touched only from synchronized methods; removeExpiredSessions relies on its callers holding
	 * the lock.
	 */
	protected Map sessions = new HashMap();

	/**
	 * Registers the session under a new id.
	 * @return the id
	 */
	public synchronized String registerSession(ZalmeRioMessageSession session)
	{
		removeExpiredSessions();
		// Colons in the UID text become underscores, so an id "a:b" would read "a_b".
		String id = new UID().toString().replace(':', '_');
		session.setId(id);
		// The access time is reset at registration, so the time out counts from here even for an
		// older session object.
		session.setLastAccessTime();
		sessions.put(id, session);
		return id;
	}

	/**
	 * @return the session, or null when there is none of that id
	 */
	public synchronized ZalmeRioMessageSession getSession(String id)
	{
		removeExpiredSessions();
		// A null id returns null; an expired id is already gone after the sweep above.
		return id == null ? null : (ZalmeRioMessageSession) sessions.get(id);
	}

	public synchronized void removeSession(String id)
	{
		ZalmeRioMessageSession session = (ZalmeRioMessageSession) sessions.remove(id);
		// Removing an unknown id does nothing.
		if (session != null)
			session.dispose();
	}

	protected void removeExpiredSessions()
	{
		long now = System.currentTimeMillis();
		// Removal goes through the iterator, so walking and deleting do not raise
		// ConcurrentModificationException.
		for (Iterator it = sessions.values().iterator(); it.hasNext();)
		{
			ZalmeRioMessageSession session = (ZalmeRioMessageSession) it.next();
			// Strictly greater: with the default 30 minutes, a session idle exactly 1800000 ms
			// stays, and one idle a millisecond longer is dropped.
			if (now - session.getLastAccessTime() > sessionTimeOut)
			{
				session.dispose();
				it.remove();
			}
		}
	}

	public long getSessionTimeOut()
	{
		return sessionTimeOut;
	}

	/**
	 * The new value applies at the next sweep to every session, including those already
	 * registered.
	 */
	public void setSessionTimeOut(long sessionTimeOut)
	{
		this.sessionTimeOut = sessionTimeOut;
	}
}
