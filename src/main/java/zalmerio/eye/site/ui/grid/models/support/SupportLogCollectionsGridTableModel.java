/*
 * Builds the support grid that lists log collection units, one row per unit with its schedule,
 * source log, host, applications, run status, collected size and last run time. init must run in
 * order: columns, then column filters, then the units (loaded from the collection units manager
 * only when none were set through a setter), then the cell data. For each unit, initData asks
 * getCollectionHandlerWrapper to condense the unit's handler into a CollectionHandlerWrapper. That
 * wrapper supplies the source text, status, size and timing the row shows.
 */
package zalmerio.eye.site.ui.grid.models.support;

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
import zalmerio.eye.logcollection.data.ZalmerioLogLocationInfo;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridRow;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.hosts.HostsManager;

public class SupportLogCollectionsGridTableModel extends GridTableModel {

	/**
	 * Binary units used by formatSize, so 1 KB is 1024 bytes and 1 GB is 1,073,741,824 bytes.
	 */
	protected static final long KB = 1024L;
	protected static final long MB = KB*KB;
	protected static final long GB = MB*KB;

	protected CollectionUnit[] collectionUnits;
	protected HashMap collectionUnitsToMeta = new HashMap();
	/**
	 * Pattern for last-execution times, read from the htmlInputDateFormat setting, with a fixed
	 * fallback pattern when that setting is unset.
	 */
	protected String format = Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormat","MM/dd/yyyy HH:mm:ss");
	protected SimpleDateFormat dateFormat = new SimpleDateFormat(format);

	
	public SupportLogCollectionsGridTableModel(){
	}
	
	public CollectionUnit[] getCollectionUnits() {
		return collectionUnits;
	}
	
	public void setCollectionUnits(CollectionUnit[] collectionUnits) {
		this.collectionUnits = collectionUnits;
	}
	

	/**
	 * A null list becomes an empty array, so initData builds an empty grid rather than failing on
	 * a null array.
	 */
	public void setCollectionUnits(List collUnits) {
		setCollectionUnits(collUnits == null ? 
								new CollectionUnit[0] :
								(CollectionUnit[])collUnits.toArray(new CollectionUnit[collUnits.size()]));
	}
	
	/**
	 * Order matters: the filters index into the columns array built first, and initData needs both
	 * the columns and the units.
	 */
	public void init(){
		initColumns();
		initFilters();
		initCollectionUnits();
		initData();
	}
	
	protected void initColumns(){
		List list = new ArrayList();
		list.add(GridTableHelper.createGridColumn(1, "Name", -1));
		list.add(GridTableHelper.createGridColumn(1, "Description", -1));
		list.add(GridTableHelper.createGridColumn(6, "Mode", 50));
		list.add(GridTableHelper.createGridColumn(1, "Schedule", 100));
		list.add(GridTableHelper.createGridColumn(1, "Log (ID)", -1));
		list.add(GridTableHelper.createGridColumn(1, "Host", 100));
		list.add(GridTableHelper.createGridColumn(1, "Applications", 120));
		list.add(GridTableHelper.createGridColumn(1, "Status", 100));
		list.add(GridTableHelper.createGridColumn(1, "Size", 80));
		list.add(GridTableHelper.createGridColumn(1, "Last Execution", 130));
		setColumns((GridColumn[])list.toArray(new GridColumn[list.size()]));
		// The Schedule and Applications cells hold markup, so they are flagged as HTML.
		columns[3].setHTML(true);
		columns[6].setHTML(true); 
	}
	
	/**
	 * Text filters go on Name, Schedule, Log (ID), Host, Applications and Status; Description,
	 * Mode, Size and Last Execution get none.
	 */
	protected void initFilters(){
		if(columns != null){
			columns[0].setClientColumnFilter("text");
			columns[3].setClientColumnFilter("text");
			columns[4].setClientColumnFilter("text");
			columns[5].setClientColumnFilter("text");
			columns[6].setClientColumnFilter("text");
			columns[7].setClientColumnFilter("text");
		}
	}
	
