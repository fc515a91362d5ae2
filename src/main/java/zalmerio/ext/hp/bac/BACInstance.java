/*
 * Holds a logger, an empty init method, and the XML tag and attribute names for a BAC entry: id,
 * host, port, login URL, user and password.
 */
package zalmerio.ext.hp.bac;

import org.apache.log4j.Logger;

public class BACInstance 
{
	Logger log = Logger.getLogger(BACInstance.class);
	
	public static final String	BACInstanceTag = "BAC";
	public static final String	IDAtt = "id";
	public static final String	BACHostAtt = "bachost";
	public static final String  BACPortAtt = "bacport";
	public static final String  BACLoginUrlAtt = "bacloginurl";
	public static final String  BACUserAtt = "bacuser";
	public static final String  BACPwdAtt = "bacpwd";
	
	public void init() {};
}
