/*
 * A value holder that returns converted mail HTML together with the map of content ids to image
 * files that the HTML refers to.
 */
package zalmerio.eye.util;

import java.util.HashMap;

/**
 * A page turned into mail HTML: the HTML, its images referred to by content id, and the map of
 * those content ids (Integer) to the image files.
 */
public class HTMLParseResult
{
	protected String html;
	protected HashMap cidMap;

	public HTMLParseResult(String html, HashMap cidMap)
	{
		this.html = html;
		// A null map is replaced by an empty one, and this is the only place the field is set, so
		// getCidMap never returns null.
		this.cidMap = cidMap == null ? new HashMap() : cidMap;
	}

	public String getHtml()
	{
		return html;
	}

	public HashMap getCidMap()
	{
		return cidMap;
	}
}
