/*
 * Represents a "number" field, with the same XML and converter handling as the other builders.
 * update takes id and type from a NumberZalmerioConverter and defaults the display name from the
 * column position. updatePattern then rebuilds zalmerioPattern, for example "{number:Amount}",
 * with any generalAttributes added before the closing brace.
 */
package zalmerio.eye.admin.patterns;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.admin.converters.NumberZalmerioConverter;
import zalmerio.eye.admin.converters.ZalmerioConverter;

public class NumberFieldBuilder extends FieldBuilder
{
	public static final String TYPE = "number";

	public void setConfiguration( Element elem )
	{
		super.setConfiguration( elem );
		setType( TYPE );
	}

	public Element getConfiguration( Document doc )
	{
		Element elem = super.getConfiguration( doc );
		elem.setAttribute( "type", getType() );

		elem.setAttribute( "classKey", "zalmerio.eye.admin.patterns.NumberFieldBuilder" );
		elem.setAttribute( "converterKey", "zalmerio.eye.admin.converters.NumberZalmerioConverter" );
				
		return elem;
	}

	public void update( ZalmerioConverter converter )
	{
		super.update( converter );
		if ( converter == null || !( converter instanceof NumberZalmerioConverter ) )
		{
			return;
		}

		NumberZalmerioConverter numCoverter = ( NumberZalmerioConverter )converter;
		// id and type both receive the converter's type value.
		id = numCoverter.getType();
		type = numCoverter.getType();
		zalmerioPattern = numCoverter.getDataPattern();
		if ( zalmerioPattern == null || zalmerioPattern.length() == 0 )
		{
			zalmerioPattern = getType();
		}

		if ( name == null || name.length() == 0 )
		{
			String colIndxStr = "";
			try
			{
				// The label is one-based: column index 0 gives "Number 1". On an exception the
				// label falls back to "Number " with no digit.
				colIndxStr = String.valueOf( converter.getColumnIndex() + 1 );
			}
			catch ( Exception e )
			{
				colIndxStr = "";
			}
			name = "Number " + colIndxStr;
		}

		updatePattern();
	}

	public void updatePattern()
	{
		zalmerioPattern = "{number";

		if ( name != null && name.length() > 0 )
		{
			zalmerioPattern += ":" + name;
		}

		if ( generalAttributes != null && generalAttributes.length() > 0 )
		{
			// generalAttributes is appended as-is, with no separator added after the name.
			zalmerioPattern += generalAttributes;
		}

		zalmerioPattern += "}";
	}

	public void updatePatternFromMap( Map pattInfoMap )
	{
		super.updatePatternFromMap( pattInfoMap );
		updatePattern();
	}

	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}
}
