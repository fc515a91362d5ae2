/*
 * Manages a Windows context-menu command under hkcr\*\shell\Xtrim by running the reg command-line
 * tool through Runtime.exec and reading each process's standard output. updateRegistry first
 * deletes any existing entry using queryRegistry and removeRegistry. It then reads Xtrim's install
 * location from the uninstall key and adds a command that launches Xtrim.exe with the selected
 * file.
 */
package zalmerio.tools;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Common operations for the registry ... for the Quickview tool for example
 */

public class QuickViewTool {
	public static void updateRegistry() throws Exception {
		// An entry counts as present whenever the query writes any line to standard output, so
		// removal runs only in that case.
		if (queryRegistry(false)) { removeRegistry(false); }
		// locate the xtrim installlocation directory
		Runtime r = Runtime.getRuntime();
		Process p = r.exec("reg query hklm\\software\\microsoft\\windows\\currentversion\\uninstall\\Xtrim /v installlocation");
		BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
		String _str = null;
		String _dir = null;
		while ((_str = br.readLine()) != null) {
			if (_str.indexOf("installlocation") >= 0) {
				// The value is taken from seven characters past the start of REG_SZ, which skips
				// the type name and one separator. If several lines match, the last one wins.
				_dir = _str.substring(_str.indexOf("REG_SZ")+7, _str.length());
			}
		}
		br.close();
		if (_dir != null) {
			// The %1 placeholder sits inside escaped quotes so the selected file path reaches
			// Xtrim.exe as one argument.
			String _command = "reg add \"hkcr\\*\\shell\\Xtrim\\command\" /v \"\" /t reg_sz /d \"" + _dir + "\\Xtrim.exe \\\"%1\\\"\"";
			p = r.exec(_command);
			br = new BufferedReader(new InputStreamReader(p.getInputStream()));
			while ((_str = br.readLine()) != null) {
				if (_str.trim().length() > 0) { System.out.println("updateRegistry - " + _str); }
			}
			br.close();
		}
	}

	public static boolean queryRegistry(boolean print) throws Exception {
		Runtime r = Runtime.getRuntime();
		Process p = r.exec("reg query \"hkcr\\*\\shell\\Xtrim\\command\" /v \"\"");
		BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
		String _str = null;
		boolean _found = false;
		while ((_str = br.readLine()) != null) {
			// Any line counts, even a blank one. Only standard output is read, so messages the reg
			// tool writes to standard error do not set this flag.
			_found = true;
			if (print) { if (_str.trim().length() > 0) { System.out.println("queryRegistry - " + _str); } }
		}
		br.close();
		if (!_found && print) { System.out.println("No entry exists"); }
		return _found;
	}

	public static void removeRegistry(boolean print) throws Exception {
		Runtime r = Runtime.getRuntime();
		Process p = r.exec("reg delete \"hkcr\\*\\shell\\Xtrim\" /f");
		BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
		String _str = null;
		while ((_str = br.readLine()) != null) {
			if (print) { if (_str.trim().length() > 0) { System.out.println("removeRegistry - " + _str); } }
		}
		br.close();
	}

}
