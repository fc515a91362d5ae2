/*
 * Static helpers for remote nodes: sorting by name, building a node's base URL, probing
 * connectivity, finding this machine's addresses, sending a handshake to a node and converting a
 * remote account into a transient node. To build a URL, the context path is normalized and
 * environment variables in the host are replaced before java.net.URL is created. The probes report
 * reachability as a boolean and turn every exception into false.
 */
package zalmerio.eye.cloud;

import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Comparator;

import zalmerio.eye.ServerAdmin;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.media.remote.RemoteXplgAccount;
import zalmerio.eye.util.ZalmerioUtil;

public class CloudUtil {
	public static Comparator xplgNodeNameComparator = new Comparator() {
		public int compare(Object obj1, Object obj2) {
			XplgNode n1 = (XplgNode) obj1;
			XplgNode n2 = (XplgNode) obj2;
			return n1.getName().compareTo(n2.getName());
		}
	};

	/**
	 * Sorts the given array in place by name and returns that same array. A null array or one with
	 * fewer than two entries is returned untouched.
	 */
	public static XplgNode[] sortArrayByName(XplgNode[] array) {
		if (array == null)
			return null;

		if (array.length < 2)
			return array;

		Arrays.sort(array, xplgNodeNameComparator);
		return array;
	}

	public static URL createUrl(String _id) {
		CloudMgr cmg = SiteManagment.getInstance().getCloudMgr();
		XplgNode node = cmg.getNodeById(_id);
		return createUrl(node);
	}

	public static URL createUrl(XplgNode node) {
		// Default port, used when the node's port string is missing or is not a number. For
		// example, "abc" leads to 30303.
		int port = 30303;

		if (node == null)
			return null;

		try {
			port = Integer.parseInt(node.getPort());
		} catch (Exception e) {
		}

		String context = node.getContext();
		String contextPath = "";
		// The context gets a leading slash if it lacks one and always a trailing slash. For
		// example, "zalmerio" becomes "/zalmerio/" and an empty context becomes "/".
		if (context != null && context.length() > 0) {
			if (!context.startsWith("/")) {
				contextPath = "/";
			}
			contextPath = contextPath + context;
		}

		contextPath = contextPath + "/";
		return createUrl(node.getContype(), node.getHost(), port, contextPath);
	}

	public static URL createUrl(String protocol, String host, int port,
			String context) {
		try {
			String urlPath = "";

			if (context != null)
				urlPath = context;
			// Ensures a trailing slash, so "/app" becomes "/app/" and a null context becomes "/".
			if (!urlPath.endsWith("/")) {
				urlPath = urlPath + "/";
			}

			host = ZalmerioUtil.replaceWithEnvVariables(host);

			return new URL(protocol, host, port, urlPath);
		} catch (Exception e) {
			// An invalid protocol or any other construction error yields null instead of an
			// exception.
			return null;
		}
	}

	public static boolean checkConnection(String protocol, String host,
			int port, String context) {
		try {
			host = ZalmerioUtil.replaceWithEnvVariables(host);
			// If the URL cannot be built, createUrl returns null, the probe fails on it, and the
			// result is false.
			return checkConnection(createUrl(protocol, host, port, context));
		} catch (Exception e) {
			return false;
		}

	}

	public static boolean checkConnection(String urlStr) {
		try {
			urlStr = ZalmerioUtil.replaceWithEnvVariables(urlStr);
			URL url = new URL(urlStr);
			return checkConnection(url);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * return true if remote server is available and system can communicate with
	 * it
	 */
	public static boolean checkConnection(URL url) {
		try {
			
			// Getting the input stream sends the request. Any exception, such as a refused
			// connection or an HTTP error status reported as an IOException, makes the result
			// false.
			URLConnection con = url.openConnection();
			con.getInputStream().available(); 
			return true;
		} catch (Exception e) {
			return false;
		}

	}

	public static String[] getCurrentNodeAddreses() {
		String[] addrStr = (String[]) null;
		try {
			InetAddress[] addr = InetAddress.getAllByName(InetAddress
					.getLocalHost().getHostName());
			// Index 0 holds the local host name and the following entries hold the IP addresses
			// resolved for it, so the array has one more entry than there are addresses.
			addrStr = new String[addr.length + 1];
			addrStr[0] = InetAddress.getLocalHost().getHostName();
			for (int i = 0; i < addr.length; i++) {
				addrStr[i + 1] = addr[i].getHostAddress();
			}
		} catch (Exception e) {
			// On any resolution failure the array holds only "localhost".
			addrStr = new String[] { "localhost" };
		}

		return addrStr;
	}

	public static String getCurrentNodeAddress() {
		String hostAddr = "localhost";
		String[] addrStr = getCurrentNodeAddreses();
		if (addrStr == null)
			return hostAddr;

		for (int i = 0; i < addrStr.length; i++) {
			if (addrStr[i].equals("localhost") || addrStr[i].equals("127.0.0.1"))
				continue;
			return addrStr[i];			
		}
		return hostAddr;
	}

	
	/**
	 * Calls the node's cloudHandShakeAction.jsp and passes the current host as both name and host.
	 * It sends the given port, or the server's HTTP port when that port is 0 or less, and the
	 * context without its leading slash, so "/app" is sent as "app". It returns true only when the
	 * response stream can be opened.
	 */
	public static boolean peformHandShake(XplgNode node,String context, String currentHost, int port){
		try {
			StringBuffer buffer = new StringBuffer();
			buffer.append(node.getContype());
			buffer.append("://");
			buffer.append(ZalmerioUtil.replaceWithEnvVariables(node.getHost()));
			buffer.append(":");
			buffer.append(node.getPort());
			buffer.append("/" + node.getContext() +"/cloud/cloudHandShakeAction.jsp?");
			String host = currentHost;
			buffer.append("name=" + host);
			buffer.append("&host=" + host);
			ServerAdmin sad = SiteManagment.getAdminInstance().getServerAdministrator();
			buffer.append("&port=" + (port > 0 ? port : sad.getHttpPort()));
			if (context != null  && context.startsWith("/"))
				context = context.substring(1);
			buffer.append("&context=" + context); 
			buffer.append("&conType=" + node.getContype()); 
			URL url = new URL(buffer.toString());
			URLConnection con = url.openConnection();
			con.getInputStream().available();
			return true;						
		} catch (Exception e) {
			return false;
		}
	}
	
	public static XplgNode convertRemoteNode(RemoteXplgAccount acc) {
		// A null account, or an account without a host name, produces no node.
		if (acc == null || acc.getHostName() == null || acc.getHostName().length() == 0)
			return null;
		
		XplgNode xplgNode = new XplgNode();
		xplgNode.setId(acc.getId());
		xplgNode.setName(acc.getAccountName());
		xplgNode.setHost(acc.getHostName());
		xplgNode.setPort(acc.getHttpPort());
		xplgNode.setUserName(acc.getUserName());
		xplgNode.setPassword(acc.getPwd());
		xplgNode.setContext(acc.getContext());
		xplgNode.setContype(acc.getConType());
		// Nodes made from accounts are marked auto-login and transient, so
		// createZalmeRioClientCommunication passes the account's user name and password to the
		// client.
		xplgNode.setAutoLogin(true);
		xplgNode.setTransient(true);		
		return xplgNode;
	}
	
	public static void main(String[] args) throws Exception{
		
		String[]  addresses = getCurrentNodeAddreses();
		for(int i=0;i<addresses.length;i++)
			System.out.println("addresses = " +addresses[i]);
	}
}
