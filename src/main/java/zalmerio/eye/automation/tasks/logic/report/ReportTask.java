/*
 * Defines an automation task that runs a stored list of reports by id through the ReportsManager.
 * Each report is generated, its data saved, and its verifier run when one exists. setConfiguration
 * rebuilds the id list from child Report elements, getConfiguration writes it back, and
 * updateTasks remaps it. execute also prunes ids whose report no longer exists, so a configuration
 * saved afterwards no longer holds them.
 */
package zalmerio.eye.automation.tasks.logic.report;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.pack.PackingUnitIdsMaps;
import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.ReportGenerator;
import zalmerio.eye.reports.ReportRuntime;
import zalmerio.eye.reports.ReportVerifier;
import zalmerio.eye.reports.ReportsManager;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * This task is executing the reports, in addition he is responsible for the 
 * report's verifications.
 *
 */
public class ReportTask extends XpoTask {

	//$JL-LOGGER$
	static Logger log = Logger.getLogger(ReportTask.class);
	static Logger evtlog = Logger.getLogger("events");
	
	public static final String ATT_REPORT_ID = "id";
	public static final String REPORT_TAG = "Report";
	public static final String TYPE_REPORT_TASK="reports"; 
	
	/**
	 * Report ids in run order; execute and updateTasks change this list in place.
	 */
	protected ArrayList reportsIds;
	
	public ReportTask()
	{
		super();
		setType(TYPE_REPORT_TASK);
	}
	@Override
	public void execute() 
	{
		if(isDisabled()){ return; }
		// Besides the disabled flag, the license check can stop the run before any report is
		// touched.
		if(!shouldBeExecutedByLicense()){ return;}
		
		ReportsManager mgr = ReportsManager.getInstance();
		for(int i=0;i<reportsIds.size(); i++)
		{
			String id = (String)reportsIds.get(i);
			Report r = mgr.getReportById(id);
			if(r == null){ 
				// Ids of deleted reports are dropped. With ids [a, b, c] and b missing, b is
				// removed at index 1, i drops to 0, the loop raises it to 1 and c is processed
				// next.
				reportsIds.remove(i);
				reportsIds.trimToSize();
				//Stay on the same index, the next id moved into it.
				i--;
			}
			else
			{
				try
				{
					ReportGenerator gen = r.getGenerator();
						
					ReportRuntime runtime = gen.generateReport();
						
					// A null runtime leaves nothing to save or verify, so the report is skipped.
					if(runtime != null){
						//Save the data.
						runtime.saveData();
						
						//Get verification if any - and check it.
						ReportVerifier rv = r.getReportVerifier(runtime);
						if(rv != null){
							//The first parameter is the task data, this task does not have any, 
							//so it uses a null value.
							rv.execute(null, true);
						}
					}
						
				}
				catch(Exception e)
				{
					// Failures are handled per report: this one is logged and the loop continues
					// with the next id.
					log.error("Failed to execute report task", e);
				}
			}
		}
	}

	@Override
	public void setConfiguration(Element elem) 
	{
		super.setConfiguration(elem);
		
		List list = XMLUtil.getChildsElementsByTagName(elem, REPORT_TAG);
		reportsIds = new ArrayList();
		for(int i=0; i<list.size(); i++)
		{
			Element e = (Element)list.get(i);
			reportsIds.add(e.getAttribute(ATT_REPORT_ID));
		}
	}

	@Override
	public Element getConfiguration(Document doc) 
	{
		Element elem = super.getConfiguration(doc);
		
		elem.setAttribute("classKey", "zalmerio.eye.automation.tasks.logic.report.ReportTask");
		
		Element e = null;
		for(int i=0;i<reportsIds.size();i++)
		{
			e = doc.createElement(REPORT_TAG);
			e.setAttribute(ATT_REPORT_ID, (String)reportsIds.get(i));
			elem.appendChild(e);
		}
		
		return elem;
	}
	
	public ArrayList getReportsIds() {
		return reportsIds;
	}

	public void setReportsIds(ArrayList _reportsIds) {
		
		// A null argument is ignored and the current list is kept.
		if(_reportsIds == null){ return; }
		
		this.reportsIds = _reportsIds;
	}
	
	public void updateTasks(PackingUnitIdsMaps idsMap){

		if(idsMap == null || reportsIds == null){
			return;
		}
		
		String []repIds = new String[reportsIds.size()];
		for(int i=0;i<reportsIds.size();i++){
			repIds[i] = (String)reportsIds.get(i);
		}
		
		//Replace the keys for the reports.
		ZalmerioUtil.replaceValuesByKey(repIds, idsMap.getReportsIdsMapping());
		
		// The same list object is cleared and refilled, so anyone holding the reference from
		// getReportsIds sees the new ids in the same order.
		reportsIds.clear();
		
		for(int i=0;i<repIds.length; i++){			
			reportsIds.add(repIds[i]);
		}
	}

}
