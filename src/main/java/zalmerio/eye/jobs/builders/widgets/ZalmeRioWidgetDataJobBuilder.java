/*
 * Builds one queued job that generates widget data for a single handler request. Callers set the
 * request and the generation type, then call createZalmeRioQueueJob, which checks both, raises the
 * priority for manual runs and packs the request, type and CPU limit into job details. Those
 * details name ZalmeRioWidgetDataJobExecuter as the executer and carry the builder's group id, so
 * the job can sit inside a group job.
 */
package zalmerio.eye.jobs.builders.widgets;

import zalmerio.eye.jobs.builders.ZalmeRioJobBuilder;
import zalmerio.eye.jobs.core.JobExecutionPolicy;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobDetails;
import zalmerio.eye.jobs.executers.ZalmeRioWidgetDataJobExecuter;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandlerRequest;

public class ZalmeRioWidgetDataJobBuilder extends ZalmeRioJobBuilder
{
	/**
	 * Must be set, with a non-empty key, before createZalmeRioQueueJob is called.
	 */
	protected WidgetDataHandlerRequest widgetDataHandlerRequest = null;
	/**
	 * Must be set and non-empty; "manual" is the one value treated specially here.
	 */
	protected String dataGenerationType = null;
	
	public ZalmeRioWidgetDataJobBuilder()
	{
		 // Starts at low priority; createZalmeRioQueueJob raises it to user priority for "manual"
		 // runs.
		 this.setPriority(JobExecutionPolicy.LOW_PRIORITY);
	}
	
	public ZalmeRioQueueJob createZalmeRioQueueJob() throws Exception
	{
		// A missing request and a request with a null or empty key are both rejected with the same
		// exception.
		String requestKey = (widgetDataHandlerRequest == null ? null : widgetDataHandlerRequest.getKey());
		
		if (requestKey == null || requestKey.length() == 0)
			throw new IllegalArgumentException("No widget data handler request was supplied");
		
		if (dataGenerationType == null || dataGenerationType.length() == 0)
			throw new IllegalArgumentException("No widget data generation type was supplied");
		
		// manual generation runs with a higher priority
		if (dataGenerationType.equals("manual"))
		{
			this.setPriority(JobExecutionPolicy.USER_PRIORITY);
		}
		
		// The job id joins the key and type, so key "sales" with type "manual" gives
		// "widget_sales_manual".
		ZalmeRioQueueJobDetails jobDetails = new ZalmeRioQueueJobDetails("widget_" + requestKey + "_" + dataGenerationType
																		, "widget", dataGenerationType + " Widget data geneation for request " + requestKey);
		jobDetails.setObjectId(requestKey);
		jobDetails.setObjectType("Gadget");
		// The request object itself travels with the job under this key, next to the type and CPU
		// limit.
		jobDetails.setExtraData("widgetDataHandlerRequest", widgetDataHandlerRequest);
		jobDetails.setExtraData("widgetDataGenerationType", dataGenerationType);
		// The CPU limit is boxed into a Double so it can be stored as extra data.
		jobDetails.setExtraData("cpuLimit", new Double(this.getCpuLimit()));
		jobDetails.setExecuterClass(ZalmeRioWidgetDataJobExecuter.class.getName());
		jobDetails.setGroupJobId(this.getGroupId());
		
		ZalmeRioQueueJob zalmeRioQueueJob = new ZalmeRioQueueJob(jobDetails);
		this.updateJobDefaults(zalmeRioQueueJob);
		
		return zalmeRioQueueJob;
	}

	public WidgetDataHandlerRequest getWidgetDataHandlerRequest()
	{
		return widgetDataHandlerRequest;
	}

	public void setWidgetDataHandlerRequest(WidgetDataHandlerRequest widgetDataHandlerRequest)
	{
		this.widgetDataHandlerRequest = widgetDataHandlerRequest;
	}

	public String getDataGenerationType()
	{
		return dataGenerationType;
	}

	public void setDataGenerationType(String dataGenerationType)
	{
		this.dataGenerationType = dataGenerationType;
	}
}
