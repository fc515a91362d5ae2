package zalmerio.eye.knowledge.log.pattern;

import java.util.List;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.knowledge.log.pattern.types.PatternTypes;
import zalmerio.eye.util.XMLUtil;

/**
 * represents regular expression for the pattern detection algortihm
 * 
 *
 */

public class PatternRegExp{
	
	public static final String PATTERN_REGEXP_ELE = "PatternRegExp";
	
	public static final String VALUE_ATT = "value";
	public static final String ALL_TEXT_ATT = "allText";
	public static final String RESULT_TYPE_ATT = "resultType";
	public static final String RESULT_NAME_ATT = "resultName";
	public static final String CONFIDENCE_LEVEL_ATT = "confidenceLevel";
	public static final String IS_COMPLETE_ATT = "isComplete";


	/**
	 * The value starts as "" while the pattern stays null. The default constructor does not compile
	 * it, so getPattern stays null until setValue is called.
	 */
	protected String value = "";
	protected Pattern pattern = null;
	protected String resultType = null;
	protected String resultName = null;
	protected int confidenceLevel = -1;
	protected boolean isAllText = false;
	protected PatternRegExpGroup[] groups = null;
	protected boolean isComplete = false;
	
	
	public PatternRegExp(){
	}
	
	/**
	 * create with a Regular Expression String value
	 * @param value
	 */
	public PatternRegExp(String value){
		setValue(value);
	}
	
	/**
	 * create PatternRegExp instance based on configuration xml file
	 * @param elem
	 */
	public void setConfiguration(Element elem){
		setValue(XMLUtil.getAttribute(elem, VALUE_ATT, ""));
		// -1 means "not set", and getConfiguration leaves the attribute out in that case.
		setConfidenceLevel(XMLUtil.getAttribute(elem, CONFIDENCE_LEVEL_ATT, -1));
		setResultType(XMLUtil.getAttribute(elem, RESULT_TYPE_ATT, null));
		setResultName(XMLUtil.getAttribute(elem, RESULT_NAME_ATT,null));
		setAllText(XMLUtil.getAttribute(elem, ALL_TEXT_ATT,false));
		setComplete(XMLUtil.getAttribute(elem, IS_COMPLETE_ATT,false));

		List list = XMLUtil.getChildsElementsByTagName(elem, PatternRegExpGroup.PATTERN_REGEXP_GROUP_ELE);
		// Any previous groups are replaced. With no group children the result is an empty array,
		// not null.
		groups = new PatternRegExpGroup[list.size()];
		for(int i=0;i<list.size();i++){
			Element e = (Element)list.get(i);
			groups[i] = new PatternRegExpGroup();
			groups[i].setConfiguration(e);
		}
	}
	
	/**
	 * create a configuration xml document entry for this PatternRegExp
	 * @param doc
	 * @return xml element reference
	 */
	public Element getConfiguration(Document doc){
		Element elem = doc.createElement(PATTERN_REGEXP_ELE);
		
		elem.setAttribute(VALUE_ATT, value);
		// isComplete and allText are always written. Type, name and confidence level are written
		// only when set, matching the defaults used by setConfiguration.
		elem.setAttribute(IS_COMPLETE_ATT, String.valueOf(isComplete()));

		if(resultType != null){
			elem.setAttribute(RESULT_TYPE_ATT, resultType);
		}
		if(resultName != null){
			elem.setAttribute(RESULT_NAME_ATT, resultName);
		}
		if(confidenceLevel >= 0){
			elem.setAttribute(CONFIDENCE_LEVEL_ATT, String.valueOf(confidenceLevel));
		}
		elem.setAttribute(ALL_TEXT_ATT,String.valueOf(isAllText()));
		if(groups != null){
			for(int i=0;i<groups.length;i++){
				Element e = groups[i].getConfiguration(doc);
				// A group that returns no element is left out of the output.
				if(e != null){
					elem.appendChild(e);
				}
			}
			return elem;
		}
		else{
			return elem;
		}
	}
	
	
	/**
	 * return the confidence level to apply when the regular expression 
	 * has a match
	 * @return Returns the confidenceLevel.
	 */
	public int getConfidenceLevel() {
		return confidenceLevel;
	}
	/**
	 * set the confidence level to apply when the regular expression 
	 * has a match
	 * @param confidenceLevel The confidenceLevel to set.
	 */
	public void setConfidenceLevel(int confidenceLevel) {
		this.confidenceLevel = confidenceLevel;
	}
	/**
	 * return regular expression string value
	 * @return Returns the value.
	 */
	public String getValue() {
		return value;
	}
	/**
	 * set regular expression string value
	 * @param value The value to set.
	 */
	public void setValue(String value) {
		this.value = value;
		if(value != null){
			// Pattern.compile throws PatternSyntaxException on a bad expression. Inside
			// setConfiguration that happens before any other attribute is read.
			this.setPattern(Pattern.compile(value));
		}
		else{
			this.setPattern(null);
		}
	}
	/**
	 * get regular expression pattern
	 * @return Returns the pattern.
	 */
	public Pattern getPattern() {
		return pattern;
	}
	/**
	 * set regular expression pattern
	 * @param pattern The pattern to set.
	 */
	public void setPattern(Pattern pattern) {
		this.pattern = pattern;
	}
	/**
	 * return name to apply at the result of this regular expression
	 * @return Returns the name.
	 */
	public String getResultName() {
		return resultName;
	}
	/**
	 * set name to apply at the result of this regular expression
	 * @param name The name to set.
	 */
	public void setResultName(String name) {
		this.resultName = name;
	}
	/**
	 * get the log value type of this regular expression result
	 * @return Returns the type.
	 */
	public String getResultType() {
		return resultType;
	}
	/**
	 * set the log value type of this regular expression result
	 * @param type The type to set.
	 */
	public void setResultType(String type) {
		// The type is stored as mapped by PatternTypes.getRealType, not as given.
		this.resultType = PatternTypes.getRealType(type);
	}
	/**
	 * @return Returns the isAllText.
	 */
	public boolean isAllText() {
		return isAllText;
	}
	/**
	 * @param isAllText The isAllText to set.
	 */
	public void setAllText(boolean isAllText) {
		this.isAllText = isAllText;
	}
	
	/**
	 * get array of pattern groups
	 * @return Returns the groups.
	 */
	public PatternRegExpGroup[] getGroups() {
		return groups;
	}
	/**
	 * set array of pattern groups
	 * @param groups The groups to set.
	 */
	public void setGroups(PatternRegExpGroup[] groups) {
		this.groups = groups;
	}
	
	
	/**
	 * @return Returns the isComplete.
	 */
	public boolean isComplete() {
		return isComplete;
	}
	/**
	 * @param isComplete The isComplete to set.
	 */
	public void setComplete(boolean isComplete) {
		this.isComplete = isComplete;
	}
}
