/*
 * Matches one of a fixed list of literal terms at the parse position. Terms come from a
 * ';'-separated string. Without a referenced format, each term is compared in order with the
 * source text at pos, and the first exact match is returned and pos is moved past it. With
 * refFormat set, that format extracts a token, which is kept only if it equals a term, and pos is
 * restored if it does not. The XML configuration holds the term list and an optional nested format
 * element.
 */
package zalmerio.eye.data.util.formats;

import java.text.ParsePosition;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class TermZalmerioFormat extends ZalmerioFormat {
	
	private static final long serialVersionUID = 4826957842168496104L;
	
	public static final String TERM_ATT = "term";
	 
	 protected String[] terms;
	 protected ZalmerioFormat refFormat;

	public TermZalmerioFormat() {
	}

	public TermZalmerioFormat(int index, String term) {
		super(index);
		setTerm(term);
	}

	@Override
	public Object parseObject(String source, ParsePosition pos) {
		if(terms == null || terms.length == 0){
			return null;
		}
		
		Object result = null;
		
		if(refFormat != null){
			return parseRefFormat(source, pos);
		}

		// The first matching term wins: with terms "ab;abc" on "abcd" the result is "ab", and pos
		// moves by 2.
		for(int i = 0; i < terms.length; i++){
			result = parseObject(source, pos, terms[i]);
			if(result != null){
				return result;
			}
		}
		
		return null;
	}
	
	// parses with the referenced format and accepts the result only if it is one of the terms
	protected Object parseRefFormat(String source, ParsePosition pos){
		// The result of refFormat must be a String, or the cast fails. pos is restored only when a
		// token was produced and rejected.
		int posIndex = pos.getIndex();
		String str = (String)refFormat.parseObject(source, pos);
		if(str != null){
			Object obj = parseTerm(str);
			if(obj == null){
				pos.setIndex(posIndex);
			}
			return obj;
		}			
		return null;
	}
	
	/**
	 * Comparison is exact and case-sensitive, and the stored term object is returned.
	 */
	public Object parseTerm(String str){
		if(terms == null || terms.length == 0){
			return null;
		}
		
		Object result = null;

		for(int i = 0; i < terms.length; i++){
			if(terms[i].equals(str)){
				return terms[i];
			}
		}
		
		return null;
	}
	
	public Object parseObject(String source, ParsePosition pos, String term) {
		if(term == null){
			return null;
		}
		
		// The term must fit within source; it may run to the very end.
		if(pos.getIndex() + term.length() > source.length()){
			return null;
		}
		
		// On a mismatch pos is left untouched, so the next term is tried from the same place.
		String str = source.substring(pos.getIndex(), pos.getIndex() + term.length());
		
		if(term.equals(str)){
			pos.setIndex(pos.getIndex() + term.length());
			return term;
		}
		
		return null;
	}

	@Override
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		setTerm(XMLUtil.getAttribute(elem, TERM_ATT, null));
		
		// The first nested ZalmerioFormat element becomes the referenced format. getConfiguration
		// writes it back as a child.
		Element refElem = XMLUtil.getFirstElementByTagName(elem, ZALMERIO_FORMAT_TAG);
		
		if(refElem != null){
			// The created instance is then configured from the same nested element.
			refFormat = (ZalmerioFormat)Configurator.createInstance(refElem);
			if(refFormat != null){
				refFormat.setConfiguration(refElem);
			}
		}
	}
	
	@Override
	public Element getConfiguration(Document doc) {
		Element e = super.getConfiguration(doc);
		if(terms != null){
			// Terms are joined with ';', the separator setTerm splits on.
			e.setAttribute(TERM_ATT, getTerm());			
		}
		
		if(refFormat != null){
			// Written as a child element, which setConfiguration reads back as the first nested
			// ZalmerioFormat element.
			e.appendChild(refFormat.getConfiguration(doc));
		}
		
		return e;
	}

	public String getTerm() {
		if(terms == null)
			return "";
		
		StringBuffer buffer = new StringBuffer();
		
		for(int i = 0; i < terms.length; i++){
			if(i > 0){
				buffer.append(";");
			}
			buffer.append(terms[i]);
		}
		
		return buffer.toString();
	}

	public void setTerm(String term) {
		terms = ZalmerioUtil.split(term, ";");
	}

	public String[] getTerms() {
		return terms;
	}

	public void setTerms(String[] terms) {
		this.terms = terms;
	}

	public ZalmerioFormat getRefFormat() {
		return refFormat;
	}

	public void setRefFormat(ZalmerioFormat refFormat) {
		this.refFormat = refFormat;
	}
}
