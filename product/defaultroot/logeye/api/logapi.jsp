<%@ page import="java.io.ObjectOutputStream,java.util.List,java.util.zip.GZIPOutputStream,zalmerio.eye.LogBrowsingManager,zalmerio.eye.SiteManagment,zalmerio.eye.data.aggregate.AggregationManager,zalmerio.eye.data.aggregate.admin.LogAggregationConf,zalmerio.eye.data.index.IndexedObject,zalmerio.eye.data.index.SearchEngineManager,zalmerio.eye.data.index.SearchQuery,zalmerio.eye.data.linear.LinearDataBuilder,zalmerio.eye.data.linear.LinearDataQuery,zalmerio.eye.data.source.DataReference,zalmerio.eye.data.source.LinearDataSource,zalmerio.eye.remote.RemoteSessionMgr,zalmerio.eye.remote.Session" %><%!
	/** A remote client's session: the log it reads. */
	public static class LogSession extends Session {
		LogBrowsingManager lbm;
	}
%><%
	// The server side of a remote (proxy) log (see zalmerio.eye.remote.com.HttpComManager): runs the
	// command on the session's log, with the argument object posted to logInApi.jsp under the same
	// requestId, and answers the status (0 when done) and the command's result, gzipped.
	String command = request.getParameter("command");
	String data = request.getParameter("data");
	String logId = request.getParameter("logId");
	String requestId = request.getParameter("requestId");
	Object arg = null;
	if (requestId != null && requestId.length() > 0) {
		arg = application.getAttribute("logInApi." + requestId);
		application.removeAttribute("logInApi." + requestId);
	}
	RemoteSessionMgr sessions = RemoteSessionMgr.getInstance();
	int status = 0;
	Object result = null;
	try {
		if ("registerSession".equals(command)) {
			LogSession remote = new LogSession();
			remote.lbm = SiteManagment.getInstance().getLogBrowserManager(logId, false, true, true);
			if (remote.lbm == null)
				status = 1;
			else
				result = sessions.registerSession(remote);
		} else {
			LogSession remote = (LogSession) sessions.getSession(request.getParameter("sessionId"));
			if (remote == null) {
				status = 1;
			} else if ("unregisterSession".equals(command)) {
				sessions.unregisterSsesion(remote.getId());
				remote.lbm.dispose();
			} else {
				LinearDataBuilder builder = remote.lbm.getDefaultLinearDataBuilder();
				LinearDataSource ds = builder.getLinearDataSource();
				if ("getLinearRecords".equals(command))
					result = builder.getLinearRecords((LinearDataQuery) arg);
				else if ("getRecordsFromData".equals(command))
					result = builder.getRecordsFromData(arg);
				else if ("getRecordsFromStringData".equals(command))
					result = builder.getRecordsFromStringData((String) arg);
				else if ("getRecordsFromStringDataWithRef".equals(command))
					result = builder.getRecordsFromStringData((String) ((List) arg).get(0), (DataReference) ((List) arg).get(1));
				else if ("getCurrentReference".equals(command))
					result = builder.getCurrentReference();
				else if ("getDataBuilderReference".equals(command))
					result = builder.getDataBuilderReference();
				else if ("goTo".equals(command))
					builder.goTo((DataReference) arg);
				else if ("goToDataBuilderReference".equals(command))
					builder.goToDataBuilderReference((DataReference) arg);
				else if ("reset".equals(command))
					builder.reset();
				else if ("cancel".equals(command))
					builder.cancel();
				else if ("dispose".equals(command))
					remote.lbm.dispose();
				else if ("next".equals(command))
					result = ds.next();
				else if ("prev".equals(command))
					result = ds.prev();
				else if ("goToByRef".equals(command))
					ds.goToByRef((DataReference) arg);
				else if ("getRef".equals(command))
					result = ds.getRef();
				else if ("getMedianRef".equals(command))
					result = ds.getMedianRef((DataReference) ((List) arg).get(0), (DataReference) ((List) arg).get(1));
				else if ("goStart".equals(command))
					ds.goStart();
				else if ("goEnd".equals(command))
					ds.goEnd();
				else if ("update".equals(command))
					ds.update();
				else if ("getDataRefComparator".equals(command))
					result = ds.getDataRefComparator();
				else if ("getDataReferenceBuilder".equals(command))
					result = ds.getDataReferenceBuilder();
				else if ("getDataReference".equals(command))
					result = ds.getDataReferenceBuilder().getDataReference();
				else if ("getTitle".equals(command))
					result = ds.getDataReferenceBuilder().getTitle();
				else if ("getJobStatus".equals(command))
					result = ds.getJobStatus();
				else if ("setTotalDataSource".equals(command))
					ds.setTotalDataSource(Integer.parseInt(data));
				else if ("getDataViewMode".equals(command))
					result = new Integer(ds.getDataViewMode());
				else if ("setDataViewMode".equals(command))
					ds.setDataViewMode(Integer.parseInt(data));
				else if ("search".equals(command))
					result = SearchEngineManager.getInstance().getDefaultSearchAdapter().search((SearchQuery) arg);
				else if ("isIndexed".equals(command))
					result = Boolean.valueOf(SearchEngineManager.getInstance().getDefaultIndexAdapter().isIndexed(new IndexedObject(logId)));
				else if ("getAggResults".equals(command)) {
					LogAggregationConf conf = (LogAggregationConf) arg;
					conf.setLogId(logId);
					conf.setExternalLbm(remote.lbm);
					AggregationManager aggMgr = new AggregationManager(conf);
					aggMgr.aggregate(false);
					result = aggMgr.getTaresult();
				} else
					status = 1;
			}
		}
	} catch (Exception e) {
		application.log("remote log command " + command + " failed", e);
		status = 1;
	}
	response.setContentType("application/octet-stream");
	ObjectOutputStream objOut = new ObjectOutputStream(new GZIPOutputStream(response.getOutputStream()));
	objOut.writeInt(status);
	objOut.writeObject(result);
	objOut.close();
%>
