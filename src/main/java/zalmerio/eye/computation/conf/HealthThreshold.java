/*
 * Holds one named level of the risk scale, with the weight it starts at and its color, read from
 * and written back to a HealthThreshold XML element.
 */
package zalmerio.eye.computation.conf;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

/**
 * A named level of the risk scale, from the weight it starts at:
 * &lt;HealthThreshold name="High" threshold="7" color="#ff0000"/&gt;.
 */
public class HealthThreshold {

	public static final String HEALTH_THRESHOLD_ELE = "HealthThreshold";
	public static final String NAME_ATT = "name";
	public static final String THRESHOLD_ATT = "threshold";
	public static final String COLOR_ATT = "color";

	protected String name;

	protected double threshold = 0;

	protected String color = "";

	public void setConfiguration(Element elem) {
		// A missing name stays null, and getConfiguration then leaves the name attribute out
		// instead of writing an empty one.
		name = XMLUtil.getAttribute(elem, NAME_ATT, (String) null);
		// A missing threshold reads as 0, so such a level starts at weight 0. A missing color
		// reads as an empty string and is still written back.
		threshold = XMLUtil.getAttribute(elem, THRESHOLD_ATT, 0d);
		color = XMLUtil.getAttribute(elem, COLOR_ATT, "");
	}

	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(HEALTH_THRESHOLD_ELE);
		if (name != null)
			elem.setAttribute(NAME_ATT, name);
		elem.setAttribute(THRESHOLD_ATT, String.valueOf(threshold));
		elem.setAttribute(COLOR_ATT, color);
		return elem;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public double getThreshold() {
		return threshold;
	}

	public void setThreshold(double threshold) {
		this.threshold = threshold;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}
}
