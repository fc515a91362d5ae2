/*
 * Runs SessionFilter in a product process with security enabled and its allowed URLs and static
 * suffixes set. Each request is a proxy over TestProduct.request that answers the servlet path and
 * server fields itself. The response proxy records any redirect, and the chain marks a pass, so
 * each printed line reports what the filter did. Requests are filtered before and after a login
 * that shares their session array, and once more after the filter is switched off at runtime.
 */
package zalmerio.eye.site.servlets.filter;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.config.Configuration;
import zalmerio.eye.TestProduct;
import zalmerio.eye.security.WebSecurityManager;

/**
 * The session filter in a product root with security on: it lets through the allowed pages and
 * static files and the requests of a logged-in user, and redirects the others to the login; when
 * it is not active it lets everything through.
 */
public class SessionFilterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Filters requests to a few paths and prints "path=passed" or "path=the redirect". */
	public static class Scenario {
		static SessionFilter filter = new SessionFilter();

		static void filter(String key, String path, HttpSession[] session) throws Exception {
			HttpServletRequest base = TestProduct.request(new HashMap<String, String>(), new HashMap<String, String>(), null,
					null, session);
			HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(Scenario.class.getClassLoader(),
					new Class[] { HttpServletRequest.class }, (proxy, m, a) -> {
						if (m.getName().equals("getServletPath"))
							return path;
						if (m.getName().equals("getServerPort"))
							return 30303;
						if (m.getName().equals("getScheme"))
							return "http";
						if (m.getName().equals("getServerName"))
							return "localhost";
						if (m.getName().equals("isSecure"))
							return false;
						try {
							// Delegated calls are unwrapped from InvocationTargetException so the
							// filter sees the original exception.
							return m.invoke(base, a);
						} catch (InvocationTargetException e) {
							throw e.getCause();
						}
					});
			// The value stays stopped if the filter neither redirects nor calls the chain.
			String[] result = { "stopped" };
			HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(Scenario.class.getClassLoader(),
					new Class[] { HttpServletResponse.class }, (proxy, m, a) -> {
						if (m.getName().equals("sendRedirect"))
							result[0] = (String) a[0];
						// A proxy method with a primitive return type cannot return null without a
						// NullPointerException, so int and boolean calls get 0 and false instead.
						return m.getReturnType() == int.class ? Integer.valueOf(0)
								: m.getReturnType() == boolean.class ? Boolean.FALSE : null;
					});
			FilterChain chain = (req, res) -> result[0] = "passed";
			filter.doFilter(request, response, chain);
			System.out.println(key + "=" + result[0]);
		}

		public static void main(String[] args) throws Exception {
			// One static filter is initialised once and reused for every request.
			filter.init(null);
			HttpSession[] session = new HttpSession[1];
			filter("page", "/index.jsp", session);
			filter("allowedUrl", "/security/auth/login.jsp", session);
			filter("allowedFile", "/css/main.css", session);
			Map<String, String> form = new HashMap<String, String>();
			form.put("username", "admin");
			form.put("password", "admin");
			System.out.println("login=" + WebSecurityManager.getInstance()
					.login(TestProduct.request(form, Collections.<String, String> emptyMap(), null, null, session)));
			// This request uses the same session array as the login, so the filter sees the
			// logged-in session and lets the page through.
			filter("loggedIn", "/index.jsp", session);
			// The property changes after init, yet the next request passes, so the filter reads
			// isActive on each request.
			Configuration.getInstance().getPropertiesManager().setProperty("zalmerio.eye.security.sessionFilter.isActive", "false");
			filter("inactive", "/index.jsp", new HttpSession[1]);
		}
	}

	@Test
	public void letsThroughOrRedirectsAsItsPropertiesSay() throws Exception {
		File root = TestProduct.make(tmp.getRoot());
		File conf = new File(root, "conf/general/Zalmerio.xml");
		TestProduct.write(root, "conf/general/Zalmerio.xml",
				TestProduct.read(conf).replace("isEnabled=\"false\"", "isEnabled=\"true\""));
		TestProduct.write(root, "conf/general/ZalmerioPropDef.properties",
				"zalmerio.eye.security.sessionFilter.isActive=true\n"
						+ "zalmerio.eye.security.sessionFilter.allowedUrls=/security/auth/,/message/\n"
						+ "zalmerio.eye.security.sessionFilter.allowedStaticFiles=.css,.gif\n");
		String out = TestProduct.run(root, Scenario.class);
		// A page outside the allowed URLs, requested without a login, is redirected to the logout
		// redirect page under /logeye.
		assertEquals(out, "/logeye/security/auth/logoutRedirect.jsp", TestProduct.value(out, "page"));
		assertEquals(out, "passed", TestProduct.value(out, "allowedUrl"));
		assertEquals(out, "passed", TestProduct.value(out, "allowedFile"));
		assertEquals(out, "true", TestProduct.value(out, "login"));
		assertEquals(out, "passed", TestProduct.value(out, "loggedIn"));
		assertEquals(out, "passed", TestProduct.value(out, "inactive"));
	}
}
