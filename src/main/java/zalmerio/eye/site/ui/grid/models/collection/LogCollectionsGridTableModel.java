/*
 * Builds the grid of log collection units. init runs the security, column, filter, unit-loading
 * and data steps in that order. initData turns each CollectionUnit into one GridRow with seven
 * display values and a Properties bag of row flags. For each unit, getCollectionHandlerWrapper
 * walks the handler's adapters to gather the source log ids, the bytes under active file writers,
 * the storage target and the last start time. collectionUnits holds the units in row order, so
 * deleteAction removes the same index after the base grid removes the row.
 */
package zalmerio.eye.site.ui.grid.models.collection;

import com.zalmerio.logcollection.CollectionUnit;
import com.zalmerio.logcollection.CollectionUnitsManager;
import com.zalmerio.logcollection.LogCollectionManager;
import com.zalmerio.logcollection.collection.CollectionAdapter;
import com.zalmerio.logcollection.collection.CollectionHandler;
import com.zalmerio.logcollection.collection.CollectionHandlersManager;
import com.zalmerio.logcollection.collection.CollectionResult;
import com.zalmerio.logcollection.collection.adapters.ReaderAdapter;
import com.zalmerio.logcollection.collection.adapters.services.syslog.SyslogsManager;
import com.zalmerio.logcollection.data.writers.FilePacketWriter;
import com.zalmerio.logcollection.data.writers.PacketWriter;
import com.zalmerio.logcollection.locations.LocationInfo;
import com.zalmerio.logcollection.locations.files.FileLocationInfo;

import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import zalmerio.config.Configuration;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.logcollection.data.ZalmerioLogLocationInfo;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridRow;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.util.FileUtil;

public class LogCollectionsGridTableModel extends GridTableModel{
	/**
	 * Binary size units used by formatSize, each 1024 times the previous: MB is 1048576 and GB is
	 * 1073741824.
	 */
	protected static final long KB = 1024;
	
	protected static final long MB = KB * 1024;
	
	protected static final long GB = MB * 1024;
	
	/**
	 * Index i of this array is row i of the grid; initCollectionUnits loads it only if nothing set
	 * it before init.
	 */
	protected CollectionUnit[] collectionUnits;
	
	protected HashMap collectionUnitsToMeta = new HashMap(); 
	
	/**
	 * Date pattern taken from configuration, falling back to month/day/year with 24-hour time; it
	 * formats the Last Execution column.
	 */
	protected String format = Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormat", "MM/dd/yyyy HH:mm:ss");	
	
	protected SimpleDateFormat dateFormat = new SimpleDateFormat(format);
	
	protected boolean isAdd = true;
	
	// defines if action "Edit" is available
	protected boolean isEdit = true;
	
	// defines if action "Delete" is available
	protected boolean isDelete = true;
	
	// defines if action "Execute" is available
	protected boolean isExecute = true;

	public LogCollectionsGridTableModel() {
		super();
	}
	
	public CollectionUnit[] getCollectionUnits() {
		return collectionUnits;
	}

	public void setCollectionUnits(CollectionUnit[] collectionUnits) {
		this.collectionUnits = collectionUnits;
	}
	
	public void setCollectionUnits(List collUnits)
	{
		 // A null list becomes an empty array, so initData builds an empty grid instead of reading
		 // the length of a null array.
		 setCollectionUnits(collUnits == null ? new CollectionUnit[0] 
			 					: (CollectionUnit[]) collUnits.toArray(new CollectionUnit[collUnits.size()]));
	}
					
	/**
	 * The order matters: initFilters indexes the columns made by initColumns, and initData needs
	 * both those columns and the units loaded by initCollectionUnits.
	 */
	public void init()
	{
		initSecurity();
		initColumns();
		initFilters();
		initCollectionUnits();
		initData();
	}
	
	protected void initSecurity()
	{
		
	}
	
