/*
 * Stand-in for the JFormula (com.japisoft.formula.lib) library interface, written from the calls
 * of this product's expression code. Not the vendor's code.
 */
package com.japisoft.formula.lib;

/**
 * A set of functions formulas can call by name.
 */
public interface Lib {
	/**
	 * @return the function of the passed name (case is ignored), or null
	 */
	public AbstractFunction getFunction(String name);
}
