<%@ page import="java.io.ObjectOutputStream,org.w3c.dom.Element,zalmerio.eye.ModuleMember,zalmerio.eye.SiteManagment,zalmerio.eye.security.WebSecurityManager,zalmerio.eye.util.XMLUtil" %><%
	// The remote configuration API (see zalmerio.eye.remote.RemoteApiHelper and ProxyLogBrowser),
	// for a user of this server: getLogList answers the number of logs and the logs (-1 when the
	// user is refused), logVerification whether the log exists, getLogConfiguration a status (0 when
	// found) and the log's XML configuration.
	String command = request.getParameter("command");
	String logId = request.getParameter("logId");
	WebSecurityManager security = WebSecurityManager.getInstance();
	boolean allowed = !security.isSecurityEnabled() || security.autenticate(request.getParameter("user"), request.getParameter("password")) != null;
	response.setContentType("application/octet-stream");
	ObjectOutputStream objOut = new ObjectOutputStream(response.getOutputStream());
	if ("getLogList".equals(command)) {
		ModuleMember[] members = allowed ? SiteManagment.getInstance().getAllLogBrowsersIds() : null;
		objOut.writeInt(members == null ? -1 : members.length);
		for (int i = 0; members != null && i < members.length; i++)
			objOut.writeObject(members[i]);
	} else if ("logVerification".equals(command)) {
		objOut.writeBoolean(allowed && logId != null && SiteManagment.getInstance().getBrowserElem(logId, true) != null);
	} else if ("getLogConfiguration".equals(command)) {
		Element elem = allowed && logId != null ? SiteManagment.getInstance().getBrowserElem(logId, true) : null;
		objOut.writeInt(elem == null ? 1 : 0);
		if (elem != null)
			objOut.writeObject(XMLUtil.getXml(elem, true));
	}
	objOut.close();
%>
