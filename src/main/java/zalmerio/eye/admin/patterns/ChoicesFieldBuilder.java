/*
 * Edits a choice field, kept both as an array of choices and as one semicolon-separated string,
 * and rebuilds its pattern as "{choice:name,opt1;opt2}". Values arrive from a
 * ChoiceZalmerioConverter through update, or from a map of String arrays through
 * updatePatternFromMap. Both paths end in updatePattern.
 */
package zalmerio.eye.admin.patterns;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.admin.converters.ChoiceZalmerioConverter;
import zalmerio.eye.admin.converters.ZalmerioConverter;

public class ChoicesFieldBuilder extends FieldBuilder {

	public static final String TYPE = "choice";
	
	protected String[] choices;
	
	protected String choicesStr;
	
	public void setConfiguration(Element elem){
		super.setConfiguration(elem);
		this.setType(TYPE);		
	}
	
	
	public Element getConfiguration(Document doc){
		Element elem = super.getConfiguration(doc);
		elem.setAttribute("type", getType());
		elem.setAttribute("classKey", "zalmerio.eye.admin.patterns.ChoicesFieldBuilder");
		elem.setAttribute("converterKey", "zalmerio.eye.admin.converters.ChoiceZalmerioConverter");
		return elem;
	}
	
	public void update(ZalmerioConverter converter) {
		super.update(converter);
		if (converter == null || !(converter instanceof ChoiceZalmerioConverter) ) {
			return;
		}
		// Copies the converter's patterns and choices, rebuilds choicesStr from the array, then
		// regenerates the pattern.
		pattern = converter.getDataPattern();
		zalmerioPattern = converter.getZalmerioPattern();
		ChoiceZalmerioConverter choiceCoverter = (ChoiceZalmerioConverter)converter;
		id = choiceCoverter.getType();		
		type = choiceCoverter.getType();
		choices = choiceCoverter.getChoices(); 		
		updateName(converter);
				
		setChoicesStr(choices);		
		updatePattern();
		
	}
	
	/**
	 * Fills in only a missing name, numbered from the zero-based column index, so index 1 gives
	 * "Choices 2"; if getColumnIndex throws, the name is "Choices ".
	 */
	protected void updateName(ZalmerioConverter converter) {		
		if (this.name == null || this.name.length() == 0) {
			String colIndxStr = "";
			try {
				colIndxStr = String.valueOf(converter.getColumnIndex()+1);
			}
			catch (Exception e) {
				colIndxStr = "";
			}
			this.name = "Choices "+colIndxStr;
		}
	}
	
	/**
	 * Name "Level" with choices DEBUG and INFO gives "{choice:Level,DEBUG;INFO}". General
	 * attributes go right after the name, and null choices leave "{choice:Level,}".
	 */
	public void updatePattern() {
		zalmerioPattern = "{choice";
        if (this.name == null|| this.name.length() == 0) {
        	this.name = "Choices";
        }
        zalmerioPattern+=":"+this.name;
        if (this.generalAttributes != null && this.generalAttributes.length()>0) {
        	zalmerioPattern += this.generalAttributes;
        }
		zalmerioPattern += ","; 
		for (int i=0; choices != null && i<choices.length; i++) {
			zalmerioPattern += choices[i];
			if (i < choices.length - 1) {
				zalmerioPattern += ";";
			}
		}
		zalmerioPattern += "}";

	}
	
	public String getChoicesStr() {
		return choicesStr;
	}
	
	/**
	 * Splits on semicolons, so "a;b" gives two choices and an empty string gives one empty choice;
	 * null clears the array.
	 */
	public void setChoicesStr(String choicesStr) {
		this.choicesStr = choicesStr;
		if (choicesStr != null) {
			choices = choicesStr.split(";");
		}
		else {
			choices=null;
		}		
	}	
	
	/**
	 * Joins the array with semicolons and leaves the choices field unchanged; a null array throws.
	 */
	public void setChoicesStr(String[] choices) {
		this.choicesStr = "";
		for (int i=0; i<choices.length; i++) {
			this.choicesStr += choices[i];
			if (i < choices.length - 1) {
				this.choicesStr += ";";
			}
		}
		
	}
	public void updatePatternFromMap(Map pattInfoMap){
		super.updatePatternFromMap(pattInfoMap);
		
		if (pattInfoMap == null ||
			pattInfoMap.isEmpty()) {
			return;
		}
		
			
		// Only the first element is used; a missing or empty array sets a single empty choice.
		if (pattInfoMap.containsKey("choices")) {
			String[] values = (String[])pattInfoMap.get("choices");
			String valuesStr = (values == null || values.length == 0)?"":values[0];
			setChoicesStr(valuesStr);
			
		}		
		if (this.generalAttributes != null && this.generalAttributes.length()>0) {
        	zalmerioPattern += this.generalAttributes;
        }

		updatePattern();
	}
	
	/**
	 * Gives the clone its own copy of the choices array.
	 */
	public Object clone() throws CloneNotSupportedException {
		ChoicesFieldBuilder obj = (ChoicesFieldBuilder)super.clone();
		obj.choices = choices != null ? choices.clone() : null;
		    
		return obj;
	}
	
	/**
	 * An empty string means valid; missing choices are reported before the superclass checks run.
	 */
	public String validateFormat() {
		String ok = "";
		if (choicesStr == null || choicesStr.length() == 0) {
			return "Please insert choices";
		}
		String result = super.validateFormat();
		if (result != null && result.length() > 0) {
			return result;
		}
		
		return ok;
	}
	
}
