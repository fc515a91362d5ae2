/*
 * Builds a ten-column grid of the processes reported by the system manager: type, name, thread,
 * user, host, description, status, start time, minutes running and CPU. init sets the columns,
 * then their filters, then loads and sorts the processes, then builds one row per process keyed by
 * its id. Once processes is set it is reused rather than fetched again. Elapsed minutes for all
 * rows are measured against one timestamp taken per build.
 */
package zalmerio.eye.site.ui.grid.models;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;
import java.util.regex.Pattern;

import zalmerio.config.Configuration;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridRow;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.system.ZalmeRioSystemMnager;
import zalmerio.eye.system.ZalmeRioSystemProcessInfo;

public class SystemProcessesGridTableModel extends GridTableModel
{
	protected SimpleDateFormat dateFormat;
	protected DecimalFormat decFormat;
	protected ZalmeRioSystemProcessInfo[] processes;
	
	public SystemProcessesGridTableModel()
	{
		this.dateFormat = new SimpleDateFormat( 
				Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormat", "MM/dd/yyyy HH:mm:ss"));	
		// Formats with at most two decimals and no trailing zeros, for example 1.5 as "1.5" and
		// 2.0 as "2".
		this.decFormat = new DecimalFormat("#.##");
	}
	
	public void init()
	{
		initColumns();
		initFilters();
		initProcesses();
		initData();
	}

	protected void initColumns()
	{
		ArrayList list = new ArrayList();
		list.add( GridTableHelper.createGridColumn( 1, "Type" , 100) );
		list.add( GridTableHelper.createGridColumn( 1, "Name" , 200) );
		list.add( GridTableHelper.createGridColumn( 1, "Thread" , 100) );
		list.add( GridTableHelper.createGridColumn( 1, "User" , 75) );
		list.add( GridTableHelper.createGridColumn( 1, "Host" , 75) );
		list.add( GridTableHelper.createGridColumn( 1, "Description" , 100) );
		list.add( GridTableHelper.createGridColumn( 1, "Status" , -1) );
		list.add( GridTableHelper.createGridColumn( 1, "Start" , 120) );
		list.add( GridTableHelper.createGridColumn( 1, "Min" , 60) );
		list.add( GridTableHelper.createGridColumn( 1, "CPU" , 40) );
		
		GridColumn[] cols = (GridColumn[])list.toArray(new GridColumn[list.size()]);
        setColumns(cols);
	}
	
	protected void initFilters()
	{
		if( columns != null )
		{
			// Start at index 7 gets no client filter, while Min and CPU use numeric filters.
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
	}	
	
	protected void initProcesses()
	{
		// Processes are fetched only once. Arrays with zero or one entry are left unsorted.
		if(processes == null)
		{
			ZalmeRioSystemMnager manager = ZalmeRioSystemMnager.getInstance();
        	processes = manager.getProcesses();
        	if(processes != null && processes.length > 1)
        	{
        		Arrays.sort(processes, ZalmeRioSystemProcessInfo.timeComparator);
        	}
		}
	}
	
	protected void initData()
	{
		// A null process array yields an empty grid rather than failing.
		ZalmeRioSystemProcessInfo[] list = processes != null ? processes : new ZalmeRioSystemProcessInfo[0];
		GridValue[][] data = new GridValue[list.length][columns.length];
		GridRow[] rows = new GridRow[data.length];
		initData(list, data, rows, "rowmodel_");
		
		setData(data);
		setRows(rows);
	}

	protected void initData(
			ZalmeRioSystemProcessInfo[] processes, 
			GridValue[][] data, 
			GridRow[] rows, 
			String prefix
			)
	{
		// One timestamp serves every row, so all Min values are measured from the same instant.
		long now = System.currentTimeMillis();

		Pattern.compile("([^\\s\\(]+\\s*)/([^\\s\\)]+)");
		
		for(int i=0; i<processes.length; i++)
		{
			ZalmeRioSystemProcessInfo process = processes[i];
			String id = process.getId().toString();
			String name = process.getName();
			{
				// Appends the object id when one is present, for example "Indexer" with id "42"
				// becomes "Indexer (42)".
				String objectId = process.getObjectId();
				if(objectId != null && objectId.length() > 0)
				{
					name += ( " (" + objectId + ")" );
				}
			}
			
			String description = process.getDesc();
			String type = process.getType();
			
			JobStatus jobStatus = process.getJobStatus();
            // Status is blank when the process has no job status or the status reports none.
            String status = jobStatus != null ? jobStatus.getCurrentStatus() : "";
            if(status == null) status = "";
            
			rows[i] = new GridRow(id);
			Properties prop = new Properties();
	        prop.setProperty("id",id);
	        
			rows[i].setUserData(prop);
			
			data[i][0] = new GridValue(type);
			data[i][1] = new GridValue(name);
			data[i][2] = new GridValue(process.getThreadName());
			data[i][3] = new GridValue(process.getUser() == null? "" :  process.getUser().getName());
			data[i][4] = new GridValue(process.getHost() == null? "" :  process.getHost());
			data[i][5] = new GridValue(description);
			data[i][6] = new GridValue(status);
			long time = process.getStartTime();
			String date = "";
			String min = "";
			// A start time of zero or less leaves both Start and Min blank. Otherwise minutes =
			// (now − start) / 60000, so a process started 90,000 ms ago shows "1.5".
			if(time > 0)
			{
				date = dateFormat.format( new Date(time) );
				double diff = (double)(now - time);
				diff = diff/1000.0/60.0;
				min = decFormat.format(diff);
			}
			data[i][7] = new GridValue(date);
			data[i][8] = new GridValue(min);
			{
				double cpu = process.getCpu();
				// A CPU value of zero or less shows as blank instead of "0".
				String cpuStr = cpu > 0.0 ? decFormat.format(cpu) : "";
				data[i][9] = new GridValue(cpuStr);
			}
		}
	}
}
