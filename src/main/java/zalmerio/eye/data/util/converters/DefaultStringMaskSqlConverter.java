/*
 * Maps the "string" mask type to a VARCHAR column, with an empty string as the default value.
 */
package zalmerio.eye.data.util.converters;

import java.text.MessageFormat;

public class DefaultStringMaskSqlConverter extends  MaskSqlTypeConverter {
	public final static String TYPE_STRING = "string";

	private String SQL_TYPE_VARCHAR = "VARCHAR";
	private String defaultPrecision = "50";

	public DefaultStringMaskSqlConverter(){
		setType(TYPE_STRING);
		setSqlType(SQL_TYPE_VARCHAR);
		setDefaultValue("");
	}

	public String getInsertValue(Object obj, String value) {
		try {
		  // The string value is {0} of the insert expression; if formatting throws, the value is
		  // wrapped in single quotes instead.
		  return MessageFormat.format(insertExpression, new String[]{value});
		} catch (Exception e){
		  return ("'" + value + "'");
		}
	}

	public String getCreateType() {
		
		return sqlType;
	}

}
