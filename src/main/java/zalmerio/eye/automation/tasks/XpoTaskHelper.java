/*
 * Turns task-editor form submissions into automation task objects, and saves them with a schedule.
 * Each create method reads request parameters, most named as a base name plus the optional
 * "suffix" parameter. It records validation messages in the shared ErrorModel and returns null
 * once any error is present. When the "global" flag is absent or "true" and a task id is sent, the
 * task already held by XpoTaskManager under that id is fetched and updated in place; otherwise a
 * new task object is built. saveTask picks the create method from the "taskType" parameter,
 * attaches a scheduled operation, registers the task with the manager and writes an audit record.
 */
package zalmerio.eye.automation.tasks;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.automation.tasks.exe.ExeTask;
import zalmerio.eye.automation.tasks.jms.JMSTask;
import zalmerio.eye.automation.tasks.logic.session.SessionResultTask;
import zalmerio.eye.automation.tasks.mail.MailTask;
import zalmerio.eye.automation.tasks.scan.ScanConfiguration;
import zalmerio.eye.automation.tasks.scan.ScanTask;
import zalmerio.eye.automation.tasks.snmp.SNMPTask;
import zalmerio.eye.automation.tasks.snmp.SNMPTaskVariable;
import zalmerio.eye.automation.tasks.url.URLTask;
import zalmerio.eye.error.ErrorModel;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.mail.MailAccount;
import zalmerio.eye.media.mail.MailAccountFilter;
import zalmerio.eye.media.snmp.SNMPAccount;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.scheduler.ui.SchedulerHelper;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.UserEnvironment;
import zalmerio.logic.ui.ctrl.CtrlMgr;
import zalmerio.logic.ui.ctrl.DataSession;

/**
 * Holds only static methods and keeps no fields; all state lives in the request, the ErrorModel
 * and the AddressBook, XpoTaskManager and CtrlMgr singletons.
 */
public class XpoTaskHelper {

