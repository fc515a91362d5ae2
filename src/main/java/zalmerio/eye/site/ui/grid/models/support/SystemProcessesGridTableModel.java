/*
 * Builds a grid of system processes, one row per process, showing type, name, thread, user, host,
 * description, status, start time, minutes running and CPU limit. init takes live processes from
 * the system manager, sorted with its time comparator, or reads a serialized dump of another
 * cluster node. It then builds the columns, filters, process array and cells, in that order. The
 * column count, which includes Dump Time only for dump data, sets the row width, so the columns
 * must exist before initData runs.
 */
package zalmerio.eye.site.ui.grid.models.support;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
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
import zalmerio.eye.system.ZalmeRioSystemMnager;
import zalmerio.eye.system.ZalmeRioSystemProcessInfo;
import zalmerio.support.processes.ProcessInfo;

public class SystemProcessesGridTableModel  extends GridTableModel
{

	/**
	 * The pattern comes from the "htmlInputDateFormat" configuration property, with month/day/year
	 * and 24-hour time as the fallback; it formats start and dump times.
	 */
	protected SimpleDateFormat dateFormat = new SimpleDateFormat( Configuration.getInstance().getPropertiesManager().getProperty( "htmlInputDateFormat", "MM/dd/yyyy HH:mm:ss" ) );
	protected DecimalFormat decFormat = new DecimalFormat("#.##");
	protected ProcessInfo[] processes;
	protected String clusterNode = null;
	protected boolean currentNode = true;
	/**
	 * Stays -1 unless a dump is read; rows get a dump time cell only when this value is above
	 * zero.
	 */
	protected long dumpTime = -1;
	
	
	public void init()
	{
		// Live processes are used when no node is named, the name is empty, the name is "all", or
		// it equals this machine's id; any other name selects that node's dump.
		currentNode = (this.clusterNode == null || this.clusterNode.length() == 0 || this.clusterNode.equals("all") || this.clusterNode.equals(Configuration.getMachineNameUid()));
		
		initColumns();
		initFilters();
		initProcesses();
		initData();
	}
	
	protected void initColumns()
	{
		ArrayList<GridColumn> tmpColumns = new ArrayList<GridColumn>();

		tmpColumns.add(GridTableHelper.createGridColumn(1, "Type", 100));
		tmpColumns.add(GridTableHelper.createGridColumn(1, "Name (ID)", 200));
		tmpColumns.add(GridTableHelper.createGridColumn(1, "Thread", 90));
		tmpColumns.add(GridTableHelper.createGridColumn(1, "User", 80));
		tmpColumns.add(GridTableHelper.createGridColumn(1, "Host", 90));
		tmpColumns.add(GridTableHelper.createGridColumn(1, "Description", 150));
		tmpColumns.add(GridTableHelper.createGridColumn(1, "Status", -1));
		
		tmpColumns.add(GridTableHelper.createGridColumn(1, "Start", 120));
		
		tmpColumns.add(GridTableHelper.createGridColumn(1, "Minutes", 60));
		tmpColumns.add(GridTableHelper.createGridColumn(1, "CPU Limit", 70));
		
		
		if(!this.currentNode)
			tmpColumns.add(GridTableHelper.createGridColumn(1, "Dump Time", 120));
		
		setColumns(tmpColumns.toArray(new GridColumn[tmpColumns.size()]));
	}
	
	protected void initFilters()
	{
		if(columns == null) return;
		
		// Start (index 7) gets no client filter, while Minutes and CPU Limit get number filters.
		columns[0].setClientColumnFilter( "select" );
		columns[1].setClientColumnFilter( "text" );
		columns[2].setClientColumnFilter( "text" );
		columns[3].setClientColumnFilter( "text" );
		columns[4].setClientColumnFilter( "text" );
		columns[5].setClientColumnFilter( "text" );
		columns[6].setClientColumnFilter( "text" );
		columns[8].setClientColumnFilter( "number" );
		columns[9].setClientColumnFilter( "number" );
	}
	

