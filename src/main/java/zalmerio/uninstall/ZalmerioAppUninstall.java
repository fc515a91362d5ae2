/*
 * On Windows, deletes the Xtrim context-menu entry and prints the reg tool's output. If arguments
 * are given, it echoes them and forwards them to another class's main method.
 */
package zalmerio.uninstall;

import zalmerio.tools.QuickViewTool;
import zalmerio.tools.ZalmerioSystemInfo;

/**
 * Tool to uninstall the app
 */

public class ZalmerioAppUninstall {

	public static void main(String[] args) {
		System.out.println("ZalmerioAppUninstall main");
		if (ZalmerioSystemInfo.isWindows()) {
			// removing registry entry for the quick view tool..
			try { QuickViewTool.removeRegistry(true); } catch (Exception e) { e.printStackTrace(); }
		}
		if (args.length > 0) {
			try {
				for (int i=0; i<args.length; i++) { System.out.println("arg = " + args[i]); }
				// The class is looked up by name at run time, and any failure is only printed.
				Class c = Class.forName("com.zerog.ia.installer.Main");
				c.getMethod("main", new Class[] {args.getClass()}).invoke(null, new Object[] {args});
			} catch (Exception e) { e.printStackTrace(); }
		}
	}
}
