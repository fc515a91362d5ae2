/*
 * A StringMask whose type is always "linenumber". The no-argument constructor names the column
 * "Line Number", and the other constructor takes any name but keeps the type.
 */
package zalmerio.eye.data.masks;

/**
 * LineNumberMask is to process columns of type "linenumber" (shown as text)
 */
public class LineNumberMask extends StringMask {
	private static final long serialVersionUID = -5260983163431007706L;
	public static final String LINE_NUMBER_MASK_TYPE = "linenumber";
	public static final String DEF_LINE_NUMBER_COL_NAME = "Line Number";

	public LineNumberMask() {
		this(DEF_LINE_NUMBER_COL_NAME);
	}

	public LineNumberMask(String name) {
		super(name);
		setType(LINE_NUMBER_MASK_TYPE);
	}
}
