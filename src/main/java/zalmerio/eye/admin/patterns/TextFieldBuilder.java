/*
 * Holds a free-text field and renders it as a text token with an optional UI message length.
 * update takes the name and length from a converter and updatePatternFromMap takes them from form
 * data, and both rebuild the token through updatePattern. validateFormat checks that the length is
 * an integer.
 */
package zalmerio.eye.admin.patterns;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.admin.converters.ZalmerioConverter;

public class TextFieldBuilder extends FieldBuilder {

	public static final String TYPE = "text";
	
	protected String uiMessageLength = "";

	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		setType(TYPE);
	}

	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);		
		elem.setAttribute("type", this.getType());
		elem.setAttribute("classKey", "zalmerio.eye.admin.patterns.TextFieldBuilder");
		elem.setAttribute("converterKey", "zalmerio.eye.admin.converters.TextZalmerioConverter");
		return elem;
	}
	
	public void update(ZalmerioConverter converter) {
		super.update(converter);
		// The converter must not be null, and the token copied here is overwritten by
		// updatePattern at the end of update.
		zalmerioPattern = converter.getZalmerioPattern();
		// Only an empty name is replaced, so column index 4 gives Text 5. If reading the index
		// throws, the name is Text followed by a space.
		if ((this.name==null)||(this.name.length()==0)) {
			String colIndxStr = "";
			try {colIndxStr = String.valueOf(converter.getColumnIndex() + 1);} 
			catch(Exception e) {colIndxStr = "";}
			this.name = "Text " + colIndxStr; 
		}
		prop = converter.getProp();
		if((prop != null) && !prop.isEmpty()) {
			this.uiMessageLength = prop.getProperty("uiMessageLength");
			this.uiMessageLength = (this.uiMessageLength==null) ? "" : this.uiMessageLength;
		}
		this.updatePattern();
	}
	
	public void updatePattern() {
		// The length follows the general attributes after a semicolon, or follows the name after a
		// comma when there are none. Name Notes and length 200 give
		// {text:Notes,uiMessageLength=200}.
		this.zalmerioPattern = "{text";
		if((this.name != null)&&(this.name.length()>0)) this.zalmerioPattern += ":"+this.name;
		if((this.generalAttributes != null)&&(this.generalAttributes.length()>0)) this.zalmerioPattern += this.generalAttributes;
		if((this.uiMessageLength != null) && (this.uiMessageLength.length()>0)) {
			if((this.generalAttributes != null)&&(this.generalAttributes.length()>0)) this.zalmerioPattern += ";";
			else this.zalmerioPattern += ",";
			this.zalmerioPattern += "uiMessageLength="+this.uiMessageLength;
		}
		 this.zalmerioPattern += "}";
	 }
	 
	 public void updatePatternFromMap(Map pattInfoMap) {
		 super.updatePatternFromMap(pattInfoMap);
		 // There is no empty-map check here, so pattInfoMap must not be null.
		 if(pattInfoMap.containsKey("uiMessageLength")) {
			 String[] values = (String[])pattInfoMap.get("uiMessageLength");
			 this.uiMessageLength = ((values==null)||(values.length == 0)) ? "" : values[0];
		 }
		 updatePattern();
	}
	 
	public String validateFormat() {
		String ok = "";
		String result = super.validateFormat();
		if ((result != null) && (result.length() > 0)) return result;
		// uiMessageLength must not be null here, and a value such as 12a returns the
		// illegal-length message.
		if(this.uiMessageLength.length() > 0) {
			try {Integer.parseInt(this.uiMessageLength);}
			catch(Exception e) {return "Ui message length input value is illegal";}
		}
		return ok;
	}
	
	 public Object clone() throws CloneNotSupportedException {
		 return super.clone();
	 }
	 
	 public String getUiMessageLength() {
		 return uiMessageLength;
	 }
	 
	 public void setUiMessageLength(String uiMessageLength) {
		 this.uiMessageLength = uiMessageLength;
	 }
}
