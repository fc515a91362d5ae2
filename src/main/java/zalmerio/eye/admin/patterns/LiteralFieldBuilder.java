/*
 * Builds a literal separator field, such as a tab, a space or fixed text, that may repeat
 * numOfRepeats times. update reads the raw text from a literal or tab converter and collapses a
 * run of one space or tab character into that character plus a count. updatePatternFromMap reads
 * the text and count from a map and passes them to setPattern, which writes the escaped, repeated
 * zalmerioPattern. getPatternAsStr turns the stored text into the display form that isSameField
 * compares.
 */
package zalmerio.eye.admin.patterns;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.admin.converters.LiteralZalmerioConverter;
import zalmerio.eye.admin.converters.TabZalmerioConverter;
import zalmerio.eye.admin.converters.ZalmerioConverter;

public class LiteralFieldBuilder extends FieldBuilder {

	public static final String TYPE = "literal";

	/**
	 * Kept as text; any value that does not parse as an int makes setPattern fall back to a single
	 * copy.
	 */
	public String numOfRepeats="1";
	
	@Override
	public void setConfiguration(Element elem) {
		super.setConfiguration( elem );
		setType( TYPE );
	}
	
	@Override
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration( doc );
        elem.setAttribute( ATT_TYPE, getType()  );
		elem.setAttribute( "classKey",LiteralFieldBuilder.class.getName() );
		elem.setAttribute( "converterKey",LiteralZalmerioConverter.class.getName()  )    ;

