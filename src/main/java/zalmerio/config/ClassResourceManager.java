/*
 * Turns class names from configuration into objects by reflection. The createObject variants load
 * the class and call a no-argument or a given constructor, logging and returning null on any
 * failure. createSingleton caches one instance per name, trying the class's own static getInstance
 * first. createObjectByKey maps short keys through the key table, then falls back to a
 * category-qualified or plain class name. All loading goes through loadClass: the explicit loader,
 * else the thread context loader, then this class's own loader.
 */
package zalmerio.config;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Creates the objects that configuration files name by class (the classKey attributes)
 */
public class ClassResourceManager {

	static Logger log = Logger.getLogger(ClassResourceManager.class);

	/** one instance per class name for createSingleton */
	private static Map singletons = new HashMap();

	/**
	 * The short class keys the objects write for themselves (their getInstanceKey/getInstanceName)
	 * and the classes they stand for; any other key is a class name
	 */
	private static final String[][] CLASS_KEYS = {
		{ "LogMultiFileDataSource", "zalmerio.eye.data.log.files.MultiFilesDataSource" },
		{ "LogFileDataSource", "zalmerio.eye.data.log.files.FileDataSource" },
		{ "WinEventDataSource", "zalmerio.eye.data.log.winevent.WinEventDataSource" },
		{ "IntervalDataSource", "zalmerio.eye.data.log.external.IntervalDataSource" },
		{ "XMLElementDataSource", "zalmerio.eye.data.xml.XMLElementDataSource" },
		{ "LogFileDataRef", "zalmerio.eye.data.log.files.FileDataReference" },
		{ "LogMultiFileDataRef", "zalmerio.eye.data.log.files.MultiFilesDataReference" },
		{ "EventViewerDataRef", "zalmerio.eye.data.log.winevent.WinEventDataReference" },
		{ "MultiLogBrowsingDataRef", "zalmerio.eye.merge.MultiLogBrowingDataReference" },
		{ "subPatternParser", "zalmerio.eye.data.util.SubPatternParser" },
	};

	/**
	 * Filled once from CLASS_KEYS in the static block; a key repeated in the table would keep the
	 * later class name.
	 */
	private static final Map classKeys = new HashMap();

	static {
		for (int i = 0; i < CLASS_KEYS.length; i++) {
			classKeys.put(CLASS_KEYS[i][0], CLASS_KEYS[i][1]);
		}
	}

	/**
	 * A new instance of the named class through its no-argument constructor; null on failure
	 */
	public static Object createObject(String className) {
		// The cast picks the loader overload; null means loadClass's default order.
		return createObject(className, (ClassLoader) null);
	}

	/**
	 * A new instance of the named class, loaded by the given class loader (the default one when
	 * null); null on failure
	 */
	public static Object createObject(String className, ClassLoader loader) {
		// A blank name returns null without logging; names are trimmed before loading.
		if (className == null || className.trim().length() == 0) {
			return null;
		}
		try {
			// newInstance needs an accessible no-argument constructor; catching Throwable turns
			// missing classes, constructor exceptions and linkage errors alike into a logged null.
			return loadClass(className.trim(), loader).newInstance();
		} catch (Throwable e) {
			log.error("Failed to create an object of class " + className, e);
			return null;
		}
	}

	/**
	 * A new instance of the named class through the constructor of the given parameter types; null
	 * on failure
	 */
	public static Object createObject(String className, Object[] args, Class[] paramTypes) {
		if (className == null || className.trim().length() == 0) {
			return null;
		}
		try {
			// getConstructor finds only public constructors whose parameter types equal paramTypes
			// exactly; args must match them in order and count.
			Constructor c = loadClass(className.trim(), null).getConstructor(paramTypes);
			return c.newInstance(args);
		} catch (Throwable e) {
			log.error("Failed to create an object of class " + className, e);
			return null;
		}
	}

	/**
	 * The one instance of the named class, created on the first call; null on failure
	 */
	public static Object createSingleton(String className) {
		if (className == null) {
			return null;
		}
		synchronized (singletons) {
			// An object from getInstance is not put in the cache, so getInstance is asked again on
			// every call; only objects made by createObject are cached.
			Object obj = singletons.get(className);
			if (obj == null) {
				// a class that keeps its own one instance hands it out by its static getInstance
				try {
					// invoke(null) calls the method as static; a missing or failing getInstance,
					// or one returning null, falls through to a new instance.
					obj = loadClass(className.trim(), null).getMethod("getInstance").invoke(null);
				} catch (Throwable e) {
					obj = null;
				}
			}
			// A failed creation is not cached, so the next call tries again.
			if (obj == null) {
				obj = createObject(className);
				if (obj != null) {
					singletons.put(className, obj);
				}
			}
			return obj;
		}
	}

	/**
	 * Creates the object a class key names within a category (DATA_SOURCE, DATA_REFERENCE,
	 * DATA_BUILDER, ... or a package name): a short key of the key table, a class of the category
	 * when it is a package, else the class the key names. Null on failure.
	 */
	public Object createObjectByKey(String category, String key) {
		if (key == null || key.trim().length() == 0) {
			log.error("No class key given for " + category);
			return null;
		}
		key = key.trim();
		// Example: key "LogFileDataRef" maps to the FileDataReference class in the table; key
		// "MyParser" with category "a.b" becomes "a.b.MyParser"; key "x.Y" is used as is whatever
		// the category.
		String className = (String) classKeys.get(key);
		if (className == null) {
			className = key;
			// Only a category containing a dot after its first character counts as a package, so a
			// DATA_SOURCE-style category never prefixes the key; a dotted key is taken as a full
			// name.
			if (key.indexOf('.') < 0 && category != null && category.indexOf('.') > 0) {
				className = category + "." + key;
			}
		}
		// Uses the default loader order; the category only shapes the name.
		return createObject(className);
	}

	private static Class loadClass(String className, ClassLoader loader) throws ClassNotFoundException {
		// An explicit loader is used alone, without fallback.
		if (loader != null) {
			return Class.forName(className, true, loader);
		}
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		// A class the context loader cannot find is tried once more through this class's own
		// loader, so that miss is not an error.
		if (cl != null) {
			try {
				return Class.forName(className, true, cl);
			} catch (ClassNotFoundException e) {
			}
		}
		// This last attempt throws ClassNotFoundException to the caller, which logs it and returns
		// null.
		return Class.forName(className);
	}
}
