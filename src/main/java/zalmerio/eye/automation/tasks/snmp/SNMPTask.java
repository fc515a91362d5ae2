/*
 * Turns a stored XML description into an SNMP trap and sends it. setConfiguration reads the
 * account id, the trap OID string, the community and a list of SNMPTaskVariable entries, and
 * getConfiguration writes them back. execute looks up the SNMP account, connects an SNMPMedia to
 * it, and turns every variable into a VariableBinding by resolving its message against task data.
 * It then parses the trap OID string into an OID and generic and specific trap ids, writes an
 * audit record and sends the trap. setConfiguration must run before execute, and
 * createVariableBindings reads the account field that execute loads.
 */
package zalmerio.eye.automation.tasks.snmp;

import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;
import org.snmp4j.smi.Counter32;
import org.snmp4j.smi.Counter64;
import org.snmp4j.smi.Gauge32;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TcpAddress;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.UnsignedInteger32;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.Configuration;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.snmp.SNMPAccount;
import zalmerio.eye.media.snmp.SNMPMedia;
import zalmerio.eye.pack.PackingUnitIdsMaps;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.util.Configurator;

public class SNMPTask extends XpoTask {

	
	/**
	 * Set as the task type by the constructor; SNMPTaskFilter matches tasks against this value.
	 */
	public static final String SNMP_TASK_TYPE = "SnmpTask";
	protected final String SNMP_TASK_VARIABLES_TAG = "SNMPTaskVariables";
	

	/**
	 * Read once, when the class loads, from the property snmp.defaultV1SpecificTrapId, with a
	 * fallback of 1. It is used as the specific trap id when snmpOid holds a dotted OID but no
	 * comma.
	 */
	public static final int DEFAULT_V1_SPECIFIC_TRAP_ID = 
		Configuration.getInstance().getPropertiesManager().
			getPropertyAsInt("snmp.defaultV1SpecificTrapId", 1);
	
	static Logger log=Logger.getLogger(SNMPTask.class);
	static Logger evtlog=Logger.getLogger("events");

	public static final String ATT_SNMP_ACC_ID = "snmpAccountId";
	public static final String ATT_SNMP_MSG = "snmpMsg";
	public static final String ATT_SNMP_OID = "snmpOid";
	public static final String ATT_SNMP_COMMUNITY = "snmpCommunity";
	


	//types of an SNMPTaskVariable
	public static final String VARIABLE_TRAP_TIME_TYPE = "TRAP_TIME";
	public static final String VARIABLE_LOG_TIME_TYPE = "LOG_TIME";
	public static final String VARIABLE_TIME_TYPE = "TIME";
	public static final String VARIABLE_TEXT_TYPE = "TEXT";
	public static final String VARIABLE_INTEGER_TYPE = "INTEGER";
	public static final String VARIABLE_UNSIGNED_INTEGER_TYPE = "UNSIGNED_INTEGER";
	public static final String VARIABLE_IP_ADDRESS_TYPE = "IP_ADDRESS";
	public static final String VARIABLE_STATUS_TYPE = "STATUS";
	public static final String VARIABLE_COUNTER_32_TYPE = "COUNTER_32";
	public static final String VARIABLE_COUNTER_64_TYPE = "COUNTER_64";
	public static final String VARIABLE_GAUGE_32_TYPE = "GAUGE_32";
	public static final String VARIABLE_SMI_ADDRESS_TYPE = "SMI_ADDRESS";
	public static final String VARIABLE_TCP_ADDRESS_TYPE = "TCP_ADDRESS";
	public static final String VARIABLE_TIME_TICKS_TYPE = "TIME_TICKS";
	public static final String VARIABLE_UDP_ADDRESS_TYPE = "UDP_ADDRESS";

	
	protected String snmpAccountId=null;
	protected String snmpMsgStr="";
	protected String snmpOid=null;
	protected String snmpCommunity=null;

	/**
	 * Built by setConfiguration. Slot 0 holds the variable made from the snmpMsg attribute when
	 * that attribute is non-empty. Slots stay null for elements that Configurator.createInstance
	 * could not instantiate.
	 */
	protected SNMPTaskVariable[] snmpTaskVariables = null;

