/*
 * Connects to a JMS provider by looking up queue and topic connection factories through JNDI,
 * using settings from a JMSAccount, then sends text messages to a queue or publishes them to a
 * topic. connect stores the account and runs connectViaJNDI, which keeps the factories in instance
 * fields. The send methods build a fresh connection and session from those factories for each
 * message and close them afterwards. Sends therefore need a prior successful connect with the
 * matching factory key set. Most file-transfer and status methods return fixed values.
 */
package zalmerio.eye.media.jms;

import java.io.File;
import java.util.Properties;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.Media;
import zalmerio.eye.media.MediaFileLocationQuery;
import zalmerio.eye.media.MediaFileLocationResult;
import zalmerio.eye.media.XFileInfo;

public class JMSMedia implements Media{

	public static final String JMS_MEDIA_TYPE = "JMS";
	Logger log = Logger.getLogger(JMSMedia.class);
    /**
     * These are set only when the matching key is non-empty, so a later connect with an empty key
     * leaves a factory from an earlier connect in place. A null factory makes the matching send
     * return false.
     */
    protected QueueConnectionFactory qconFac = null;
    protected TopicConnectionFactory topicConFac = null;
    protected JMSAccount account = null;
	
	public String getType() {
		return JMS_MEDIA_TYPE;
	}

	/**
	 * Anything but a JMSAccount, including null, is rejected without changing state. Otherwise the
	 * account is stored before the lookup, so it is kept even when the lookup fails.
	 */
	public boolean connect(Account _account) {
		if(_account != null && _account instanceof JMSAccount){
			account = (JMSAccount)_account;
            return connectViaJNDI(account);
		}
		return false;
	}

    /**
     * Security entries are added only when both user and password are non-null, and provider
     * entries only when both URL and context factory are non-empty. When an entry is missing,
     * InitialContext falls back to its default sources, such as jndi.properties or system
     * properties.
     */
    public boolean connectViaJNDI(JMSAccount account) {
        Properties env = new Properties();
        // JMSAccount initialises both fields to empty strings and setConfiguration loads missing
        // attributes as empty. This check therefore usually passes, and the security entries may
        // carry empty values.
        if (account.getUserName() != null && account.getPassword() != null) {
            if (log.isDebugEnabled()) {
                String msg = new StringBuilder().append("trying to connect with user ").append(account.getUserName()).toString();
                log.debug(msg);
            }
            env.put("java.naming.security.principal",account.getUserName());
            env.put("java.naming.security.credentials",account.getPassword());
            env.put("java.naming.security.authentication","simple");
        }
        // Provider entries need both values; with only one of them set, neither is added.
        if (account.getJndiProviderUrl() != null && account.getJndiProviderUrl().length() > 0 && account.getJndiContextFactory() != null && account.getJndiContextFactory().length() > 0) {
            String msg = new StringBuilder().append("trying to connect using JNDI Context Factory ").append(account.getJndiContextFactory()).append(" and Provider URL ").append(account.getJndiProviderUrl()).toString();
            log.debug(msg);
            env.put("java.naming.factory.initial",account.getJndiContextFactory());
            env.put("java.naming.provider.url",account.getJndiProviderUrl());
        }
        InitialContext jndiContext = null;
        try {
            // On failure the method returns before any lookup, leaving the factory fields as they
            // were.
            jndiContext = new InitialContext(env);
        } catch (NamingException e) {
            log.error("Could not create JNDI API context: ", e);
            return false;
        }
        try {
            String jmsTopic = account.getTopicConectionFactoryKey();
            String jmsQ = account.getQueueConectionFactoryKey();
            if (log.isDebugEnabled()) {
                String msg = new StringBuilder().append("JMS topic = ").append(jmsTopic).append("; JMS queue = ").append(jmsQ).toString();
                log.debug(msg);
            }
            if (jmsQ != null && jmsQ.length()>0) {
                // The lookup result is cast directly. An object of another type raises
                // ClassCastException, which is not a NamingException and so reaches the caller.
                this.qconFac = (QueueConnectionFactory)jndiContext.lookup(jmsQ);
            }
            if (jmsTopic != null && jmsTopic.length()>0) {
                this.topicConFac = (TopicConnectionFactory)jndiContext.lookup(jmsTopic);
            }
        }
        catch (NamingException e) {
            // A failed queue lookup returns before the topic lookup, while a failed topic lookup
            // leaves the queue factory already set.
            log.error("JNDI API lookup failed: ", e);
            return false;
        }
        if (log.isDebugEnabled()) {
            log.debug("connection successful");
        }
        // True even when neither key was set and no factory was looked up.
        return true;
    }

	public boolean verify(Account account) {
        return verify(account, false);
	}
	
    /**
     * Verifying connects as a side effect, replacing the stored account and any factories that get
     * looked up.
     */
    public boolean verify(Account account, boolean debugMode) {
        if (account != null && connect(account)) {
            return true;
        }
        return false;
    }
	
	public XFileInfo[] getFileList(String source) {
		return null;
	}

	public boolean putFileAtLocation(String source, String fileName, File targetFile) {
		return false;
	}

	public boolean putFileAtLocation(String source, String fileName, File targetFile, FilterCollection filterCol) {
		return putFileAtLocation(source, fileName, targetFile, filterCol, -1);
	}

	public boolean putFileAtLocation(String source, String fileName, File targetFile,FilterCollection filterCol, long dataToFetch) {
		return false;
	}

	public MediaFileLocationResult putFileAtLocation(MediaFileLocationQuery query) {
		return null;
	}

	public boolean isRunning() {
		return false;
	}

	public boolean close() {
		return true;
	}

