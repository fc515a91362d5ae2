/*
 * Builds a grid model that lists reports of one type, one row per report, with host, applications,
 * source, schedule, description, last run, result count, mail delivery and result retention.
 * reportType, which is "log" unless set, decides whether column 3 shows a transaction or a log, so
 * setReportType must be called before init. init then creates the columns, attaches client filters
 * by column index, loads reports when none were supplied, and fills one row per entry in the
 * reports array.
 */
package zalmerio.eye.site.ui.grid.models.support;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

import zalmerio.config.Configuration;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.ReportRuntime;
import zalmerio.eye.reports.ReportsManager;
import zalmerio.eye.reports.group.ReportGroup;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridRow;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.hosts.HostsManager;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.transaction.data.TransactionParadigm;

public class SupportReportsGridTableModel extends GridTableModel {
	
	protected String format = Configuration.getInstance().getPropertiesManager().
			getProperty("htmlInputDateFormat", "MM/dd/yyyy HH:mm:ss");
	
	protected SimpleDateFormat dateFormat = new SimpleDateFormat(format);
	
	protected Report[] reports;
	
	protected HashMap reportsToMeta = new HashMap();
	
	protected HashMap reportsMap = new HashMap();
	
	/**
	 * Only the value "transaction" changes behavior, through isTxExpo; any other value, including
	 * the default, gives the log layout.
	 */
	protected String reportType = "log";
	
	public Report[] getReports() {
		return reports;
	}
	
	public void setReports(Report[] reports) {
		this.reports = reports;
	}
	
	/**
	 * A null list becomes an empty array, so initData can always read reports.length.
	 */
	public void setReports(List reports) {
		
		setReports(reports == null ? new Report[0] : (Report[])reports.toArray(new Report[reports.size()]));
		
	}
	
	public void init() {
		initColumns();
		initFilters();
		initReports();
		initData();
		
	}
	
	protected boolean isTxExpo() {
		
		if (reportType != null  && reportType.equals("transaction")) {
			
			return true;
			
		}
		
		return false;
	}
	
	/**
	 * The eleven columns have fixed positions that initFilters and initData address by index.
	 * Column 3 changes its heading with the report type but stays at index 3, so those indexes
	 * hold in both modes.
	 */
	protected void initColumns() {
		ArrayList list = new ArrayList();
		
		list.add(GridTableHelper.createGridColumn(1, "Name (ID)", -1));
		list.add(GridTableHelper.createGridColumn(1, "Host", 100));
		list.add(GridTableHelper.createGridColumn(1, "Applications", 120));
		
		if (isTxExpo()) {
			list.add(GridTableHelper.createGridColumn(1, "Transaction", 150));		
		} else {
			list.add(GridTableHelper.createGridColumn(1, "Log (ID)", -1));
		}

		list.add(GridTableHelper.createGridColumn(6, "Mode", 50));
		list.add(GridTableHelper.createGridColumn(1, "Frequency", 130));
		
		
		list.add(GridTableHelper.createGridColumn(1, "Description", 150));
		list.add(GridTableHelper.createGridColumn(1, "Last Execution", 120));
		list.add(GridTableHelper.createGridColumn(2, "Results", 50));
		list.add(GridTableHelper.createGridColumn(1, "Send by Mail", 80));
		list.add(GridTableHelper.createGridColumn(1, "Maintenance ", 100));
		
		
		setColumns((GridColumn[])list.toArray(new GridColumn[list.size()]));		
		
		// The Source cell can hold the Not Available span, and Last Execution is rendered as HTML
		// and centered.
		columns[3].setHTML(true);
		
		
		
		columns[7].setHTML(true);

		columns[7].setAlign("center");
		
		
		
	}
	
	/**
	 * Column 9 gets a select filter because its cells hold only YES or NO; Results (8) gets a
	 * number filter.
	 */
	protected void initFilters() {
		
		if (columns != null) {
			
			columns[0].setClientColumnFilter("text");
			columns[1].setClientColumnFilter("text");
			columns[2].setClientColumnFilter("text");
			columns[3].setClientColumnFilter("text");
			
			columns[5].setClientColumnFilter("text");
			
			
			columns[7].setClientColumnFilter("text");
			
			columns[8].setClientColumnFilter("number");
			
			columns[9].setClientColumnFilter("select");
			
			
			columns[10].setClientColumnFilter("text");
			
		}
		
	}
	
