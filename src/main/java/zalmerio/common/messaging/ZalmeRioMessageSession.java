/*
 * Holds a session id set by the manager, a map of named objects, and creation and last-access
 * times in milliseconds; the manager reads the last-access time to expire sessions.
 */
package zalmerio.common.messaging;

import java.util.HashMap;
import java.util.Map;

/**
 * The server side session of a messaging client: the objects kept between its messages (the
 * user, the open logs...) and the time of its last message.
 */
public class ZalmeRioMessageSession
{
	protected String id;
	/**
	 * Accessed only through the synchronized methods; registering a key again replaces the earlier
	 * object.
	 */
	protected Map objects = new HashMap();
	protected long creationTime = System.currentTimeMillis();
	protected long lastAccessTime = creationTime;

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public synchronized void registerObject(String key, Object obj)
	{
		objects.put(key, obj);
	}

	public synchronized Object getObject(String key)
	{
		return objects.get(key);
	}

	public synchronized Object removeObject(String key)
	{
		return objects.remove(key);
	}

	public long getCreationTime()
	{
		return creationTime;
	}

	public long getLastAccessTime()
	{
		return lastAccessTime;
	}

	/**
	 * getSession in the manager does not call this, so idle time runs from the last call here or
	 * from registration.
	 */
	public void setLastAccessTime()
	{
		lastAccessTime = System.currentTimeMillis();
	}

	/**
	 * Drops the session's objects.
	 */
	public synchronized void dispose()
	{
		// Only empties the map; the objects are not otherwise released and the session object
		// stays usable.
		objects.clear();
	}
}
