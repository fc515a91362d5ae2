/*
 * Builds a grid model that lists verifier monitors, one row per verifier, with its log, filter,
 * host, applications, schedule, last result and alert count. init runs its steps in a fixed order:
 * columns are created before filters are attached to them, and the verifier list is settled before
 * initData sizes its arrays from verifiers.length and columns.length. Verifiers come from
 * setVerifiers or, when none were set, from the site's verifier manager, where each is wrapped
 * with its last result and sorted by name. Some cells carry HTML spans, so the matching columns
 * are flagged as HTML.
 */
package zalmerio.eye.site.ui.grid.models.support;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridRow;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.hosts.HostsManager;
import zalmerio.eye.verifiers.LogVerifier;
import zalmerio.eye.verifiers.Verifier;
import zalmerio.eye.verifiers.VerifierManager;
import zalmerio.eye.verifiers.VerifierResult;

public class SupportMonitorsGridTableModel extends GridTableModel {
	
	protected VerifierWrapper[] verifiers;
	protected HashMap reportsToMeta = new HashMap();
	protected HashSet includeSet = null; 
	/**
	 * The pattern is read from the configured htmlInputDateFormat property, falling back to the
	 * given default, and dateFormat below is built from it to format Last Execution.
	 */
	protected String format = Configuration.getInstance().getPropertiesManager().
			getProperty("htmlInputDateFormat", "MM/dd/yyyy HH:mm:ss");
	protected SimpleDateFormat dateFormat = new SimpleDateFormat(format);
	
	public SupportMonitorsGridTableModel() {
		
	}
	
	public VerifierWrapper[] getVerifiers() {
		return verifiers;
	}
	
	public void setVerifiers(VerifierWrapper[] verifiers) {
		this.verifiers = verifiers;
	}
	
	/**
	 * Each step relies on the one before it: filters index into the columns, and initData reads
	 * the lengths of both verifiers and columns.
	 */
	public void init() {
		initColumns();
		initFilters();
		initVerifiers();
		initData();
	}
	
	/**
	 * The ten columns have fixed positions that initFilters and initData address by index 0 to 9,
	 * so adding or reordering a column means changing all three methods.
	 */
	protected void initColumns() {
		ArrayList list = new ArrayList();
		list.add(GridTableHelper.createGridColumn(1, "Name (ID)", -1));
		list.add(GridTableHelper.createGridColumn(1, "Log (ID)", -1));
		list.add(GridTableHelper.createGridColumn(1, "Filter", 120));
		list.add(GridTableHelper.createGridColumn(1, "Host", 100));
		list.add(GridTableHelper.createGridColumn(1, "Applications", 120));
		list.add(GridTableHelper.createGridColumn(6, "Mode", 50));
		list.add(GridTableHelper.createGridColumn(1, "Frequency", 130));
		
		list.add(GridTableHelper.createGridColumn(1, "Last Execution", 120));
		list.add(GridTableHelper.createGridColumn(1, "Status", 70));
		list.add(GridTableHelper.createGridColumn(2, "Alerts", 40));
		
		setColumns((GridColumn[])list.toArray(new GridColumn[list.size()]));	
		
		// The Log, Filter and Status cells may hold span markup such as the Not Available marker,
		// so these columns are rendered as HTML.
		columns[1].setHTML(true);
		columns[2].setHTML(true);
		columns[8].setHTML(true);
		
		columns[8].setAlign("center");
		
	}
	
	
	
	/**
	 * Mode (5), Last Execution (7) and Status (8) get no client filter; Alerts (9) gets a numeric
	 * one because its cell holds a task count.
	 */
	protected void initFilters() {
		
		if (columns != null) {
			
			columns[0].setClientColumnFilter("text");
			columns[1].setClientColumnFilter("text");
			columns[2].setClientColumnFilter("text");
			columns[3].setClientColumnFilter("text");
			
			columns[4].setClientColumnFilter("text");
			
			columns[6].setClientColumnFilter("text");
			
			columns[9].setClientColumnFilter("number");
			
		}
		
	}
	
