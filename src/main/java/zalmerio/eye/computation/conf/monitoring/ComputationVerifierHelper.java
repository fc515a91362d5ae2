/*
 * Turns HTTP request parameters into a ComputationVerifier, either a new one or an existing one
 * fetched from a MultiComputationVerifierBuilder. It attaches a mail task, a listener that runs
 * that task on failure, a DefaultThresholdRule, and flags selecting logs problems, hosts problems
 * or both. The other methods turn a verifier's source type and id into a display name, with a
 * longer prefixed form.
 */
package zalmerio.eye.computation.conf.monitoring;

import javax.servlet.http.HttpServletRequest;

import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.automation.tasks.XpoTaskHelper;
import zalmerio.eye.automation.tasks.mail.MailTask;
import zalmerio.eye.computation.conf.monitoring.rules.DefaultThresholdRule;
import zalmerio.eye.error.ErrorModel;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.util.hosts.HostInfo;
import zalmerio.eye.util.hosts.HostsManager;
import zalmerio.eye.verifiers.VerifierTasksListener;

public class ComputationVerifierHelper
{
	
	public static ComputationVerifier createMailComputationVerifierTask (HttpServletRequest request, ErrorModel errModel, boolean generateVerifierId)
	{
		// Passing a null builder makes the overload fall back to the builder stored in the
		// session.
		return createMailComputationVerifierTask( request,  errModel,  generateVerifierId, null);
	}
	
	
	
