/*
 * Defines a column whose values come from a message mapping, optionally looked up through another
 * reference column. setData reads either key=value settings or the short form refIndex;dataCols.
 * It then picks a mapping class from an optional key before ':' and passes the rest to that
 * mapping as its configuration. getPattern and getDataTransformer later use the resulting
 * refIndex, data columns and mapping.
 */
package zalmerio.eye.admin.converters;

import java.util.HashMap;

import zalmerio.config.ClassResourceManager;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.data.masks.StringMask;
import zalmerio.eye.data.util.DataPatternTransformer;
import zalmerio.eye.data.util.transformers.StringMapDataTransformer;
import zalmerio.eye.data.util.transformers.mapping.DefaultMessageMapping;
import zalmerio.eye.data.util.transformers.mapping.ZalmerioMessageMapping;
import zalmerio.eye.util.ZalmerioUtil;

public class MapZalmerioConverter extends ZalmerioConverter {
	public static final String COLS_NAMES_KEY = "colsNames";
	public static final String DATA_COLS_KEY = "dataCols";
	protected ZalmerioMessageMapping messageMapping;     
	protected String dataColsStr;
	/**
	 * Shared by all instances, this maps short keys to mapping class names. Any other key is used
	 * as a class name directly.
	 */
	protected static HashMap mappingMap = new HashMap();
	
	static {
		mappingMap.put("file","zalmerio.eye.data.util.transformers.mapping.FileMessageMapping");
	}
	
	public MapZalmerioConverter() {
	}
	
	public MapZalmerioConverter(ZalmerioMessageMapping messageMapping, int refIndex) {
		this.messageMapping = messageMapping;
		this.refIndex = refIndex;
	}
	
	@Override
	public void setData(String data) {
		setDataPattern(data);
		// Only the leading quote is checked, but both the first and the last character are
		// dropped.
		if (data.startsWith("'")) {
			data = data.substring(1,data.length()-1);
		}
		
		int index = data.indexOf(",");
		if (index > 0) {
			int equalsIndex = data.indexOf("=");
			if (equalsIndex > 0) {
				data = updateBasicData(data);
				updateRefIndex();
				String value = prop.getProperty(DATA_COLS_KEY);
				if (value != null && value.length() > 0) {
					dataColsStr = value;
					dataColsStr = ZalmerioUtil.replaceAll(dataColsStr, ":", ",");
				}
			} else {
				// short form: <refIndex>[;<dataCols>],<configuration>
				String str = data.substring(0,index).trim();
				int refColIndex = str.indexOf(";");
				String refStr = str; 
				if (refColIndex >= 0) {
					refStr = str.substring(0,refColIndex);
				} 
				refIndex = -1;
				// A prefix that is not a number leaves refIndex at -1 and the data unchanged,
				// prefix included.
				try {
					if (refStr.trim().length() > 0) {
						refIndex = Integer.parseInt(refStr);
						// Positive numbers are 1-based and shifted down, while 0 stays 0. For
						// example, 3;1:2,file:x gives refIndex 2, data columns 1,2 and remaining
						// text file:x.
						if (refIndex > 0) {
							refIndex--;
						}
						if (refColIndex >= 0) {
							dataColsStr = str.substring(refColIndex+1);
							dataColsStr = ZalmerioUtil.replaceAll(dataColsStr, ":", ",");
						}
					}
					data = data.substring(index+1);
				} catch(Exception ex) {
				}
			}
		}
		data  = data.trim();
		index = data.indexOf(":");
		int equalsIndex = data.indexOf("=");
		// A key is taken only when its ':' comes after the first character and before any '='.
		if (index > 0 &&  (equalsIndex == -1 || index < equalsIndex)) {
			String key = data.substring(0,index).trim();
			messageMapping = createMessageMapping(key);
			// A null result from createMessageMapping ends parsing with this exception.
			if (messageMapping == null) {
				throw new IllegalArgumentException("Wrong resource "+key);
			}
			data = data.substring(index+1).trim();
		} else {
			messageMapping = new DefaultMessageMapping();
		}
		messageMapping.setConfiguration(data);
	}
	
	protected ZalmerioMessageMapping createMessageMapping(String key) {
		String mappingClass = (String)mappingMap.get(key);
		if (mappingClass == null) {
			mappingClass = key;
		}
		return (ZalmerioMessageMapping)ClassResourceManager.createObject(mappingClass);
	}
	
	@Override
	public MaskColumn getMaskColumn() {
		StringMask mask = new StringMask();
		updateColumnName(mask);
		return mask; 
	}

	@Override
	public String getPattern() {
		updateRefIndex();
		// A column that refers to another column adds nothing to the pattern.
		if (refIndex != -1 && refIndex != column_index) {
			return "";
		} 
		return "{"+column_index+"}";
	}

	@Override
	public String getType() {
		return "map";
	}
	
	@Override
	public DataPatternTransformer getDataTransformer() {
		String cols = dataColsStr;
		if (refIndex >= 0) {
			 // Names separated by ':' replace the data columns with the indexes of the converters
			 // found. Names not found are skipped, so the result may be empty.
			 String value = prop.getProperty(COLS_NAMES_KEY);
			 if (value != null && value.length() > 0) {
				 StringBuffer buffer = new StringBuffer();
				 ZalmerioConverter conv;
				 String[] names = value.split(":");
				 for(int i=0;i<names.length;i++) {
					 conv = findConverterByName(names[i]);
					 if (conv != null) {
						 if (buffer.length() > 0) {
							 buffer.append(",");
						 }
						 buffer.append(conv.getColumnIndex());
					 }
				 }
				 cols = buffer.toString();
			 }
		}
		return new StringMapDataTransformer(messageMapping,getColumnIndex(),getRefIndex(), cols); 
	}
	
}