	protected void initColumns()
	{
		ArrayList list = new ArrayList();
		// The order of the columns fixes the indexes used later: 0 Name, 1 Description, 2 Mode, 3
		// Log, 4 Status, 5 Size, 6 Last Execution.
		list.add(GridTableHelper.createGridColumn(1, "Name", -1));	
	
		list.add(GridTableHelper.createGridColumn(1, "Description", -1));
		
		list.add(GridTableHelper.createGridColumn(6, "Mode", 50));
		
		list.add(GridTableHelper.createGridColumn(1, "Log", -1));
		
		list.add(GridTableHelper.createGridColumn(1, "Status", 100));
		
		list.add(GridTableHelper.createGridColumn(1, "Size", 80));
		
		list.add(GridTableHelper.createGridColumn(1, "Last Execution", 130));
		
		setColumns((GridColumn[])list.toArray(new GridColumn[list.size()]));
		
		// The Log and Status cells can hold span markup built in initData, which is why the member
		// name is escaped before it goes into column 3.
		columns[3].setHTML(true);
		
		columns[4].setHTML(true);

	}

	protected void initFilters()
	{
		if (columns != null)
		{
			columns[0].setClientColumnFilter("text");
			columns[3].setClientColumnFilter("text");
			columns[4].setClientColumnFilter("select");
		}
	}
	
	protected void initCollectionUnits()
	{
		// Units set by a caller before init are kept; otherwise every unit returned for the
		// current user context is loaded.
		if (collectionUnits == null)
		{
			CollectionUnitsManager cuMgr = LogCollectionManager.getInstance().getCollectionUnitsManager();
			setCollectionUnits(cuMgr.getAllCollectionUnits(getUserContext()));
		}
	}
	
