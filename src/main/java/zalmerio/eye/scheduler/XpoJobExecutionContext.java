/*
 * Wraps a Quartz execution context and hands out its job details only when they are XpoJobDetails.
 * A null detail, another JobDetail type or an exception is logged and yields null, which
 * XpoJob.execute treats as a reason to stop the run.
 */
package zalmerio.eye.scheduler;

import org.apache.log4j.Logger;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;

public class XpoJobExecutionContext {
	Logger log = Logger.getLogger(XpoJobExecutionContext.class);
	JobExecutionContext context = null;
	public XpoJobExecutionContext(JobExecutionContext context) {
		this.context = context;
	}
	public JobExecutionContext getQuartzJobContext(){
		return context;
	}
	public XpoJobDetails getXpoJobDetails(){
		try {
			JobDetail jobd = context.getJobDetail();
			if (jobd == null){
				log.error("Did not return correct context in scheduler: null");
				return null;
			}
			else if (!(jobd instanceof XpoJobDetails)){
				log.error("Did not return correct context in scheduler: " + jobd.getFullName() + " Group : " + jobd.getGroup() + " Class: " + jobd.getJobClass());
				return null;
			}
			
			return (XpoJobDetails) context.getJobDetail();
		}catch (Exception e){
			log.error("Did not return correct context",e);
		}
		return null;
	}
}
