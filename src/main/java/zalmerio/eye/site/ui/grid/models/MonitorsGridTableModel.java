/*
 * Builds the monitors grid for the web UI as a tree: group verifiers (type "MultiVerifier") become
 * expandable rows that hold their member verifiers as child rows. init runs a fixed sequence:
 * permission flags, then the column layout, then client filters, then the wrapper tree, then row
 * data. initData needs the columns and root wrappers to be in place first. initVerifiers wraps
 * each verifier with its last result, links group children, keeps only unreferenced verifiers as
 * sorted roots. initData then walks that tree recursively into GridValue cells and per-row
 * Properties. deleteAction removes a verifier through the manager, with an audit record, and keeps
 * the root array aligned with the grid rows.
 */
package zalmerio.eye.site.ui.grid.models;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.security.WebSecurityManager;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridRow;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.site.ui.grid.types.TreeGridValue;
import zalmerio.eye.verifiers.LogVerifier;
import zalmerio.eye.verifiers.MultiVerifier;
import zalmerio.eye.verifiers.Verifier;
import zalmerio.eye.verifiers.VerifierManager;
import zalmerio.eye.verifiers.VerifierResult;

public class MonitorsGridTableModel extends GridTableModel 
{ 
	/**
	 * Top-level wrappers only; children live in each wrapper's childs list. The index of each
	 * entry matches its top-level grid row, which deleteAction relies on. When set before init,
	 * initVerifiers keeps it and loads nothing.
	 */
	protected VerifierWrapper[] verifiers;
	protected HashMap reportsToMeta = new HashMap();
	protected HashSet includeSet = null; //white list
	
