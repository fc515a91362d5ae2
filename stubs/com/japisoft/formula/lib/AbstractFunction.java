/*
 * Stand-in for a JFormula (com.japisoft.formula.lib) library function, written from the calls of
 * this product's expression code. Not the vendor's code.
 */
package com.japisoft.formula.lib;

import com.japisoft.formula.ListOfArgument;
import com.japisoft.formula.Variant;

/**
 * A function of a library, called by its name from any formula.
 */
public abstract class AbstractFunction {
	protected String name;
	protected int argumentCount;
	/** whether any number of arguments is accepted (else exactly argumentCount) */
	protected boolean anyArguments = false;

	public AbstractFunction(String name, int argumentCount) {
		this.name = name;
		this.argumentCount = argumentCount;
	}

	public String getName() {
		return name;
	}

	public int getArgumentCount() {
		return argumentCount;
	}

	public boolean isAnyArguments() {
		return anyArguments;
	}

	public abstract Variant evaluate(ListOfArgument args);
}
