/*
 * A StringMask that is always named "IP". Unlike its sibling masks, its argument sets the type
 * rather than the name, and the type defaults to "ip".
 */
package zalmerio.eye.data.masks;

/**
 * IPMask is to process columns holding IP addresses (shown as text)
 */
public class IPMask extends StringMask {
	private static final long serialVersionUID = -8035406213418016233L;
	public static final String IP_MASK_TYPE = "ip";
	public static final String DEF_IP_COL_NAME = "IP";

	public IPMask() {
		this(IP_MASK_TYPE);
	}

	public IPMask(String type) {
		super(DEF_IP_COL_NAME);
		setType(type);
	}
}