	/**
	 * Units supplied through a setter before init are kept; only when none were set are all units
	 * visible to the current user context loaded.
	 */
	protected void initCollectionUnits(){
		if(collectionUnits == null){
			CollectionUnitsManager cuMgr = LogCollectionManager.getInstance().getCollectionUnitsManager();
			setCollectionUnits(cuMgr.getAllCollectionUnits(getUserContext()));
		}
	}
	
	/**
	 * Each row's id is the unit id, and its user data Properties carry flags for the client:
	 * hasFileWriters, stoppable, runnable and activeType, plus internalSyslogRunning for the
	 * built-in syslog daemon.
	 */
	protected void initData(){
		CollectionHandlersManager chMgr = LogCollectionManager.getInstance().getCollectionHandlersMgr();
		GridValue[][] data = new GridValue[collectionUnits.length][columns.length];
		GridRow[] rows = new GridRow[data.length];
		SiteManagment mgmt = SiteManagment.getInstance();
		HostsManager hostsMgr = HostsManager.getInstance();
    	MetaDataManager metaDataMgr = new MetaDataManager();
    	
		for(int i=0;i<collectionUnits.length;i++){
			CollectionUnit cu = collectionUnits[i];
			CollectionHandler ch = cu.getCollectionHandler();
			CollectionHandlerWrapper wrapper = getCollectionHandlerWrapper(chMgr, ch);
			String type = wrapper != null ? wrapper.type : "";
			String source = wrapper !=null ? wrapper.sourceDesc : "";
			String lbmId = null;
			String lbmName = null;
			String storageLbmId = wrapper !=null ? wrapper.storageLbmId : "";
			// The log id is the text between "lbm:" and the first comma, so "lbm:abc,lbm:def"
			// gives "abc". A source built from several adapter types starts with a type label, so
			// it yields no id and the Log column shows Not Available.
			if(source != null && source.startsWith("lbm:")){
				int end = source.indexOf(',');
				lbmId = source.substring("lbm:".length(), end >= 0 ? end : source.length());
				// A failed lookup leaves lbmName null, which later shows as Not Available.
				try{
    				ModuleMember mm = mgmt.getModuleMember(lbmId);
    				if(mm != null){
    					lbmName = mm.getName();
    				}
				}catch(IOException ex){
				}
			}
			String status = wrapper !=null ? wrapper.status : "";
			// With no active file writers the size is -1, which formatSize renders as N/A.
			String size = wrapper != null ? formatSize(wrapper.collectedSize) : "";
			String lastExecution = wrapper != null ? wrapper.lastExecution : "";
			XpoScheduledOperation schedOp = cu.getSchedOp();
			boolean schedActive = (schedOp != null && schedOp.isActive());
			String activeImg = "";
			String activeStr = "";
			int activeType = 0;
			// An active schedule means Scheduled, an inactive one means Suspended, and no schedule
			// means Undefined; only the Scheduled case reaches the Mode cell.
			if(schedActive){
				activeImg = baseDirectory + "images/grid/schedClockEnable.gif";
				activeStr = "Scheduled";
				activeType = 1;
			}else if(schedOp != null){
				activeImg = baseDirectory + "images/grid/schedClockDisable.gif";
				activeStr = "Suspended";
				activeType = 2;
			}else{
				activeImg = "";
				activeStr = "Undefined";
			}
			
			Properties prop = new Properties();
			prop.setProperty("hasFileWriters", wrapper != null && wrapper.hasFileWriters ? "true" : "false");
			// Both flags use the status from the collection result, and a null status makes both
			// false. They are fixed before the syslog override below replaces the status text.
			boolean stoppable = status != null && status.equals("Running");
			boolean runnable = status != null && !status.equals("Running");
			String id = cu.getId();
			// The built-in syslog daemon unit shows the daemon's running state as Started or
			// Stopped instead of the collection status.
			boolean isInternalSyslog = id.equals("defaultSyslogDaemon") ? true : false;
			if(isInternalSyslog){
				boolean running = SyslogsManager.getInstance().isSyslogDaemonRunning();
				if(running){
					status = "Started";
					prop.setProperty("internalSyslogRunning", "true");
				}else{
					status = "Stopped";
					prop.setProperty("internalSyslogRunning", "false");
				}
			}
				
			rows[i] = new GridRow(id);
			prop.setProperty("stoppable", stoppable ? "true" : "false");
			prop.setProperty("runnable", runnable ? "true" : "false");
			rows[i].setUserData(prop);
			
			String schedDesc = ZalmerioUtil.getSchedOpDescription(cu.getSchedOp());


			data[i][0] = new GridValue(cu.getName());
			data[i][1] = new GridValue(cu.getDesc());
			prop.setProperty("activeType",	String.valueOf(activeType));
			if(activeType == 1){
				// The Mode value is the image path and label joined by a caret, e.g.
				// "<base>images/grid/schedClockEnable.gif^Scheduled".
				data[i][2] = new GridValue(activeImg + "^" + activeStr);
			}else{
				data[i][2] = new GridValue("");
			}
			data[i][3] = new GridValue(schedDesc);
			if(lbmName != null){
				data[i][4] = new GridValue(getDisplayLogName(lbmName, lbmId));
			}else{
				data[i][4] = new GridValue("<span class=\"RESULT_COL_FAIL\">Not Available</span>");
			}
			// lbmId is null here when no lbm source was parsed; it is passed on unchanged.
			data[i][5] = new GridValue(getHostForLog(hostsMgr, lbmId));
			data[i][6] = new GridValue(getApplicationsForReport(metaDataMgr, lbmId));
			// Only the File Integrity Error status is wrapped in the failure style.
			if(status != null && status.equals("File Integrity Error")){
				data[i][7] = new GridValue("<span class=\"RESULT_COL_FAIL\">" + status +"</span>");
			}else{
				data[i][7] = new GridValue(status);
			}
			data[i][8] = new GridValue(size);
			data[i][9] = new GridValue(lastExecution);
		}
		setData(data);
		setRows(rows);
		
	}

