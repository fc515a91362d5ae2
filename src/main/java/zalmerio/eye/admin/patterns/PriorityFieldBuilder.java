/*
 * Builds the priority token for a choices field, taking the field type and the choice list from a
 * priority converter, and checks that priorities were entered before the inherited checks run.
 */
package zalmerio.eye.admin.patterns;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.admin.converters.PriorityZalmerioConverter;
import zalmerio.eye.admin.converters.ZalmerioConverter;

/**
 * Choices field whose zalmerio pattern is written as a priority token.
 */
public class PriorityFieldBuilder extends ChoicesFieldBuilder {

	public static final String TYPE = "priority";
	
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		setType(TYPE);
	}

	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);		
		elem.setAttribute("type", this.getType());
		elem.setAttribute("classKey", "zalmerio.eye.admin.patterns.PriorityFieldBuilder");
		elem.setAttribute("converterKey", "zalmerio.eye.admin.converters.PriorityZalmerioConverter");
		return elem;
	}
	
	public void update(ZalmerioConverter converter) {
		super.update(converter);
		// Converters of other kinds keep only what the parent update set, and here id and type
		// both take the converter's type.
		if ((converter == null) || !(converter instanceof PriorityZalmerioConverter)) return;
		PriorityZalmerioConverter priorityCoverter = (PriorityZalmerioConverter)converter;
		id = priorityCoverter.getType();
		type = priorityCoverter.getType();
		choices = priorityCoverter.getChoices();
		updatePattern();
	}
	
	protected void updateName(ZalmerioConverter converter) {
		// The converter is ignored, and the default name is supplied only when none is set.
		if ((name == null) || (name.length() == 0)) name = "Priority";
	}
	
	 /**
	  * An empty name with choices High and Low and no general attributes gives
	  * {priority:Priority,High;Low}. General attributes are appended unchanged right after the
	  * name.
	  */
	 public void updatePattern() {
		 this.zalmerioPattern = "{priority";
		 if ((name == null)||(name.length()==0)) this.name = "Priority";
		 this.zalmerioPattern += ":" + this.name;
		 if ((generalAttributes != null)&&(generalAttributes.length()>0)) this.zalmerioPattern += generalAttributes;
		 this.zalmerioPattern += ",";
		 for(int i=0; (choices != null) &&(i<choices.length);i++) {
			 this.zalmerioPattern += choices[i];
			 if(i<choices.length-1) this.zalmerioPattern += ";";
		 }
		 this.zalmerioPattern += "}";
	 }
	 
	 public void updatePatternFromMap(Map pattInfoMap) {
		 super.updatePatternFromMap(pattInfoMap);
		 updatePattern();
	 }
	 
	 public Object clone() throws CloneNotSupportedException {
			return super.clone();
	 }
	 
	public String validateFormat() {
		String ok = "";
		// Empty priorities are reported before the parent validation runs, and an empty string
		// means valid.
		if ((choicesStr == null)||(choicesStr.length()==0)) return "Please insert priorites";
		String result = super.validateFormat();
		if ((result != null) && (result.length() > 0)) return result;
		return ok;
	 }
}
