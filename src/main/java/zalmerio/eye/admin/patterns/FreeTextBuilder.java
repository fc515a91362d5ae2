/*
 * Builds a free-text field whose pattern is literal text given by the user, rendered as
 * {freetext:Name,text}. update reads the text, id and type from a FreeTextZalmerioConverter and
 * then rebuilds the pattern. updatePatternFromMap does the same from the map's Pattern entry.
 */
package zalmerio.eye.admin.patterns;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.admin.converters.FreeTextZalmerioConverter;
import zalmerio.eye.admin.converters.ZalmerioConverter;

public class FreeTextBuilder extends FieldBuilder {

	public static final String TYPE = "freetext";

	@Override
	public void setConfiguration(Element elem) {
		super.setConfiguration( elem );
		setType( TYPE );
	}
	
	@Override
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration( doc );
        elem.setAttribute( ATT_TYPE, getType()  );
		// This converterKey replaces the value the base class wrote from the field.
		elem.setAttribute( "classKey",FreeTextBuilder.class.getName() );
		elem.setAttribute( "converterKey",FreeTextZalmerioConverter.class.getName()  )    ;

		return elem;
	}

	public void update( ZalmerioConverter converter  ) {
		super.update( converter );
		if ( converter == null || ! ( converter instanceof FreeTextZalmerioConverter ) ) {
			return;
		}
		
		pattern = ((FreeTextZalmerioConverter)converter).getDataPattern();
		// This value is overwritten by the updatePattern call at the end of the method.
		zalmerioPattern = converter.getZalmerioPattern();
		
		FreeTextZalmerioConverter freeTextZalmerioConverter = (FreeTextZalmerioConverter) converter;
		id = freeTextZalmerioConverter.getType();
		type = freeTextZalmerioConverter.getType();
		
		// The default name uses the one-based column, so index 2 gives FreeText 3.
		if ( name == null || name.length() == 0 ) {
			String colIndxStr = "";
			try {
				colIndxStr = String.valueOf(converter.getColumnIndex() +1);
			}  catch ( Exception e) {
				colIndxStr = "";
			}
			
			name = "FreeText " + colIndxStr;
		}


		updatePattern();
	}

	@Override
	public void updatePattern() {
		// With name Msg and pattern abc this gives {freetext:Msg,abc}; without a name it gives
		// {freetext,abc}.
		zalmerioPattern = "{freetext";
		if ( name != null && name.length() > 0 ) {
			zalmerioPattern += ":" + name;
		}
		zalmerioPattern += ( "," + pattern + "}" );
	}
	
	public void updatePatternFromMap(Map pattInfoMap) {
		super.updatePatternFromMap(pattInfoMap);
		if(pattInfoMap==null||pattInfoMap.isEmpty()){
			return;
		}
		
		if(pattInfoMap.containsKey("Pattern")){
			String[] values = (String[])pattInfoMap.get("Pattern");
			this.pattern= (values==null||values.length==0) ? "" : values[0];
		}
			
			this.updatePattern();
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public String validateFormat() {
		String ok = "";
		
		// The text check runs before the base checks, so an empty text is the message reported
		// first.
		if(pattern==null||pattern.length()==0)
			return "Please insert text to display";
		
		String result = super.validateFormat();
		if(result!=null&&result.length()>0)
			return result;
		
			
		return ok;
	}
	
	
	
}
