/*
 * Base for concrete issue-tracker clients. It declares the abstract lifecycle (init, login,
 * logout, dispose), the requests for UI field descriptions and actions, and connection status. It
 * also gives subclasses helpers to build text and text-area field descriptions, to index a field
 * list by key, and to mark options selected from a comma-separated value.
 */
package zalmerio.eye.issuetracking;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

import zalmerio.eye.issuetracking.ui.IssueTrackingUIElement;
import zalmerio.eye.issuetracking.ui.IssueTrackingUIElementOption;
import zalmerio.eye.issuetracking.util.IssueTrackingClientActionRequest;
import zalmerio.eye.issuetracking.util.IssueTrackingClientActionResult;

public abstract class IssueTrackingClient {
	protected Logger log = Logger.getLogger(this.getClass());

	/**
	 * Action type names that callers and subclasses use to tell requests apart.
	 */
	public static final String ACTION_TYPE_CREATE_ISSUE = "createIssue";
	public static final String ACTION_TYPE_UPDATE_ISSUE = "updateIssue";
	public static final String ACTION_TYPE_REFRESH_VIEW = "refreshView";

	public abstract IssueTrackingClientActionResult init();

	public abstract void dispose();

	public abstract IssueTrackingClientActionResult login();

	public abstract IssueTrackingClientActionResult login(String username, String password);

	public abstract IssueTrackingClientActionResult logout();

	public abstract IssueTrackingClientActionResult logout(String username, String password);

	public abstract List getCurrentActionElements();

	public abstract IssueTrackingClientActionResult getActionElements(IssueTrackingClientActionRequest actionRequest);

	public abstract IssueTrackingClientActionResult doAction(IssueTrackingClientActionRequest actionRequest);

	public abstract boolean isConnected();

	/**
	 * Identical to getTextAreaElement except for the type string, "text" here and "textArea"
	 * there.
	 */
	protected IssueTrackingUIElement getTextElement(String key, String name, String value, boolean required,
			boolean doRefreshOnUpdate) {
		IssueTrackingUIElement textElement = new IssueTrackingUIElement();

		textElement.setType("text");
		textElement.setKey(key);
		textElement.setName(name);
		textElement.setValue(value);
		textElement.setRequired(required);
		textElement.setDoRefreshOnUpdate(doRefreshOnUpdate);

		return textElement;
	}

	protected IssueTrackingUIElement getTextAreaElement(String key, String name, String value, boolean required,
			boolean doRefreshOnUpdate) {
		IssueTrackingUIElement textElement = new IssueTrackingUIElement();

		textElement.setType("textArea");
		textElement.setKey(key);
		textElement.setName(name);
		textElement.setValue(value);
		textElement.setRequired(required);
		textElement.setDoRefreshOnUpdate(doRefreshOnUpdate);

		return textElement;
	}

	/**
	 * A null list gives an empty map. Each item must be an IssueTrackingUIElement or the cast
	 * throws, and when keys repeat the later element replaces the earlier one.
	 */
	protected HashMap getActionElementsListAsMap(List actionElements) {
		HashMap actionElementsMap = new HashMap();

		if (actionElements != null) {
			IssueTrackingUIElement element = null;

			for (int i = 0; i < actionElements.size(); i++) {
				element = (IssueTrackingUIElement) actionElements.get(i);
				actionElementsMap.put(element.getKey(), element);
			}
			
			return actionElementsMap;
		}
		
		return actionElementsMap;
	}
	
	protected void updateSelectedOption(IssueTrackingUIElement uiElement, String value) {
		// Null or empty input leaves every option unchanged.
		if((uiElement == null) || (value == null) || (value.length() == 0)) {
			return;
		}
		
		// Values are split on commas without trimming: "a,b" selects options with ids a and b,
		// while "a, b" looks for " b". Options that are not listed are never deselected.
		String[] values = value.split(",");
		Set valuesSet = new HashSet();
		
		for(int i = 0; i < values.length; i++) {
			valuesSet.add(values[i]);
		}
		
		// The element's option list must be non-null, or this loop throws.
		List options = uiElement.getIssueTrackingUIElementOptions();
		IssueTrackingUIElementOption option = null;
		
		for(int i = 0; i < options.size(); i++) {
			option = (IssueTrackingUIElementOption) options.get(i);
			if(valuesSet.contains(option.getId())) {
				option.setSelected(true);
			}
		}
	}
}
