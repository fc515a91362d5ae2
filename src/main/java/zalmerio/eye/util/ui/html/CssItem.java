/*
 * Reads and writes a style sheet reference as a CssItem XML element with an href attribute, and
 * renders it as an HTML link tag.
 */
package zalmerio.eye.util.ui.html;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A style sheet a page needs for its display items (CssItem element: href).
 */
public class CssItem
{
	public static final String CSS_ITEM_TAG = "CssItem";
	public static final String HREF_ATT = "href";

	protected String href = "";

	public void setConfiguration(Element elem)
	{
		// The DOM returns an empty string for a missing attribute, so href becomes empty, never
		// null.
		href = elem.getAttribute(HREF_ATT);
	}

	public Element getConfiguration(Document doc)
	{
		Element elem = doc.createElement(CSS_ITEM_TAG);
		elem.setAttribute(HREF_ATT, href);
		return elem;
	}

	public String getHref()
	{
		return href;
	}

	public String getHtml()
	{
		return "<link rel=\"stylesheet\" type=\"text/css\" href=\"" + href + "\"/>";
	}
}
