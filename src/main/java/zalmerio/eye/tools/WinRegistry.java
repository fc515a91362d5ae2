/*
 * Reads a Windows registry value through a native method from the WinRegistry library, loaded once
 * when the class initializes. If loading throws anything, the error is logged only at debug level
 * and every lookup returns null.
 */
package zalmerio.eye.tools;

import org.apache.log4j.Logger;

public class WinRegistry {

    static Logger log = Logger.getLogger(WinRegistry.class);

    protected static Object lock = new Object();

    /**
     * Set only by the static initializer, after loadLibrary succeeds.
     */
    static boolean isLibLoaded = false;

    static {
        try {
            System.loadLibrary("WinRegistry");
            isLibLoaded = true;
        } catch (Throwable e) {
            if (log.isDebugEnabled()) {
                log.debug("Error load library WinRegistry", e);
            }
        }
    }

    public WinRegistry() {
    }

    public static boolean canBeUsed() {
        return isLibLoaded;
    }

    public static String getRegValue(String machineName, String regPath,
                                     String regKey) {
        // Keeps the native method from being called without its library.
        if (!canBeUsed()) {
            return null;
        }
        return getValue(machineName, regPath, regKey);
    }

    protected native static String getValue(String machineName, String regPath,
                                            String regKey);

    /**
     * Prints one value from the local registry, using an empty machine name, then exits.
     */
    public static void main(String[] args) throws Exception {
        new WinRegistry();
        System.out.println("input "
                + getRegValue("", "SOFTWARE\\JavaSoft\\Java Runtime Environment\\1.4", "JavaHome"));
        System.exit(0);
    }

}
