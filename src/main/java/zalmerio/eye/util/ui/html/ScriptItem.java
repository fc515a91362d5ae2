/*
 * Reads and writes a script reference as a ScriptItem XML element with src and type attributes,
 * and renders it as an HTML script tag.
 */
package zalmerio.eye.util.ui.html;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A script a page needs for its display items (ScriptItem element: src, type).
 */
public class ScriptItem
{
	public static final String SCRIPT_ITEM_TAG = "ScriptItem";
	public static final String SRC_ATT = "src";
	public static final String TYPE_ATT = "type";

	protected String src = "";
	/**
	 * Used when the element gives no type, and always written back out by getConfiguration.
	 */
	protected String type = "text/javascript";

	public void setConfiguration(Element elem)
	{
		src = elem.getAttribute(SRC_ATT);
		String t = elem.getAttribute(TYPE_ATT);
		// A missing attribute reads as an empty string, which keeps the default type instead of
		// blanking it.
		if (t.length() > 0)
			type = t;
	}

	public Element getConfiguration(Document doc)
	{
		Element elem = doc.createElement(SCRIPT_ITEM_TAG);
		elem.setAttribute(SRC_ATT, src);
		elem.setAttribute(TYPE_ATT, type);
		return elem;
	}

	public String getSrc()
	{
		return src;
	}

	public String getType()
	{
		return type;
	}

	public String getHtml()
	{
		return "<script type=\"" + type + "\" src=\"" + src + "\"></script>";
	}
}
