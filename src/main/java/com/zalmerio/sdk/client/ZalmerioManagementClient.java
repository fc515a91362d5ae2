package com.zalmerio.sdk.client;

import com.zalmerio.sdk.client.common.ModuleMemberClient;

/**
 * ZalmeRio Management client that provides access to ZalmeRio server.
 * ZalmeRio client provides method manage modules and members belong to the modules.
 * For each log, specific <code>ZalmerioLogClient</code> must be created.
 */
public abstract class ZalmerioManagementClient {
	
	/**
	 * Returns all modules and members defined on ZalmeRio server
	 * @return all modules and members defined on ZalmeRio server
	 * @throws Exception Error occurred when the modules members cannot be retrieved.
	 */
	abstract public ModuleMemberClient[] getModuleMembers() throws Exception;
	
	/**
	 * Creates <code>ZalmerioLogClient</code> for specific log with Id <code>logId</code>.
	 * @param logId Id of the requested log
	 * @return ZalmeRio client for the specific log
	 */
	abstract public ZalmerioLogClient getZalmerioLogClient(String logId);
}
