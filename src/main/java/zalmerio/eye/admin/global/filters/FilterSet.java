/*
 * Plain holder for one global filter set: its id, name, description, type, filter manager and
 * optional record mask.
 */
package zalmerio.eye.admin.global.filters;

import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.filters.FilterManager;

public class FilterSet {
	public String id = null;
	public String name = null;
	public String description = null;
	public String type = null;
	public FilterManager filterMgr = null;
	public RecordMask recordMask = null;
	
}
