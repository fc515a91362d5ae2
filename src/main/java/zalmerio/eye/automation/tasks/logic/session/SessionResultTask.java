/*
 * Defines an automation task that runs a list of data sessions one after another and waits for
 * each run to finish. For each id it gets the session from CtrlMgr, sets the id on the session's
 * execution policy, applies a date mask to the policy's date filter, submits the policy to
 * ExecutionManager and polls until the run ends. setConfiguration reads the session ids and a
 * workspace id from XML, and getConfiguration writes them back. register is called once before the
 * loop, and unRegister is called in the last iteration.
 */
package zalmerio.eye.automation.tasks.logic.session;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.masks.DateMask;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.ConfigMgr;
import zalmerio.logic.exe.ExecutionHandler;
import zalmerio.logic.exe.ExecutionManager;
import zalmerio.logic.exe.LogicExecutionPolicy;
import zalmerio.logic.ui.ctrl.CtrlMgr;
import zalmerio.logic.ui.ctrl.DataSession;

public class SessionResultTask extends XpoTask{

	//$JL-LOGGER$
	static Logger log = Logger.getLogger(SessionResultTask.class);
	static Logger evtlog = Logger.getLogger("events");
	
	public static final String SESSION_TAG = "Session";
	public static final String ATT_SESSION_ID = "id";
	public static final String ATT_WORKSPACE_ID = "wsid";

	public static final String TYPE_SESSION_TASK = "sessionResult";

	/**
	 * Session ids taken from the Session child elements, processed in list order.
	 */
	protected ArrayList sessionsIds;
	protected String workspaceId;
	
	public SessionResultTask()
	{
		super();
		setType(TYPE_SESSION_TASK);
	}
	
	@Override
	public void execute() {
		
		if(isDisabled()){ return; }
		
		ConfigMgr.getInstance();
		CtrlMgr ctrl = CtrlMgr.getInstance();
		
		RecordMask mask = new RecordMask();
		// A mask with a single date column; it is handed to the first DateFilter of each session
		// below.
		DateMask dateMask = new DateMask("MM/dd/yyyy HH:mm:ss");
		
		MaskColumn [] cols = new MaskColumn[]{dateMask};
		
		mask.setColumns(cols);
		
		// Registered once for the whole batch rather than once per session.
		boolean canRun = register();
		if(!canRun){ 
			log.error("Cannot execute task " + getName());
			return;
		}
		
		DataSession ds = null; 
		
		for(int i=0; i<sessionsIds.size(); i++)
		{
			try
			{
				ds = ctrl.getDataSessionById((String)sessionsIds.get(i));
				if(ds != null)
				{
					evtlog.info("Execte session " + ds.getName());
					
					//Run the execution.
					LogicExecutionPolicy lep = ds.getLogicExePolicy();
					
					//Set the logical session id, on which we perform the execution.
					lep.setDataSessionParadigmId((String)sessionsIds.get(i));
					
					//Get the filter of the session and update the date.
					FilterCollection fc = lep.getCombineStartEndRule();
					
					// Only the first DateFilter gets the mask; a rule without one is executed
					// unchanged.
					if(fc != null && fc.getByName("DateFilter") != null && fc.getByName("DateFilter").size() > 0){
						
						DateFilter datefl = (DateFilter)fc.getByName("DateFilter").get(0);
						datefl.setIndexing(mask);
					}
					
					ExecutionHandler h = ExecutionManager.getInstance().registerExecutionRequest(lep);
					
					//Wait for end
					while(true)
					{
						// Polls every 2000 ms until the manager no longer returns a handler for
						// this id, so the next session starts only after that.
						ExecutionHandler exeHandler = ExecutionManager.getInstance().getExecutionHandler(h.getId());
						if(exeHandler == null){ break;}
						
						Thread.sleep(2000);
					}
				}
			}
			catch(Throwable t)
			{
				// Catching Throwable also covers an interrupt during the sleep; either way the
				// error is logged and the next session is tried.
				log.error("Failed in execute session " + (ds==null?"N/A":ds.getName()), t);
			}
			finally
			{
				// Runs in the last iteration's finally block, so the task is unregistered even
				// when the last session fails.
				if(i == sessionsIds.size()-1){ unRegister(); }
				
			}
		}
	}
	
	
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		List list = XMLUtil.getChildsElementsByTagName(elem, SESSION_TAG);
		
		// Read from an attribute of the task element itself, while session ids come from its
		// Session children.
		setWorkspaceId(elem.getAttribute(ATT_WORKSPACE_ID));
		
		sessionsIds = new ArrayList();
		for(int i=0; i<list.size(); i++)
		{
			Element e = (Element)list.get(i);
			sessionsIds.add(e.getAttribute(ATT_SESSION_ID));
		}
	}

	
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		
		elem.setAttribute("classKey", "zalmerio.eye.automation.tasks.logic.session.SessionResultTask");
		elem.setAttribute(ATT_WORKSPACE_ID, getWorkspaceId());
		
		Element e = null;
		for(int i=0; i<sessionsIds.size();i++)
		{
			e = doc.createElement(SESSION_TAG);
			e.setAttribute(ATT_SESSION_ID, (String)sessionsIds.get(i));
			elem.appendChild(e);
		}
		
		return elem;
	}

	public ArrayList getSessionsIds() {
		return sessionsIds;
	}

	public void setSessionsIds(ArrayList sessionsIds) {
		this.sessionsIds = sessionsIds;
	}
	
	public String getWorkspaceId() {
		return workspaceId;
	}

	public void setWorkspaceId(String workspaceId) {
		this.workspaceId = workspaceId;
	}

	@Override
	public String getDisplayType() 
	{
		return "Transaction Execution";
	}

}
