/*
 * Stand-in for the JFormula (com.japisoft.formula) function resolver interface, written from the
 * calls of this product's expression code. Not the vendor's code.
 */
package com.japisoft.formula;

/**
 * Gives the value of the functions it knows. A resolver throws FunctionResolverException for a
 * function it does not own, so the formula asks the next one.
 */
public interface FunctionResolver {
	public Variant getValue(String functionName, ListOfArgument args);
}
