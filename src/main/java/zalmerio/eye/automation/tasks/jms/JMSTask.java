/*
 * Defines an automation task that sends one JMS message, built from a stored template, to a queue
 * or a topic through an account looked up in the AddressBook. Its settings are read from XML
 * attributes by setConfiguration and written back by getConfiguration, and updateTasks remaps the
 * stored account id. execute resolves the account, registers the task, connects a JMSMedia, fills
 * placeholders from the task data into the message, queue and topic, sends, closes and
 * unregisters. JMSTaskFilter recognises these tasks by the type string set in the constructor.
 */
package zalmerio.eye.automation.tasks.jms;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.automation.tasks.TaskData;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.jms.JMSAccount;
import zalmerio.eye.media.jms.JMSMedia;
import zalmerio.eye.pack.PackingUnitIdsMaps;

public class JMSTask extends XpoTask{

	//$JL-LOGGER$
	static Logger log = Logger.getLogger(JMSTask.class);
	static Logger evtlog = Logger.getLogger("events");
	
	/**
	 * Type string set by the constructor and compared by JMSTaskFilter to pick out these tasks.
	 */
	public static final String TYPE_JMS_TASK = "JmsTask";
	
	public static final String ATT_JMS_ACC_ID = "jmsAccountId";
	public static final String ATT_JMS_MSG = "jmsMsg";
	public static final String ATT_JMS_Q_NAME = "jmsQueueName";
	public static final String ATT_JMS_TPC_NAME = "jmsTopicName";
	public static final String ATT_JMS_USER = "jmsUser";
	public static final String ATT_JMS_PASSWORD = "jmsPwd";
	/**
	 * Key into the AddressBook; execute and getLongSummary each resolve the account from it on
	 * every call.
	 */
	protected String jmsAccountId = null;
	protected String jmsMsgStr = "";
	
	protected String queueName = null;
	protected String topicName = null;
	/**
	 * Kept and serialized with the configuration, but execute sends with the user name and
	 * password of the resolved account instead.
	 */
	protected String user = null;
	protected String password = null;
	/**
	 * Set by execute from the AddressBook lookup and used for the rest of that run.
	 */
	protected JMSAccount account = null;
	
	public JMSTask()
	{
		super();
		setType(TYPE_JMS_TASK);
	}
	
	public String getJmsAccountId() {
		return jmsAccountId;
	}

	public void setJmsAccountId(String jmsAccountId) {
		this.jmsAccountId = jmsAccountId;
	}
		
	public void setConfiguration(Element elem)
	{
		super.setConfiguration(elem);
		
		// DOM getAttribute gives an empty string for an absent attribute, so after this call these
		// fields hold empty strings rather than null.
		setJmsAccountId(elem.getAttribute(ATT_JMS_ACC_ID));
		setJmsMsgStr(elem.getAttribute(ATT_JMS_MSG));
		setQueueName(elem.getAttribute(ATT_JMS_Q_NAME));
		setTopicName(elem.getAttribute(ATT_JMS_TPC_NAME));
		setUser(elem.getAttribute(ATT_JMS_USER));
		setPassword(elem.getAttribute(ATT_JMS_PASSWORD));
	}

	public Element getConfiguration(Document doc)
	{
		Element elem = super.getConfiguration(doc);
		elem.setAttribute("classKey", "zalmerio.eye.automation.tasks.jms.JMSTask");
		
		elem.setAttribute(ATT_JMS_ACC_ID, getJmsAccountId());
		elem.setAttribute(ATT_JMS_MSG, getJmsMsgStr());
		// Null values are written as empty strings, which execute treats the same as an unset
		// queue or topic.
		elem.setAttribute(ATT_JMS_Q_NAME, getQueueName() == null ? "" : getQueueName());
		elem.setAttribute(ATT_JMS_TPC_NAME, getTopicName() == null ? "" : getTopicName());
		elem.setAttribute(ATT_JMS_USER, getUser() == null ? "" : getUser());
		elem.setAttribute(ATT_JMS_PASSWORD, getPassword() == null ? "" : getPassword());
		
		return elem;
	}

