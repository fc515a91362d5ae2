/*
 * Runs a queued monitor job. execute looks up the Verifier for the monitorId detail through the
 * site's VerifierManager, adds an entry to the job status, passes the job's status to the verifier
 * and runs it. stop forwards to the verifier held in ver. dispose, called from execute's finally
 * block, disposes the verifier and clears the field.
 */
package zalmerio.eye.jobs.executers;

import zalmerio.eye.SiteManagment;
import zalmerio.eye.jobs.core.ZalmeRioJobTaskResponse;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobExecuter;
import zalmerio.eye.verifiers.Verifier;
import zalmerio.eye.verifiers.VerifierManager;

public class ZalmeRioMonitorJobExecuter extends ZalmeRioQueueJobExecuter {
	
	public static final String MONITOR_ID_ATT = "monitorId";
	
	protected Verifier ver = null;
	
	@Override	
	public ZalmeRioJobTaskResponse execute() throws Exception{
		String monitorId = (String)getDetailsData(MONITOR_ID_ATT);
		
		if (monitorId == null || monitorId.length() == 0)
			return new ZalmeRioJobTaskResponse(ZalmeRioJobTaskResponse.FAIL,"No monitor id was supplied");
		
		
		try {
			VerifierManager vmgr = SiteManagment.getInstance().getVerifierManager();
			// An unknown or deleted id gives null and a FAIL response, and dispose still runs in
			// finally.
			ver = vmgr.getVerfierFromId(monitorId);
			if (ver == null){
				log.error("Can not run job since verifier was deleted - " + monitorId);
				return new ZalmeRioJobTaskResponse(ZalmeRioJobTaskResponse.FAIL,"No monitor found " + monitorId);
			}
			
				status.addStatus("Executing monitor " + ver.getName());				
				ver.setStatus(getStatus());
				ver.setWaitForFinishExecting(false);
				ver.execute(null,true,true);
				
				return new ZalmeRioJobTaskResponse(ZalmeRioJobTaskResponse.SUCCESS);
				
		}catch (Throwable e){
			// ver is null when the lookup itself threw, so the name part is then left blank.
			log.error("Failed to execute monitor job " + (ver == null?"":ver.getName()) + "(" + monitorId + ")" ,e);
			return new ZalmeRioJobTaskResponse(ZalmeRioJobTaskResponse.FAIL,"Failed to execute monitor job " + (ver == null?"":ver.getName()) + "(" + monitorId + ")" );
		}finally{
			dispose();
		}
	}
	
	@Override
	public void stop() throws Exception{
		 if (ver != null)
			 ver.stop();
	}
	
	@Override
	public void dispose() throws Exception{
		if (ver != null){
			ver.dispose();
			ver = null;
		}
		this.ver = null;
	}

}
