/*
 * Request handler that asks the server for the module member tree under the handler key
 * sdk.getModulesMembers. When the response arrives, it flattens that tree into an array that
 * getModulesMembers returns.
 */
package com.zalmerio.sdk.client.messaging.producers.data;

import com.zalmerio.sdk.client.common.ModuleMemberClient;

import java.util.ArrayList;
import java.util.List;

import zalmerio.common.messaging.MessageProducerHandler;
import zalmerio.common.messaging.ZalmeRioMessage;

public class SDKGetModulesMembersProducerHandler extends MessageProducerHandler
{
	protected ModuleMemberClient[] modulesMembers = null;
	
	public SDKGetModulesMembersProducerHandler()
	{
		
	}
	
	/*(non-Javadoc)
	 * @see zalmerio.common.messaging.MessageProducerHandler#getRequest()
	 */
	protected ZalmeRioMessage getRequest()
	{
		ZalmeRioMessage msg = new ZalmeRioMessage();
		msg.setHandlerKey("sdk.getModulesMembers");
		return msg;
	}

	/*(non-Javadoc)
	 * @see zalmerio.common.messaging.MessageProducerHandler#responseArrived(zalmerio.common.messaging.ZalmeRioMessage)
	 */
	protected void responseArrived(ZalmeRioMessage response) 
	{
		updateError(response);
		ModuleMemberClient root = (ModuleMemberClient) response.getData();
		
		// Flattens the member tree, root first
		List list = new ArrayList();
		if(root != null){
			addMembesToList(root,list);
		}
		
		// With no root the array is empty, not null; before any response arrives it stays null.
		modulesMembers = (ModuleMemberClient[]) list.toArray(new ModuleMemberClient[list.size()]);
		
	}

	/**
	 * Depth-first walk that puts each parent before its children: a root with children A and B,
	 * where A has child C, gives root, A, C, B. getModuleMemberChilds must return an array,
	 * possibly empty, because its length is read.
	 */
	protected void addMembesToList(ModuleMemberClient member,List list)
	{
		list.add(member);
		ModuleMemberClient[] childs = member.getModuleMemberChilds();
		for(int i=0; i<childs.length; i++)
			addMembesToList(childs[i] ,list);
	}
	
	public ModuleMemberClient[] getModulesMembers() 
	{
		return modulesMembers;
	}
}
