package zalmerio.eye.scheduler.ui;

import java.util.Date;
import java.util.List;

import org.quartz.Trigger;

import zalmerio.eye.scheduler.VerifierJob;
import zalmerio.eye.scheduler.XpoCronTrigger;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.verifiers.VerifierManager;

/**
 * Builds scheduled operations whose job is a VerifierJob, carrying the verifier id and both
 * task-generation flags.
 */
public class VerifierJobBuilder extends JobBuilder {

	public String verifierId;
	// in case the verifier generates tasks then user can decided wetherto tun
	// its children tasks
	public boolean generateTasks = true;
	public boolean generateChildTasks = true;

	public VerifierJobBuilder() {
		super();
	}

	/**
	 * @param op
	 *            is used to initialize this builder's members
	 */
	public VerifierJobBuilder(XpoScheduledOperation op) {
		super(op);
		// The operation's job must be a VerifierJob, or this cast throws ClassCastException.
		VerifierJob acj = (VerifierJob)op.getDetails().getXpoJob();
		verifierId = acj.getVerifierId();
		setGenerateTasks(acj.isGenerateTasks());
		setGenerateChildTasks(acj.isGenerateChildTasks());

	}

	/**
	 * @param verifId
	 */
	public void setVerfierId(String verifId) {
		verifierId = verifId;
	}

	/**
	 * @return
	 */
	public String getVerfierId() {
		return verifierId;
	}

	@Override
	public XpoScheduledOperation buildXpoSchedOp() {
		// The base operation is built first, then its job is replaced by a VerifierJob and its
		// type is set to "verifier".
		XpoScheduledOperation op = super.buildXpoSchedOp();
		VerifierJob job = new VerifierJob();
		job.setVerifierId(getVerfierId());
		job.setGenerateTasks(isGenerateTasks());
		job.setGenerateChildTasks(isGenerateChildTasks());
		op.getDetails().setXpoJob(job);
		op.getDetails().setType("verifier");
		return op;
	}
	
	// moves each cron trigger's start time to its next fire time after now
	@Override
	protected void updateSchedulerTriggers(List triggers)
	{
		if(triggers != null)
		{
			Trigger trigger = null;
			XpoCronTrigger cronTrigger = null;
			for(int j = 0; j < triggers.size(); j++) 
			{
				trigger = (Trigger)triggers.get(j);
				// Triggers that are not cron triggers are left unchanged.
				if(trigger instanceof XpoCronTrigger)
				{
					cronTrigger = (XpoCronTrigger)trigger;
					// The start time is computed from the moment of the call, so calling this
					// again moves it later. The misfire instruction is always overwritten with the
					// verifier manager's setting.
					Date startTime = cronTrigger.getFireTimeAfter(new Date());
					cronTrigger.setStartTime(startTime);
					cronTrigger.setMisfireInstruction(VerifierManager.MONITORS_MISFIRE_INSTRUCTION);
				}
			}
		}
	}

	/**
	 * @return the generateChildTasks
	 */
	public boolean isGenerateChildTasks() {
		return generateChildTasks;
	}

	/**
	 * @param generateChildTasks
	 *            the generateChildTasks to set
	 */
	public void setGenerateChildTasks(boolean generateChildTasks) {
		this.generateChildTasks = generateChildTasks;
	}

	/**
	 * @return the generateTasks
	 */
	public boolean isGenerateTasks() {
		return generateTasks;
	}

	/**
	 * @param generateTasks
	 *            the generateTasks to set
	 */
	public void setGenerateTasks(boolean generateTasks) {
		this.generateTasks = generateTasks;
	}

}
