/*
 * Describes an IP address column that takes no settings and emits a bare placeholder. It supplies
 * an IP mask and an IP format bound to its column index.
 */
package zalmerio.eye.admin.converters;

import zalmerio.eye.data.masks.IPMask;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.data.util.formats.IPZalmerioFormat;
import zalmerio.eye.data.util.formats.ZalmerioFormat;

public class IPZalmerioConverter extends ZalmerioConverter {

	@Override
	public String getPattern() {
		return "{"+column_index+"}";
	}

	@Override
	public void setData(String data) {
	}

	@Override
	public String getType() {
		return "ip";
	}
	
	@Override
	public MaskColumn getMaskColumn() {
		IPMask mask = new IPMask();
		updateColumnName(mask);
		return mask;
	}
	
	@Override
	public ZalmerioFormat getZalmerioFormat() {
		return new IPZalmerioFormat(getColumnIndex());
	}

}