	/**
	 * Builds a mail task in one of two modes chosen by the "fullTask" parameter. Full mode takes
	 * the sender and recipient as address-book account ids. Quick mode takes raw mail addresses
	 * and finds or creates matching accounts. Errors accumulate in errModel and make the method
	 * return null; generateTaskId only matters when no taskId parameter is present.
	 */
	public static MailTask createMailTask(HttpServletRequest request, ErrorModel errModel, boolean generateTaskId){
		
		// The user context is needed only when quick mode adds new accounts to the address book.
		UserContext userContext = UserEnvironment.getUserContext(request);
		String dataFormat = "";
		
		String suffix = request.getParameter("suffix");
		if (suffix == null)
			suffix = "";
	
		String prefix = request.getParameter("prefix");
		if (prefix == null)
			prefix = "";

		String globalTaskStr = request.getParameter("global");
		// A missing "global" parameter counts as true, so the lookup of an existing task further
		// down runs unless the form sends some value other than "true".
		boolean globalTask = globalTaskStr == null || globalTaskStr.equals("true") ;
		
		String name = request.getParameter("name" + suffix);
		String description = request.getParameter("description" + suffix);
		if (description == null) description = "";
		String subject = request.getParameter("subject" + suffix );
		if (subject == null) subject = "";
		String body = request.getParameter("body" + suffix);

		if (body == null) body = "";
		String from = request.getParameter("from" + suffix );
		String to = request.getParameter("to" + suffix );
		String fromId = request.getParameter("fromId" + suffix);
		String toId = request.getParameter("toId" + suffix);

		
		String fullTaskStr = request.getParameter("fullTask");
		// Only the exact string "true" selects full mode; an absent or any other value selects the
		// quick mode in the else branch.
		boolean fullTask = fullTaskStr!= null && fullTaskStr.equals("true");
		
		String sendEventSummaryStr = request.getParameter("sendEventSummary" + suffix);
		boolean sendEventSummary = sendEventSummaryStr != null && sendEventSummaryStr.equals("true");
		
		String attachResultStr = request.getParameter("attachResult" + suffix);
		boolean attachResult = attachResultStr != null && attachResultStr.equals("true");
		
		String useAttachResultParStr = request.getParameter("useAttachResultPar" + suffix);
		// useAttachResultPar decides whether attachResult gates the export format in the
		// dataFormat choice further down.
		boolean useAttachResultPar = useAttachResultParStr != null && useAttachResultParStr.equals("true");
		

		AddressBook adrBook = AddressBook.getInstance();
		MailAccount fromMailAcc = null;
		MailAccount toMailAcc = null;

		// In full mode both ends must be existing accounts: the ids "" and "none" count as not
		// chosen, and an id that the address book cannot resolve gets its own message.
		if (fullTask) {
			
			if (name == null || name.equals(""))
				errModel.addError("Name was not supplied");
			
			if (fromId == null || fromId.equals("") || fromId.equals("none"))
				errModel.addError("'From' was not supplied");
			else {
				fromMailAcc = (MailAccount)adrBook.getAccountById(fromId);
				if (fromMailAcc == null)
					errModel.addError("'From' account does not exist");	
			}

			
			if (toId == null || toId.equals("") || toId.equals("none"))
				errModel.addError("'To' was not supplied");
			else {
				toMailAcc = (MailAccount)adrBook.getAccountById(toId);
				if (toMailAcc == null)
					errModel.addError("'To' account does not exist");
					
			}

		}
		else{

			// In quick mode the task is named after the recipient address, and that value also
			// becomes the first name of any account created below.
			name = to;
			
			String mailFrom = request.getParameter("mailFrom" + suffix);
			
			// The address typed into "fromCustom" replaces "from" only when the "mailFrom"
			// selector is "CUSTOM" and the custom field is non-empty.
			if (mailFrom != null && mailFrom.length() > 0 && mailFrom.equals("CUSTOM")){
			
				String fromCustom = request.getParameter("fromCustom" + suffix);
			
				if (fromCustom != null && fromCustom.length() > 0)
					from = fromCustom;
			}
			
			/* 
			without a From address the generic systemAddress sender is used,
			which is not added to the address book
			*/
			if (from == null || from.equals(""))
				from = "systemAddress";
			
			if (to == null || to.equals(""))
				errModel.addError("'To' was not supplied");
			
			// Scans all mail accounts for ones whose address equals the sender or recipient; if
			// several share an address, the last one in the list wins.
			List accList = adrBook.getAccountsByFilter(new MailAccountFilter());
			MailAccount mtac;
			
			for (int i = 0; accList != null && i < accList.size(); i ++){
				
				mtac = (MailAccount)accList.get(i);
				
				if (mtac != null && mtac.getMailAddress() != null && mtac.getMailAddress().equals(from))
					fromMailAcc = mtac;
				
				if (mtac != null && mtac.getMailAddress() != null && mtac.getMailAddress().equals(to))
					toMailAcc = mtac;	
			}
			
			// No account has the sender address, so one is built. Accounts added to the address
			// book here stay there even when the subject check below then makes the method return
			// null.
			if (fromMailAcc == null){
				
				fromMailAcc = new MailAccount();
				fromMailAcc.setMailAddress(from); 
				fromMailAcc.setAccountName(from);
				fromMailAcc.setFirstName(name);
				fromMailAcc.setDescription("");
				
				if (from.equals("systemAddress"))
					fromMailAcc.setId(from);
				else{
					// A created account's id is the current time in milliseconds, as a string.
					fromMailAcc.setId(String.valueOf(System.currentTimeMillis()));
					adrBook.addAccount(fromMailAcc, userContext);
				}
			}
			
			if (toMailAcc == null && to != null){
				
				// When sender and recipient are the same address, the recipient reuses the sender
				// account instead of creating a second one.
				if (to.equals(from))
					toMailAcc = fromMailAcc;
				else{
					
					toMailAcc = new MailAccount();
					toMailAcc.setMailAddress(to); 
					toMailAcc.setAccountName(to);
					toMailAcc.setFirstName(name);
					toMailAcc.setDescription("");
					
					// Both accounts can be created within the same millisecond. This loop spins
					// until the clock moves, so the ids differ: a sender id of "1700" makes the
					// recipient wait for "1701". The id "systemAddress" never equals a numeric
					// string, so it never causes a wait.
					String toAccId = String.valueOf(System.currentTimeMillis());
					while (toAccId.equals(fromMailAcc.getId()))
						toAccId = String.valueOf(System.currentTimeMillis());
					toMailAcc.setId(toAccId);
					adrBook.addAccount(toMailAcc, userContext);	
				}			
			}
			
		}
		
		if (subject == null || subject.equals(""))
			errModel.addError("Subject was not supplied");

		String taskId = request.getParameter("taskId" + suffix);
		
		// Returning here ensures that both fromMailAcc and toMailAcc are non-null when their ids
		// are read at the end of the method.
		if (errModel.getErrorCount() > 0)
			return null;
		
		String R0 = request.getParameter("R0");
		String R1 = request.getParameter("R1");
	
		String dataFormatExport = request.getParameter("DataType" + suffix);
		
		// Picks the attachment format. Radio R0 "on" gives NONE and R1 "on" gives PLAIN. Otherwise
		// "DataType" is used, unless useAttachResultPar is set and attachResult is false. Example:
		// useAttachResultPar true, attachResult false and neither radio on leave dataFormat as "",
		// and the check below turns that into NONE.
		if (R0 != null && R0.equals("on"))
        	dataFormat = "NONE";
        else if (R1 != null && R1.equals("on"))
        	dataFormat = "PLAIN";
        else if (!useAttachResultPar || attachResult)
        	dataFormat = dataFormatExport;
        
        if (dataFormat == null || dataFormat.length() == 0)
        	dataFormat = "NONE";
		
		MailTask task = null;
		
		// For a global task with an id, the task object returned by XpoTaskManager is the one the
		// setters below change. The cast requires the stored task to be a MailTask, or a
		// ClassCastException is thrown.
		if (globalTask && taskId != null && taskId.length() > 0){
			XpoTaskManager taskmgr = XpoTaskManager.getInstance();
			task = (MailTask)taskmgr.getXpoTaskById(taskId);
		}
		
		// A new task takes the request's taskId. It gets a millisecond timestamp only when no id
		// was sent and generateTaskId is true; with generateTaskId false and no id, the id stays
		// null or empty.
		if (task == null){
			
			task = new MailTask();
			
			if ((taskId == null || taskId.length() == 0) && generateTaskId)
				task.setId(String.valueOf(System.currentTimeMillis()));
			else
				task.setId(taskId);
		}
		
		task.setName(name);
		task.setDescription(description);
		task.setSubject(subject);
		task.setBody(body);
		task.setFromId(fromMailAcc.getId());
		task.setToId(toMailAcc.getId());
		task.setDataFormat(dataFormat);
		task.setSendEventSummary(sendEventSummary);
		
		return task;
		  		
	}
	
	
	/**
	 * Builds an SNMP task with an optional list of variables sent as numbered form rows. All rows
	 * are read first; then the name, account, OID and each variable are validated, and null is
	 * returned if anything was recorded in errModel.
	 */
	public static SNMPTask createSNMPTask(HttpServletRequest request, ErrorModel errModel, boolean generateTaskId){
	
		SNMPTask task;
		
		String suffix = request.getParameter("suffix");
		if (suffix == null)
			suffix = "";
	
		String prefix = request.getParameter("prefix");
		if (prefix == null)
			prefix = "";
	
		String globalTaskStr = request.getParameter("global");
		boolean globalTask = globalTaskStr == null || globalTaskStr.equals("true") ;
	
		String name = request.getParameter("name" + suffix);
		String description = request.getParameter("description" + suffix);
		
		request.getParameter("snmpMsg" + suffix);	
		String snmpOid = request.getParameter("snmpOid" + suffix);	

		String snmpCommunity = request.getParameter("snmpCommunity" + suffix);	
		String accId = request.getParameter("snmpAccountId" + suffix );

		String taskId = request.getParameter("taskId" + suffix);
		
		String numOfVariablesStr = request.getParameter("numOfVariables" + suffix);
		// Both counters must be present and numeric: Integer.parseInt throws NumberFormatException
		// otherwise, before any error is recorded.
		int numOfVariables = Integer.parseInt(numOfVariablesStr);
		
		String maxVariableIndexStr = request.getParameter("maxVariableIndex" + suffix);
		int maxVariableIndex = Integer.parseInt(maxVariableIndexStr);

		SNMPTaskVariable[] snmpTaskVariables = (SNMPTaskVariable[])null;
		SNMPTaskVariable snmpTaskVariable = null;

		// Rows are numbered 1..maxVariableIndex and may have gaps. Only rows whose visible flag is
		// "true" (case ignored, null counts as false) are packed in order into an array of size
		// numOfVariables. Example: maxVariableIndex 4, rows 2 and 4 visible and numOfVariables 2
		// give [row 2, row 4], later reported as variables #1 and #2. Slots left unfilled stay
		// null and are skipped by the validation loop.
		if (numOfVariables > 0){

			snmpTaskVariables = new SNMPTaskVariable[numOfVariables];
			int index = 0;
			for (int i = 1; i <= maxVariableIndex;  i++) {
			
				String variableVisibleStr = request.getParameter("variable" + i + "Visible" + suffix);
				boolean variableVisible = new Boolean(variableVisibleStr);
				
				if (variableVisible){
					
					String oid = request.getParameter("variableOid" + i + suffix);
					String varName = request.getParameter("variableName" + i + suffix);	
					String varDescription = request.getParameter("variableDescription" + i + suffix);
					
					String type = request.getParameter("variableType" + i + suffix);
					
					String message = request.getParameter("variableMessage" + i + suffix);	
					if (message == null)
						message = "";
									
					snmpTaskVariable = new SNMPTaskVariable();
				
					snmpTaskVariable.setOid(oid);
					snmpTaskVariable.setName(varName);
					snmpTaskVariable.setDescription(varDescription);
					snmpTaskVariable.setType(type);
					snmpTaskVariable.setMessage(message);
				
					snmpTaskVariables[index++] = snmpTaskVariable;
				}
			}
	
		}

		if (name == null || name.equals(""))
			errModel.addError("Name was not supplied");
		
		SNMPAccount account = null;
		
		if (accId == null || accId.equals("") || accId.equals("none"))
			errModel.addError("SNMP account was not supplied");
		else{
			
			AddressBook adrBook = AddressBook.getInstance();
			// The account id must resolve in the address book, and the cast requires the stored
			// account to be an SNMPAccount.
			account = (SNMPAccount)adrBook.getAccountById(accId);
			
			// The OID rules depend on the account version: every version other than 1 needs a
			// non-empty OID, while version 1 checks only a plain-number OID.
			if (account == null)
				errModel.addError("SNMP account does not exist");	
			else if (account.getVersion() != 1 && (snmpOid == null || snmpOid.length() == 0))
				errModel.addError("SNMP OID must be specified if the selected account is of version 2");
			else if (account.getVersion() ==  1 && snmpOid != null && snmpOid.length() != 0){
		
				//an SNMP version 1 oid without ',' or '.' is taken as a generic trap id
				int index = snmpOid.indexOf(",");
				
				if (index == -1){
		
					index = snmpOid.indexOf(".");			
					
					if (index == -1){
						
						//check that the parameter for the generic trap id is an integer between 0 and 5
						try{
							
							int genericTrapId = Integer.parseInt(snmpOid);
							
							if (genericTrapId < 0 || genericTrapId > 5)
								errModel.addError("generic trap id must be between 0 and 5, value is " + genericTrapId);
						
						}catch(Exception e){
							// A non-numeric value such as "abc" reaches this catch through
							// NumberFormatException and gets the same message as an out-of-range
							// value such as 7.
							errModel.addError("generic trap id must be between 0 and 5, value is " + snmpOid);	
						}
						
					}
				}
			}
		}

	
		// Each variable gets one combined message for a missing OID, name or type, where "-1"
		// means no type chosen. The type-specific checks below then run for every variable that
		// has a type.
		if (snmpTaskVariables != null && snmpTaskVariables.length > 0){
			
			String error = "";
			
			for (int i = 0; i < snmpTaskVariables.length; i++){
	
				error = "";
				
				snmpTaskVariable = snmpTaskVariables[i];
				
				if (snmpTaskVariable != null){
	
					if (snmpTaskVariable.getOid() == null || snmpTaskVariable.getOid().length() == 0)
						error += "OID was not specified, ";
	
					if (snmpTaskVariable.getName() == null || snmpTaskVariable.getName().length() == 0)
						error += "Name was not specified, ";
					
					if (snmpTaskVariable.getType() == null || snmpTaskVariable.getType().equals("-1"))
						error += "Type was not specified, ";
					
					if (error.length() > 0){
						
						// Drops the trailing ", ", so "OID was not specified, Name was not
						// specified, " becomes "OID was not specified, Name was not specified".
						error = error.substring(0, error.length() - 2);	
					
						// The number is the position in the packed array, not the form row number.
						errModel.addError("Variable #" + (i + 1) + " is missing the following details: " + error);
					}
					
					//validate the message of each typed variable
					if (snmpTaskVariable.getType() != null && !snmpTaskVariable.getType().equals("-1")){
											
						// For TRAP_TIME and LOG_TIME the message is an optional SimpleDateFormat
						// pattern. Building a formatter is the check itself, because the
						// constructor throws on an illegal pattern; an empty message means the
						// default format.
						if (snmpTaskVariable.getType().equals("TRAP_TIME")){
							
							//check that the message is a valid date format
							String dateFormat = snmpTaskVariable.getMessage();
								
							if (dateFormat != null && dateFormat.length() != 0){

								 try{							
								 	new SimpleDateFormat(dateFormat);
								 }
								 catch (Exception e){
									 
									 errModel.addError("Invalid date format in variable #" + (i + 1) + ", specify the date format in the Message column, or leave empty for default date format (MM/dd/yyyy HH:mm:ss)");
								 }						
							}	
						}
						else if (snmpTaskVariable.getType().equals("LOG_TIME")){
							
							//check that the message is a valid date format
							String dateFormat = snmpTaskVariable.getMessage();
								
							// Same pattern check as TRAP_TIME, with the same message text.
							if (dateFormat != null && dateFormat.length() != 0){

								 try{							
								 	new SimpleDateFormat(dateFormat);
								 }
								 catch (Exception e){
									 
									 errModel.addError("Invalid date format in variable #" + (i + 1) + ", specify the date format in the Message column, or leave empty for default date format (MM/dd/yyyy HH:mm:ss)");
								 }						
							}	
						}						
						else if (snmpTaskVariable.getType().equals("TIME")){
														
							//the message holds a column name, optionally followed by ;<date format> before the closing character
							String message = snmpTaskVariable.getMessage();
							
							int semicolonIndex = message.lastIndexOf(";"); 							
								
							if (message != null && message.length() != 0){
							
								// A date pattern is taken only when a ';' appears after the first
								// character, is not the last character and does not follow a
								// quote. The pattern runs from after the ';' up to, but not
								// including, the final character. Example: in "[Date;MM/dd/yyyy]"
								// the ';' is at 5, so substring(6, 16) gives "MM/dd/yyyy" without
								// the closing ']'.
								if (semicolonIndex > 0 && semicolonIndex < message.length() - 1 && message.charAt(semicolonIndex - 1) != '\''){

									String dateFormat = message.substring(semicolonIndex + 1, message.length() - 1);
																		
									 if (dateFormat != null && dateFormat.length() != 0){
										 
										 try{							
										 	new SimpleDateFormat(dateFormat);
										 }
										 catch (Exception e){
											 
											 errModel.addError("Invalid date format in variable #" + (i + 1) + ", add the date format after the column name (i.e: [Date;MM/dd/yyyy]) or leave empty for default date format (as configured in the log)");
										 }
									
									 }
								}
							}
							else{
								
								// An empty TIME message is an error, because it must name a log
								// column.
								errModel.addError("Variable #" + (i + 1) + " must specify the column name from the log in square brackets in the Message column");
							}							
						}
						else if (!snmpTaskVariable.getType().equals("STATUS") && (snmpTaskVariable.getMessage() == null || snmpTaskVariable.getMessage().length() == 0)){
							
							// Every other typed variable except STATUS also needs a non-empty
							// message.
							errModel.addError("Variable #" + (i + 1) + " must specify the column name from the log in square brackets in the Message column");
						}
					}					
				}
			}			
		}
			
		if (errModel.getErrorCount() != 0){
			return null;
		}
	
		task = null;
		
		// Same lookup-or-create rule as the mail task; the cast requires the stored task to be an
		// SNMPTask.
		if (globalTask && taskId != null && taskId.length() > 0){
			XpoTaskManager taskmgr = XpoTaskManager.getInstance();
			task = (SNMPTask)taskmgr.getXpoTaskById(taskId);
		}
		
		if (task == null){
			
			task = new SNMPTask();

			if ((taskId == null || taskId.length() == 0) && generateTaskId)
				task.setId(String.valueOf(System.currentTimeMillis()));
			else
				task.setId(taskId);
		}

		task.setName(name);
		task.setDescription(description);
		task.setSnmpOid(snmpOid);
		task.setSnmpCommunity(snmpCommunity);

		// Only the account id is stored; the account object served just for validation.
		task.setSnmpAccountId(accId);
	
		// The array is null when numOfVariables is 0 or less.
		task.setSnmpTaskVariables(snmpTaskVariables);
	
		return task;
		
	}

	
	/**
	 * Builds a JMS task. It needs a name, an account id other than "" or "none", a message, and at
	 * least one of a topic or a queue.
	 */
	public static JMSTask createJMSTask(HttpServletRequest request, ErrorModel errModel, boolean generateTaskId){
	
		String suffix = request.getParameter("suffix");
		if (suffix == null)
			suffix = "";
	
		String prefix = request.getParameter("prefix");
		if (prefix == null)
			prefix = "";
	
		String globalTaskStr = request.getParameter("global");
		boolean globalTask = globalTaskStr == null || globalTaskStr.equals("true");
	
		String name = request.getParameter("name" + suffix );
		String taskId = request.getParameter("taskId" + suffix );
		String description = request.getParameter("description" + suffix);
		String jmsMsg = request.getParameter("jmsMsg" + suffix);
		String accId = request.getParameter("jmsAccountId" + suffix );
		
		String topicName = request.getParameter("topicName" + suffix);
		String queueName = request.getParameter("queueName" + suffix);
		
		if (name == null || name.equals(""))
			errModel.addError("Name was not supplied");
		
		if (accId == null || accId.equals("") || accId.equals("none"))
			errModel.addError("JMS account was not supplied");
		
		if (jmsMsg == null || jmsMsg.equals(""))
			errModel.addError("JMS message was not supplied");
		
		if (topicName == null || topicName.equals("")){
			
			if (queueName == null || queueName.equals(""))
				errModel.addError("JMS task must get either a Topic or a Queue as message target");	
		}
		
		// Builds a name from the topic, or else the queue, plus up to the first 20 characters of
		// the message. Example: topic "orders" with message "shipment created for order 42" gives
		// "orders - shipment created for".
		if (name == null || name.length() == 0){
		
			if (topicName != null && topicName.length() > 0)
				name = topicName;
			else
				name = queueName;

			if (jmsMsg != null && jmsMsg.length() > 0){
				
				name += " - " + (jmsMsg.length() > 20 ? jmsMsg.substring(0, 20) : jmsMsg);
			}
		}
		
		if (errModel.getErrorCount() != 0){
			return null;
		}
	
		JMSTask task = null;
		
		if (globalTask && taskId != null && taskId.length() > 0){
			XpoTaskManager taskmgr = XpoTaskManager.getInstance();
			task = (JMSTask)taskmgr.getXpoTaskById(taskId);
		}
		
		if (task == null){
			
			task = new JMSTask();
			
			if ((taskId == null || taskId.length() == 0) && generateTaskId)
				task.setId(String.valueOf(System.currentTimeMillis()));
			else
				task.setId(taskId);
		}
	
		task.setName(name);
		task.setDescription(description);
		task.setJmsMsgStr(jmsMsg);
		task.setJmsAccountId(accId);
		// Topic and queue are both stored as sent, so either may be null.
		task.setTopicName(topicName);
		task.setQueueName(queueName);
		
		return task;
	
	}
	
