/*
 * A StringMask whose type is always "id". The no-argument form names the column "ID", and any
 * other name keeps that type.
 */
package zalmerio.eye.data.masks;

/**
 * IDMask is to process columns of type "id" (shown as text)
 */
public class IDMask extends StringMask {
	private static final long serialVersionUID = 6413069129034877216L;
	public static final String ID_MASK_TYPE = "id";
	public static final String DEF_ID_COL_NAME = "ID";

	public IDMask() {
		this(DEF_ID_COL_NAME);
	}

	public IDMask(String name) {
		super(name);
		setType(ID_MASK_TYPE);
	}
}
