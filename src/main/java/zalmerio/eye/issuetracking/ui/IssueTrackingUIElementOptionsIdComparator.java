/*
 * Orders IssueTrackingUIElementOption objects by the natural order of their ids; any other object
 * type fails the cast with ClassCastException.
 */
package zalmerio.eye.issuetracking.ui;

import java.util.Comparator;

public class IssueTrackingUIElementOptionsIdComparator implements Comparator {

	@Override
	public int compare(Object first, Object second) {
		
		IssueTrackingUIElementOption firstOption = (IssueTrackingUIElementOption) first;
		IssueTrackingUIElementOption secondOption = (IssueTrackingUIElementOption) second;
		
		return (firstOption.getId().compareTo(secondOption.getId()));
	}

}
