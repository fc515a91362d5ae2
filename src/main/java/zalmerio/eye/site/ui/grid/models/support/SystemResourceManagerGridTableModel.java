/*
 * Builds a five-column grid of thread-count limits held by the resource manager, one row per
 * ThreadsResourceLimitation. initProperties first gathers the general limitations in the manager's
 * sorted key order. It then adds the per-host extra limitations found under those same keys and
 * caches the result. initData turns each entry into a row whose user data holds a composite id and
 * whether that id is among the manager's default resources. Limitation types other than
 * ThreadsResourceLimitation are skipped in both loops.
 */
package zalmerio.eye.site.ui.grid.models.support;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import zalmerio.config.Configuration;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridRow;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.util.resource.ResourceLimitation;
import zalmerio.eye.util.resource.ResourceManager;
import zalmerio.eye.util.resource.ThreadsResourceLimitation;

public class SystemResourceManagerGridTableModel extends GridTableModel
{
	protected SimpleDateFormat dateFormat = new SimpleDateFormat(Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormat", "MM/dd/yyyy HH:mm:ss"));
	protected DecimalFormat decFormat = new DecimalFormat("#.##");
	/**
	 * Filled once by initProperties, with general limits first and per-host ones after them; this
	 * order becomes the row order.
	 */
	protected ThreadsResourceLimitation[] resources;


	public void init()
	{
		initColumns();
		initFilters();
		initProperties();

		initData();
	}

	protected void initColumns()
	{

		List list = new ArrayList();

		//0
		list.add(GridTableHelper.createGridColumn(1, "Consumer", -1));

		//1
		list.add(GridTableHelper.createGridColumn(1, "Runner Node", 150));

		//2
		list.add(GridTableHelper.createGridColumn(1, "Hosts", 150));

		//3
		list.add(GridTableHelper.createGridColumn(1, "Max Threads", 150));

		//4
		list.add(GridTableHelper.createGridColumn(1, "Threads Per Hosts", 150));




		this.setColumns((GridColumn[]) list.toArray(new GridColumn[list.size()]));
	}


	protected void initFilters()
	{
		if (columns != null)
		{
			columns[0].setClientColumnFilter("text");
			columns[1].setClientColumnFilter("text");
			columns[2].setClientColumnFilter("text");
			columns[3].setClientColumnFilter("number");
			columns[4].setClientColumnFilter("number");

		}
	}

	protected void initProperties()
	{
		if (resources != null)
			return;

		try
		{
			ResourceManager resourceMgr = ResourceManager.getInstance();

			if (resourceMgr == null)
				return;

			// A missing map is treated as empty so the loops below simply add nothing.
			HashMap resourceLimitationsMap = resourceMgr.getResourceLimitations();
			if (resourceLimitationsMap == null)
				resourceLimitationsMap = new HashMap();


			List list = new ArrayList();
			// sortMap supplies the key order, so the grid lists general limits in that sorted
			// order.
			List tmp = resourceMgr.sortMap(resourceLimitationsMap);
			for (Iterator iterator = tmp.iterator(); iterator.hasNext();)
			{
				String key = (String) iterator.next();
				ResourceLimitation res = (ResourceLimitation) resourceLimitationsMap.get(key);

				if (res == null || ! (res instanceof ThreadsResourceLimitation))
					continue;

				list.add(res);
			}


			// The extra map is keyed like the general one, but each value is itself a map of
			// limitations, so one key can yield several rows.
			resourceLimitationsMap = resourceMgr.getExtraResourceLimitations();

			if (resourceLimitationsMap == null)
				resourceLimitationsMap = new HashMap();


			// Reuses the sorted keys of the general map, so an extra entry is only reached when
			// its key also appears in the general map.
			for (Iterator iterator = tmp.iterator(); iterator.hasNext();)
			{
				String key = (String) iterator.next();
				HashMap resourceLimitationsMapByHost = (HashMap) resourceLimitationsMap.get(key);

				if (resourceLimitationsMapByHost == null || resourceLimitationsMapByHost.isEmpty())
					continue;

				for (Iterator iter = resourceLimitationsMapByHost.keySet().iterator(); iter.hasNext();)
				{
					String _key = (String) iter.next();
					ResourceLimitation resLimitation = (ResourceLimitation) resourceLimitationsMapByHost.get(_key);

					if (resLimitation == null || ! (resLimitation instanceof ThreadsResourceLimitation))
						continue;

					list.add(resLimitation);

				}



			} //extra

			// If anything above throws, the error is logged and resources stays null.
			this.resources = (ThreadsResourceLimitation[]) list.toArray(new ThreadsResourceLimitation[list.size()]);
		}
		catch (Throwable e)
		{
			log.error("Failed to init properties", e);
		}
	}


	protected void initData()
	{
		GridValue[][] data = new GridValue[resources.length][columns.length];
		GridRow[] rows = new GridRow[data.length];

		initData(resources, data, rows, "rowmodel_");

		this.setData(data);
		this.setRows(rows);
	}


	protected void initData(ThreadsResourceLimitation[] resources, GridValue[][] data, GridRow[] rows, String prefix)
	{

		HashMap defaultResMap = ResourceManager.getInstance().getDefaultResourceIdsSet();

		for (int i=0;i<resources.length;i++)
		{
			ThreadsResourceLimitation res = resources[i];

			String id = res.getKey();

			// The row is keyed by the bare key, so per-host rows share a row id with their general
			// entry; the host-qualified id goes into the user data instead.
			rows[i] = new GridRow(id);

			// An entry with key k and host h1 gets the id k#h1, while a null or empty host leaves
			// just k; this id is what gets checked against the default set.
			String key = res.getHost() == null || res.getHost().length() == 0 ? id : id + "#" + res.getHost();

			Properties prop = new Properties();
			prop.setProperty("id", key);


			prop.setProperty("isDefault", String.valueOf(defaultResMap.containsKey(key)));

			rows[i].setUserData(prop);

			data[i][0] = new GridValue(res.getConsumerType());
			data[i][1] = new GridValue(res.getRunnerNode() == null ? "" : res.getRunnerNode());
			// A null host is shown as the wildcard *, while an empty host is shown as an empty
			// cell.
			data[i][2] = new GridValue(res.getHost() == null ? "*" : res.getHost());

			// The overall maximum is shown only for entries without a host; per-host rows leave it
			// blank and show only the per-host limit.
			data[i][3] = new GridValue(res.getHost() == null || res.getHost().length() == 0 ? String.valueOf(res.getMaxNumberOfThreads()) : "");
			data[i][4] = new GridValue(String.valueOf(res.getMaxNumberOfThreadsPerHost()));
		} //for
	}
}
