/*
 * Builds the attributes of one image-map area from a chart url. The text before the first '|'
 * becomes the href, and each later non-blank piece is appended after a space.
 */
package zalmerio.eye.site.ui.charts;

import org.jfree.chart.imagemap.URLTagFragmentGenerator;

/**
 * Writes the href of an image map area from the url the chart's url generators give. Those urls
 * may carry extra area attributes after '|' (see ZoomInURLGenerator): the part before the first
 * '|' is the href, the rest are written as they are.
 */
public class CustomURLTagFragmentGenerator implements URLTagFragmentGenerator {

	public String generateURLFragment(String urlText) {
		// A null url gives no attributes at all, so the area has no href.
		if (urlText == null) {
			return "";
		}
		// For example, "a.jsp?t=1| title=\"x\"|" gives ` href="a.jsp?t=1" title="x"`. An empty url
		// still gives href="", because split returns one empty part.
		String[] parts = urlText.split("\\|");
		StringBuffer sb = new StringBuffer();
		sb.append(" href=\"").append(parts[0]).append("\"");
		for (int i = 1; i < parts.length; i++) {
			String part = parts[i].trim();
			if (part.length() > 0) {
				sb.append(" ").append(part);
			}
		}
		return sb.toString();
	}
}
