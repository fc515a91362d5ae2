/*
 * Sends and receives ZalmeRioMessage objects to one HTTP API endpoint using Java serialization.
 * sendMessage stamps the session id and posts the message with action=send, and receiveMessage
 * later fetches a reply for the same message id with action=receive. sendMessage stores the id in
 * a field, so a receive must follow the send it belongs to, and one executer handles one exchange
 * at a time. Attached files travel after the object on the same stream through MessageFileUtil.
 */
package zalmerio.common.messaging.http;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.GZIPInputStream;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.common.messaging.ZalmeRioMessageExecuter;
import zalmerio.common.messaging.util.MessageFileUtil;

public class ZalmeRioHttpMessageExecuter extends ZalmeRioMessageExecuter {

    protected ZalmeRioHttpClientCommunication httpComm = null;
    protected String messageId = null;
    /**
     * Starts as a relative path; initCom turns it into the absolute endpoint.
     */
    protected String remoteApi = "message/messageApi.jsp";

    public ZalmeRioHttpMessageExecuter(ZalmeRioHttpClientCommunication comm) {
        super();
        httpComm = comm;
        initCom();
    }

    public void initCom() {
        String url = httpComm.getZalmerioUrl();
        if (url == null || url.length() == 0) {
            remoteApi = httpComm.getProtocol() + "://" + httpComm.getHost() + ":" + httpComm.getPort() + "/" + httpComm.getContext() + "/" + remoteApi;
        }
		else {
            if (!url.endsWith("/")) {
                url += "/";
            }
            remoteApi = url + remoteApi;
        }
    }

    public void sendMessage(ZalmeRioMessage msg) {
        messageId = msg.getMessageId();


        // The message's session id is overwritten only when the connection holds one.
        if (httpComm.getSessionId() != null) {
            msg.setSessionId(httpComm.getSessionId());
        }

        try {
            sendDataObject(msg);
        }
		catch (Exception e) {
            // Send failures are printed and not rethrown, so the caller gets no error.
            e.printStackTrace();
        }

    }

    public ZalmeRioMessage receiveMessage() {
        ZalmeRioMessage message = null;
        try {
            // Before any sendMessage the id is null, and the query then carries the text "null".
            String urls = remoteApi + "?messageId=" + getMessageId() + "&action=receive";
            URL url = new URL(urls);
            URLConnection con = url.openConnection();
            con.setRequestProperty("Content-Type", "application/octet-stream");
            InputStream is = null;

            is = con.getInputStream();
            // The reply body is read as gzip-compressed data, while sendDataObject writes its
            // request body uncompressed.
            GZIPInputStream zis = new GZIPInputStream(is);
            ObjectInputStream objIn = new ObjectInputStream(zis);
            // Matches the flag int written by sendDataObject; its value is ignored and an object
            // is always read next.
            objIn.readInt();
            message = (ZalmeRioMessage) objIn.readObject();

            // Replaces each attached File in the message with a temp file holding the received
            // bytes, in the order they were written.
            MessageFileUtil.readFiles(objIn, message);

            objIn.close();
        }
		catch (Exception e) {
            e.printStackTrace();
        }

        // Any failure gives a placeholder message with an "error" property instead of null.
        if (message == null) {
            message = new ZalmeRioMessage();
            message.setProperty("error", "Unable to receive message");
        }
        return message;
    }

    public void sendDataObject(ZalmeRioMessage msg) throws Exception {
        try {
            String urls = remoteApi + "?messageId=" + getMessageId() + "&action=send";

            URL url = new URL(urls);
            URLConnection con = url.openConnection();

            con.setUseCaches(false);
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/octet-stream");

            // Wire layout: an int flag (0 for no message, 1 otherwise), then the serialized
            // message, then for each attached file a long length followed by its bytes.
            ObjectOutputStream objOut = new ObjectOutputStream(con.getOutputStream());
            if (msg == null) {
                objOut.writeInt(0);
            }
			else {
                objOut.writeInt(1);
                objOut.writeObject(msg);

                MessageFileUtil.writeFiles(objOut, msg);

            }
            objOut.flush();
            objOut.close();
            // Requesting the input stream completes the HTTP request and waits for the response;
            // the response body is not read.
            con.getInputStream();
        }
		catch (Exception e) {
            throw e;
        }
    }

    public String getMessageId() {
        return messageId;
    }

}