	/**
	 * Loaded by execute and read by createVariableBindings to check the SNMP version for
	 * COUNTER_64 variables.
	 */
	protected SNMPAccount account=null;
	
	public SNMPTask() {
		super();
		setType(SNMP_TASK_TYPE);
	}
	

	/**
	 * @return Returns the snmpAccountId.
	 */
	public String getSnmpAccountId() {
		return snmpAccountId;
	}
	/**
	 * @param snmpAccountId The snmpAccountId to set.
	 */
	public void setSnmpAccountId(String snmpAccountId) {
		this.snmpAccountId = snmpAccountId;
	}
	
	@Override
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		
		// DOM getAttribute returns an empty string for a missing attribute, so these setters
		// receive "" rather than null.
		setSnmpAccountId(elem.getAttribute(ATT_SNMP_ACC_ID));
		setSnmpOid(elem.getAttribute(ATT_SNMP_OID));
		setSnmpCommunity(elem.getAttribute(ATT_SNMP_COMMUNITY));
		// An empty community falls back to "public", so after configuration the community is never
		// null or empty.
		if (getSnmpCommunity() == null || getSnmpCommunity().length() == 0) {
			setSnmpCommunity("public");
		}
		
		NodeList list = elem.getElementsByTagName(SNMP_TASK_VARIABLES_TAG);
		NodeList variablesList = null;
		Element element = null;
		Object obj = null;
		SNMPTaskVariable snmpTaskVariable = null;
		int count = list.getLength();

