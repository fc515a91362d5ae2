/*
 * Reads and writes one computation definition element, adding a weight attribute to what
 * Configurator handles.
 */
package zalmerio.eye.computation;

import java.io.Serializable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

/**
 * A computation definition with the weight it gives: &lt;ComputationDef classKey=".." weight=".."/&gt;.
 */
public class ComputationDefUnit extends Configurator implements Serializable {

	static final long serialVersionUID = 1L;

	public static final String COMPUTATION_DEF_TAG = "ComputationDef";
	public static final String WEIGHT_ATT = "weight";

	/**
	 * -1 when no weight is configured; setConfiguration restores -1 when the attribute is absent.
	 */
	protected double weight = -1;

	public String getTagName() {
		return COMPUTATION_DEF_TAG;
	}

	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		// Always written, -1 included, so reading the element back gives the same value.
		elem.setAttribute(WEIGHT_ATT, String.valueOf(weight));
		return elem;
	}

	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		setWeight(XMLUtil.getAttribute(elem, WEIGHT_ATT, -1d));
	}

	public double getWeight() {
		return weight;
	}

	public void setWeight(double weight) {
		this.weight = weight;
	}
}
