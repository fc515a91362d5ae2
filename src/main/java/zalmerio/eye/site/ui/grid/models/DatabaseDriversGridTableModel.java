/*
 * Lists the database drivers known to the driver manager, with each driver's load status, name and
 * version. init builds the columns, then the filters, then the driver list if none was set, and
 * finally the grid rows. For each driver it checks whether the driver is available. It also
 * stores, as row user data, a link, a download URL and a flag saying whether that URL is present.
 */
package zalmerio.eye.site.ui.grid.models;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

import zalmerio.config.Configuration;
import zalmerio.eye.media.db.XpoDriverInfo;
import zalmerio.eye.media.db.XpoDriversManager;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridRow;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.util.ZalmerioUtil;

public class DatabaseDriversGridTableModel extends GridTableModel {

	protected XpoDriverInfo[] driversInfo;
	
	protected HashSet includeSet = null;

	/**
	 * The pattern comes from the htmlInputDateFormat property, falling back to the given default.
	 * dateFormat is built from it once for each model instance.
	 */
	protected String format = Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormat", "MM/dd/yyyy HH:mm:ss");

	protected SimpleDateFormat dateFormat = new SimpleDateFormat(format);

	public XpoDriverInfo[] getDriversInfo() {
		return driversInfo;
	}

	public void setDriversInfo(XpoDriverInfo[] driversInfo) {
		this.driversInfo = driversInfo;
	}

	/**
	 * initData sizes its arrays from driversInfo and columns, so both must be filled by the
	 * earlier steps first.
	 */
	public void init() {
		
		initColumns();

		initFilters();
		
		initDriversInfo();

		initData();
	}

	protected void initColumns()
	{
		ArrayList list = new ArrayList();
		
		list.add(GridTableHelper.createGridColumn(1, "Database Name", 120));
		
		list.add(GridTableHelper.createGridColumn(1, "JDBC Status", 120));

		list.add(GridTableHelper.createGridColumn(1, "Driver Name", -1));
		
		list.add(GridTableHelper.createGridColumn(1, "Driver Version", 100));
				
		setColumns((GridColumn[])list.toArray(new GridColumn[list.size()]));
	}

	protected void initFilters()
	{
		if(columns != null)
		{
			// Only the database name and status columns get filters; they both use select lists.
			columns[0].setClientColumnFilter("select");
			
			columns[1].setClientColumnFilter("select");
		}
	}
	
	protected void initDriversInfo()
	{
		// Asks the manager for drivers only when no array was supplied.
		if(driversInfo == null)
		{
			XpoDriversManager driverMgr = XpoDriversManager.getInstance();
			
			List list = driverMgr.getAllDriversList();
			
			setDriversInfo((XpoDriverInfo[])list.toArray(new XpoDriverInfo[list.size()]));
		}
	}

	protected void initData()
	{
		GridValue[][] data = new GridValue[driversInfo.length][columns.length];

		GridRow[] rows = new GridRow[data.length];

		XpoDriversManager driverMgr = XpoDriversManager.getInstance();
		
		initData(driverMgr, driversInfo, data, rows, "rowmodel_");

		setData(data);

		setRows(rows);
	}

	protected void initData(XpoDriversManager driverMgr, XpoDriverInfo[] driversInfo, GridValue[][] data, GridRow[] rows, String prefix)
	{
		for(int i = 0; i < driversInfo.length; i++)
		{
			XpoDriverInfo driverInfo = driversInfo[i];

			String id = driverInfo.getXpoDriverName();
			
			// The row id is the driver name with spaces turned into underscores, so "My Db"
			// becomes "My_Db". The unchanged name is what the first column shows.
			id = ZalmerioUtil.replaceAll(id, " ", "_");
			
			String databaseName = driverInfo.getXpoDriverName();
			
			String driverName = driverInfo.getDriverName();
			
			String version = driverInfo.getDriverVersion();
			
			String status = "Not Available";
			
			// Status starts as "Not Available" and becomes "Ready" only when checkDriver returns
			// true. Any Throwable, including errors, is logged and shown as "Unable to load
			// driver", so one failing driver still lets the remaining rows be built.
			try
			{
				boolean driverAvailable = driverMgr.checkDriver(driverInfo.getDriverName());
				
				status = driverAvailable ? "Ready" : "Not Available";
			}
			catch(Throwable e)
			{
				log.error("Failed to load driver " + driverName + " , " + databaseName, e);
			
				status = "Unable to load driver";
			}
			
			rows[i] = new GridRow(id);

			Properties prop = new Properties();
			
			String link = driverInfo.getDriverJspUrl();
			
			// The driver name is added as a query parameter only when the JSP URL has no query
			// string yet. A URL that already contains "?" is kept unchanged.
			if(link.indexOf("?") == -1)
			{
				link += "?DriverName=" + driverInfo.getDriverName();
			}
			
			prop.setProperty("link", link);
			
			String url = driverInfo.getUrl();
			
			// A null URL is treated as empty, which stores isDownloadable as "false" and url as
			// "".
			if(url == null)
			{
				url = "";
			}
			
			prop.setProperty("isDownloadable", String.valueOf(url.length() > 0));
			
			prop.setProperty("url", url);
			
			rows[i].setUserData(prop);
			
			data[i][0] = new GridValue(databaseName);
			
			data[i][1] = new GridValue(status);
			
			data[i][2] = new GridValue(driverName);
			
			data[i][3] = new GridValue(version);
		}
	}
}