	@Override
	public void execute() {
				
		
		// Returns before the account lookup, so a disabled task neither registers nor connects.
		if(isDisabled()){ return; }
		
		//Get Account
		try
		{
			account = (JMSAccount)AddressBook.getInstance().getAccountById(getJmsAccountId());
			if(account == null){
				log.error("Failes to load snmp account with id : " + getJmsAccountId());
				return;
			}
		}
		catch(RuntimeException e)
		{
			log.error("Failes to load snmp account with id : " + getJmsAccountId(), e);
			return;
		}
		
		// The account checks come first, so a missing account ends the run before the task is
		// registered.
		boolean canRun = register();
		if(!canRun){ 
			log.error("Cannot execute task " + getName());
			return;
		}
		
		//Create the media and send msg
		JMSMedia med = new JMSMedia();
		
		//Connect
		status.addStatus("Connecting...");
		med.connect(account);
		
		//Replace Message
		String message = replaceStringfromTaskData(getJmsMsgStr());
		// Placeholders are filled from the task data at run time; a null result means the stored
		// template is used as it is.
		if(message == null){ message = getJmsMsgStr();}
		String queue = replaceStringfromTaskData(getQueueName());
		if(queue == null){ queue = getQueueName();}
		String topic = replaceStringfromTaskData(getTopicName());
		if(topic == null){ topic = getTopicName();}
		
		
		//Send		
		if(queue != null && queue.length() > 0)
		{
			// The queue takes precedence: with both names set only the queue gets the message, and
			// with neither the connection is opened and closed without sending.
			med.sendJMSMessageToQueue(message, queue, account.getUserName(), account.getPassword());
		}
		else if(topic != null && topic.length() > 0)
		{
			med.sendJMSMessageToTopic(message, topic, account.getUserName(), account.getPassword());
		}
		
		//Close Connection
		med.close();
		
		status.addStatus("Closing Connection.");
		// Pairs with the register call above; the early returns before it skip both.
		unRegister();
	}

	public String getJmsMsgStr() {
		return jmsMsgStr;
	}

	public void setJmsMsgStr(String jmsMsgStr) {
		this.jmsMsgStr = jmsMsgStr;
	}

	public String getQueueName() {
		return queueName;
	}

	public void setQueueName(String queueName) {
		this.queueName = queueName;
	}

	public String getTopicName() {
		return topicName;
	}

	public void setTopicName(String topicName) {
		this.topicName = topicName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	@Override
	public void setTaskData(TaskData taskData) {
		super.setTaskData(taskData);
		
		// Placeholders in the message, queue and topic are replaced in execute, so the stored
		// templates are kept.
	}
	
	@Override
	public void updateTasks(PackingUnitIdsMaps idsMap) {
		
		// Without a stored account id there is nothing to remap.
		if(idsMap == null || jmsAccountId == null){
			return;
		}
		//Update only the accounts.
		if(idsMap.getAccountsIdsMapping().containsKey(jmsAccountId)){
			// Ids with no entry in the mapping are kept; for example, with the mapping 7 to 12, an
			// id of 7 becomes 12 and an id of 9 stays 9.
			jmsAccountId = (String)idsMap.getAccountsIdsMapping().get(jmsAccountId);
		}
		
	}

	@Override
	public String getLongSummary(){
		
		AddressBook adBook = AddressBook.getInstance(); 
		// Looked up on each call, so a removed account shows as NA; an account named Main with
		// message hi gives "Account: Main, Message: hi".
		JMSAccount acc = (JMSAccount) adBook.getAccountById(jmsAccountId);
		
		//Write the account name.
		String sum = "Account: "+(acc!=null?acc.getAccountName():"NA");
		
		
		//Add the message if available.
		if(getJmsMsgStr()!=null){
			sum += ", Message: "+getJmsMsgStr();
		}
		return sum;
	}
	
	@Override
	public String getDisplayType(){
		return "JMS Message";
	}
	
}