		return elem;
	}

	public void update( ZalmerioConverter converter ) {
		// super.update is not called, so name, colIndex, prop and generalAttributes keep their
		// earlier values.
		if ( converter == null ||  ( ! ( converter instanceof LiteralZalmerioConverter  ) && ! ( converter instanceof TabZalmerioConverter  ) )) {
			return;
		}
		
		id = converter.getType();
		type = converter.getType();
		if ( converter instanceof LiteralZalmerioConverter ) {
			LiteralZalmerioConverter literalCoverter = (LiteralZalmerioConverter) converter;
			pattern = literalCoverter.getPattern();
			zalmerioPattern=  literalCoverter.getZalmerioPattern();
		} else if ( converter instanceof TabZalmerioConverter  ) {
			TabZalmerioConverter tabLiteral = (TabZalmerioConverter) converter;
			pattern = tabLiteral.getPattern();
			zalmerioPattern=  tabLiteral.getZalmerioPattern();
		}

		// For example, a pattern of three spaces becomes a single space with numOfRepeats 3.
		updatePatternRepeats();
	}

	/**
	 * Literal patterns are built in setPattern and update, so nothing is done here.
	 */
	@Override
	public void updatePattern() {
	}
	
	/**
	 * The result is written back into the pattern field. '{' is unescaped before doubled quotes
	 * are halved, the reverse of setPattern, so a'{'b gives a{b. With withRepeat false a tab
	 * repeated 3 shows as TAB instead of TAB X3.
	 */
	public String getPatternAsStr(boolean withRepeat) {
		if ( pattern.equals( "\t") ) {
			if ( numOfRepeats.equals("1") || !withRepeat ) {
				return "TAB";
			}
			return "TAB X" + numOfRepeats;	
		}
		
		if ( pattern.equals( " ") ) {
			if ( numOfRepeats.equals("1")||!withRepeat ) {
				return "SPACE";
			}
			return "SPACE X" + numOfRepeats;	
		}
		
		pattern = pattern.replaceAll("'\\{'","{");
		pattern = pattern.replaceAll("''","'");
		pattern = pattern.replaceAll(" ","SPACE");
		pattern = pattern.replaceAll("\t","TAB");
		
		
		return pattern;
	}
	
	public String getPatternAsStr() {
		return getPatternAsStr(true);
	}
	
	/**
	 * Only zalmerioPattern is assigned, because the parameter shadows the pattern field. Quotes are
	 * doubled before '{' is wrapped; the other order would double the new quotes. For example,
	 * "a{b" gives "a'{'b", and "SPACE" with repeats "3" gives three spaces.
	 */
	public void setPattern(String pattern) {
		if(pattern.equals("TAB") || pattern.equals("{tab}") ){
			if(numOfRepeats.equals("1"))
				zalmerioPattern = "{tab}";
			else
				try {
					// A count of 0 or less leaves zalmerioPattern empty.
					zalmerioPattern = "";
					int repeats = Integer.parseInt(numOfRepeats);
					for (int i = 0; i < repeats; i++) {
						zalmerioPattern += "{tab}";
					}
				} catch(Exception e) {
					zalmerioPattern = "{tab}";
				}
		} else if(pattern.equals("SPACE")){
			if(numOfRepeats.equals("1"))
				zalmerioPattern = " ";
			else
				try{
					zalmerioPattern = "";
					int repeats = Integer.parseInt(numOfRepeats);
					for (int i = 0; i < repeats; i++) {
						zalmerioPattern += " ";
					}
				} catch(Exception e){
					zalmerioPattern = " ";
				}			
		} else {
			pattern = pattern.replaceAll("'","''");
			pattern = pattern.replaceAll("\\{", "'{'");
			pattern = pattern.replaceAll("SPACE"," ");
			pattern = pattern.replaceAll("TAB","\t");
			if ( numOfRepeats.equals("1") )
				zalmerioPattern = pattern;
			else
				try{
					zalmerioPattern = "";
					int repeats = Integer.parseInt(numOfRepeats);
					for (int i = 0; i < repeats; i++) {
						zalmerioPattern += pattern;
					}
				} catch(Exception e){
					zalmerioPattern = pattern;
				}
		}
	}

	public void updatePatternFromMap(Map pattInfoMap) {
		super.updatePatternFromMap(pattInfoMap);
		if(pattInfoMap==null||pattInfoMap.isEmpty()){
			return;
		}
		
		if(pattInfoMap.containsKey("separatorValue")){// pattern value
			String[] values = (String[])pattInfoMap.get("separatorValue");
			pattern = (values==null||values.length==0) ? "" : values[0];
		}
		
		if(pattInfoMap.containsKey("numOfRepeats")){//get number of Repeats for tab,space	
			String[] values = (String[])pattInfoMap.get("numOfRepeats");
			numOfRepeats = (values==null||values.length==0) ? "" : values[0];
		}
		
		// numOfRepeats is read above before this call because setPattern depends on it. The
		// pattern field keeps the entered text, such as SPACE, and only zalmerioPattern is
		// rebuilt.
		this.setPattern(pattern);			
	}	
	
	
	public String getNumOfRepeats() {
		return numOfRepeats;
	}

	public void setNumOfRepeats(String numOfRepeats) {
		this.numOfRepeats = numOfRepeats;
	}

	
	
	private void updatePatternRepeats(){
	
		if ( pattern == null || pattern.length() == 0 ) {
			return;
		}
				
		// Spaces are tried first. A pattern of only tabs gives -1 for spaces and is then counted
		// as tabs, while mixed text such as "a b" gives -1 both times and stays unchanged.
		int repeats = getNumberOfdRepeats(" ");
		if(repeats==-1){
			
			repeats = getNumberOfdRepeats("\t");
			
			if ( repeats > 0 ) {
				pattern ="\t";
				numOfRepeats = String.valueOf(repeats);
			}
		} else {
			pattern = " ";
			numOfRepeats = String.valueOf(repeats);
		}
	}
	
	
	/*
	 * counts how many times sep repeats to make up the pattern, or -1 if the pattern is not made of sep only
	 */
	private int getNumberOfdRepeats(String sep) {

		int result = 0;
		String value = pattern;
		while(value!= null && value.length() >0 ){
			if(!value.startsWith(sep)){
				return -1;
			}
			
			value = value.substring(sep.length(), value.length());
			result++;
		}
		return result;
	}

	@Override
	public boolean isSameField(FieldBuilder fieldToCompare) {
		boolean isSame = super.isSameField(fieldToCompare);
		if ( ! isSame ) {
			return false;
		}

		// Display forms are compared with repeats, so a tab repeated 2 matches any field showing
		// TAB X2. Any other builder type never matches. The call also rewrites both fields'
		// pattern into display form.
		if ( fieldToCompare instanceof LiteralFieldBuilder ) {
			LiteralFieldBuilder _fieldToCompare = (LiteralFieldBuilder) fieldToCompare;
			return getPatternAsStr().equals(_fieldToCompare.getPatternAsStr());
		}
		return false;
	}
	
	
}
