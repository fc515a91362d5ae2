/*
 * Builds a grid of HTTP sessions, one row per session, showing user name, IP, host name, creation
 * time, session id and status. init first decides from clusterNode whether the sessions come from
 * the live session manager or from a serialized dump of another cluster node. It then builds the
 * columns, the filters, the session array and the cell data, in that order. The columns must exist
 * first because the dump-only "Dump Time" column changes columns.length, and initData uses that
 * length to size every row.
 */
package zalmerio.eye.site.ui.grid.models.support;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import zalmerio.config.Configuration;
import zalmerio.eye.site.SessionInfo;
import zalmerio.eye.site.ZalmerioSessionsManager;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridRow;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.system.ZalmeRioSystemActivityDumpWrapper;
import zalmerio.eye.system.ZalmeRioSystemActivityDumper;
import zalmerio.support.sessions.HTTPSessionInfo;

public class SystemHTTPSessionsGridTableModel  extends GridTableModel
{

	/**
	 * The pattern comes from the "htmlInputDateFormat" configuration property, with month/day/year
	 * and 24-hour time as the fallback; it formats both creation and dump times.
	 */
	protected SimpleDateFormat dateFormat = new SimpleDateFormat( Configuration.getInstance().getPropertiesManager().getProperty( "htmlInputDateFormat", "MM/dd/yyyy HH:mm:ss" ) );
	protected DecimalFormat decFormat = new DecimalFormat("#.##");
	protected HTTPSessionInfo[] httpSessionInfos;
	protected String clusterNode = null;
	protected boolean currentNode = true;
	/**
	 * Stays -1 unless a dump is read; initData fills the dump time cell only when this value is
	 * above zero.
	 */
	protected long dumpTime = -1;

	public void init()
	{
		// Local data is used when no node is named, the name is empty, the name is "all", or it
		// equals this machine's id; any other name selects that node's dump file.
		currentNode = (this.clusterNode == null || this.clusterNode.length() == 0 || this.clusterNode.equals("all") || this.clusterNode.equals(Configuration.getMachineNameUid()));
		
		initColumns();
		initFilters();
		initUserSessions();
		initData();
	}
	
	protected void initColumns()
	{
		ArrayList<GridColumn> tmpColumns = new ArrayList<GridColumn>();
		tmpColumns.add(GridTableHelper.createGridColumn(1, "User Name", 150));
		tmpColumns.add(GridTableHelper.createGridColumn(1, "User IP", 200));
		tmpColumns.add(GridTableHelper.createGridColumn(1, "User Host Name", 200));
		tmpColumns.add(GridTableHelper.createGridColumn(1, "Session Creation Time", 150));
		tmpColumns.add(GridTableHelper.createGridColumn(1, "Session ID", 300));
		tmpColumns.add(GridTableHelper.createGridColumn(1, "Status", -1));
		
		if(!this.currentNode)
			tmpColumns.add(GridTableHelper.createGridColumn(1, "Dump Time", 120));
		
		setColumns(tmpColumns.toArray(new GridColumn[tmpColumns.size()]));
		
		// Index 5 is Status, whose cells for invalidated sessions hold a span with a CSS class, so
		// this column renders HTML.
		columns[5].setHTML(true);
	}
	
	protected void initFilters()
	{
		if(columns == null) return;
		
		columns[0].setClientColumnFilter( "text" );
		columns[1].setClientColumnFilter( "text" );
		columns[2].setClientColumnFilter( "text" );
		columns[3].setClientColumnFilter( "text" );
		columns[4].setClientColumnFilter( "text" );
		columns[5].setClientColumnFilter( "text" );
	}
	

