/*
 * Stand-in for the System class of the stec.sfc Windows DLL wrapper. Without the native library
 * (always so on Linux) nothing can be asked of Windows: getMajorVersion reports the missing
 * library, and no account name can be found for a SID.
 */
package stec.sfc.Win32;

public class System
{
	/**
	 * @return the major version of Windows
	 * @throws UnsatisfiedLinkError when the sfc library is not loaded
	 */
	public static int getMajorVersion()
	{
		if (!sfc.isLoaded())
			throw new UnsatisfiedLinkError("sfc library is not loaded");
		String version = java.lang.System.getProperty("os.version", "0");
		int dot = version.indexOf('.');
		return Integer.parseInt(dot > 0 ? version.substring(0, dot) : version);
	}

	/**
	 * @param host the machine to ask ("" for this one)
	 * @param sid the SID, as S-1-...
	 * @return the account name of the SID, or null when it cannot be found (always without the
	 *         native library)
	 */
	public static String getAccountName(String host, String sid) throws Exception
	{
		return null;
	}
}
