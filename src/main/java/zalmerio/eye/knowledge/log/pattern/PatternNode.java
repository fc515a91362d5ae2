package zalmerio.eye.knowledge.log.pattern;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.knowledge.log.pattern.types.PatternValue;

/**
 * A single node of a pattern in a pattern tree of analysis. A pattern node contain options in the case of zalmerio pattern detection 
 * was uncertain
 * 
 *
 */

public class PatternNode {
	
	protected String segmentToken;
	protected String[] tokens;
	protected PatternValue patternValue;
	/**
	 * Each option is a List of PatternNode that forms one alternative sequence for this node.
	 */
	protected List options = new ArrayList();
	protected boolean isComplete = false;
	
	
	
	public String getSegmentToken() {
		return segmentToken;
	}
	public void setSegmentToken(String stoken) {
		this.segmentToken = stoken;
	}
	
	public String[] getTokens() {
		return tokens;
	}
	public void  setTokens(String[] tokens) {
		this.tokens = tokens;
	}

	/**
	 * @return Returns the patternValue.
	 */
	public PatternValue getPatternValue() {
		return patternValue;
	}


	/**
	 * @param patternValue The patternValue to set.
	 */
	public void setPatternValue(PatternValue patternValue) {
		this.patternValue = patternValue;
	}

	/**
	 * add uncertain pattern node for unmanaged tree case
	 * @param list
	 */
	public void addOption(List list){
		options.add(list);
	}
	
	/**
	 * get uncertain nodes count for unmanaged tree case
	 * @return
	 */
	public int getOptionsCount(){
		return options.size();
	}
	
	/**
	 * clear uncertain nodes for unmanaged tree case
	 */
	public void clearOptions(){
		options.clear();
	}
	/**
	 * get uncertain node by id in this node for unmanaged tree case
	 * @param id
	 * @return
	 */
	public List getOptionAt(int id){
		// An index out of range gives null instead of throwing.
		return id >= 0 && id < options.size() ? (List)options.get(id) : null;
	}
	
	
	
	public String toString(){
		return getZalmerioPattern();
	}

	public String getZalmerioPattern(){
		// When alternatives exist, only the first one is rendered, and this node's own pattern
		// value is ignored.
		if(options.size() > 0){
			StringBuffer buffer = new StringBuffer();	
			List list = (List)options.get(0);
			for(int i=0;i<list.size();i++){
				PatternNode node = (PatternNode)list.get(i);
				buffer.append(node.getZalmerioPattern());
			}
			return buffer.toString();
		}
		else{
			// A node with neither options nor a value renders as an empty string.
			return patternValue != null ? patternValue.getZalmerioPattern() : "";
		}
	}
	
	public String getPatternType(){
		return patternValue != null ? patternValue.getType() : null;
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
	
	/**
	 * This node's own type is checked even when it has options. After that every alternative is
	 * searched, stopping at the first match.
	 */
	public boolean isUsingType(String type){
		//check this node first, then the children
		if(getPatternType() != null && getPatternType().equals(type)){
			return true;
		}
		for(int i=0;i<options.size();i++){
			List list = (List)options.get(i);
			for(int j=0;j<list.size();j++){
				PatternNode n = (PatternNode)list.get(j);
				boolean find = n.isUsingType(type);
				if(find){
					return true;
				}
			}
		}
		return false;
	}
}