	protected void initData()
	{
		CollectionHandlersManager chMgr = LogCollectionManager.getInstance().getCollectionHandlersMgr();
		GridValue[][] data = new GridValue[collectionUnits.length][columns.length];
		GridRow[] rows = new GridRow[data.length];
		SiteManagment mgmt = SiteManagment.getInstance();
		
		for(int i = 0; i<collectionUnits.length;i++)
		{
			CollectionUnit cu = collectionUnits[i];
			CollectionHandler ch = cu.getCollectionHandler();
			
			// A unit without a handler gets a null wrapper, and each value taken from it falls
			// back to an empty string or null.
			CollectionHandlerWrapper wrapper = getCollectionHandlerWrapper(chMgr, ch);
			String type = wrapper != null ? wrapper.type : "";
			String source = wrapper != null ? wrapper.sourceDesc : "";
			String lbmId = null;
			String lbmName = null;
			String zoomInUrl = null;
			String storageLbmId = wrapper != null ? wrapper.storageLbmId : "";
			
			// The zoom-in link is built only when an active file writer supplied a storage target.
			// The inner parameters are joined with %26 so they stay inside the forward value.
			if (storageLbmId != null && storageLbmId.length() > 0)
			{
				zoomInUrl = new StringBuilder("componentAction.jsp?selectedCompId=Zalmerio&forward=loggers/logview.jsp?logid=")
											.append(storageLbmId)
											.append("%26opdirect=START%26calls=-1%26gotoMain=true%26timetamp=")
											.append(System.currentTimeMillis()).toString();
			}
			
			// sourceDesc starts with lbm: only when one adapter type produced it. The id runs to
			// the first comma, so lbm:12,lbm:15 looks up 12. If the lookup throws or finds
			// nothing, lbmName stays null and the Log column shows Not Available.
			if (source != null && source.startsWith("lbm:"))
			{
				int end = source.indexOf(',');
				lbmId = source.substring(4, end >= 0 ? end : source.length());
				try
				{
					ModuleMember mm = mgmt.getModuleMember(lbmId);
					if (mm != null)
						lbmName = mm.getName();
				}
				catch (IOException e)
				{
				}
			}
			
			CollectionResult result = wrapper != null ? wrapper.result : null;
			String status = result != null ? result.getStatusString() : "";
			String size = wrapper != null ? formatSize(wrapper.collectedSize) : "";
			String lastExecution = wrapper != null ? wrapper.lastExecution : "";
			
			XpoScheduledOperation schedOp = cu.getSchedOp();
			// Three cases: an active schedule gives type 1 and Scheduled, an inactive one gives
			// type 2 and Suspended, and no schedule gives type 0 and Undefined.
			boolean schedActive = schedOp != null && schedOp.isActive();
			
			String activeImg = "";
			String activeStr = "";
			int activeType = 0;
			
			if (schedActive)
			{
				activeImg = baseDirectory + "images/grid/schedClockEnable.gif";
				activeStr = "Scheduled";
				activeType = 1;
			}
			else
			{
				if (schedOp != null)
				{
					activeImg = baseDirectory + "images/grid/schedClockDisable.gif";
					activeStr = "Suspended";
					activeType = 2;
				}
				else
				{
					activeImg = "";
					activeStr = "Undefined";
				}
			}
			
			Properties prop = new Properties();
			prop.setProperty("cuType", type);
			
			prop.setProperty("hasFileWriters", (wrapper != null && wrapper.hasFileWriters) ? "true" : "false");
			
			// Both flags test the collection status, so an empty status counts as runnable and not
			// stoppable. They are set before the syslog override below changes status.
			boolean stoppable = status != null && status.equals("Running");
			boolean runnable = status != null && !status.equals("Running");
			
			String id = cu.getId();
			
			// The unit with id defaultSyslogDaemon shows the daemon's live state, Started or
			// Stopped, in place of its collection result.
			boolean isInternalSyslog = id.equals("defaultSyslogDaemon");
			if(isInternalSyslog){
				if(SyslogsManager.getInstance().isSyslogDaemonRunning()){
					status = "Started";
					prop.setProperty("internalSyslogRunning", "true");
				}else{
					status = "Stopped";
					prop.setProperty("internalSyslogRunning", "false");
				}
			}
				
			rows[i] = new GridRow(id);
			
			prop.setProperty("internalSyslog", isInternalSyslog ? "true" : "false");
			
			if (zoomInUrl != null && zoomInUrl.length() > 0)
				prop.setProperty("zoomInUrl", zoomInUrl);
			prop.setProperty("stoppable", stoppable ? "true" : "false");
			prop.setProperty("runnable", runnable ? "true" : "false");
			rows[i].setUserData(prop);
			
			data[i][0] = new GridValue(cu.getName());
			data[i][1] = new GridValue(cu.getDesc());
			prop.setProperty("activeType", String.valueOf(activeType));
			
			// The Mode cell joins the image path and the label with ^, for example the enabled
			// clock image followed by ^Scheduled; other modes leave the cell empty.
			if (activeType == 1)
			{
				data[i][2] = new GridValue(new StringBuilder(activeImg).append("^").append(activeStr).toString());
			}
			else
				data[i][2] = new GridValue("");
			
			if (lbmName != null)
			{
				data[i][3] = new GridValue(escapeHtml(lbmName));
				
				prop.setProperty("executable", "true");
			}
			else
			{
				data[i][3] = new GridValue("<span class=\"RESULT_COL_FAIL\">Not Available</span>");	
				prop.setProperty("executable", "false");
			}
			
			// The failure style is used only when a result reports a file integrity problem or an
			// interruption.
			if (status != null && result != null && (result.isFileIntegrityProblem() || result.isInterrupted()))
				data[i][4] = new GridValue(new StringBuilder("<span class=\"RESULT_COL_FAIL\">")
											.append(status)
											.append("</span>").toString());
			else
				data[i][4] = new GridValue(status);
			
			data[i][5] = new GridValue(size);
			
			data[i][6] = new GridValue(lastExecution);
		}
		
		setData(data);
		setRows(rows);
	}
	
