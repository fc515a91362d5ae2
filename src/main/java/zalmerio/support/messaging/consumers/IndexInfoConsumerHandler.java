/*
 * Answers an index-information request by collecting the log browsers the platform reports. For
 * each browser it pairs the id and name with the index information looked up by that id. When
 * security is enabled, the browser list is narrowed to the user found in the message session;
 * otherwise every browser is fetched. The result is a map keyed by browser id, set as the response
 * data.
 */
package zalmerio.support.messaging.consumers;

import java.util.HashMap;

import org.apache.log4j.Logger;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.common.messaging.ZalmeRioMessageSession;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.index.adapters.IndexInformation;
import zalmerio.eye.data.index.adapters.defaultadapter.DefaultIndexingHelper;
import zalmerio.eye.messaging.ZalmerioMessageConsumerHandler;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.security.WebSecurityManager;
import zalmerio.eye.site.UserContext;
import zalmerio.support.index.LogIndexInfo;

public class IndexInfoConsumerHandler extends ZalmerioMessageConsumerHandler {


	protected static final Logger log = Logger.getLogger(IndexInfoConsumerHandler.class);
	

	
	@Override
	public void messageArrived(ZalmeRioMessage message) {
		
		SiteManagment mgmt = SiteManagment.getInstance() ;
		
		ModuleMember[] logBrowsers = null ;
		// If the session holds no "userSecurity" object, or either lookup throws, logBrowsers
		// stays null and an empty map is still sent as the response.
		if(WebSecurityManager.getInstance().isSecurityEnabled()){
			try{
				ZalmeRioMessageSession session = getSession(message);
				UserSecurity userSec = (UserSecurity) session.getObject("userSecurity");
				
				UserContext userContext = new UserContext();
				
				if(userSec != null){
					userContext.setUser(userSec);
					logBrowsers = mgmt.getAllLogBrowsersIds(userContext, false);
				}
				
			}catch(Exception e){
				log.error("Failed to get log browsers ids" , e) ;
			}
		}else{
			try{
				logBrowsers = mgmt.getAllLogBrowsersIds() ;
			}catch(Exception e){
				log.error("Failed to get log browsers ids" , e) ;
			}
		}
		
		HashMap indexData = new HashMap() ;
		
		//get index information
		if(logBrowsers != null){
			for(int i = 0 ; i < logBrowsers.length ; i++){

				
				String id = logBrowsers[i].getId() ;
				String name = logBrowsers[i].getName() ;
				
				IndexInformation info = DefaultIndexingHelper.getIndexInformation(id) ;
				
				LogIndexInfo indexInfo = new LogIndexInfo(id, name, null, info, logBrowsers[i].isUseIndexing(), true) ;

				// A repeated id overwrites the earlier entry, so the map ends with one entry per
				// distinct id.
				indexData.put(id, indexInfo) ;
			}
		}
		
		//send the data as Zalmerio Message
		responseMessage.setData(indexData);
		
	}
	
}
