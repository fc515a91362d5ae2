/*
 * Queues a monitor job for a configured verifier. On each run, if the license is valid, it finds
 * the verifier by id through the site's VerifierManager, builds a queue job with
 * ZalmeRioMonitorJobBuilder and hands it to ZalmeRioJobsManager. The verifier work therefore
 * happens in that queue, not here. The verifier id and two task flags round-trip through the job
 * XML.
 */
package zalmerio.eye.scheduler;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.SiteManagment;
import zalmerio.eye.jobs.ZalmeRioJobsManager;
import zalmerio.eye.jobs.builders.ZalmeRioMonitorJobBuilder;
import zalmerio.eye.verifiers.Verifier;
import zalmerio.eye.verifiers.VerifierManager;

public class VerifierJob extends XpoJob {
	Logger log = Logger.getLogger(XpoJob.class);
		
	public static final String VERIFIER_ID_ATT = "verifierId";
	public final static String TYPE_VERIFY = "verifier";
	public static final String GEN_TASK_ATT = "genTasks";
	public static final String GEN_CHILD_TASK_ATT = "genChildTasks";
	
	protected String verifierId;
	protected boolean generateTasks = true;
	protected boolean generateChildTasks = true;

	public VerifierJob() {
		verifierId = "";
	}
	
	public void execute(XpoJobExecutionContext context){
		super.execute(context);
	}
	
	public void execute() {
		if (!shouldBeExecutedByLicense()) {
			return;
		}

		Verifier ver = null;
		try{
			VerifierManager vmgr = SiteManagment.getInstance().getVerifierManager(); 
			ver = vmgr.getVerfierFromId(getVerifierId());
			// A verifier that has been deleted ends the run with an error log and no queued job.
			if (ver == null){
				log.error("Can not run job since verifier was deleted - " + getVerifierId());
				return;
			}
			
			ZalmeRioMonitorJobBuilder jobBuilder = new ZalmeRioMonitorJobBuilder();
			jobBuilder.setMonitorId(getVerifierId());
			jobBuilder.setVerifier(ver);
			ZalmeRioJobsManager.getInstance().addJob(jobBuilder.createZalmeRioQueueJob());
		}
		catch(Exception e){
			// Failures are logged, not rethrown, so the run returns normally.
			log.error("Failed to execute verifier job " + (ver==null ? "N/A" : ver.getId()), e);
		}
		
}
	
	public void setConfiguration(Element elem){
		setVerifierId(elem.getAttribute(VERIFIER_ID_ATT));
		// Boolean.valueOf is true only for "true" in any letter case. An absent or empty attribute
		// therefore sets the flag to false, replacing the field's true default.
		setGenerateTasks(Boolean.valueOf(elem.getAttribute(GEN_TASK_ATT)).booleanValue());
		setGenerateChildTasks(Boolean.valueOf(elem.getAttribute(GEN_CHILD_TASK_ATT)).booleanValue());
	}
	
	public Element getConfiguration(Document doc){
		Element elem =  super.getConfiguration(doc);
		elem.setAttribute(VERIFIER_ID_ATT, getVerifierId());
		elem.setAttribute(GEN_TASK_ATT, String.valueOf(isGenerateTasks()));
		elem.setAttribute(GEN_CHILD_TASK_ATT, String.valueOf(isGenerateChildTasks()));
		return elem;
	}

	public String getVerifierId() {
		return verifierId;
	}

	public void setVerifierId(String vid){
		this.verifierId = vid;
	}

	public boolean isGenerateChildTasks() {
		return generateChildTasks;
	}

	public void setGenerateChildTasks(boolean generateChildTasks) {
		this.generateChildTasks = generateChildTasks;
	}

	public boolean isGenerateTasks() {
		return generateTasks;
	}

	public void setGenerateTasks(boolean generateTasks) {
		this.generateTasks = generateTasks;
	}
}
