/*
 * Offers the next field from a suggested field sequence while the fields the user has chosen still
 * agree with it. The suggested list, the user list and the current position are shared state, set
 * through the setters and held by reference. getNextSuggestedField reads all three and consults
 * isUserPatternChanged, and updateUserCurrSuggestion fills the user list one slot at a time.
 */
package zalmerio.eye.admin.patterns;

import java.util.LinkedList;
import java.util.List;

public class PatternSuggestionHandler {
	
	protected List lastSuggestedPattern = new LinkedList();
	protected List currUserPattern = new LinkedList();
	/**
	 * -1 means no position is selected, and getNextSuggestedField returns null until the position
	 * is 0 or more.
	 */
	protected int currFieldPos = -1;
	
	
	public FieldBuilder getNextSuggestedField() {
		// Return null in next cases:
		// 1. Last suggested pattern is not defined
		// 2. Currently filed is the last one
		// 3. Current field is a new one
		// 4. Last suggested pattern base on old user pattern - user patten changed
		if ((lastSuggestedPattern == null) || (lastSuggestedPattern.isEmpty()) || (currFieldPos < 0)) return null;
		if ((currUserPattern == null) || (currUserPattern.isEmpty())) {
			return (FieldBuilder)lastSuggestedPattern.get(0);
		}
		if (isUserPatternChanged()) return null;
		FieldBuilder result = null;
		// Only positions below the last index yield a field. With four suggestions, position 2
		// returns the element at index 2, while position 3 returns null.
		if ((lastSuggestedPattern.size()-1) > currFieldPos) {
			result = (FieldBuilder)lastSuggestedPattern.get(currFieldPos);
		}
		return result;
	}

	protected boolean isUserPatternChanged() {
		if ((currFieldPos < 0) || (lastSuggestedPattern == null) || (currUserPattern == null)) return false;
		boolean isFieldsEquals = true;
		// Compare only to previous field in current user pattern 
		int prevPos = currFieldPos-1;
		// Indices 0 through currFieldPos-2 are checked, so with currFieldPos 3 only entries 0 and
		// 1 are compared. A user list shorter than that counts as a change.
		for (int indx=0; (indx<prevPos) && (indx<lastSuggestedPattern.size()); indx++) {
			FieldBuilder suggField = (lastSuggestedPattern.size() > indx) ? (FieldBuilder)lastSuggestedPattern.get(indx) : null;
			FieldBuilder userField = (currUserPattern.size() > indx) ? (FieldBuilder)currUserPattern.get(indx) : null;
			if ((suggField==null)||(userField==null)) return true;
			isFieldsEquals = userField.isSameField(suggField);
			if (!isFieldsEquals) return true;
		}
		return false;
	}
	
	public void updateUserCurrSuggestion(FieldBuilder fieldBuilder, int index) {
		// Indices 0 to size inclusive are accepted: an index equal to size appends, a smaller one
		// replaces, and any other is ignored silently.
		if ((index < 0) || (index > currUserPattern.size())) return;
		if (index == currUserPattern.size()) currUserPattern.add(fieldBuilder);
		else currUserPattern.set(index, fieldBuilder);
	}
	
	public int getCurrFieldPos() {
		return currFieldPos;
	}

	public void setCurrFieldPos(int currFieldPos) {
		this.currFieldPos = currFieldPos;
	}

	public List getCurrUserPattern() {
		return currUserPattern;
	}

	public void setCurrUserPattern(List currUserPattern) {
		this.currUserPattern = currUserPattern;
	}

	public List getLastSuggestedPattern() {
		return lastSuggestedPattern;
	}

	public void setLastSuggestedPattern(List lastSuggestedPattern) {
		this.lastSuggestedPattern = lastSuggestedPattern;
	}
}
