/*
 * A StringMask whose type is always "method". The no-argument form names the column "Method", and
 * a custom name keeps that type.
 */
package zalmerio.eye.data.masks;

/**
 * MethodMask is to process columns of type "method" (shown as text)
 */
public class MethodMask extends StringMask {
	private static final long serialVersionUID = 7818352903196716437L;
	public static final String METHOD_MASK_TYPE = "method";
	public static final String DEF_METHOD_COL_NAME = "Method";

	public MethodMask() {
		this(DEF_METHOD_COL_NAME);
	}

	public MethodMask(String name) {
		super(name);
		setType(METHOD_MASK_TYPE);
	}
}
