/*
 * Holds one HTTP base address as a parsed java.net.URL and maps it to and from the account's XML
 * element under the Url attribute, after the base Account attributes. Reading a configuration goes
 * through setUrl(String), so a blank or malformed value leaves the URL null. Writing stores a null
 * URL as an empty string, which reads back as null again.
 */
package zalmerio.eye.media.http;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.media.Account;

/**
 * An HTTP address (base URL) read by HttpMedia and pinged by URLTask.
 */
public class HttpAccount extends Account {
	static Logger log = Logger.getLogger(HttpAccount.class);
	public static final String TYPE_HTTP = "http";
	public static final String ATT_URL = "Url";

	protected URL url = null;

	public URL getUrl() {
		return url;
	}

	public void setUrl(URL url) {
		this.url = url;
	}

	/**
	 * A malformed address leaves the URL unset (null) and is logged.
	 */
	public void setUrl(String urlStr) {
		// Cleared first, so a blank or failing value never keeps the previous address.
		url = null;
		if (urlStr == null || urlStr.trim().length() == 0)
			return;
		try {
			url = new URL(urlStr.trim());
		} catch (MalformedURLException e) {
			log.error("Illegal URL for http account " + getId() + ": " + urlStr, e);
		}
	}

	@Override
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		setUrl(elem.getAttribute(ATT_URL));
	}

	@Override
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		elem.setAttribute("classKey", HttpAccount.class.getName());
		elem.setAttribute(ATT_URL, url != null ? url.toString() : "");
		return elem;
	}

	@Override
	public String getType() {
		return TYPE_HTTP;
	}

	@Override
	public String getTypeForDisplay() {
		return "HTTP";
	}

	@Override
	public boolean isVerifiable() {
		return true;
	}

	@Override
	public boolean hasSameSettings(Account acc) {
		if (acc instanceof HttpAccount) {
			URL other = ((HttpAccount) acc).getUrl();
			// Two accounts match when both URLs are null or when their string forms are equal.
			// Comparing strings means no host name lookup is done, unlike URL.equals.
			return url == null ? other == null : other != null && url.toString().equals(other.toString());
		}
		// Other account kinds fall back to the base comparison.
		return super.hasSameSettings(acc);
	}
}
