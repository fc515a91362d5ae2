/*
 * Serializable holder of a dump type, a timestamp and an ordered list of dumped objects. The list
 * is handed out live and grows in the order of calls, and serialization succeeds only if every
 * added object is itself serializable.
 */
package zalmerio.eye.system;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One activity dump as it is serialized for the other cluster nodes: its type, time and the
 * dumped objects (process, thread, SSH connection, job or HTTP session infos).
 */
public class ZalmeRioSystemActivityDumpWrapper implements Serializable
{
	private static final long serialVersionUID = 1L;

	protected String type;
	protected long timestamp;
	protected List dumpedObjects = new ArrayList();

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public long getTimestamp()
	{
		return timestamp;
	}

	public void setTimestamp(long timestamp)
	{
		this.timestamp = timestamp;
	}

	public void addDumpedObject(Object obj)
	{
		dumpedObjects.add(obj);
	}

	public List getDumpedObjects()
	{
		return dumpedObjects;
	}
}
