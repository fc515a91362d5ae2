/*
 * Client for a remote log server that exchanges Java-serialized objects over HTTP. initCom turns
 * the three relative endpoint paths into absolute URLs built from protocol, host, port and
 * context, then registers a session whose id goes on every later request. Each command takes two
 * steps: sendDataObject uploads the optional payload under a fresh request id, then a request to
 * the main endpoint sends the command, data, session id, log id and that same request id so the
 * server can match them. The gzip-compressed object response is either handed to the caller or
 * reduced to a success flag.
 */
package zalmerio.eye.remote.com;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URL;
import java.net.URLConnection;
import java.rmi.server.UID;
import java.util.zip.GZIPInputStream;

import org.apache.log4j.Logger;

public class HttpComManager {

	/**
	 * Empty until initCom registers a session, so requests sent before that carry an empty
	 * sessionId.
	 */
	protected String sessionId = "";
	static Logger log = Logger.getLogger(HttpComManager.class);
	/**
	 * These hold relative paths until initCom rewrites them into full URLs.
	 */
	protected String remoteApiUrl = "api/logapi.jsp";
	protected String remoteSendApiUrl = "api/logInApi.jsp";
	protected String remoteConfApiUrl = "api/logConfApi.jsp";

	/**
	 * These defaults apply unless the setters run before initCom.
	 */
	protected String host = "127.0.0.1";
	protected String port = "30303";

	protected String context = "logeye";
	protected String protocol = "http";

	public HttpComManager() {
	}

	public void initCom(String remoteLogId) {
		remoteApiUrl = getProtocol() + "://" + getHost() + ":" + getPort() + "/" + getContext() + "/" + remoteApiUrl;
		remoteSendApiUrl = getProtocol() + "://" + getHost() + ":" + getPort() + "/" + getContext() + "/" + remoteSendApiUrl;
		remoteConfApiUrl = getProtocol() + "://" + getHost() + ":" + getPort() + "/" + getContext() + "/" + remoteConfApiUrl;

		try {
			// Registration runs while sessionId is still empty; if it fails, the error is only
			// logged and sessionId keeps its earlier value.
			setSessionId(registerSession(remoteLogId));
		} catch (Exception e) {
			log.error("failed to register sesison ", e);
		}
	}

	public String registerSession(String remoteLogId) throws Exception {
		// The log id goes as the logId URL parameter, and no payload is uploaded.
		ObjectInputStream ois = getObjStreamForParams("registerSession", "", remoteLogId);
		// A code of 0 means the session id string follows; any other code throws.
		int code = ois.readInt();
		if (code == 0) {
			String id = (String) ois.readObject();
			ois.close();
			return id;
		} else {
			throw new Exception("Cant register session on " + getHost());
		}
	}

	public boolean unregistreSession(String remoteLogId) throws Exception {
		// The current session id is sent in the data parameter so the server knows which session
		// to drop.
		return executeCommandForParams("unregisterSession", getSessionId(), remoteLogId);
	}

	public ObjectInputStream getObjStreamForParams(String command, String data, String remoteLogId) throws Exception {
		return getObjStreamForParams(command, data, null, remoteLogId);
	}

	public String sendDataObject(Serializable dataObj) throws Exception {
		// With no payload nothing is uploaded, and the empty request id is sent in the command URL
		// that follows.
		if (dataObj == null)
			return "";
		String reqId = (new UID()).toString();
		try {

			String urls = remoteSendApiUrl + "?requestId=" + reqId + "&sessionId=" + sessionId;
			URL u = new URL(urls);
			URLConnection con = u.openConnection();
			con.setUseCaches(false);
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/octet-stream");
			ObjectOutputStream objOut = new ObjectOutputStream(con.getOutputStream());
			// The body is the int 1 followed by the object.
			objOut.writeInt(1);
			objOut.writeObject(dataObj);
			objOut.flush();
			objOut.close();
			// reading the response completes the request
			con.getInputStream();
			return reqId;

		} catch (Exception e) {
			log.error("couldnt get data from remote ", e);
			throw e;
		}

	}

	public ObjectInputStream getObjStreamForParams(String command, String data, Serializable dataObj, String remoteLogId) throws Exception {
		return getObjStreamForParams(remoteApiUrl, command, data, dataObj, remoteLogId);
	}

	public ObjectInputStream getObjStreamForParams(String remoteUrl, String command, String data, Serializable dataObj,
			String remoteLogId) throws Exception {

		try {

			// The upload must finish before the command request, because the command points to the
			// payload only through this request id.
			String reqId = sendDataObject(dataObj);
			// The parameter values are appended as given, without URL encoding.
			String urls = remoteUrl + "?requestId=" + reqId + "&command=" + command + "&data=" + data + "&sessionId="
					+ sessionId + "&logId=" + remoteLogId;
			URL u = new URL(urls);
			URLConnection con = u.openConnection();
			con.setRequestProperty("Content-Type", "application/octet-stream");

			InputStream is = null;
			is = con.getInputStream();
			// The server must answer with gzip-compressed data, or this constructor throws. The
			// caller reads from the returned stream and must close it.
			GZIPInputStream zis = new GZIPInputStream(is);
			return new ObjectInputStream(zis);

		} catch (Exception e) {

			log.error("Error Occured ", e);
			throw e;
		}
	}

	public boolean executeCommandForParams(String command, String data, String remoteLogId) throws Exception {
		return executeCommandForParams(command, data, null, remoteLogId);
	}

	public boolean executeCommandForParams(String command, String data, Serializable dataObj, String remoteLogId) throws Exception {

		try {

			String reqId = sendDataObject(dataObj);

			String urls = remoteApiUrl + "?requestId=" + reqId + "&command=" + command + "&data=" + data + "&sessionId="
					+ sessionId + "&logId=" + remoteLogId;
			URL u = new URL(urls);
			URLConnection con = u.openConnection();
			con.setRequestProperty("Content-Type", "application/octet-stream");

			InputStream is = con.getInputStream();
			GZIPInputStream zis = new GZIPInputStream(is);
			ObjectInputStream objIn = new ObjectInputStream(zis);
			// Only the leading int is read: 0 maps to true and any other value to false. Network
			// or format errors are logged and rethrown.
			int status = objIn.readInt();
			objIn.close();
			if (status == 0)
				return true;
			else
				return false;

		} catch (Exception e) {
			log.error("failed to execute command ", e);
			throw e;

		}
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getRemoteApiUrl() {
		return remoteApiUrl;
	}

	/**
	 * A URL set after initCom is used exactly as given; one set before initCom is prefixed with
	 * protocol, host, port and context when initCom runs.
	 */
	public void setRemoteApiUrl(String remoteApiUrl) {
		this.remoteApiUrl = remoteApiUrl;
	}

	public String getRemoteSendApiUrl() {
		return remoteSendApiUrl;
	}

	public void setRemoteSendApiUrl(String remoteSendApiUrl) {
		this.remoteSendApiUrl = remoteSendApiUrl;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getContext() {
		return context;
	}

	public void setContext(String context) {
		this.context = context;
	}

	public String getRemoteConfApiUrl() {
		return remoteConfApiUrl;
	}

	public void setRemoteConfApiUrl(String remoteConfApiUrl) {
		this.remoteConfApiUrl = remoteConfApiUrl;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

}
