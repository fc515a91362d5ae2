/*
 * Carries one widget action call: its parameter map, the JobStatus to report to, the expected
 * result type (such as none, url or xml), the user context and a base URL, all set by the caller
 * before execution.
 */
package zalmerio.eye.site.widgets.actions;

import java.util.HashMap;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.site.UserContext;

public class WidgetActionRequest {

	public static final String NO_RESULT_TYPE = "none";
	public static final String URL_TYPE = "url";
	public static final String XML_TYPE = "xml";
	
	protected HashMap params = new HashMap();
	protected JobStatus status = null;
	
	protected String resultType = null;
	
	protected UserContext context = null;
	protected String baseUrl = null;



	public JobStatus getStatus() {
		return status;
	}

	public void setStatus(JobStatus status) {
		this.status = status;
	}

	public HashMap getParams() {
		return params;
	}
	public void setParams(HashMap params) {
		this.params = params;
	}
	/**
	 * Always reads straight from the params map, so params must not have been set to null.
	 */
	public Object getAttribute(String key){		
		Object result = null;
		if(result == null)
			result = params.get(key);
		return result;
	}

	public String getResultType() {
		return resultType;
	}

	public void setResultType(String resultType) {
		this.resultType = resultType;
	}

	public UserContext getContext() {
		return context;
	}

	public void setContext(UserContext context) {
		this.context = context;
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}
	
	
	
}
