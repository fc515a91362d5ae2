/*
 * Gives simple functions a logger for their own class and a test for the NULL value; subclasses
 * supply the name, the argument count and evaluate.
 */
package zalmerio.eye.data.util.functions.impl;

import org.apache.log4j.Logger;

import com.japisoft.formula.ListOfArgument;
import com.japisoft.formula.Variant;
import com.japisoft.formula.lib.AbstractFunction;

/**
 * Base of the simple functions: library functions installed into the formula library, so every
 * expression can call them by name.
 */
public abstract class ZalmerioFunction extends AbstractFunction {

	/**
	 * getClass() gives the runtime class, so log messages carry the subclass name.
	 */
	protected Logger log = Logger.getLogger(getClass());

	/**
	 * @param name the function name used in expressions
	 * @param argCount the number of arguments (any number when anyArguments is set)
	 */
	public ZalmerioFunction(String name, int argCount) {
		super(name, argCount);
	}

	public abstract Variant evaluate(ListOfArgument args);

	/**
	 * @return whether the value is the NULL value of the expressions
	 */
	protected boolean isNULL(Variant variant) {
		// A null reference does not count as the NULL value; the test relies on Variant.equals.
		if (variant != null) {
			return variant.equals(ZalmeRioFunctionConstants.NULL_VAR);
		}
		return false;
	}
}
