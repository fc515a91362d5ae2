/*
 * Builds a support grid of the system's own logs. init creates the five columns and their filters,
 * then initLogs chooses the log ids to show, prefixed for the cluster node. initLogs asks the
 * support manager's systemLogs handler for those logs, sorts them by name and loads the log4j
 * configuration. initData then fills one row per log with size, last modified time, file count and
 * logging level. setClusterNode must be called before init to take effect, and initLogs does
 * nothing when logs is already non-null.
 */
package zalmerio.eye.site.ui.grid.models.support;

import java.io.File;
import java.io.FileInputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import zalmerio.config.Configuration;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridRow;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.support.SupportHelper;
import zalmerio.support.SupportManager;
import zalmerio.support.SupportQuery;
import zalmerio.support.SupportQueryHandler;
import zalmerio.support.basic.ZalmerioLogInfo;
import zalmerio.support.basic.ZalmerioLogResultData;

public class SupportLogsGridTableModel extends GridTableModel {
	
	/**
	 * Orders logs case-insensitively by name, using the log id where the name is null, so "audit"
	 * sorts before "Events".
	 */
	public static final Comparator logsComparator = new Comparator(){
		public int compare(Object o1, Object o2){
			String name1 = ((ZalmerioLogInfo)o1).getLogName();
			name1 = name1 == null ? ((ZalmerioLogInfo)o1).getLogId() : name1;
			String name2 = ((ZalmerioLogInfo)o2).getLogName();
			name2 = name2 == null ? ((ZalmerioLogInfo)o2).getLogId() : name2;
			return name1.toLowerCase().compareTo(name2.toLowerCase()); 
		}
	};
	
