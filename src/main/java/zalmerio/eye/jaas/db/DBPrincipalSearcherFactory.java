/*
 * Builds a DBPrincipalSearcher and gives it a configuration loaded from this factory's
 * configuration path. The result is null when either the searcher instance or its configuration
 * could not be created.
 */
package zalmerio.eye.jaas.db;

import javax.security.auth.callback.CallbackHandler;

import zalmerio.eye.jaas.base.ZalmerioPrincipalSearcherFactory;
import zalmerio.eye.jaas.search.PrincipalSearcher;

/**
 * PrincipalSearcherFactory that creates {@link DBPrincipalSearcher}.
 */
public class DBPrincipalSearcherFactory
extends ZalmerioPrincipalSearcherFactory{

	
	public PrincipalSearcher createPrincipalSearcher(CallbackHandler callbackHandler) {
		DBPrincipalSearcher result = (DBPrincipalSearcher)createPrincipalSearcherInstance();
		DBPrincipalSearcherConfiguration conf =
			DBPrincipalSearcherConfiguration.createDBConf(getConfPath());
		
		if(result != null && conf != null){
			result.setConf(conf);
			return result;
		}
		
		return null;
	}
	
	@Override
	protected PrincipalSearcher createDefaultPrincipalSearcherIndtance(){
		return new DBPrincipalSearcher();
	}
}
