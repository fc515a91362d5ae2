/*
 * Requests module members with handler key getModulesMembers and keeps the returned map and its
 * rootModule entry for the two getters.
 */
package zalmerio.eye.messaging.producers.data;

import java.util.HashMap;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.Module;
import zalmerio.eye.messaging.ZalmerioMessageProducerHandler;

public class GetModulesMembersProducerHandler extends ZalmerioMessageProducerHandler { 
	protected Module rootModule = null;
	protected HashMap modules;
	
    protected ZalmeRioMessage getRequest(){
        ZalmeRioMessage msg=new ZalmeRioMessage();
        msg.setHandlerKey("getModulesMembers");
        return msg;
    }

	/**
	 * Both fields stay null until a response arrives, and rootModule is set only when the data map
	 * is non-null.
	 */
	protected void responseArrived(ZalmeRioMessage response){
		modules = (HashMap)response.getData();
		if (modules != null)
			rootModule = (Module)modules.get("rootModule");
	}
	
	public Module getRootModule(){
		return rootModule;
	}
	
	public HashMap getModules(){
		return modules;
	}
}
