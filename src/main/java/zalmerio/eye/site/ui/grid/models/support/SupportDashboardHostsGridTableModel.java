/*
 * Builds a four-column support-dashboard grid of computation hosts. init must set the columns
 * first, because the filters and the size of the data array both read them; it then fetches host
 * data once through a "computation" support query and builds the rows. The fetched ComputationInfo
 * entries are cached in hosts, sorted by hostsComparator and turned into one row each, keyed by
 * host name, with start and end times formatted by dateFormat.
 */
package zalmerio.eye.site.ui.grid.models.support;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;

import zalmerio.config.Configuration;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridRow;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.support.SupportManager;
import zalmerio.support.SupportQuery;
import zalmerio.support.SupportQueryHandler;
import zalmerio.support.computation.ComputationInfo;
import zalmerio.support.computation.ComputationResultData;

public class SupportDashboardHostsGridTableModel extends GridTableModel {

	/**
	 * The pattern comes from the htmlInputDateFormat property, with MM/dd/yyyy HH:mm:ss as the
	 * fallback, and one formatter serves every row.
	 */
	protected SimpleDateFormat dateFormat = new SimpleDateFormat(Configuration
			.getInstance().getPropertiesManager().getProperty(
					"htmlInputDateFormat", "MM/dd/yyyy HH:mm:ss"));

	/**
	 * Stays null until initLogs receives host data; initData treats null as no rows.
	 */
	protected ComputationInfo[] hosts = null;

	public void init() {
		initColumns();
		initFilters();
		initLogs();
		initData();
	}

	protected void initColumns() {
		ArrayList list = new ArrayList();
		list.add(GridTableHelper.createGridColumn(1, "Name", -1));
		list.add(GridTableHelper.createGridColumn(1, "Status", 100));
		list.add(GridTableHelper.createGridColumn(1, "Data Start Time", 150));
		list.add(GridTableHelper.createGridColumn(1, "Data End Time", 150));
		setColumns((GridColumn[]) list.toArray(new GridColumn[list.size()]));
		// The two time columns hold span markup built in initData, so they are flagged as HTML.
		columns[2].setHTML(true);
		columns[3].setHTML(true);
	}

	protected void initFilters() {
		// Column 0 (Name) gets a free-text filter and column 1 (Status) a select filter.
		if(columns != null) {
			columns[0].setClientColumnFilter("text");
			columns[1].setClientColumnFilter("select");
		}
	}

	protected void initLogs() {
		// The query runs only while hosts is null, so a repeated init reuses the cached, already
		// sorted array.
		if (hosts == null) {
			HashMap queryData = new HashMap();
			ComputationResultData result = null;
			SupportQuery supportQuery = new SupportQuery("computation", queryData);
			supportQuery.setAddLogs(false);
			supportQuery.setAddHosts(true);
			SupportManager mgr = SupportManager.getInstance();
			SupportQueryHandler handler = mgr.getSupportHandlerByQuery(supportQuery);
			// With no handler, result stays null and the method returns below, leaving hosts null.
			if (handler != null) {
				handler.process(supportQuery);
				result = (ComputationResultData) handler.getQueryResult().getData();
			}
			HashMap logsComputationInfoMap = result != null ? result.getHostsData() : null;
			if (logsComputationInfoMap == null) {
				return;
			}
			Collection col = logsComputationInfoMap.values();
			hosts = (ComputationInfo[]) col.toArray(new ComputationInfo[col.size()]);
			if (hosts != null && hosts.length > 1) {
				Arrays.sort(hosts, hostsComparator);
			}
		}
	}

	protected void initData() {
		// The local copy shadows the field, so an unfetched list yields an empty grid; data gets
		// one row per host and one cell per column.
		ComputationInfo[] hosts = this.hosts != null ? this.hosts : new ComputationInfo[0];
		GridValue[][] data = new GridValue[hosts.length][columns.length];
		GridRow[] rows = new GridRow[data.length];
		initData(hosts, data, rows, "rowmodel_");
		setData(data);
		setRows(rows);
	}

	protected void initData(ComputationInfo[] hosts, GridValue[][] data, GridRow[] rows, String prefix) {
		for (int i = 0; i < hosts.length; i++) {
			ComputationInfo host = hosts[i];
			String id = host.getHost();
			String name = host.getHost();
			String startTime = "";
			long indexStartTime = host.getMinComputationDate();
			// A date of zero or less leaves the cell blank, so a host whose minimum computation
			// date is 0 shows an empty Data Start Time.
			if (indexStartTime > 0) {
				startTime = dateFormat.format(new Date(indexStartTime));
				startTime = "<span class=\"SMALLTEXT\" style=\"font-size:8pt\">" + startTime + "</span>";
			}
			String endTime = "";
			long indexEndTime = host.getMaxComputationDate();
			if (indexEndTime > 0) {
				endTime = dateFormat.format(new Date(indexEndTime));
				endTime = "<span class=\"SMALLTEXT\" style=\"font-size:8pt\">" + endTime + "</span>";
			}
			// Both the row id and its "id" user property are the host name.
			rows[i] = new GridRow(id);
			Properties prop = new Properties();
			prop.setProperty("id", id);
			rows[i].setUserData(prop);
			data[i][0] = new GridValue(name);
			data[i][1] = new GridValue(host.getStatus());
			data[i][2] = new GridValue(startTime);
			data[i][3] = new GridValue(endTime);

		}
	}

	// Dashboard hosts first, then existing ones, then by host name ignoring case
	public static final Comparator hostsComparator = new Comparator() {
		public int compare(Object o1, Object o2) {
			ComputationInfo info1 = (ComputationInfo) o1;
			ComputationInfo info2 = (ComputationInfo) o2;
			if (info1.isUseInDashboard() != info2.isUseInDashboard()) {
				return info1.isUseInDashboard() ? -1 : 1;
			}
			if (info1.isExists() != info2.isExists()) {
				return info1.isExists() ? -1 : 1;
			}
			String name1 = info1.getHost();
			String name2 = info2.getHost();
			// Names are lowercased, so "Alpha" and "alpha" compare equal; Arrays.sort on objects
			// is stable, so such entries keep their fetched order.
			return name1.toLowerCase().compareTo(name2.toLowerCase());
		}
	};

}
