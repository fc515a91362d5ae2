/*
 * Loads function definitions and output formats from XML files in a system folder and a user
 * folder, and builds a class loader over the jar and zip files and the "classes" folders found in
 * two lib folders. The constructor runs init, which clears the maps and reads system files before
 * user files, so a user entry with the same key replaces the system one. getAggFunctions scans an
 * expression for registered aggregate keys and for class.<name>( references, and creates a new
 * function object for each match. checkForChanged rebuilds only the class loader; it does not
 * reload the function or format maps.
 */
package zalmerio.eye.data.util.functions;

import com.japisoft.formula.FunctionResolver;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.ClassResourceManager;
import zalmerio.config.Configuration;
import zalmerio.eye.data.util.functions.config.ZalmeRioFunctionAggConfig;
import zalmerio.eye.data.util.functions.config.ZalmeRioFunctionSimpleConfig;
import zalmerio.eye.data.util.functions.config.ZalmeRioFunctionsMgrConfig;
import zalmerio.eye.data.util.functions.formats.ZalmeRioFunctionFormat;
import zalmerio.eye.data.util.functions.impl.ZalmeRioExtCustomFunction;
import zalmerio.eye.data.util.functions.impl.ZalmerioAggFunction;
import zalmerio.eye.data.util.functions.impl.ZalmerioFunction;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.FileWatcher;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.files.JarZipFilter;

public class ZalmeRioFunctionManager {

	protected static final Logger log = Logger.getLogger(ZalmeRioFunctionManager.class);
	 
	public static final String FUNCTIONS_SYSTEM_PATH = Configuration.ZALMERIO_ROOT_PATH + "conf/functions/system/";
	public static final String FUNCTIONS_USER_PATH = Configuration.ZALMERIO_ROOT_PATH + "conf/functions/user/";
	
	public static final String FORMATS_SYSTEM_PATH = Configuration.ZALMERIO_ROOT_PATH + "conf/functions/system/formats/";
	public static final String FORMATS_USER_PATH = Configuration.ZALMERIO_ROOT_PATH + "conf/functions/user/formats/";
	public static final String FUNCTIONS_LIB_SYSTEM_PATH = Configuration.ZALMERIO_ROOT_PATH + "conf/functions/system/lib/";
	public static final String FUNCTIONS_LIB_USER_PATH = Configuration.ZALMERIO_ROOT_PATH + "conf/functions/user/lib/";
	
	/**
	 * Built when the class is initialized, which already reads every configuration folder;
	 * getInstance hands out this same object.
	 */
	private static ZalmeRioFunctionManager current = new ZalmeRioFunctionManager(); 
	
	public static synchronized ZalmeRioFunctionManager getInstance() {
		if(current == null) {
			 current = new ZalmeRioFunctionManager();
		}
		return current;
	}
	
	/**
	 * Both maps use String keys; values are ZalmeRioFunctionSimpleConfig and
	 * ZalmeRioFunctionAggConfig objects, as the casts in getSimpleFunctions and getAggFunctions
	 * require.
	 */
	protected HashMap simpleFunctions = new HashMap();
	protected HashMap aggFunctions = new HashMap();
	
	/**
	 * Keyed by each format's getType(), so a later format of the same type replaces an earlier
	 * one.
	 */
	protected HashMap formats = new HashMap();
	
	/**
	 * Stays null when neither lib folder holds a jar, a zip or a classes folder; isFunctionClass
	 * then falls back to this class's own loader.
	 */
	protected URLClassLoader cload = null;
	
	
	/**
	 * These watchers are polled only by checkForChanged.
	 */
	protected FileWatcher userWatcher = new FileWatcher(FUNCTIONS_LIB_USER_PATH);
	protected FileWatcher systemWatcher = new FileWatcher(FUNCTIONS_LIB_SYSTEM_PATH);

	public ZalmeRioFunctionManager() {
		init();
	}
	
	/**
	 * The order of the folders matters: system files are read before user files, so putAll and put
	 * let a user entry override a system entry that has the same key.
	 */
	protected void init() {
		
		simpleFunctions.clear();
		aggFunctions.clear();
		
		File f = new File(FUNCTIONS_SYSTEM_PATH);
		if(f.exists()) {
			File[] files = f.listFiles();
			for(int i = 0; i < files.length; i++) {
				if(files[i].isFile()) {
					addConfig(files[i]);
				}
			}
		}

		f = new File(FUNCTIONS_USER_PATH);
		if(f.exists()) {
			File[] files = f.listFiles();
			for(int i = 0; i < files.length; i++) {
				if(files[i].isFile()) {
					addConfig(files[i]);
				}
			}
		}
				
		formats.clear();
		f = new File(FORMATS_SYSTEM_PATH);
		if(f.exists()) {
			File[] files = f.listFiles();
			for(int i = 0; i < files.length; i++) {
				if(files[i].isFile()) {
					addFormat(files[i]);
				}
			}
		}

		f = new File(FORMATS_USER_PATH);
		if(f.exists()) {
			File[] files = f.listFiles();
			for(int i = 0; i < files.length; i++) {
				if(files[i].isFile()) {
					addFormat(files[i]);
				}
			}
		}

		// Built last; it does not read the maps filled above.
		initialzeFunctionsClassLoader();
	}
	
