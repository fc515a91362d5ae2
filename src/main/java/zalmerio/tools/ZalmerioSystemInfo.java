/*
 * Tells whether the JVM reports a Windows operating system.
 */
package zalmerio.tools;

/**
 * What the code needs to know of the operating system it runs on.
 */
public class ZalmerioSystemInfo
{
	/**
	 * @return true when running on Windows
	 */
	public static boolean isWindows()
	{
		String os = System.getProperty("os.name");
		// A missing os.name gives false; otherwise the match is a case-insensitive prefix, so
		// "Windows 10" gives true.
		return os != null && os.toLowerCase().startsWith("windows");
	}
}
