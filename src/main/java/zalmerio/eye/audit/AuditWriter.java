package zalmerio.eye.audit;

import org.apache.log4j.Logger;

public class AuditWriter{
	/** Log Instance */  
	static Logger log = Logger.getLogger(AuditWriter.class);       
	/**
	 * Normal events go to the "audit" logger and system events go to "systemaudit". Where each
	 * ends up is decided by the log4j configuration.
	 */
	static Logger auditlog = Logger.getLogger("audit");
	static Logger systemAuditlog = Logger.getLogger("systemaudit");
	
	/** 
	 * Writes a record to audit logger.
	 * @param ip
	 * @param user
	 * @param type
	 * @param action
	 * @param context
	 * @param message
	 * @param threadName
	 * --*/
	 public void write (String ip, String user, String type, 
			String action, String context, String message,String threadName){
		// This overload leaves sessionId, groups, clientIp and hostName unset. groups, clientIp
		// and hostName print as "-".
		write(ip, user, type, action, context, message, threadName, null, null,
		 null, null);
	 }

	 /** 
		 * Writes a record to audit logger.
		 * @param ip
		 * @param user
		 * @param type
		 * @param action
		 * @param context
		 * @param message
		 * @param threadName
		 * @param sessionId
		 * @param groups
		 * @param clientIp
	   * @param hostName
		 * --*/
	 public void write (String ip, String user, String type, 
		 					  String action, String context, String message,
								String threadName, String sessionId, String groups,
								String clientIp, String hostName){                     		
		 // Null fields become "-" so every bracket keeps a value. threadName and sessionId are not
		 // replaced, so a null there prints as the text null.
		 if (ip==null) ip = "-";
		 if (user==null) user = "-";
		 if (type==null) type = "-";
		 if (action==null) action = "-";
		 if (context==null) context = "-";
		 if (message==null) message = "-";
		 if (groups==null) groups = "-";
		 if (clientIp==null) clientIp = "-";
		 if (hostName==null) hostName = "-";
		 StringBuilder strBuilder = new StringBuilder ();
		 // Fields are always written in this order, each as "[value] ", with the message last and
		 // unbracketed. Example: "[-] [-] [CHANGE] [-] [-] [main] [null] [-] [-] [-] text".
		 strBuilder.append ("[").append (ip).append ("] ");
		 strBuilder.append ("[").append (user).append ("] ");  
		 strBuilder.append ("[").append (type).append ("] ");  
		 strBuilder.append ("[").append (action).append ("] ");  
		 strBuilder.append ("[").append (context).append ("] ");  
		 strBuilder.append ("[").append (threadName).append ("] ");
		 strBuilder.append ("[").append (sessionId).append ("] ");
		 strBuilder.append ("[").append (groups).append ("] ");
		 strBuilder.append ("[").append (clientIp).append ("] ");
		 strBuilder.append ("[").append (hostName).append ("] ");
		 strBuilder.append (message);  
		 auditlog.info (strBuilder.toString());
	 }  
	 
	 /**
	  * Write a system event.
	  * @param ip
	  * @param user
	  * @param type
	  * @param action
	  * @param context
	  * @param objectType
	  * @param objectId
	  * @param objectName
	  * @param host
	  * @param processTime
	  * @param message
	  * @param threadName
	  * @param extraData
	  */
	 public void writeSystem(String ip, String user, String type, 
			 String action, String context,String objectType, 
			 String objectId, String objectName, String host, long processTime,
			 String message, String threadName, String extraData){  
		 // threadName is not replaced here either, so a null prints as null. processTime is a
		 // primitive and always has a value.
		 if (ip==null) ip = "-";
		 if (user==null) user = "-";
		 if (type==null) type = "-";
		 if (action==null) action = "-";
		 if (context==null) context = "-";
		 if (objectType==null) objectType = "-";
		 if (objectId==null) objectId = "-";
		 if (objectName==null) objectName = "-";
		 if (host==null) host = "-";
		 if (message==null) message = "-";
		 if (extraData==null) extraData = "-";
		
		  StringBuilder strBuilder = new StringBuilder ();
		 strBuilder.append ("[").append (ip).append ("] ");
		 strBuilder.append ("[").append (user).append ("] ");  
		 strBuilder.append ("[").append (type).append ("] ");  
		 strBuilder.append ("[").append (action).append ("] ");  
		 strBuilder.append ("[").append (context).append ("] ");  
		 strBuilder.append ("[").append (threadName).append ("] "); 
		 // The system record uses a different column order from write, so the two logs cannot be
		 // parsed with one layout.
		 strBuilder.append ("[").append (objectType).append ("] "); 
		 strBuilder.append ("[").append (objectId).append ("] "); 
		 strBuilder.append ("[").append (objectName).append ("] "); 
		 strBuilder.append ("[").append (host).append ("] "); 
		 strBuilder.append ("[").append (processTime).append ("] "); 
		 strBuilder.append ("[").append (extraData).append ("] "); 
		 strBuilder.append (message); 
		 systemAuditlog.info(strBuilder.toString()); 
	 }
}
