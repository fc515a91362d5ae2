/*
 * Chooses the transaction handler for a database type by mapping the type name to a handler class
 * name and creating that class reflectively through its DataSessionRuntime constructor, falling
 * back to the base handler.
 */
package zalmerio.logic.brain.repository;

import java.util.HashMap;

import zalmerio.config.ClassResourceManager;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;
import zalmerio.logic.ui.data.DbTransactionHandler;

public class RepositoryHandlerFactory {

	private static HashMap transactionHandlersMap = new HashMap ();
	static
	{
		transactionHandlersMap.put("hsql", "zalmerio.logic.ui.data.hsql.HsqlDbTransactionHandler");
		transactionHandlersMap.put("sqlserver", "zalmerio.logic.ui.data.sqlserver.SqlServerlDbTransactionHandler");
		transactionHandlersMap.put("oracle", "zalmerio.logic.ui.data.oracle.OracleDbTransactionHandler");
	}
	
	public static DbTransactionHandler createDbTransactionHandler(DataSessionRuntime dataSessionRuntime,String dbType)
	{
		DbTransactionHandler result = null;
		// The lookup is exact: hsql, sqlserver and oracle are known; any other value, including
		// null, leaves result null and gets the base DbTransactionHandler.
		String classKey = (String)transactionHandlersMap.get(dbType);
		if(classKey!=null)
		{
			Class[] paramTypes = new Class[]{DataSessionRuntime.class};
			Object[] initArgs = new Object[]{dataSessionRuntime};
			result = (DbTransactionHandler)ClassResourceManager.createObject(classKey,initArgs,paramTypes);
		}
		if(result==null)
		{
			result = new DbTransactionHandler(dataSessionRuntime);
		}
		else
		{
			// The runtime is set again on a reflectively created handler, in addition to being
			// passed to its constructor.
			result.setDataSessionRuntime(dataSessionRuntime);
		}
		return result; 
	}
}