	/**
	 * Builds the list only when none was given through setVerifiers. On IOException the error is
	 * logged and verifiers is set to an empty array.
	 */
	protected void initVerifiers() {
		
		if (verifiers == null) {
			
			VerifierManager verifierMgr = SiteManagment.getInstance().getVerifierManager();

			Verifier[] vs = null;
			
			try {
				vs = verifierMgr.getAllVerifiers(null, false);
				
				List list = new LinkedList();
				HashMap map = new HashMap();
				
				HashSet rootSet = new HashSet();
				
			    // When getAllVerifiers returns null, control passes this block and ends with an
			    // empty array, so initData can still size its arrays.
			    if (vs != null) {
			    	for (int n = 0; n < vs.length; n++) {

			    		String type = vs[n].getType();
			    		// the root verifier and multi verifiers are not listed
				    	if (!vs[n].getId().equals("rootVerifier") && !type.equals("MultiVerifier")) {
				    		VerifierResult r = verifierMgr.getVerifierResult(vs[n].getId());
				    		VerifierWrapper wrapper = new VerifierWrapper(vs[n], r);
				    		list.add(wrapper);
				    		map.put(vs[n].getId(), wrapper);
				    		rootSet.add(vs[n].getId());
				    	}
			    	}
			    	
			    	// Sorting uses VerifierWrapper.compareTo on lower-cased names, so "alpha"
			    	// sorts before "Beta".
			    	Collections.sort(list);
			    	
			    	this.setVerifiers((VerifierWrapper[])list.toArray(new VerifierWrapper[list.size()]));
			    	return;
			    }
				
			} catch (IOException e) {
				log.error("Failed to init verifiers", e);
			}
			this.setVerifiers(new VerifierWrapper[0]);
			
		}
		
		
	}
	
	protected void initData() {
		MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();		
		VerifierManager verMgr = SiteManagment.getInstance().getVerifierManager();
		GridValue[][] data = new GridValue[verifiers.length][columns.length];
		GridRow[] rows = new GridRow[data.length];
		initData(verMgr, HostsManager.getInstance(), metaDataMgr, this.verifiers, data, rows, 
				"rowmodel_");
		setData(data);
		setRows(rows);
	}
	
	/**
	 * Fills rows[i] and data[i][0..9] for verifiers[i]. Each row's user data records whether the
	 * verifier is a MultiVerifier, which can be true only for a list passed in through
	 * setVerifiers, since initVerifiers drops that type.
	 */
	protected void initData(VerifierManager verMgr, HostsManager hostsMgr, MetaDataManager metaDataMgr,
			VerifierWrapper[] verifiers, GridValue[][] data, GridRow[] rows, String prefix) {
		
		for (int i = 0 ; i < verifiers.length; i++) {
			VerifierWrapper verifierWrapper = verifiers[i];

			Verifier verifier = verifierWrapper.verifier;
			VerifierResult verResult = verifierWrapper.result;
			
			String id = verifier.getId();
			String type = verifier.getType();
			
			String logName = null;
			
			boolean isMulti = type != null && type.equals("MultiVerifier");
			
			rows[i] = new GridRow(id);
			String logId = null;
			String filter = null;
			// Only LogVerifiers have a log; for other types logId, logName and filter stay null,
			// so their Log and Filter cells show Not Available and the host lookup gets a null log
			// id.
			if (type != null && type.equals("LogVerifier")) {
				LogVerifier logVerifier = (LogVerifier)verifier; 
				logId = ((LogVerifier)verifier).getLogId();
				String logFilterId = ((LogVerifier)verifier).getLogFilterId();
				
				if (logId != null) {
					// A failure while loading the log is logged for that monitor and leaves
					// logName and filter null, so the remaining rows are still built.
					try {
						LogBrowsingManager log = SiteManagment.getInstance().getLogBrowserManager(logId, false, false, true);
						if (log != null) {
							logName = log.getName();
							filter = getFilter(log, logFilterId);
						}
					} catch (Exception e) {
						this.log.error("Failed to init log data for monitor "+logVerifier.getName(), e);
					}
				}
			}
			
			
			
			XpoScheduledOperation schedOp = verifier.getSchedOp();
			
			boolean schedActive = schedOp != null ? schedOp.isActive() : false;
		
			
			Properties prop = new Properties();
			prop.setProperty("isMulti", String.valueOf(isMulti));
			rows[i].setUserData(prop);
     	
			
			String lastExecution = "";
			String result = "";
			
			// A verifier currently registered with the manager shows Running with an empty Last
			// Execution. Otherwise the stored result supplies the time and a Failure or Success
			// span, and a result that is neither leaves Status empty.
			if (verMgr.isRegistered(verifier.getId())) {
				result = "Running";
			} else {
				
				if (verResult != null) {
					lastExecution = dateFormat.format(new Date(verResult.getUpdateTime()));
					
					if (verResult.isFailure()) {
						result = "<span class=\"RESULT_COL_FAIL\">Failure</span>";
					} else if (verResult.isSuccess()) {
						result = "<span class=\"RESULT_COL_SUCCESS\">Success</span>";
					}
					
				}		
				
			}
			
			
			
			String activeImg = "";
			String activeStr = "";
			int activeType = 0;
			
			// There are three schedule states: an active operation is Scheduled (type 1), an
			// inactive one is Suspended (type 2), and no operation is Undefined (type 0).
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
			
			
		     
			
			String schedDesc = ZalmerioUtil.getSchedOpDescription(verifier.getSchedOp());			
			
			data[i][0]=new GridValue(verifier.getName()+" ("+id+")");
			
			if (logName != null) {
				data[i][1]=new GridValue(logName+" ("+logId+")");
			} else {
				data[i][1]=new GridValue("<span class=\"RESULT_COL_FAIL\">Not Available</span>");				
			}
			
			if (filter != null) {
				data[i][2]=new GridValue(filter);
			} else {
				data[i][2]=new GridValue("<span class=\"RESULT_COL_FAIL\">Not Available</span>");			}
			
			
			data[i][3]=new GridValue(getHostForLog(hostsMgr, logId));
			
			data[i][4]=new GridValue(getApplicationsForMonitor(metaDataMgr, id));
			
			// Only the Scheduled state fills the Mode cell, with the image path and the label
			// joined by "^", as in baseDirectory + "images/grid/schedClockEnable.gif^Scheduled";
			// Suspended and Undefined both leave it empty.
			if (activeType == 1) {
			
				data[i][5]=new GridValue(activeImg+"^"+activeStr);
				
			} else {
				
				data[i][5]=new GridValue("");
			}	
			
			data[i][6]=new GridValue(schedDesc);
			
			data[i][7]=new GridValue(lastExecution);
			
			
			data[i][8]=new GridValue(result);
			data[i][9]=new GridValue(String.valueOf(verifier.getTasks().size()));
			
		}
		
	}
	
	
	/**
	 * Turns a comma-separated list of filter ids into the matching collection names, in the same
	 * order, and writes N/A for any id the log's filter manager cannot resolve. For "a,b" where
	 * only a resolves, to "Errors", the result is "Errors,N/A". A single unresolved id gives just
	 * "N/A", which returns null like an empty or null input, so the caller shows Not Available.
	 */
	protected String getFilter(LogBrowsingManager lbm, String logFilterId) {
		
		StringBuffer buffer = new StringBuffer();
		
		if (lbm != null && logFilterId != null && logFilterId.length() > 0) {
		
			String[] filterIds = logFilterId.split(",");
			
			for (int i = 0; i < filterIds.length; i++) {
				
				FilterCollection fc = lbm.getFilterManager().getFilterCollectionById(filterIds[i]);
				
				if (buffer.length() > 0) {
					buffer.append(",");
				}
				
				if (fc == null) {
					buffer.append("N/A");
				} else {
					buffer.append(fc.getName());
				}
			}
		}
		
		return buffer.length() == 0 || buffer.toString().equals("N/A") ? null : buffer.toString();
	}
	
	
	
	
	/**
	 * Returns the red bullet for a failed result, the green bullet for a successful one, and the
	 * empty bullet for a null result or one that is neither.
	 */
	public String getStatusImg(VerifierResult result) {
		
		if (result != null) {
			if (result.isFailure()) {
				return baseDirectory+"images/verifierview/redBullet.gif";
			} else if (result.isSuccess()) {
				return baseDirectory+"images/verifierview/greenBullet.gif";
			} else {
				return baseDirectory+"images/verifierview/emptyBullet.gif";
			}
		} else {
			return baseDirectory+"images/verifierview/emptyBullet.gif";
		}
		
	}
	
