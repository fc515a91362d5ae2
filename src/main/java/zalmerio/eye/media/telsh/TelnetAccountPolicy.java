/*
 * Extends the base account policy with pool and session timeout intervals, each paired with a
 * value-type string, and with limits on connections and on sessions per connection.
 * getConfiguration writes these as attributes onto the element the base class builds, and
 * setConfiguration reads them back after the base has read its own. The attribute constants below
 * are the names used in both directions, so a value written as maxConnections="5" is parsed back
 * to 5.
 */
package zalmerio.eye.media.telsh;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.media.AccountPolicy;
import zalmerio.eye.media.telsh.config.SshConfigurationManager;

public class TelnetAccountPolicy extends AccountPolicy {
    /**
     * The default policy file sits in the SSH configuration directory under the name
     * defaultAccountPolicy.xml.
     */
    public static final String DEFAULT_TELNET_ACCOUNT_POLICY_PATH = SshConfigurationManager.SSH_CONFIGURATION_PATH + "/defaultAccountPolicy.xml";

    public static final long IMMEDIATE_TIMEOUT_INTERVAL = -1;

    public static final String ATT_POOL_TIMEOUT_INTERVAL =  "poolTimeoutInterval";
    public static final String ATT_POOL_TIMEOUT_INTERVAL_VALUE_TYPE =  "poolTimeoutIntervalValueType";

    public static final String ATT_SESSION_TIMEOUT_INTERVAL =  "sessionTimeoutInterval";
    public static final String ATT_SESSION_TIMEOUT_INTERVAL_VALUE_TYPE =  "sessionTimeoutIntervalValueType";

    public static final String ATT_MAX_CONNECTIONS =  "maxConnections";
    public static final String ATT_MAX_SESSIONS_PER_CONNECTION =  "maxSessionsPerConnection";

    public static final String TYPE_SSH = "sshAccountPolicy";

    /**
     * Intervals are stored as raw numbers. The matching value-type strings are kept beside them
     * and written out unchanged.
     */
    protected long poolTimeoutInterval;
    protected String poolTimeoutIntervalValueType;
    protected long sessionTimeoutInterval;
    protected String sessionTimeoutIntervalValueType;
    protected int maxConnections;
    protected int maxSessionsPerConnection;    

    @Override
    public Element getConfiguration(Document doc) {
        Element elem = super.getConfiguration(doc);
        elem.setAttribute(ATT_POOL_TIMEOUT_INTERVAL, Long.toString(poolTimeoutInterval));
        elem.setAttribute(ATT_POOL_TIMEOUT_INTERVAL_VALUE_TYPE, poolTimeoutIntervalValueType);
        elem.setAttribute(ATT_SESSION_TIMEOUT_INTERVAL, Long.toString(sessionTimeoutInterval));
        elem.setAttribute(ATT_SESSION_TIMEOUT_INTERVAL_VALUE_TYPE, sessionTimeoutIntervalValueType);
        elem.setAttribute(ATT_MAX_CONNECTIONS, Integer.toString(maxConnections));
        elem.setAttribute(ATT_MAX_SESSIONS_PER_CONNECTION, Integer.toString(maxSessionsPerConnection));
        // Records this class's fully qualified name beside the policy values in the element.
        elem.setAttribute("classKey", "zalmerio.eye.media.telsh.TelnetAccountPolicy");
        return elem;
    }        
    
    @Override
    public void setConfiguration(Element elem) {
        // A null element leaves every field unchanged, and the base class is not called.
        if (elem == null)
            return;
        super.setConfiguration(elem);
        // A missing or non-numeric attribute makes parseLong or parseInt throw
        // NumberFormatException. Any fields set before that point keep their new values.
        setPoolTimeoutInterval(Long.parseLong( elem.getAttribute(ATT_POOL_TIMEOUT_INTERVAL)));
        setPoolTimeoutIntervalValueType(elem.getAttribute(ATT_POOL_TIMEOUT_INTERVAL_VALUE_TYPE));
        setSessionTimeoutInterval(Long.parseLong(elem.getAttribute(ATT_SESSION_TIMEOUT_INTERVAL)));
        setSessionTimeoutIntervalValueType(elem.getAttribute(ATT_SESSION_TIMEOUT_INTERVAL_VALUE_TYPE));
        setMaxConnections(Integer.parseInt(elem.getAttribute(ATT_MAX_CONNECTIONS)));
        setMaxSessionsPerConnection(Integer.parseInt(elem.getAttribute(ATT_MAX_SESSIONS_PER_CONNECTION)));
    }

    @Override
    public String getType() {
        return TYPE_SSH;
    }

    public long getPoolTimeoutInterval() {
        return poolTimeoutInterval;
    }

    public void setPoolTimeoutInterval(long poolTimeoutInterval) {
        this.poolTimeoutInterval = poolTimeoutInterval;
    }

    public String getPoolTimeoutIntervalValueType() {
        return poolTimeoutIntervalValueType;
    }

    public void setPoolTimeoutIntervalValueType(String poolTimeoutIntervalValueType) {
        this.poolTimeoutIntervalValueType = poolTimeoutIntervalValueType;
    }

    public long getSessionTimeoutInterval() {
        return sessionTimeoutInterval;
    }

    public void setSessionTimeoutInterval(long sessionTimeoutInterval) {
        this.sessionTimeoutInterval = sessionTimeoutInterval;
    }

    public String getSessionTimeoutIntervalValueType() {
        return sessionTimeoutIntervalValueType;
    }

    public void setSessionTimeoutIntervalValueType(String sessionTimeoutIntervalValueType) {
        this.sessionTimeoutIntervalValueType = sessionTimeoutIntervalValueType;
    }

    public int getMaxConnections() {
        return maxConnections;
    }

    public void setMaxConnections(int maxConnections) {
        this.maxConnections = maxConnections;
    }

    public int getMaxSessionsPerConnection() {
        return maxSessionsPerConnection;
    }

    public void setMaxSessionsPerConnection(int maxSessionsPerConnection) {
        this.maxSessionsPerConnection = maxSessionsPerConnection;
    }
}