	protected void initProcesses()
	{
		// A process array that is already in place is kept, so processes are loaded only while the
		// field is null.
		if(processes == null)
		{
			if(currentNode)
			{
				ZalmeRioSystemProcessInfo[] tmp = ZalmeRioSystemMnager.getInstance().getProcesses();
				// Sorting is skipped for null or single-element results; a null result from the
				// manager yields an empty array below.
				if(tmp != null && tmp.length > 1)
				{
					Arrays.sort(tmp, ZalmeRioSystemProcessInfo.timeComparator);
				}
				
				processes = new ProcessInfo[tmp == null ? 0 : tmp.length];
				for(int i = 0; tmp != null && i < tmp.length; i++)
				{
					processes[i] = new ProcessInfo();
					processes[i].init(tmp[i]);
				}
				// Returning here keeps the live path from falling through to the dump branch.
				return;
			}
			else
			{
				// The key "processesDump" together with the node name picks which serialized dump
				// file is read.
				String path = ZalmeRioSystemActivityDumper.getDumpSerializedFilePath("processesDump", this.clusterNode);
				ZalmeRioSystemActivityDumpWrapper wrapper = ZalmeRioSystemActivityDumper.readDumpFromSerializedFile(path);
				if(wrapper != null)
				{
					dumpTime = wrapper.getTimestamp();
					List list = wrapper.getDumpedObjects();
					// toArray with a typed array returns a ProcessInfo[], so the cast holds; an
					// element of another type would raise ArrayStoreException.
					processes = (ProcessInfo[])list.toArray(new ProcessInfo[list.size()]);
				}
				else
				{
					// When no dump can be read, the grid shows zero rows instead of working with a
					// null array.
					processes = new ProcessInfo[0];
				}
			}
		}
	}

	
	protected void initData()
	{
		// One row per process and one cell per column; rows are eleven cells wide when Dump Time
		// is present.
		GridValue[][] tmpData = new GridValue[this.processes.length][columns.length];
		GridRow[] rows = new GridRow[tmpData.length];

		initData(processes, tmpData, rows, "rowmodel_");

		setData(tmpData);
		setRows(rows);
	
	}
	
	protected void initData(ProcessInfo[] processes, GridValue[][]data, GridRow[] rows, String prefix)
	{
		long now = System.currentTimeMillis();
		for(int i = 0; processes != null && i < processes.length; i++)
		{
			ProcessInfo process = processes[i];
			String id = process.getId().toString();
			String name = process.getName();
			String objectId = process.getObjectId();
			// An object id is appended only when it is non-empty: name "Backup" with object id
			// "42" becomes "Backup (42)".
			if(objectId != null && objectId.length() > 0)
			{
				name += " (" + objectId + ")";
			}

			String description = process.getDescription();
			String type = process.getType();
			String status = process.getStatusMessage();
			// A null status message becomes an empty string, and user and host get the same
			// treatment below; the thread name and description are passed through as returned.
			if(status == null) status = "";
			
			rows[i] = new GridRow(id);
			Properties prop = new Properties();
			prop.setProperty("id", id);
			rows[i].setUserData(prop);

			
			data[i][0] = new GridValue( type );
			data[i][1] = new GridValue( name );
			data[i][2] = new GridValue( process.getThreadName() );
			data[i][3] = new GridValue( (process.getUser() == null) ? "" : process.getUser() );
			data[i][4] = new GridValue( (process.getHost() == null) ? "" : process.getHost() );
			data[i][5] = new GridValue(description);
			data[i][6] = new GridValue(status);
			
			long time = process.getStartTime();
			String date = "";
			String min = "";
			
			// A start time above zero fills both Start and Minutes: a process started 150,000 ms
			// ago shows "2.5". Otherwise both cells are blank.
			if(time > 0) 
			{
				date = this.dateFormat.format( new Date(time) );
				double diff = now - time;
				diff = diff / 1000.0 / 60.0;
				min = decFormat.format(diff);
			}
			
			data[i][7] = new GridValue( date );
			data[i][8] = new GridValue( min );
			
			double cpu = process.getCpu();
			// A CPU value of zero or less shows blank; otherwise it is formatted with up to two
			// decimals, so 12.5 shows "12.5".
			String cpuStr = cpu > 0 ? decFormat.format(cpu) : "" ;
			data[i][9] = new GridValue( cpuStr );
			
			// Only dump-sourced grids have index 10, and every row shows the same dump timestamp.
			if(!this.currentNode && this.dumpTime > 0)
			{
				data[i][10] = new GridValue( this.dateFormat.format( new Date(this.dumpTime)) );
			}
		}
	}

	public String getClusterNode()
	{
		return clusterNode;
	}

	public void setClusterNode( String clusterNode )
	{
		this.clusterNode = clusterNode;
	}

}
