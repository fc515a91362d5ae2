/*
 * Creates a fresh instance of the configured class on each call and checks that it is a library
 * function.
 */
package zalmerio.eye.data.util.functions.config;

import org.apache.log4j.Logger;

import zalmerio.config.ClassResourceManager;
import zalmerio.eye.data.util.functions.impl.ZalmerioFunction;

/**
 * The definition of a simple function (type "simple"): a library function every expression can
 * call.
 */
public class ZalmeRioFunctionSimpleConfig extends ZalmeRioFunctionConfig {
	/**
	 * Static and protected, so the aggregate config logs through this same logger.
	 */
	protected static final Logger log = Logger.getLogger(ZalmeRioFunctionSimpleConfig.class);

	public String getType() {
		return "simple";
	}

	/**
	 * @return a new instance of the function class, or null when it is no simple function
	 */
	public ZalmerioFunction createSimpleFunction() {
		Object obj = ClassResourceManager.createObject(className);
		// Any other object, including null, is logged and gives null.
		if (obj instanceof ZalmerioFunction)
			return (ZalmerioFunction) obj;
		log.error("Function " + key + " class " + className + " is not a simple function");
		return null;
	}
}