	/**
	 * Builds a program or script task that runs either locally or through an SSH account, chosen
	 * by the "IsSsh" parameter.
	 */
	public static ExeTask createExeTask(HttpServletRequest request, ErrorModel errModel, boolean generateTaskId){
	
		String suffix = request.getParameter("suffix");
		if (suffix == null)
			suffix = "";
	
		String prefix = request.getParameter("prefix");
		if (prefix == null)
			prefix = "";
	
		String globalTaskStr = request.getParameter("global");
		boolean globalTask = globalTaskStr == null || globalTaskStr.equals("true") ;
	
		String name = request.getParameter("name" + suffix );
		String description = request.getParameter("description" + suffix);
		
		String exeArgs = request.getParameter("exeArgs" + suffix);	
		String exePath = request.getParameter("exePath" + suffix);	
		String taskId = request.getParameter("taskId" + suffix);
		String exeEnvVar = request.getParameter("exeEnvVar" + suffix);
		String exeWorkDir = request.getParameter("exeWorkDir" + suffix);
		
		String isSshStr = request.getParameter("IsSsh" + suffix);
		boolean isSsh = isSshStr != null && isSshStr.equals("true");

		String accountId = request.getParameter("sshAccountId" + suffix);
		String exeOutputTargetFile = request.getParameter("exeOutputTargetFile" + suffix);
		
		String addOptionalParamsStr = request.getParameter("addOptionalParams" + suffix);
		// This checkbox counts as set only when its value is "on", unlike the "true" flags read
		// elsewhere.
		boolean addOptionalParams = addOptionalParamsStr != null && addOptionalParamsStr.equals("on");
		
		if (name == null || name.equals(""))
			errModel.addError("Name was not supplied");

		// An SSH account is required only when IsSsh is "true"; "none" counts as not chosen.
		if (isSsh && (accountId == null || accountId.length() == 0 || accountId.equals("none")))
			errModel.addError("SSH account was not supplied");

		if (exePath == null || exePath.equals(""))
			errModel.addError("Program/Script path was not supplied");
		
		if (errModel.getErrorCount() != 0){
			return null;
		}
		
		ExeTask task = null;
		
		if (globalTask && taskId != null && taskId.length() > 0){
			XpoTaskManager taskmgr = XpoTaskManager.getInstance();
			task = (ExeTask)taskmgr.getXpoTaskById(taskId);
		}
		
		if (task == null){
			
			task = new ExeTask();
			
			if ((taskId == null || taskId.length() == 0) && generateTaskId)
				task.setId(String.valueOf(System.currentTimeMillis()));
			else
				task.setId(taskId);
		}

		task.setName(name);
		task.setDescription(description);
		task.setExePath(exePath);
		task.setExeArgs(exeArgs);
		task.setExeEnvp(exeEnvVar);
		task.setExeOutputTargetFile(exeOutputTargetFile);
		task.setAddOptionalParams(addOptionalParams);
		
		// SSH tasks store the account id and ignore the working directory. Local tasks store the
		// working directory and leave the account id as it was, which matters when a task was
		// fetched from the manager.
		if (isSsh){
			
			task.setAccountId(accountId);
		}
		else{
			
			task.setExeDir(exeWorkDir);
		}
	
		return task;
	
	}

	
	/**
	 * Builds an HTTP task that needs only a name and an HTTP account id; "" and "none" count as
	 * missing.
	 */
	public static URLTask createURLTask(HttpServletRequest request, ErrorModel errModel, boolean generateTaskId){
	
		String suffix = request.getParameter("suffix");
		if (suffix == null)
			suffix = "";
	
		String prefix = request.getParameter("prefix");
		if (prefix == null)
			prefix = "";
	
		String globalTaskStr = request.getParameter("global");
		boolean globalTask = globalTaskStr == null || globalTaskStr.equals("true");
		
		String taskId = request.getParameter("taskId" + suffix);
		String name = request.getParameter("name" + suffix);
		String description = request.getParameter("description" + suffix);
		String accountId = request.getParameter("HttpAccountId" + suffix);
	
		if (name == null || name.equals(""))
			errModel.addError("Name was not supplied");
		
		if (accountId == null || accountId.equals("") || accountId.equals("none"))
			errModel.addError("HTTP account was not supplied");
		
		if (errModel.getErrorCount() != 0){
			return null;
		}
	
		URLTask task = null;
		
		if (globalTask && taskId != null && taskId.length() > 0){
			XpoTaskManager taskmgr = XpoTaskManager.getInstance();
			task = (URLTask)taskmgr.getXpoTaskById(taskId);
		}
		
		if (task == null){
			
			task = new URLTask();
			
			if ((taskId == null || taskId.length() == 0) && generateTaskId)
				task.setId(String.valueOf(System.currentTimeMillis()));
			else
				task.setId(taskId);
		}
	
		task.setName(name);
		task.setDescription(description);
		task.setHttpAccountId(accountId);
	
		return task;
	
	}
	
