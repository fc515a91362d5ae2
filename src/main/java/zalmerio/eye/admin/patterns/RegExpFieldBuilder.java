/*
 * Holds a free regular-expression field and renders it as a regexp token. Values arrive either
 * from a regexp converter through update or from submitted form data through updatePatternFromMap,
 * which then calls updatePattern to rebuild the token. validateFormat checks that the expression
 * compiles and that the reference index parsed.
 */
package zalmerio.eye.admin.patterns;

import java.util.Map;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

import zalmerio.eye.admin.converters.RegExpZalmerioConverter;
import zalmerio.eye.admin.converters.ZalmerioConverter;

public class RegExpFieldBuilder extends FieldBuilder {
	
	public static final String TYPE = "regexp";
	public static final String ATT_EXPRESSION = "dateFormat";
	public static final String ATT_REF_INDX = "refIndex";
	public static final String ATT_REF_NAME = "refName";
	public static final String ATT_COL_TYPE = "columnType";
	
	/**
	 * -1 means no reference index, and -2 marks a value that failed to parse, which validateFormat
	 * reports.
	 */
	protected int refIndex = -1; 
	protected String refName = "";
	protected String regexp = "";
	protected boolean isMultiLine = false;
	protected String columnType = "";
	
	public void update(ZalmerioConverter converter) {
		super.update(converter);
		if ((converter == null) || !(converter instanceof RegExpZalmerioConverter)) return;
		RegExpZalmerioConverter regexpCoverter = (RegExpZalmerioConverter)converter;
		id = regexpCoverter.getType();
		type = regexpCoverter.getType();
		// The default name is the one-based column, so column index 2 gives Text 3. If reading the
		// index throws, the name is just Text followed by a space.
		if ((name == null)||(name.length()==0)) {
			String colIndxStr = "";
			try {colIndxStr = String.valueOf(converter.getColumnIndex() + 1);} 
			catch(Exception e) {colIndxStr = "";}
			name = "Text " + colIndxStr; 
		}
		pattern = regexpCoverter.getDataPattern();
		// A comma after the first character splits off a prefix, so abc,\d+ becomes \d+. A leading
		// comma, or no comma at all, leaves the value whole.
		if((pattern != null)&&(pattern.length() > 0)&&(pattern.indexOf(",") > 0)) {
			int indx = pattern.indexOf(",");
			pattern = pattern.substring(indx+1,pattern.length());
		}
		// The token is copied from the converter as it is, because update does not call
		// updatePattern.
		zalmerioPattern = regexpCoverter.getZalmerioPattern();
		prop = regexpCoverter.getProp();
		if((prop != null) && !prop.isEmpty()) {
			columnType = prop.getProperty(ATT_COL_TYPE);
			if (columnType == null) columnType = "";
			refName = prop.getProperty(ATT_REF_NAME);
			if (refName == null) refName = "";			
		}
		isMultiLine = regexpCoverter.isMultiLine(); 
		refIndex = regexpCoverter.getRefIndex();
	}
	
	public void updatePattern() {
		// Options go between the name and the expression, joined by semicolons and closed by a
		// comma. Name Id, refIndex 2, multiLine and \d+ give
		// {regexp:Id,refIndex=2;multiLine=true,\d+}.
		this.zalmerioPattern = "{regexp:"+this.name+",";
		StringBuffer buffer = new StringBuffer();
		// A reference index of 0 or more wins over refName, and a negative index, including -2,
		// falls back to refName.
		if(refIndex >= 0) buffer.append(ATT_REF_INDX+"="+ String.valueOf(refIndex));
		else if((refName != null)&&(refName.length()>0)) buffer.append(ATT_REF_NAME+"="+refName); 
		if((generalAttributes != null)&&(generalAttributes.length()>0)) {
			if(buffer.length() > 0) buffer.append(";");
			// A leading comma on the general attributes is dropped so that it does not end the
			// option list early.
			if(generalAttributes.startsWith(",")) buffer.append(generalAttributes.substring(1));
			else buffer.append(generalAttributes);
		} 
		if(isMultiLine) {
			if(buffer.length() > 0) buffer.append(";");
			buffer.append("multiLine=true");
		}
		if(buffer.length()>0) buffer.append(",");
		this.zalmerioPattern += buffer.toString() + pattern + "}";
	}
	
	public void updatePatternFromMap(Map pattInfoMap) {
		super.updatePatternFromMap(pattInfoMap);
		if ((pattInfoMap == null)||(pattInfoMap.isEmpty())) return;
		
		if(pattInfoMap.containsKey("Pattern")) {
			// Form values are String arrays and only the first entry is used. Keys absent from the
			// map leave the current value.
			String[] values = (String[])pattInfoMap.get("Pattern");
			this.pattern = ((values==null)||(values.length == 0)) ? "" : values[0];
		}
		if(pattInfoMap.containsKey("refIndx")) {
			String[] values = (String[])pattInfoMap.get("refIndx");
			String _refIndx = ((values==null)||(values.length == 0)) ? "" : values[0];
			// An empty value leaves refIndex unchanged, and unparsable text sets -2 rather than
			// throwing.
			if((_refIndx != null)&&(_refIndx.length()>0)) {
				try {this.refIndex = Integer.parseInt(_refIndx);}
				catch(Exception e) {refIndex = -2;}
			} 
		}
		if(pattInfoMap.containsKey("refName")) {
			String[] values = (String[])pattInfoMap.get("refName");
			this.refName = (values==null)||(values.length == 0) ? "" : values[0];
		}		
		if(pattInfoMap.containsKey(ATT_COL_TYPE)) {
			String[] values = (String[])pattInfoMap.get(ATT_COL_TYPE);
			this.columnType = (values==null)||(values.length == 0) ? "" : values[0];
		}
		if(pattInfoMap.containsKey("isMultiLine")) {
			String[] values = (String[])pattInfoMap.get("isMultiLine");
			String _isMultiLine = (values==null)||(values.length == 0) ? "" : values[0];
			// Only the exact text true enables multi-line.
			this.isMultiLine = ((_isMultiLine != null) && _isMultiLine.equals("true"));
		}
		updatePattern();
	}
	 
	public String validateFormat() {
		String ok = "";
		// Checks run in order and the first failure message is returned: parent checks, then an
		// empty expression, then compile errors, then a bad reference index.
		String result = super.validateFormat();
		if ((result != null) && (result.length() > 0)) return result;
		if(pattern.length() == 0) return "Please insert regexp value.";
		// Checking regexp
		try {Pattern.compile(pattern);}
		catch(Exception e) {return "Pattern input value is illegal";}
		
		if (refIndex == -2) return "Ref index input value is illegal";
		return ok;
	}
	
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		setType(TYPE);
	}
	public String getColumnType() {
		return columnType;
	}

	public void setColumnType(String columnType) {
		this.columnType = columnType;
	}

	public boolean isMultiLine() {
		return isMultiLine;
	}
	public void setMultiLine(boolean isMultiLine) {
		this.isMultiLine = isMultiLine;
	}
	public int getRefIndex() {
		return refIndex;
	}
	public void setRefIndex(int refIndex) {
		this.refIndex = refIndex;
	}
	public String getRefName() {
		return refName;
	}
	public void setRefName(String refName) {
		this.refName = refName;
	}	
	public String getRegexp() {
		return regexp;
	}
	public void setRegexp(String regexp) {
		this.regexp = regexp;
	}
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
