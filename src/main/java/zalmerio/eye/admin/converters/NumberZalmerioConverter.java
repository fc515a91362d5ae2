/*
 * Defines a numeric column. Whatever data remains after updateBasicData becomes its column name,
 * which then names its NumberMask.
 */
package zalmerio.eye.admin.converters;

import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.data.masks.NumberMask;

public class NumberZalmerioConverter extends ZalmerioConverter {
	public static final String INTEGER_TYPE = "integer";
	public static final String DOUBLE_TYPE = "double";
	
	protected String type;
	
	public NumberZalmerioConverter() {
		this(null);
	}
	
	public NumberZalmerioConverter(String type) {
		this(type,null);
	}
	
	public NumberZalmerioConverter(String type, String name) {
		this.type = type;
		setColumnName(name);
	}
	
	@Override
	public String getPattern() {
		return "{"+column_index+"}";
	}

	@Override
	public void setData(String data) {
		if (data != null && data.length() > 0) {
			data = data.trim();
			setDataPattern(data);
			data = updateBasicData(data);
			// Non-empty remaining text replaces the name given to the constructor.
			if (data.length() > 0) {
				columnName = data;
			}
		}
	}

	@Override
	public String getType() {
		return "number";
	}
	
	@Override
	public MaskColumn getMaskColumn() {
		MaskColumn mask = new NumberMask();
		// Without a column name, the inherited naming logic names the mask.
		if (columnName != null) {
			mask.setName(columnName);
		} else {
			updateColumnName(mask);
		}
		return mask;
	}
	
}