	/**
	 * Builds a task tied to one data session, whose id comes from the "projects" parameter.
	 */
	public static SessionResultTask createSessionTask(HttpServletRequest request, ErrorModel errModel, boolean generateTaskId){
	
		String suffix = request.getParameter("suffix");
		if (suffix == null)
			suffix = "";
	
		String prefix = request.getParameter("prefix");
		if (prefix == null)
			prefix = "";
	
		String globalTaskStr = request.getParameter("global");
		boolean globalTask = globalTaskStr == null || globalTaskStr.equals("true");

		String taskId = request.getParameter("taskId" + suffix);
		String name = request.getParameter("name" + suffix );
		String description = request.getParameter("description" + suffix);
		request.getParameter("workspaces" + suffix);
		String projects = request.getParameter("projects" + suffix);

		if (name == null || name.equals(""))
			errModel.addError("Name was not supplied");
		
		if (projects == null || projects.equals(""))
			errModel.addError("Project was not supplied");
		
		if (errModel.getErrorCount() != 0)
			return null;

		SessionResultTask task = null;
		
		if (globalTask && taskId != null && taskId.length() > 0){
			XpoTaskManager taskmgr = XpoTaskManager.getInstance();
			task = (SessionResultTask)taskmgr.getXpoTaskById(taskId);
		}
		
		if (task == null){

			task = new SessionResultTask();

			if ((taskId == null || taskId.length() == 0) && generateTaskId)
				task.setId(String.valueOf(System.currentTimeMillis()));
			else
				task.setId(taskId);
		}
	
		task.setName(name);
		task.setDescription(description);
		
		CtrlMgr ctrlMgr = CtrlMgr.getInstance();
		
		// The workspace and the session list are set only when CtrlMgr knows the session id.
		// Otherwise the task is returned with just a name and description, and no error is
		// recorded.
		DataSession ds = ctrlMgr.getDataSessionById(projects);

		if (ds != null){
			
			task.setWorkspaceId(ds.getParentWorkspaceId());
			
			ArrayList projectsList = new ArrayList();
			
			// The list always holds exactly the one submitted session id.
			projectsList.add(projects);
			
			task.setSessionsIds(projectsList);
		}
	
		return task;
	
	}
	
