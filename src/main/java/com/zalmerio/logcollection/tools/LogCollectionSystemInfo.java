/*
 * Detects Windows by checking whether the os.name system property starts with "windows", ignoring
 * case; a missing property gives false.
 */
package com.zalmerio.logcollection.tools;

/**
 * Facts about the machine the log collection runs on.
 */
public class LogCollectionSystemInfo {

	public static boolean isWindows() {
		String os = System.getProperty("os.name");
		return os != null && os.toLowerCase().startsWith("windows");
	}
}
