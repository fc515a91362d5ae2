/*
 * Column class for the "sourceip" type: each constructor passes a type to IPMask and sets the
 * default name SourceIP.
 */
package zalmerio.eye.data.masks;

public class SourceIPMask extends IPMask
{
	public static final String SRC_IP_MASK_TYPE = "sourceip";
	public static final String DEF_SRC_IP_COL_NAME = "SourceIP";
	
	public SourceIPMask()
	{
		super(SRC_IP_MASK_TYPE);
		this.setName(DEF_SRC_IP_COL_NAME);
	}

	public SourceIPMask(String type)
	{
		super(type);
		this.setName(DEF_SRC_IP_COL_NAME);	
	}
}
