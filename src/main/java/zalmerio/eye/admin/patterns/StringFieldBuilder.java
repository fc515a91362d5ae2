/*
 * Holds a plain string field and renders it as a string token with an optional UI message length.
 * update fills the name and length from a converter and updatePatternFromMap takes them from form
 * data, and both finish by rebuilding the token through updatePattern. validateFormat then checks
 * that the length is an integer.
 */
package zalmerio.eye.admin.patterns;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.admin.converters.ZalmerioConverter;

public class StringFieldBuilder extends FieldBuilder {

	public static final String TYPE = "string";
	
	protected String uiMessageLength = "";
	
	
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		setType(TYPE);
	}

	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);		
		elem.setAttribute("type", this.getType());
		elem.setAttribute("classKey", "zalmerio.eye.admin.patterns.StringFieldBuilder");
		elem.setAttribute("converterKey", "zalmerio.eye.admin.converters.StringZalmerioConverter");
		return elem;
	}
	
	public void update(ZalmerioConverter converter) {
		super.update(converter);
		pattern = "{string}";
		// The converter must not be null, since its pattern is read before any check. The copied
		// token is replaced by updatePattern at the end.
		zalmerioPattern = converter.getZalmerioPattern();
		// A name still set to the default String is also replaced, so column index 0 gives Text 1.
		if ((this.name==null)||(this.name.length()==0)||
			 (this.name.equals("String"))) {
			String colIndxStr = "";
			try {colIndxStr = String.valueOf(converter.getColumnIndex() + 1);} 
			catch(Exception e) {colIndxStr = "";}
			this.name = "Text " + colIndxStr; }
		prop = converter.getProp();
		if((prop != null) && !prop.isEmpty()) {
			this.uiMessageLength = prop.getProperty("uiMessageLength");
			this.uiMessageLength = (this.uiMessageLength==null) ? "" : this.uiMessageLength;
		}
		this.updatePattern();
	}
 
	public void updatePattern() {
		// With generalAttributes the length joins them after a semicolon, and otherwise after a
		// comma. Name Text 1 with length 80 and no attributes gives {string:Text
		// 1,uiMessageLength=80}.
		this.zalmerioPattern ="{string";
		if((this.name != null)&&(this.name.length()>0)) 
			this.zalmerioPattern += (this.name.equals("DUMMY")) ? ":DUMMY" : ":"+this.name;
		if((this.generalAttributes != null)&&(generalAttributes.length()>0)) 
			this.zalmerioPattern += generalAttributes;
		if((this.uiMessageLength != null) && (this.uiMessageLength.length()>0)) {
			if((this.generalAttributes != null)&&(this.generalAttributes.length()>0)) this.zalmerioPattern += ";";
			else this.zalmerioPattern += ",";
			this.zalmerioPattern += "uiMessageLength="+this.uiMessageLength;
		}
		this.zalmerioPattern += "}";
	}
 
	public void updatePatternFromMap(Map pattInfoMap) {
		super.updatePatternFromMap(pattInfoMap);
		if ((pattInfoMap == null)||(pattInfoMap.isEmpty())) return;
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
		// uiMessageLength must not be null here, and an empty value skips the integer check.
		if(this.uiMessageLength.length() > 0) {
			try {Integer.parseInt(this.uiMessageLength);}
			catch(Exception e) {return "Ui message length input value is illegal";}
		}
		return ok;
	}
	 
	public String getUiMessageLength() {
		return uiMessageLength;
	}
	 
	public void setUiMessageLength(String uiMessageLength) {
		this.uiMessageLength = uiMessageLength;
	}

	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
