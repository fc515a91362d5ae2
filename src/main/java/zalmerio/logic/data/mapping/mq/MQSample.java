package zalmerio.logic.data.mapping.mq;

import com.ibm.mq.MQEnvironment;
import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQPutMessageOptions;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;

import java.io.OutputStreamWriter;

public class MQSample{
    protected MQConfiguration mqc;
	private MQQueueManager qMgr;
	private MQQueue mQ = null;
	/**
	 * 8 * 3,600,000 = 28,800,000 milliseconds.
	 */
	private int lingerForMsg = (8*(1000*60*60)); //wait 8 hours for a msg

	
	public MQSample(MQConfiguration mqc){
		this.mqc = mqc;
		setUpConnectionEnvironment(mqc);
	}


	/**
	 * This method allows you to control where error messages will be send/used.
	 */
	public static void setExceptionLog(OutputStreamWriter writer) {
		MQException.log = writer;
	}


	/**
	 * This method must be called before send or get operations,
	 * but after all configurations goes as expected.
	 */
	public void initMQMgr() throws Exception{
		//open connection
		qMgr = new MQQueueManager(mqc.getQueueManagerName());
	
		accessQueue();
	}
	
	/**
	 * This method to open manipulation operations.
	 * It must be before send or get messages on the queue.
	 */
	public void accessQueue() throws Exception{
		int openOptions = 16; //open options - output
		// The option values are distinct bits, so adding them works as a bitwise OR.
		openOptions += 1; //open options - input as queue default
		mQ = qMgr.accessQueue(mqc.getQueueName(), openOptions);
	}
	public void sendMessage(String msg) throws Exception{
		MQMessage mqMsg = new MQMessage();
		sendMessage(mqMsg,msg);
	}
	
	public void sendMessage(MQMessage mqMsg, String msg) throws Exception{
		// characterSet is set before writeString because the string is encoded with the message's
		// character set.
		mqMsg.characterSet = mqc.getCcsid();
	    // The MQ format field is eight characters long, so the name is padded with spaces to that
	    // length.
	    mqMsg.format = "MQSTR   ";
		mqMsg.writeString(msg);
		sendMessage(mqMsg);
	}
	/**
	 * This method sends a message to the queue.
	 */
	public void sendMessage(MQMessage mqMsg) throws Exception{
		MQPutMessageOptions pmo = new MQPutMessageOptions();
		mQ.put(mqMsg,pmo);
	}
	
	/**
	 * This method gets the next message of the queue.
	 * Once it reaches the end of queue, method waits
	 * 'lingerForMsg' milliseconds for message, and
	 * leaves method throwing an exception.
	 */
	public MQMessage getNextMessage() throws Exception{
		MQMessage retrievedMessage = new MQMessage();
		MQGetMessageOptions gmo = new MQGetMessageOptions();
		gmo.waitInterval = lingerForMsg;
		// mQ stays null until accessQueue has run.
		mQ.get(retrievedMessage,gmo);
		return retrievedMessage;
	}
	/**
	 * Does nothing.
	 */
    public void releaseMessage(){
    	
    }
    /**
     * This method returns if the queue is open.
     */
	public boolean isOpen(){
		if( mQ != null && mQ.isOpen() ){
			return true;
		}
		return false;
	}
	public boolean isConnected(){
		if( qMgr != null && qMgr.isConnected() ){
			return true;
		}
		return false;
	}

	
	/**
	 * This method closes queue, and must be called
	 * before disconnect the queue manager.
	 */
	public void closeQueue() throws Exception{
		if( mQ != null && mQ.isOpen() ){
			mQ.close();
		}
	}
	
	/**
	 * This method disconnects connection and leaves,
	 * closing queue before if necessary.
	 */
	public void closeMQMgr() throws Exception{		
		closeQueue();
		if( qMgr != null && qMgr.isConnected() ){
			qMgr.disconnect();
		}
	}
	
	private void setUpConnectionEnvironment(MQConfiguration mqc){		
		// These are static MQEnvironment fields shared by the whole process. Each new MQSample
		// overwrites them, and a queue manager uses whatever is set when it is created.
		MQEnvironment.CCSID = mqc.getCcsid();
		MQEnvironment.userID    = mqc.getUser();
		MQEnvironment.password = mqc.getPassword();
		MQEnvironment.properties.put("transport", 
				                     "MQSeries");
		// Host, channel and port are set only for TCP. Otherwise the values MQEnvironment already
		// holds stay in place.
		if( mqc.isTcp() ){
			MQEnvironment.hostname = mqc.getHost();
			MQEnvironment.channel = mqc.getChannelName(); 
			MQEnvironment.port = mqc.getPort();
		}	
	}
}
