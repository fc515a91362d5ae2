/*
 * Turns property-style text into table columns, using ",;" and "=" as the separator strings handed
 * to the base transformer. A column key with a digit right before "+[" marks a numbered run of
 * properties, which are gathered into one value joined by newlines. setColumnsConfiguration builds
 * the column list from a configuration element. createColumnsConfiguration(String) makes
 * RetalixColumnInfo objects, whose initFromKey records the run's start digit for getDataFromProp
 * to use.
 */
package zalmerio.ext.retalix;

import java.util.List;
import java.util.Properties;

import org.w3c.dom.Element;

import zalmerio.eye.data.util.transformers.PropertiesDataTransformer;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class RetalixDataTransformer extends PropertiesDataTransformer
{	
	public static final String RTALIX_COLUMN_ELE = "RetalixColumn";
	
	public RetalixDataTransformer()
	{}
	
	public RetalixDataTransformer(int refIndex, int columnIndex, String[] keys)
	{
		super(refIndex, columnIndex, keys, ",;", "=");
	}
	
	/**
	 * this method is used to set initial columns configuration
	 *
	 */
	protected void setColumnsConfiguration(Element elem)
	{
		List list = XMLUtil.getChildsElementsByTagName(elem, "PropertyColumn");
		// "PropertyColumn" children take precedence, and "RetalixColumn" children are read only
		// when there are none.
		if (list == null || list.size() == 0 )
		{
			list = XMLUtil.getChildsElementsByTagName(elem, RTALIX_COLUMN_ELE);
		}

		// A null list leaves an empty column array rather than a null one.
		if (list != null)
		{
			columnsInfo = new PropertyColumnInfo[list.size()];
			for (int i = 0; i < list.size(); i++)
			{
				Element e = (Element)list.get(i);
				columnsInfo[i] = createColumnsConfiguration(e);;
			}
		}
		else
		{
			columnsInfo = new PropertyColumnInfo[0];
		}
	}

	protected PropertyColumnInfo createColumnsConfiguration(String key)
	{
		PropertyColumnInfo result = new RetalixColumnInfo();
		result.initFromKey(key);
		return result;
	}
	public class RetalixColumnInfo extends PropertyColumnInfo
	{
		/**
		 * -1 means the key has no numbered run; otherwise it holds a single digit, 0 to 9.
		 */
		int startNumber = -1;
		
		public void initFromKey(String key)
		{
			super.initFromKey(key);
			if (keys != null && keys.length > 0)
			{
				int index = keys[0].indexOf("+[");
				// index > 0 keeps charAt(index - 1) in range. For example, in "line1+[text]" "+["
				// is at 5, the char at 4 is '1', and startNumber becomes 1.
				if (index > 0)
				{
			    	char c = keys[0].charAt(index - 1);	
			    	if (Character.isDigit(c))
			    	{
			    		startNumber = c - '0';	
			    	}
				}
			}
		}
		
		/**
		 * @see zalmerio.eye.data.util.transformers.PropertiesDataTransformer#getDataFromProp(java.util.Properties, java.lang.String)
		 */
		public Object getDataFromProp(Properties prop, String key)
		{
			if (startNumber == -1)
			{
				return super.getDataFromProp(prop, key);
			}
			// The first lookup uses startNumber itself. If that key is missing the result is null,
			// and later numbers are never tried.
			int count = startNumber;
			String numberKey = startNumber + "+";
			String newKey = ZalmerioUtil.replaceAll(key, numberKey, String.valueOf(count));
			String value = prop.getProperty(newKey.toLowerCase());
			
			String result = value;
			// Counting stops at the first missing number. If numbers 1, 2 and 3 are present and 4
			// is not, the result is the three values joined by "\n", and any number after the gap
			// is ignored.
			while (value != null)
			{
				count ++;
				newKey = ZalmerioUtil.replaceAll(key, numberKey, String.valueOf(count));
				value = prop.getProperty(newKey.toLowerCase());
				if (value != null)
				{
					result += "\n" + value;
				}
			}
			
			return result;
		}
	}

}
