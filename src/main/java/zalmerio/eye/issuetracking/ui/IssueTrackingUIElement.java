/*
 * Holds the data of one issue form field through plain getters and setters: type, key, display
 * name, string value, required and visible flags, a refresh-on-update flag, and a list of options.
 * Only the options list has any add logic, and that logic ignores null entries.
 */
package zalmerio.eye.issuetracking.ui;

import java.util.ArrayList;
import java.util.List;

/**
 * One field of an issue form built by an issue tracking client: its type ("text", "textArea",
 * "select", "multiSelect"...), key, display name, value and options, whether it is required or
 * shown, and whether changing it refreshes the form.
 */
public class IssueTrackingUIElement
{
	protected String type;
	protected String key;
	protected String name;
	protected String value;
	protected boolean required = false;
	/**
	 * A new field starts visible, optional and not refreshing the form.
	 */
	protected boolean visible = true;
	protected boolean doRefreshOnUpdate = false;
	/**
	 * A raw list of IssueTrackingUIElementOption. The getter returns this live list, so a caller
	 * that modifies the returned list changes the element.
	 */
	protected List options = new ArrayList();

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public String getKey()
	{
		return key;
	}

	public void setKey(String key)
	{
		this.key = key;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	public boolean isRequired()
	{
		return required;
	}

	public void setRequired(boolean required)
	{
		this.required = required;
	}

	public boolean isVisible()
	{
		return visible;
	}

	public void setVisible(boolean visible)
	{
		this.visible = visible;
	}

	public boolean isDoRefreshOnUpdate()
	{
		return doRefreshOnUpdate;
	}

	public void setDoRefreshOnUpdate(boolean doRefreshOnUpdate)
	{
		this.doRefreshOnUpdate = doRefreshOnUpdate;
	}

	public List getIssueTrackingUIElementOptions()
	{
		return options;
	}

	public void addIssueTrackingUIElementOption(IssueTrackingUIElementOption option)
	{
		if (option != null)
			options.add(option);
	}
}
