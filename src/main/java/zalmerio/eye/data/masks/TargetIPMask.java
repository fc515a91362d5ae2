/*
 * Column class for the "targetip" type: each constructor passes a type to IPMask and sets the
 * default name TargetIP.
 */
package zalmerio.eye.data.masks;

public class TargetIPMask extends IPMask
{
	public static final String TARGET_IP_MASK_TYPE = "targetip";
	public static final String DEF_TARGET_IP_COL_NAME = "TargetIP";
	
	public TargetIPMask()
	{
		super(TARGET_IP_MASK_TYPE);
		this.setName(DEF_TARGET_IP_COL_NAME);
	}

	public TargetIPMask(String type)
	{
		super(type);
		this.setName(DEF_TARGET_IP_COL_NAME);
	}
}
