/*
 * Requests the log list with handler key getLogsList and prints each returned entry to standard
 * output.
 */
package zalmerio.eye.messaging.producers.data;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.messaging.ZalmerioMessageProducerHandler;

public class GetLogsListMessageProducerHandler extends ZalmerioMessageProducerHandler { 

    protected ZalmeRioMessage getRequest(){
        ZalmeRioMessage msg=new ZalmeRioMessage();
        msg.setHandlerKey("getLogsList");
        return msg;
    }
    
	/**
	 * The response data is cast to an array whose elements are printed as strings, one per line; a
	 * null response or null data prints nothing.
	 */
	protected void responseArrived(ZalmeRioMessage response){
        Object []arr=null;
        if(response!=null){
            arr=(Object[])response.getData();
        }
        for(int i=0;arr!=null && i<arr.length;i++){
        	System.out.println((String)arr[i]);
        }
	}
}