	/**
	 * Builds a file scan task from either a scanner configuration file or a directory path with an
	 * optional account. Several parameters here are read by plain name or with the "prefix"
	 * parameter instead of the suffix.
	 */
	public static ScanTask createScanTask(HttpServletRequest request, ErrorModel errModel, boolean generateTaskId){

		String suffix = request.getParameter("suffix");
		if (suffix == null)
			suffix = "";
	
		String prefix = request.getParameter("prefix");
		if (prefix == null)
			prefix = "";
	
		String globalTaskStr = request.getParameter("global");
		boolean globalTask = globalTaskStr == null || globalTaskStr.equals("true");
		
		String name = request.getParameter("name" + suffix);
		String description = request.getParameter("description" + suffix);
		String scanConfType = request.getParameter("scanConfType");	
		String confFilePath = request.getParameter(prefix + "fullPath_1");	
		String scanPath = request.getParameter(prefix + "fullPath_0");
		String taskId = request.getParameter("taskId" + suffix);
		String accountId = request.getParameter(prefix + "AccountsList");	
	
		// The "none" entry of the account list means no account, and is stored as null.
		if (accountId != null && accountId.equals("none"))
			accountId = null;
		
		String parentModuleId = request.getParameter("MODULE_ID");

		String includeFiles = request.getParameter("includeFiles");
		String excludeFiles = request.getParameter("excludeFiles");		
		
		String subdirScanLevelStr = request.getParameter("subDirLevel");		
		// The level is 1000 when the field is absent or empty; a non-numeric value makes parseInt
		// throw.
		int subdirScanLevel = 1000;//default
		
		if (subdirScanLevelStr != null && subdirScanLevelStr.length() > 0)
			subdirScanLevel = Integer.parseInt(subdirScanLevelStr);		
		
		String scanMethodStr = request.getParameter("scanMethod");		
		// scanMethod falls back to 0 only when absent, so an empty string throws. namePatternLogic
		// falls back to 1 when absent or empty.
		int scanMethod = scanMethodStr != null ? Integer.parseInt(scanMethodStr) : 0;
				
		String namePatternLogicStr = request.getParameter("namePatternLogic");
		
		int namePatternLogic = namePatternLogicStr != null && namePatternLogicStr.length() > 0 ? Integer.parseInt(namePatternLogicStr) : 1;
		
		if (name == null || name.equals(""))
			errModel.addError("Name was not supplied");
		
		// Each path is required only for the mode named by "scanConfType"; with any other value,
		// neither path is checked.
		if (scanConfType != null && scanConfType.equals("directoryPath") && (scanPath == null || scanPath.equals("")))
			errModel.addError("Directory path was not supplied");
		
		if (scanConfType != null && scanConfType.equals("configurationFile") && (confFilePath == null || confFilePath.equals("")))
			errModel.addError("Scanner configurtion file was not supplied");
		
		if (errModel.getErrorCount() != 0)
			return null;

		ScanTask task = null;
		
		if (globalTask && taskId != null && taskId.length() > 0){
			XpoTaskManager taskmgr = XpoTaskManager.getInstance();
			task = (ScanTask)taskmgr.getXpoTaskById(taskId);
		}
		
		if (task == null){
			
			task = new ScanTask();

			if ((taskId == null || taskId.length() == 0) && generateTaskId)
				task.setId(String.valueOf(System.currentTimeMillis()));
			else
				task.setId(taskId);
		}
	
		task.setName(name);
	
		task.setDescription(description);
		task.setParentModuleId(parentModuleId);
		
		// A non-empty configuration file path takes precedence: the account and scan path are then
		// not set on the task, even if they were sent.
		if (confFilePath != null && confFilePath.length() > 0)
			task.setScanConfigurationFilePath(confFilePath);
		else{
			task.setAccountId(accountId);
			task.setScanPath(scanPath);
		}

		// A new ScanConfiguration is built on every call, so the filters, depth, method and
		// pattern logic always come from this request, even for a fetched task.
		ScanConfiguration scanConf = new ScanConfiguration();

		scanConf.setFilesToInclude(includeFiles);
		scanConf.setFilesToExclude(excludeFiles);		
		scanConf.setSubdirsScanLevel(subdirScanLevel);
		scanConf.setScanMethod(scanMethod);
		scanConf.setNamePatternLogic(namePatternLogic);
		
		task.setScanConf(scanConf);

		return task;
	
	}
	
