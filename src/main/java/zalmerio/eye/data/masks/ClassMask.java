/*
 * Declares a text column of type "class" by reusing StringMask and only setting its type. The
 * no-argument form names the column "Class".
 */
package zalmerio.eye.data.masks;

/**
 * ClassMask is to process columns of type "class" (shown as text)
 */
public class ClassMask extends StringMask {
	private static final long serialVersionUID = 3101834227813419801L;
	public static final String CLASS_MASK_TYPE = "class";
	public static final String DEF_CLASS_COL_NAME = "Class";

	public ClassMask() {
		this(DEF_CLASS_COL_NAME);
	}

	public ClassMask(String name) {
		super(name);
		setType(CLASS_MASK_TYPE);
	}
}
