/*
 * Reads one token from text split by a set of delimiter characters, skipping delimiters before and
 * after it. parseObject walks the source with a three-state loop and leaves the position at the
 * start of the next token, or at the end of the source. The default delimiter is a single space,
 * and the set can be loaded from and saved to an XML attribute.
 */
package zalmerio.eye.data.util.formats;

import java.text.ParsePosition;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class TrimZalmerioFormat extends ZalmerioFormat {
	
	private static final long serialVersionUID = 984584691188328109L;
	
	public static final String DELIM_CHARS_ATT = "delimiterChars";
	 
	 char[] delimiterChars = new char[]{' '};

	public TrimZalmerioFormat() {
	}

	public TrimZalmerioFormat(int index, char[] delimiterChars) {
		super(index);
		setDelimiterChars(delimiterChars);
	}

	public TrimZalmerioFormat(int index, String chars) {
		super(index);
		setDelimiterChars(chars);
	}

	@Override
	public Object parseObject(String source, ParsePosition pos) {
		if(delimiterChars == null){
			return null;
		}
		
		// 0: leading delimiters, 1: token, 2: trailing delimiters
		int state = 0;
		
		int index = pos.getIndex();
		
		StringBuffer buffer = new StringBuffer();
		
		int len = source.length();
		
		boolean stop = false;
		// Example with delimiter ' ': "  ab  cd" from 0 returns "ab" and sets pos to 6, at 'c'.
		// Input made only of delimiters, or a position at the end, returns "" with pos at the end.
		while(index < len && !stop){
			char c = source.charAt(index);
			boolean isTrimChar = isTrimChar(c);
			
			switch (state) {
			case 0:
				if(!isTrimChar){
					buffer.append(c);
					state = 1;
				}
				index++;
				continue;
			case 1:
				if(!isTrimChar){
					buffer.append(c);
				}else{
					// The delimiter that ends the token is consumed here.
					state = 2;
				}
				index++;
				continue;
			case 2:
				if(!isTrimChar){
					// The next token's first character is not consumed.
					stop = true;
				}else{
					index++;
				}
				continue;
			}
		}
		
		pos.setIndex(index);

		return buffer.toString();
	}
	
	protected boolean isTrimChar(char c){
		for(int i = 0; i < delimiterChars.length; i++){
			if(delimiterChars[i] == c){
				return true;
			}
		}
		return false;
	}

	@Override
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		// A missing attribute gives a single space; an empty one gives an empty set, so the rest
		// of the source becomes the token.
		String chars = XMLUtil.getAttribute(elem, DELIM_CHARS_ATT, " ");
		setDelimiterChars(chars);
	}
	
	@Override
	public Element getConfiguration(Document doc) {
		Element e = super.getConfiguration(doc);
		e.setAttribute(DELIM_CHARS_ATT, getDelimiterCharsAsString());
		return e;
	}

	public char[] getDelimiterChars() {
		return delimiterChars;
	}
	
	public String getDelimiterCharsAsString() {
		StringBuffer buffer = new StringBuffer();
		for(int i = 0; i < delimiterChars.length; i++){
			buffer.append(delimiterChars[i]);
		}
		return buffer.toString();
	}

	public void setDelimiterChars(char[] delimiterChars) {
		this.delimiterChars = delimiterChars;
	}
	
	public void setDelimiterChars(String chars) {
		// Each character of the string is one delimiter.
		delimiterChars = new char[chars.length()];
		for(int i = 0; i < delimiterChars.length; i++){
			delimiterChars[i] = chars.charAt(i);
		}
	}
}
