/*
 * Runs a configured list of reports: for each report id it generates the report, saves its data
 * and optionally runs the report's verifier. The ids come from Report child elements of the task's
 * XML and are written back the same way, while the base task handles its own settings.
 */
package zalmerio.eye.automation.tasks.reports;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.ReportGenerator;
import zalmerio.eye.reports.ReportRuntime;
import zalmerio.eye.reports.ReportVerifier;
import zalmerio.eye.reports.ReportsManager;
import zalmerio.eye.util.XMLUtil;

public class ReportTask extends XpoTask {
	
	protected static final Logger log = Logger.getLogger(ReportTask.class);
	static Logger evtlog = Logger.getLogger("events");

	
    public static final String ATT_REPORT_ID = "id";        
    public static final String REPORT_TAG ="Report";
    public static final String TYPE_REPORT_TASK = "reports";
    
    /**
     * Report ids as strings; null until setConfiguration or setReportsIds supplies a list, so one
     * of those must be called before execute or getConfiguration.
     */
    protected ArrayList reportsIds;
    protected boolean runVerifierTasks = true;
    
	
    
    
	public ReportTask() {
		setType(TYPE_REPORT_TASK);
		
	}
    
    
	public void execute() {
		if(isDisabled() || !shouldBeExecutedByLicense())
			return;
		
		ReportsManager mgr = ReportsManager.getInstance();
		
		for (int i=0;i<reportsIds.size();i++) {
			String id = (String)reportsIds.get(i);
			Report r = mgr.getReportById(id);
			
			// Ids with no matching report are skipped without any log entry.
			if (r != null) {
				
				// Failures are caught per report, so a failing report is logged and the loop moves
				// on to the next id.
				try {
				ReportGenerator gen = r.getGenerator();
				ReportRuntime runtime = gen.generateReport();
				if (runtime != null) {
					runtime.saveData();
					
					ReportVerifier rv = r.getReportVerifier(runtime);
					// The verifier runs only after the data has been saved, and only when
					// verification is switched on.
					if (runVerifierTasks && rv != null) {
						rv.execute(null,true);
					}
				}
				} catch (Exception e) {
					log.error("Failed to execute report task",e);
				}
			}
		}
	}
	
	
	public void setConfiguration(Element elem) {

		super.setConfiguration(elem);
		

		List list = XMLUtil.getChildsElementsByTagName(elem, REPORT_TAG);
		
        // A fresh list replaces any earlier ids; a Report child without an id attribute adds an
        // empty string, as DOM getAttribute returns that for a missing attribute.
        reportsIds = new ArrayList();

		for (int i=0;i<list.size();i++) {
			
			Element e = (Element)list.get(i);
			reportsIds.add(e.getAttribute(ATT_REPORT_ID));
			
		}
		

	}

	
	public Element getConfiguration(Document doc) {
        Element elem = super.getConfiguration(doc);
        elem.setAttribute("classKey", "zalmerio.eye.automation.tasks.reports.ReportTask");

        Element e = null;
        
        for (int i=0;i<reportsIds.size();i++) {
        	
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
    	if (_reportsIds == null)
    		return;

    	this.reportsIds = _reportsIds;
    }
    
    public boolean isRunVerifierTasks() {
      return runVerifierTasks;
    }
    
    public void setRunVerifierTasks(boolean runVerifierTasks) {
		this.runVerifierTasks = runVerifierTasks;
	}
    
    
	
}
