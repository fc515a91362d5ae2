package zalmerio.eye.data.util.functions.impl;

import com.japisoft.formula.Variant;

/**
 * Constants of the expression functions.
 */
public class ZalmeRioFunctionConstants {

	/** the NULL value of the expressions (a value that holds nothing) */
	public static final Variant NULL_VAR = new Variant((Object) null);
}
