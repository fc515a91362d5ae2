/*
 * Builds a grid of JVM threads showing name, state, priority, daemon flag, running time and stack
 * trace. The data comes either from the live threads of this JVM or from a serialized dump of
 * another cluster node. The constructor parses java.version once to decide whether the state and
 * stack columns can be filled. init then resolves clusterNode to local or remote, lays out the
 * columns, loads and caches ThreadInfo objects in initThreads, and builds rows keyed by thread
 * name.
 */
package zalmerio.eye.site.ui.grid.models.support;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

import zalmerio.config.Configuration;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridRow;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.system.ZalmeRioSystemActivityDumpWrapper;
import zalmerio.eye.system.ZalmeRioSystemActivityDumper;
import zalmerio.support.processes.ThreadInfo;

public class SystemThreadsGridTableModel extends GridTableModel
{
	protected SimpleDateFormat dateFormat = new SimpleDateFormat(Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormat", "MM/dd/yyyy HH:mm:ss"));
	protected DecimalFormat decFormat = new DecimalFormat("#.##");

	protected ThreadInfo[] threads;
	/**
	 * Set by the constructor; when false, the state and stack cells show N/A.
	 */
	protected boolean isJava1_5AndHigher = false;
	
	/**
	 * Null, empty, "all" or this machine's uid select the live threads; any other value selects
	 * that node's dump.
	 */
	protected String clusterNode = null;
	protected boolean currentNode = true;
	protected long dumpTime = -1;

	public SystemThreadsGridTableModel()
	{
		String version = System.getProperty("java.version");
		try
		{
			String[] vers = version.split("\\.");
			// Old-style versions such as 1.8.0_292 give major 1 and middle 8, and new-style ones
			// such as 17 or 11.0.2 give a major above 1, so both set the flag; 1.4.2 leaves it
			// false. A first part that is not a plain number, such as 9-ea, throws, is logged and
			// leaves the flag false.
			int major = Integer.parseInt(vers[0]);
			int middle = vers.length > 1 ? Integer.parseInt(vers[1]) : 0;
			if (major > 1 || (major == 1 && middle > 4))
			{
				isJava1_5AndHigher = true;
			}
		}
		catch (Exception e)
		{
			log.error("Failed to parse java version " + version, e);
		}
	}

	public void init()
	{
		this.currentNode = clusterNode == null || clusterNode.length() == 0 || clusterNode.equals("all") || clusterNode.equals(Configuration.getMachineNameUid());
		initColumns();
		initFilters();
		initThreads();

		initData();
	}

	protected void initColumns()
	{

		List list = new ArrayList();

		//0
		list.add(GridTableHelper.createGridColumn(1, "Name", 200));

		//1
		list.add(GridTableHelper.createGridColumn(1, "State", 100));

		//2
		list.add(GridTableHelper.createGridColumn(1, "Priority", 50));

		//3
		list.add(GridTableHelper.createGridColumn(1, "Deamon", 50));

		//4
		list.add(GridTableHelper.createGridColumn(1, "Running Time (min)", 120));

		//5
		list.add(GridTableHelper.createGridColumn(1, "Stack", -1));
		
		// Remote data adds a seventh column, at index 6, for the dump time.
		if (!currentNode)
			list.add(GridTableHelper.createGridColumn(1, "Dump Time", 120));

		this.setColumns((GridColumn[]) list.toArray(new GridColumn[list.size()]));

		// Stack cells contain <br> separators, so this column is rendered as HTML.
		columns[5].setHTML(true);
	}

	protected void initFilters()
	{
		if (columns != null)
		{
			columns[0].setClientColumnFilter("text");
			columns[1].setClientColumnFilter("select");
			columns[2].setClientColumnFilter("number");
			columns[3].setClientColumnFilter("select");
			columns[4].setClientColumnFilter("number");
			columns[5].setClientColumnFilter("text");
		}
	}

	protected void initThreads()
	{
		if (threads != null)
			return;

		try
		{
			if (currentNode)
			{
				ArrayList list = new ArrayList();
				HashSet set = new HashSet();
	
				ThreadGroup group = Thread.currentThread().getThreadGroup();
	
				try
				{
					// Walks from the current thread's group up to the root; enumerate also covers
					// subgroups, so each parent lists threads already seen again, and the name set
					// drops them, which also means threads sharing a name show only once.
					while (group != null)
					{
					    //may throw an exception when access to the group is denied
						group.checkAccess();		
	    				int n = group.activeCount();
	    				Thread[] tmp = new Thread[n];
	    				// activeCount is only an estimate; the count returned by enumerate bounds
	    				// the loop, and threads beyond the array size are not listed.
	    				n = group.enumerate(tmp);
	    				for (int i = 0; i < n; i++)
	    				{
	    					//already in the list (check by name)
	    					if (set.contains(tmp[i].getName()))
	    						continue;
	    
	    					list.add(tmp[i]);
	    					set.add(tmp[i].getName());
	    				}
	    
	    				group = group.getParent();
					}
				}
				catch (Exception e)
				{
					// stop climbing the group hierarchy and keep the threads collected so far
				}
	
				Thread[] tmp = (Thread[]) list.toArray(new Thread[list.size()]);
	
				this.threads = new ThreadInfo[tmp.length];
	
				for (int i=0;i<tmp.length;i++)
				{
					this.threads[i] = new ThreadInfo();
					this.threads[i].setJava1_5AndHigher(isJava1_5AndHigher);
					this.threads[i].init(tmp[i]);
				}
			}
			else
			{
			    String path = ZalmeRioSystemActivityDumper.getDumpSerializedFilePath("threadsDump", this.clusterNode);				
			    ZalmeRioSystemActivityDumpWrapper wrapper =  ZalmeRioSystemActivityDumper.readDumpFromSerializedFile(path);
			    if (wrapper != null)
			    {
			    	this.dumpTime = wrapper.getTimestamp();
			        List list = wrapper.getDumpedObjects();
			        
			        // Dumped objects are taken as they are, with no filtering by content.
			        this.threads = (ThreadInfo[]) list.toArray(new ThreadInfo[list.size()]);
			    }
			    else
			    {
			        this.threads = new ThreadInfo[0];
			    }				
			}
		}
		catch (Throwable e)
		{
			log.error("Failed to init threads", e);
		}
	}


	protected void initData()
	{
		// A failed load leaves threads null, and that case is treated here as an empty grid.
		ThreadInfo[] loaded = threads != null ? threads : new ThreadInfo[0];
		GridValue[][] data = new GridValue[loaded.length][columns.length];
		GridRow[] rows = new GridRow[data.length];

		initData(loaded, data, rows, "rowmodel_");

		this.setData(data);
		this.setRows(rows);
	}

	protected void initData(ThreadInfo[] threads, GridValue[][] data, GridRow[] rows, String prefix)
	{
		for (int i=0;i<threads.length;i++)
		{
			ThreadInfo thread = threads[i];
			String name = thread.getName();

			rows[i] = new GridRow(name);

			Properties prop = new Properties();
			prop.setProperty("id", name);
			rows[i].setUserData(prop);


			data[i][0] = new GridValue(name);
			data[i][1] = new GridValue("");
			data[i][2] = new GridValue(String.valueOf(thread.getPriority()));
			data[i][3] = new GridValue(thread.isDaemon() ? "true" : "false");
			// Running time in milliseconds is shown in minutes with up to two decimals, so 125000
			// ms gives 2.08; a value of -1 shows N/A.
			data[i][4] = new GridValue(thread.getRunningTime() == -1 ? "N/A" : decFormat.format(thread.getRunningTime() / (60 * 1000.0)));
			data[i][5] = new GridValue("");

			//Java 1.5 and higher
			if (isJava1_5AndHigher)
			{
				data[i][1] = new GridValue(thread.getState());

				List stackTraceElements = thread.getStackTraceElements();

				StackTraceElement ste = null;
				final StringBuffer buffer = new StringBuffer();
				// Frames are joined with <br> between them but not after the last one.
				for (int j=0;j<stackTraceElements.size();j++)
				{
					ste = (StackTraceElement) stackTraceElements.get(j);
					buffer.append(ste.toString());
					if (j < stackTraceElements.size() - 1)
					{
						buffer.append("<br>");
					}
				}
				data[i][5] = new GridValue(buffer.toString());
			}
			else
			{
				data[i][1] = new GridValue("N/A");
				data[i][5] = new GridValue("N/A");
			}
			
			// The timestamp is written only when a dump was actually read, that is, when dumpTime
			// is positive.
			if (!currentNode && dumpTime > 0)
			{
			    data[i][6] = new GridValue(dateFormat.format(new Date(this.dumpTime)));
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
