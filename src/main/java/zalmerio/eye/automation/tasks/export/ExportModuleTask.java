/*
 * Runs a configured export flow as a schedulable task. setConfiguration builds the flow from the
 * "ExportFlow" child element. execute runs the flow to its media and reports progress and outcome
 * to the task status and the "events" logger. getConfiguration writes the flow back as a child
 * element, and updateTasks rewrites account and module ids inside the flow from a
 * PackingUnitIdsMaps. Until setConfiguration or setExportFlow supplies a flow, execute and
 * getConfiguration skip the flow.
 */
package zalmerio.eye.automation.tasks.export;

import java.util.HashMap;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.Media;
import zalmerio.eye.media.mail.PostOffice;
import zalmerio.eye.pack.ExportFlow;
import zalmerio.eye.pack.ExportModuleFlow;
import zalmerio.eye.pack.PackingUnitIdsMaps;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class ExportModuleTask extends XpoTask {

	static Logger log = Logger.getLogger(ExportModuleTask.class);	
	static Logger evtlog = Logger.getLogger("events");
	
	/**
	 * Type key set by the constructor; ExportModuleTaskFilter selects tasks by comparing against
	 * this value.
	 */
	public final static String TYPE_EXPORT_MODULE = "exportModule";
	
	/**
	 * Null until setConfiguration or setExportFlow assigns it; execute, getConfiguration and
	 * updateTasks all skip a null flow.
	 */
	protected ExportFlow exportFlow;
	
	
	public ExportModuleTask()
	{
		super();
		setType(TYPE_EXPORT_MODULE);
	}
	
	public void execute()
	{
		// A disabled task, a failed license check or a missing flow each returns silently, with no
		// status entry.
		if (!isDisabled())
		{
			if (shouldBeExecutedByLicense())
			{
				if (exportFlow != null)
				{
					try {
						status.addStatus("Exporting Folder...");
						// The returned boolean picks the success or failure branch; an exception
						// lands in the catch below, which writes the same failure status and logs
						// the stack trace.
						boolean result = exportFlow.executeToMedia();
						Media m = exportFlow.getMedia();
						// A flow without media reports "media=none"; otherwise the media type is
						// appended, for example "media=" followed by that type.
						String mediaStr = m == null ? "media=none" : "media="+m.getType(); 
						status.addStatus("Getting Media "+mediaStr);
						if (result == true)
						{
							evtlog.info("[Export : " + getName() + "] Export executed with successfully: " + mediaStr);
							status.addStatus("Finished Exporting  Successfully.");
						}
						else
						{
							// The media's last error message is added only when media exists; with
							// no media the error text is empty.
							evtlog.info("[Export : " + getName() + "] Export executed with Failure: " + mediaStr + " , error=" + (m == null ? "" : m.getLastErrorMessage()));
							status.addStatus("Exporting Failure.");
						}
					} catch (Exception e) {
						log.error("Failed to execute export to flow", e);
						status.addStatus("Exporting Failure.");
					}
				}
			}
		}
	}
	
	public void setConfiguration(Element elem) 
	{
		super.setConfiguration(elem);
		Element exportFlowElem = XMLUtil.getFirstElementByTagName(elem, "ExportFlow");
		this.exportFlow = ExportModuleFlow.createExportFlow(exportFlowElem);
	}

	
	public Element getConfiguration(Document doc)
	{
		Element elem = super.getConfiguration(doc);
		// Stores the runtime class name, so a subclass instance records its own class rather than
		// this one.
		elem.setAttribute("classKey", this.getClass().getName());

		if (exportFlow != null)
		{
			elem.appendChild(exportFlow.getConfiguration(doc));
		}
		
		return elem;
	}

	public ExportFlow getExportFlow() {
		return exportFlow;
	}

	public void setExportFlow(ExportFlow exportFlow) {
		this.exportFlow = exportFlow;
	}

	/**
	 * Returns unchanged when the map or flow is null, or the flow is not an ExportModuleFlow. For
	 * PostOffice media, the sender and recipient account ids are replaced when they appear as keys
	 * in the accounts mapping. Then the module and log export maps are rewritten through the
	 * modules mapping.
	 */
	public void updateTasks(PackingUnitIdsMaps idsMap) 
	{
		if (idsMap == null)
		{
			return;
		}
		if (exportFlow == null)
		{
			return;
		}
		if (exportFlow instanceof ExportModuleFlow)
		{
			ExportModuleFlow moduleFlow = (ExportModuleFlow)exportFlow;
			Media m = moduleFlow.getMedia();
			if (m instanceof PostOffice)
			{
				PostOffice postOffice = (PostOffice)m;
				Account accFrom = postOffice.getFrom();
				// Example: with mapping {"a1" -> "a7"}, a sender id "a1" becomes "a7", while a
				// recipient id "b2" that is not a key keeps its value.
				if (idsMap.getAccountsIdsMapping().containsKey(accFrom.getId()))
				{
					String newAccFrom = (String)idsMap.getAccountsIdsMapping().get(accFrom.getId());
					accFrom.setId(newAccFrom);
				}
				Account accTo = postOffice.getTo();
				if (idsMap.getAccountsIdsMapping().containsKey(accTo.getId()))
				{
					String newAccTo = (String)idsMap.getAccountsIdsMapping().get(accTo.getId());
					accTo.setId(newAccTo);
				}
			}
			HashMap modMap = moduleFlow.getModsToExp();
			HashMap logMap = moduleFlow.getLogsToExp();
			// Both maps, including the log map, are rewritten with the modules mapping, not the
			// log ids mapping.
			ZalmerioUtil.replaceValuesByKey(modMap, idsMap.getModulesIdsMapping());
			ZalmerioUtil.replaceValuesByKey(logMap, idsMap.getModulesIdsMapping());
			exportFlow = moduleFlow;
		}
	}

	/**
	 * Fixed label, independent of the configured flow.
	 */
	public String getDisplayType()
	{
		return "Export Folder";
	}
}