	protected SimpleDateFormat dateFormat = new SimpleDateFormat(Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormat","MM/dd/yyyy HH:mm:ss"));
	protected DecimalFormat decFormat = new DecimalFormat("#.##");
	protected ZalmerioLogInfo[] logs = null;
	/**
	 * Cluster node whose logs are shown; null, empty or "all" means all nodes.
	 */
	protected String clusterNode = null;
	protected Properties log4jProp = null;
	protected Properties logToAppenders = null;
	
	
	public SupportLogsGridTableModel(){
	}
	
	public void init(){
		initColumns();
		initFilters();
		initLogs();
		initData();
	}
	
	protected void initColumns(){
		List list = new ArrayList();
		list.add(GridTableHelper.createGridColumn(1, "Name", -1));
		list.add(GridTableHelper.createGridColumn(1, "Size", 100));
		list.add(GridTableHelper.createGridColumn(1, "Last Modified", 200));
		list.add(GridTableHelper.createGridColumn(2, "Number of Files", 100));
		list.add(GridTableHelper.createGridColumn(1, "Logging Level", 100));
		setColumns((GridColumn[])list.toArray(new GridColumn[list.size()]));
		// Last Modified holds a styled span, so it is flagged as HTML.
		columns[2].setHTML(true);
	}
	
	protected void initFilters(){
		if(columns != null){
			columns[0].setClientColumnFilter("text");
			// Logging Level gets a select filter; Name gets a text filter; the other columns get
			// none.
			columns[4].setClientColumnFilter("select");
		}
	}

	protected void initLogs(){
		if(logs == null){
			// maps each system log id to its log4j logger name
			logToAppenders = new Properties();

			// In a cluster, node n1 gives the prefix "n1_" (so "n1_audit"), while no node or "all"
			// uses the site's prefix for all nodes. Outside a cluster the prefix is empty.
			String clustePrefix = Configuration.getInstance().isCluster() ?
					(clusterNode == null || clusterNode.length() == 0 || clusterNode.equals("all")) ?
						SiteManagment.getInstance().getClusterPrefixLogId("all") :
							clusterNode + "_" 
						: "";
			List list = new ArrayList();
			list.add(clustePrefix + "xpologlog");
			list.add(clustePrefix + "events");
			list.add(clustePrefix + "audit");
			list.add(clustePrefix + "systemaudit");
			list.add(clustePrefix + "ssh");
			list.add(clustePrefix + "ZalmeRioMemory");
			list.add(clustePrefix + "systemalerts");
			
			// Only these prefixed ids get a logger name, so MergeLogs, ServletContainer, Ant.out
			// and the resource logs show an empty level.
			logToAppenders.setProperty(clustePrefix + "xpologlog", "zalmerio");
			logToAppenders.setProperty(clustePrefix + "events", "events");
			logToAppenders.setProperty(clustePrefix + "audit", "audit");
			logToAppenders.setProperty(clustePrefix + "systemaudit", "systemaudit");
			logToAppenders.setProperty(clustePrefix + "ssh", "com.sshtools");
			logToAppenders.setProperty(clustePrefix + "ZalmeRioMemory", "xpologmem");
			logToAppenders.setProperty(clustePrefix + "systemalerts", "systemalerts");

			list.add("MergeLogs");
			
			// The servlet container and Ant output logs are listed only outside a WAR deployment.
			if(!Configuration.isWar()){
				list.add("ServletContainer");
				list.add("Ant.out");
			}

			boolean showResourceLogs = Configuration.
				getInstance().
				getPropertiesManager().
				getPropertyAsBoolean("support.showResourceLogs", false);
			if(showResourceLogs){
				list.add("localhostCpu");
				list.add("localhostMemory");
				list.add("localhostDiskSpace");
			}
			
			HashSet lbmsIds = new HashSet();
			for(int i=0;i<list.size();i++){
				lbmsIds.add((String)list.get(i));
			}
			HashMap queryData = new HashMap();
			queryData.put("lbmsIds", lbmsIds);
			SupportQuery supportQuery = new SupportQuery("systemLogs", queryData);
			SupportManager mgr = SupportManager.getInstance();
			SupportQueryHandler handler = mgr.getSupportHandlerByQuery(supportQuery);
			// With no handler, no result or no data map, logs stays null and the grid is empty.
			if(handler != null){
				handler.process(supportQuery);
				ZalmerioLogResultData result = (ZalmerioLogResultData)handler.getQueryResult().getData();
				if(result != null){
					Map map = result.getLogsData();
					if(map != null){
						logs = (ZalmerioLogInfo[])map.values().toArray(new ZalmerioLogInfo[map.size()]);
					}
				}
			}
			// The result map's value order is not relied on; the array is sorted by
			// logsComparator.
			if(logs != null && logs.length > 1){
				Arrays.sort(logs, logsComparator);
			}
			
			// A missing or unreadable file leaves log4jProp null, so every level cell stays empty.
			File f = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/general/log4jZalmerio.properties").getAbsoluteFile();
			if(f.exists()){
				FileInputStream in = null;
				try{
					Properties prop = new Properties();
					in = new FileInputStream(f);
					prop.load(in);
					log4jProp = prop;
				}catch(Exception ex){
					log.error("Failed to load log4j properties", ex);
				}finally{
					if(in!= null){
						try{
							in.close();
						}catch(Exception ex){
							
						}
					}
				}
			}
			
		}
	}
	
	protected void initData(){
		// A null logs array becomes an empty one, so the grid still gets zero rows.
		ZalmerioLogInfo[] shownLogs = logs == null ? new ZalmerioLogInfo[0] : logs;
		GridValue[][] data = new GridValue[shownLogs.length][columns.length];
		GridRow[] rows = new GridRow[data.length];
		initData(shownLogs, data, rows, "rowmodel_");
		setData(data);
		setRows(rows);
		
	}
	
	/**
	 * Fills rows and cells for the given logs at matching indexes, so data and rows must be at
	 * least as long as logs.
	 */
	protected void initData(ZalmerioLogInfo[] logs, GridValue[][] data, GridRow[] rows, String prefix){
		for(int i=0;i<logs.length;i++){
			ZalmerioLogInfo log = logs[i];
			String id = log.getLogId();
			String name = log.getLogName();
			String lastUpdate = "";
			String color = null;
	        long logLastUpdate = log.getLastUpdated();
			if(logLastUpdate > 0){
				Date date = new Date();
				long timeDifference = date.getTime() - logLastUpdate;
				// logs updated within the last hour are shown in red
				color = (3600000L > timeDifference) ? "style=\"color:red;font-size:8pt\"" : "style=\"font-size:8pt\""; 
				lastUpdate = dateFormat.format(new Date(logLastUpdate));
				lastUpdate = "<span class=\"SMALLTEXT\" " + color + ">" + lastUpdate + "</span>";
			}
				

			String zoomInUrl = null;
			if(id != null){
				// %26 is an encoded ampersand, which keeps logid, opdirect, calls, gotoMain and
				// the timestamp inside the forward parameter instead of making them top-level
				// parameters. The current time makes each URL distinct.
				zoomInUrl = "componentAction.jsp?selectedCompId=Zalmerio&forward=loggers/logview.jsp?logid=" + id + "%26opdirect=LAST%26calls=-1%26gotoMain=true%26timetamp=" + System.currentTimeMillis();
			}
			rows[i] = new GridRow(id);
			Properties prop = new Properties();
			prop.setProperty("id", id);
			if(zoomInUrl != null && zoomInUrl.length() > 0){
				prop.setProperty("zoomInUrl", zoomInUrl);
			}
			rows[i].setUserData(prop);

			data[i][0] = new GridValue(name);
			data[i][1] = new GridValue(SupportHelper.convertSize(log.getSize()));
			data[i][2] = new GridValue(lastUpdate);
			data[i][3] = new GridValue(String.valueOf(log.getNumOfLogFiles()));
			String level = "";
			// The level is the logger entry's value up to the first comma, so "DEBUG, file" gives
			// "DEBUG". A missing entry gives an empty level, and a comma at position 0 leaves the
			// value whole. The appender name is also stored in the row's user data.
			if(log4jProp != null && logToAppenders.containsKey(id)){
				String appender = logToAppenders.getProperty(id);
				level = log4jProp.getProperty("log4j.logger." + appender, "");
				int index = level.indexOf(",");
				if(index > 0){
					level = level.substring(0,index);
				}
				prop.setProperty("appender", appender);
			}
			data[i][4] = new GridValue(level);
		}
		
	}

	
	public String getClusterNode() {
		return clusterNode;
	}

	public void setClusterNode(String clusterNode) {
		this.clusterNode = clusterNode;
	}

	
}
