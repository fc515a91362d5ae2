/*
 * Runs as a daemon thread that rewrites this node's properties file every interval, and provides a
 * static reader that turns all node files back into ZalmeRioClusterNodeInfo objects. The writer
 * and reader share the folder, the .prop extension and the keys name, path and lastUpdate, so a
 * change to one side must be matched on the other. The loop ends when the configured interval is
 * not positive or when setCancel(true) is called.
 */
package zalmerio.eye.system;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Properties;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.managment.ZalmeRioClusterNodeInfo;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.cluster.ClusterUtil;

/**
 * Background thread of a cluster node: every interval it writes the node's file under
 * conf/general/cluster/nodes/ (its name, its log folder and the time), so that the nodes can tell
 * which nodes are alive.
 */
public class ZalmeRioClusterFileUpdaterTask extends Thread
{
	public static final Logger log = Logger.getLogger(ZalmeRioClusterFileUpdaterTask.class);

	public static final String NODES_PATH = ClusterUtil.CLUSTER_CONF_PATH + "nodes/";
	public static final String NODE_FILE_EXTENSION = ".prop";

	protected boolean cancel = false;

	public ZalmeRioClusterFileUpdaterTask()
	{
		super("ZalmeRioClusterFileUpdaterTask");
		// As a daemon, the thread does not keep the JVM running on its own.
		setDaemon(true);
	}

	public void run()
	{
		// The interval is read before each pass, so a changed setting applies on the next cycle; a
		// zero or negative value ends the loop, even before the first write.
		long interval = getInterval();
		while (interval > 0 && !cancel)
		{
			updateNodeFile();
			try
			{
				// An interrupt, as sent by setCancel(true), cuts the sleep short, and the loop
				// condition then sees the cancel flag and exits.
				sleep(interval);
			}
			catch (InterruptedException e)
			{
			}
			interval = getInterval();
		}
	}

	protected long getInterval()
	{
		// The setting is read from configuration on every call, with DateUtil.MIN_UNIT as the
		// default when it is unset.
		return Configuration.getInstance().getPropertiesManager().getPropertyAsLong("cluster.nodeFile.updateInterval", DateUtil.MIN_UNIT);
	}

	/**
	 * Writes this node's file.
	 */
	public void updateNodeFile()
	{
		File dir = new File(NODES_PATH);
		// Missing parent folders are created as well; if that fails, nothing is written this round
		// and the next pass tries again.
		if (!dir.exists() && !dir.mkdirs())
		{
			log.error("Failed to create cluster nodes dir " + dir);
			return;
		}
		// The machine uid names both the file and the node's log folder, so each node writes only
		// its own file.
		String uid = Configuration.getMachineNameUid();
		Properties prop = new Properties();
		prop.setProperty("name", uid);
		prop.setProperty("path", Configuration.ZALMERIO_ROOT_PATH + "log/" + uid + "/");
		// The write time in epoch milliseconds, which getClusterNodes parses back as the node's
		// last update.
		prop.setProperty("lastUpdate", String.valueOf(System.currentTimeMillis()));
		FileOutputStream out = null;
		try
		{
			// The whole file is truncated and rewritten each time.
			out = new FileOutputStream(new File(dir, uid + NODE_FILE_EXTENSION));
			prop.store(out, "cluster node");
		}
		catch (Exception e)
		{
			log.error("Failed to update cluster node file of " + uid, e);
		}
		finally
		{
			// Close failures are ignored, since any store error has already been logged.
			try { if (out != null) out.close(); } catch (Exception e) {}
		}
	}

	/**
	 * @return the nodes whose files are under conf/general/cluster/nodes/
	 */
	public static ZalmeRioClusterNodeInfo[] getClusterNodes()
	{
		ArrayList list = new ArrayList();
		// listFiles returns null when the folder is missing or unreadable, and the loop guard then
		// yields an empty array.
		File[] files = new File(NODES_PATH).listFiles();
		for (int i = 0; files != null && i < files.length; i++)
		{
			if (!files[i].getName().endsWith(NODE_FILE_EXTENSION))
				continue;
			Properties prop = new Properties();
			java.io.FileInputStream in = null;
			try
			{
				in = new java.io.FileInputStream(files[i]);
				prop.load(in);
				String name = prop.getProperty("name");
				String path = prop.getProperty("path");
				// Files that lack a name or a path are skipped without any log entry.
				if (name == null || path == null)
					continue;
				// A missing lastUpdate reads as 0, while a non-numeric one throws, so that file is
				// logged and skipped.
				long lastUpdate = Long.parseLong(prop.getProperty("lastUpdate", "0"));
				list.add(new ZalmeRioClusterNodeInfo(name, new File(path), lastUpdate));
			}
			catch (Exception e)
			{
				log.error("Failed to read cluster node file " + files[i], e);
			}
			finally
			{
				try { if (in != null) in.close(); } catch (Exception e) {}
			}
		}
		return (ZalmeRioClusterNodeInfo[]) list.toArray(new ZalmeRioClusterNodeInfo[list.size()]);
	}

	public boolean isCancel()
	{
		return cancel;
	}

	public void setCancel(boolean cancel)
	{
		this.cancel = cancel;
		// Wakes the thread from its sleep so it stops without waiting out the rest of the
		// interval.
		if (cancel)
			interrupt();
	}
}
