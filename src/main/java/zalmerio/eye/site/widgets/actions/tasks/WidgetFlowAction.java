/*
 * Runs a widget action as an ordered chain of flow tasks, collecting results into a snapshot.
 * setConfiguration builds one WidgetFlowTask per FlowTask child element, using its classKey, and
 * getConfiguration writes them back in the same order. executeAction copies the chosen request
 * parameters into a new WidgetFlowRequest and creates or reuses a named snapshot. It then runs the
 * tasks against one shared WidgetFlowResult until one fails, breaks or the action is cancelled.
 * Finally it either discards the snapshot and reports why, or redirects to the snapshot view.
 */
package zalmerio.eye.site.widgets.actions.tasks;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.ClassResourceManager;
import zalmerio.eye.pack.ArchiveService;
import zalmerio.eye.site.widgets.actions.WidgetActionRequest;
import zalmerio.eye.site.widgets.actions.WidgetActionResponse;
import zalmerio.eye.site.widgets.actions.ZalmeRioWidgetAction;
import zalmerio.eye.snapshot.Snapshot;
import zalmerio.eye.snapshot.SnapshotManager;
import zalmerio.eye.util.XMLUtil;

public class WidgetFlowAction extends ZalmeRioWidgetAction {
	
	public static final String INPUT_PARAMS_ATT = "inputParams";
	public static final String SNAP_NAME_ATT = "snapshotName";	
	public static final String GLOBAL_SNAP_ATT = "WidgetGlobalSnapshot";	
	public static final String RESULT_TYPE_ATT = "resultType";
	/**
	 * A value of exactly ALLPARAMS for inputParams copies every request parameter instead of a
	 * named list.
	 */
	public static final String ALL_PARAMS_ATT = "ALLPARAMS";
	
	public static final String OUTPUT_FILES_DIR = "widgets";
	
	/**
	 * Holds WidgetFlowTask instances; list order is execution order, and setTasks replaces the
	 * list wholesale.
	 */
	protected ArrayList tasks = new ArrayList();
	/**
	 * Either ALLPARAMS or a comma-separated list of attribute names; an empty value copies nothing
	 * into the flow request.
	 */
	protected String inputParameters = "";
	protected String snapshotName = null;	

	@Override
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		
		setInputParameters(XMLUtil.getAttribute(elem, INPUT_PARAMS_ATT, ""));
						
