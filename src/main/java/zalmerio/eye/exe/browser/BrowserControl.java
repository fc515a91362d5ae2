/*
 * Opens a URL in a browser, first through java.awt.Desktop. When Desktop is unsupported or fails,
 * it runs the operating system's URL handler command instead, and errors are only logged.
 */
package zalmerio.eye.exe.browser;

import java.awt.Desktop;
import java.net.URI;

import org.apache.log4j.Logger;

import zalmerio.tools.ZalmerioSystemInfo;

/**
 * Opens a URL in the machine's web browser.
 */
public class BrowserControl
{
	protected static Logger log = Logger.getLogger(BrowserControl.class);

	/**
	 * Opens the URL in the default browser: the desktop's browser when Java can reach it, else the
	 * system's URL handler (url.dll on Windows, xdg-open elsewhere). Failures are logged.
	 */
	public static void displayURL(String url)
	{
		// Null or empty URLs are ignored, and nothing is logged.
		if (url == null || url.length() == 0)
			return;
		try
		{
			// Any failure here, including a malformed URI, is logged at debug level and falls
			// through to the command line handler.
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
			{
				Desktop.getDesktop().browse(new URI(url));
				return;
			}
		}
		catch (Throwable e)
		{
			log.debug("Desktop browse failed for " + url, e);
		}
		String[] cmd = ZalmerioSystemInfo.isWindows()
				? new String[] { "rundll32", "url.dll,FileProtocolHandler", url }
				: new String[] { "xdg-open", url };
		try
		{
			Runtime.getRuntime().exec(cmd);
		}
		catch (Exception e)
		{
			log.error("Failed to open " + url + " in a browser", e);
		}
	}
}
