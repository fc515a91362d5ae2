/*
 * Answers a module-members request with a tree of client nodes rooted at the module registered as
 * "rootModule". After the inherited verify check passes, the requesting user's security is fetched
 * and addMudles walks the module's members depth first. Members typed "Module" are looked up in
 * the site registry and expanded recursively, while other members become leaf nodes. A module the
 * user may not see is dropped along with its whole subtree. The root node becomes the response
 * data, and any exception is only printed.
 */
package com.zalmerio.sdk.server.messaging.consumers.data;

import com.zalmerio.sdk.client.common.ModuleMemberClient;

import java.util.List;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.Module;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.messaging.ZalmerioMessageConsumerHandler;
import zalmerio.eye.security.UserSecurity;

public class SDKModuleMembersMessageConsumerHandler extends ZalmerioMessageConsumerHandler {
    public void messageArrived(ZalmeRioMessage message) {
	if (! verify(message, null)){
	    return;
	}
	
	try {
	    UserSecurity sec = getUser(message);
	    Module mod = SiteManagment.getInstance().getModuleFromId("rootModule");
	    message.getResultType();
	    ModuleMemberClient root = addMudles(mod, sec);
	    
	    if (root != null) {
		responseMessage.setData(root);
	    }
	} catch (Exception e){
	    e.printStackTrace();
	}
    }

    protected ModuleMemberClient addMudles (Module mod, UserSecurity sec) throws Exception {
	if (mod == null){
	    return null;
	}
	 
	// A null security object skips the visibility check, so every module is included; otherwise a
	// hidden module returns null and its parent skips it.
	if (sec != null && !sec.isModuleMemberVisible(mod.getId())) {
	    return null;
	}
	
	ModuleMemberClient md = createModuleMemberClient(mod);
	List list = mod.getModuleMembers();
	ModuleMemberClient childMd = null;
	for (int i = 0; i < list.size(); i++) {
	    ModuleMember member = (ModuleMember) list.get(i);
	    
	    // Only members typed exactly "Module" are expanded; if the registry lookup returns null,
	    // the recursion returns null and the child is skipped.
	    if (member.getType().equals("Module")) {
		childMd = addMudles (SiteManagment.getInstance().getModuleFromId(member.getId()), sec);
	    } else {
		childMd = createModuleMemberClient(member);
	    }
	    
	    if (childMd != null) {
		md.addModuleMemberClientChilds(childMd);
	    }
	}
	return md;
    }

    protected ModuleMemberClient createModuleMemberClient(ModuleMember member) {
	ModuleMemberClient result = new ModuleMemberClient();
	
	result.setId(member.getId());
	result.setName(member.getName());
	result.setType(member.getType());
	
	return result;
    }
}
