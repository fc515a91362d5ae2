/*
 * A selectable choice with an id, display text and a selected flag that starts false. It is a
 * plain data holder and checks none of its values.
 */
package zalmerio.eye.issuetracking.ui;

/**
 * One choice of a selection element of an issue form (a project, a version, a priority...)
 */
public class IssueTrackingUIElementOption
{
	protected String id;
	protected String text;
	protected boolean selected = false;

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getText()
	{
		return text;
	}

	public void setText(String text)
	{
		this.text = text;
	}

	public boolean isSelected()
	{
		return selected;
	}

	public void setSelected(boolean selected)
	{
		this.selected = selected;
	}
}