	/**
	 * A file whose getConfig result is null is skipped; the error, if any, has already been logged
	 * there.
	 */
	protected void addConfig(File f) {
		ZalmeRioFunctionsMgrConfig config = getConfig(f);
		if(config != null) {
			simpleFunctions.putAll(config.getSimpleFunctions());
			aggFunctions.putAll(config.getAggFunctions());
		}
	}

	/**
	 * User lib entries are added before system ones, so among this loader's own URLs a class in a
	 * user jar is found first. The parent is this class's loader, so classes visible there still
	 * take precedence.
	 */
	public synchronized void initialzeFunctionsClassLoader() {

		if (cload != null) {
			cload.clearAssertionStatus();
		}
		URLClassLoader temp = null;
		try {
			ArrayList urlsList = new ArrayList();
			File f = new File(FUNCTIONS_LIB_USER_PATH).getAbsoluteFile();
			if (f.exists()) {
				File[] allDrivers = f.listFiles(new JarZipFilter());
				if (allDrivers != null) {
					for (int i = 0; i < allDrivers.length; i++) {
						urlsList.add(allDrivers[i].toURL());
					}
				}
				File classesFile = new File(f, "classes");
				if (classesFile.exists()) {
					urlsList.add(classesFile.toURL());
				}
			}
			f = new File(FUNCTIONS_LIB_SYSTEM_PATH).getAbsoluteFile();
			if (f.exists()) {
				File[] allDrivers = f.listFiles(new JarZipFilter());
				if (allDrivers != null) {
					for (int i = 0; i < allDrivers.length; i++) {
						urlsList.add(allDrivers[i].toURL());
					}
				}
				File classesFile = new File(f, "classes");
				if (classesFile.exists()) {
					urlsList.add(classesFile.toURL());
				}
			}
			URL[] urls = (URL[]) urlsList.toArray(new URL[urlsList.size()]);
			// With no URLs the loader is dropped, and class lookups use the default loader.
			if (urls.length > 0) {
				temp = new URLClassLoader(urls, getClass().getClassLoader());
				cload = temp;
			} else {
				cload = null;
			}
		} catch (Throwable e) {
			log.error("Failed to initialzeDriverClassLoader", e);
		}
	}

	/**
	 * Returns null for a null or missing file, a file named void.txt in any letter case, or a
	 * document without a root element; parse exceptions are logged and also give null.
	 */
	public ZalmeRioFunctionsMgrConfig getConfig(File f) {
		if (f == null || !f.getAbsoluteFile().exists() || f.getName().equalsIgnoreCase("void.txt")) {
			return null;
		}
		try {
			Document doc = XMLUtil.parseXML(f.getAbsolutePath());
			if (doc == null) {
				return null;
			}
			Element elem = doc.getDocumentElement();
			if (elem == null) {
				return null;
			}
			ZalmeRioFunctionsMgrConfig config = new ZalmeRioFunctionsMgrConfig();
			config.setConfiguration(elem);
			return config;
		} catch (Exception e) {
			log.error("Failed to get function config for file " + f, e);
		}
		return null;
	}

	public HashMap getAggFunctionsMap() {
		return aggFunctions;
	}

	public void setAggFunctions(HashMap aggFunctions) {
		this.aggFunctions = aggFunctions;
	}

	public HashMap getSimpleFunctionsMap() {
		return simpleFunctions;
	}

	public void setSimpleFunctions(HashMap simpleFunctions) {
		this.simpleFunctions = simpleFunctions;
	}

	/**
	 * Keys match case-insensitively as substrings. With keys "sum" and "max", the expression
	 * "SUM(a)+max(b)" yields two fresh objects, ordered by HashMap iteration. A key that appears
	 * twice still contributes one function, and a key that occurs inside a longer word also
	 * matches.
	 */
	public ZalmerioAggFunction[] getAggFunctions(String expression) {
		ArrayList list = new ArrayList();
		if(expression == null || expression.length() == 0) {
			return new ZalmerioAggFunction[0];
		}
		String expressionOrig = expression;
		// The lowercase copy is used only for key matching; the regex runs on the original because
		// class names are case-sensitive.
		expression = expression.toLowerCase();
		Iterator iter = aggFunctions.keySet().iterator();
		while (iter.hasNext()) {
			String key = (String) iter.next();
			if(expression.indexOf(key.toLowerCase()) >= 0) {
				ZalmeRioFunctionAggConfig config = (ZalmeRioFunctionAggConfig) aggFunctions.get(key);
				ZalmerioAggFunction func = config.createAggFunction();
				if(func != null) {
					list.add(func);
				}
			}
		}
		// custom functions are referenced as class.<fully.qualified.Name>(...)
		Pattern pat = Pattern.compile("class\\.([\\.\\w]+)\\s*\\(");
		Matcher matcher = pat.matcher(expressionOrig);
		while(matcher != null && matcher.find()) {
			String funcClass = matcher.group(1);
			if(funcClass != null && funcClass.length() > 0) {
				// The class is instantiated through cload only after isFunctionClass confirms it
				// is an aggregate function or a FunctionResolver.
				Object obj = isFunctionClass(funcClass) ? ClassResourceManager.createObject(funcClass, cload) : null;
				ZalmerioAggFunction func = null;
				if(obj != null) {
					if(obj instanceof ZalmerioAggFunction) {
						func = (ZalmerioAggFunction) obj;
						if(func != null) {
							list.add(func);
						}
					} else if(obj instanceof FunctionResolver) {
						func = new ZalmeRioExtCustomFunction((FunctionResolver)obj);
						list.add(func);
					}
				} else {
					func = new ZalmeRioExtCustomFunction();
					list.add(func);
				}
				// A missing key defaults to the reference itself, for example "class.a.B".
				if(func != null) {
					if(func.getFunctionKey() == null || func.getFunctionKey().length() == 0) {
						func.setFunctionKey("class." + funcClass);
					}
				}
			}
		}
		return (ZalmerioAggFunction[]) list.toArray(new ZalmerioAggFunction[list.size()]);
	}

