/*
 * Keeps the largest value seen as a double beside the state held by ComputationResult, and carries
 * it through reset, merge, saving to and loading from an XML attribute, and text output.
 */
package zalmerio.eye.computation.impl;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.computation.ComputationResult;
import zalmerio.eye.util.XMLUtil;

/**
 * A computation result holding the max value of what was counted.
 */
public class MaxComputationResult extends ComputationResult {

	static final long serialVersionUID = 1L;

	public static final String VALUE_ATT = "max";

	protected double max = 0;

	public double getMax() {
		return max;
	}

	public void setMax(double max) {
		this.max = max;
	}

	public void resetData() {
		super.resetData();
		max = 0;
	}

	/**
	 * Updates result, not this; when both are MaxComputationResult the larger max wins, so 4
	 * merged with 7 gives 7, otherwise only the superclass merge runs.
	 */
	protected void addMergeData(ComputationResult result, ComputationResult mergeResult) {
		if (result instanceof MaxComputationResult && mergeResult instanceof MaxComputationResult) {
			MaxComputationResult target = (MaxComputationResult) result;
			MaxComputationResult src = (MaxComputationResult) mergeResult;
			if (src.max > target.max) target.max = src.max;
		}
		super.addMergeData(result, mergeResult);
	}

	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		elem.setAttribute(VALUE_ATT, String.valueOf(max));
		return elem;
	}

	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		// The 0 passed here is the default value given for the attribute.
		max = XMLUtil.getAttribute(elem, VALUE_ATT, (double) 0);
	}

	public String toString() {
		return getType() + "=" + max;
	}
}
