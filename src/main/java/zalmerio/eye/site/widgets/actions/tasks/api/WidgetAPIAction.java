/*
 * Exports records of one log to an XML file for a widget request. executeAction opens the log
 * through createLog, hands it to executeLogData and disposes it in a finally block whether or not
 * the export succeeded. executeLogData reads the record limit and direction from the request and
 * creates a temp file in the output directory. It then pages through the log in chunks, passing
 * each chunk to updateRows, which writes the transformer's lines. The finished file becomes the
 * response data and redirect target, and an audit entry records how many records were added.
 */
package zalmerio.eye.site.widgets.actions.tasks.api;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.transform.TextTransformer;
import zalmerio.eye.data.transform.TransformationFactory;
import zalmerio.eye.site.helpers.LogCreationRequest;
import zalmerio.eye.site.helpers.SiteLogHelper;
import zalmerio.eye.site.widgets.actions.WidgetActionRequest;
import zalmerio.eye.site.widgets.actions.WidgetActionResponse;
import zalmerio.eye.site.widgets.actions.tasks.WidgetFlowAction;

public class WidgetAPIAction extends WidgetFlowAction {
	
	/**
	 * Exceptions are only logged, so a failure still returns a response, possibly with no error or
	 * data set.
	 */
	@Override
	public WidgetActionResponse executeAction(WidgetActionRequest request){
		WidgetActionResponse response = new WidgetActionResponse();
		LogBrowsingManager lbm = null;
		try{
			lbm = createLog(request);
			if(lbm != null){
				executeLogData(lbm, request, response);
			}
		}
		catch(Exception e){log.error("Failed to execute log flow action",e);}
		finally{
			if(lbm != null)
				lbm.dispose();
		}
		
		return response;
	}
	
	/**
	 * Returns null instead of throwing when the helper fails, which executeAction treats as
	 * nothing to export.
	 */
	protected LogBrowsingManager createLog(WidgetActionRequest request){
		LogCreationRequest logRequest = new LogCreationRequest(request.getParams(), request.getContext());
		LogBrowsingManager result = null;
		try {
			result = SiteLogHelper.crateLog(logRequest);
		} catch (Exception e) {
			log.error("Log API failed to create log with attributes "+request.getParams(),e);
		}
		
		return result;
	}
	
	protected void executeLogData(LogBrowsingManager lbm, WidgetActionRequest request, WidgetActionResponse result){
		// An unparseable maxNumOfRecords attribute is ignored, and the configured default (100 if
		// unset) stays in effect.
		int rowsNumber =  Configuration.getInstance().getPropertiesManager().getPropertyAsInt("widgets.logAPI.maxNumOfRecords",100);
		String numStr = (String)request.getAttribute("maxNumOfRecords");
		if(numStr != null && numStr.length() > 0){
			try{
				rowsNumber = Integer.parseInt(numStr);
			}catch(Exception e){};
		}
		boolean forward = true;
		String forwardStr = (String)request.getAttribute("forward");
		if(forwardStr != null && forwardStr.length() > 0){
			try{
				// Any value other than the exact string false keeps the forward direction, so
				// FALSE or no still reads forward.
				forward = !forwardStr.equals("false");
			}catch(Exception e){};
		}
	
		
		
		long count = 0;
		Integer type = null;
		File outputFile = null;
		if(request.getResultType() != null){
			File outputDir = getOutputDir();
			if(!outputDir.exists()){
				String message = "An error occured, please try again. If the problem persists, please contact ZalmeRio support";
				result.setError(message);
				return;
			}
			// Only the xml result type sets a transformer type; any other value leaves type null
			// and ends at the transformer error below.
			if(request.getResultType().equals("xml")){
				type = TransformationFactory.TRAN_TYPE_XML;
				try{
					outputFile = File.createTempFile(lbm.getName(), ".xml",outputDir);
				}catch(IOException e){
					log.error("Failed to create temp file "+outputFile,e);
					}
				}
		}
		
		if(outputFile != null && !outputFile.exists()){
			String message = "Failed to create temp file "+outputFile+" for log "+lbm+" for result type "+request.getResultType();
			log.error(message);
			result.setError(message);
			return;
		}
		
		
		TextTransformer trans = type== null ? null :(TextTransformer)TransformationFactory.getTransformaerByType(type);
		if(trans == null){
			String message = "Failed to create transformer "+lbm+" for result type "+request.getResultType();
			log.error(message);
			result.setError(message);
			return;
		}
		
		trans.setAddSourceAttributes(true);
		// records are fetched in chunks of at most 500
		int nextRows = (rowsNumber> 0 && rowsNumber <= 500) ? rowsNumber : 500;
		PrintWriter writer = null;
		try{
			writer = new PrintWriter(new FileWriter(outputFile));
			if(request.getStatus() != null){
				request.getStatus().setCurrentStatus("Initializing data from log "+lbm.getName());			
			}
			trans.setLogBrowsingManager(lbm);
			RecordsMaskTableModel model = forward ? lbm.getFirstEntries(nextRows) : lbm.getLastEntries(nextRows);
			trans.writeHeaderToFile(writer, model);
			while(model.getRowCount() > 0 && !isCancel){
				updateRows(lbm, model, request, result, trans, writer,forward);
				writer.flush();
				count += model.getRowCount();
				// Stops when the log returned fewer rows than asked, meaning it is exhausted, or
				// when the limit is reached, with -1 disabling the limit. Any other limit of zero
				// or below breaks after the first chunk, since count is then already at least the
				// limit.
				if(model.getRowCount() < nextRows || (rowsNumber != -1 && count  >= rowsNumber))
					break;
				// Asks for only the remainder when it fits in one chunk: with a limit of 1200,
				// chunks are 500, 500, then 200, after which count equals 1200 and the loop ends.
				nextRows = (int)(rowsNumber > 0 && rowsNumber - count <= 500 ? rowsNumber - count : 500);
				model = forward ? lbm.getNewEntries(nextRows) : lbm.getPrevEntries(nextRows);
			}
			trans.writeFooterToFile(writer);
		}
		catch(Exception e){
			log.error("Failed execute log action ",e);
		}
		finally{
			if(writer != null){
				writer.close();
			}
		}
		result.setRedirectPage(getRedirectUrl(request, outputFile));
		result.setData(outputFile);
	
		AuditManager.getInstance().writeSystem(AuditConstants.BASIC_AUDIT_LEVEL, request.getContext(), "WIDGETS", "execute widget log task", "WIDGETS", "finish execute log action "+lbm.getName()+" ("+lbm.getId()+"), added "+count+" records");
	}
	
	protected void updateRows(LogBrowsingManager lbm, RecordsMaskTableModel model, WidgetActionRequest request, WidgetActionResponse result, TextTransformer trans, PrintWriter writer, boolean forward){
		
		List list = trans.transformModel(model);
		if(list == null)
			return;
		
		// Backward reading writes each chunk's lines in reverse list order.
		if(forward){
			for(int i=0;i<list.size();i++){
				writer.println(list.get(i));	
			}
		}
		else{
			for(int i=list.size()-1;i>=0;i--){
				writer.println(list.get(i));	
			}
			
		}
	}
}
