/*
 * Captures a snapshot of one telnet/SSH media pool: the account identity, host and view mode, the
 * connection and session limits, and the current counts of proxy, old proxy and client medias and
 * of sessions. init copies these figures from a TelShMediaPool and its account's policy. getAsXml
 * adds them as attributes to the element built by SupportInfo, and toString lists them as
 * name=value pairs. The values change only through init or the setters, so a record reflects the
 * pool at the moment init last ran.
 */
package zalmerio.support.ssh;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.media.telsh.TelShMediaPool;
import zalmerio.eye.media.telsh.TelnetAccountPolicy;
import zalmerio.support.SupportInfo;

public class SSHConnectionInfo extends SupportInfo {
	@Override
	public String getTagName() {
		return SSH_CONNECTION_INFO_TAG;
	}

	/**
	 * Reads every value once from the pool, so it must be called again to refresh the snapshot.
	 * The cast below needs the account policy to be a TelnetAccountPolicy; otherwise a
	 * ClassCastException is thrown before any field is set.
	 */
	public void init(TelShMediaPool mediaPool) {
	    TelnetAccountPolicy accountPolicy = (TelnetAccountPolicy)mediaPool.getAccount().getAccountPolicy();
	    
		setAccountId(mediaPool.getAccount().getId());
		setAccountName(mediaPool.getAccount().getAccountName());
		setHostName(mediaPool.getAccount().getHost());
		// The view mode is chosen by priority: agent support wins over the less command, and a
		// pool with neither gets the empty string, so a pool supporting both reports Agent.
		if (mediaPool.isSupportAgent()) this.setViewMode("Agent");
		else if (mediaPool.isHasLessCommand()) this.setViewMode("Less");
		else this.setViewMode("");
		
		// The two limits come from the account policy, while the four counts come from the pool
		// itself.
		setMaxConnections(accountPolicy.getMaxConnections());
		setNumberOfProxyMedias(mediaPool.getNumberOfProxyMedias());
		setNumberOfOldProxyMedias(mediaPool.getNumberOfOldProxyMedias());
		setMaxSessionsPerConnection(accountPolicy.getMaxSessionsPerConnection());
		setNumberOfSessions(mediaPool.getNumberOfSessions());
		setNumberOfClientMedias(mediaPool.getNumberOfClientMedias());
	}
	
