package zalmerio.eye.remote;

import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

import zalmerio.eye.DataBrowsingManager;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.cloud.XplgNode;
import zalmerio.eye.data.linear.LinearDataBuilder;
import zalmerio.eye.util.XMLUtil;

/**
 * A log that lives on another server of the product: its records are read through a
 * ProxyDataBuilder, and the log's own browsing manager (its configuration as the remote server has
 * it) is fetched from the remote configuration API
 * (&lt;protocol&gt;://&lt;host&gt;:&lt;port&gt;/&lt;context&gt;/api/logConfApi.jsp, posted command=getLogConfiguration&amp;logId=..
 * with the user and password), which answers an int status (0 for success) and the log's XML configuration.
 */
public class ProxyLogBrowser extends LogBrowsingManager {

	protected static final Logger log = Logger.getLogger(ProxyLogBrowser.class);

	public static final String REMOTE_CONF_API = "api/logConfApi.jsp";

	public static final String GET_LOG_CONFIGURATION_COMMAND = "getLogConfiguration";

	/**
	 * The remote log's browsing manager.
	 */
	protected LogBrowsingManager logBrowsingManager;

	public ProxyLogBrowser() {
		super();
	}

	public LinearDataBuilder getProxyDataBuilder() {
		return getDefaultLinearDataBuilder();
	}

	/**
	 * @return the remote log's browsing manager, fetched from the remote server the first time
	 */
	public LogBrowsingManager getLogBrowsingManager() {
		if (logBrowsingManager == null && getProxyDataBuilder() instanceof ProxyDataBuilder) {
			ProxyDataBuilder pds = (ProxyDataBuilder) getProxyDataBuilder();
			try {
				logBrowsingManager = getLbmFromRemote(pds.getProtocol(), pds.getHost(), pds.getPort(), pds.getContext(), pds.getRemoteLogId(),
						pds.getUserName(), pds.getPassword());
			} catch (Exception e) {
				log.error("Failed to get remote log " + pds.getRemoteLogId() + " from " + pds.getHost(), e);
			}
		}
		return logBrowsingManager;
	}

	/**
	 * The remote log's browsing manager; the proxy shows the remote records as the remote log
	 * does, with its record mask, customization and filters.
	 */
	public void setLogBrowsingManager(LogBrowsingManager logBrowsingManager) {
		this.logBrowsingManager = logBrowsingManager;
		if (logBrowsingManager != null) {
			setRecordMask(logBrowsingManager.getRecordMask());
			setCustomizationManager(logBrowsingManager.getCustomizationManager());
			setFilterManager(logBrowsingManager.getFilterManager());
		}
	}

	public LogBrowsingManager getLbmFromRemote(String protocol, String host, String port, String context, String remoteLogId) throws Exception {
		return getLbmFromRemote(protocol, host, port, context, remoteLogId, null, null);
	}

	/**
	 * The remote log of a server of the cloud, given by its node id.
	 */
	public LogBrowsingManager getLbmFromRemote(String remoteZalmeRioId, String remoteLogId) throws Exception {
		return getLbmFromNode(remoteZalmeRioId, remoteLogId);
	}

	/**
	 * The remote log of the server a remote account (a node of the cloud) names.
	 */
	public LogBrowsingManager getLbmFromRemote(String remoteAccountId, String remoteLogId, boolean isAccount) throws Exception {
		return getLbmFromNode(remoteAccountId, remoteLogId);
	}

	protected LogBrowsingManager getLbmFromNode(String nodeId, String remoteLogId) throws Exception {
		XplgNode node = SiteManagment.getInstance().getCloudMgr().getNodeById(nodeId);
		if (node == null) {
			throw new Exception("No remote server " + nodeId);
		}
		return getLbmFromRemote(node.getContype(), node.getHost(), node.getPort(), node.getContext(), remoteLogId, node.getUserName(),
				node.getPassword());
	}

	/**
	 * Asks the remote server for the log's configuration and builds its browsing manager (one that
	 * reads the remote server's data where it runs, so never a proxy itself).
	 */
	public LogBrowsingManager getLbmFromRemote(String protocol, String host, String port, String context, String remoteLogId, String user,
			String password) throws Exception {
		if (protocol == null || protocol.length() == 0) {
			protocol = "http";
		}
		if (context == null || context.length() == 0) {
			context = "logeye";
		}
		String url = protocol + "://" + host + ":" + port + "/" + context + "/" + REMOTE_CONF_API;
		String params = "command=" + GET_LOG_CONFIGURATION_COMMAND + "&logId=" + encode(remoteLogId) + "&user=" + encode(user) + "&password="
				+ encode(password);
		URLConnection con = new URL(url).openConnection();
		con.setUseCaches(false);
		con.setDoInput(true);
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		OutputStream out = con.getOutputStream();
		out.write(params.getBytes("UTF-8"));
		out.close();
		ObjectInputStream objIn = new ObjectInputStream(con.getInputStream());
		try {
			int status = objIn.readInt();
			if (status != 0) {
				throw new Exception("Remote server " + host + ":" + port + " gave no log " + remoteLogId + " (status " + status + ")");
			}
			String xml = (String) objIn.readObject();
			Element elem = XMLUtil.parseString(xml);
			DataBrowsingManager dbm = SiteManagment.getInstance().getDataBrowserFromElement(elem, true, true);
			if (!(dbm instanceof LogBrowsingManager)) {
				throw new Exception("Remote log " + remoteLogId + " is no log");
			}
			return (LogBrowsingManager) dbm;
		} finally {
			objIn.close();
		}
	}

	protected static String encode(String value) throws Exception {
		return value == null ? "" : URLEncoder.encode(value, "UTF-8");
	}

	public void dispose() {
		super.dispose();
		if (logBrowsingManager != null) {
			logBrowsingManager.dispose();
			logBrowsingManager = null;
		}
	}
}
