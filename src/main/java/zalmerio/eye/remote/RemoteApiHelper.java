/*
 * Fetches a remote host's log list and verifies a single log by POSTing form-encoded commands to
 * that host's API page and reading back Java-serialized replies. Both public entry points fill the
 * same defaults, build the same URL, write an audit entry with the password masked, then send the
 * request. The getLogListFromHost overloads cascade to the seven-argument form, which expects a
 * count followed by that many ModuleMember objects. logVerification expects a single boolean.
 */
package zalmerio.eye.remote;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import zalmerio.eye.ModuleMember;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.site.SystemUserConext;

public class RemoteApiHelper {

	static String remoteApi = "api/logConfApi.jsp";

	public static ModuleMember[] getLogListFromHost(String host, String context, String port, String user, String password) throws Exception {
		return getLogListFromHost(host, context, port, user, password, "http");
	}

	public static ModuleMember[] getLogListFromHost(String host, String context, String port, String user, String password, String protocol) throws Exception {
		return getLogListFromHost(host, context, port, user, password, protocol, null);
	}

	/**
	 * A null user, password or application id becomes empty, and a null or empty context or
	 * protocol falls back to "logeye" and "http". Host and port are used exactly as given.
	 */
	public static ModuleMember[] getLogListFromHost(String host, String context, String port, String user, String password, String protocol, String applicationId) throws Exception {
		if (user == null)
			user = "";
		if (password == null)
			password = "";
		if (context == null || context.length() == 0)
			context = "logeye";
		if (protocol == null || protocol.length() == 0)
			protocol = "http";
		if (applicationId == null)
			applicationId = "";
		ModuleMember[] members = null;
		try {
			String url = protocol + "://" + host + ":" + port + "/" + context + "/" + remoteApi;
			String params = "command=getLogList&user=" + ProxyLogBrowser.encode(user) + "&password=" + ProxyLogBrowser.encode(password)
					+ "&applicationId=" + ProxyLogBrowser.encode(applicationId);
			// The audit text carries the raw user name and masks the password as *****, while the
			// request itself carries the encoded values.
			AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL,
					SystemUserConext.getSystemUserContext(), "CHANGE", "save/edit log", "LOGS",
					"try to get logs from " + protocol + "://" + host + ":" + port + "/" + context + "/" + remoteApi
							+ "?command=getLogList&user=" + user + "&password=*****&applicationId=" + applicationId);

			URL u = new URL(url);
			URLConnection con = u.openConnection();
			con.setUseCaches(false);
			con.setDoInput(true);
			// With output enabled, the form parameters travel in the request body instead of the
			// URL.
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = con.getOutputStream();
			out.write(params.getBytes("UTF-8"));
			// The body must be written and closed before getInputStream, which sends the request
			// and waits for the reply.
			out.close();
			ObjectInputStream objIn = new ObjectInputStream(con.getInputStream()) {
				// the reply holds log members alone: a class of neither the JDK nor the product is refused
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					// Leading array markers are stripped first, so "[Ljava.lang.String;" is
					// checked as "java.lang.String;". A primitive array such as "[I" becomes one
					// letter and passes the length test.
					String name = desc.getName().replaceFirst("^\\[+L?", "");
					if (name.length() > 1 && !name.startsWith("java.") && !name.startsWith("zalmerio."))
						throw new InvalidClassException(desc.getName(), "not a class of a log list");
					return super.resolveClass(desc);
				}
			};
			// The reply begins with a member count. A count of 3 leads to exactly three readObject
			// calls.
			int size = objIn.readInt();
			if (size > -1) {
				members = new ModuleMember[size];
				for (int i = 0; i < members.length; i++) {
					members[i] = (ModuleMember) objIn.readObject();
				}
			} else {
				// Any negative count yields an empty array rather than null.
				members = new ModuleMember[0];
			}
			objIn.close();
		} catch (Exception e) {
			throw e;
		}
		return members;

	}

	/**
	 * Uses the same defaults as getLogListFromHost except for the application id. logId is passed
	 * to the encoder unchanged.
	 */
	public static boolean logVerification(String host, String context, String port, String user, String password,
			String protocol, String logId) throws Exception {
		boolean result = false;
		if (user == null)
			user = "";
		if (password == null)
			password = "";
		if (context == null || context.length() == 0)
			context = "logeye";
		if (protocol == null || protocol.length() == 0)
			protocol = "http";
		String url = protocol + "://" + host + ":" + port + "/" + context + "/" + remoteApi;
		String params = "command=logVerification&user=" + ProxyLogBrowser.encode(user) + "&password=" + ProxyLogBrowser.encode(password)
				+ "&logId=" + ProxyLogBrowser.encode(logId);
		AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(),
				"CHANGE", "save/edit log", "LOGS", "try to get logs from " + protocol + "://" + host + ":" + port + "/"
						+ context + "/" + remoteApi + "?command=getLogList&user=" + user + "&password=*****&logId="
						+ logId);

		URL u = new URL(url);
		URLConnection con = u.openConnection();
		con.setUseCaches(false);
		con.setDoInput(true);
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		OutputStream out = con.getOutputStream();
		out.write(params.getBytes("UTF-8"));
		out.close();
		ObjectInputStream objIn = new ObjectInputStream(con.getInputStream());
		// The whole reply is a stream header followed by one boolean, returned as is.
		result = objIn.readBoolean();

		objIn.close();

		return result;
	}

	public static void main(String[] args) {

	}

}
