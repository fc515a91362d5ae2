/*
 * Scheduled task that calls the URL of a configured HTTP account and reads the response to its
 * end. The account id is read from and written to the task's XML configuration, and updateTasks
 * remaps it through an id map. execute registers the task, substitutes task data into the account
 * URL, re-encodes its query, logs and audits the call, and drains the response. Any run that gets
 * past registration reaches unRegister in the finally block.
 */
package zalmerio.eye.automation.tasks.url;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.http.HttpAccount;
import zalmerio.eye.pack.PackingUnitIdsMaps;
import zalmerio.eye.site.SystemUserConext;

public class URLTask extends XpoTask {
	
	public final String ATT_HTTP_ACC_ID = "HttpAccountId";
	public static final String TYPE_URL = "url";
	
	/**
	 * Id of the HttpAccount in the AddressBook whose URL the task calls. It stays null until it is
	 * configured or set.
	 */
	private String httpAccountId = null;

	static Logger evtlog = Logger.getLogger("events");
	
	public String getHttpAccountId() {
		return httpAccountId;
	}
	public void setHttpAccountId(String httpAccountId) {
		this.httpAccountId = httpAccountId;
	}
	
	@Override
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		setHttpAccountId(elem.getAttribute(ATT_HTTP_ACC_ID));
	}
	
	public Element getConfiguration(Document doc) {
		Element elem  = super.getConfiguration(doc);
		elem.setAttribute("classKey" ,"zalmerio.eye.automation.tasks.url.URLTask");
		elem.setAttribute(ATT_HTTP_ACC_ID,getHttpAccountId());
		return elem;
	}
	
	public String getType() {
		return TYPE_URL;
	}
	
	public String getDisplayType() {
		return "URL";
	}
	

	public URLTask() {}
	
	public void execute() {
		InputStream in = null;
		// A disabled task returns before registering, so there is nothing to unregister.
		if (isDisabled())
			return;
		
		// When register refuses, the method returns before the try block, so unRegister in the
		// finally block is not called for this run.
		boolean canRun  = register();
		if(! canRun){
			log.error("Cannot execute task " + getName());
			return;
		}
		
		URL url = null;
		
		try{
			HttpAccount account = (HttpAccount)AddressBook.getInstance().getAccountById(getHttpAccountId());
			// A missing account, or an account without a URL, ends the run quietly, and the
			// finally block still unregisters the task.
			if (account == null || account.getUrl() == null)
				return;
			url = account.getUrl();
			
			String  urlStr = url.toString();
			// Task data is substituted into the URL text. A null result keeps the account URL
			// unchanged.
			urlStr  = replaceStringfromTaskData(urlStr);
			
			if ( urlStr != null ) {				
				int index = urlStr.indexOf("?");
				// For a URL with '?', the text before it comes from the substituted string. The
				// query comes from the account URL; each parameter name and value is form-encoded as UTF-8.
				if ( index > -1 ) {
					String query = url.getQuery();
					// For example, a query "q=a b&flag" becomes "q=a+b&flag", and it replaces
					// whatever follows '?' in the substituted text.
					query = encodeQuery(query);
					urlStr = urlStr.substring(0, index);
					urlStr = urlStr + "?" + query;
				}			
				url = new URL(urlStr);
			}
			
			this.evtlog.info("[url] Connected to URL: " + url);
			status.addStatus("[url] Connected to URL: " + url);
			
			AuditManager
			.getInstance()
			.write(
					10,
					SystemUserConext.getSystemUserContext(),
					"CHANGE",
					"execute HTTP task",
					"TASKS",
					"url is "+url);	
			
			in = url.openStream();
			
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			
			status.addStatus("Reading data...");
			// the response is read fully and discarded
			while (br.readLine() != null) {				
			}
			in.close();
			url.openConnection();
		}catch(Exception e){			
			// Any failure, such as a malformed substituted URL or an I/O error, is logged with the
			// URL when one was resolved, and it is not rethrown.
			log.error("Failed to execute URL task" + (url != null ? " for " + url : ""), e);
		}finally{
			if(in != null){
				try {
					in.close();
					status.addStatus("Closing.");	
				} catch (Exception  e) {}
			}
			unRegister();
		}
	}
	
	/**
	 * Splits on '&' with limit -1, so empty pieces are kept. The name and the value around the
	 * first '=' are form-encoded separately, and a piece without '=' is encoded whole. For
	 * example, "a=1=2&&b" gives "a=1%3D2&&b".
	 */
	private static String encodeQuery(String query) throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		String[] params = query.split("&", -1);
		for (int i = 0; i < params.length; i++) {
			if (i > 0)
				sb.append('&');
			int eq = params[i].indexOf('=');
			if (eq < 0) {
				sb.append(URLEncoder.encode(params[i], "UTF-8"));
			} else {
				sb.append(URLEncoder.encode(params[i].substring(0, eq), "UTF-8"));
				sb.append('=');
				sb.append(URLEncoder.encode(params[i].substring(eq + 1), "UTF-8"));
			}
		}
		return sb.toString();
	}
	
	public void updateTasks(PackingUnitIdsMaps idsMap) {
		// A null map, a null id or an id that has no mapping leaves the account id unchanged.
		if (idsMap == null || httpAccountId == null)
			return ;
		if(idsMap.getAccountsIdsMapping().containsKey(httpAccountId))
			httpAccountId = (String) idsMap.getAccountsIdsMapping().get(httpAccountId);
	}
}
