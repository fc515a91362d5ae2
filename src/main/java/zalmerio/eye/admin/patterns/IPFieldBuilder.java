/*
 * Builds an IP-address field rendered as {ip:Name}, with no data pattern of its own; update and
 * updatePatternFromMap both finish by calling updatePattern.
 */
package zalmerio.eye.admin.patterns;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.admin.converters.ZalmerioConverter;

public class IPFieldBuilder extends FieldBuilder {

	public static final String TYPE = "ip";

	@Override
	public void setConfiguration(Element elem) {
		super.setConfiguration( elem );
		setType( TYPE );
	}
	
	@Override
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration( doc );
        elem.setAttribute( ATT_TYPE, getType()  );
		elem.setAttribute( "classKey",IPFieldBuilder.class.getName() );
		elem.setAttribute( "converterKey","zalmerio.eye.admin.converters.IPZalmerioConverter"  )    ;

		return elem;
	}

	public void update( ZalmerioConverter converter  ) {
		super.update( converter );
		// The default name uses the one-based column, so index 0 gives IP 1; if the index can't be
		// read, the name is IP followed by a space.
		if ( name == null || name.length() == 0 ) {
			String colIndxStr = "";
			try {
				colIndxStr = String.valueOf(converter.getColumnIndex() +1);
			}  catch ( Exception e) {
				colIndxStr = "";
			}
			
			name = "IP " + colIndxStr;
		}

		updatePattern();
	}

	@Override
	public void updatePattern() {
		zalmerioPattern = "{ip";
		// Fills in a name when none is set, so the rendered pattern always has one, as in {ip:IP}.
		if ( name == null || name.length() == 0 ) {
			name = "IP" ;
		} 
		zalmerioPattern += ":" + name ;
		zalmerioPattern += "}" ;
	}

	public void updatePatternFromMap(Map pattInfoMap) {
		super.updatePatternFromMap(pattInfoMap);
		this.updatePattern();
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	
	
	
}