	/**
	 * -1 marks an unknown size. Otherwise the value is shown in the largest unit it reaches, with
	 * at most one decimal: 1536 gives 1.5 KB and 5,242,880 gives 5 MB.
	 */
	protected String formatSize(long size){
		if(size == -1){
			return "N/A";
		}
		NumberFormat nf = NumberFormat.getNumberInstance();
		nf.setMaximumFractionDigits(1);
		double d = (double)size;
		if(d < KB){
			return nf.format(d) + " Bytes";
		}else if(d < MB){
			// kb
			return nf.format(d / (double)KB) + " KB";
		}else if(d < GB){
			// mb
			return nf.format(d / (double)MB) + " MB";
		}else{
			return nf.format(d / (double)GB) + " GB";
		}
	}
	

	/**
	 * Per-handler summary built by getCollectionHandlerWrapper and read field by field in
	 * initData.
	 */
	static class CollectionHandlerWrapper{
		String type;
		String sourceDesc;
		String status;
		String lastExecution;
		long collectedSize = 0L;
		String storageLbmId;
		boolean hasFileWriters = false;
		
		public CollectionHandlerWrapper(String type, String sourceDesc, String status, String lastExecution, String nextExecution, String storageLbmId){
			this.type = type;
			this.sourceDesc = sourceDesc;
			this.status = status;
			this.lastExecution = lastExecution;
			this.storageLbmId = storageLbmId;
		}
	}

