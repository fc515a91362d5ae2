/*
 * Supplies a report task whose run step does nothing; writing its configuration yields the base
 * class output unchanged, and reading a configuration applies nothing.
 */
package zalmerio.eye.reports.tasks;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.common.JobStatus;

/**
 * Report task that performs no work when run and keeps only the base configuration.
 */
public class UpdateSubReportRuntimeTask extends ReportTask {
	Logger log = Logger.getLogger(UpdateSubReportRuntimeTask.class);
	
	public static final String UPDATE_SUBREPORT_RUNTIME_TASK_TAG = "UpdateSubReportRuntimeTask";

	@Override
	public void run(JobStatus jobStatus) {
	}
	
	@Override
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		if (elem == null) {
			return null;
		}

		return elem;
	}
	
	@Override
	public void setConfiguration(Element elem) {
		if (elem == null) {
			return;
		}
	}
}