	/**
	 * Saves a task edited in the UI. Returns the id of the saved task on success, and otherwise
	 * the "taskId" request parameter unchanged, so callers check errModel to learn whether
	 * anything was saved.
	 */
	public static String saveTask(HttpServletRequest request, ErrorModel errModel){
		
		UserContext userContext = UserEnvironment.getUserContext(request);
		
		String taskId = request.getParameter("taskId");
		String taskType = request.getParameter("taskType");
		
		String suffix = request.getParameter("suffix");
		if (suffix == null)
			suffix = "";

		String schedulerSuffix = request.getParameter("schedulerSuffix");
		if (schedulerSuffix == null)
			schedulerSuffix = "";

		XpoTask task = null;
		
		// Both "exe" and "sshExe" go to createExeTask, where the "IsSsh" parameter picks local or
		// SSH. An unknown type leaves task null, so nothing is saved and no error is recorded.
		// Every call passes generateTaskId false, so a new task's id comes from the form's taskId
		// parameter.
		if (taskType.equals("exe"))
			task = createExeTask(request, errModel, false);
		else if (taskType.equals("sshExe"))
			task = createExeTask(request, errModel, false);
		else if (taskType.equals("url"))
			task = createURLTask(request, errModel, false);
		else if (taskType.equals("email"))
			task = createMailTask(request, errModel, false);
		else if (taskType.equals("JmsTask"))
			task = createJMSTask(request, errModel, false);
		else if (taskType.equals("SnmpTask"))
			task = createSNMPTask(request, errModel, false);
		else if (taskType.equals("sessionResult"))
			task = createSessionTask(request, errModel, false);
		else if (taskType.equals("scan"))
			task = createScanTask(request, errModel, false);
		
		if (task != null && (errModel == null || errModel.getErrorCount() <= 0)){

			// Schedule fields are read with their own "schedulerSuffix". If they add errors, the
			// task is neither scheduled nor registered, and the request's taskId is returned.
			XpoScheduledOperation schedOp = SchedulerHelper.createScheduledOperation(request, schedulerSuffix, errModel, true);
				
			if (errModel.getErrorCount() > 0)
				return taskId;

			task.setSchedOp(schedOp);
			// Every task saved through this method is marked master-only.
			task.setMasterOnly(true);			
			
			XpoTaskManager taskmgr = XpoTaskManager.getInstance();
			// The same registration call handles both new and edited tasks, and the audit entry
			// written after it records the task type and name.
			taskmgr.addXpoTask(task, userContext);
			
			AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, userContext, "CHANGE", "task added/edited", "TASKS", taskType + " task added/edited " + task.getName());

			return task.getId();
		}
		else	
			return taskId;
		
	}
}
