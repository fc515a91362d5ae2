/*
 * Builds a gateway URL from an account and a message and sends one HTTP request with 30-second
 * connect and read timeouts. A missing account, a missing gateway or a non-2xx answer becomes an
 * IOException. The helper replace substitutes every occurrence of one variable with its
 * URL-encoded value.
 */
package zalmerio.eye.media.sms;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.log4j.Logger;

import zalmerio.eye.util.ZalmerioUtil;

/**
 * Sends SMS messages through the HTTP gateway of an SmsAccount: the variables of the gateway URL
 * are replaced by the URL-encoded number, message, user and password, and the URL is requested.
 * The gateway accepted the message when it answers with a 2xx status.
 */
public class SmsMedia {
	static Logger log = Logger.getLogger(SmsMedia.class);

	public static final int TIMEOUT = 30000;

	public static void sendSmsMessage(SmsAccount acc, String message) throws IOException {
		if (acc == null)
			throw new IOException("Missing SMS account");
		String gateway = acc.getGatewayUrl();
		if (gateway == null || gateway.trim().length() == 0)
			throw new IOException("No SMS gateway is set for account " + acc.getAccountName());

		// Environment variables are expanded in the template before the values go in, so the
		// number, message, user and password are never themselves expanded.
		String urlStr = ZalmerioUtil.replaceWithEnvVariables(gateway.trim());
		urlStr = replace(urlStr, "[NUMBER]", acc.getNumber());
		urlStr = replace(urlStr, "[MESSAGE]", message);
		urlStr = replace(urlStr, "[USER]", acc.getUserName());
		urlStr = replace(urlStr, "[PASSWORD]", acc.getPassword());

		HttpURLConnection con = (HttpURLConnection) new URL(urlStr).openConnection();
		con.setConnectTimeout(TIMEOUT);
		con.setReadTimeout(TIMEOUT);
		try {
			int code = con.getResponseCode();
			// A status below 400 reads the normal body and any other status reads the error body,
			// which can be null. Either body is read to its end and discarded.
			InputStream in = code < 400 ? con.getInputStream() : con.getErrorStream();
			if (in != null) {
				byte[] buf = new byte[1024];
				while (in.read(buf) >= 0) {
				}
				in.close();
			}
			// 3xx answers also fail here, since only 200 to 299 counts as accepted.
			if (code < 200 || code >= 300)
				throw new IOException("SMS gateway answered " + code + " " + con.getResponseMessage());
		} finally {
			con.disconnect();
		}
	}

	/**
	 * Replaces each occurrence of var with the UTF-8 URL-encoded value, with null counting as
	 * empty. With the message "Disk full", "text=[MESSAGE]" becomes "text=Disk+full". When var is
	 * absent, the string is returned unchanged without encoding anything.
	 */
	protected static String replace(String str, String var, String value) throws IOException {
		int index = str.indexOf(var);
		if (index < 0)
			return str;
		String encoded = URLEncoder.encode(value != null ? value : "", "UTF-8");
		StringBuffer sb = new StringBuffer();
		int from = 0;
		while (index >= 0) {
			sb.append(str.substring(from, index)).append(encoded);
			from = index + var.length();
			index = str.indexOf(var, from);
		}
		sb.append(str.substring(from));
		return sb.toString();
	}
}
