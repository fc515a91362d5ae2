/*
 * Builds a high-priority queue job that runs a monitor. It uses the verifier set directly or,
 * failing that, looks one up by monitor id. Log-based verifiers also attach their log id and host.
 */
package zalmerio.eye.jobs.builders;

import zalmerio.eye.jobs.core.JobExecutionPolicy;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobDetails;
import zalmerio.eye.jobs.executers.ZalmeRioMonitorJobExecuter;
import zalmerio.eye.verifiers.LogVerifier;
import zalmerio.eye.verifiers.Verifier;
import zalmerio.eye.verifiers.VerifierManager;

public class ZalmeRioMonitorJobBuilder extends ZalmeRioJobBuilder {
	
	protected String monitorId = null;
	
	protected Verifier verifier = null;
	
	public ZalmeRioMonitorJobBuilder()
	{
		setPriority(JobExecutionPolicy.HIGH_PRIORITY);
	}
	
	/**
	 * The monitor id is required even when a verifier is set directly. An empty id or an unknown
	 * monitor throws IllegalArgumentException.
	 */
	public ZalmeRioQueueJob createZalmeRioQueueJob() throws Exception{
		if (monitorId != null && monitorId.length() != 0){
			// A verifier set directly is used without checking that its id matches monitorId.
			Verifier ver = verifier != null ? verifier : VerifierManager.getInstance().getVerfierFromId(monitorId);
			
			if (ver == null){
				throw new IllegalArgumentException("No monitor exists for monitor id "+monitorId);
			}
			String name =  ver.getName();
			
			// For example, monitor id "m3" named "Disk" gives job id "monitor_m3" and description
			// "Monitor Disk (m3)".
			ZalmeRioQueueJobDetails details = new ZalmeRioQueueJobDetails("monitor_"+monitorId,"monitor","Monitor "+name+" ("+monitorId+")");
			// Only a LogVerifier with a non-empty log id adds log and host; other verifiers leave
			// both unset.
			if (ver instanceof LogVerifier){
				String logId = ((LogVerifier)ver).getLogId();
				if (logId != null && logId.length() > 0)
				{
					updateDetailsWithLog(details, logId);
				}
			}
			// The executor receives the monitor id through extra data.
			details.setExtraData("monitorId", monitorId);
			details.setExecuterClass(ZalmeRioMonitorJobExecuter.class.getName());
			ZalmeRioQueueJob job = new ZalmeRioQueueJob(details);
			updateJobDefaults(job);
			return job;
		} else {
			throw new IllegalArgumentException("No monitor id was supplied");
		}
	}

	public String getMonitorId() {
		return monitorId;
	}

	public void setMonitorId(String monitorId) {
		this.monitorId = monitorId;
	}

	public Verifier getVerifier() {
		return verifier;
	}

	public void setVerifier(Verifier verifier) {
		this.verifier = verifier;
	}
}
