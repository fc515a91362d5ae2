/*
 * A plain bag of public fields with no behaviour. Callers fill and read the fields directly, and
 * nothing here checks that recordMask's key matches maskKey.
 */
package zalmerio.eye.admin.global.custom;

import zalmerio.eye.CustomizationManager;
import zalmerio.eye.data.RecordMask;

/**
 * A global customization: the customization manager (colors and columns display) used by every
 * log whose record mask has the key maskKey, with its id, name and description.
 */
public class CustomizationSet {

	public String id;
	public String name;
	public String description;
	public String maskKey;
	public CustomizationManager custMgr;
	public RecordMask recordMask;
}