	@SuppressWarnings("deprecation")
	public static ComputationVerifier createMailComputationVerifierTask (HttpServletRequest request, ErrorModel errModel, boolean generateVerifierId, MultiComputationVerifierBuilder builder)
	{
		// The suffix is appended to each later parameter name; suffix "_2" reads "verifierId_2",
		// and no suffix reads plain names.
		String suffix = request.getParameter("suffix");
		if(suffix == null)
		{
			suffix = "";
		}
		
		MailTask newTask = XpoTaskHelper.createMailTask(request, errModel, true);
		// Any error count, including errors already in errModel before this call, makes the method
		// return null before any verifier is touched.
		if (errModel.getErrorCount() > 0)
		{
			return null;
		}
		
		String verifierId = request.getParameter("verifierId"+suffix);
		String enabledStr = request.getParameter("enabled"+suffix);
		
		String logsProblemsStr = request.getParameter("logsProblems"+suffix);
		// A missing or empty value defaults to "0", which below turns on both logs and hosts
		// problems.
		if(logsProblemsStr == null || logsProblemsStr.length() ==0)
		{
			logsProblemsStr = "0";
		}
		
		
		// Only the exact string "true" enables the verifier; a missing or other value disables it.
		boolean enabled = enabledStr != null && enabledStr.equals("true");
		
		if(builder == null)
		{
			builder = (MultiComputationVerifierBuilder) request.getSession().getAttribute("DASHBOARD_GLOBAL_VERIFIER_BUILDER");
		}
		
		
		ComputationVerifier internalVerifier = null;
		
		// A non-empty id edits an existing verifier; with no builder, internalVerifier stays null
		// and the method returns null.
		if (verifierId != null && verifierId.length() > 0)
		{
			if(builder != null)
			{
			   internalVerifier = builder.getInternalVerifier(verifierId);
			}		
		}
		else
		{
			// A new verifier gets a timestamp-based id, and it is registered with the builder only
			// when one exists, inheriting the object type and id of the builder's multi verifier.
			internalVerifier = new ComputationVerifier();
			internalVerifier.setId("computationVerifier_" + System.currentTimeMillis());
			internalVerifier.setName("Computation Verifier");
			if(builder !=  null)
			{
				internalVerifier.setXplgObjectType(builder.getMultiComputationVerifier().getXplgObjectType());
				internalVerifier.setXplgObjectId(builder.getMultiComputationVerifier().getXplgObjectId());
				builder.addInternalVerifier(internalVerifier);
			}
		}
		if (internalVerifier != null)
		{
			XpoTask tmp = internalVerifier.getFirstTask();
			MailTask task = null;

			// An existing first task is reused only if it is a MailTask, which keeps its id;
			// otherwise a fresh MailTask gets a timestamp id.
			if (tmp instanceof MailTask)
			{
				task = (MailTask) tmp;
			}
			if(task == null)
			{
				task = new MailTask();
				task.setId(String.valueOf(System.currentTimeMillis()));
			}
			// Copies the parsed fields onto the kept task, so an edited verifier keeps its task id
			// while taking the new content.
			task.setName(newTask.getName());
			task.setDescription(newTask.getDescription());
			task.setSubject(newTask.getSubject());
			task.setBody(newTask.getBody());
			task.setFromId(newTask.getFromId());
			task.setToId(newTask.getToId());
			task.setSendEventSummary(newTask.isSendEventSummary());
			internalVerifier.addTask(task);
			internalVerifier.setEnabled(enabled);
			VerifierTasksListener listener = new VerifierTasksListener();
			listener.setVerifier(internalVerifier);
			listener.addTaskOnFail(task.getId());
			// Clears the earlier listeners so the new listener, which runs this mail task on
			// failure, is added in their place.
			internalVerifier.clearAllListeners();
			internalVerifier.addListener(listener);

			String defaultThresholdStr = request.getParameter("DefaultThreshold_threshold"+suffix);
			// A missing or empty value gives -1, and a non-numeric value throws
			// NumberFormatException.
			int defaultThreshold = (defaultThresholdStr != null && defaultThresholdStr.length() > 0) ? Integer
					.parseInt(defaultThresholdStr) : -1;

					DefaultThresholdRule rule = new DefaultThresholdRule(defaultThreshold);
					internalVerifier.addRule(rule);
					// "0" selects both kinds of problem, "1" only logs and "2" only hosts; any
					// other value leaves both flags unchanged.
					if(logsProblemsStr.equals("0"))
					{
						internalVerifier.setLogsProblems(true);
						internalVerifier.setHostsProblems(true);
					}
					else if(logsProblemsStr.equals("1"))
					{
						internalVerifier.setLogsProblems(true);	
						internalVerifier.setHostsProblems(false);		
					}
					else  if(logsProblemsStr.equals("2"))
					{
						internalVerifier.setHostsProblems(true);
						internalVerifier.setLogsProblems(false);	 						
					}
		}
		return internalVerifier;
	}


	
	public static String getSourceName (ComputationVerifier verifier)
	{
		// An empty string is returned for a null verifier, a missing source id or type, an
		// unrecognized type, or a source that cannot be found.
		if (verifier == null || verifier.getSourceId() == null || verifier.getSourceType() == null)
		{
			return "";
		}


		String type = verifier.getSourceType();
		String id = verifier.getSourceId();

		if(type.equals("Global"))
		{
			return "Global";
		}

		else if (type.equals("Module"))
		{
			try
			{
				// Any exception from the module lookup is caught and ignored, so the method falls
				// through to the empty string.
				ModuleMember member = SiteManagment.getInstance().getModuleMember(id);
				if (member != null)
				{
					// The root module is shown under a fixed label instead of its own name.
					if(member.getId().equals("rootModule"))
					{
						return "Folders and Logs";
					}
					else
					{
						return member.getName();
					}
				}
			}
			catch (Exception e)
			{

			}


		}
		else if(type.equals("MetaData"))
		{
			MetaDataManager metaMgr =  SiteManagment.getInstance().getMetaDataMgr();
			MetaData metaData = metaMgr.getMetaData(id);
			if(metaData != null)
			{
				return metaData.getName();
			}
		}
		else if (type.equals("Host"))
		{
			HostsManager hostsMgr = HostsManager.getInstance();
			HostInfo hostInfo = hostsMgr.getHostInfo(id);
			if(hostInfo != null)
			{
				return hostInfo.getName();
			}
		}
		return "";
	}


	public static String getSourceLongName (ComputationVerifier verifier)
	{
		String sourceName = getSourceName(verifier);
		// An empty name returns early, which also covers a null verifier before getSourceType is
		// called; otherwise a "Host" source named web1 becomes "Server web1", and "Global" gets no
		// prefix.
		if(sourceName == null || sourceName.length() == 0)
		{
			return "";
		}

		String type = verifier.getSourceType();
		if(type.equals("Module"))
		{
			sourceName = "Folder " + sourceName;
		}
		else if(type.equals("MetaData"))
		{
			sourceName = "Application " + sourceName;
		}
		else if(type.equals("Host"))
		{
			sourceName = "Server " + sourceName;
		}
		return sourceName;
	}


}
