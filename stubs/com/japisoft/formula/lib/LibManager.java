/*
 * Stand-in for the JFormula (com.japisoft.formula.lib) library manager, written from the calls of
 * this product's expression code. Not the vendor's code.
 */
package com.japisoft.formula.lib;

/**
 * Holds the library every formula uses.
 */
public class LibManager {
	private static final Lib LIB = new StandardLib();

	public static Lib getLib() {
		return LIB;
	}
}
