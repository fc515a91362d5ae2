package zalmerio.eye.knowledge.log.pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.knowledge.log.pattern.types.PatternTypes;
import zalmerio.eye.util.XMLUtil;

/**
 * represents a group in a parent regular expression. group can be used
 * to rename sub-parts or to changes the type of the result log value
 * 
 *
 */

public class PatternRegExpGroup{
	
	public static final String PATTERN_REGEXP_GROUP_ELE = "PatternRegExpGroup";

	public static final String GROUP_NUMBERS_ATT = "groupNumbers";
	public static final String GROUP_NAME_NUMBERS_ATT = "groupNameNumbers";
	public static final String RESULT_TYPE_ATT = "resultType";
	public static final String RESULT_NAME_ATT = "resultName";
	public static final String CONFIDENCE_LEVEL_ATT = "confidenceLevel";
	public static final String IGNORE_EMPTY_ATT = "ignoreEmpty";
	public static final String IS_COMPLETE_ATT = "isComplete";
	

    protected int[] groupNumbers;
    protected int[] groupNameNumbers;
	protected String resultType = null;
	protected String resultName = null;
	protected int confidenceLevel = -1;
	protected boolean ignoreEmpty = false;
	protected boolean isComplete = false;
	
	

	
	/**
	 * create configuration tree from xml configuration entry
	 * @param elem
	 */
	public void setConfiguration(Element elem){
		// This is a comma-separated list, for example "1,3" becomes [1, 3]. Tokens are not
		// trimmed. A token that fails to parse, such as " 3", prints a stack trace, leaves its
		// slot at 0, and parsing continues.
		String numbersStr = XMLUtil.getAttribute(elem, GROUP_NUMBERS_ATT, "");
		// A missing or blank attribute leaves the current array unchanged, which is null by
		// default.
		if(numbersStr.trim().length() > 0){
			String[] numbers = numbersStr.split(",");
			this.groupNumbers = new int[numbers.length];
			for(int i=0;i<numbers.length;i++){
				try{
					this.groupNumbers[i] = Integer.parseInt(numbers[i]);
				}
				catch(Exception e){
					e.printStackTrace();
				}
			}
		}
		// This follows the same parsing rules as the group numbers above.
		numbersStr = XMLUtil.getAttribute(elem, GROUP_NAME_NUMBERS_ATT, "");
		if(numbersStr.trim().length() > 0){
			String[] numbers = numbersStr.split(",");
			this.groupNameNumbers = new int[numbers.length];
			for(int i=0;i<numbers.length;i++){
				try{
					this.groupNameNumbers[i] = Integer.parseInt(numbers[i]);
				}
				catch(Exception e){
					e.printStackTrace();
				}
			}
		}

		// -1 means "not set", and getConfiguration leaves the attribute out in that case.
		setConfidenceLevel(XMLUtil.getAttribute(elem, CONFIDENCE_LEVEL_ATT, -1));
		setResultType(XMLUtil.getAttribute(elem, RESULT_TYPE_ATT, null));
		setResultName(XMLUtil.getAttribute(elem, RESULT_NAME_ATT,null));
		setIgnoreEmpty(XMLUtil.getAttribute(elem, IGNORE_EMPTY_ATT,false));
		setComplete(XMLUtil.getAttribute(elem, IS_COMPLETE_ATT,false));

	}
	
	/**
	 * get configuration xml entry for this group
	 * @param doc
	 * @return
	 */
	public Element getConfiguration(Document doc){
		Element elem = doc.createElement(PATTERN_REGEXP_GROUP_ELE);
		
		StringBuffer buffer = new StringBuffer();
		// The numbers are joined with "," and no spaces, so the written value parses back cleanly.
		// A null array writes "", which setConfiguration treats as absent.
		if(groupNumbers != null){
			for(int i=0;i<groupNumbers.length;i++){
				if(i > 0){
					buffer.append(",");
				}
				buffer.append(groupNumbers[i]);
			}
		}
		elem.setAttribute(GROUP_NUMBERS_ATT, buffer.toString());
		buffer = new StringBuffer();
		if(groupNameNumbers != null){
			for(int i=0;i<groupNameNumbers.length;i++){
				if(i > 0){
					buffer.append(",");
				}
				buffer.append(groupNameNumbers[i]);
			}
		}
		elem.setAttribute(GROUP_NAME_NUMBERS_ATT, buffer.toString());

		if(resultType != null){
			elem.setAttribute(RESULT_TYPE_ATT, resultType);
		}
		if(resultName != null){
			elem.setAttribute(RESULT_NAME_ATT, resultName);
		}
		if(confidenceLevel >= 0){
			elem.setAttribute(CONFIDENCE_LEVEL_ATT, String.valueOf(confidenceLevel));
		}
		elem.setAttribute(IGNORE_EMPTY_ATT,String.valueOf(isIgnoreEmpty()));
		elem.setAttribute(IS_COMPLETE_ATT, String.valueOf(isComplete()));

		return elem;
	}
	
	
	
	
	/**
	 * @return Returns the confidenceLevel.
	 */
	public int getConfidenceLevel() {
		return confidenceLevel;
	}
	/**
	 * @param confidenceLevel The confidenceLevel to set.
	 */
	public void setConfidenceLevel(int confidenceLevel) {
		this.confidenceLevel = confidenceLevel;
	}

	/**
	 * @return Returns the name.
	 */
	public String getResultName() {
		return resultName;
	}
	/**
	 * @param name The name to set.
	 */
	public void setResultName(String name) {
		this.resultName = name;
	}
	/**
	 * @return Returns the type.
	 */
	public String getResultType() {
		return resultType;
	}
	/**
	 * @param type The type to set.
	 */
	public void setResultType(String type) {
		// The type is stored as mapped by PatternTypes.getRealType, not as given.
		this.resultType = PatternTypes.getRealType(type);
	}
	/**
	 * @return Returns the group.
	 */
	public int[] getGroupNumbers() {
		return groupNumbers;
	}
	/**
	 * @param group The group to set.
	 */
	public void setGroupNumbers(int[] group) {
		this.groupNumbers = group;
	}
	
	/**
	 * Only groupNumbers is searched, never groupNameNumbers. A null array never matches.
	 */
	public boolean isContainsGroup(int numgroup){
		if(groupNumbers != null){	
			for(int i=0;i<groupNumbers.length;i++){
				if(numgroup == groupNumbers[i]){
					return true;
				}
			}
			return false;
		}
		else{
			return false;
		}
	}
	/**
	 * @return Returns the ignoreEmpty.
	 */
	public boolean isIgnoreEmpty() {
		return ignoreEmpty;
	}
	/**
	 * @param ignoreEmpty The ignoreEmpty to set.
	 */
	public void setIgnoreEmpty(boolean ignoreEmpty) {
		this.ignoreEmpty = ignoreEmpty;
	}
	/**
	 * @return Returns the groupNameNumbers.
	 */
	public int[] getGroupNameNumbers() {
		return groupNameNumbers;
	}
	/**
	 * @param groupNameNumbers The groupNameNumbers to set.
	 */
	public void setGroupNameNumbers(int[] groupNameNumbers) {
		this.groupNameNumbers = groupNameNumbers;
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
