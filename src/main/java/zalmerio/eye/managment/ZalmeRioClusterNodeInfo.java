/*
 * Records one cluster node as set by its constructor, with getters only and no setters. toString
 * returns just the name, so a node shows by name wherever it is printed or listed.
 */
package zalmerio.eye.managment;

import java.io.File;

/**
 * A node of the cluster: its machine name uid, its folder under log/ (where it writes its
 * dumps), and when it last told it is alive.
 */
public class ZalmeRioClusterNodeInfo
{
	protected String name;
	protected File path;
	protected long lastUpdate;

	public ZalmeRioClusterNodeInfo(String name, File path, long lastUpdate)
	{
		this.name = name;
		this.path = path;
		this.lastUpdate = lastUpdate;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * @return the node's folder, log/&lt;machine name uid&gt;/ under the product root
	 */
	public File getPath()
	{
		return path;
	}

	public long getLastUpdate()
	{
		return lastUpdate;
	}

	public String toString()
	{
		return name;
	}
}
