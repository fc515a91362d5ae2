<%@ page import="java.io.ObjectInputStream" %><%
	// The first half of a remote log request (see zalmerio.eye.remote.com.HttpComManager): the
	// client posts the request's argument object; logapi.jsp takes it by the same requestId.
	String requestId = request.getParameter("requestId");
	ObjectInputStream in = new ObjectInputStream(request.getInputStream());
	if (in.readInt() == 1 && requestId != null && requestId.length() > 0)
		application.setAttribute("logInApi." + requestId, in.readObject());
	in.close();
%>
