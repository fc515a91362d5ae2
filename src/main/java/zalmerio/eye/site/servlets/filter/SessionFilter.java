/*
 * A servlet filter that, when configuration enables it, lets a request pass without a permission
 * check if its servlet path contains an allowed URL fragment or ends with an allowed static-file
 * suffix. Any other request goes to the web security manager, and the chain stops when permission
 * is refused. The allowed lists are read once in init, while the on/off switch is reread on every
 * request.
 */
package zalmerio.eye.site.servlets.filter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.config.PropertyManager;
import zalmerio.eye.security.WebSecurityManager;
import zalmerio.eye.security.ZalmerioSecurityManager;

public class SessionFilter implements Filter  {
	
	private static final Logger log = Logger.getLogger(SessionFilter.class);
	private boolean isActive;
	private ArrayList allowedStaticFilesList;
	private int numberOfAllowedStaticFiles;
	private ArrayList allowedUrlsList;
	private int numberOfAllowedUrls;
	
	public void destroy() {
		
	}

	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
		ZalmerioSecurityManager securityManager = ZalmerioSecurityManager.getInstance();
		// The switch is read on every request, with false as its default, so changing the property
		// takes effect without restarting the filter.
		isActive = Configuration.getInstance()
									.getPropertiesManager()
									.getPropertyAsBoolean("zalmerio.eye.security.sessionFilter.isActive" , false);
		
		
		if ( isActive ) {
			// When security is disabled the matching still runs but only feeds debug logging,
			// because the check below needs security enabled. With security enabled, checks happen
			// only if allowed URLs were configured and security is not being enabled right now.
			if (!securityManager.isEnabled() || 
					(allowedUrlsList != null 
						&& securityManager.isEnabled() && !securityManager.isEnablingSecurity())) {
				
				HttpServletRequest request  = (HttpServletRequest)req;
				HttpServletResponse  response = (HttpServletResponse)res;
	
				String url = request.getServletPath();
	
				
				boolean allowedRequest = false;
				int i;
				
				// Matching is by substring: with login listed, /login.jsp is allowed. A count of
				// zero, which is left when the property is absent, skips the loop.
				for (i=0;i<numberOfAllowedUrls;i++){
						if (url.indexOf((String)allowedUrlsList.get(i)) != -1) {
							allowedRequest = true;
							break;
						}
				}
				if (!allowedRequest) { 
					for (i=0;i<numberOfAllowedStaticFiles;i++){
						// Matching is by suffix: with .css listed, /css/main.css passes.
						if (url.endsWith((String)allowedStaticFilesList.get(i))) {
							allowedRequest = true;
							break;
						}
					}
				}
				
				if (log.isDebugEnabled()) {
					boolean debugAllUrls = Configuration.getInstance()
													.getPropertiesManager()
													.getPropertyAsBoolean("zalmerio.eye.security.sessionFilter.debugAllUrls", false);
					
					if (debugAllUrls) {
						log.debug("session filter activity: "
								+ "url=" + url + ", "
								+ "sessionId=" + ((request.getSession()==null)?"N/A":request.getSession().getId()) + ", "
								+ "remote ip=" + request.getRemoteAddr());
					}
				}
				if ( !allowedRequest && securityManager.isEnabled() ) {
						WebSecurityManager webSecurityManager = WebSecurityManager.getInstance();
						if (!webSecurityManager.checkForPermission(request, response,null, true)) {
							if (log.isDebugEnabled()) {
								boolean debugInvalidUrls = Configuration.getInstance()
														.getPropertiesManager()
														.getPropertyAsBoolean("zalmerio.eye.security.sessionFilter.debugInvalidUrls", false);
								if (debugInvalidUrls) {
									log.debug("session filter activity: "
											+"invalid url=" + url + ", "
											+ "sessionId=" + ((request.getSession()==null)?"N/A":request.getSession().getId()) + ", "
											+"remote ip=" + request.getRemoteAddr());
								}
							}
							// Returning without calling the chain ends the request in this filter.
							return;
						}
				}
			}
		}
		chain.doFilter(req, res);
	}

	public void init(FilterConfig config) throws ServletException {
		PropertyManager propertiesManager = 
			Configuration.getInstance().getPropertiesManager();
		
		String allowedUrls = 
				propertiesManager.getProperty("zalmerio.eye.security.sessionFilter.allowedUrls");
		
				
		if (allowedUrls != null){
			// Tokens are split on commas and not trimmed, so the value "login, logout" stores "
			// logout" with its leading space. Empty tokens between commas are dropped.
			StringTokenizer token = new StringTokenizer(allowedUrls,",");
			allowedUrlsList = new ArrayList();
			while(token.hasMoreTokens() ) {
				allowedUrlsList.add(token.nextToken());
			}
			numberOfAllowedUrls = allowedUrlsList.size();
		}
		
		String allowedStaticFiles = 
			propertiesManager.getProperty("zalmerio.eye.security.sessionFilter.allowedStaticFiles");
							
		// An absent property leaves the list null and its count at zero, which turns off this kind
		// of match.
		if (allowedStaticFiles !=null) {
			StringTokenizer token = new StringTokenizer(allowedStaticFiles,",");
			allowedStaticFilesList = new ArrayList();
			while(token.hasMoreTokens()) {
				allowedStaticFilesList.add(token.nextToken());
			}
			numberOfAllowedStaticFiles = allowedStaticFilesList.size();
		}
	}

}