		// The array is sized to the child variables plus one slot for the message variable. For
		// example, 2 SNMPTaskVariable children and a non-empty snmpMsg give count 3, with the
		// message variable in slot 0.
		if (count > 0) {
			// Only the first SNMPTaskVariables element is read, and getElementsByTagName matches
			// at any depth beneath it.
			variablesList = ((Element)list.item(0)).getElementsByTagName(SNMPTaskVariable.SNMP_TASK_VARIABLE_TAG);
			count = variablesList.getLength();
			String originalSnmpMsgStr = elem.getAttribute(ATT_SNMP_MSG);
			if (originalSnmpMsgStr != null && originalSnmpMsgStr.length() > 0) {
				count++;
			}
			if (count > 0) {
				snmpTaskVariables = new SNMPTaskVariable[count];
				int index = 0;
				if (originalSnmpMsgStr != null && originalSnmpMsgStr.length() > 0) { // create dummy task variable for original message
					snmpTaskVariable = new SNMPTaskVariable();
					// The message variable gets a fixed OID and TEXT type, so its text is resolved
					// through replaceStringfromTaskData like any other TEXT variable.
					snmpTaskVariable.setOid("1.3.6.0");
					snmpTaskVariable.setName("SNMP Trap message");
					snmpTaskVariable.setDescription("Original message");
					snmpTaskVariable.setType(VARIABLE_TEXT_TYPE);
					snmpTaskVariable.setMessage(originalSnmpMsgStr);
					snmpTaskVariables[index++] = snmpTaskVariable;
					// Brings count back to the number of child elements, so the loop below stays
					// within variablesList.
					count--;
				}
				for (int i=0; i<count; i++) {
					element = (Element)variablesList.item(i);
					obj = Configurator.createInstance(element);
					// When no instance is created, index is not advanced, so the unfilled slots
					// end up null at the end of the array.
					if (obj != null) {
						snmpTaskVariable = (SNMPTaskVariable)obj;
						snmpTaskVariable.setConfiguration(element);
						snmpTaskVariables[index++] = snmpTaskVariable;
					}
				}
			}
		} else { // no task variables element, create the task variable from the SNMP message attribute
			// Without a wrapper element, a non-empty snmpMsg becomes the only variable; otherwise
			// snmpTaskVariables keeps its current value.
			String originalSnmpMsgStr = elem.getAttribute(ATT_SNMP_MSG);
			if (originalSnmpMsgStr != null && originalSnmpMsgStr.length() > 0) { // create dummy task variable for original message
				snmpTaskVariables = new SNMPTaskVariable[1];
				snmpTaskVariable = new SNMPTaskVariable();
				snmpTaskVariable.setOid("1.3.6.0");
				snmpTaskVariable.setName("SNMP Trap message");
				snmpTaskVariable.setDescription("Original message");
				snmpTaskVariable.setType(VARIABLE_TEXT_TYPE);
				snmpTaskVariable.setMessage(originalSnmpMsgStr);
				snmpTaskVariables[0] = snmpTaskVariable;
			}
		}
	}

	@Override
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		elem.setAttribute("classKey", "zalmerio.eye.automation.tasks.snmp.SNMPTask");
		elem.setAttribute(ATT_SNMP_ACC_ID, getSnmpAccountId());
		// the message is saved within the task variables, not as an attribute
		elem.setAttribute(ATT_SNMP_MSG, "");
		elem.setAttribute(ATT_SNMP_OID, getSnmpOid());
		if (getSnmpCommunity() != null)
			elem.setAttribute(ATT_SNMP_COMMUNITY, getSnmpCommunity());

		// Each non-null variable, including the one built from snmpMsg, is written under a single
		// SNMPTaskVariables element. Because snmpMsg is saved empty, a reload recreates that
		// message variable once from this list, not a second time from the attribute.
		if (snmpTaskVariables != null && snmpTaskVariables.length > 0) {
			Element snmpTaskVariableElementTag = doc.createElement(SNMP_TASK_VARIABLES_TAG);
			Element snmpTaskVariableElement = null;
			for (int i=0; i<snmpTaskVariables.length; i++) {
				if (snmpTaskVariables[i] != null) {
					snmpTaskVariableElement = snmpTaskVariables[i].getConfiguration(doc);
					if (snmpTaskVariableElement != null) {
						snmpTaskVariableElementTag.appendChild(snmpTaskVariableElement);
					}
				}
			}
			elem.appendChild(snmpTaskVariableElementTag);
			return elem;
		} else {
			return elem;
		}
	}

	@Override
	public void execute() {

		// A disabled task returns before the account lookup and before register, so there is
		// nothing to unregister.
		if (isDisabled())
			return;
		
		try {
			
			// Any RuntimeException here, including a failed cast to SNMPAccount, ends execution
			// before register is called.
			account=(SNMPAccount)AddressBook.getInstance().getAccountById(getSnmpAccountId());		
		}catch (RuntimeException e) {
			log.error("Failes to load snmp account with id : "+getSnmpAccountId(),e);
			return;
		}

		// When register returns false, execution stops before the try block, so the finally block
		// and unRegister never run for a run that was not registered.
		boolean canRun = register();
		
		if(!canRun) {
			log.error("Cannot execute task " + getName());
			return;
		}
		
		SNMPMedia med=null;;

		// The steps run in this order: connect, build the bindings, parse the trap ids, audit,
		// send. Any exception marks the task failed and is not rethrown, and the finally block
		// closes the media and unregisters.
		try {
			
			med=new SNMPMedia();
			
			status.addStatus("Connecting...");
			
			med.connect(account);		
			
			status.addStatus("Processing Data...");

			// The bindings are built while the account field still holds the account loaded above,
			// which the COUNTER_64 branch needs.
			VariableBinding[] variableBindings = createVariableBindings(snmpTaskVariables);

			SNMPTrapQuery snmpTrapQuery = new SNMPTrapQuery();
			// snmpOid accepts three forms. "1.3.6.1.4.1.9,7" gives that OID with generic id 6 and
			// specific id 7. "3" gives no OID, generic id 3 and specific id 0. "1.3.6.1.4.1.9"
			// gives that OID, generic id 6 and the configured default specific id. An empty or
			// null snmpOid sets no OID or trap ids on the query.
			if (snmpOid != null && snmpOid.length() > 0) {
				OID oid = null;
				int genericTrapId = 6; //Enterprise Specific
				int specificTrapId = 0;
				String oidStr = null;
				String genericTrapIdStr = "";
				String specificTrapIdStr = "";
				int index = snmpOid.indexOf(",");
				if (index > -1) { // Trap information is given in format: oid, specificTrapId (generic id is enterprise specific)
					oidStr = snmpOid.substring(0, index);
					specificTrapIdStr = snmpOid.substring(index+1);
					// When the specific id fails to parse, the error is logged and the specific id
					// stays 0.
					try {
						specificTrapId = Integer.parseInt(specificTrapIdStr);
					} catch (Exception e) {
						log.error("Failed to parse SNMP V1 trap id, " + ATT_SNMP_OID + " field value is " + snmpOid, e);
					}
				} else { // we don't have a comma, either only genericTrapId is given or only the oid is given
					index = snmpOid.indexOf(".");
					if (index == -1) { // only generic id is given
						genericTrapIdStr = snmpOid;
						try {
							genericTrapId = Integer.parseInt(genericTrapIdStr);
							// Generic trap ids 0 to 5 are kept. For example, "9" is replaced by 0
							// with an error logged, while an unparsable value such as "abc" keeps
							// the default of 6.
							if (genericTrapId < 0 || genericTrapId > 5) {
								genericTrapId = 0;
								log.error("generic trap id must be between 0 and 5, value is " + genericTrapIdStr);
							}
						} catch (Exception e) {
							log.error("Failed to parse SNMP V1 trap id, " + ATT_SNMP_OID + " field value is " + snmpOid, e);
						}
					} else { // trap oid is given without specific trap id
						oidStr = snmpOid;
						specificTrapId = DEFAULT_V1_SPECIFIC_TRAP_ID;
					}
				}
				// Only the comma form and the dotted form produce an OID; the bare generic-id form
				// leaves the query's OID unset.
				if (oidStr != null && oidStr.length() != 0) { 
					oid = new OID(oidStr);
					snmpTrapQuery.setOid(oid);
				}
				snmpTrapQuery.setGenericTrapId(genericTrapId);
				snmpTrapQuery.setSpecificTrapId(specificTrapId);
			}
			// The community and bindings are set even when snmpOid is empty.
			snmpTrapQuery.setCommunity(snmpCommunity);
			snmpTrapQuery.setVariableBindings(variableBindings);

			status.addStatus("Sending...");
			
			// The audit record is written before sending, so it exists even when
			// sendSNMPTrapToAccount throws.
			AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CHANGE", "execute SNMP task", "TASKS", "SNMP version is " + account.getVersion() + ", trap info is: " + snmpTrapQuery.toString());
			
			med.sendSNMPTrapToAccount(snmpTrapQuery);	
			
		}catch(Exception e) {			
			
			log.error("Unable to go to data ref ", e);
			
			setFailed(true);
		}finally{
			
			// med is null here only when the SNMPMedia constructor threw.
			if (med != null) {
				
				med.close();
				
				status.addStatus("Closing Connection.");
				
			}
			
			// Pairs with the successful register call above and runs whether or not the send
			// succeeded.
			unRegister();
		}
	}

	/**
	 * Builds the set of variables that will be sent to the SNMP manager
	 * @param snmpTaskVariables List of the variables marked by users to be forwarded to the manager
	 * @return Set of VariableBindings
	 */
	@SuppressWarnings("deprecation")
	protected VariableBinding[] createVariableBindings(SNMPTaskVariable[] snmpTaskVariables) {
		// A null or empty input yields a zero-length array, so the trap carries no bindings.
		if (snmpTaskVariables == null || snmpTaskVariables.length == 0) {
			return new VariableBinding[0];
		}
		int numOfVariables = snmpTaskVariables.length;
		int index = 0;

		// One binding per input variable, in the same order. A variable whose value cannot be
		// built is still sent, with a Null value, so the OIDs and their positions do not change.
		VariableBinding[] variableBindings = new VariableBinding[numOfVariables];
		SNMPTaskVariable snmpTaskVariable = null;
		Object o = null;
		String messageText = null;
		String variableType = null;
		boolean sendCurrentVariable = true;

		for (int i=0; i<snmpTaskVariables.length; i++) {
			// Reset on each iteration, so a failure in one variable does not carry over to the
			// next.
			sendCurrentVariable = true;
			snmpTaskVariable = snmpTaskVariables[i];
			variableType = snmpTaskVariable.getType();
			// TRAP_TIME formats the current time using the message as a SimpleDateFormat pattern,
			// or TASK_DEFAULT_DATE_FORMAT when the message is empty. An invalid pattern throws,
			// and the variable is sent as Null.
			if (variableType.equals(VARIABLE_TRAP_TIME_TYPE)) {
				try {
					String dateFormat = TASK_DEFAULT_DATE_FORMAT;
					if (snmpTaskVariable.getMessage() != null && snmpTaskVariable.getMessage().length() > 0) {
						dateFormat = snmpTaskVariable.getMessage();
					}
					SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
					String message = sdf.format(new Date(System.currentTimeMillis()));
					o = new OctetString(message);
				} catch (Exception e) {
					log.error("Invalid date format in SNMP bind variable, type = " + variableType + ", message = " + snmpTaskVariable.getMessage() + 
							", specify the date format in the Message column, or leave empty for default date format (MM/dd/yyyy HH:mm:ss)");
					sendCurrentVariable = false;
				}
			} else if (variableType.equals(VARIABLE_LOG_TIME_TYPE)) {
				try {
					String dateFormat = TASK_DEFAULT_DATE_FORMAT;
					if (snmpTaskVariable.getMessage() != null && snmpTaskVariable.getMessage().length() > 0) {
						dateFormat = snmpTaskVariable.getMessage();
					}
					SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
					// The value must resolve to epoch milliseconds; anything Long.parseLong
					// rejects sends the variable as Null.
					messageText = replaceStringfromTaskData("[" + VARIABLE_LOG_TIME_TYPE + "_timestamp]");
					String message = sdf.format(new Date(Long.parseLong(messageText)));
					o = new OctetString(message);
				} catch (Exception e) {
					log.error("Invalid date format in SNMP bind variable, type = " + variableType + ", message = " + snmpTaskVariable.getMessage() + 
							", specify the date format in the Message column, or leave empty for default date format (MM/dd/yyyy HH:mm:ss)");
					sendCurrentVariable = false;
				}
			} else if (variableType.equals(VARIABLE_TIME_TYPE)) {
				/* 
				 * The value is given in format "[<column>]" or "[<column>;<format>]".
				 * The "_timestamp" suffix is added to the column name to get the
				 * value in milliseconds of the time in this column, i.e: [LOG_TIME_timestamp]
				 */
				try {
					String dateFormat = TASK_DEFAULT_DATE_FORMAT;
					String message = snmpTaskVariable.getMessage();
					// Example: "[Date;MM/dd/yyyy]" has its last ';' at index 5, preceded by 'e'
					// rather than a quote. That gives the format "MM/dd/yyyy" (the trailing ']' is
					// dropped) and the message "[Date]". A ';' preceded by a quote is left inside
					// the message. A null message throws, and the variable is sent as Null.
					int semicolonIndex = message.lastIndexOf(";");
					if (semicolonIndex > 0 && message.charAt(semicolonIndex-1) != '\'') { // if there's a semicolon which is not within quotes
						dateFormat = message.substring(semicolonIndex+1, message.length()-1);
						message = message.substring(0, semicolonIndex) + "]";
					}
					// The greedy group spans from the first '[' to the last ']', so "[Date]"
					// becomes "[Date_timestamp]".
					message = message.replaceAll("\\[(.*)\\]", "\\[$1_timestamp\\]");
					messageText = replaceStringfromTaskData(message);
					SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
					message = sdf.format(new Date(Long.parseLong(messageText)));
					o = new OctetString(message);
				} catch (Exception e) {
					log.error("Invalid date format in SNMP bind variable, type = " + variableType + ", message = " + snmpTaskVariable.getMessage() + 
							", add the date format after the column name (i.e: [Date;MM/dd/yyyy]) or leave empty for default date format (as configured in the log)");
					sendCurrentVariable = false;
				}
			} else if (variableType.equals(VARIABLE_TEXT_TYPE)) {
				try {
					messageText = replaceStringfromTaskData(snmpTaskVariable.getMessage());
					o = new OctetString(messageText);
				} catch (Exception e) {
					/*
					 * The message could not be resolved, the variable is sent with a Null value.
					 */
					sendCurrentVariable = false;
				}
			} else if (variableType.equals(VARIABLE_INTEGER_TYPE)) {
				// Unlike the TEXT branch, this call sits outside the try. An exception from
				// replaceStringfromTaskData leaves createVariableBindings and reaches execute's
				// catch, which marks the task failed. The UNSIGNED_INTEGER, IP_ADDRESS and STATUS
				// branches behave the same way.
				messageText = replaceStringfromTaskData(snmpTaskVariable.getMessage());
				try {
					int value = Integer.parseInt(messageText);
					o = new Integer32(value);
				} catch (Exception e) {
					sendCurrentVariable = false;
				}
			} else if (variableType.equals(VARIABLE_UNSIGNED_INTEGER_TYPE)) {
				messageText = replaceStringfromTaskData(snmpTaskVariable.getMessage());
				try {
					long value = Long.parseLong(messageText);
					o = new UnsignedInteger32(value);
				} catch (Exception e) {
					sendCurrentVariable = false;
				}
			} else if (variableType.equals(VARIABLE_IP_ADDRESS_TYPE)) {
				messageText = replaceStringfromTaskData(snmpTaskVariable.getMessage());
				try {
				    // InetAddress.getByName takes either a literal address or a host name, and a
				    // host name may trigger a DNS lookup.
				    InetAddress address = InetAddress.getByName(messageText);
					o = new IpAddress(address);
				} catch (Exception e) {
					sendCurrentVariable = false;
				}
			} else if (variableType.equals(VARIABLE_STATUS_TYPE)) {
				// STATUS ignores the variable's message and always reads the VERIFIER_STATUS value
				// from task data.
				messageText = replaceStringfromTaskData("[VERIFIER_STATUS]");
				try {
					int value = Integer.parseInt(messageText);
					o = new Integer32(value);
				} catch (Exception e) {
					sendCurrentVariable = false;
				}
			} else if (variableType.equals(VARIABLE_COUNTER_32_TYPE)) {
				//counters do not involve strings i.e: log columns etc. in this case
				//the message should be a number
				try {
					messageText = replaceStringfromTaskData(snmpTaskVariable.getMessage());
					o = new Counter32(Long.parseLong(messageText));
				} catch (Exception e) {
					sendCurrentVariable = false;
				}
			} else if (variableType.equals(VARIABLE_COUNTER_64_TYPE)) {
				//counters do not involve strings i.e: log columns etc. in this case
				//the message should be a number
				if (account.getVersion() != 1) { 
					// The version comes from the account field loaded in execute. For a version 1
					// account, a Counter64 is never built; an error is logged and the variable is
					// sent as Null.
					try {
						messageText = replaceStringfromTaskData(snmpTaskVariable.getMessage());
						o = new Counter64(Long.parseLong(messageText));
					} catch (Exception e) {
						sendCurrentVariable = false;
					}
				} else { // version is 1, we can't send Counter 64 in version 1 trap
					log.error("Cannot send variable of type Counter 64 in version 1 trap, OID is " + snmpTaskVariable.getOid());
					sendCurrentVariable = false;
				}
			} else if (variableType.equals(VARIABLE_GAUGE_32_TYPE)) {
				//gauges do not involve strings i.e: log columns etc. in this case
				//the message should be a number
				try {
					messageText = replaceStringfromTaskData(snmpTaskVariable.getMessage());
					o = new Gauge32(Long.parseLong(messageText));
				} catch (Exception e) {
					sendCurrentVariable = false;
				}
			} else if (variableType.equals(VARIABLE_SMI_ADDRESS_TYPE)) {
				try {
					messageText = replaceStringfromTaskData(snmpTaskVariable.getMessage());
					// setValue parses the resolved text into an address, and getAddress returns
					// the concrete address object that becomes the bound value.
					GenericAddress address = new GenericAddress();
					address.setValue(messageText);
					o = address.getAddress();
				} catch (Exception e) {
					sendCurrentVariable = false;
				}
			} else if (variableType.equals(VARIABLE_TCP_ADDRESS_TYPE)) {
				try {
					messageText = replaceStringfromTaskData(snmpTaskVariable.getMessage());
					o = new TcpAddress(messageText);
				} catch (Exception e) {
					sendCurrentVariable = false;
				}
			} else if (variableType.equals(VARIABLE_TIME_TICKS_TYPE)) {
			 /*
			    * Timeticks are given in hundredths of a second.
			    */
				try {
					messageText = replaceStringfromTaskData(snmpTaskVariable.getMessage());
					o = new TimeTicks(Long.parseLong(messageText));
				} catch (Exception e) {
					sendCurrentVariable = false;
				}
			} else if (variableType.equals(VARIABLE_UDP_ADDRESS_TYPE)) {
				try {
					messageText = replaceStringfromTaskData(snmpTaskVariable.getMessage());
					o = new UdpAddress(messageText);
				} catch (Exception e) {
					sendCurrentVariable = false;
				}
			}

			// index advances exactly once per iteration, so it always equals i and every slot of
			// the result is filled.
			if (sendCurrentVariable) {
				variableBindings[index++] = new VariableBinding(new OID(snmpTaskVariable.getOid()), (Variable)o);
			} else {
				variableBindings[index++] = new VariableBinding(new OID(snmpTaskVariable.getOid()), new Null());
			}
		}
		return variableBindings;
	}


	/**
	 * @return Returns the snmpMsgStr.
	 */
	public String getSnmpMsgStr() {
		return snmpMsgStr;
	}
	/**
	 * @param snmpMsgStr The snmpMsgStr to set.
	 */
	public void setSnmpMsgStr(String snmpMsgStr) {
		this.snmpMsgStr = snmpMsgStr;
	}



	/**
	 * @return the snmpOid
	 */
	public String getSnmpOid() {
		return snmpOid;
	}

	/**
	 * @param snmpOid the snmpOid to set
	 */
	public void setSnmpOid(String snmpOid) {
		this.snmpOid = snmpOid;
	}
	
	/**
	 * @return Returns the snmpCommunity.
	 */
	public String getSnmpCommunity() {
		return snmpCommunity;
	}
	/**
	 * @param snmpCommunity The snmpCommunity to set.
	 */
	public void setSnmpCommunity(String snmpCommunity) {
		this.snmpCommunity = snmpCommunity;
	}


	/**
	 * @return the snmpTaskVariables
	 */
	public SNMPTaskVariable[] getSnmpTaskVariables() {
		return snmpTaskVariables;
	}

	/**
	 * @param snmpTaskVariables the snmpTaskVariables to set
	 */
	public void setSnmpTaskVariables(SNMPTaskVariable[] snmpTaskVariables) {
		this.snmpTaskVariables = snmpTaskVariables;
	}

	@Override
	public void updateTasks(PackingUnitIdsMaps idsMap) {
		// With a null map or a null account id the task is left unchanged. Otherwise an id found
		// in the map's account mapping is replaced by its mapped value.
		if(idsMap==null || snmpAccountId==null)
			return;
		
		if(idsMap.getAccountsIdsMapping().containsKey(snmpAccountId))
			snmpAccountId=(String)idsMap.getAccountsIdsMapping().get(snmpAccountId);
		
		
	}

	
	/**
	 * Returns a summary of the account name and the trap OID.
	 */
	@Override
	public String getLongSummary() {
		
		AddressBook adBook=AddressBook.getInstance();
		
		// The account is looked up on every call. When no account matches, "NA" is shown instead
		// of a name.
		SNMPAccount acc=(SNMPAccount)adBook.getAccountById(snmpAccountId);
		
		String sum="Account: "+((acc!=null)?acc.getAccountName():"NA");
		
		// After setConfiguration, snmpOid is "" rather than null when the attribute was missing,
		// so the Trap OID label is still appended, with an empty value.
		if ( getSnmpOid() != null) {
			sum += ", Trap OID: " + getSnmpOid();
		}
		
		return sum;
	}
	
	@Override
	public String getDisplayType() {
		return "SNMP Trap";
	}
}
