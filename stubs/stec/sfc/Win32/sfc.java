/*
 * Stand-in for the sfc class of the stec.sfc Windows DLL wrapper (not on any package registry).
 * It loads the sfc native library only on Windows; on other systems there is no such library,
 * and getLibrary reports it as an UnsatisfiedLinkError, as the real wrapper does when the DLL is
 * missing.
 */
package stec.sfc.Win32;

import java.io.File;

public class sfc
{
	private static String libraryPath = null;
	private static boolean loaded = false;

	public static void setLibraryPath(String path)
	{
		libraryPath = path;
	}

	public static String getLibraryPath()
	{
		return libraryPath;
	}

	/**
	 * Loads the native library (from the library path when one is set).
	 */
	public static synchronized void getLibrary()
	{
		if (loaded)
			return;
		String os = java.lang.System.getProperty("os.name", "");
		if (!os.toLowerCase().startsWith("windows"))
			throw new UnsatisfiedLinkError("sfc is a Windows library, not available on " + os);
		if (libraryPath != null)
			java.lang.System.load(new File(libraryPath, "sfc.dll").getAbsolutePath());
		else
			java.lang.System.loadLibrary("sfc");
		loaded = true;
	}

	static boolean isLoaded()
	{
		return loaded;
	}
}
