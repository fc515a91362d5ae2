/*
 * Stand-in for the JFormula (com.japisoft.formula) function argument list, written from the
 * calls of this product's expression code. Not the vendor's code.
 */
package com.japisoft.formula;

import java.util.ArrayList;
import java.util.List;

/**
 * The evaluated arguments of a function call.
 */
public class ListOfArgument {
	protected List arguments = new ArrayList();

	public ListOfArgument() {
	}

	public ListOfArgument(List arguments) {
		this.arguments = arguments;
	}

	public void addArgument(Variant v) {
		arguments.add(v);
	}

	public int getArgumentCount() {
		return arguments.size();
	}

	public Variant getArgumentAt(int index) {
		return (Variant) arguments.get(index);
	}
}