	// a size of -1 means no active file writers, so the size is unknown
	protected String formatSize(long size)
	{
		// Divides by the largest unit not above the size and keeps at most one decimal in the
		// default locale's style: 500 gives 500 Bytes, 1536 gives 1.5 KB and 3221225472 gives 3
		// GB.
		if (size == -1)
			return "N/A";
		
		NumberFormat nf = NumberFormat.getNumberInstance();
		nf.setMaximumFractionDigits(1);
		double d = size;
		
		if (d < KB)
			return new StringBuilder(nf.format(d)).append(" Bytes").toString();
		else if (d < MB)
		{
			return new StringBuilder(nf.format(d / KB)).append(" KB").toString();
		}
		else if (d < GB)
		{
			return new StringBuilder(nf.format(d / MB)).append(" MB").toString();
		}
		else
			return new StringBuilder(nf.format(d / GB)).append(" GB").toString();
	}
	
	/**
	 * Replaces the five HTML-special characters with entities, so A&B <x> becomes A&amp;B
	 * &lt;x&gt;; s must not be null.
	 */
	private static String escapeHtml(String s)
	{
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Per-handler summary that getCollectionHandlerWrapper fills and initData reads; collectedSize
	 * is -1 when there is no active file writer.
	 */
	static class CollectionHandlerWrapper
	{
		String type;
		
		String sourceDesc;
		
		CollectionResult result;
		
		String lastExecution;
		
		long collectedSize = 0;
		
		String storageLbmId;
		
		boolean hasFileWriters = false;
		
		public CollectionHandlerWrapper(String type, String sourceDesc,
												CollectionResult result,
												String lastExecution,
												String nextExecution,
												String storageLbmId)
		{
			this.type = type;
			this.sourceDesc = sourceDesc;
			this.result = result;
			this.lastExecution = lastExecution;
			this.storageLbmId = storageLbmId;
		}
	}
	
	protected CollectionHandlerWrapper getCollectionHandlerWrapper(CollectionHandlersManager mgr, CollectionHandler ch)
	{
		if (ch == null)
			return null;
		
		CollectionAdapter[] adapters = ch.getAdapters();
		String sourceDesc = "";
		String type = "";
		HashMap adapterInfos = new HashMap();
		long size = 0;
		String storageLbmId = null;
		boolean hasFileWriters = false;
		
		if (adapters != null)
		{
			// Only writers with these two type names are requested, and each one returned is cast
			// to FilePacketWriter below.
			HashSet fileWriterTypes = new HashSet();
			fileWriterTypes.add("FilePacketWriter");
			fileWriterTypes.add("ZipFilePacketWriter");
			
			for(int i = 0; i<adapters.length;i++)
			{
				// Cleared for each adapter, so the kept target is the one set while scanning the
				// last adapter.
				storageLbmId = null;
				LocationInfo adapterInfo = adapters[i].getAdapterInformation();
				
				if (adapters[i] instanceof ReaderAdapter)
				{
					PacketWriter[] fileWriters = ((ReaderAdapter) adapters[i]).getWritersByTypes(fileWriterTypes);
					
					if (fileWriters != null && fileWriters.length > 0)
					{
						for (int j=0; j<fileWriters.length; j++)
						{
							FilePacketWriter writer = (FilePacketWriter) fileWriters[j];
							// Any active writer marks the handler as having file writers, even
							// when its location is not a file location.
							if (writer.isActive())
							{
								hasFileWriters = true;
								LocationInfo li = writer.getLocationInfo();
								if (li != null && li instanceof FileLocationInfo)
								{
									FileLocationInfo fli = (FileLocationInfo) li ;
									fli.init();
									
									String path = fli.getPath();
									// Each active writer adds the size of a directory named after
									// the handler id under its path: writers at /a and /b for
									// handler h add the sizes of /a/h and /b/h.
									File dir = new File(new File(path), ch.getId());
									
									size += FileUtil.getFileSize(dir);
								}
								
								storageLbmId = writer.getTargetId();
							}
						}
					}
				}
				
				// Adapters are grouped by type. A type gets an entry even when its adapter reports
				// no information, so it still counts toward numTypes.
				LinkedList list = (LinkedList) adapterInfos.get(adapters[i].getType()); 
					
				if (list == null)
				{
					list = new LinkedList();
					adapterInfos.put(adapters[i].getType(), list);
				}
				
				if (adapterInfo != null)
					list.add(adapterInfo);
			}
		}
		
		int numTypes = adapterInfos.keySet().size();
		
		// With exactly one type, that type names the unit and source entries carry no prefix. With
		// more than one, type stays empty and each entry is prefixed, as in T: lbm:7.
		if (numTypes == 1)
		{
			Iterator it = adapterInfos.keySet().iterator();
			type = (String) it.next();
		}
			
		Iterator it = adapterInfos.entrySet().iterator();
		
		StringBuffer sb = new StringBuffer();
		
		while (it.hasNext())
		{
			Map.Entry entry = (Map.Entry) it.next();
			String t = (numTypes <= 1 ? "" : (String) entry.getKey() + ": ");
			List list = (List) entry.getValue();
			
			for(int i = 0; i<list.size(); i++)
			{
				LocationInfo adapterInfo = (LocationInfo) list.get(i);
				// Only ZalmerioLogLocationInfo entries contribute, giving a comma-separated list
				// such as lbm:3,lbm:9.
				if (adapterInfo != null && adapterInfo instanceof ZalmerioLogLocationInfo)
				{
					String info = "lbm:" + ((ZalmerioLogLocationInfo) adapterInfo).getLbmId();
					
					if (sb.length() > 0)
						sb.append(",");
					
					sb.append(t + info);
				}
			}
		}
		
		sourceDesc = sb.toString();
		
		CollectionResult cr = mgr.getResult(ch.getId());
		
		String last = "";
		
		// A missing result, or a start time of zero or less, leaves Last Execution empty.
		if (cr != null && cr.getCollectionStartTime() > 0)
		{
			last = dateFormat.format(new Date(cr.getCollectionStartTime()));
		}
		
		String next = "";
		CollectionHandlerWrapper wrapper = new CollectionHandlerWrapper(type, sourceDesc, cr, last, next, storageLbmId);
		// -1 marks no active file writer, so formatSize shows N/A instead of 0 Bytes.
		wrapper.collectedSize = hasFileWriters ? size : -1;
		wrapper.hasFileWriters = hasFileWriters;
		return wrapper;
	}
	
	@Override
	public boolean deleteAction(int row) throws Exception
	{
		// A failure in the try block, including a row index out of range, is rethrown as
		// IllegalArgumentException.
		if (this.collectionUnits == null)
			throw new IllegalArgumentException("No data for log collection");
		
		boolean result = false;
		CollectionUnit cu = null;
		
		try {
			cu = this.collectionUnits[row];
			
			result = removeCollectionUnit(cu);
		}catch(Exception e){
			e.printStackTrace();
			result = false;
			
			throw new IllegalArgumentException("Failed to delete log collection " 
					+ (cu == null? "N/A" : cu.getName() + " , "));
		}
		
		// The unit array shrinks only when the base model reports that it removed the row, which
		// keeps rows and units aligned.
		result = super.deleteAction(row);
		
		if (result)
		{
			// Copies the units before row, then the ones after it shifted down by one: removing
			// row 1 from [A,B,C] gives [A,C].
			CollectionUnit[] rest = new CollectionUnit[collectionUnits.length - 1];
			System.arraycopy(collectionUnits, 0, rest, 0, row);
			System.arraycopy(collectionUnits, row + 1, rest, row, rest.length - row);
			collectionUnits = rest;
		}
		
		return result;
	}
	
	protected boolean removeCollectionUnit(CollectionUnit cu) throws Exception
	{
		// A null unit counts as already removed; otherwise an audit entry naming the unit is
		// written and the method returns true.
		if (cu == null)
			return true;
		
		String name = "";
		
		if (cu != null)
			name = cu.getName();
		
		AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, userContext, 
				"CHANGE", "remove report", "LOG_COLLECTION", "remove log collection " + name);
		
		return true;
	}

	public boolean isEdit() {
		return isEdit;
	}

	public void setEdit(boolean isEdit) {
		this.isEdit = isEdit;
	}

	public boolean isExecute() {
		return isExecute;
	}

	public void setExecute(boolean isExecute) {
		this.isExecute = isExecute;
	}
	
}
