/*
 * Builds a three-column grid of every property key known to the configuration's property manager,
 * showing the user-set value and the value it falls back to. init sets up columns, then filters,
 * then loads keys, then builds rows, in that order. The key array is loaded once and reused. Each
 * row carries a Properties bag with id, customValue and defaultValue for use on the client side.
 */
package zalmerio.eye.site.ui.grid.models.support;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import zalmerio.config.Configuration;
import zalmerio.config.PropertyManager;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridRow;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;

public class SystemPropertiesGridTableModel  extends GridTableModel
{
	protected SimpleDateFormat dateFormat = new SimpleDateFormat(Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormat", "MM/dd/yyyy HH:mm:ss"));
	protected DecimalFormat decFormat = new DecimalFormat("#.##");
	/**
	 * Marker shown in place of a user value that is set but empty, so it can be told apart from an
	 * unset key, which shows as an empty cell; its text is configurable and defaults to
	 * <EMPTY_STRING>.
	 */
	protected String EMPTY_STRING = Configuration.getInstance().getPropertiesManager().getProperty("support.advanced.properties.emptyString", "<EMPTY_STRING>");
	/**
	 * Filled by initProperties and still null before it runs; initData sizes the grid from its
	 * length.
	 */
	protected String[] keys;


	public void init()
	{
		// Columns must exist before initFilters, which indexes the columns array directly.
		initColumns();
		initFilters();
		initProperties();

		initData();
	}

	protected void initColumns()
	{

		List list = new ArrayList();

		//0
		list.add(GridTableHelper.createGridColumn(1, "Name", -1));

		//1
		list.add(GridTableHelper.createGridColumn(1, "Custom", -1));

		//2
		list.add(GridTableHelper.createGridColumn(1, "Default", -1));



		this.setColumns((GridColumn[]) list.toArray(new GridColumn[list.size()]));
	}


	protected void initFilters()
	{
		if (columns != null)
		{
			columns[0].setClientColumnFilter("text");
			columns[1].setClientColumnFilter("text");
			columns[2].setClientColumnFilter("text");

		}
	}

	protected void initProperties()
	{
		// Keys are fetched only once per model instance; a failure is logged and leaves keys null.
		if (keys != null)
			return;

		try
		{
			PropertyManager propMgr = Configuration.getInstance().getPropertiesManager();
			if (propMgr == null)
				return;
			
			List l = propMgr.getAllPropertiesKys();

			if (l != null)
			{
				keys = (String[]) l.toArray(new String[l.size()]);
			}	
		}
		catch (Throwable e)
		{
			log.error("Failed to init properties", e);
		}
	}


	protected void initData()
	{
		GridValue[][] data = new GridValue[keys.length][columns.length];
		GridRow[] rows = new GridRow[data.length];

		initData(keys, data, rows, "rowmodel_");

		this.setData(data);
		this.setRows(rows);
	}


	protected void initData(String[] keys, GridValue[][] data, GridRow[] rows, String prefix)
	{
		PropertyManager propMgr = Configuration.getInstance().getPropertiesManager();
		Properties userProp = propMgr.getUserProperties();
		Properties customProp = propMgr.getCustomProperties();
		Properties defaultProp = propMgr.getDefaultsProperties();
		

		for (int i=0;i<keys.length;i++)
		{
			String key = keys[i];
			// The Custom column shows the user property; a null here means the key has no user
			// value and shows as an empty cell.
			String value = userProp.getProperty(key);
			if (value != null && value.length() == 0)
			{
				value = EMPTY_STRING;
			}

			// The fallback is the custom value when present, else the default; for example, a key
			// missing from custom properties but set to 5 in defaults shows 5.
			String defaultValue = customProp.getProperty(key);
			if (defaultValue == null)
			{
				defaultValue = defaultProp.getProperty(key);
			}
			rows[i] = new GridRow(key);

			Properties prop = new Properties();
			prop.setProperty("id", key);
			// Nulls are turned into empty strings because Properties.setProperty does not accept
			// null values.
			prop.setProperty("customValue", value == null ? "" : value);
			prop.setProperty("defaultValue", defaultValue == null ? "" : defaultValue);

			rows[i].setUserData(prop);

			data[i][0] = new GridValue(key);
			data[i][1] = new GridValue(value == null ? "" : value);
			data[i][2] = new GridValue(defaultValue == null ? "" : defaultValue);

		}
	}
}
