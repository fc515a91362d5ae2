/*
 * Stand-in for the JFormula (com.japisoft.formula) resolver error, written from the calls of
 * this product's expression code. Not the vendor's code.
 */
package com.japisoft.formula;

/**
 * Thrown by a function resolver for a function it does not own or a call it cannot evaluate,
 * and by a formula for a syntax error ("syntax error ...").
 */
public class FunctionResolverException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public FunctionResolverException(String message) {
		super(message);
	}
}
