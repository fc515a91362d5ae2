/*
 * Holds one grid cell's value together with its presentation data, and renders it as an HTML
 * fragment. That data is CSS class names, inline styles, links, tooltips, image paths, a link
 * target and a base directory. The static factories build text-link or image-link wrappers.
 * getGridCellText turns a wrapper into anchors, bare images or a styled span, and getLink returns
 * the first link alone for callers that need a raw URL. Links, tooltips and image paths work as
 * parallel arrays: a tooltip or image at index i is used only when its array is as long as the
 * array it decorates. The [BASE_DIRECTORY] placeholder in links and image paths is replaced only
 * when a base directory is set.
 */
package zalmerio.eye.site.ui.grid.types;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.util.ZalmerioUtil;

public class GridValueWrapper extends GridValue implements Serializable {

	private static final long serialVersionUID = -8719812088455469497L;

	//reserved style names
	public static final String STYLE_COLOR = "color";
	public static final String STYLE_FONT_WEIGHT = "font-weight";
	//reserved link names
	public static final String IMAGE_LINK_TEXT = "xplg_img";

	private Object value;
	/**
	 * Raw list; getGridCellText casts each element to String, so other element types fail there
	 * with ClassCastException.
	 */
	private List classNames;
	/**
	 * Keys and values are cast to String when rendered, and they come out in Hashtable enumeration
	 * order, not in insertion order.
	 */
	private Properties styles; //name/value pairs
	private String[] links;
	private String[] tooltips;
	private String[] imagePaths;
	/**
	 * Defaults to "root"; setting null leaves the target attribute off the anchors.
	 */
	private String target = "root";
	private String baseDirectory; //replaces the [BASE_DIRECTORY] pattern in links and image paths

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}
	
	public List getClassNames() {
		return classNames;
	}
	
	public void setClassNames(List classNames) {
		this.classNames = classNames;
	}
	
	/**
	 * Creates the list on first use, so callers need not call setClassNames first.
	 */
	public void addClassName(String className) {
		if (this.classNames == null) {
			this.classNames = new ArrayList();
		}
		this.classNames.add(className);
	}
	
	public Properties getStyles() {
		return styles;
	}
	
	public void setStyles(Properties styles) {
		this.styles = styles;
	}
	
	/**
	 * Creates the Properties on first use; as a Hashtable, put throws NullPointerException for a
	 * null name or value.
	 */
	public void addStyle(String styleName, String styleValue) {
		if (styles == null) {
			styles = new Properties();
		}
		styles.put(styleName, styleValue);
	}

	public String[] getLinks() {
		return links;
	}

	public void setLinks(String[] links) {
		this.links = links;
	}

	public String[] getTooltips() {
		return tooltips;
	}

	public void setTooltips(String[] tooltips) {
		this.tooltips = tooltips;
	}

	public String[] getImagePaths() {
		return imagePaths;
	}
	
	public void setImagePaths(String[] imagePaths) {
		this.imagePaths = imagePaths;
	}
	
	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}
	
	public String getBaseDirectory() {
		return baseDirectory;
	}
	
	public void setBaseDirectory(String baseDirectory) {
		this.baseDirectory = baseDirectory;
	}

	/**
	 * A null wrapper gives "" and a non-String value gives "N/A". Links take precedence: each link
	 * becomes an anchor, separated by &nbsp;. Without links, image paths render as bare images.
	 * With neither, the text is wrapped in a span.
	 */
	public static String getGridCellText(GridValueWrapper wrapper) {
		if (wrapper == null) return "";
		
		Object value = wrapper.getValue();
		// A null value also fails this instanceof test, so it renders as "N/A".
		if (!(value instanceof String)) {
			return "N/A";
		}
		
		StringBuffer cellText = new StringBuffer();
	
		//css
		List classNames = wrapper.getClassNames();
		StringBuffer classNamesBuffer = new StringBuffer();
		// Built once and shared by every anchor or the span; each name is followed by a space,
		// e.g. ["a","b"] gives ` class="a b " `.
		if (classNames != null && classNames.size() > 0) {
			classNamesBuffer.append(" class=\"");
			String className = null;
			for (int i = 0; i < classNames.size(); i++) {
				className = (String) classNames.get(i);
				classNamesBuffer.append(className);
				classNamesBuffer.append(" ");
			}
			classNamesBuffer.append("\" ");
		}
		
		//css styles
		Properties styles = wrapper.getStyles();
		StringBuffer stylesBuffer = new StringBuffer();
		// For example, {color=red} gives ` style="color:red;" `.
		if (styles != null && styles.size() > 0) {
			stylesBuffer.append(" style=\"");
			Enumeration keys = styles.keys();
			String styleName = null;
			String styleValue = null;
			while (keys.hasMoreElements()) {
				styleName = (String) keys.nextElement();
				styleValue = styles.getProperty(styleName);
				stylesBuffer.append(styleName);
				stylesBuffer.append(":");
				stylesBuffer.append(styleValue);
				stylesBuffer.append(";");
			}
			stylesBuffer.append("\" ");
		}
		
		String[] links = wrapper.getLinks();
		// Links win over image paths: when links exist, image paths are used only inside anchors.
		if (links != null) {
			for (int i = 0; i < links.length; i++) {
				if (i > 0) {
					cellText.append("&nbsp;");
				}
				
				// A tooltip is applied only when the tooltip array matches links in length and its
				// entry is non-null.
				String[] tooltips = wrapper.getTooltips();
				//link
				String link = links[i];
				//replace [BASE_DIRECTORY] pattern with the corresponding baseDirectory var if needed
				if ((link.indexOf("[BASE_DIRECTORY]") != -1) && 
					(wrapper.getBaseDirectory() != null)) {
					link = ZalmerioUtil.replaceAll(link, "[BASE_DIRECTORY]", wrapper.getBaseDirectory());
				}
				String str = "<a href=\"" + escapeHtml(link) +
								 "\" " + classNamesBuffer.toString() + " " + stylesBuffer +
								 " style=\"text-decoration: none\" " +
								 					 ((tooltips != null && tooltips.length == links.length && tooltips[i] != null) ?
					  								  ("title=\"" + escapeHtml(tooltips[i]) + "\"") : "") +
					  					 (wrapper.getTarget() == null ? "" : (" target=\"" + escapeHtml(wrapper.getTarget()) + "\"")) +
								">";
				cellText.append(str);
				
				String[] imagePaths = wrapper.getImagePaths();
				// An image goes inside the anchor only for the image-link marker value with a
				// matching non-null image path; otherwise the escaped value becomes the anchor
				// text.
				if (value.equals(IMAGE_LINK_TEXT) && 
					imagePaths != null && 
					imagePaths.length == links.length && 
					imagePaths[i] != null) {
					
					String imagePath = imagePaths[i];
					//replace [BASE_DIRECTORY] pattern with the corresponding baseDirectory var if needed
					if ((imagePath.indexOf("[BASE_DIRECTORY]") != -1) &&
						(wrapper.getBaseDirectory() != null)) {
						imagePath = ZalmerioUtil.replaceAll(imagePath, "[BASE_DIRECTORY]", wrapper.getBaseDirectory());
					}
					
					String imageText = "<img src=\"" + escapeHtml(imagePath) +
							"\" border=\"0\">";
					cellText.append(imageText);
				} else {
					cellText.append(escapeHtml((String)value));
				}
				
				String linkTextClose = "</a>";
				cellText.append(linkTextClose);
			}
		} else {
			// Unlinked images get no class or style attributes, only a tooltip when tooltips match
			// imagePaths in length.
			String[] imagePaths = wrapper.getImagePaths();
			if (imagePaths != null) {
				for (int i = 0; i < imagePaths.length; i++) {
					if (i > 0) {
						cellText.append("&nbsp;");
					}
					
					String[] tooltips = wrapper.getTooltips();
					
					String imagePath = imagePaths[i];
					//replace [BASE_DIRECTORY] pattern with the corresponding baseDirectory var if needed
					if ((imagePath.indexOf("[BASE_DIRECTORY]") != -1) &&
						(wrapper.getBaseDirectory() != null)) {
						imagePath = ZalmerioUtil.replaceAll(imagePath, "[BASE_DIRECTORY]", wrapper.getBaseDirectory());
					}
					
					String imageText = "<img src=\"" + escapeHtml(imagePath) +
							"\" border=\"0\" " +
							 	((tooltips != null && tooltips.length == imagePaths.length && tooltips[i] != null) ?
							  	("title=\"" + escapeHtml(tooltips[i]) + "\"") : "") +
								">";
					cellText.append(imageText);
				}
			} else {
				// Plain-text case: the class and style attributes go on a span around the escaped
				// value.
				cellText.append("<span ");
				cellText.append(classNamesBuffer.toString());
				cellText.append(stylesBuffer.toString());
				cellText.append(">");
				cellText.append(escapeHtml((String)value));
				cellText.append("</span>");
			}
		}
		
		return cellText.toString();
	}
	
	/**
	 * Null gives ""; the five HTML-special characters become entities, e.g. a<"b" becomes
	 * a&lt;&quot;b&quot;.
	 */
	private static String escapeHtml(String text) {
		if (text == null) return "";
		// Sized to the input length because the output is never shorter than the input.
		StringBuffer out = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}
	
	/**
	 * Keeps any javascript: prefix.
	 */
	public static String getLink(GridValueWrapper wrapper) {
		return getLink(wrapper, true);
	}
	
	/**
	 * Only the first link is considered, and the result is null when the wrapper is null or has no
	 * links. The prefix is stripped before placeholder replacement, e.g. "javascript:open()" with
	 * the flag false gives "open()".
	 */
	public static String getLink(GridValueWrapper wrapper, boolean includeJavascriptPrefix) {
		if (wrapper == null || wrapper.getLinks() == null || wrapper.getLinks().length == 0) return null;
		
		String link = wrapper.getLinks()[0];
		if (!includeJavascriptPrefix && link.startsWith("javascript:")) {
			link = link.substring("javascript:".length());
		}
		
		if ((link.indexOf("[BASE_DIRECTORY]") != -1) && 
			(wrapper.getBaseDirectory() != null)) {
			link = ZalmerioUtil.replaceAll(link, "[BASE_DIRECTORY]", wrapper.getBaseDirectory());
		}
		
		return link;
	}
	
	/**
	 * Empty or null tooltip arrays leave the field null, and links are stored as given.
	 */
	public static GridValueWrapper createTextLinkGridValueWrapper(String text, String[] links, String[] tooltips) {
		GridValueWrapper wrapper = new GridValueWrapper();
		wrapper.setValue(text);
		wrapper.setLinks(links);
		if (tooltips != null && tooltips.length > 0) {
			wrapper.setTooltips(tooltips);
		}
		
		return wrapper;
	}
	
	/**
	 * The marker value makes getGridCellText render images inside the anchors; empty tooltip or
	 * image arrays leave those fields null.
	 */
	public static GridValueWrapper createImageLinkGridValueWrapper(String[] links, String[] tooltips, String[] imagePaths) {
		GridValueWrapper wrapper = new GridValueWrapper();
		wrapper.setValue(IMAGE_LINK_TEXT);
		wrapper.setLinks(links);
		if (tooltips != null && tooltips.length > 0) {
			wrapper.setTooltips(tooltips);
		}
		if (imagePaths != null && imagePaths.length > 0) {
			wrapper.setImagePaths(imagePaths);
		}
		return wrapper;
	}
}