	public String getLastErrorMessage() {
		return null;
	}
	
	public boolean send(File file) {
		return false;
	}
	
	public JobStatus getJobStatus() {
		return null;
	}

	public void setId(String id) {
		//N/A		
	}
	
	public String getId() {
		//N/A
		return null;
	}

	public void setMediaName(String name) {
		//N/A
	}

	/**
	 * A fixed name, which differs from the type string JMS returned by getType.
	 */
	public String getMediaName() {
		return "JMSMedia";
	}

	public void setDescription(String description) {
		//N/A
	}
	
	public String getDescription() {
		//N/A
		return null;
	}

	public void setConfiguration(Element elem) {
		//N/A
		
	}

	public Element getConfiguration(Document doc) {
		//N/A
		return null;
	}
	
	public boolean sendJMSMessageToTopic(String message, String topicName){
	    // Null user and password make createTopicConnection use the factory's default identity.
	    return sendJMSMessageToTopic(message, topicName, null, null);
	}
	
	public boolean sendJMSMessageToTopic(String message, String topicName, String user, String password){
        // Declared outside the try so the finally block can close whatever was opened, whether or
        // not publishing succeeded.
        TopicConnection tpc = null;
        TopicSession ses = null;
        try{
            if (log.isDebugEnabled()) {
                String msg = new StringBuilder().append("publishing message '").append(message).append("' for user ").append(user).append(" using topic ").append(topicName).toString();
                log.debug(msg);
            }
            // If no topic factory was looked up this returns null, and the next call throws
            // NullPointerException, which the catch below turns into a false result.
            tpc = createTopicConnection(user, password);
            // Non-transacted session; 1 is the value of Session.AUTO_ACKNOWLEDGE, so no commit is
            // needed after publishing.
            ses = tpc.createTopicSession(false, 1);
            TextMessage tm = ses.createTextMessage(message);
            Topic topic = ses.createTopic(topicName);
            TopicPublisher tpub = ses.createPublisher(topic);
            tpub.publish(tm);
            if (log.isDebugEnabled()) {
                String msg = new StringBuilder().append("message '").append(message).append("' published successfully for user ").append(user).append(" using topic ").append(topicName).toString();
                log.debug(msg);
            }
        }
        catch (Exception e) {
            log.error("Failed to sendJMSMessageToTopic", e);
            return false;
        }
        finally {
            // The session is closed before its connection. A close error is only logged and never
            // changes the result, and returning false from the catch still runs this block.
            try {
                if (ses != null) {
                    ses.close();
                }
                if (tpc != null) {
                    tpc.close();
                }
            }
            catch (JMSException e2) {
                log.error("Failed to close JMS connection and session", e2);
            }
        }
        // Reached only when creating the connection and publishing raised no exception.
        return true;
	}
	
    public boolean sendJMSMessageToQueue(String message, String queueName){
      return sendJMSMessageToQueue(message, queueName, null, null);
    }

    public boolean sendJMSMessageToQueue(String message, String queueName, String user, String password){
        QueueSession ses = null;
        QueueConnection tpc = null;
        try{
            if (log.isDebugEnabled()) {
                String msg = new StringBuilder().append("sending message '").append(message).append("' for user ").append(user).append(" using queue ").append(queueName).toString();
                log.debug(msg);
            }
            // Same flow as the topic method: a missing queue factory yields null here, and the
            // resulting NullPointerException makes the method return false.
            tpc = createQueueConnection(user, password);
            ses = tpc.createQueueSession(false, 1);
            TextMessage tm = ses.createTextMessage(message);
            Queue q = ses.createQueue(queueName);
            QueueSender qsen = ses.createSender(q);
            qsen.send(tm);
            if (log.isDebugEnabled()) {
                String msg = new StringBuilder().append("message '").append(message).append("' sent successfully for user ").append(user).append(" using queue ").append(queueName).toString();
                log.debug(msg);
            }
        }
        catch (Exception e) {
            log.error("Failed to sendJMSMessageToQueue", e);
            return false;
        }
        finally {
            try {
                if (ses != null) {
                    ses.close();
                }
                if (tpc != null) {
                    tpc.close();
                }
            }
            catch (JMSException e2) {
                log.error("Failed to close JMS connection and session", e2);
            }
        }
        return true;
    }

    /**
     * The credentialed factory call is used only when both user and password are non-null; if
     * either is null, the default identity is used. The connection is started before it is
     * returned, and the caller must close it.
     */
    public TopicConnection createTopicConnection(String user, String password) throws JMSException {
        if (this.topicConFac == null) {
            return null;
        }
        TopicConnection tp = null;
        if (user != null && password != null) {
            tp = this.topicConFac.createTopicConnection(user, password);
        }
        else {
            tp = this.topicConFac.createTopicConnection();
        }
        tp.start();
        return tp;
    }

    /**
     * Mirrors createTopicConnection for queues, with the same credential rule and start before
     * return.
     */
    public QueueConnection createQueueConnection(String user, String password) throws JMSException {
        if (this.qconFac == null) {
            return null;
        }
        QueueConnection qp = null;
        if (user != null && password != null) {
            qp = this.qconFac.createQueueConnection(user, password);
        }
        else {
            qp = this.qconFac.createQueueConnection();
        }
        qp.start();
        return qp;
    }
	
	public boolean isStopSupported(){
		return false;
	}
	
	/**
	 * Delegates to close, which does nothing and returns true; per-message connections are already
	 * closed by the send methods.
	 */
	public boolean stop(){
		return close();
	}

    public boolean isDuringAdministration() {
        return false;
    }

    public boolean isStopped() {
        return false;
    }

    public String getLastWarningMessage() {
        return null;
    }

}
