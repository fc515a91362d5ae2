/*
 * Reads a log, found by id or by name, in batches of at most 500 rows. Each batch can copy chosen
 * column values into the request's attributes and add records to a named snapshot. The log can
 * also be exported as XML. executeAction resolves the log through createLog and runs
 * executeLogAction into a fresh local result, which it nests in the caller's result. The log
 * manager is disposed afterwards whatever happens. The fields snapshot, outputCols and
 * addedRecords hold state between these steps, and outputCols is parsed once and then reused.
 */
package zalmerio.eye.site.widgets.actions.tasks;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.data.transform.TransformationFactory;
import zalmerio.eye.data.transform.Transformer;
import zalmerio.eye.pack.ExportFlow;
import zalmerio.eye.snapshot.Snapshot;
import zalmerio.eye.util.XMLUtil;

public class WidgetFlowLogTask extends WidgetFlowTask{

	public static final String LOG_ID_ATT = "logId";
	public static final String LOG_NAME_ATT = "logName";
	public static final String ROWS_NUMBER_ATT = "rowsNumber";
	public static final String FORWARD_ATT = "forward";
	public static final String COLS_OUTPUT_ATT = "colsOutput";
	public static final String SNAP_NAME_ATT = "snapshotName";
	
	protected String logId = null;
	protected String logName = null;
	/**
	 * A value of -1 means no limit. A positive value caps the total number of rows read and the
	 * size of each batch.
	 */
	protected long rowsNumber = -1;
	protected boolean forward = true;
	/**
	 * Holds comma-separated column names whose formatted values are copied into request
	 * attributes.
	 */
	protected String columnsOutput = "";
	protected String snapshotName = null;
	protected Snapshot snapshot = null;
	/**
	 * Counts records added to the snapshot. Nothing here resets it, so it keeps growing across
	 * runs of the same instance.
	 */
	protected long addedRecords = 0;
	/**
	 * Holds column indices resolved from columnsOutput. It stays null until the first batch is
	 * processed, then it is reused.
	 */
	protected int[] outputCols = null;

