/*
 * Holds a fixed-term field, storing the literal term and rendering it as a term token. The term
 * moves between a configuration element's TERM attribute, a term converter, form data and the
 * {term:name,term} token that updatePattern rebuilds after each converter or form update.
 */
package zalmerio.eye.admin.patterns;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.admin.converters.TermZalmerioConverter;
import zalmerio.eye.admin.converters.ZalmerioConverter;

public class TermFieldBuilder extends FieldBuilder {

	public static final String TYPE = "term";
	public static final String ATT_TERM = "TERM";
	
	protected String term;

	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		setType(TYPE);
		// Per the DOM API a missing attribute comes back as an empty string, so the term is then
		// set to empty.
		String _term = elem.getAttribute(ATT_TERM);
		if(_term != null) this.term = _term;
	}

	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);		
		elem.setAttribute("type", this.getType());
		elem.setAttribute("classKey", "zalmerio.eye.admin.patterns.TermFieldBuilder");
		elem.setAttribute("converterKey", "zalmerio.eye.admin.converters.TermZalmerioConverter");
		elem.setAttribute(ATT_TERM, getTerm());
		return elem;
	}
	
	public void update(ZalmerioConverter converter) {
		super.update(converter);
		// The converter is read before the null check below, so a null converter fails here.
		zalmerioPattern = converter.getZalmerioPattern();
		// Other converters keep the zalmerio pattern copied from the converter; only term converters
		// rebuild it.
		if ((converter == null) || !(converter instanceof TermZalmerioConverter)) return;
		TermZalmerioConverter termConverter = (TermZalmerioConverter)converter;
		this.name = termConverter.getColumnName();
		termConverter.getColumnIndex();
		this.term = termConverter.getDataPattern();
		// When the column has no name the term doubles as the name, so term OPEN yields
		// {term:OPEN,OPEN}.
		if ((name == null)||(name.length()==0)) this.name = term;
		updatePattern();
	}
	
	public void updatePattern() {
		// Name Status and term OPEN give {term:Status,OPEN}.
		this.zalmerioPattern = "{term:"+this.name+",";
		this.zalmerioPattern += this.term + "}";
	}
	
	public void updatePatternFromMap(Map pattInfoMap) {
		super.updatePatternFromMap(pattInfoMap);
		if ((pattInfoMap == null)||(pattInfoMap.isEmpty())) return;
		if(pattInfoMap.containsKey("term")) {
			String[] values = (String[])pattInfoMap.get("term");
			this.term = ((values==null)||(values.length == 0)) ? "" : values[0];
		}
		updatePattern();
	}
	 
	public String validateFormat() {
		String ok = "";
		String result = super.validateFormat();
		if ((result != null) && (result.length() > 0)) return result;
		return ok;
	}
	 
	 public Object clone() throws CloneNotSupportedException {
		 return super.clone();
	 }

	public String getTerm() {
		return term;
	}

	public void setTerm(String term) {
		this.term = term;
	}	
}
