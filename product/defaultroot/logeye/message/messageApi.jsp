<%@ page import="java.io.ObjectInputStream,java.io.ObjectOutputStream,java.util.zip.GZIPOutputStream,zalmerio.common.messaging.MessageConsumerHandler,zalmerio.common.messaging.ZalmeRioMessage,zalmerio.common.messaging.http.HttpCommunicationManager,zalmerio.common.messaging.util.MessageFileUtil,zalmerio.eye.messaging.server.ZalmeRioMessageManager" %><%
	// The server side of the HTTP messaging: action=send takes the client's message and hands it to
	// its handler (the handler key names it, see conf/general/messagesHandlers.properties);
	// action=receive writes that handler's reply back, gzipped.
	String messageId = request.getParameter("messageId");
	String action = request.getParameter("action");
	HttpCommunicationManager commMgr = HttpCommunicationManager.getInstance();
	if ("send".equals(action)) {
		ObjectInputStream in = new ObjectInputStream(request.getInputStream());
		ZalmeRioMessage message = null;
		if (in.readInt() == 1) {
			message = (ZalmeRioMessage) in.readObject();
			MessageFileUtil.readFiles(in, message);
		}
		in.close();
		if (message != null && messageId != null) {
			MessageConsumerHandler handler = ZalmeRioMessageManager.getInstance().createMessageHandler(message);
			if (handler != null) {
				handler.messageArrived(message);
				commMgr.addHandler(messageId, handler);
			}
		}
	} else if ("receive".equals(action)) {
		MessageConsumerHandler handler = messageId == null ? null : commMgr.getHandler(messageId);
		if (messageId != null)
			commMgr.removeHandler(messageId);
		commMgr.clearHandlers();
		ZalmeRioMessage reply = handler == null ? null : handler.getResponse();
		if (reply == null) {
			reply = new ZalmeRioMessage();
			reply.setError("No handler for message " + messageId);
		}
		response.setContentType("application/octet-stream");
		ObjectOutputStream objOut = new ObjectOutputStream(new GZIPOutputStream(response.getOutputStream()));
		objOut.writeInt(1);
		objOut.writeObject(reply);
		MessageFileUtil.writeFiles(objOut, reply);
		objOut.close();
		if (handler != null)
			handler.dispose();
	}
%>