	/**
	 * Pattern for the Last Execution column, taken from the htmlInputDateFormat property with the
	 * shown default.
	 */
	protected String format = Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormat",
	"MM/dd/yyyy HH:mm:ss");
	protected SimpleDateFormat dateFormat = new SimpleDateFormat(format);
	
	protected boolean isAdd = true;
	protected boolean isEdit = true;
	protected boolean isDelete = true;
	protected boolean isExecute = true;
	
	public VerifierWrapper[] getVerifiers() {
		return verifiers;
	}

	public void setVerifiers(VerifierWrapper[] verifiers) {
		this.verifiers = verifiers;
	}
	
	/**
	 * Order matters: initFilters indexes the columns array built by initColumns, and initData
	 * sizes its arrays by columns.length and reads the roots built by initVerifiers.
	 */
	public void init() {
		initSecurity();
		initColumns();
		initFilters();
		initVerifiers();
		initData();
	}
	
	/**
	 * Each flag replaces its true default with the result of a named permission check against
	 * userContext.
	 */
	protected void initSecurity() {
		WebSecurityManager securityManager = WebSecurityManager.getInstance();
		this.setAdd(securityManager.isHavePermission(userContext, "addVerify"));
		this.setEdit(securityManager.isHavePermission(userContext, "editVerify"));
		this.setDelete(securityManager.isHavePermission(userContext, "removeVerify"));
		this.setExecute(securityManager.isHavePermission(userContext, "executeVerifier"));
	}
	
	/**
	 * initData writes cells by fixed index 0 to 6, so that code must follow this column order.
	 * Columns 2 (Log) and 6 (Status) are flagged HTML because initData puts span markup in them.
	 */
	protected void initColumns() { 
		ArrayList list = new ArrayList();
		list.add(GridTableHelper.createGridColumn(7, "Name", -1));
		list.add(GridTableHelper.createGridColumn(1, "Type", 85));
		list.add(GridTableHelper.createGridColumn(1, "Log", 150));
		list.add(GridTableHelper.createGridColumn(1, "Applications", 200));
		list.add(GridTableHelper.createGridColumn(6, "Mode", 50));
		list.add(GridTableHelper.createGridColumn(1, "Last Execution", 120));
		list.add(GridTableHelper.createGridColumn(1, "Status", 70));
		setColumns((GridColumn[])list.toArray(new GridColumn[list.size()]));
		this.columns[2].setHTML(true);
		this.columns[6].setHTML(true);
		this.columns[6].setAlign("center");
	}
	
	/**
	 * Client-side filters exist only for the first four columns; the null check covers a model
	 * whose columns were never set.
	 */
	protected void initFilters() {
		if (this.columns != null) {
			this.columns[0].setClientColumnFilter("text");
			this.columns[1].setClientColumnFilter("select");
			this.columns[2].setClientColumnFilter("text");
			this.columns[3].setClientColumnFilter("select");
		}
	}
	
	/**
	 * Loads only when no roots were set beforehand. The first pass wraps every verifier except id
	 * "rootVerifier", indexes wrappers by id and marks every id as a root candidate. The second
	 * pass attaches each group's listed children and drops them from the candidates. The third
	 * pass keeps the rest. Example: group G lists A and B, and C is standalone, so the roots are
	 * [C, G] and G's children are [A, B]. Child ids with no wrapper are skipped. On IOException or
	 * a null list, verifiers stays null and the grid is empty.
	 */
	protected void initVerifiers() {
		if (this.verifiers == null) {
			VerifierManager verifierMgr = SiteManagment.getInstance().getVerifierManager();
			Verifier[] verifiers = (Verifier[])null;
			try {
				verifiers = verifierMgr.getAllVerifiers(getUserContext(), false);
				List list = new LinkedList();
				HashMap map = new HashMap();
				HashSet rootSet = new HashSet();
				if (verifiers != null) {
					for(int i = 0; i < verifiers.length; i++) {
						if (!verifiers[i].getId().equals("rootVerifier")) {
							VerifierResult r = verifierMgr.getVerifierResult(verifiers[i].getId());
							VerifierWrapper wrapper = new VerifierWrapper(verifiers[i], r);
							list.add(wrapper);
							map.put(verifiers[i].getId(), wrapper);
							rootSet.add(verifiers[i].getId());
						}
					}
					//adding childs
					List rootList = new LinkedList();
					for(int i = 0; i < list.size(); i++) { 
						VerifierWrapper wrapper = (VerifierWrapper)list.get(i);
						String type = wrapper.verifier.getType();
						if (type.equals("MultiVerifier")) {
							//multi verifier
							MultiVerifier multi = (MultiVerifier)wrapper.verifier;
							String[] childsIds = multi.getVerifiersIds();
							for(int j = 0; j < childsIds.length; j++) {
								VerifierWrapper childWrapper = (VerifierWrapper)map.get(childsIds[j]);
								if (childWrapper != null) {
									wrapper.childs.add(childWrapper);
									//remove from root set
									rootSet.remove(childWrapper.verifier.getId());
								}
							}
							// Children sort by lowercase name through VerifierWrapper.compareTo,
							// the same order used for roots.
							Collections.sort(wrapper.childs); //sorting
						}
					}
					//create tree
					for(int i = 0; i < list.size(); i++) { 
						VerifierWrapper wrapper = (VerifierWrapper)list.get(i);
						if (rootSet.contains(wrapper.verifier.getId())) {
							rootList.add(wrapper);
						}
					}
					Collections.sort(rootList); //sorting
					setVerifiers((VerifierWrapper[])rootList.toArray(new VerifierWrapper[rootList.size()]));
				}
			} 
			catch (IOException e) {
				log.error("Failed to init verifiers", e);
			}
		}
	}
	
	protected void initData() {
		MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
		VerifierManager verMgr = SiteManagment.getInstance().getVerifierManager();
		// A null root array yields zero rows rather than an error.
		VerifierWrapper[] roots = verifiers != null ? verifiers : new VerifierWrapper[0];
		GridValue[][] data = new GridValue[roots.length][columns.length];
		GridRow[] rows = new GridRow[data.length];
		initData(verMgr, metaDataMgr, roots, data, rows, "rowmodel_");
		setData(data);
		setRows(rows);
	}
	
	/**
	 * Fills row i of data and rows for each wrapper, recursing into group children. The prefix
	 * builds a path for each row: root row 0 gets "rowmodel_0_", and its second child gets
	 * "rowmodel_0_1_". The row's Properties carry isMulti, an optional zoomInUrl, editable,
	 * executable and activeType for the client.
	 */
	protected void initData(VerifierManager verMgr, MetaDataManager metaDataMgr, VerifierWrapper[] verifiers, GridValue[][] data, GridRow[] rows, String prefix) {
		UserContext userContext = getUserContext();
		for(int i = 0; i < verifiers.length; i++) {
			VerifierWrapper verifierWrapper = verifiers[i];
			Verifier verifier = verifierWrapper.verifier;
			VerifierResult verResult = verifierWrapper.result;
			String id = verifier.getId();
			String type = verifier.getType();
			String logName = null;
			String zoomInUrl = null;
			boolean filtersOk = true;
			boolean isMulti = type != null && type.equals("MultiVerifier");
			rows[i] = new GridRow(id);
			// Only a LogVerifier gets a log name and zoom URL. Other non-group types keep logName
			// null and are shown below as Not Available and not executable.
			if (type != null && type.equals("LogVerifier")) { 
				LogVerifier logVerifier = (LogVerifier)verifier;
				String logId = ((LogVerifier)verifier).getLogId();
				String logFilterId = ((LogVerifier)verifier).getLogFilterId();
				//prepare zoom in data
				if (logId != null) {
					try {
						// The whole log view address travels inside the forward parameter, so its
						// own separators are written as %26 to stay part of that value. The
						// current time is appended at the end.
						zoomInUrl = 
							new StringBuilder()
							.append("componentAction.jsp?selectedCompId=Zalmerio&forward=loggers/logview.jsp?logid=")
							.append(logVerifier.getLogId())
							.append("%26opdirect=START")
							.append("%26filters=")
							.append(logVerifier.getLogFilterId())
							.append("%26addFilter=false")
							.append("%26calls=-1")
							.append("%26gotoMain=true")
							.append("%26timetamp=")
							.append(System.currentTimeMillis())
							.toString();
						// Any failure here is logged, leaving logName null, so the row is marked
						// Not Available even if the URL was already built.
						LogBrowsingManager log = SiteManagment.getInstance().getLogBrowserManager(logId, false, false, true);
						if (log != null) {
							filtersOk = filtersOk(log, logFilterId);
							logName = log.getName();
						}
					}
					catch(Exception e) {
						this.log.error(new StringBuilder("Failed to init log data for monitor ").append(logVerifier.getName()).toString() ,e);
					}
				}
			}
			//notification sched
			XpoScheduledOperation schedOp = verifier.getSchedOp();
			boolean schedActive = (schedOp != null && schedOp.isActive());
			//applications
			HashSet set = metaDataMgr.getMetaDatasByXplgObjectAndType("Verifier", id, true);
			StringBuffer metaBuffer = new StringBuffer();
			try {
				if (set != null) {
					for (Iterator iter = set.iterator(); iter.hasNext();) {
						MetaData meta = (MetaData) iter.next();
						if (metaBuffer.length() > 0) {
							metaBuffer.append(",");
						}
						String metaName = meta.getName();
						if (MetaDataManager.SHOW_ID_FIELD) {
							metaName = new StringBuilder(String.valueOf(metaName)).append(" (ID: ").append(meta.getId()).append(")").toString();
						}
						metaBuffer.append(metaName);	
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			Properties prop = new Properties();
			prop.setProperty("isMulti", String.valueOf(isMulti));
			if (zoomInUrl != null && zoomInUrl.length() > 0) {
				prop.setProperty("zoomInUrl", zoomInUrl);
			}
			//editable
			boolean editable = userContext == null || userContext.isVerifierEditable(id); // == null - no user
			prop.setProperty("editable", editable ? "true" : "false");
			rows[i].setUserData(prop);
			//last execution data
			String lastExecution = "";
			String result = "";
			// Status precedence: a registered verifier shows Running and leaves Last Execution
			// blank. Otherwise the stored result sets the time. A result that is neither failure
			// nor success shows a time with an empty status.
			if (verMgr.isRegistered(verifier.getId())) {
				result = "Running";
			}
			else if (verResult != null) {
				lastExecution = dateFormat.format(new Date(verResult.getUpdateTime()));
				if (verResult.isFailure()) {
					result = "<span class=\"RESULT_COL_FAIL\">Failure</span>";
				}
				else if (verResult.isSuccess()) {
					result = "<span class=\"RESULT_COL_SUCCESS\">Success</span>";
				}
			}
			//active image
			String activeImg = "";
			String activeStr = "";
			// An inactive schedule (type 2) keeps its image and text here, but the Mode cell below
			// shows them only for type 1.
			int activeType = 0; //0 - no sched, 1 - sched active, 2 - sched disabled
			if (schedActive) {
				activeImg = baseDirectory + "images/grid/schedClockEnable.gif";
				activeStr = "Scheduled";
				activeType = 1;
			}
			else if (schedOp != null) {
				activeImg = baseDirectory + "images/grid/schedClockDisable.gif";
				activeStr = "Suspended";
				activeType = 2;
			}
			else {
				activeImg = "";
				activeStr = "Undefined";
			}
			//create data for current verifier (depends on multi type or not)
			String curPrefix = new StringBuilder(String.valueOf(prefix)).append(i).append("_").toString();
			// A row is a leaf only when it has no attached children, so a group with no resolvable
			// members renders as a leaf.
			boolean isLeaf = verifierWrapper.childs.size() == 0;
			TreeGridValue treeValue = GridTableHelper.createTreeGridValue(
					verifier.getName(), isLeaf, type, "images/grid/verifier.gif");
			// When no tree value is created, every cell of this row stays null and no children are
			// built.
			if (treeValue != null) {
				treeValue.setPrefix(curPrefix);
				data[i][0] = treeValue;
				data[i][1] = new GridValue(isMulti ? "Group" : "Monitor");
				// Log column cases: a non-group row with no log name shows Not Available, and a
				// non-group row with unresolved filters shows its name plus a Missing Filters
				// marker. Both of these set executable to false. Everything else, groups included,
				// is executable, and a group's cell holds escapeHtml(null).
				if (logName == null && !isMulti) {
					data[i][2] = new GridValue("<span class=\"RESULT_COL_FAIL\">Not Available</span>");
					prop.setProperty("executable", "false");
				}
				else if (!filtersOk && !isMulti) {
					data[i][2] = new GridValue(new StringBuilder(escapeHtml(String.valueOf(logName)))
						.append("<span class=\"RESULT_COL_FAIL\"> (Missing Filters)</span>").toString());
					prop.setProperty("executable", "false");
				}
				else {
					data[i][2] = new GridValue(escapeHtml(logName));
					prop.setProperty("executable", "true");
				}
				data[i][3] = new GridValue(metaBuffer.toString());
				prop.setProperty("activeType", String.valueOf(activeType));
				// The Mode cell encodes "imagePath^Scheduled" only for active schedules. Suspended
				// and undefined both render empty, and the client tells them apart through
				// activeType.
				if (activeType == 1) {
					data[i][4] = new GridValue(new StringBuilder(String.valueOf(activeImg)).append("^").append(activeStr).toString());
				}
				else {
					data[i][4] = new GridValue(""); 
				}
				data[i][5] = new GridValue(lastExecution);
				data[i][6] = new GridValue(result);
				
				// Child rows get their own arrays sized by the child count and are filled by the
				// same method under this row's prefix, nesting to any depth.
				if (isMulti && treeValue != null) {
					GridValue[][] childsData = new GridValue[verifierWrapper.childs.size()][columns.length];
					GridRow[] childsRow = new GridRow[childsData.length];
					VerifierWrapper[] wrapperChilds = 
						(VerifierWrapper[])verifierWrapper.childs
											  .toArray(new VerifierWrapper[verifierWrapper.childs.size()]);
					initData(verMgr, metaDataMgr, wrapperChilds, childsData, childsRow, curPrefix);
					treeValue.setData(childsData);
					treeValue.setRows(childsRow);
				}
			}
		}
	}
	
	/**
	 * Replaces the five HTML-special characters with entities and passes null through. Example:
	 * "a<b & c" becomes "a&lt;b &amp; c".
	 */
	private static String escapeHtml(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * logFilterId is a comma-separated id list, and every id must resolve in the log's filter
	 * manager. Example: "f1,f2" with f2 unknown gives false. Null, empty or no manager gives
	 * false. Parts are not trimmed, so "f1, f2" looks up " f2".
	 */
	protected boolean filtersOk(LogBrowsingManager lbm, String logFilterId) {
		if (lbm == null || logFilterId == null || logFilterId.length() == 0) {
			return false;
		}
		//filter ids
		String[] filterIds = logFilterId.split(",");
		for(int i = 0; i < filterIds.length; i++) {
			FilterCollection fc = lbm.getFilterManager()
									 .getFilterCollectionById(filterIds[i]);
			if (fc == null) {
				return false;
			}
		}
		return true;
	}


	
	/**
	 * Picks a red, green or empty bullet; failure is checked before success, and a null result
	 * gets the empty bullet.
	 */
	public String getStatusImg(VerifierResult result) {
		if (result != null) {
			if (result.isFailure()) {
				return baseDirectory + "images/verifierview/redBullet.gif";
			}
			if (result.isSuccess()) {
				return baseDirectory + "images/verifierview/greenBullet.gif";
			}
		}
		return baseDirectory + "images/verifierview/emptyBullet.gif";
	}
	
	
	@Override
	public boolean deleteAction(int row) throws Exception {
		if (verifiers == null) {
			throw new IllegalArgumentException("No data for monitor");
		}
		boolean result = false;
		Verifier verifier = null;
		try {
			VerifierWrapper verifierWrapper = verifiers[row];
			verifier = verifierWrapper.verifier;
			result = removeVerifier(verifier);
		}
		catch(Exception e) {
			e.printStackTrace();
			result = false;
			throw new IllegalArgumentException(
					new StringBuilder("Failed to delete monitor ")
					   .append(verifier == null ? "N/A" : verifier.getName() + " , ")
					   .toString());
		}
		result = super.deleteAction(row);
		if (result) {
			VerifierWrapper[] remaining = new VerifierWrapper[verifiers.length - 1];
			System.arraycopy(verifiers, 0, remaining, 0, row);
			System.arraycopy(verifiers, row + 1, remaining, row, verifiers.length - row - 1);
			verifiers = remaining;
		}
		return result;
	}
	
	/**
	 * A null verifier counts as removed, with no audit entry. Otherwise the audit record is
	 * written before the manager removes the verifier by id.
	 */
	protected boolean removeVerifier(Verifier verifier) throws Exception {
		if (verifier == null) {
			return true;
		}
		VerifierManager verifierMgr = SiteManagment.getInstance().getVerifierManager();
		if (verifierMgr == null) {
			throw new Exception("No verifier manager");
		}
		//remove verifier
		String name = "";
		if (verifier != null) {
			name = verifier.getName();
		}
		AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, 
		                                 this.userContext, 
		                                 "CHANGE", 
		                                 "remove monitor", 
										 "MONITORS", 
		                                 new StringBuilder("remove monitor ").append(name).toString());
		verifierMgr.removeVerifier(verifier.getId(), userContext);
		return true;
	}
	
	/**
	 * Pairs a verifier with its last result and its child wrappers. Ordering, equality and hash
	 * all use the lowercase name, so two verifiers whose names differ only in case compare equal.
	 * Names must be non-null.
	 */
	public static class VerifierWrapper implements Comparable {
		Verifier verifier;
		VerifierResult result;
		List childs = new ArrayList();
		public VerifierWrapper(Verifier verifier, VerifierResult result) {
			super();
			this.verifier = verifier;
			this.result = result;
		}
		
		@Override
		public int compareTo(Object o) {
			VerifierWrapper otherWrapper = (VerifierWrapper)o;
			return verifier.getName().toLowerCase().compareTo(otherWrapper.verifier.getName().toLowerCase());
		}

		@Override
		public boolean equals(Object o) {
			if(!(o instanceof VerifierWrapper)) {
				return false;
			}
			VerifierWrapper otherWrapper = (VerifierWrapper)o;
			return verifier.getName().toLowerCase().equals(otherWrapper.verifier.getName().toLowerCase());
		}

		@Override
		public int hashCode() {
			return verifier.getName().toLowerCase().hashCode();
		}
		
		
	}

	//permission helpers
	public boolean isAdd() {
		return isAdd;
	}
	public void setAdd(boolean isAdd) {
		this.isAdd = isAdd;
	}
	public boolean isEdit() {
		return isEdit;
	}
	public void setEdit(boolean isEdit) {
		this.isEdit = isEdit;
	}
	public boolean isDelete() {
		return isDelete;
	}
	public void setDelete(boolean isDelete) {
		this.isDelete = isDelete;
	}
	public boolean isExecute() {
		return isExecute;
	}

	public void setExecute(boolean isExecute) {
		this.isExecute = isExecute;
	}
	
	/**
	 * Creates the white list on first use; repeated ids collapse in the set.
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