		// A FlowTask with no classKey, or whose class cannot be created, is skipped silently, so
		// the remaining tasks keep their relative order.
		List list = XMLUtil.getChildsElementsByTagName(elem, "FlowTask");
		for (int ii = 0 ; ii < list.size() ; ii++) {
			Element e = (Element)list.get(ii);
			String key = XMLUtil.getAttribute(e, "classKey", null);
			if( key != null && key.length() > 0) {
				WidgetFlowTask action = (WidgetFlowTask)ClassResourceManager.createObject(key);
				if( action != null) {
					action.setConfiguration(e);
					tasks.add(action);
				}
			}
		}
		// Stays null when the attribute is absent, which makes getConfiguration leave the
		// attribute out.
		setSnapshotName(XMLUtil.getAttribute(elem, SNAP_NAME_ATT, null));
	}

	@Override
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		
		elem.setAttribute(INPUT_PARAMS_ATT, getInputParameters() == null ? "" : getInputParameters());		
		
		if( tasks != null) {
			for( int ii = 0 ; ii < tasks.size() ; ii++) {
				WidgetFlowTask action = (WidgetFlowTask)tasks.get(ii); 
				Element e = action.getConfiguration(doc);
				if( e != null) {
					elem.appendChild(e);
				}
			}
		}
		
		if( getSnapshotName() != null) {
			elem.setAttribute(SNAP_NAME_ATT, getSnapshotName());
		}
		return elem;
	}

	@Override
	public WidgetActionResponse executeAction(WidgetActionRequest actionRequest) {		
		WidgetFlowRequest request = new WidgetFlowRequest();
		request.setActionRequest(actionRequest);
		
		if( inputParameters != null && inputParameters.length() > 0 ) {
			// The match is case-sensitive, so "allparams" is treated as a single attribute name.
			if( inputParameters.equals(ALL_PARAMS_ATT)) {
				HashMap attributes = request.getAttributes();
				
				Map reqattrubutes = actionRequest.getParams();
				attributes.putAll(reqattrubutes);
			}else {
				// Names are not trimmed: "a, b" looks up "a" and " b".
				String[] params = inputParameters.split(",");
				
				HashMap attributes = request.getAttributes();
				for( int ii = 0 ; ii < params.length ; ii++) {
					String name = params[ii];
					Object val = actionRequest.getAttribute(name);
					// Missing attributes are left out rather than stored as null, so tasks see
					// them as absent.
					if( val != null) {
						attributes.put(name, val);
					}
				}
			}
		}
		
		request.setWidget(getWidget());
		
		WidgetFlowResult flowResult = new WidgetFlowResult();
		
		// Created before any task runs, so tasks can find it in the result data under
		// GLOBAL_SNAP_ATT.
		Snapshot snapshot = createSnapshot(actionRequest, request, flowResult);
		
		WidgetActionResponse response = new WidgetActionResponse();
		try {
			// isCancel is checked before each task, so a stop takes effect between tasks, not
			// during one.
			for( int ii = 0 ; ii < tasks.size() && !isCancel ; ii++) {
				WidgetFlowTask action = (WidgetFlowTask)tasks.get(ii);
				
				action.executeAction(request, flowResult);
							
				// Either flag ends the chain at once, and the later tasks never run.
				if( flowResult.isFailure() || flowResult.isBreak()) {
					break;
				}
			}
			// Without a snapshot, the response goes back with no message, redirect or error.
			if( snapshot != null) {
				
				if( isCancel) {
					SnapshotManager smgr = SnapshotManager.getInstance();
					smgr.removeSnapshot(snapshot.getId());
					
					response.setActionStatus(2);
					return response;
				}
					
				// A snapshot that collected no logs counts as empty and is removed, like a failed
				// or broken run.
				int numOfLogs = snapshot.getSnapshotData().getNumberOfLogs();
				if( flowResult.isFailure() || flowResult.isBreak() || numOfLogs <= 0) {
					SnapshotManager smgr = SnapshotManager.getInstance();
					smgr.removeSnapshot(snapshot.getId());
				
					if( flowResult.isFailure()) {
						response.setError(flowResult.getErrorMessage());
						return response;
					}
					// A break or an empty result is reported as a message, not as an error.
					response.setMessage("No records were found based on the input");
					return response;
				}
				
				// An explicit result type on the request wins over the resultType attribute.
				String resultType = actionRequest.getResultType();
				if( resultType == null || resultType.length() == 0) {
					resultType = (String)actionRequest.getAttribute(RESULT_TYPE_ATT);
				}
				if( resultType != null && resultType.length() > 0) {
					if( resultType.equalsIgnoreCase("url")) {
						if( snapshot != null) {
							
							// The forward target's query is percent-encoded so it travels inside
							// the forward parameter, and %2526 is encoded twice so it becomes an &
							// only at the snapshot view.
							String baseurl = "componentAction.jsp?selectedCompId=ZalmeRio&forward=root.jsp?mainPage=snapshot/snapshotView.jsp%3F";
							
							baseurl += "SNAPSHOT_ID=" + snapshot.getId();
							baseurl += "%2526allowView=true";
							
							response.setRedirectPage(baseurl);
						}
						return response;
					}else if( resultType.equalsIgnoreCase("xml")) {
					}
				}
			}
		} catch (WidgetFlowException we) {
			// An exception from any task ends the run, and its message becomes the response error.
			log.error("Failed to execute tasks", we);
			
			response.setError(we.getMessage());
		}
		return response;
	}
	
	/**
	 * A snapshotName attribute on the request overrides the configured name, and attributes in the
	 * name are expanded through replaceAttributes. An existing entry under the expanded name is
	 * reused; otherwise a new snapshot is registered. The result is then stored under the
	 * unexpanded name and under GLOBAL_SNAP_ATT. This returns null when no name is set or the
	 * expansion is empty.
	 */
	protected Snapshot createSnapshot(WidgetActionRequest actionRequest, WidgetFlowRequest flowRequest, WidgetFlowResult globalResult)
	{
		Snapshot snapshot = null;
		String snapName = (String)actionRequest.getAttribute(SNAP_NAME_ATT);
		if(snapName == null || snapName.length() == 0) {
			snapName = snapshotName;
		}
		if(snapName != null && snapName.length() > 0) 
		{
			String name = flowRequest.replaceAttributes(snapName,true);
			if(name != null && name.length() > 0) 
			{
				snapshot = (Snapshot)globalResult.getResultsData().get(name); 
				if(snapshot == null) 
				{
					snapshot = WidgetFlowHelper.createSnapshot(flowRequest, name);
				}
				if(snapshot != null) 
				{
					globalResult.getResultsData().put(snapName, snapshot);
					globalResult.getResultsData().put(GLOBAL_SNAP_ATT, snapshot);
				}
			}
		}
		return snapshot;
	}

	public ArrayList getTasks() {
		return tasks;
	}

	public void setTasks(ArrayList tasks) {
		this.tasks = tasks;
	}

	public String getInputParameters() {
		return inputParameters;
	}

	public void setInputParameters(String inputParameters) {
		this.inputParameters = inputParameters;
	}

	public String getSnapshotName() {
		return snapshotName;
	}

	public void setSnapshotName(String snapshotName) {
		this.snapshotName = snapshotName;
	}
	
	@Override
	public void stop() {
		super.stop();
		
		for( int ii = 0 ; ii < tasks.size() ; ii++) {
			WidgetFlowTask task = (WidgetFlowTask)tasks.get(ii);
			
			task.stop();
		}
	}
	
	/**
	 * Creates the widgets folder under the temp site root when needed; a failed mkdirs is only
	 * logged, and the path is still returned.
	 */
	protected File getOutputDir() {
		File outputDir = new File(ArchiveService.getTempSiteRootDir(), OUTPUT_FILES_DIR);
		
		if( !outputDir.exists()) {
			boolean isSuccess = outputDir.mkdirs();
			if( !isSuccess) {
				log.error("Failed to create temp " + OUTPUT_FILES_DIR + " directory " + outputDir);
			}
		}
		return outputDir;
	}
	
	protected String getRedirectUrl(WidgetActionRequest request, File outputFile) {
		return request.getBaseUrl() + "temp/" + OUTPUT_FILES_DIR + "/" + outputFile.getName();
	}
}
