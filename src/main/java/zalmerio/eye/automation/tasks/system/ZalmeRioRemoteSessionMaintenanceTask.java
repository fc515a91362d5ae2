/*
 * Clears remote-session objects on each run by delegating to RemoteSessionMgr.clearObjects. The
 * constructor fixes the task type, and getConfiguration adds a classKey attribute naming the
 * runtime class to the serialised element.
 */
package zalmerio.eye.automation.tasks.system;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.remote.RemoteSessionMgr;

public class ZalmeRioRemoteSessionMaintenanceTask extends XpoTask
{

	static Logger log = Logger.getLogger(ZalmeRioRemoteSessionMaintenanceTask.class);
	static Logger evtlog = Logger.getLogger("events");

	public final static String TYPE_REMOTE_MAINTENANCE = "zalmerioRemoteSessionMaintenance";

	static Class classType = null;

	
	public ZalmeRioRemoteSessionMaintenanceTask()
	{
		super();
		setType(TYPE_REMOTE_MAINTENANCE);
	}

	public void setConfiguration(Element elem)
	{
		super.setConfiguration(elem);
	}

	public Element getConfiguration(Document doc)
	{
		Element elem = super.getConfiguration(doc);
		elem.setAttribute("classKey", getClass().getName());
		return elem;
	}

	public void execute()
	{
		cleanSessions();
	}
	
	protected void cleanSessions()
	{
		// All of the work belongs to the session manager; this task only decides when the work
		// runs.
		RemoteSessionMgr.getInstance().clearObjects();
	}
	
	


}
