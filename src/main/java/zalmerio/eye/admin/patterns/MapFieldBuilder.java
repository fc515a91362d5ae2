/*
 * Represents a "map" field whose converter text is a list of key=value entries joined by
 * semicolons, such as "A=1;B=2". update copies prop, column name and data pattern from a
 * MapZalmerioConverter, and updatePatternFromMap takes the pattern from submitted form values.
 * Both then call updatePattern, which rebuilds zalmerioPattern. For example, name "status" gives
 * "{map:status,A=1;B=2}". getConfiguration writes the type and the builder and converter class
 * names into the XML element.
 */
package zalmerio.eye.admin.patterns;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.admin.converters.MapZalmerioConverter;
import zalmerio.eye.admin.converters.ZalmerioConverter;

public class MapFieldBuilder extends FieldBuilder
{
	public static final String TYPE = "map";

	public void setConfiguration( Element elem )
	{
		super.setConfiguration( elem );
		setType( TYPE );
	}

	public Element getConfiguration( Document doc )
	{
		Element elem = super.getConfiguration( doc );
		elem.setAttribute( "type", getType() );

		elem.setAttribute( "classKey", "zalmerio.eye.admin.patterns.MapFieldBuilder" );
		elem.setAttribute( "converterKey", "zalmerio.eye.admin.converters.MapZalmerioConverter" );
		return elem;
	}

	public void update( ZalmerioConverter converter )
	{
		super.update( converter );
		if ( converter == null || !( converter instanceof MapZalmerioConverter ) )
		{
			return;
		}

		MapZalmerioConverter mapCoverter = ( MapZalmerioConverter )converter;

		prop = mapCoverter.getProp();

		name = mapCoverter.getColumnName();
		if ( name == null )
		{
			// A null column name falls back to "converter", but an empty one is kept and leaves
			// the name out of the pattern.
			name = "converter";
		}

		pattern = mapCoverter.getDataPattern();

		updatePattern();
	}

	public void updatePattern()
	{
		zalmerioPattern = "{map";

		// With an empty name the result is "{map,A=1;B=2}".
		zalmerioPattern += ( name != null && name.length() > 0 ) ? ( ":" + name + "," ) : ( "," );
		zalmerioPattern += pattern;

		zalmerioPattern += "}";
	}

	public void updatePatternFromMap( Map pattInfoMap )
	{
		super.updatePatternFromMap( pattInfoMap );

		if ( pattInfoMap == null || pattInfoMap.isEmpty() )
		{
			return;
		}
		if ( pattInfoMap.containsKey( "Pattern" ) )
		{
			// Map values are String arrays and only the first element is used. A missing key keeps
			// the current pattern, and an empty array clears it.
			String[] values = ( String[] )pattInfoMap.get( "Pattern" );
			pattern = ( values == null || values.length == 0 ) ? ( "" ) : ( values[ 0 ] );
		}

		updatePattern();
	}
	
	public String validateFormat()
	{
		String ok = "";
		
		if (pattern == null || pattern.length() == 0) {
			return "Please insert converter values";
		}
		
		if (pattern != null && pattern.length() > 0) {
			String[] values = pattern.split(";");
			// ";;".split(";") returns an empty array, so separators alone reach this message.
			if (values == null || values.length == 0) {
				return "Please check the converter values";
			}
			
			for (int i = 0; i < values.length; i++) {
				// split drops trailing empty strings, so "A=" gives one part and fails. "A=1=2"
				// gives three parts and passes. The index in the message is zero-based: in "A=1;B"
				// the entry "B" is reported as value 1.
				String[] value = values[i].split("=");
				if (value == null || value.length < 2 
					|| value[0] == null || value[0].length() == 0
					|| value[1] == null || value[1].length() == 0) {
					return "Please check your " + i + " value in converter";
				}
			}
		}
		
		
		String result = super.validateFormat();
		if (result != null && result.length() > 0) {
			return result;
		}
		return ok;
	}

	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}
	
	public String getDisplayName()
	{
		return "conv";
	}
}
