/*
 * Builds issue-tracker description text, and optionally a zip attachment, from the log records a
 * user selected. The handler holds a log browsing manager and a list of selected row indexes. Each
 * setter re-runs updateEnabled, so the description and attachment options follow whether both are
 * usable. updateData formats each selected record with the manager's record mask and joins the
 * non-empty lines into the description text. When attachments are requested, it loads those same
 * lines into a builder-made manager and exports that as a tab-transformed file.
 */
package zalmerio.eye.issuetracking.ui.handlers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.admin.builders.StringSimpleBuilder;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.transform.TransformationFactory;
import zalmerio.eye.issuetracking.ui.DefaultIssueUpdateHandler;
import zalmerio.eye.issuetracking.util.IssueTrackingAttachment;
import zalmerio.eye.pack.ExportFlow;
import zalmerio.eye.util.LbmUtil;

public class LogIssueUpdateHandler extends DefaultIssueUpdateHandler{
	
	protected LogBrowsingManager lbm = null;
	/**
	 * Holds Integer indexes into the model's record list; the empty default keeps both options
	 * disabled until a non-empty list is set.
	 */
	protected List selectedRowIndexes = new ArrayList();
	
	
	public LogIssueUpdateHandler(){
		
	}
		
	public LogIssueUpdateHandler(LogBrowsingManager lbm, List selectedRowIndexes){
		this();
		this.lbm = lbm;
		this.selectedRowIndexes = selectedRowIndexes;
		updateEnabled();
	}
	
	/**
	 * Enables both options only when a manager with a model exists and at least one row is
	 * selected; the enabled branch also turns on adding data to the description, while the
	 * disabled branch leaves that flag as it was.
	 */
	protected void updateEnabled(){
		if(lbm!=null && lbm.getLogEyeModel()!=null && selectedRowIndexes!=null && selectedRowIndexes.size()>0){
			setDescriptionDataEnabled(true);
			setAtachmentsEnabled(true);
			setAddDataToDescription(true);
			
		}else{
			setDescriptionDataEnabled(false);
			setAtachmentsEnabled(false);			
		}
	}
	
	
	
	public LogBrowsingManager getLbm() {
		return lbm;
	}

	public void setLbm(LogBrowsingManager lbm) {
		this.lbm = lbm;
		updateEnabled();
	}

	public List getSelectedRowIndexes() {
		return selectedRowIndexes;
	}

	public void setSelectedRowIndexes(List selectedRowIndexes) {
		this.selectedRowIndexes = selectedRowIndexes;
		updateEnabled();
	}

	protected void updateData() { 
		if(lbm!=null && lbm.getLogEyeModel()!=null && selectedRowIndexes!=null && selectedRowIndexes.size()>0){
			List lines = new ArrayList();
			try{						
				RecordsMaskTableModel RMModel = this.lbm.getLogEyeModel().getRecordsMaskTableModel();				
				RecordMask mask = this.lbm.getRecordMask();
				StringBuffer buffer = new StringBuffer();
				List recordsList = RMModel.getRecords(); 														
				if (recordsList != null) 
				{	
					for(int i=0;i<selectedRowIndexes.size();i++){
						Integer selectedRowIndx = (Integer)selectedRowIndexes.get(i);
						// If an index is out of range, the catch below skips setText, but any
						// lines gathered before the failure still reach the attachment step.
						Record rec = (Record)recordsList.get(selectedRowIndx);
						String line = LbmUtil.getFormatedRecord(rec, mask);
						if(line!=null && line.length()>0){
							buffer.append(line);
							buffer.append("\n");
							lines.add(line);
						}
					}
					
				}
				setText(buffer.toString());
	
			}catch(Exception e){
				e.printStackTrace();
			}
			
			// Kept outside the first try so the attachment is built from whatever lines were
			// collected, and skipped when none were.
			if(isAddDataAsAttachments() && lines.size()>0){
				StringSimpleBuilder builder = new StringSimpleBuilder();
				String []arr = (String[])lines.toArray(new String[lines.size()]);				
				builder.setEvents(arr);
				// Every event is matched by the single "{string}" pattern before the builder
				// produces its own manager for export.
				builder.addRecordPattern("{string}");							
				try{
					builder.updateBuilder();
					LogBrowsingManager l = builder.getLogBrowserManager();
					if(l!=null){
						ExportFlow flow = new ExportFlow();
						flow.setLogBrowsingManager(l);
						flow.setTransformer(TransformationFactory.getTransformaerByType(TransformationFactory.TRAN_TYPE_TAB));
						File f = flow.execute(true);
						if(f!=null){
							IssueTrackingAttachment attach = new IssueTrackingAttachment();
							attach.setFullPath(f.getAbsolutePath());
							attach.setName(lbm.getName()+".zip");
							// Replaces any earlier attachment list, so only the newest export is
							// attached; the zip name comes from the handler's manager, not the
							// builder's.
							attachments = new ArrayList();
							attachments.add(attach);
						}						
					}
					
				}catch(Exception e){
					log.error("Failed to update log attachments", e);
				}
								
				
			}
			
		}
			
	}

	
	public String getAddDataAsAttachmentsMessage() {
		return "Attach log records zip file to bug";
	}
	
	public String getAddDataToDescriptionMessage() {
		return "Add selected records to end of bug description";
	}


	
	
}
