/*
 * Builds the application's absolute root URL from a servlet request, formats dates with patterns
 * read from configuration, and assembles small XML result strings for admin and message replies.
 * The root URL is either a configured mail base URL or is put together from the protocol, host,
 * port and base directory of the request. By default localhost is replaced by the machine name.
 * The two shared SimpleDateFormat instances are not thread-safe, so formatDefaultDate locks each
 * one around every format call.
 */
package zalmerio.eye.site;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import zalmerio.config.Configuration;

public class SiteUtil {

	protected static final String dateFormatStr = Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormat", "MM/dd/yyyy HH:mm:ss");
	protected static final String millisecondsSeperator = Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormatMillisecondsSeperator", ".");

	public static final SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatStr);
	/**
	 * Same pattern followed by the configured separator and three millisecond digits; the defaults
	 * give MM/dd/yyyy HH:mm:ss.SSS.
	 */
	public static final SimpleDateFormat msDateFormat = new SimpleDateFormat(dateFormatStr + millisecondsSeperator  + "SSS");

	/**
	 * Defaults to replacing localhost and ignoring the configured custom URL.
	 */
	public static String getApplicationRoot(HttpServletRequest request) {
		return getApplicationRoot(request, true);
	}

	public static String getApplicationRoot(HttpServletRequest request, boolean replaceLocalhost) {
		return getApplicationRoot(request, replaceLocalhost, false);
	}

	public static String getApplicationRoot(HttpServletRequest request, boolean replaceLocalhost, boolean useCustomUrl) {
		if(useCustomUrl) {
			// get custom url
			String url = null;
			String mailBaseUrl = Configuration.getInstance().getPropertiesManager().getProperty("mail.link.baseUrl");
			// An unset or empty mail.link.baseUrl falls through to building the URL from the
			// request; a set one is returned with a trailing slash ensured.
			if(mailBaseUrl != null && mailBaseUrl.length() > 0) {
				url = mailBaseUrl;
				if(!url.endsWith("/")) {
					url += "/";
				}
				return url;
			}
		}

		// otherwise compose using the request data
		String result = "";

		// detect protocol
		String protocol = "http://";
		// Only the scheme of the request URL decides; anything not starting with https gets http.
		if(request.getRequestURL().toString().toLowerCase().startsWith("https")) {
			protocol = "https://";
		}
		result += protocol;

		// add server name
		String host = request.getServerName();
		if(host == null || host.length() == 0 ||
				(replaceLocalhost && (host.equalsIgnoreCase("localhost") || host.equalsIgnoreCase("127.0.0.1")))) {
			host = Configuration.getMachineName();
		}
		result += host;

		// add server port
		int port = request.getServerPort();
		String portStr = "";
		if(port > 0) {
			try {
				portStr = String.valueOf(port);
			} catch(Exception e) {
				portStr = "";
			}
		}
		if(portStr != null && portStr.length() > 0) {
			result += ":" + portStr;
		}

		// get base directory
		String baseDir = getBaseDirectory(request);

		result += baseDir;
		return result;
	}

	public static String getBaseDirectory(HttpServletRequest request) {
		// get base directory from the request, then from the context path
		String result = null;
		result = request.getParameter("BASE_DIRECTORY");
		// A BASE_DIRECTORY parameter is kept only when it is a bare path; one with a scheme or
		// host is dropped in favour of the context path plus a slash, e.g. context /app gives
		// /app/ and the root context gives /.
		if(result != null && !isPathOnly(result)) {
			result = null;
		}

		if(result == null) {
			result = request.getContextPath();
			if(result != null) {
				result += "/";
			}
		}

		if(result == null) {
			result = "/logeye/";
		}

		return result;
	}

	private static boolean isPathOnly(String dir) {
		// Rejects relative values and protocol-relative ones such as //host/x, then requires the
		// URI parser to find no scheme and no authority; unparsable input counts as not a path.
		if(!dir.startsWith("/") || dir.startsWith("//")) {
			return false;
		}
		try {
			URI uri = new URI(dir);
			return uri.getScheme() == null && uri.getRawAuthority() == null;
		} catch(URISyntaxException e) {
			return false;
		}
	}

	public static String formatDefaultDate(Date d, boolean addMS) {
		if(d == null) {
			return null;
		}
		SimpleDateFormat format = addMS? msDateFormat : dateFormat;
		String str;
		synchronized(format) {
			str = format.format(d);
		}
		return str;
	}

	public static String formatDefaultDate(long time, boolean addMS) {
		// Zero or negative times, including the epoch itself, give null rather than a formatted
		// date.
		if(time <= 0) {
			return null;
		}
		return formatDefaultDate(new Date(time), addMS);
	}

	public static String transformDateToString(Date d, long timeDiff) {
		if(d == null) {
			return null;
		}

		// The date is cloned before shifting so the caller's object keeps its value.
		if(timeDiff != 0) {
			long time = d.getTime();
			d = (Date)d.clone();
			d.setTime(time + timeDiff);
		}

		// Milliseconds are shown only when the time has a positive millisecond part, e.g.
		// 12:00:00.250 prints with .250 while 12:00:00.000 does not.
		return formatDefaultDate(d, d.getTime() % 1000 > 0);
	}

	/**
	 * Only the & separators in adminPageParams are rewritten as &amp;. suffix, width and height
	 * are appended as given.
	 */
	public static String getGeneralAdminResultXML(String suffix, String adminPageParams, String page, String width, String height) {
		StringBuffer result = new StringBuffer();

		result.append("<root>");
		result.append("<resultType>admin</resultType>");
		result.append("<suffix>");
		result.append(suffix);
		result.append("</suffix>");

		result.append("<adminPageParams>");
		// E.g. params "a=1", suffix "x" and page "p.jsp" give
		// "a=1&amp;suffix=x&amp;includePath=p.jsp".
		if(adminPageParams == null || adminPageParams.length() == 0) {
			adminPageParams = "suffix=" + suffix;
		} else {
			adminPageParams += "&suffix=" + suffix;
		}

		if(page != null && page.length() > 0) {
			adminPageParams += "&includePath=" + page;
		}

		adminPageParams = adminPageParams.replaceAll("\\&", "&amp;");
		result.append(adminPageParams);

		result.append("</adminPageParams>");
		result.append("<width>");
		result.append(width);
		result.append("</width>");
		result.append("<height>");
		result.append(height);
		result.append("</height>");
		result.append("</root>");
		return result.toString();
	}

	/**
	 * Every value is inserted as given, so any markup it contains becomes part of the XML.
	 */
	public static String getGeneralMessageResultXML(String suffix, String title, String message, String actionNames, String actions) {
		StringBuffer result = new StringBuffer();

		result.append("<root>");
		result.append("<resultType>message</resultType>");
		result.append("<suffix>");
		result.append(suffix);
		result.append("</suffix>");
		result.append("<title>");
		result.append(title);
		result.append("</title>");
		result.append("<message>");
		result.append(message);
		result.append("</message>");
		result.append("<actionNames>");
		result.append(actionNames);
		result.append("</actionNames>");
		result.append("<actions>");
		result.append(actions);
		result.append("</actions>");
		result.append("</root>");
		return result.toString();
	}
}
