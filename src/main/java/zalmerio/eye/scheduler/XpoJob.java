/*
 * Base for jobs run by Quartz. The Quartz entry point wraps the context and reads the job's saved
 * XML element from the job details' data map. It applies that element through setConfiguration and
 * only then calls the subclass's execute(). Errors are logged rather than passed back to Quartz.
 */
package zalmerio.eye.scheduler;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.XmlCofingFile;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.common.JobStatus;

public abstract class XpoJob implements Job,
		XmlCofingFile, Cloneable {
	Logger log = Logger.getLogger(XpoJob.class);
	protected boolean ignoreMasterOnly = false;
	protected JobStatus status = new JobStatus();
	
	public static final String JOB_TAG = "JobTag";
	
	public XpoJob() {
	}

	public void execute(JobExecutionContext context) {
		execute(new XpoJobExecutionContext(context));
	}

	public void execute(XpoJobExecutionContext context) {
		XpoJobDetails details = null;
		try {
			details = context.getXpoJobDetails();
			if (details == null) {
				log.error("Details are null: " + getClass());
				return;
			}
			XpoJobDataMap map = details.getXpoJobDataMap();
			// A missing entry gives a null element, which is still passed to setConfiguration.
			Element e = (Element) map.get(JOB_TAG);
			setConfiguration(e);
			execute();
		} catch (Exception e) {
			log.error("Failed to execute job " + (details == null? "N/A": details.getName()), e);
		}
	}

	public abstract void execute();

	public abstract void setConfiguration(Element elem);

	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(JOB_TAG);
		// Subclasses add their own attributes to this element; classKey records the runtime class
		// name.
		elem.setAttribute("classKey", this.getClass().getName());
		return elem;
	}

	public Object clone() throws CloneNotSupportedException {
		// Object.clone copies fields by reference, so a clone shares this job's JobStatus object.
		return super.clone();
	}

	public boolean isIgnoreMasterOnly() {
		return this.ignoreMasterOnly;
	}

	public void setIgnoreMasterOnly(boolean ignoreMasterOnly) {
		this.ignoreMasterOnly = ignoreMasterOnly;
	}
	
	public JobStatus getStatus() {
		return status;
	}

	public boolean shouldBeExecutedByLicense() {
		return SiteManagment.isLicenseValid();
	}
}
