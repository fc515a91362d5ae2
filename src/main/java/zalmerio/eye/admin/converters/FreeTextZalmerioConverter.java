/*
 * Defines a column filled with fixed text, optionally named by a trailing comma segment, with its
 * mask type chosen by the columnType setting.
 */
package zalmerio.eye.admin.converters;

import zalmerio.eye.data.masks.ChoiceMask;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.data.masks.NumberMask;
import zalmerio.eye.data.masks.StringMask;
import zalmerio.eye.data.util.DataPatternTransformer;
import zalmerio.eye.data.util.transformers.FreeTextDataTransformer;

public class FreeTextZalmerioConverter extends ZalmerioConverter {
	protected String text = ""; 
	protected String name;
	
	@Override
	public void setData(String data) {
		setDataPattern(data);
		if (data != null && data.length() > 0) {
			data = updateBasicData(data);
			// The last comma splits off the name only when it is neither first nor last. So
			// hello,world,Greeting gives text hello,world and name Greeting, while abc, keeps text
			// abc,.
			int index = data.lastIndexOf(",");
			if (index > 0 && index < data.length()-1) {
				String name = data.substring(index+1);
				data = data.substring(0,index);
				setName(name);
			}
			text = data;
		}
	}

	@Override
	protected String createDataPattern() {
		// Rebuilds only the text and name, without the parent's data pattern.
		String result = text;
		if (name == null || name.length() == 0) {
			return result;
		} else {
			result += ",";
			result += name;
			return result;
		}
	}

	@Override
	public DataPatternTransformer getDataTransformer() {
		return new FreeTextDataTransformer(column_index, text);
	}

	@Override
	public MaskColumn getMaskColumn() {
		MaskColumn mask = new StringMask("FreeText");
		String columnType = prop.getProperty("columnType");
		if (columnType != null && columnType.length() > 0) {
			if (columnType.equalsIgnoreCase("number")) {
				mask = new NumberMask();
			} else if (columnType.equalsIgnoreCase("choice")) {
				// A choice column offers the text as its single choice, or no choice when the text
				// is empty.
				mask = new ChoiceMask(text == null || text.length() == 0 ? new String[0] : new String[] {text});
			}
		}
		
		if ( name == null || name.length() == 0) {
			updateColumnName(mask);
		} else {
			// A name taken from the data replaces the inherited column name.
			mask.setName(name);
		}
		
		
		
		return mask;
	}

	@Override
	public String getPattern() {
		return "";
	}

	@Override
	public String getType() {
		return "freetext";
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
}
