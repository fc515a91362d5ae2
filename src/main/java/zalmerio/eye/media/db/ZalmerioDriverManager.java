/*
 * Holds one process-wide map from driver class name to a Driver instance, so drivers loaded
 * through a custom class loader can be found again by name.
 */
package zalmerio.eye.media.db;

import java.sql.Driver;
import java.util.HashMap;

public class ZalmerioDriverManager {
	private static final ZalmerioDriverManager current = new ZalmerioDriverManager();
	private HashMap drivers = new HashMap();

	public static ZalmerioDriverManager getInstance() {
		return current;
	}

	public Driver getDriver(String className) {
		return (Driver) drivers.get(className);
	}

	public synchronized void registerDriver(Driver driver) {
		if (driver == null) {
			return;
		}
		// Keyed by the runtime class name, so a second instance of the same class replaces the
		// first.
		drivers.put(driver.getClass().getName(), driver);
	}

	public synchronized void deregisterDriver(Driver driver) {
		if (driver == null) {
			return;
		}
		drivers.remove(driver.getClass().getName());
	}
}
