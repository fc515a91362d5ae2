/*
 * Holds the JNDI and JMS settings that JMSMedia uses to look up queue and topic connection
 * factories, and maps them to and from attributes of an XML configuration element.
 * setConfiguration reads each attribute named by the ATT_ constants after applying the base
 * Account settings. getConfiguration writes them back together with a classKey attribute holding
 * this class name. The string fields start as null or empty, and only the credential fields are
 * null-guarded when written out.
 */
package zalmerio.eye.media.jms;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.media.Account;

public class JMSAccount extends Account {

    public static final String TYPE_JMS = "jms";
    public static final String ATT_JNDI_URL = "jndiURL";
    public static final String ATT_JNDI_CTX_FAC = "jndiContextFactory";
    public static final String ATT_JNDI_USER = "jndiUser";
    public static final String ATT_JNDI_PWD = "jndiPassword";
    public static final String ATT_JNDI_CRED = "jndiCredentials";
    public static final String ATT_JMS_Q_KEY = "queueConnectionFactory";
    public static final String ATT_JMS_TOPIC_KEY = "topicConnectionFactory";
    public static final String ATT_JMS_PWD = "jmsPassword";
    public static final String ATT_JMS_USR = "jmsUser";
    public static final String JNDI_DEF_CONTEXT = "org.exolab.jms.jndi.InitialContextFactory";
    public static final String JNDI_DEF_PROVIDER_URL = "tcp://localhost:3035";
    public static final String JNDI_DEF_TOPIC_FACTORY = "JmsTopicConnectionFactory";
    public static final String JNDI_DEF_QUEUE_FACTORY = "JmsQueueConnectionFactory";
    
    /**
     * JMSMedia sets explicit provider entries only when both this URL and the context factory are
     * non-empty.
     */
    protected String jndiProviderUrl = null;
    protected String jndiContextFactory = null;
    /**
     * Not read or written by setConfiguration or getConfiguration, so it holds only values set in
     * code.
     */
    protected String conectionFactoryKey = null;
    protected String topicConectionFactoryKey = null;
    /**
     * When non-empty, JMSMedia looks this key up as a QueueConnectionFactory, and the topic key as
     * a TopicConnectionFactory.
     */
    protected String queueConectionFactoryKey = null;;
    /**
     * The JNDI principal and password. JMSMedia adds security entries whenever both are non-null,
     * which these empty defaults already satisfy.
     */
    protected String userName = "";
    protected String password = "";
    /**
     * Like the generic connection factory key, this is never loaded from or saved to the
     * configuration element.
     */
    protected String securityType = null;
    protected String credentials = "";
    /**
     * JMS-level user and password are stored and persisted separately from the JNDI user and
     * password above.
     */
    protected String jmsUserName = "";
    protected String jmsPassword = "";

    /**
     * Returns the same value as TYPE_JMS, which JMSAccountFilter compares against.
     */
    @Override
    public String getType() {
        return "jms";
    }
    
    @Override
    public String getTypeForDisplay() {
        return "JMS";
    }

    public String getConectionFactoryKey() {
        return conectionFactoryKey;
    }

    public void setConectionFactoryKey(String conectionFactoryKey) {
        this.conectionFactoryKey = conectionFactoryKey;
    }

    public String getJndiContextFactory() {
        return jndiContextFactory;
    }

    public void setJndiContextFactory(String jndiContextFactory) {
        this.jndiContextFactory = jndiContextFactory;
    }

    public String getJndiProviderUrl() {
        return jndiProviderUrl;
    }

    public void setJndiProviderUrl(String jndiProviderUrl) {
        this.jndiProviderUrl = jndiProviderUrl;
    }

    @Override
    public String getPassword() {
        return password;
    }

    @Override
    public void setPassword(String password) {
        this.password = password;
    }

    public String getSecurityType() {
        return securityType;
    }

    public void setSecurityType(String securityType) {
        this.securityType = securityType;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getTopicConectionFactoryKey() {
        return topicConectionFactoryKey;
    }

    public void setTopicConectionFactoryKey(String topicConectionFactoryKey) {
        this.topicConectionFactoryKey = topicConectionFactoryKey;
    }

    public String getQueueConectionFactoryKey() {
        return queueConectionFactoryKey;
    }

    public void setQueueConectionFactoryKey(String queueConectionFactoryKey) {
        this.queueConectionFactoryKey = queueConectionFactoryKey;
    }

    public String getCredentials() {
        return credentials;
    }

    public void setCredentials(String credentials) {
        this.credentials = credentials;
    }
    
    /**
     * Base settings are applied first. DOM getAttribute returns an empty string for a missing
     * attribute, so after loading, every field set here is non-null and absent entries become
     * empty.
     */
    @Override
    public void setConfiguration(Element elem) {
        super.setConfiguration(elem);
        setJndiProviderUrl(elem.getAttribute(ATT_JNDI_URL));
        setJndiContextFactory(elem.getAttribute(ATT_JNDI_CTX_FAC));
        setUserName(elem.getAttribute(ATT_JNDI_USER));
        setPassword(elem.getAttribute(ATT_JNDI_PWD));
        setCredentials(elem.getAttribute(ATT_JNDI_CRED));
        setQueueConectionFactoryKey(elem.getAttribute(ATT_JMS_Q_KEY));
        setTopicConectionFactoryKey(elem.getAttribute(ATT_JMS_TOPIC_KEY));
        setJmsPassword(elem.getAttribute(ATT_JMS_PWD));
        setJmsUserName(elem.getAttribute(ATT_JMS_USR));
    }
    
    @Override
    public Element getConfiguration(Document doc) {
        // The credential attributes below are written as empty strings when null, while the URL,
        // context factory and factory keys are passed exactly as stored.
        Element elem = super.getConfiguration(doc);
        elem.setAttribute("classKey","zalmerio.eye.media.jms.JMSAccount");
        elem.setAttribute(ATT_JNDI_URL, getJndiProviderUrl());
        elem.setAttribute(ATT_JNDI_CTX_FAC, getJndiContextFactory());
        elem.setAttribute(ATT_JMS_Q_KEY, getQueueConectionFactoryKey());
        elem.setAttribute(ATT_JMS_TOPIC_KEY, getTopicConectionFactoryKey());
        elem.setAttribute(ATT_JNDI_USER, getUserName()==null?"":getUserName());
        elem.setAttribute(ATT_JNDI_PWD, getPassword()==null?"":getPassword());
        elem.setAttribute(ATT_JNDI_CRED, getCredentials()==null?"":getCredentials());
        elem.setAttribute(ATT_JMS_PWD, getJmsPassword()==null?"":getJmsPassword());
        elem.setAttribute(ATT_JMS_USR, getJmsUserName()==null?"":getJmsUserName());
        return elem;
    }

    public String getJmsPassword() {
        return jmsPassword;
    }

    public void setJmsPassword(String jmsPassword) {
        this.jmsPassword = jmsPassword;
    }

    public String getJmsUserName() {
        return jmsUserName;
    }

    public void setJmsUserName(String jmsUserName) {
        this.jmsUserName = jmsUserName;
    }
    /**
     * Marks JMS accounts as verifiable; JMSMedia.verify checks one by connecting, which performs
     * the JNDI lookups.
     */
    @Override
    public boolean isVerifiable() {
        return true;
    }

}