	/**
	 * Loads with initialize=false so the class's static initializers do not run during the check;
	 * any load error means false.
	 */
	private boolean isFunctionClass(String className) {
		URLClassLoader functionsLoader = cload;
		ClassLoader loader = functionsLoader != null ? functionsLoader : getClass().getClassLoader();
		try {
			Class c = Class.forName(className, false, loader);
			return ZalmerioAggFunction.class.isAssignableFrom(c) || FunctionResolver.class.isAssignableFrom(c);
		} catch (Throwable e) {
			return false;
		}
	}

	/**
	 * Each call creates new function objects from every simple config; configs that return null
	 * are left out.
	 */
	public ZalmerioFunction[] getSimpleFunctions() {
		ArrayList list = new ArrayList();
		Iterator iter = simpleFunctions.values().iterator();
		while (iter.hasNext()) {
			ZalmeRioFunctionSimpleConfig config = (ZalmeRioFunctionSimpleConfig) iter.next();
			ZalmerioFunction func = config.createSimpleFunction();
			if(func != null) {
				list.add(func);
			}
		}
		return (ZalmerioFunction[]) list.toArray(new ZalmerioFunction[list.size()]);
	}
	
	public HashMap getFormatsMap() {
		return formats;
	}


	public void setFormats(HashMap formats) {
		this.formats = formats;
	}
	
	/**
	 * Returns a new array holding the current formats, in HashMap order.
	 */
	public ZalmeRioFunctionFormat[] getFormats() {
		Collection col = formats.values();
		return (ZalmeRioFunctionFormat[]) col.toArray(new ZalmeRioFunctionFormat[col.size()]);
	}
	
	public void addFormat(ZalmeRioFunctionFormat format) {
		formats.put(format.getType(), format);
	}
	
	public ZalmeRioFunctionFormat getFormat(String type) {
		return (ZalmeRioFunctionFormat) formats.get(type);
	}
	
	protected void addFormat(File f) {
		ZalmeRioFunctionFormat format = getFormatByType(f);
		if(format != null) {
			addFormat(format);
		}
	}

	/**
	 * The user file wins, and the system file is read only when the user file is missing or gives
	 * no format. Type "csv" tries FORMATS_USER_PATH + "csv.xml", then FORMATS_SYSTEM_PATH +
	 * "csv.xml". The result is not added to the formats map.
	 */
	public ZalmeRioFunctionFormat getFormatByType(String type) {
		ZalmeRioFunctionFormat result = null;
		File f = new File(FORMATS_USER_PATH + type + ".xml");
		if(f.exists()) {
			result = getFormatByType(f);
		}
		if(result == null) {
			f = new File(FORMATS_SYSTEM_PATH + type + ".xml");
			if(f.exists()) {
				result = getFormatByType(f);
			}
		}
		return result;		
	}

	/**
	 * Configurator.createInstance chooses the format class from the root element, and the same
	 * element then configures it; the skip rules match those of getConfig.
	 */
	public ZalmeRioFunctionFormat getFormatByType(File f) {
		if (f == null || !f.getAbsoluteFile().exists() || f.getName().equalsIgnoreCase("void.txt")) {
			return null;
		}
		try {
			Document doc = XMLUtil.parseXML(f.getAbsolutePath());
			if (doc == null) {
				return null;
			}
			Element elem = doc.getDocumentElement();
			if (elem == null) {
				return null;
			}
			ZalmeRioFunctionFormat format = (ZalmeRioFunctionFormat) Configurator.createInstance(elem);
			if(format != null) {
				format.setConfiguration(elem);
			}
			return format;
		} catch (Exception e) {
			log.error("Failed to get function format for file " + f, e);
		}
		return null;
	}
	
	/**
	 * The true argument is passed to both watchers; because of short-circuiting, the user watcher
	 * is not queried on a call where the system watcher already reports a change.
	 */
	public void checkForChanged() {
		if(systemWatcher.isFileChanged(true) || userWatcher.isFileChanged(true)) {
			initialzeFunctionsClassLoader();
		}
	}
}
