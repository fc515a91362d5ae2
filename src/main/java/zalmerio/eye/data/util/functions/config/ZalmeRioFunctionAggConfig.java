/*
 * Builds aggregate function instances from the configured class name, giving each its key and an
 * id that is unique among all aggregate functions made in this JVM.
 */
package zalmerio.eye.data.util.functions.config;

import zalmerio.config.ClassResourceManager;
import zalmerio.eye.data.util.functions.impl.ZalmerioAggFunction;

/**
 * The definition of an aggregate function (type "agg"): a function that keeps its state in the
 * formula it is used in, so a new instance is made for each expression using its key.
 */
public class ZalmeRioFunctionAggConfig extends ZalmeRioFunctionSimpleConfig {

	/**
	 * Shared by all aggregate configs; nextId is synchronized so two threads never get the same
	 * id, and the first id handed out is 1.
	 */
	private static long counter = 0;

	private static synchronized long nextId() {
		return ++counter;
	}

	public String getType() {
		return "agg";
	}

	/**
	 * @return a new instance of the function class with its key and a unique id, or null when it
	 *         is no aggregate function
	 */
	public ZalmerioAggFunction createAggFunction() {
		Object obj = ClassResourceManager.createObject(className);
		if (!(obj instanceof ZalmerioAggFunction)) {
			log.error("Function " + key + " class " + className + " is not an aggregate function");
			return null;
		}
		ZalmerioAggFunction func = (ZalmerioAggFunction) obj;
		// A key the class already sets for itself is kept; the configured key fills it only when
		// it is missing or empty.
		if (func.getFunctionKey() == null || func.getFunctionKey().length() == 0)
			func.setFunctionKey(key);
		func.setUniqueID(String.valueOf(nextId()));
		return func;
	}
}
