/*
 * Builds a seven-column support-dashboard grid of computed logs. init must set the columns first,
 * because the filters and the size of the data array depend on them; it then runs a one-time
 * "computation" support query limited to log data, and finally builds the rows. The fetched
 * ComputationInfo entries are cached in logs and sorted by logsComparator. Each row is keyed by
 * log id and shows the display name, the host and applications looked up for that id, the parent
 * module, the status, and start and end times formatted by dateFormat.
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
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridRow;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.util.hosts.HostsManager;
import zalmerio.support.SupportManager;
import zalmerio.support.SupportQuery;
import zalmerio.support.SupportQueryHandler;
import zalmerio.support.computation.ComputationInfo;
import zalmerio.support.computation.ComputationResultData;

public class SupportDashboardLogsGridTableModel extends GridTableModel {

	/**
	 * The pattern comes from the htmlInputDateFormat property, with MM/dd/yyyy HH:mm:ss as the
	 * fallback, and one formatter serves every row.
	 */
	protected SimpleDateFormat dateFormat = new SimpleDateFormat(Configuration
			.getInstance().getPropertiesManager().getProperty(
					"htmlInputDateFormat", "MM/dd/yyyy HH:mm:ss"));

	/**
	 * Null until initLogs receives log data; initData then builds an empty grid.
	 */
	protected ComputationInfo[] logs = null;

	public void init() {
		initColumns();
		initFilters();
		initLogs();
		initData();
	}

	protected void initColumns() {
		ArrayList list = new ArrayList();
		list.add(GridTableHelper.createGridColumn(1, "Name", -1));
		list.add(GridTableHelper.createGridColumn(1, "Host", 100));
		list.add(GridTableHelper.createGridColumn(1, "Applications", 120));
		list.add(GridTableHelper.createGridColumn(1, "Parent", 100));
		list.add(GridTableHelper.createGridColumn(1, "Status", 100));
		list.add(GridTableHelper.createGridColumn(1, "Data Start Time", 150));
		list.add(GridTableHelper.createGridColumn(1, "Data End Time", 150));
		setColumns((GridColumn[]) list.toArray(new GridColumn[list.size()]));
		// Columns 5 and 6 hold span-wrapped times built in initData, so they are flagged as HTML.
		columns[5].setHTML(true);
		columns[6].setHTML(true);
	}

	protected void initFilters() {
		// Name, Host, Applications and Parent get free-text filters; Status gets a select filter.
		if(columns != null) {
			columns[0].setClientColumnFilter("text");
			columns[1].setClientColumnFilter("text");
			columns[2].setClientColumnFilter("text");
			columns[3].setClientColumnFilter("text");
			columns[4].setClientColumnFilter("select");
		}
	}

	protected void initLogs() {
		// Fetched only while logs is null, so a repeated init reuses the cached, sorted array.
		if (logs == null) {
			HashMap queryData = new HashMap();
			ComputationResultData result = null;
			SupportQuery supportQuery = new SupportQuery("computation", queryData);
			// Requests log data only, with no host data.
			supportQuery.setAddLogs(true);
			supportQuery.setAddHosts(false);
			SupportManager mgr = SupportManager.getInstance();
			SupportQueryHandler handler = mgr.getSupportHandlerByQuery(supportQuery);
			if (handler != null) {
				handler.process(supportQuery);
				result = (ComputationResultData) handler.getQueryResult().getData();
			}
			// A missing handler, a null result or a result without log data returns early and
			// leaves logs null.
			HashMap logsComputationInfoMap = result == null ? null : result.getLogsData();
			if (logsComputationInfoMap == null) {
				return;
			}
			Collection col = logsComputationInfoMap.values();
			logs = (ComputationInfo[]) col.toArray(new ComputationInfo[col.size()]);
			// Arrays of zero or one entry are left unsorted.
			if (logs != null && logs.length > 1) {
				Arrays.sort(logs, logsComparator);
			}
		}
	}

	protected void initData() {
		// The local copy shadows the field so a null list becomes zero rows; each row gets one
		// cell per column.
		ComputationInfo[] logs = this.logs == null ? new ComputationInfo[0] : this.logs;
		GridValue[][] data = new GridValue[logs.length][columns.length];
		GridRow[] rows = new GridRow[data.length];
		initData(logs, data, rows, "rowmodel_");
		setData(data);
		setRows(rows);
	}

	protected void initData(ComputationInfo[] logs, GridValue[][] data, GridRow[] rows, String prefix) {
		// Both managers are obtained once here and shared by the host and application lookups for
		// every row.
		HostsManager hostsMgr = HostsManager.getInstance();
		MetaDataManager metaMgr = new MetaDataManager();
		for (int i = 0; i < logs.length; i++) {
			ComputationInfo log = logs[i];
			String id = log.getLogId();
			String name = log.getLogName();
			// A null log name becomes an empty string before it is passed to getDisplayLogName.
			if (name == null) {
				name = "";
			}
			String startTime = "";
			long indexStartTime = log.getMinComputationDate();
			// A date of zero or less stays blank; for example, a minimum computation date of 0
			// leaves the Data Start Time cell empty.
			if (indexStartTime > 0) {
				startTime = dateFormat.format(new Date(indexStartTime));
				startTime = "<span class=\"SMALLTEXT\" style=\"font-size:8pt\">" + startTime + "</span>";
			}
			String endTime = "";
			long indexEndTime = log.getMaxComputationDate();
			if (indexEndTime > 0) {
				endTime = dateFormat.format(new Date(indexEndTime));
				endTime = "<span class=\"SMALLTEXT\" style=\"font-size:8pt\">" + endTime + "</span>";
			}
			// Rows are keyed by log id, not by name, so two logs with the same name still get
			// separate row ids when their ids differ.
			rows[i] = new GridRow(id);
			Properties prop = new Properties();
			prop.setProperty("id", id);
			rows[i].setUserData(prop);
			data[i][0] = new GridValue(getDisplayLogName(name, id));
			data[i][1] = new GridValue(getHostForLog(hostsMgr, id));
			data[i][2] = new GridValue(getApplicationsForLog(metaMgr, id));
			// The Parent column shows the module name, with null shown as empty.
			data[i][3] = new GridValue(log.getModuleName() == null ? "" : log.getModuleName());
			data[i][4] = new GridValue(log.getStatus());
			data[i][5] = new GridValue(startTime);
			data[i][6] = new GridValue(endTime);
		}
	}

	// Dashboard logs first, then existing ones, then by log name ignoring case
	public static final Comparator logsComparator = new Comparator() {
		public int compare(Object o1, Object o2) {
			ComputationInfo info1 = (ComputationInfo) o1;
			ComputationInfo info2 = (ComputationInfo) o2;
			if (info1.isUseInDashboard() != info2.isUseInDashboard()) {
				return info1.isUseInDashboard() ? -1 : 1;
			}
			if (info1.isExists() != info2.isExists()) {
				return info1.isExists() ? -1 : 1;
			}
			// A null name compares as an empty string, so an unnamed log sorts ahead of named ones
			// within the same dashboard and existence group.
			String name1 = info1.getLogName() == null ? "" : info1.getLogName();
			String name2 = info2.getLogName() == null ? "" : info2.getLogName();
			return name1.toLowerCase().compareTo(name2.toLowerCase());
		}
	};

}
