/*
 * Wraps a display item's HTML string, which is never null because setHtml turns null into an empty
 * string; toString returns the same text.
 */
package zalmerio.eye.util.ui.html;

/**
 * The HTML a display item renders to.
 */
public class HtmlDisplayItemRepresentation
{
	protected String html = "";

	public HtmlDisplayItemRepresentation()
	{
	}

	public HtmlDisplayItemRepresentation(String html)
	{
		setHtml(html);
	}

	public String getHtml()
	{
		return html;
	}

	public void setHtml(String html)
	{
		this.html = html == null ? "" : html;
	}

	public String toString()
	{
		return html;
	}
}