	public Element getAsXml(Document doc) {
		// Extends the element from SupportInfo's getAsXml with ten SSH attributes, writing the
		// numbers in decimal through String.valueOf.
		Element elem = super.getAsXml(doc);
        elem.setAttribute(SSHConnectionInfo.ATT_ACCOUNT_ID, getAccountId());
        elem.setAttribute(SSHConnectionInfo.ATT_ACCOUNT_NAME, getAccountName());
        elem.setAttribute(SSHConnectionInfo.ATT_HOST_NAME, getHostName());
        elem.setAttribute(SSHConnectionInfo.ATT_VIEW_MODE, getViewMode());
        elem.setAttribute(SSHConnectionInfo.ATT_MAX_CONNECTIONS, String.valueOf(getMaxConnections()));
        elem.setAttribute(SSHConnectionInfo.ATT_NUMBER_OF_PROXY_MEDIAS, String.valueOf(getNumberOfProxyMedias()));
        elem.setAttribute(SSHConnectionInfo.ATT_NUMBER_OF_OLD_PROXY_MEDIAS, String.valueOf(getNumberOfOldProxyMedias()));
        elem.setAttribute(SSHConnectionInfo.ATT_MAX_SESSIONS_PER_CONNECTION, String.valueOf(getMaxSessionsPerConnection()));
        elem.setAttribute(SSHConnectionInfo.ATT_NUMBER_OF_SESSIONS, String.valueOf(getNumberOfSessions()));
        elem.setAttribute(SSHConnectionInfo.ATT_NUMBER_OF_CLIENT_MEDIAS, String.valueOf(getNumberOfClientMedias()));
        
		return elem;
	}
	
	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public String getAccountName() {
		return accountName;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public String getHostName() {
		return hostName;
	}

    public int getMaxConnections() {
        return maxConnections;
    }

    public void setMaxConnections(int maxConnections) {
        this.maxConnections = maxConnections;
    }

    public int getNumberOfProxyMedias() {
        return numberOfProxyMedias;
    }

    public void setNumberOfProxyMedias(int numberOfProxyMedias) {
        this.numberOfProxyMedias = numberOfProxyMedias;
    }

    public int getNumberOfOldProxyMedias() {
        return numberOfOldProxyMedias;
    }

    public void setNumberOfOldProxyMedias(int numberOfOldProxyMedias) {
        this.numberOfOldProxyMedias = numberOfOldProxyMedias;
    }

    public int getMaxSessionsPerConnection() {
        return maxSessionsPerConnection;
    }

    public void setMaxSessionsPerConnection(int maxSessionsPerConnection) {
        this.maxSessionsPerConnection = maxSessionsPerConnection;
    }

    public int getNumberOfSessions() {
        return numberOfSessions;
    }

    public void setNumberOfSessions(int numberOfSessions) {
        this.numberOfSessions = numberOfSessions;
    }

    public int getNumberOfClientMedias() {
        return numberOfClientMedias;
    }

    public void setNumberOfClientMedias(int numberOfClientMedias) {
        this.numberOfClientMedias = numberOfClientMedias;
    }

    public String toString() {
		StringBuffer buffer = new StringBuffer();
		
		// Writes comma-separated name=value pairs in the same order and with the same names as the
		// XML attributes, with no trailing separator, for example "accountId=a1, accountName=ops,
		// ..., numberOfClientMedias=2". A null string field appears as the text null.
		buffer.append(SSHConnectionInfo.ATT_ACCOUNT_ID).append("=").append(getAccountId()).append(", ");
		buffer.append(SSHConnectionInfo.ATT_ACCOUNT_NAME).append("=").append(getAccountName()).append(", ");
		buffer.append(SSHConnectionInfo.ATT_HOST_NAME).append("=").append(getHostName()).append(", ");
		buffer.append(SSHConnectionInfo.ATT_VIEW_MODE).append("=").append(getViewMode()).append(", ");
		buffer.append(SSHConnectionInfo.ATT_MAX_CONNECTIONS).append("=").append(String.valueOf(getMaxConnections())).append(", ");
		buffer.append(SSHConnectionInfo.ATT_NUMBER_OF_PROXY_MEDIAS).append("=").append(String.valueOf(getNumberOfProxyMedias())).append(", ");
		buffer.append(SSHConnectionInfo.ATT_NUMBER_OF_OLD_PROXY_MEDIAS).append("=").append(String.valueOf(getNumberOfOldProxyMedias())).append(", ");
		buffer.append(SSHConnectionInfo.ATT_MAX_SESSIONS_PER_CONNECTION).append("=").append(String.valueOf(getMaxSessionsPerConnection())).append(", ");
		buffer.append(SSHConnectionInfo.ATT_NUMBER_OF_SESSIONS).append("=").append(String.valueOf(getNumberOfSessions())).append(", ");
		buffer.append(SSHConnectionInfo.ATT_NUMBER_OF_CLIENT_MEDIAS).append("=").append(String.valueOf(getNumberOfClientMedias()));
	
		return buffer.toString();
	}

    public String getViewMode() {
        return viewMode;
    }

    public void setViewMode(String viewMode) {
        this.viewMode = viewMode;
    }

    private static final long serialVersionUID = -3408850416407165100L;
    
    /**
     * Getters and setters aside, these tag and attribute names are shared by getAsXml and
     * toString, so renaming one changes both outputs.
     */
    public static final String SSH_CONNECTION_INFO_TAG = "SSHConnection";
    public static final String ATT_ACCOUNT_ID = "accountId";
    public static final String ATT_ACCOUNT_NAME = "accountName";
    public static final String ATT_HOST_NAME = "hostName";
    public static final String ATT_VIEW_MODE = "viewMode";
    public static final String ATT_MAX_CONNECTIONS = "maxConnections";
    public static final String ATT_NUMBER_OF_PROXY_MEDIAS = "numberOfProxyMedias";
    public static final String ATT_NUMBER_OF_OLD_PROXY_MEDIAS = "numberOfOldProxyMedias";
    public static final String ATT_MAX_SESSIONS_PER_CONNECTION = "maxSessionsPerConnection";
    public static final String ATT_NUMBER_OF_SESSIONS = "numberOfSessions";
    public static final String ATT_NUMBER_OF_CLIENT_MEDIAS = "numberOfClientMedias";

    protected String accountId;
    protected String accountName;
    protected String hostName;
    
    /**
     * Starts as the empty string, the same value init assigns when the pool has neither agent
     * support nor the less command.
     */
    protected String viewMode = "";
    
    /**
     * These stay 0 until init or their setters run.
     */
    protected int maxConnections;
    protected int numberOfProxyMedias;
    protected int numberOfOldProxyMedias;
    protected int maxSessionsPerConnection;
    protected int numberOfSessions;
    protected int numberOfClientMedias;
}