	/**
	 * String fields that are null are left out of the element. rowsNumber and forward are always
	 * written.
	 */
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		if(getLogId()!=null){
			elem.setAttribute(LOG_ID_ATT, getLogId());
		}
		if(getLogName()!=null){
			elem.setAttribute(LOG_NAME_ATT, getLogName());
		}
		if(getColumnsOutput()!=null){
			elem.setAttribute(COLS_OUTPUT_ATT, getColumnsOutput());
		}
		if(getSnapshotName()!=null){
			elem.setAttribute(SNAP_NAME_ATT, getSnapshotName());
		}
		elem.setAttribute(ROWS_NUMBER_ATT, String.valueOf(getRowsNumber()));
		elem.setAttribute(FORWARD_ATT, String.valueOf(isForward()));
		return elem;
	}

	/**
	 * Missing attributes fall back to null, -1 and true. A missing colsOutput therefore becomes
	 * null rather than the field's initial empty string.
	 */
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		setLogId(XMLUtil.getAttribute(elem, LOG_ID_ATT, null));
		setLogName(XMLUtil.getAttribute(elem, LOG_NAME_ATT, null));
		setColumnsOutput(XMLUtil.getAttribute(elem, COLS_OUTPUT_ATT, null));
		setRowsNumber(XMLUtil.getAttribute(elem, ROWS_NUMBER_ATT, -1));
		setForward(XMLUtil.getAttribute(elem, FORWARD_ATT, true));
		setSnapshotName(XMLUtil.getAttribute(elem, SNAP_NAME_ATT, null));
	}

	/**
	 * Failures are logged and not rethrown. If no log is found, no nested result is added, and the
	 * manager is disposed only when one was created.
	 */
	@Override
	public void executeAction(WidgetFlowRequest request, WidgetFlowResult result) {
		LogBrowsingManager lbm = null;
		try{
			lbm = createLog(request);
			if(lbm==null){
				log.error("No log was definied for "+logId);
				return;
			}
			WidgetFlowResult currentResult = new WidgetFlowResult();
			executeLogAction(lbm, request, result, currentResult);
			result.addResult(currentResult);
		}catch(Exception e){
			log.error("Failed to execute log flow action", e);
		}finally{
			if(lbm!=null){
				lbm.dispose();
			}
		}
	}

	/**
	 * [INPUT_x] placeholders in the name are filled from request attributes, and any left
	 * unmatched are removed. A snapshot already stored under that name in the global resultsData
	 * is reused; otherwise a new one is created. An empty name leaves the field as it was.
	 */
	protected void createSnapshot(WidgetFlowRequest request, WidgetFlowResult globalResult, WidgetFlowResult localResult) {
		if(snapshotName!=null && snapshotName.length()>0){
			String name = request.replaceAttributes(snapshotName, true);
			if(name!=null && name.length()>0){
				snapshot = (Snapshot)globalResult.getResultsData().get(name);
				if(snapshot == null){
					snapshot = WidgetFlowHelper.createSnapshot(request, name);
				}
			}
		}
	}

	/**
	 * Audits the start, creates the snapshot, then runs the data pass and the export.
	 * createSnapshot must run first because isUpdateRows decides on the snapshot field.
	 */
	protected void executeLogAction(LogBrowsingManager lbm, WidgetFlowRequest request, WidgetFlowResult globalResult, WidgetFlowResult localResult) {
	
		AuditManager.getInstance().writeSystem(
				10,
				request.getContext(),
				"WIDGETS",
				"execute widget log task",
				"WIDGETS",
				"start execute log action "+lbm.getName()+" ("+lbm.getId()+")");
		// create Snapshot
		createSnapshot(request, globalResult, localResult);
		lbm.setAddOrigDataToResult(true);
		// Cancellation is checked only after the snapshot step, and it skips both the data pass
		// and the export.
		if(isCancel){
			return;
		}
		// execute log data
		if(isExecuteLogData()){
			executeLogData(lbm, request, globalResult, localResult);
		}
		// export log data
		if(isExportLogData(request)){
			executeExportLogData(lbm, request, globalResult, localResult);
		}
	}

	/**
	 * Returns true when column output is requested or a snapshot exists.
	 */
	protected boolean isExecuteLogData() {
		if(isUpdateColumns() || isUpdateRows()){
			return true;
		}
		return false;
	}

	protected boolean isUpdateColumns() {
		if(columnsOutput!=null && columnsOutput.length()>0){
			return true;
		}
		return false;
	}

	protected boolean isUpdateRows() {
		if(snapshot!=null){
			return true;
		}
		return false;
	}

	protected void executeLogData(LogBrowsingManager lbm, WidgetFlowRequest request, WidgetFlowResult globalResult, WidgetFlowResult localResult) {
		long count = 0;
		// The first batch size works like this: rowsNumber 200 gives 200, while 1200, 0 or -1 give
		// 500.
		int nextRows = (int) ((rowsNumber>0 && rowsNumber<=500)?rowsNumber:500);
		try{
			// write log data
			if(request.getStatus()!=null){
				request.getStatus().setCurrentStatus("Initializing data from log "+lbm.getName());
			}
			// In forward mode reading starts at the first entries and continues with newer ones.
			// Otherwise it starts at the last entries and walks backwards.
			RecordsMaskTableModel model = forward?  lbm.getFirstEntries(nextRows):  lbm.getLastEntries(nextRows);
			// An empty log marks the global result BREAK_STATUS, but only when column output was
			// requested. Either way the final audit entry is skipped.
			if(model.getRowCount()==0){
				if(columnsOutput!=null && columnsOutput.length()>0){
					globalResult.setActionStatus(WidgetFlowResult.BREAK_STATUS);
				}
				return;
			}
			boolean updateOutputColumns = false;
			boolean isUpdateColumns = isUpdateColumns();
			boolean isUpdateRows = isUpdateRows();
			while(model.getRowCount()>0 && !isCancel){
				// update columns output
				if(isUpdateColumns && !updateOutputColumns){
					updateOutputColumns = updateOutputColumns(lbm, model, request, globalResult, localResult);
				}
				// update log - add data to snapshot
				if(isUpdateRows){
					updateRows(lbm, model, request, globalResult, localResult);
				}
				count += model.getRowCount();
				// The loop stops in three cases. In columns-only mode it stops once any value has
				// been written. It stops on a batch shorter than requested, which means the log
				// has run out. It also stops when rowsNumber rows have been read.
				if((!isUpdateRows && updateOutputColumns) || model.getRowCount()<nextRows || (rowsNumber!=-1 && count>=rowsNumber)){
					break;
				}
				// Example with rowsNumber 1200: the batches are 500, 500, then 200, at which point
				// count reaches 1200 and the loop breaks.
				nextRows = (int) ((rowsNumber>0 && ((rowsNumber-count)<=500))?(rowsNumber-count):500);
				model = forward? lbm.getNewEntries(nextRows) : lbm.getPrevEntries(nextRows);
			}
		}catch(Exception e){
			log.error("Failed execute log action ", e);
		}
		// This audit entry is also written after an exception in the loop.
		AuditManager.getInstance().writeSystem(
				10,
				request.getContext(),
				"WIDGETS",
				"execute widget log task",
				"WIDGETS",
				"finish execute log action "+lbm.getName()+" ("+lbm.getId()+"), added "+addedRecords+"/"+count+" records");
	}

	/**
	 * Column names are matched case-insensitively against the record mask, without trimming. For
	 * each row not of special type 2, each selected field is formatted and stored in request
	 * attributes under the column's name. Later non-empty values overwrite earlier ones. Returns
	 * true if any value was written.
	 */
	protected boolean updateOutputColumns(LogBrowsingManager lbm, RecordsMaskTableModel model, WidgetFlowRequest request, WidgetFlowResult globalResult,
			WidgetFlowResult localResult) {
		boolean result = false;
		String columnsOutput = getColumnsOutput();
		// extract col numbers
		if(outputCols==null){
			if(columnsOutput!=null && columnsOutput.length()>0){
				String[] cols = columnsOutput.split(",");
				if(cols!=null && cols.length>0){
					outputCols = new int[cols.length];
					RecordMask mask = lbm.getRecordMask();
					MaskColumn[] columns = mask.getMaskColumns();
					for (int i = 0; i < cols.length; i++) {
						String colName = cols[i];
						for (int j = 0; j < columns.length; j++) {
							MaskColumn maskColumn = columns[j];
							if(colName.equalsIgnoreCase(maskColumn.getName())){
								outputCols[i] = j;
								break;
							}
						}
					}
				}
			}
			// An empty array marks the parse as done, so names are not parsed again on later
			// batches, and no values are written.
			if(outputCols==null) {
				outputCols = new int[0];
			}
		}
		if(outputCols!=null){
			RecordMask mask = lbm.getRecordMask();
			MaskColumn[] columns = mask.getMaskColumns();
			for (int i = 0; i < model.getRowCount(); i++) {
				Record rec = model.getRecordAt(i);
				if(rec.isSpecialType(2)){
					continue;
				}
				for (int j = 0; j < outputCols.length; j++) {
					int index = outputCols[j];
					Object obj = rec.getFieldAt(index);
					obj = columns[index].format(obj);
					if(obj!=null && obj.toString().length()>0){
						request.getAttributes().put(columns[index].getName(), obj.toString());
						result = true;
					}
				}
			}
			return result;
		}
		return result;
	}


	/**
	 * Null records are skipped. If adding a record fails, the failure is logged and the loop moves
	 * on to the next row. Cancellation is checked before each row.
	 */
	protected void updateRows(LogBrowsingManager lbm, RecordsMaskTableModel model, WidgetFlowRequest request, WidgetFlowResult globalResult,
			WidgetFlowResult localResult) {
		for (int i = 0; i < model.getRowCount() && !isCancel; i++) {
			Record rec = model.getRecordAt(i);
			if(rec==null){
				continue;
			}
			try{
				if(snapshot != null){
					snapshot.addToSnapshot(lbm, rec);
					addedRecords++;
					if(request.getStatus()!=null){
						request.getStatus().setCurrentStatus(lbm.getName()+" - Added "+addedRecords+" records to snapshot "+snapshot.getName());
					}
				}
			}catch(Exception e){
				log.error("Failed to update row");
			}
		}
	}

	/**
	 * With an id, the registered log browser is tried first, then the file named by the id plus
	 * ".xml" in the base directory. If that finds nothing and a name is set, the code looks
	 * through all log browsers for a case-insensitive name match, and the first that yields a
	 * manager wins. Exceptions are swallowed so that the next source is tried. Returns null if
	 * nothing matches.
	 */
	protected LogBrowsingManager createLog(WidgetFlowRequest request) {
		LogBrowsingManager result = null;
		if(getLogId()!=null && getLogId().length()>0){
			try{
				if(SiteManagment.getInstance().getModuleMember(getLogId())!=null){
					result = SiteManagment.getInstance().getLogBrowserManager(getLogId(), false, false);
				}
			}catch(Exception e){
			}
			if(result==null){
				// attempt to get log from config file
				File f = new File(getBaseDirectory(), getLogId()+".xml").getAbsoluteFile();
				if(f.exists()){
					try{
						result = SiteManagment.getInstance().getLogBrowserFromFile(f, false, true);
					}catch(Exception e){
					}
				}
			}
		}
		if(result==null && getLogName()!=null && getLogName().length()>0){
			try{
				ModuleMember[] members = SiteManagment.getInstance().getAllLogBrowsersIds();
				if(members!=null){
					String logName = getLogName();
					for (int i = 0; i < members.length; i++) {
						ModuleMember moduleMember = members[i];
						if(logName.equalsIgnoreCase(moduleMember.getName())){
							result = SiteManagment.getInstance().getLogBrowserManager(moduleMember.getId(), false, false);
							if(result!=null){
								break;
							}
						}
					}
				}
			}catch(Exception e){
			}
			if(result==null){
				// attempt to get log from config file
				File f = new File(getBaseDirectory(), getLogId()+".xml").getAbsoluteFile();
				if(f.exists()){
					try{
						result = SiteManagment.getInstance().getLogBrowserFromFile(f, false, true);
					}catch(Exception e){
					}
				}
			}
		}
		return result;
	}

	/**
	 * Export happens only for the result type "xml".
	 */
	protected boolean isExportLogData(WidgetFlowRequest request) {
		if(request.getResultType()!=null && request.getResultType().equals("xml")){
			return true;
		}
		return false;
	}

	/**
	 * The result type is mapped to a transformer. If there is none, or the export throws, the
	 * global result is set to FAIL_STATUS with a message.
	 */
	protected void executeExportLogData(LogBrowsingManager lbm, WidgetFlowRequest request, WidgetFlowResult globalResult, WidgetFlowResult localResult) {
		Integer type = null;
		if(request.getResultType()!=null && request.getResultType().equals("xml")){
			type = TransformationFactory.TRAN_TYPE_XML;
		}
		
		Transformer trans = type==null? null : TransformationFactory.getTransformaerByType(type);
		if(trans == null){
			String message = "Failed to export log "+lbm+" for result type "+request.getResultType();
			log.error(message);
			globalResult.setError(message);
		}else{
			try{
				ExportFlow flow = new ExportFlow();
				flow.setLogBrowsingManager(lbm);
				flow.setTransformer(trans);
				File zipFile = flow.execute();
				if(zipFile!=null){
					zipFile.exists();
				}
			}catch(Exception e){
				String message = "Failed to export log "+lbm+" for result type "+request.getResultType();
				log.error(message, e);
				globalResult.setError(message);
			}
		}
	}
	
	public String getLogId() {
		return logId;
	}

	public void setLogId(String logId) {
		this.logId = logId;
	}

	public long getRowsNumber() {
		return rowsNumber;
	}

	public void setRowsNumber(long rowsNumber) {
		this.rowsNumber = rowsNumber;
	}

	public boolean isForward() {
		return forward;
	}

	public void setForward(boolean forward) {
		this.forward = forward;
	}

	public String getColumnsOutput() {
		return columnsOutput;
	}

	public void setColumnsOutput(String columnsOutput) {
		this.columnsOutput = columnsOutput;
	}

	public String getSnapshotName() {
		return snapshotName;
	}

	public void setSnapshotName(String snapshotName) {
		this.snapshotName = snapshotName;
	}


	public String getLogName() {
		return logName;
	}

	public void setLogName(String logName) {
		this.logName = logName;
	}



}
