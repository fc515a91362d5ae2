/*
 * Builds a grid of SSH connection pools, one row per account, with counts of allowed, open and
 * obsolete connections and sessions. init first decides from clusterNode whether to read live
 * pools on this machine or a serialized dump for another cluster node. That choice adds a Dump
 * Time column and picks the loading path in initProcesses. The loaded SSHConnectionInfo array is
 * cached, then initData maps each entry to a row keyed by account id. setClusterNode has to be
 * called before init for a remote node to be shown.
 */
package zalmerio.eye.site.ui.grid.models.support;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import zalmerio.config.Configuration;
import zalmerio.eye.media.telsh.TelShMediaPool;
import zalmerio.eye.media.telsh.TelShMediaPoolManager;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridRow;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.system.ZalmeRioSystemActivityDumpWrapper;
import zalmerio.eye.system.ZalmeRioSystemActivityDumper;
import zalmerio.support.ssh.SSHConnectionInfo;

public class SystemSSHConnectionsGridTableModel extends GridTableModel
{
	protected SimpleDateFormat dateFormat = new SimpleDateFormat(Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormat", "MM/dd/yyyy HH:mm:ss"));
	protected DecimalFormat decFormat = new DecimalFormat("#.##");

	protected SSHConnectionInfo[] connections;

	/**
	 * Target node; null, empty, "all" or this machine's uid all mean the local node.
	 */
	protected String clusterNode = null;
	/**
	 * Computed in init and read by initColumns, initProcesses and initData, so it must be set
	 * before any of them run.
	 */
	protected boolean currentNode = true;
	/**
	 * Timestamp of the dump in milliseconds; stays -1 for the local node and when no dump was
	 * read.
	 */
	protected long dumpTime = -1;


	public void init()
	{
		// Must come first, because both the column layout and the loading path below depend on it.
		this.currentNode = clusterNode == null || clusterNode.length() == 0 || clusterNode.equals("all") || clusterNode.equals(Configuration.getMachineNameUid());
		initColumns();
		initFilters();
		initProcesses();

		initData();
	}

	protected void initColumns()
	{

		List list = new ArrayList();

		//0
		list.add(GridTableHelper.createGridColumn(1, "Account Name (Host)", -1));

		//1
		list.add(GridTableHelper.createGridColumn(1, "View Mode", 120));

		//2
		list.add(GridTableHelper.createGridColumn(1, "Allowed connections", 120));

		//3
		list.add(GridTableHelper.createGridColumn(2, "Open connections", 120));

		//4
		list.add(GridTableHelper.createGridColumn(2, "Obsolete connections", 120));

		//5
		list.add(GridTableHelper.createGridColumn(2, "Allowed sesseions per connection", 200));

		//6
		list.add(GridTableHelper.createGridColumn(2, "Open sessions", 120));

		//7
		list.add(GridTableHelper.createGridColumn(2, "Consumers", 120));


		// Remote data adds a ninth column, at index 8, for the dump timestamp.
		if (!currentNode)
			list.add(GridTableHelper.createGridColumn(1, "Dump Time", 120));



		this.setColumns((GridColumn[]) list.toArray(new GridColumn[list.size()]));
	}


	protected void initFilters()
	{
		if (columns != null)
		{
			columns[0].setClientColumnFilter("text");
			columns[1].setClientColumnFilter("select");
			columns[2].setClientColumnFilter("text");
			columns[3].setClientColumnFilter("number");
			columns[4].setClientColumnFilter("number");
			columns[5].setClientColumnFilter("number");
			columns[6].setClientColumnFilter("number");
			columns[7].setClientColumnFilter("number");
		}
	}

	protected void initProcesses()
	{
		// Connections are loaded once per model instance and reused on later calls.
		if (connections != null)
			return;
			
		if (currentNode)
		{
		
			TelShMediaPoolManager telShMediaPoolManager = TelShMediaPoolManager.getInstance();
			HashMap mediaPools = telShMediaPoolManager.getMediaPools();

			
			List mediaPoolsList = new ArrayList();
			
			for (Iterator iterator = mediaPools.values().iterator(); iterator.hasNext();)
			{
				TelShMediaPool pool = (TelShMediaPool) iterator.next();
				// Pools without an account or account id are left out, just as the dump path drops
				// entries without an account id.
				if (pool.getAccount() == null || pool.getAccount().getId() == null)
					continue;
				mediaPoolsList.add(pool);
			}	
			
			TelShMediaPool[] pools = (TelShMediaPool[]) mediaPoolsList.toArray(new TelShMediaPool[mediaPoolsList.size()]);
			
			// Sorts by account name ignoring case, so "alpha" comes before "Beta".
			if (pools.length > 1)
			{
				Arrays.sort(pools, new Comparator()
				{
					public int compare(Object o1, Object o2)
					{
						if (o1 == null || o2 == null)
							return 0;
	
						TelShMediaPool p1 = (TelShMediaPool) o1;
						TelShMediaPool p2 = (TelShMediaPool) o2;
	
						return p1.getAccount().getAccountName().toLowerCase().compareTo(p2.getAccount().getAccountName().toLowerCase());
					}
				});
			}
	
			connections = new SSHConnectionInfo[pools.length];
	
	
			for (int i=0;i<pools.length;i++)
			{
				connections[i] = new SSHConnectionInfo();
				// Each pool is wrapped in an SSHConnectionInfo, the same type the dump path reads
				// back, so initData handles both paths the same way.
				connections[i].init(pools[i]);
			}//for
		}
		else
		{
		    // The dump location is derived from the dump name and the target node; when no wrapper
		    // comes back, the grid is empty.
		    String path = ZalmeRioSystemActivityDumper.getDumpSerializedFilePath("sshConnectionsDump", this.clusterNode);
		    
		    ZalmeRioSystemActivityDumpWrapper wrapper =  ZalmeRioSystemActivityDumper.readDumpFromSerializedFile(path);
		    if (wrapper != null)
		    {
		        this.dumpTime = wrapper.getTimestamp();
		        List list = wrapper.getDumpedObjects();
		        List tmp = new ArrayList();
		        
		        for (int i=0;i<list.size();i++)
		        {
		            SSHConnectionInfo info = (SSHConnectionInfo) list.get(i);
		            //Ignore connection without account
		            if (info.getAccountId() != null)
		                tmp.add(info);
		        }
		        this.connections = (SSHConnectionInfo[]) tmp.toArray(new SSHConnectionInfo[tmp.size()]);
		    }
		    else
		    {
		        this.connections = new SSHConnectionInfo[0];
		    }
		    
		    
		}
	}

	protected void initData()
	{
		GridValue[][] data = new GridValue[connections.length][columns.length];
		GridRow[] rows = new GridRow[data.length];

		initData(connections, data, rows, "rowmodel_");

		this.setData(data);
		this.setRows(rows);
	}


	protected void initData(SSHConnectionInfo[] connections, GridValue[][] data, GridRow[] rows, String prefix)
	{
		for (int i=0;connections != null && i<connections.length;i++)
		{
			SSHConnectionInfo pool = connections[i];
			String id = pool.getAccountId();
			String name = pool.getAccountName();
			String host = pool.getHostName();
			rows[i] = new GridRow(id);

			Properties prop = new Properties();
			prop.setProperty("id", id);

			rows[i].setUserData(prop);

			// The host is appended in parentheses, so account ops on host h1 shows as "ops (h1)".
			if (host != null && host.length() > 0)
			{
				name += " (" + host + ")";
			}



			data[i][0] = new GridValue(name);
			data[i][1] = new GridValue(pool.getViewMode() == null ? "" : pool.getViewMode());
			// A value of -1 means no connection limit and is shown as Unlimited.
			data[i][2] = new GridValue(pool.getMaxConnections() == -1 ? "Unlimited" : String.valueOf(pool.getMaxConnections()));
			data[i][3] = new GridValue(String.valueOf(pool.getNumberOfProxyMedias()));
			data[i][4] = new GridValue(String.valueOf(pool.getNumberOfOldProxyMedias()));
			data[i][5] = new GridValue(String.valueOf(pool.getMaxSessionsPerConnection()));
			data[i][6] = new GridValue(String.valueOf(pool.getNumberOfSessions()));
			data[i][7] = new GridValue(String.valueOf(pool.getNumberOfClientMedias()));
			
			// The timestamp is written only when a dump was actually read, that is, when dumpTime
			// is positive.
			if (!currentNode && dumpTime > 0)
			{
			    data[i][8] = new GridValue(dateFormat.format(new Date(this.dumpTime)));
			}

		} //for
	}

    public String getClusterNode()
    {
        return clusterNode;
    }

    public void setClusterNode(String clusterNode)
    {
        this.clusterNode = clusterNode;
    }

}