	/**
	 * When none were given, loads every basic report of the current type for userContext. The
	 * first pass indexes each report by id in reportsMap and collects the ids not in childsSet.
	 * The second pass keeps each report whose id was collected, in the manager's order. A repeated
	 * id leaves the later report in reportsMap, but both stay in the list.
	 */
	protected void initReports() {
		if (reports == null) {
			ReportsManager reportMgr = ReportsManager.getInstance();
			List reportsList = reportMgr.getAllBasicReports(userContext, false, getReportType());
			
			HashSet set = new HashSet();
			
			HashSet childsSet = new HashSet();
			
			for (int i = 0; i < reportsList.size(); i++) {
				Report rep = (Report)reportsList.get(i);
				reportsMap.put(rep.getId(), rep);
				if (!childsSet.contains(rep.getId())) {
					set.add(rep.getId());
				}
				if (rep instanceof ReportGroup) {
				}
			}
			
			List list = new ArrayList();
			
			for (int i = 0; i < reportsList.size(); i++) {
				Report rep = (Report)reportsList.get(i);
				if (set.contains(rep.getId())) {
					list.add(rep);
				}
			}
			
			setReports(list);
			
		}
	}
	
	protected void initData() {
		MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();		
		
		GridValue[][] data = new GridValue[reports.length][columns.length];
		GridRow[] rows = new GridRow[data.length];
		initData(reports, HostsManager.getInstance(), metaDataMgr, data, rows, "rowmodel_");
		setData(data);
		setRows(rows);
		
	}
	
	
	/**
	 * For each report, fills data[i][0..10] and a row whose user data holds the report id and
	 * whether the report is a group.
	 */
	protected void initData(Report[] reports, HostsManager hostsMgr, MetaDataManager metaDataMgr,
			GridValue[][] data, GridRow[] rows, String prefix) {
		
		for (int i = 0 ; i < reports.length; i++) {
			Report report = reports[i];
			String id = report.getId();
			rows[i] = new GridRow(id);
			
     	
			Properties prop = new Properties();
			
     		rows[i].setUserData(prop);
     		prop.setProperty("id", id);
     		
     	
			
			XpoScheduledOperation schedOp = report.getSchedOp();
			
			boolean schedActive = schedOp != null ? schedOp.isActive() : false;
			
			String activeImg = "";
			String activeStr = "";
			int activeType = 0;
			
			// An active operation is Scheduled, an inactive one is Suspended, and no operation is
			// Undefined. Only Scheduled later fills the Mode cell, with the image and the label
			// joined by "^".
			if (schedActive) {
				activeImg = baseDirectory+"images/grid/schedClockEnable.gif";
				activeStr = "Scheduled";
				activeType = 1;
			} else if (schedOp != null) {
				activeImg = baseDirectory+"images/grid/schedClockDisable.gif";
				activeStr = "Suspended";
				activeType = 2;
			} else {
				activeImg = "";
				activeStr = "Undefined";
			}
     		
			
     		String logId = null;
     		
     		String sourceName = null;
     		
     		// Any exception during the source lookup leaves sourceName null, which gives the Not
     		// Available cell below.
     		try {
     		
	     		// In transaction mode the source id must have "@" after at least one character,
	     		// and the text after it is the transaction paradigm id; for example, "x@T1" gives
	     		// "T1". An id that starts with "@" or has none gives no name, and logId stays
	     		// null, so the Host cell is looked up with null.
	     		if (isTxExpo()) {

	     			String sourceId = report.getSourceByElement();

	     			
	     			if (sourceId != null) {
	     				int index = sourceId.indexOf("@");
	     				if (index > 0) {
	     					
	     					String tranId = sourceId.substring(index+1);
	     					
	     					TransactionParadigm paradigm = BrainConfigurationRepository.
	     							getRepository().getTransactionParadigmById(tranId);

	     					if (paradigm != null) {
	     						sourceName = paradigm.getName();
	     					}
	     						
	     				}
	     			}
	     			
	     			
					
	     		} else {
	     			
	     			// In log mode the source id is looked up as a module member for a "name (id)"
	     			// label and is also the log id passed to the host lookup.
	     			String sourceId = report.getSourceByElement();

	     			
	     			if (sourceId != null) {
	     				ModuleMember member = SiteManagment.getInstance().getModuleMember(sourceId);
	     				
	     				if (member != null) {
	     					sourceName = member.getName()+" ("+sourceId+")";
	     				}
	     			}
	     			
					logId = sourceId;
	     			
	     		}
     		
     		} catch (Exception e) {
     		}
     		
     		
     		
     		String schedDesc = ZalmerioUtil.getSchedOpDescription(report.getSchedOp());			
     		
     		prop.setProperty("isGroup", String.valueOf(report.isGroup()));
				
			data[i][0]=new GridValue(report.getReportName()+" ("+id+")");
			
			data[i][1]=new GridValue(getHostForLog(hostsMgr, logId));
			
			data[i][2]=new GridValue(getApplicationsForReport(metaDataMgr, id));
			
			
			
			
			// A report without a source name shows Not Available, except a group report, which
			// gets an empty cell.
			if (sourceName != null) {
			
				data[i][3]=new GridValue(sourceName);				
			} else if (report.isGroup()) {
				
				data[i][3]= new GridValue();

			} else {

				data[i][3]=new GridValue("<span class=\"RESULT_COL_FAIL\">Not Available</span>");

			}
			
    		if (activeType == 1) {
    			
    			data[i][4]=new GridValue(activeImg+"^"+activeStr);
    			
    		} else {
    			
    			data[i][4]=new GridValue("");
    		}
			
			data[i][5]=new GridValue(schedDesc);
			
			data[i][6]=new GridValue(report.getDescription());
				
			// Last Execution comes from the latest runtime's running time in the configured
			// pattern, and no runtime leaves it empty. Results counts the report's basic runtime
			// reports.
			ReportRuntime runtime = report.getLastReportRuntime(true);
			
			int numOfResults = report.getBasicRuntimeReports().length;
			
			String lastExecution = "";
			
			
			if (runtime != null) {
				
				lastExecution = dateFormat.format(new Date(runtime.getRunningTime()));
				
			}
			
			data[i][7]=new GridValue(lastExecution);
			
			data[i][8]=new GridValue(String.valueOf(numOfResults));
			
			// The cell is YES when the report has at least one task, otherwise NO.
			data[i][9]=new GridValue(report.getTasks().size() > 0 ? "YES" : "NO");
			
			String resultsDeletionInterval = "";
			int resultsDeletionIntervalUnit = -1;
			if (report != null) {
				resultsDeletionInterval = report.getResultsDeletionInterval();
				resultsDeletionIntervalUnit = report.getResultsDeletionIntervalUnit();
			}
			// When the interval is null, empty or "-1", both the interval and its unit come from
			// the manager's defaults, so the report's own unit is not used in that case.
			if (resultsDeletionInterval == null || resultsDeletionInterval.length() == 0 || resultsDeletionInterval.equals("-1")) { // default
				resultsDeletionInterval = ReportsManager.getInstance().getReportsDeletionInterval();
				resultsDeletionIntervalUnit = ReportsManager.getInstance().getReportsDeletionIntervalUnit();
			} 
			
			String unitStr = "";
			// Unit codes 5 to 8 map to days, weeks, months and years, and any other code leaves
			// the unit empty. So "3" with unit 6 gives "3 weeks", while an unknown unit gives "3 "
			// with a trailing space.
			if (resultsDeletionIntervalUnit == 5) {
				unitStr = "days";
			} else if (resultsDeletionIntervalUnit == 6) {
				unitStr = "weeks";
			} else if (resultsDeletionIntervalUnit == 7) {
				unitStr = "months";
			} else if (resultsDeletionIntervalUnit == 8) {
				unitStr = "years";
			}

			String maintenance = resultsDeletionInterval+" "+unitStr;
			
			data[i][10]=new GridValue(maintenance);
			
		}
		
	}
	
	
	public String getReportType() {
		return reportType;
	}
	public void setReportType(String reportType) {
		this.reportType = reportType;
	}
	
	
}