	/**
	 * Returns null for a unit without a handler, which initData turns into empty cells. Otherwise
	 * it walks the handler's adapters, adding up the on-disk size behind active file writers and
	 * grouping adapter location infos by adapter type into a source description. It then takes the
	 * status and last start time from the manager's stored result, defaulting to Idle and an empty
	 * time.
	 */
	protected CollectionHandlerWrapper getCollectionHandlerWrapper(CollectionHandlersManager mgr, CollectionHandler ch){
		if(ch == null){
			return null;
		}
		CollectionAdapter[] adapters = ch.getAdapters();
		String sourceDesc = "";
		String type = "";
		String status = "Idle";
		HashMap adapterInfos = new HashMap();
		long size = 0L;
		String storageLbmId = null;
		boolean hasFileWriters = false; 
		if(adapters != null){
			HashSet fileWriterTypes = new HashSet();
			fileWriterTypes.add("FilePacketWriter");
			fileWriterTypes.add("ZipFilePacketWriter");
			for(int i=0;i<adapters.length;i++){
				// Reset for each adapter, so the value kept is the target of the last active
				// writer on the final adapter, or null if that adapter has none.
				storageLbmId = null;
				LocationInfo adapterInfo = adapters[i].getAdapterInformation();
				if(adapters[i] instanceof ReaderAdapter){
					PacketWriter[] fileWriters = ((ReaderAdapter)adapters[i]).getWritersByTypes(fileWriterTypes);
					if(fileWriters != null && fileWriters.length > 0){
						for(int j=0;j<fileWriters.length;j++){
							FilePacketWriter writer = (FilePacketWriter)fileWriters[j];
							if(writer.isActive()){
								hasFileWriters = true;
								LocationInfo li = writer.getLocationInfo();
								if(li != null && li instanceof FileLocationInfo){
									FileLocationInfo fli = (FileLocationInfo)li;
									fli.init();
									String path = fli.getPath();
									// Size counts the folder named after the handler id under the
									// writer's path; for example, path /data/out and handler h1
									// give /data/out/h1.
									File dir = new File(new File(path), ch.getId());
									size = size + (FileUtil.getFileSize(dir));
								}
								storageLbmId = writer.getTargetId();
							}
						}
					}
				}
				// Every adapter type gets an entry even when its location info is null, so such
				// types still count toward numTypes.
				List list = (List)adapterInfos.get(adapters[i].getType());
				if(list == null){
					list = new LinkedList();
					adapterInfos.put(adapters[i].getType(), list);
				}
				if(adapterInfo != null){
					list.add(adapterInfo);
				}
			}
		}
		int numTypes = adapterInfos.keySet().size();
		// With a single adapter type, the type is that key and entries carry no label. With
		// several types, each entry is prefixed by its type, e.g. "Reader: lbm:abc".
		if(numTypes == 1){
			Iterator it = adapterInfos.keySet().iterator();
			type = (String)it.next();
		}
		Iterator it = adapterInfos.entrySet().iterator();
		StringBuffer sb = new StringBuffer();
		while(it.hasNext()){
			Map.Entry entry = (Map.Entry)it.next();
			String t = numTypes > 1 ? (String)entry.getKey() + ": " : "";
			List list = (List)entry.getValue();
			for(int i=0;i<list.size();i++){
				LocationInfo adapterInfo = (LocationInfo)list.get(i);
				// Only log-location infos contribute, each as "lbm:" plus its id, separated by
				// commas.
				if(adapterInfo != null && adapterInfo instanceof ZalmerioLogLocationInfo){
					String info = "lbm:" + ((ZalmerioLogLocationInfo)adapterInfo).getLbmId();
					if(sb.length() > 0){
						sb.append(",");
					}
					sb.append(t + info);
				}
			}
		}
		sourceDesc = sb.toString();
		
		// get status info

		CollectionResult cr = mgr.getResult(ch.getId());
		String last = "";
		if(cr != null){
			// A start time of zero or less leaves Last Execution empty.
			if(cr.getCollectionStartTime() > 0){
				last = dateFormat.format(new Date(cr.getCollectionStartTime()));
			}
			status = cr.getStatusString();
		}
		String next = "";
		CollectionHandlerWrapper wrapper = 
			new CollectionHandlerWrapper(type, sourceDesc, status, last, next, storageLbmId);
		// -1 signals that there are no active file writers.
		wrapper.collectedSize = hasFileWriters ? size : -1;
		wrapper.hasFileWriters = hasFileWriters;
		return wrapper;
	}


}
