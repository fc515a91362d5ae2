/*
 * Builds one group job that fans out into one widget data job per handler request.
 * createZalmeRioQueueJob checks the generation type and creates the group job first, so its job id
 * can be handed to each child builder with the type, user and CPU limit. If no request list was
 * set, it fetches all portal gadget requests through WidgetsDataHelper. A child that fails to
 * build is logged and skipped, so the group may hold fewer jobs than there are requests, or none.
 */
package zalmerio.eye.jobs.builders.widgets;

import java.util.ArrayList;
import java.util.List;

import zalmerio.config.Configuration;
import zalmerio.eye.jobs.builders.ZalmeRioMultiJobBuilder;
import zalmerio.eye.jobs.core.JobExecutionPolicy;
import zalmerio.eye.jobs.core.ZalmeRioQueueGroupJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobDetails;
import zalmerio.eye.site.widgets.data.WidgetsDataHelper;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandlerRequest;

public class ZalmeRioWidgetDataMultiJobBuilder extends ZalmeRioMultiJobBuilder
{
	protected String dataGenerationType = null;
	/**
	 * Raw list whose elements are cast to WidgetDataHandlerRequest; a null value means every
	 * portal gadget request is used.
	 */
	protected List widgetDataHandlerRequests = null;
	
	/**
	 * Read from the "widgets.cpuLimit" property, with -1 when it is not set; field initializers
	 * run before the constructor body, so the value is ready there.
	 */
	protected final double WIDGET_DATA_GENERATION_CPU_LIMIT = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("widgets.cpuLimit", -1);
	
	public ZalmeRioWidgetDataMultiJobBuilder()
	{
		this.setPriority(JobExecutionPolicy.NORMAL_PRIORITY);
		this.setMissFirePolicy(JobExecutionPolicy.ALWAYS_FIRE);
		this.setCpuLimit(WIDGET_DATA_GENERATION_CPU_LIMIT);
	}
	
	public ZalmeRioQueueJob createZalmeRioQueueJob() throws Exception
	{
		ArrayList jobsList = new ArrayList();
		
		if (dataGenerationType == null || dataGenerationType.length() == 0)
			throw new IllegalArgumentException("No gadget data generation type was supplied");
		
		// manual generation runs with a higher priority
		if (dataGenerationType.equals("manual"))
		{
			this.setPriority(JobExecutionPolicy.USER_PRIORITY);
		}
		
		ZalmeRioQueueJobDetails jobDetails = new ZalmeRioQueueJobDetails("widget_" + dataGenerationType + "Group" 
					, "widget",  dataGenerationType + " Widget Data Generation Group");
		
		ZalmeRioQueueGroupJob multiJob = new ZalmeRioQueueGroupJob(jobDetails);
		// This sets the group's own parent group id, not the id that its children receive.
		jobDetails.setGroupJobId(this.getGroupId());
		
		// Each child builder gets this id as its group id, which links the child jobs to this
		// group job.
		String groupId = multiJob.getJobId();
		
		if (widgetDataHandlerRequests == null)
		{
			// The fetched list is stored in the field, so later calls on the same builder reuse it
			// and skip the fetch.
			widgetDataHandlerRequests = WidgetsDataHelper.getAllPortalGadgetsRequests(true);
		}
		
		for (int i=0; i<widgetDataHandlerRequests.size(); i++)
		{
			// The cast sits outside the try block, so an element of another type ends the whole
			// build with an exception.
			WidgetDataHandlerRequest curWidgetDataHandlerRequest = (WidgetDataHandlerRequest) widgetDataHandlerRequests.get(i);
			
			try
			{
				ZalmeRioWidgetDataJobBuilder builder = new ZalmeRioWidgetDataJobBuilder();
				
				builder.setWidgetDataHandlerRequest(curWidgetDataHandlerRequest);
				builder.setGroupId(groupId);
				builder.setDataGenerationType(dataGenerationType);
				builder.setUser(this.getUser());
				// Children get this builder's CPU limit, which by default comes from the widgets
				// property read above.
				builder.setCpuLimit(this.getCpuLimit());
				
				ZalmeRioQueueJob job = builder.createZalmeRioQueueJob();
				
				if (job != null)
					jobsList.add(job);
			}
			catch (Exception e)
			{
				// Only the request key is logged, not the exception, and the loop goes on with the
				// next request.
				log.error("Failed to add widget data generation job for request " + curWidgetDataHandlerRequest.getKey());
			}
		}
		
		multiJob.setJobsList(jobsList);
		
		this.updateJobDefaults(multiJob);
			
		return multiJob;
	}

	public String getDataGenerationType()
	{
		return dataGenerationType;
	}

	public void setDataGenerationType(String dataGenerationType)
	{
		this.dataGenerationType = dataGenerationType;
	}

	public List getWidgetDataHandlerRequests()
	{
		return widgetDataHandlerRequests;
	}

	public void setWidgetDataHandlerRequests(List widgetDataHandlerRequests)
	{
		this.widgetDataHandlerRequests = widgetDataHandlerRequests;
	}
}