	protected void initUserSessions()
	{
		// An array that is already in place is kept, so sessions are loaded only when the field is
		// still null.
		if(httpSessionInfos == null)
		{
			if(currentNode)
			{
				// Each live session info is wrapped in an HTTPSessionInfo, the same type the dump
				// holds, so both sources reach initData in one form.
				SessionInfo[] tmp = ZalmerioSessionsManager.getInstance().getAllSessionInfos();
				httpSessionInfos = new HTTPSessionInfo[tmp.length];
				for(int i = 0; i < tmp.length; i++)
				{
					httpSessionInfos[i] = new HTTPSessionInfo();
					httpSessionInfos[i].init(tmp[i]);
				}
			}
			else
			{
				String path = ZalmeRioSystemActivityDumper.getDumpSerializedFilePath("httpSessionsDump", this.clusterNode);
				ZalmeRioSystemActivityDumpWrapper wrapper = ZalmeRioSystemActivityDumper.readDumpFromSerializedFile(path);
				if(wrapper != null)
				{
					dumpTime = wrapper.getTimestamp();
					List list = wrapper.getDumpedObjects();
					// toArray with a typed array returns an HTTPSessionInfo[], so the cast holds;
					// a dumped element of another type would raise ArrayStoreException.
					httpSessionInfos = (HTTPSessionInfo[])list.toArray(new HTTPSessionInfo[list.size()]);
				}
				else
				{
					// When no dump can be read, the grid shows zero rows rather than reaching
					// initData with a null array.
					httpSessionInfos = new HTTPSessionInfo[0];
				}
			}
		}
	}
	
	
	protected void initData()
	{
		// One row per session and one cell per column; when the Dump Time column is present, each
		// row has seven cells.
		GridValue[][] tmpData = new GridValue[this.httpSessionInfos.length][columns.length];
		GridRow[] rows = new GridRow[tmpData.length];

		initData(httpSessionInfos, tmpData, rows, "rowmodel_");

		setData(tmpData);
		setRows(rows);
	
	}

	protected void initData(HTTPSessionInfo[] httpSessionInfos, GridValue[][]data, GridRow[] rows, String prefix)
	{
		long now = System.currentTimeMillis();
		for(int i = 0; httpSessionInfos != null && i < httpSessionInfos.length; i++)
		{
			HTTPSessionInfo httpSessionInfo = httpSessionInfos[i];
			String id = httpSessionInfo.getId().toString();
			// Both the row key and its "id" user property come from the session info id.
			rows[i] = new GridRow(id);
			Properties prop = new Properties();
			prop.setProperty("id", id);
			rows[i].setUserData(prop);

			
			data[i][0] = new GridValue( (httpSessionInfo.getUserName() == null) ? "" : httpSessionInfo.getUserName() );
			data[i][1] = new GridValue( (httpSessionInfo.getUserIp() == null) ? "" : httpSessionInfo.getUserIp() );
			data[i][2] = new GridValue( (httpSessionInfo.getUserHostName() == null) ? "" : httpSessionInfo.getUserHostName() );
			
			long time = httpSessionInfo.getSessionCreationTime();
			String date = "";
			// A creation time of zero or less leaves the cell as an empty string instead of
			// formatting it as a date.
			if(time > 0) 
			{
				date = this.dateFormat.format( new Date(time) );
				double diff = now - time;
				diff = diff / 1000.0 / 60.0;
			}
			data[i][3] = new GridValue( date );

			data[i][4] = new GridValue( (httpSessionInfo.getSessionId() == null) ? "" : httpSessionInfo.getSessionId() );

			
			int sessionStatus = httpSessionInfo.getSessionStatus();
			// status 1 marks an invalidated session
			String status = (sessionStatus == 1) ? "<span class=\"RESULT_COL_FAIL\">Invalidated</span>" : "OK";
			data[i][5] = new GridValue( status );
			
			// Only dump-sourced grids have the Dump Time column, and every row gets the same dump
			// timestamp; if the dump had no positive timestamp, that cell stays unset.
			if(!this.currentNode && this.dumpTime > 0)
			{
				data[i][6] = new GridValue( this.dateFormat.format( new Date(this.dumpTime)) );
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