	/**
	 * Pairs a verifier with its last result for sorting and display. compareTo, equals and
	 * hashCode all use the lower-cased verifier name, so two verifiers whose names differ only in
	 * case compare as equal and share a hash.
	 */
	public static class VerifierWrapper implements Comparable{
		
		
		Verifier verifier;
		VerifierResult result;
		List childs = new ArrayList();
		
		
		public VerifierWrapper(Verifier verifier, VerifierResult result) {
			super();
			this.verifier = verifier;
			this.result = result;
		}


		public int compareTo(Object o) {
			VerifierWrapper otherWrapper = (VerifierWrapper)o;
			return verifier.getName().toLowerCase().compareTo(otherWrapper.verifier.getName().toLowerCase());
		}
		
		public boolean equals(Object o) {
			
			if (!(o instanceof VerifierWrapper)) {
				return false;
			}
			
			VerifierWrapper otherWrapper = (VerifierWrapper)o;
			
			return verifier.getName().toLowerCase().equals(otherWrapper.verifier.getName().toLowerCase());
			
		}
		
		public int hashCode() {
			return verifier.getName().toLowerCase().hashCode();
		}
		
	}
	
	/**
	 * Creates includeSet on first use; adding an id that is already present leaves the set
	 * unchanged.
	 */
	public void addMonitorId(String monitorId) {
		
		if (includeSet == null) {
			includeSet = new HashSet();
		} 
		
		includeSet.add(monitorId);
		
	}
	
	public HashSet getIncludeSet() {
		return includeSet;
	}


	public void setIncludeSet(HashSet includeSet) {
		this.includeSet = includeSet;
	}
	
	
}
