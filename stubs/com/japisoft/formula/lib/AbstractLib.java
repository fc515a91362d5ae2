/*
 * Stand-in for the JFormula (com.japisoft.formula.lib) library base, written from the calls of
 * this product's expression code. Not the vendor's code.
 */
package com.japisoft.formula.lib;

import java.util.HashMap;
import java.util.Map;

/**
 * A library functions are installed into.
 */
public abstract class AbstractLib implements Lib {
	protected Map functions = new HashMap();

	/**
	 * adds (or replaces) a function under its name
	 */
	public synchronized void install(AbstractFunction function) {
		if (function != null && function.getName() != null)
			functions.put(function.getName().toLowerCase(), function);
	}

	public synchronized AbstractFunction getFunction(String name) {
		return name == null ? null : (AbstractFunction) functions.get(name.toLowerCase());
	}
}
